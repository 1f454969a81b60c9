/*
 * Fills every event slot that has no real handler, so an unhandled event fails loudly instead of
 * being dropped: in both directions it optionally logs the event's class and then throws
 * IllegalStateException.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nEvent;

class NoOperationHandler extends EventHandler
{
    /**
     * Set from the processor's debug flag; it controls only the log line, and the exception is
     * thrown either way.
     */
    private boolean shouldLogEvents;
    NoOperationHandler(int eventId, EventProcessor processor, boolean shouldLogEvents)
    {
        super(eventId, processor);
        this.shouldLogEvents = shouldLogEvents;
    }

    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent event)
    {
        if(shouldLogEvents)
        {
            Constants.logger.log("Received Event that we will not process "+event.getClass().toString());
        }

        throw new IllegalStateException("Cannot handle this style of event");
    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper)
    {
        if (shouldLogEvents)
        {
            Constants.logger.log("Received Event that we will not process "+wrapper.getOriginalEvent().getClass().toString());
        }
        throw new IllegalStateException("Cannot handle this style of event");
    }
}
