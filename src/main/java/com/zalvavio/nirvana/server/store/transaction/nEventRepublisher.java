/*
 * Drains a legacy republish store: the constructor obtains the store channel, and run() walks its
 * stored key range and schedules an nRepublishTask on the worker for each event present. Each task
 * is aimed at the storage channel's unique id rather than the event's original queue. purgeEvent
 * removes a single event by id. When the store is found empty, run() or purgeEvent deletes the
 * store channel and clears the shared myRepublishStore reference, so every later call returns at
 * once.
 */
package com.zalvavio.nirvana.server.store.transaction;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.server.handler.nChannelMgntEventHandler;
import com.zalvavio.nirvana.server.store.cChannelList;

public class nEventRepublisher implements Runnable
{
	private final nRepublishWorker myWorker;
	private final cChannelList myStorageChannel;
	/**
	 * Not final because it is set to null once the store channel has been deleted; run and
	 * purgeEvent both treat null as nothing left to do.
	 */
	private cChannelList myRepublishStore;
	
	public nEventRepublisher(nRepublishWorker worker, cChannelList storageChannel) 
	{
		myWorker = worker;
		myStorageChannel = storageChannel;
		myRepublishStore = cUnCommitManagerConstants.createStore(false, "/RealmSpecific/NirvanaRepublishChannel");
	}

	@Override
	public void run() 
	{
		// Nothing to do
		if (myRepublishStore == null) return;
		
		// The count acts as a stop condition, because stored keys can have gaps and scanning to
		// the last key alone would not show when every event has been scheduled.
		long expectedRepublishes = myRepublishStore.getEventManager().getNoEvents();

		// If there are no events on the republish store then remove it and exit
		if (expectedRepublishes == 0)
		{
			if (fLogger.canLog(fLogger.sSuccess)) fLogger.println(fLogger.sSuccess, "[Tx] Successfully republished all events on legacy republish channel, removing resource");	
			nChannelMgntEventHandler.deleteServerChannel(myRepublishStore);
			myRepublishStore = null;
			
			return;
		}
		
		//Republish any prior events
		long txStart = myRepublishStore.getEventManager().getFirstStoredKey();
		long txEnd = myRepublishStore.getEventManager().getLastStoredKey();
		
		long republished = 0;
		// Example: keys 10 to 15 with events only at 10, 12 and 15 give an expected count of 3;
		// ids 11, 13 and 14 are skipped, and the loop ends after 15 once three are scheduled.
		while(republished < expectedRepublishes && txStart <= txEnd)
		{
			boolean republish = rollbackEvent(txStart);
			if (republish) republished++;
			txStart++;
		}
		
		// Reached when the key range held fewer present events than the count read at the start;
		// the shortfall is only logged and nothing is retried.
		if (republished < expectedRepublishes)
		{
			if (fLogger.canLog(fLogger.sFatal))
				fLogger.println(fLogger.sFatal, "[Tx] Warning: Rolled back " + republished + " from the republish store, expected instead to have rolled back " + expectedRepublishes);
		}
	}
	
	private boolean rollbackEvent(long txId)
	{
		// Gaps in the key range return false so they do not count toward the expected total.
		if (!myRepublishStore.getEventManager().containsEvent(txId)) return false;
		
		if (fLogger.canLog(fLogger.sInformative)) fLogger.println(fLogger.sInformative, "[Tx] Scheduling republish of event with TxID " + txId +	" from legacy republish store to queue commit channel");		
		// Passing the storage channel's unique id makes createRepublishEvent send the event there
		// instead of to the channel id stored in the event; no callback is attached.
		myWorker.scheduleTask(new nRepublishTask(txId, myRepublishStore, myStorageChannel.getAttributes().getUniqueId(), null));
		return true;
	}
	
	public synchronized int purgeEvent(long eid)
	{
		if (myRepublishStore == null) return 0;
		// The range eid to eid purges exactly one entry; the returned count is 0 when the event
		// was not there.
		int purged = myRepublishStore.purgeEvents(eid, eid, null);
		
		if (fLogger.canLog(fLogger.sFatal))
		{
			if (purged == 0)
			{
				fLogger.println(fLogger.sFatal, "[Tx] Failed to purge event with TxID " + eid + " from legacy republish store");
			}
			else
			{
				fLogger.println(fLogger.sInformative, "[Tx] Successfully purged event with TxID " + eid + " from legacy republish store");
			}
		}
		
		// Same clean-up as the empty branch of run(), reached here when this purge removed the
		// last event.
		if (myRepublishStore.getNumberOfEvents() == 0)
		{
			if (fLogger.canLog(fLogger.sSuccess)) fLogger.println(fLogger.sSuccess, "[Tx] Successfully republished all events on legacy republish channel, removing resource");	
			nChannelMgntEventHandler.deleteServerChannel(myRepublishStore);
			myRepublishStore = null;
		}
		
		return purged;
	}
}
