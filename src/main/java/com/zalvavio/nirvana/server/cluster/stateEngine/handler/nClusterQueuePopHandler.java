/*
 * Handles queue pops across the cluster. On the master, a client pop is forced to batch size 1 and
 * wrapped in an nQueueInterceptConnection, then popped with nQueueEventHandler.popEventFromQueue
 * under the channel write lock. A pop from another node is wrapped in an nQueueRequestConnection
 * named "user:remoteId" and answered with the popped event or an ack. On a slave, the handler
 * waits for channel recovery, checks the transaction window, schedules the pop locally and
 * forwards it to the master through handleNormalRequests.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.io.nQueueInterceptConnection;
import com.zalvavio.nirvana.server.cluster.io.nQueueRequestConnection;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.fanout.nConnectionDelivery;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.handler.nQueueEventHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.transaction.nQueueCommitManager;
import com.zalvavio.nirvana.server.tlr;

public class nClusterQueuePopHandler extends nBaseEventHandler {

	public void handleMasterUserRequest(nRequestHandler connection, nEvent request, long requestId, nHandler handler, nEngine engine) {
		nPopQueue pop = (nPopQueue)request;
		// Every pop handled on this path is limited to one event per request.
		pop.setBatchSize(1);
		// The flag passed to the wrapper is true exactly when the pop has a non-zero window size.
		pop.setConnection(new nQueueInterceptConnection(connection.getConnection(), (pop.getWindowSize() != 0)));
		cChannelList channel = tlr.getInstance().get_nChannel(pop.getChannelAttributesId());	
		// An unknown channel gets no answer on this path.
		if(channel!=null)
		{
			try
			{
				channel.requestWriteLock();
				nQueueEventHandler.popEventFromQueue(null, pop.getConnection(), pop, connection.getConnection().getSubject());			
			}
			finally
			{
				channel.releaseWriteLock();
			}
		}	
	}

	public void handleMasterClusterRequest(String originator, nClusterEvent request, nEngine engine) {
		nPopQueue pop = (nPopQueue)request.getEvent();
		cChannelList channel = tlr.getInstance().get_nChannel(pop.getChannelAttributesId());
		if (channel!=null)
		{	
			try
			{
				// The wrapper connection is installed before the lock is taken.
				pop.setConnection(new nQueueRequestConnection(engine.getConnection(originator), pop,
						request.getSubject().getUser() + ":" + request.getRemoteId(), request.getSubject()));
				channel.requestWriteLock();
				nEvent event = nQueueEventHandler.popEventFromQueue(null, pop.getConnection(), pop, request.getSubject());

				try {
					if (event != null)
					{
						nClusterEvent ndcEventRet = new nClusterEvent(nClusterEvent.sData, event);
						// The reply carries the incoming request id so the sender can match it to
						// its request.
						ndcEventRet.setRequestId(request.getRequestId());
						engine.reply(originator, ndcEventRet);
					}
					else
					{
						// When nothing was popped, the answer is an sAck wrapping the original
						// request.
						nClusterEvent acknowledgeRequest = new nClusterEvent(nClusterEvent.sAck, request);
						engine.reply(originator, acknowledgeRequest);
					}

				} catch (Exception e) {
					fLogger.log.report(fLogger.sFatal, e);
				}	
			}
			finally
			{
				channel.releaseWriteLock();
			}
		}
	}

	public boolean handleSlaveUserRequest(nRequestHandler connection, nEvent request, long requestId, nHandler handler, nEngine engine) {
		nPopQueue pop = (nPopQueue)request;
		pop.setBatchSize(1);
		cChannelList channel = tlr.getInstance().get_nChannel(pop.getChannelAttributesId());

		if(channel!=null)
		{
			// This polls every second until the channel is recovered. An interrupt ends the wait,
			// keeps the interrupt status and drops the request.
			while(!channel.isRecovered())
			{
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return false;
				}
			}
		}
		else
		{
			// The queue is gone: the client gets the channel-not-found answer of a local pop and
			// the pop is not scheduled.
			try
			{
				connection.getConnection().write(new nExceptionEvent(nExceptionFactory.nChannelNotFound, "PopEvent", pop.getRequestId()));
			}
			catch (Exception e)
			{
				fLogger.println(e);
			}
			return false;
		}
		
		// The manager stays null when the window size is 0, and that null is what
		// schedulePopForLater receives.
		nQueueCommitManager man = null;
		if(pop.getWindowSize()!=0)
		{
			// Lookup and creation happen in one monitor hold, so two pops on the same connection
			// end up sharing a single manager.
			synchronized (channel) {
				man = channel.getCommitManager(connection.getConnection());
				if(man==null)
				{
					man = new nQueueCommitManager(channel, connection.getConnection(), pop.getWindowSize(),pop.isInfiniteWindow());
					channel.addCommitManager(man);
				}
			}
			// A full window writes an nSecurity event to the client, and the pop is neither
			// scheduled nor forwarded.
			if(man.exceededWindow())
			{
				fLogger.log.report(fLogger.sSecurity, "Need to commit/rollback outstanding events ID : " + man.getId());
				nSecurity ex = new nSecurity("Need to commit/rollback outstanding events ID : " + man.getId(), pop.getRequestId());
				try
				{
					connection.getConnection().write(ex);
				}
				catch (Exception e)
				{
					fLogger.println(e);
				}
				if (cConstants.clusterDebug) { System.err.println("Outstanding"); }
				return false;
			}
		}
		nConnectionDelivery delivery = nQueueEventHandler.schedulePopForLater(connection.getConnection(), channel, pop, man, false);
		if(delivery!=null)
		{
			pop.setDeliveryId(delivery.getId());
			// Of the master's reply, only an nSecurity event is relayed to the client, after being
			// given the pop's request id. Any other reply is ignored here.
			nClusterEvent reqReply = handleNormalRequests(connection, pop, true, null, engine);
			if((reqReply!=null) && (reqReply.getEvent() != null))
			{
				nEvent reply = reqReply.getEvent();
				try
				{
					if (reply instanceof nSecurity )
					{
						((nSecurity)reply).setRequestId(pop.getRequestId());
						connection.getConnection().write(reply);
					}
				}
				catch (Exception e)
				{
					fLogger.println(e);
				}
			}
		}
		else
		{	
			// With no local delivery, the pop itself is written back to the client, and any write
			// failure is ignored.
			if(cConstants.debug)
				fLogger.println(fLogger.sAudit, "Pop Request timed out locally for " +connection.getConnection().getID());
			
			try
			{
				connection.getConnection().write(pop);
			}
			catch(Exception ex)
			{
				//nothing to do 
			}
		}

		// Returns false on every path, including a successful forward.
		return false;
	}

}
