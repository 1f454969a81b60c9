package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nEvent;

/**
 * Handles one event id of a session spread over several connections: outbound it decides which
 * connections get the event (and in what form), inbound it combines their replies into the one
 * reply the session returns. A handler registers itself for its id when it is built.
 */
public abstract class EventHandler
{
    protected final EventProcessor eventProcessor;

    EventHandler(int eventId, EventProcessor processor)
    {
        this.eventProcessor = processor;
        processor.registerHandler(eventId, this);
    }

    abstract OutgoingEventMultiplexWrapper processEventOutbound(nEvent event);

    abstract nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper);

    /**
     * The first reply any connection gave, or null when none replied.
     */
    static nEvent firstInbound(OutgoingEventMultiplexWrapper wrapper)
    {
        for (nEvent event : wrapper.getOutgoingEventWrappers())
        {
            if (event instanceof com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper)
            {
                nEvent inbound = ((com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper) event).getInboundEvent();
                if (inbound != null)
                {
                    return inbound;
                }
            }
        }
        return null;
    }
}
