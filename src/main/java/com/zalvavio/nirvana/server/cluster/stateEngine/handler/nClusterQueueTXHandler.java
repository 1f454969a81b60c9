/*
 * Replicates queue transaction outcomes, committed or not, across the cluster. On the master, a
 * transaction status is wrapped in an nClusterQueueEvent and broadcast to slaves, while the local
 * handler chain also processes it. Both steps run inside the channel store's monitor. On a slave,
 * the status is forwarded through handleNormalRequests. The client is then answered in one of
 * three ways: at once, later through RollbackCallback once the master's response completes, or by
 * having its connection closed when the master gave no answer to a synchronous request.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.io.nRequestCompletionTask;
import com.zalvavio.nirvana.server.cluster.nClusterEventHandler;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.events.nClusterQueueEvent;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

public class nClusterQueueTXHandler extends nBaseEventHandler
{
	@Override
	public void handleMasterUserRequest(nRequestHandler aHandler,nEvent aEvent,long aMaxToGet, nHandler aChain, nEngine aEngine)
	{
		// The cast assumes this handler is only given nQueueTransactionStatus events.
		nQueueTransactionStatus at = (nQueueTransactionStatus)aEvent;
		cChannelList store = tlr.getInstance().get_nChannel(at.getChannelAttributesId());
		// An unknown channel id drops the request, so neither the chain nor a broadcast ever sees
		// it.
		if (store == null) return;
		synchronized(store)
		{
			// The origin is the client connection ID here; handleMasterClusterRequest builds the
			// same event with a "realm:user:remoteId" origin instead.
			nClusterQueueEvent clEvent = new nClusterQueueEvent (at.getChannelAttributesId(), -2, at.getEid(), at.isCommitted(), aHandler.getConnection().getID(), at.commitEidSeq(),at.isAckIndividual());
			clEvent.setEIDSequence(at.getEIDSequence());
			// Sets the order of the two steps. With no EID sequence, or with one that is to be
			// committed, slaves are told before the local chain runs. For example, a sequence
			// present with commitEidSeq() false runs the local chain first and broadcasts
			// afterwards.
			if (at.getEIDSequence() == null || at.commitEidSeq())
			{
				aEngine.broadcast(new nClusterEvent(nClusterEvent.sPublish, clEvent));
				aChain.handleEvent(aHandler, aEvent, aMaxToGet);
			}
			else
			{
				aChain.handleEvent(aHandler, aEvent, aMaxToGet);
				aEngine.broadcast(new nClusterEvent(nClusterEvent.sPublish, clEvent));
			}
		}
	}
	@Override
	public void handleMasterClusterRequest(String aRealm, nClusterEvent aClusterEvent,nEngine aEngine)
	{
		nEvent aEvent = aClusterEvent.getEvent();
		nClusterEventHandler handler = new nClusterEventHandler(aRealm,aClusterEvent);
		nQueueTransactionStatus at = (nQueueTransactionStatus)aEvent;
		nClusterQueueEvent clEvent = new nClusterQueueEvent (at.getChannelAttributesId(), -2, at.getEid(), at.isCommitted(), aRealm+":"+aClusterEvent.getSubject().getUser()+":"+aClusterEvent.getRemoteId(), at.commitEidSeq(),at.isAckIndividual());
		clEvent.setEIDSequence(at.getEIDSequence());
		cChannelList store = tlr.getInstance().get_nChannel(at.getChannelAttributesId());
		// For an unknown channel nothing is broadcast or dispatched, but the ack below is still
		// sent to the requesting realm.
		if (store != null)
		{
			synchronized(store)
			{
				aEngine.broadcast(new nClusterEvent(nClusterEvent.sPublish, clEvent));
				aEngine.dispatchEvent(handler, aEvent, 0);	
			}
		}
		nClusterEvent response = new nClusterEvent(nClusterEvent.sAck, aEvent );
		
		// The ack defaults to the cluster event's request id; a synchronous inner event's own
		// request id replaces it.
		response.setRequestId(aClusterEvent.getRequestId());
		if (aClusterEvent.getEvent() != null && aClusterEvent.getEvent() instanceof nSynchronous)
			response.setRequestId(((nSynchronous)aClusterEvent.getEvent()).getRequestId());
		
		try
		{
			aEngine.reply(aRealm, response);
		} catch (Exception e)
		{
			nClusterLogger.println(fLogger.sFatal,e);
		}
	}
	@Override
	public boolean handleSlaveUserRequest(nRequestHandler aHandler,nEvent aEvent,long aMaxToGet, nHandler aChain, nEngine aEngine)
	{
		
		nQueueTransactionStatus at = (nQueueTransactionStatus)aEvent;
		// An uncommitted EID sequence is sent as non-synchronous with no callback. Whatever comes
		// back is written to the client, unwrapped if it is a cluster event, and the method
		// returns true even if that write fails.
		if (at.getEIDSequence() != null && !at.commitEidSeq())
		{
			at.setSync(false);
			nEvent result = handleNormalRequests(aHandler,aEvent,true,null,aEngine);
			try
			{
				if (result instanceof nClusterEvent)
				{
					aHandler.getConnection().write(((nClusterEvent)result).getEvent());
				}
				else
					aHandler.getConnection().write(result);
				
			} catch (Exception e)
			{
				nClusterLogger.println(fLogger.sFatal,e);
			}
			return true;
		}
		// Only an uncommitted status gets a callback, which writes the event back to the client
		// after the master responds; committed ones are written directly below.
		RollbackCallback callback = null;
		if (!at.isCommitted())
		{
			callback = new RollbackCallback(aHandler, aEvent);
		}
		nEvent response = handleNormalRequests(aHandler,aEvent,true,callback,aEngine);
		
		// A null response means the master did not answer.
		boolean result = (response != null) ;
		try
		{
			// Closing applies only to synchronous requests. A failed non-synchronous request with
			// no callback still gets the event written back.
			if (!result && aEvent.isSynchronous())
			{
				fLogger.println(fLogger.sFatal,"IO, Closing connection with client due to failure in master node communications");
				aHandler.getConnection().close();
			}else if (callback == null)
			{
				aHandler.getConnection().write(aEvent);
			}
		} catch (Exception e)
		{
			nClusterLogger.println(fLogger.sFatal,e);
		}
		return result;
	}
	/**
	 * Completion task that waits for the master's response without in-sync notification, then
	 * writes the original event back to the client regardless of the response content.
	 */
	private final static class RollbackCallback implements nRequestCompletionTask
	{
		private nRequestHandler handler;
		private nEvent event;
		public RollbackCallback(nRequestHandler aHandler,nEvent aEvent)
		{
			handler = aHandler;
			event = aEvent;
		}
		public boolean waitForResponse()
		{
			return true;
		}
		public boolean notifyInSync()
		{
			return false;
		}
		public void execute(nClusterEvent aRequest, nClusterEvent aResponse)
		{
			try
			{
				handler.getConnection().write(event);
			} catch (Exception e)
			{
				e.printStackTrace();
				fLogger.println(e);
			}
		}
	}
}
