/*
 * Keeps each store's interest and storage needs in step across the cluster. The master applies a
 * slave's topic registration through nClusterManager. It then broadcasts the store's combined
 * state to slaves (interest, need to store and last EID) and acknowledges the sender. Slaves apply
 * that broadcast using the store EID it carries.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.events.nClusterTopicRegistration;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

public class nClusterStoreStateHandler extends nBaseEventHandler
{
	@Override
	public void handleMasterUserRequest(nRequestHandler aHandler,nEvent aEvent,long aMaxToGet, nHandler aChain, nEngine aEngine)
	{

	}
	@Override
	public void handleMasterClusterRequest(String aRealm, nClusterEvent aClusterEvent,nEngine aEngine)
	{
		nClusterTopicRegistration registration = (nClusterTopicRegistration)aClusterEvent.getEvent();
		cChannelList store = tlr.getInstance().get_nChannel(registration.getStoreId());
		if (store != null)
		{
			synchronized(store)
			{	
				// The master passes -1 for the EID, whereas the slave path passes the EID from the
				// registration.
				nClusterManager.getInstance().processInterestChange(aRealm,store,registration.hasInterest(), registration.needToStore(),-1);
				// Cluster and local flags are OR-ed: cluster interest false with local interest
				// true broadcasts interest as true.
				nClusterTopicRegistration response = new nClusterTopicRegistration(registration.getStoreId(),store.getClusterInterest() || store.hasInterest(),store.getClusterNeedToStore() || store.needToStore(),store.getLastEID());
				aEngine.broadcast(new nClusterEvent(nClusterEvent.sData, response ));
			}
		}
		// The ack is sent even when the store is unknown; a reply failure is only logged.
		try
		{				
			aEngine.reply(aRealm, new nClusterEvent(nClusterEvent.sAck, aClusterEvent));
		} catch (Exception e)
		{
			fLogger.println(e);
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
		nClusterTopicRegistration registration = (nClusterTopicRegistration)aClusterEvent.getEvent();
		cChannelList store = tlr.getInstance().get_nChannel(registration.getStoreId());
		if (store != null)
		{
			synchronized(store)
			{
				nClusterManager.getInstance().processInterestChange(aRealm,store,registration.hasInterest(),registration.needToStore(),registration.getStoreEID());
			}
		}
	}

}
