/*
 * Spreads security group updates across the cluster and applies them to the local security group
 * manager. On the master, a user request is broadcast to the slaves as a clone and then handled
 * locally. A cluster request, on master or slave, passes the carried groups to updateFromGroup and
 * then acknowledges the sending realm. A failed acknowledgement is logged as fatal and not
 * rethrown, so the local update stays applied.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.events.nSecurityGroupUpdate;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.tlr;
import com.zalvavio.foundation.logger.fLogger;

public class nSecurityGroupUpdateHandler extends nBaseEventHandler
{
	public void handleMasterUserRequest(nRequestHandler aRequest, nEvent aEvent, long aSessionID, nHandler aHandler, nEngine aEngine)
	{
		// broadcast to remote realms without a reply
		broadcastToSlaves(aEngine, (nEvent)aEvent.getClone(), aRequest, false);
		
		// process event locally
		aHandler.handleEvent(aRequest, aEvent, aSessionID);
	}
	
	public void handleMasterClusterRequest(String aRemoteRealmName, nClusterEvent aCe, nEngine aEngine)
	{
		// The master applies a clone of the carried update, whereas the slave path applies the
		// carried event itself.
		handleSecurityGroupUpdate(aRemoteRealmName, (nSecurityGroupUpdate)aCe.getEvent().getClone());
		
		try
		{
			// This ack is sent as the constructor builds it, with no explicit setRequestId as on
			// the slave path.
			aEngine.reply(aRemoteRealmName, new nClusterEvent(nClusterEvent.sAck, aCe));
		}catch(Exception e)
		{
			nClusterLogger.println(fLogger.sFatal, e);
		}
		
	}
	
	public void handleSlaveClusterRequest(String aRemoteRealmName, nClusterEvent aCe, nEngine aEngine)
	{
		handleSecurityGroupUpdate(aRemoteRealmName, (nSecurityGroupUpdate)aCe.getEvent());

		try
		{
			// reply manually to set the request ID
			nClusterEvent replyCe = new nClusterEvent(nClusterEvent.sAck, aCe);
			replyCe.setRequestId(aCe.getRequestId());
			aEngine.reply(aRemoteRealmName, replyCe);
		}catch(Exception e)
		{
			nClusterLogger.println(fLogger.sFatal, e);
		}

	}
	
	private void handleSecurityGroupUpdate(String aRealm, nSecurityGroupUpdate aSecurityGroupUpdate)
	{
		// pass to the local security group manager
		tlr.getInstance().getSecurityGroupManager().updateFromGroup(aSecurityGroupUpdate.getGroups());
	}

	

}
