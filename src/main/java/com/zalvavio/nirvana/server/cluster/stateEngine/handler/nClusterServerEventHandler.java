/*
 * Replicates adding and deleting joins between a source channel and a destination channel. Both
 * channels are resolved from the event; if either is unknown locally, the base class handles the
 * request. The master applies the change locally under the source store's write lock (and also the
 * destination's for cluster requests) and broadcasts it to slaves. A slave applies a join itself
 * without the master only when both channels exist and, for a delete, the destination realm has no
 * remote cluster name.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.nirvana.base.events.nAddJoin;
import com.zalvavio.nirvana.base.events.nDelJoin;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.nClusterEventHandler;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;
import com.zalvavio.foundation.logger.fLogger;

public class nClusterServerEventHandler extends nBaseEventHandler
{
	@Override
	public void handleMasterUserRequest(nRequestHandler aHandler,nEvent aEvent,long aMaxToGet, nHandler aChain, nEngine aEngine)
	{
		// Any other event id leaves both null and falls through to the base class.
		cChannelList store = null;
		cChannelList dest = null;
		// 25: add join, 26: delete join
		if (aEvent.getId() == nEventFactory.ADD_JOIN)
		{
			nAddJoin event = (nAddJoin)aEvent;
			store = tlr.getInstance().get_nChannel(event.getChannelAttributesId());
			dest = tlr.getInstance().get_nChannel(event.getDestination().getUniqueId());			
		}else if (aEvent.getId() == nEventFactory.DEL_JOIN)
		{
			nDelJoin event = (nDelJoin)aEvent;
			store = tlr.getInstance().get_nChannel(event.getChannelAttributesId());
			dest = tlr.getInstance().get_nChannel(event.getDestinationAttributes().getUniqueId());			
		}
		if (store == null || dest == null)
		{
			super.handleMasterUserRequest(aHandler, aEvent, aMaxToGet, aChain, aEngine);
			return;
		}
		try
		{
			store.requestWriteLock();
			// Slaves are told before the local chain runs, and both steps happen under the source
			// write lock.
			broadcastToSlaves(aEngine,aEvent,aHandler,false);
			aChain.handleEvent(aHandler,aEvent,aMaxToGet);
		}
		finally
		{
			store.releaseWriteLock();
		}	
	}
	@Override
	public void handleMasterClusterRequest(String aRealm,nClusterEvent aClusterEvent, nEngine aEngine)
	{
		nEvent aEvent = aClusterEvent.getEvent();
		cChannelList store = null;
		cChannelList dest = null;
		if (aEvent.getId() == nEventFactory.ADD_JOIN)
		{
			nAddJoin event = (nAddJoin)aEvent;
			store = tlr.getInstance().get_nChannel(event.getChannelAttributesId());
			dest = tlr.getInstance().get_nChannel(event.getDestination().getUniqueId());			
		}else if (aEvent.getId() == nEventFactory.DEL_JOIN)
		{
			nDelJoin event = (nDelJoin)aEvent;
			store = tlr.getInstance().get_nChannel(event.getChannelAttributesId());
			dest = tlr.getInstance().get_nChannel(event.getDestinationAttributes().getUniqueId());			
		}
		// Created before the null check, but only used when both channels exist.
		nClusterEventHandler handler = new nClusterEventHandler(aRealm,aClusterEvent);
		if (store == null || dest == null)
		{
			super.handleMasterClusterRequest(aRealm, aClusterEvent, aEngine);
			return;
		}
		try
		{
			// Both stores are locked in the order source, then destination, and released in the
			// same order in the finally.
			store.requestWriteLock();
			dest.requestWriteLock();
			synchronized(store)
			{
				// The ack and the broadcast happen only when the dispatch succeeds; otherwise the
				// requesting realm gets no reply.
				if (aEngine.dispatchEvent(handler, aEvent, 0))
				{
					nClusterEvent response = new nClusterEvent(nClusterEvent.sAck, aEvent );
					// The ack keeps the original request id, while the cluster event being
					// broadcast has its id cleared to 0.
					response.setRequestId(aClusterEvent.getRequestId());
					aClusterEvent.setRequestId(0);
					// If the cluster event no longer holds the dispatched event, a copy is made
					// carrying aEvent, so the broadcast matches what was applied.
					if (aClusterEvent.getEvent() != aEvent)
					{
						aClusterEvent = new nClusterEvent(aClusterEvent);
						aClusterEvent.setEvent(aEvent);
					}
					aClusterEvent.setBcast(true);
					aClusterEvent.setStateEvent(true);
					aEngine.broadcast(aClusterEvent);
					// A synchronous inner event's own request id replaces the one copied above.
					if (aClusterEvent.getEvent() instanceof nSynchronous)
						response.setRequestId(((nSynchronous)aClusterEvent.getEvent()).getRequestId());
					
					try
					{
						aEngine.reply(aRealm, response);
					} catch (Exception e)
					{
						nClusterLogger.println(fLogger.sFatal,e);
					}
				}
		
			}
		}
		finally
		{
			store.releaseWriteLock();
			dest.releaseWriteLock();
		}
		
	}
	@Override
	public boolean handleSlaveUserRequest(nRequestHandler aHandler,nEvent aEvent,long aMaxToGet, nHandler aChain, nEngine aEngine)
	{
		cChannelList store = null;
		cChannelList dest = null;
		// Stays true unless a DEL_JOIN names a destination realm whose remote cluster name is
		// non-null; for example, a realm with a remote cluster name makes the delete go through
		// the base class.
		boolean isLocal = true;
		if (aEvent.getId() == nEventFactory.ADD_JOIN)
		{
			nAddJoin event = (nAddJoin)aEvent;
			store = tlr.getInstance().get_nChannel(event.getChannelAttributesId());
			dest = tlr.getInstance().get_nChannel(event.getDestination().getUniqueId());	
		}else if (aEvent.getId() == nEventFactory.DEL_JOIN)
		{
			nDelJoin event = (nDelJoin)aEvent;
			store = tlr.getInstance().get_nChannel(event.getChannelAttributesId());
			dest = tlr.getInstance().get_nChannel(event.getDestinationAttributes().getUniqueId());
			if (event.getDestinationAttributes().getRealm() != null)
			{
				isLocal = tlr.getInstance().get_nRealm(event.getDestinationAttributes().getRealm().getName()).getRemoteClusterName() == null;
			}
		}
		if (store != null && dest != null && isLocal)
		{
			// The result of the local handling is ignored, the event is echoed to the client with
			// write errors swallowed, and false is returned.
			handleNormalRequests(aHandler,aEvent,false,null,aEngine);
			try
			{
				aHandler.getConnection().write(aEvent);
			} catch (Exception e){}
			return false;
		}
		return super.handleSlaveUserRequest(aHandler, aEvent, aMaxToGet, aChain, aEngine);
	}

}
