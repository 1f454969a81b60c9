/*
 * Runs a client transaction request on the master realm. Holding the channel's write lock and
 * monitor, it wraps the event in an asynchronous cluster data event, broadcasts it, and hands a
 * clone to the local handler. One CompletionTask serves as the completion task for the broadcast
 * and as the callback on the local event. It writes the local response to the client only once
 * both results have arrived, in either order.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.nRequestCallback;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.io.nRequestCompletionTask;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;

public class nMasterTXRequest extends nBaseRequest
{
	
	private nEvent myEvent;
	private nRequestHandler myRequest;
	private nHandler myHandler;
	private long mySessionId;
		
	public nMasterTXRequest(nRequestHandler aRequest, nEvent aEvent, long aSessionId, nHandler aHandler,
							nEngine aEngine, cChannelList aChannel)
	{
		myRequest = aRequest;
		mySessionId = aSessionId;
		myEvent = aEvent;
		myHandler = aHandler;
		myEngine = aEngine;
		myChannel = aChannel;
	}

	public void execute()
	{
		try
		{
			// The write lock covers both the broadcast and the local handling, and it is released
			// in the finally block even if either step throws.
			myChannel.requestWriteLock();
			
			synchronized(myChannel)
			{	
				// create an asynchronous cluster event wrapping the original event
				nClusterEvent ce = new nClusterEvent(nClusterEvent.sData, myEvent);
				// set the subject from the requesting connection
				ce.setSubject(myRequest.getConnection().getSubject());
				ce.setSynchronous(false);
				ce.setStateEvent(false);
				// carry over the ignore-ACL flag of the original event
				ce.setIgnoreACL(myEvent.getIgnoreACL());
				// the completion task collects both the remote and the local response
				CompletionTask ct = new CompletionTask(myRequest);
				myEngine.broadcast(ce, null, null, ct);
				nEvent storeEvent = (nEvent)myEvent.getClone();
				// The callback goes on the clone from getClone, not on myEvent, which the
				// broadcast cluster event wraps.
				storeEvent.setCallback(ct);
				myHandler.handleEvent(myRequest, storeEvent, mySessionId);
			}
		}finally
		{
			myChannel.releaseWriteLock();
		}
	}
	
	private static class CompletionTask implements nRequestCompletionTask, nRequestCallback
	{
		private final nRequestHandler myRequest;
		private nEvent myLocalResponse;
		private nEvent myRemoteResponse;
		
		CompletionTask(nRequestHandler aRequest)
		{
			myRequest = aRequest;
		}
		
		public boolean waitForResponse()
		{
			return true;
		}

		public boolean notifyInSync()
		{
			return false;
		}

		/**
		 * Both entry points lock the task, so whichever arrives second sees the field set by the
		 * other and triggers the write.
		 */
		public synchronized void execute(nClusterEvent aLocalEvent, nClusterEvent aRemoteEvent)
		{
			myRemoteResponse = aRemoteEvent;
			processCallback();
		}

		public synchronized void response(nEvent aRequest, nEvent aResponse)
		{
			myLocalResponse = aResponse;
			processCallback();
		}
		
		private void processCallback()
		{	
			// the local response is only written once both the remote and the local response have arrived
			if(myRemoteResponse != null && myLocalResponse != null)
			{	
				try
				{
					myRequest.getConnection().write(myLocalResponse);
				}
				catch (Exception lException)
				{
				}
			}
		}

	}

}
