/*
 * Master-side handling of nClusterQueueEvent control messages, chosen by the pair of EID and
 * subscriber id. When both are -1, the connection's commit manager is dropped. When both are -99,
 * the connection's queue subscriptions are removed. Any other pair does nothing. The slave hooks
 * and the master user hook do nothing, and handleSlaveUserRequest returns false.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.handler.utilities.nQueueSubscriber;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.events.nClusterQueueEvent;
import com.zalvavio.nirvana.server.fanout.nConnectionDelivery;
import com.zalvavio.nirvana.server.fanout.nQueueDelivery;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.transaction.nQueueCommitManager;
import com.zalvavio.nirvana.server.tlr;

/**
 * 
 * Handles queue related administrative operations.
 *
 */
public class nClusterQueueEventHandler implements nEventStateHandler {

	public void handleMasterUserRequest(nRequestHandler connection, nEvent request, long requestId, nHandler handler, nEngine engine) {}

	public void handleMasterClusterRequest(String originator, nClusterEvent request, nEngine engine) {
		nClusterQueueEvent queueEvent = (nClusterQueueEvent)request.getEvent();
		if ( (queueEvent.getEID() == -1) && (queueEvent.getSubscriberId() == -1) )
		{
			// Drop the commit manager of the given connection
			cChannelList channel = tlr.getInstance().get_nChannel(queueEvent.getChannelId());	
			// Records whether the removal broadcast took the place of a direct reply. The
			// originator gets engine.reply only when no commit manager was found, and that
			// includes a channel that is not found.
			boolean responseSent = false;
			if(channel!=null)
			{
				synchronized(channel)
				{
					nQueueCommitManager man = channel.getCommitManager(queueEvent.getConnectionId());
					if(man!=null)
					{
						// The broadcast event has subscriber id -2, EID -1 and removeFromList set,
						// and it is sent with both the originator and the original request.
						nClusterQueueEvent rep = new nClusterQueueEvent(queueEvent.getChannelId(), -2, -1, false, queueEvent.getConnectionId());
						rep.setRemoveFromList(true);
						engine.broadcast(new nClusterEvent(nClusterEvent.sPublish, rep), originator, request);
						try {
							responseSent = true;
						} catch (Exception e) {
							fLogger.log.report(fLogger.sFatal, e);
						} 
					
						// The manager is deleted only after the broadcast, still inside the
						// channel monitor.
						channel.delCommitManager(man);
					}
				}
			}
			
			try {
				if (!responseSent) engine.reply(originator, request);
			} catch (Exception e) {
				fLogger.log.report(fLogger.sFatal, e);
			}
		}
		else if ( (queueEvent.getEID() == -99) && (queueEvent.getSubscriberId() == -99) )
		{
			//Removing the queue subscriptions of the given connection.

			cChannelList channel = tlr.getInstance().get_nChannel(queueEvent.getChannelId());
			if(channel!=null)
			{
				synchronized (channel) {
					// The bound is re-read from getQueueRequestsSize on every pass. Connection ids
					// are compared without regard to case.
					for(int x=0;x<channel.getQueueRequestsSize();x++)
					{
						nConnectionDelivery conDelivery = channel.getQueueDelivery(x);
						if(conDelivery instanceof nQueueDelivery)
						{
							nQueueDelivery conObj = (nQueueDelivery) conDelivery;
							if(conObj.getConnection().getID().equalsIgnoreCase(queueEvent.getConnectionId()))
							{
								// For each matching queue delivery, a removal event is broadcast
								// using the single-argument broadcast, and then
								// nQueueSubscriber.delUser is called. The loop continues over all
								// remaining entries.
								nClusterQueueEvent rep = new nClusterQueueEvent(channel.getAttributes().getUniqueId(), -2, -1, false, conObj.getConnection().getID());
								rep.setRemoveFromList(true);
								engine.broadcast(new nClusterEvent(nClusterEvent.sPublish, rep));
								nQueueSubscriber.delUser(conObj.getConnection(), new nRemoveSub(queueEvent.getChannelId(),-1));
							}
						}
					}
					// Recovery connections get no broadcast. The loop stops at the first matching
					// connection.
					for(int x=0;x<channel.getRecoveryConnectionSize();x++)
					{
						Object con = channel.getRecoveryConnection(x);
						if(con instanceof nQueueDelivery)
						{
							nQueueDelivery conObj = (nQueueDelivery) con;
							if(conObj.getConnection().getID().equalsIgnoreCase(queueEvent.getConnectionId()))
							{
								nQueueSubscriber.delUser(conObj.getConnection(), new nRemoveSub(queueEvent.getChannelId(),-1));
								break;
							}
						}
					}					
				}	
			}		
		
		
		}
	}

	public boolean handleSlaveUserRequest(nRequestHandler connection, nEvent request, long requestId, nHandler handler, nEngine engine) {return false;}

	/**
	 * Intentionally empty: slaves take no action on these events.
	 */
	public void handleSlaveClusterRequest(String originator, nClusterEvent request, nEngine engine) 
	{
		
	}	

}
