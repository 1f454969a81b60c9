/*
 * Abstract base for channel iterator handlers. Each subclass answers open, ack, rollback,
 * navigation and close requests with an nEvent reply, where null means the reply will be sent
 * later. The shared helpers below do the common work. processPublishedEvent settles a lookup
 * result by either parking the request or counting consumed events. findEvent scans forward by EID
 * and findLastEvent scans backward, both skipping gaps and filter misses. scheduleForLater queues
 * an nNamedDelivery carrying the connection and an absolute expiry on the channel list.
 */
package com.zalvavio.nirvana.server.handler.channelIterator;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.server.fanout.nNamedDelivery;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;

public abstract class IteratorHandler
{

	public IteratorHandler()
	{
		super();
	}

	public abstract nEvent open(cChannelList clist, fBaseConnection con, nChannelIterate iterate, fSubject subject, nRequestHandler impl);

	public abstract nEvent ack(cChannelList list, fBaseConnection connection, nChannelIterate iterate, nRequestHandler impl);
	
	public abstract nEvent rollback(cChannelList list, fBaseConnection connection, nChannelIterate iterate, nRequestHandler impl);
	
	
	public abstract nEvent getFirst(cChannelList clist, fBaseConnection con, nChannelIterate iterate, nRequestHandler impl);

	public abstract nEvent getLast(cChannelList clist, fBaseConnection con, nChannelIterate iterate, fSubject subject, nRequestHandler impl);

	public abstract nEvent getNext(cChannelList clist, fBaseConnection con, nChannelIterate iterate, fSubject subject, nRequestHandler impl);

	public abstract nEvent getPrevious(cChannelList clist, fBaseConnection con, nChannelIterate iterate, fSubject subject, nRequestHandler impl);
	
	public abstract nEvent close(cChannelList list, fBaseConnection connection, nChannelIterate iterate, fSubject subject, nRequestHandler impl);

	public abstract String getName();

	/**
	 * Unbinds the durable first, when there is one. If no event was found, the request may be
	 * parked; in that case null is returned so no reply goes out yet. Otherwise the iterate itself
	 * is the reply and the consumed counter grows by the batch size, or by 1 without a batch: a
	 * batch of 3 events adds 3.
	 */
	protected nEvent processPublishedEvent(nPublished pEvent, nChannelIterate iterate, cChannelList list, 
			fBaseConnection connection, nDurableImpl named) {
		if (named != null)
			named.unBind();
		if (pEvent == null) {
			// A timeout from 0 to 10 is not parked, so the code falls through and the iterate is
			// returned with no event.
			if (scheduleForLater(connection, list, iterate, named)) {
				return null;
			}
		} else {
			if (iterate.getEvents() != null) {
				list.updateEventsConsumed(iterate.getEvents().size());
			} else {
				list.updateEventsConsumed(1L);
			}
		}

		return iterate;
	}
	
	/* Create Filters */
	public fFilter createFilter(String selector) throws Exception
	{
		// A null or empty selector gives a null filter, which findEvent and findLastEvent treat as
		// matching every event.
		fFilter ret = null;
		if (selector != null && selector.length() != 0)
		{
			MessageFilter filter = new MessageFilter(selector);
			ret = filter.createFilter();
		}
		return ret;
	}
	
	/**
	 * Forward scan from eid up to and including the last EID. Negative starts are clamped to 0,
	 * and null is returned when nothing matches. Example: eid -5 with lastEID 4 probes 0 through 4
	 * and returns null if every slot is empty or filtered out.
	 */
	nPublished findEvent(nChannelList cl, long eid, fFilter filter)
	{		
		if (eid < 0)
			eid = 0;
		
		nPublished event = null;	
		
		while (event == null && (eid < (cl.getLastEID() + 1)))
		{
			// A single-slot array receives whatever getEvents holds at this EID, or null for a
			// gap.
			fBaseEvent events[] = new fBaseEvent[1];
			cl.getEvents(eid, events);			
			event = (nPublished) events[0];
			if (event != null)
			{
				if (filter != null)
				{
					if  (!filter.isMatch(event))
					{
						// A filter miss resumes after the event's own EID, while an empty slot
						// simply advances by one.
						eid = event.getEID() + 1;
						event = null;
					}
				}				
			}
			else
			{
				eid++;
			}
		}
		return event;
	}
	
	/**
	 * Backward scan that stops below the first EID or below zero. Both gaps and filter misses step
	 * to the event manager's previous key, not eid - 1.
	 */
	nPublished findLastEvent(nChannelList cl, long eid, fFilter filter)
	{		
		nPublished event = null;
		
		while (event == null && (eid >= cl.getFirstEID()) && (eid >= 0))
		{
			fBaseEvent events[] = new fBaseEvent[1];
			cl.getEvents(eid, events);			
			event = (nPublished) events[0];
			if (event != null)
			{
				if (filter != null)
				{
					if  (!filter.isMatch(event))
					{
						event = null;
						eid = cl.getEventManager().getPreviousKey(eid);
					}
				}				
			}
			else
				eid = cl.getEventManager().getPreviousKey(eid);
		}
		return event;
	}

	/*
	 * Only schedule the request again if the wait time is
	 * > 10 ms or if we are going to wait forever.
	 */
	boolean scheduleForLater(fBaseConnection con, cChannelList list, nChannelIterate iterate, nDurableImpl named)
	{
		// A negative timeout means wait indefinitely, so the expiry is Long.MAX_VALUE. Otherwise
		// it is ticks plus timeout, e.g. ticks 5000 and timeout 200 give 5200. The connection and
		// expiry are set on the request before it is wrapped and queued, and true tells the caller
		// to defer its reply.
		if (shouldSchedule(iterate.getTimeout()))
		{
			long absTime = 0;
			if (iterate.getTimeout() < 0)
				absTime = Long.MAX_VALUE;
			else
				absTime = fTimer.getTicks() + iterate.getTimeout();

			// store the connection and the expiry time in the request
			iterate.setConnection(con);
			iterate.setAbsoluteTime(absTime);
			nNamedDelivery delay = new nNamedDelivery(list, con, iterate, named);
			list.addQueueRequest(delay);
			return true;
		}
		return false;
	}

	/**
	 * Examples: 10 gives false, 11 gives true, -1 gives true.
	 */
	boolean shouldSchedule(long timeout)
	{
		return (timeout > 10 || timeout < 0);
	}	
}
