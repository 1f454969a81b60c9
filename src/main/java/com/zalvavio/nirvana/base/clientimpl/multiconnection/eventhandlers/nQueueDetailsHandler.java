/*
 * Merges the per-connection answers to a queue details request into one answer for the caller.
 * processEventOutbound wraps the request with the event processor. processEventInbound later walks
 * the per-connection reply wrappers and folds every details reply into running totals and
 * extremes. The merged values are written back onto the caller's own request object, which is then
 * returned, so no new event is built.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nGetDetails;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;

/**
 * The queue details request (event id 34) goes to every connection. Readers, events and memory
 * are summed; the first event time is the earliest and the last event time the latest reported.
 * When no connection answers with details, the first other reply is returned.
 */
class nQueueDetailsHandler extends EventHandler
{
    nQueueDetailsHandler(EventProcessor processor)
    {
        super(nEventFactory.QUEUE_DETAILS, processor);
    }

    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent event)
    {
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nGetDetails) event, eventProcessor);
    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper)
    {
        int readers = 0;
        int events = 0;
        long memory = 0;
        // Starting at the extremes lets the first real reply always win the min and max, and these
        // seeds reach the event only when found is true. Example: first times 100 and 80 with last
        // times 500 and 700 give 80 and 700.
        long first = Long.MAX_VALUE;
        long last = Long.MIN_VALUE;
        boolean found = false;
        nEvent other = null;
        for (nEvent event : wrapper.getOutgoingEventWrappers())
        {
            // A null slot is a connection with no reply wrapper, so it adds nothing.
            if (event == null)
            {
                continue;
            }
            // Every non-null slot must be a nSynchronousCallbackWrapper, or the cast throws
            // ClassCastException.
            nEvent inbound = ((nSynchronousCallbackWrapper) event).getInboundEvent();
            // A null inbound event also fails instanceof, and assigning it to a still-null other
            // leaves other null.
            if (!(inbound instanceof nGetDetails))
            {
                if (other == null)
                {
                    other = inbound;
                }
                continue;
            }
            nGetDetails details = (nGetDetails) inbound;
            found = true;
            readers += details.getNoOfReaders();
            events += details.getNoOfEvents();
            memory += details.getTotalMemorySize();
            first = Math.min(first, details.getFirstEventTime());
            last = Math.max(last, details.getLastEventTime());
        }
        if (!found)
        {
            return (other != null) ? other : wrapper.getOriginalEvent();
        }
        nGetDetails original = (nGetDetails) wrapper.getOriginalEvent();
        original.setNoOfReaders(readers);
        original.setNoOfEvents(events);
        original.setTotalMemorySize(memory);
        original.setFirstEventTime(first);
        original.setLastEventTime(last);
        return original;
    }
}
