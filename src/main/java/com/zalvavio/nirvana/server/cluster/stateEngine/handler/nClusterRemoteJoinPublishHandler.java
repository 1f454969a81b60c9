/*
 * Replicates events published into a channel through a join. The master gives each event the
 * store's next key, broadcasts it to slaves as sData and writes it to the local fanout engine. In
 * mode 101 it also stores the event first; in mode 100 this happens only when the channel engine
 * has interest or needs to store. A slave forwards the event to the master as sPublish. Through
 * nPublishJoinCompletionTask it stores or fans out a local copy once the master's reply carries an
 * nClusterQueueEvent. handleSlaveClusterRequest applies the master's sData broadcasts on slaves.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nPublishedJoin;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.io.nRequestCompletionTask;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.cluster.stateEngine.nState;
import com.zalvavio.nirvana.server.events.nClusterQueueEvent;
import com.zalvavio.nirvana.server.fanout.nChannelEngine;
import com.zalvavio.nirvana.server.fanout.nFanoutEngine;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.io.IOException;

public class nClusterRemoteJoinPublishHandler extends nClusterPublishRequestHandler
{
	/**
	 * One stateless task instance is shared by every sendToMaster call from this handler.
	 */
	private final nPublishJoinCompletionTask myPublishTask = new nPublishJoinCompletionTask();
	@Override
	public void handleMasterUserRequest(nRequestHandler aHandler,nEvent aEvent,long aMaxToGet, nHandler aChain, nEngine aEngine)
	{
		nPublishedJoin pub = (nPublishedJoin)aEvent;
		cChannelList store = tlr.getInstance().get_nChannel(pub.getChannelAttributesId());
		// This return happens before the try block, so the chain is not called and no lock is
		// released.
		if (store == null)return;
		nPublished event = null;
		try
		{
			// The write lock covers the whole mode check. The finally releases it and then calls
			// the chain on every path, including duplicate returns and exceptions.
			store.requestWriteLock();
			// 100: fastest (non-stored) mode, 101: guaranteed (stored) mode
			if (store.getAttributes().getChannelMode() == 100)
			{
				synchronized(store)
				{
					nFanoutEngine fanoutEngine = store.getFanoutEngine();
					if (fanoutEngine instanceof nChannelEngine)
					{
						if (((nChannelEngine) fanoutEngine).anyInterest() || ((nChannelEngine) fanoutEngine).needToStore())
						{
							// A duplicate returns through the finally, so the chain still runs but
							// nothing is keyed, broadcast or written.
							if (store.duplicate(pub))return;
							pub.setKey(store.getEventManager().getNextKey());
							// The key is set before cloning, so the broadcast clone and the
							// locally written original carry the same key.
							event = (nPublishedJoin) pub.getClone();
							aEngine.broadcast(new nClusterEvent(nClusterEvent.sData, event));
							store.getFanoutEngine().write(pub,false);
						}
					}
				}
			}
			else if (store.getAttributes().getChannelMode() == 101)
			{
				synchronized(store)
				{
					if (store.duplicate(pub))
						return;
					pub.setKey(store.getEventManager().getNextKey());
					// Mode 101 stores the event before broadcasting it, and it broadcasts the
					// event itself rather than a clone.
					store.storeEvent(pub);
					aEngine.broadcast(new nClusterEvent(nClusterEvent.sData, pub));
					store.getFanoutEngine().write(pub,false);
				}
			}
		}
		finally
		{
			store.releaseWriteLock();
			aChain.handleEvent(aHandler,aEvent,aMaxToGet);
		}
	}
	@Override
	public void handleMasterClusterRequest(String aRealm,nClusterEvent aClusterEvent, nEngine aEngine)
	{
		super.handleMasterClusterRequest(aRealm, aClusterEvent, aEngine);
	}
	@Override
	public boolean handleSlaveUserRequest(nRequestHandler aHandler,nEvent aEvent,long aMaxToGet, nHandler aChain, nEngine aEngine)
	{	
		try
		{
			nClusterEvent clEvent = new nClusterEvent(nClusterEvent.sPublish,aEvent);
			// This cluster event is sent as synchronous unless
			// nState.sEnableAsyncPublishing is set.
			clEvent.setSynchronous(!nState.sEnableAsyncPublishing);
			// A null response returns false without calling the chain.
			nClusterEvent response = aEngine.sendToMaster(clEvent,myPublishTask);
			if (response == null)
				return false;
			else
			{
				aChain.handleEvent(aHandler,aEvent,aMaxToGet);
				// Returns false when the master answered with a queue event, the same case in
				// which the task's execute writes the local copy; otherwise returns true.
				return !((response.getEvent() instanceof nClusterQueueEvent));
			}
		} catch (Exception e)
		{
			// Any exception is logged and the method returns false.
			nClusterLogger.println(fLogger.sFatal,e);
		}
		return false;
	}
	@Override
	public void handleSlaveClusterRequest(String aRealm,nClusterEvent aClusterEvent, nEngine aEngine)
	{
		nPublished event = (nPublished)aClusterEvent.getEvent();
		
		cChannelList store = tlr.getInstance().get_nChannel(event.getChannelAttributesId());		
		
		if (store != null)
		{
			synchronized(store)
			{
				// Mode 101 only raises the last EID, then stores the event regardless. With last
				// EID 10, an event of 12 sets 12, while an event of 8 leaves 10 and is still
				// stored. Other modes fan out without storing.
				if (store.getAttributes().getChannelMode() == 101)
				{
					try
					{
						if (store.getLastEID()<event.getEID())
							store.getEventManager().setLastEID(event.getEID());
					} catch (IOException e)
					{
						fLogger.log.report(fLogger.sFatal,e);
					}
					store.storeEvent(event);
				}
				else 
					store.getFanoutEngine().write(event,false);
			}
		}
	}
	/**
	 * Unlike RollbackCallback, this task asks for in-sync notification as well as waiting for the
	 * response.
	 */
	public static final class nPublishJoinCompletionTask implements nRequestCompletionTask
	{
		public nPublishJoinCompletionTask()
		{
			
		}
		public boolean waitForResponse()
		{
			return true;
		}
	
		public boolean notifyInSync()
		{
			return true;
		}
		public void execute(nClusterEvent aRequest, nClusterEvent aResponse)
		{ 
			
			try
			{
				nEvent response = aResponse.getEvent();
				nPublished request = (nPublished)aRequest.getEvent();
				cChannelList store = tlr.getInstance().get_nChannel(request.getChannelAttributesId());
				if (store == null)return;
				
				// Only queue-event responses act: the local event is rebuilt from the request and
				// the subject, and keyed with the EID the master assigned.
				if (response instanceof nClusterQueueEvent)
				{
					nClusterQueueEvent msg = (nClusterQueueEvent) response;
					nPublished theEvent = nState.createPublishEvent(request,aRequest.getSubject());
					theEvent.setKey(msg.getEID());
					processPublishEvent(store,theEvent);
					// The master's waitForConfirm flag switches the store into forced waiting.
					if (msg.waitForConfirm())
						store.setForceWait(true);
				}
				
			} catch (Throwable t)
			{			
				// Any failure, including a bad cast, is logged at sLog and swallowed.
				fLogger.println(fLogger.sLog, t);
			}
			
		}
		private void processPublishEvent(cChannelList aStore,nPublished aEvent)
		{
			if (aStore.getAttributes().getChannelMode() == 101)
			{
				long eid = aEvent.getEID();
				
				synchronized(aStore)
				{
					try
					{
						// Unlike handleSlaveClusterRequest, this sets the last EID
						// unconditionally, even when it is lower. On an IO failure the event is
						// still stored.
						aStore.getEventManager().setLastEID(eid);
					} catch (IOException e)
					{
						fLogger.println("Failed to store EID:" + eid + " on queue " + aStore.getName());
						fLogger.println(fLogger.sLog,e);
					}
					aStore.storeEvent(aEvent);
				}
			}
			else 
			{					
				synchronized(aStore)
				{
					aStore.getFanoutEngine().write(aEvent,false);
				}
			}
		}
	}

}
