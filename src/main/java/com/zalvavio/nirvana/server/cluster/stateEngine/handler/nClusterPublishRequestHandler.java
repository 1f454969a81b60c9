/*
 * Handles a client publish on a cluster node. On the master, handleMasterUserRequest finds the
 * channel by its attributes id and write-locks it. A normal-mode channel whose fanout engine is an
 * nChannelEngine skips the publish when that engine reports neither interest nor a need to store.
 * Otherwise publishRequest builds the event with nState.createPublishEvent, keys it, broadcasts it
 * to the cluster and writes it to the local fanout engine under the channel's monitor. On a slave,
 * the request is wrapped in an sPublish cluster event and sent to the master, and the local
 * handler runs only after a plain reply comes back.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.cluster.stateEngine.nPublishCompletionTask;
import com.zalvavio.nirvana.server.cluster.stateEngine.nState;
import com.zalvavio.nirvana.server.events.nClusterQueueEvent;
import com.zalvavio.nirvana.server.fanout.nChannelEngine;
import com.zalvavio.nirvana.server.fanout.nFanoutEngine;
import com.zalvavio.nirvana.server.fanout.nQueueEngine;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

/**
 * 
 * Handles publish requests from the clients if it is the master.  If it is a slave, the operation is passed to the master to handle.
 * 
 *
 */
public class nClusterPublishRequestHandler extends nBaseEventHandler {
	/**
	 * A single completion task shared by every slave forward from this handler instance; it is
	 * passed to engine.sendToMaster with each request.
	 */
	private final nPublishCompletionTask myPublishTask = new nPublishCompletionTask();
	
	public void handleMasterUserRequest(nRequestHandler connection, nEvent request, long requestId, nHandler handler, nEngine engine) {
		nPublished pub = (nPublished) request;
		cChannelList channel = tlr.getInstance().get_nChannel(pub.getChannelAttributesId());	
		// Starts at 1, so queue-mode channels and fanout engines other than nChannelEngine always
		// publish; only the check below can clear it.
		int publish = 1;
		// Returns before taking the lock, so the finally block only runs with a found channel.
		if(channel==null) return;
		
		try {
			channel.requestWriteLock();
			if(channel.getAttributes().getChannelMode() == nConstants.CHAN_MODE_NORMAL)
			{
				synchronized(channel)
				{
					// Skip the publish when nobody is interested and nothing needs storing
					nFanoutEngine e = channel.getFanoutEngine();
					if(e instanceof nChannelEngine)
					{
						publish = (((nChannelEngine)e).anyInterest() || ((nChannelEngine)e).needToStore())?1:0;
					}
				}
			}
			
			if(publish==1)
			{
				// Passes a null cluster request and a null replyTo, so publishRequest takes no
				// reply branch for client publishes. The channel write lock is still held for the
				// whole call.
				publishRequest(request,null,null,connection.getConnection().getSubject(), engine);				
			}
		}		
		finally
		{
			channel.releaseWriteLock();		
		}
	}

	public void handleMasterClusterRequest(String originator, nClusterEvent request, nEngine engine) {}

	public boolean handleSlaveUserRequest(nRequestHandler connection, nEvent request, long requestId, nHandler handler, nEngine engine) {
		try {
			nClusterEvent clusPublish = new nClusterEvent(nClusterEvent.sPublish, request);
			// Sent synchronously unless nState.sEnableAsyncPublishing is set.
			clusPublish.setSynchronous((nState.sEnableAsyncPublishing == false));
			clusPublish.setSubject(connection.getConnection().getSubject());
			nClusterEvent reply = engine.sendToMaster(clusPublish, myPublishTask);
			// A null reply, or a reply carrying an nClusterQueueEvent, returns false without
			// running the local handler. Only other replies reach handler.handleEvent and return
			// true.
			if (reply == null) return false;
			if (reply.getEvent() instanceof nClusterQueueEvent) return false;
			
			handler.handleEvent(connection, request, requestId);
		} catch (Exception e) {
			// Any failure in the forward or in the local handler is logged as fatal and reported
			// as false.
			nClusterLogger.println(fLogger.sFatal, e);
			return false;
		}
		return true;
	}

	public void handleSlaveClusterRequest(String originator, nClusterEvent request, nEngine engine) {}
	
	/**
	 * Uses the same monitor-held sequence in both branches: take the next key from the channel's
	 * event manager, set it on the event, optionally reply, broadcast to the cluster, then write
	 * to the fanout engine. Only queue mode stores the event, and it does so before anything else.
	 * Because all of this happens inside one monitor hold, keys are assigned in the same order the
	 * events reach the fanout engine.
	 */
	protected void publishRequest(nEvent payload, nClusterEvent req, String replyTo, fSubject subject, nEngine engine) {
		nPublished publish = (nPublished) payload;
		if (tlr.getInstance().get_nChannel(publish.getChannelAttributesId()) == null) return;
		cChannelList channel = tlr.getInstance().get_nChannel(publish.getChannelAttributesId());
		if(channel == null)
		{
			return;
		}

		nPublished event = nState.createPublishEvent(publish, subject);		
		if(channel.getAttributes().getChannelMode()==nConstants.CHAN_MODE_QUEUE)
		{
			synchronized (channel) {
				long eid = channel.getEventManager().getNextKey();
				event.setKey(eid);
				channel.storeEvent(event);
				
				boolean uncommitted = false;
				if(replyTo!=null)
				{
					if(nQueueEngine.sSyncPublisher == true)
					{
						// Set only when the sync-publisher flag is on, the channel has no queue
						// requests and it has at least one recovery connection. Example: 0 queue
						// requests and 2 recovery connections give true; 1 queue request gives
						// false.
						uncommitted = (channel.getQueueRequestsSize() == 0 && channel.getRecoveryConnectionSize()!=0);
					}
					
					nClusterEvent publishReply = new nClusterEvent(nClusterEvent.sData, req);
					// The reply carries the assigned key eid, so the requester learns where the
					// event landed.
					publishReply.setEvent(new nClusterQueueEvent(publish.getChannelAttributesId(), -1, eid, uncommitted, ""));
					try {
						engine.reply(replyTo, publishReply);
					} catch (Exception e) {
						fLogger.log.report(fLogger.sFatal, e);
					}
				} 
				 	
				//Need to send out to cluster for queue storage.
				nClusterEvent clusReq = new nClusterEvent(nClusterEvent.sPublish, event);
				// The request id is fixed at 1 for every queue broadcast.
				clusReq.setRequestId(1);
				engine.broadcast(clusReq, replyTo, null);
				//and then fanout with queue storage applied.
				
				channel.getFanoutEngine().write(event, false);
			}	
		}
		else
		{
			synchronized (channel) {
				long eid = channel.getEventManager().getNextKey();
				event.setKey(eid);
				if(replyTo!=null)
				{
					// This branch reuses the incoming cluster request as the reply, overwriting
					// its event. The uncommitted flag is always false here.
					req.setEvent(new nClusterQueueEvent(publish.getChannelAttributesId(), -1, event.getEID(), false, ""));
					try {
						engine.reply(replyTo, req);
					} catch (Exception e) {
						fLogger.log.report(fLogger.sFatal, e);
					}
				}
				
				// The cluster broadcast carries the object returned by getClone, while the local
				// fanout gets the original keyed event.
				nPublished broadEvent = (nPublished)event.getClone();
				nClusterEvent clusReq = new nClusterEvent(nClusterEvent.sPublish, broadEvent);
				engine.broadcast(clusReq, replyTo, null);
				
				channel.getFanoutEngine().write(event, false);
			}	
		}
	}
}
