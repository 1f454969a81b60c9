/*
 * Serves a slave's request to recover a channel store from the master. Under the store's monitor,
 * the master builds a key map from the slave's last EID. It replies with an nStoreStatus of type
 * 2, or type 3 when the slave's update vector already equals that key map. If recovery is needed
 * and the slave's connection is still registered, cRecoveryDaemon starts recovery of the store
 * over that connection. All of this happens while the store's write lock is held. Slaves only
 * acknowledge, and the user-request methods do nothing.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.io.nConnectionTofConnectionBridge;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.cluster.recovery.nStoreRecoveryHelper;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.events.nStoreStatus;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.io.nConnection;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.recovery.cRecoveryDaemon;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

public class nClusterStoreRecoveryHandler extends nBaseEventHandler
{
	@Override
	public void handleMasterUserRequest(nRequestHandler aHandler,nEvent aEvent,long aMaxToGet, nHandler aChain, nEngine aEngine)
	{
	}
	@Override
	public void handleMasterClusterRequest(String aRealm, nClusterEvent aClusterEvent,nEngine aEngine)
	{
		nEvent aEvent = aClusterEvent.getEvent();
		try
		{
			nStoreStatus status = (nStoreStatus)aEvent;
			
			// The reply is a copy of the request that keeps its request id; its event is replaced
			// by the status built below.
			nClusterEvent response = new nClusterEvent(aClusterEvent);
			response.setRequestId(aClusterEvent.getRequestId());
			cChannelList store = null;
			if (status.getAttributes() != null)
				store = tlr.getInstance().get_nChannel(status.getAttributes().getName());
			// Missing attributes or an unknown store name means no reply is sent at all.
			if (store != null)
			{
				try
				{
					store.requestWriteLock();
					if (fLogger.canLog(fLogger.sInformative))
					{
						fLogger.println(fLogger.sInformative,"Master processing recovery request for "+aRealm+ " for store "+store.getName() + ". Slave last eid "+status.getLastEID());
					}
					Vector keyMap;
					nStoreStatus resp=null;
					synchronized(store)
					{
						// The key map and the type 2 status are built inside the store's monitor;
						// the comparison with the slave's vector happens after it is released.
						keyMap = nStoreRecoveryHelper.produceKeyMap(store,status.getLastEID());					
						if (fLogger.canLog(fLogger.sSuccess))
						{
							fLogger.println(fLogger.sSuccess,"Master Produced KeyMap for Slave: ");
							nStoreRecoveryHelper.dumpVector(keyMap,store);
						}
						resp = new nStoreStatus((byte) 2,store,keyMap);
					}
					boolean doRecovery = true;
					// Equal vectors mean the slave already matches, so the reply is retyped to 3
					// and no recovery runs.
					if (status.getUpdateVector().equals(keyMap))		//Nothing to Recover
					{
						doRecovery = false;
						resp.setReqType((byte) 3);
					}	
					response.setEvent(resp);
					try
					{
						// The reply goes out before recovery starts; if it fails, the error is
						// logged and recovery is still attempted.
						aEngine.reply(aRealm, response);
					} catch (Exception e)
					{
						nClusterLogger.println(fLogger.sFatal,e);
					}
					nConnection con = aEngine.getConnection(aRealm);
					if (con != null)									//First check the slave is still there and process it only then.
					{
						if (doRecovery)
						{
							cRecoveryDaemon.getDaemon().startRecovery(-1, new nConnectionTofConnectionBridge(con), store, status.getUpdateVector());
						}
					}
					else
					{
						fLogger.println(fLogger.sFatal,"Receiving cluster recovery request but unable to locate master connection "+store.getName());
						aEngine.dumpConnections();
					}
				}finally
				{
					if (cConstants.clusterDebug)
						fLogger.println(fLogger.sLog, "Processed recovery request for "+aRealm+" for store "+store.getName() + " last eid "+status.getLastEID());
					store.releaseWriteLock();
				}
			}
		} catch (Throwable t)
		{
			// Any failure in this method resets the cluster connection for the requesting realm
			// and is logged at audit level.
			nClusterManager.getInstance().getConnectionManager().getConnection(aRealm).reset();
			fLogger.println(fLogger.sAudit,t);
		}
		
	}
	@Override
	public boolean handleSlaveUserRequest(nRequestHandler aHandler,nEvent aEvent,long aMaxToGet, nHandler aChain, nEngine aEngine)
	{
		// Slave user requests of this kind are not handled and report false.
		return false;
	}
	@Override
	public void handleSlaveClusterRequest(String aRealm, nClusterEvent aClusterEvent,nEngine aEngine)
	{
		// Slaves only acknowledge recovery events.
		sendAck(aRealm,aClusterEvent,aEngine);
	}
}
