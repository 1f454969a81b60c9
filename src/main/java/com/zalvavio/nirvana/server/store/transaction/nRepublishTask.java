/*
 * Builds the event that carries out one rollback of an uncommitted event kept in a storage channel
 * under a transaction id. getRollbackEvent reads the stored copy through getEvent, which returns a
 * clone restored to its original dictionary, EID, destination and TTL and marked as redelivered.
 * It then returns null when nothing is stored, a purge of the stored entry when the destination
 * channel is gone or the event has expired without a dead-event queue, and otherwise a
 * transactional publish built by createRepublishEvent. The callback is only kept for whoever runs
 * the task.
 */
package com.zalvavio.nirvana.server.store.transaction;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nPurge;
import com.zalvavio.nirvana.base.events.nTXPublishCommit;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

public class nRepublishTask
{
	/**
	 * Sentinel telling createRepublishEvent to keep the destination recorded in the event.
	 */
	private static final long USE_EXISTING_DESTINATION = -1;
	
	private final long myId;
	private final cChannelList myStorageChannel;
	private final long myRepublishDestination;
	private final Runnable myCallback;
	
	public nRepublishTask(long transactionId, cChannelList storageChannel, Runnable callback)
	{
		this(transactionId, storageChannel, USE_EXISTING_DESTINATION, callback);
	}
	
	public nRepublishTask(long transactionId, cChannelList storageChannel, long republishDestination, Runnable callback)
	{
		myId = transactionId;
		myRepublishDestination = republishDestination;
		myStorageChannel = storageChannel;
		myCallback = callback;
	}
	
	public long getId()
	{
		return myId;
	}

	public Runnable getCallback()
	{
		return myCallback;
	}
	
	public nEvent getRollbackEvent()
	{
		if (fLogger.canLog(fLogger.sSuccess)) fLogger.println(fLogger.sSuccess, "[Tx] Uncommitted Event Manager attempting to roll back " + myId);

		nPublished evt = getEvent(myId, myStorageChannel);
		
		if (evt == null)
		{
			if (fLogger.canLog(fLogger.sInformative)) fLogger.println(fLogger.sInformative, "[Tx] Unable to rollback even from UnCommitted store with transaction ID " + myId);
			// Null means nothing to send; the caller must handle it.
			return null;
		}
		
		cChannelList destinationChannel = tlr.getInstance().get_nChannel(evt.getChannelAttributesId());
		
		// If the destination channel for this event has been deleted then the original channel ID will be no longer available
		if (destinationChannel == null)
		{
			if (fLogger.canLog(fLogger.sInformative)) fLogger.println(fLogger.sInformative, "[Tx] Event with ID " + evt.getEID() + " no longer has an original channel to republish to, purging the event");
			// The purge range myId to myId removes only this stored entry.
			return new nPurge(myStorageChannel.getAttributes(), myId, myId, null, false);
		}
		
		if (checkEventExpired(evt))
		{
			String deadEventHandlerQueue = destinationChannel.getDeadEventHandler();
			if (deadEventHandlerQueue != null && !deadEventHandlerQueue.isEmpty())
			{
				cChannelList newChan = tlr.getInstance().get_nChannel(deadEventHandlerQueue);
				if (newChan != null)
				{
					// Redirects the event to the dead-event queue, but an explicit destination
					// given to this task still takes precedence in createRepublishEvent.
					evt.setChannelAttributesId(newChan.getAttributes().getUniqueId());
					return createRepublishEvent(evt, myId, myRepublishDestination);
				}
				
				// The named dead-event queue was not found, so the event falls through to the
				// purge below.
				if (fLogger.canLog(fLogger.sFatal)) fLogger.println(fLogger.sFatal, "Attempted to publish event " + evt.getEID() + " to dead event handler at " + deadEventHandlerQueue + " but failed");
			}
			
			if (fLogger.canLog(fLogger.sSuccess)) fLogger.println(fLogger.sSuccess, "[Tx] Event with EID " + evt.getEID() +" from queue "+ destinationChannel.getName()+" has expired");
			return new nPurge(myStorageChannel.getAttributes(), myId, myId, null, false);
		}

		if (fLogger.canLog(fLogger.sInformative)) fLogger.println(fLogger.sInformative, "[Tx] Republishing event " + evt.getEID() + " to queue ID " + evt.getChannelAttributesId());
		return createRepublishEvent(evt, myId, myRepublishDestination);
	}
	
	public static nTXPublishCommit createRepublishEvent(nPublished evt, long rollbackId, long republishAttributesId)
	{
		Vector<nPublished> events = new Vector<nPublished>();
		events.add(evt);
		
		// With -1 the event's own channel id is used; any other value replaces it.
		long attributesId = republishAttributesId == USE_EXISTING_DESTINATION ? evt.getChannelAttributesId() : republishAttributesId;
		
		nTXPublishCommit publish = new nTXPublishCommit(attributesId, events, -1L, 100, -1L);
		// The transaction id travels with the publish as its rollback id, and ACL checks are
		// skipped for it.
		publish.setRollbackID(rollbackId);
		publish.setIgnoreACL(true);
		return publish;
	}
	
	public static nPublished getEvent(long rollbackId, cChannelList storageChannel)
	{
		// Assumes every entry in the storage channel is an nPublished.
		nPublished storedEvent = (nPublished) storageChannel.getEvent(rollbackId);
		
		if (storedEvent == null)
		{
			if (fLogger.canLog(fLogger.sSuccess)) 
			{
				fLogger.println(fLogger.sSuccess, "[Tx] Requested republish of event " + rollbackId + " however was not found in uncommitted store");
			}
			return null;
		}
		
		//Work on a clone of the stored event
		nPublished publishedEvent = (nPublished) storedEvent.getClone();

		// The stored copy's dictionary wraps the original one under cConstants.original, next to
		// the saved EID, channel id and TTL, which are copied back here.
		fEventDictionary dict = publishedEvent.getDictionary();
		publishedEvent.setDictionary(dict.getDictionary(cConstants.original));
		publishedEvent.setEID(dict.getLong(cConstants.eid));
		publishedEvent.setChannelAttributesId(dict.getLong(cConstants.attr));
		publishedEvent.setTTL(dict.getLong(cConstants.ttl));
		publishedEvent.setId(9);
			
		nHeader hdr = publishedEvent.getHeader();
		hdr.setRedelivered(true);
		// Each rollback adds one: a count of 2 becomes 3.
		hdr.setRedeliveredCount(hdr.getRedeliveredCount() + 1);
		
		//Only set the original transaction EID if not set
		if (hdr.getOriginalTransactionEID() == -1) hdr.setOriginalTransactionEID(publishedEvent.getEID());
		
		return publishedEvent;
	}
	
	/**
	 * Check to see if an event has expired
	 * 
	 * @return true if expired, false otherwise
	 */
	private static boolean checkEventExpired(nPublished evt)
	{
		// A TTL of 0 or less never expires. Example: timestamp 1000 with TTL 500 has expired once
		// the clock passes 1500.
		if (evt.getTTL() > 0 && evt.getHeader().getTimestamp() + evt.getTTL() < fTimer.currentTimeMillis()) return true;
		return false;
	}
}
