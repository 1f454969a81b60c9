/*
 * Keeps the most recent consume event for each value of one event property, the key named at
 * construction. update passes an event straight through unless its header is present and
 * registered and it has properties; then processRegisteredEvent stores it under its key value.
 * When the header allows merging and an event is already stored for that key, the stored event's
 * properties are combined with the incoming ones into a new event, and that event is stored and
 * returned. purge removes stored events whose event ID falls in a range.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.base.events.nPurge;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nConsumeEventFactory;
import com.zalvavio.nirvana.client.nEventProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class nRegisteredEventManager
{
	/**
	 * Keyed by the value of the primary-key property; a LinkedHashMap keeps the stored events in
	 * insertion order.
	 */
	private LinkedHashMap<Object, nConsumeEvent> myEvents; 
	private String myPrimaryKey;

	public nRegisteredEventManager(String pk)
	{
		this.myPrimaryKey = pk;
		this.myEvents = new LinkedHashMap<Object, nConsumeEvent>();
	}
	
	/**
	 * The casts assume every incoming event is also a client nConsumeEvent; any other subtype
	 * fails with ClassCastException.
	 */
	public com.zalvavio.nirvana.client.nConsumeEvent update(nConsumeEvent ce)
	{
		if (ce.getHeader() != null)
		{
			if (!ce.getHeader().isRegistered())
			{
				return (com.zalvavio.nirvana.client.nConsumeEvent) ce;
			}
			if (ce.getProperties() != null)
			{
				return processRegisteredEvent(ce);
			}
		}
		return (com.zalvavio.nirvana.client.nConsumeEvent) ce;
	}
	
	/**
	 * The range is inclusive at both ends: start 5 and end 10 removes IDs 5 through 10. Keys are
	 * collected first because removing while iterating the entry set would throw
	 * ConcurrentModificationException.
	 */
	public void purge(nPurge purgeEvent)
	{
		List<Object> toDelete = new ArrayList<Object>();
		for (Map.Entry<Object, nConsumeEvent> entry : myEvents.entrySet())
		{
			if ( (entry.getValue().getEventID() <= purgeEvent.getEndEID()) && 
					(entry.getValue().getEventID() >= purgeEvent.getStartEID()) )
			{
				toDelete.add(entry.getKey());
			}	
		}
		
		for (Object k : toDelete)
		{
			myEvents.remove(k);
		}
	}
	
	private com.zalvavio.nirvana.client.nConsumeEvent processRegisteredEvent(nConsumeEvent ce)
	{
		nEventProperties ep = ce.getProperties();
		Object prop = ep.get(this.myPrimaryKey);
		// Events without the key property are returned as they are and never stored.
		if (prop != null)
		{
			if (ce.getHeader().isAllowedMerge())
			{
				nConsumeEvent existing = this.myEvents.get(prop);
				if (existing != null)
				{					
					nEventProperties merged = new nEventProperties(existing.getProperties(), true);
					merged.merge(ep, true, false);
					// The merged event takes its tag, data, TTL, persistence and ID from the
					// incoming event, and its channel from the stored one.
					nConsumeEvent ec = nConsumeEventFactory.create(ce.getEventTag(), merged, ce.getEventData(), ce.getTTL(), ce.isPersistant());
					ec.setEventID(ce.getEventID());
					ce = ec;
					ce.setChannel((nChannelImpl) existing.getChannel());
				}
			
			}
			// Re-insert so the latest event for this key moves to the end of the insertion order
			this.myEvents.remove(prop);
			this.myEvents.put(prop, ce);
		}
		return (com.zalvavio.nirvana.client.nConsumeEvent) ce;
	}
}
