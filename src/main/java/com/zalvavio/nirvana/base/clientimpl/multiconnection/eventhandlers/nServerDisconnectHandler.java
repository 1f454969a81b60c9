/*
 * Sends a server disconnect through the event processor and hands back one reply.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nServerDisconnect;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;

/**
 * A disconnect (event id 41) goes to every connection; the first reply is returned.
 */
class nServerDisconnectHandler extends EventHandler
{
    nServerDisconnectHandler(EventProcessor processor)
    {
        super(nEventFactory.SERVER_DISCONNECT, processor);
    }

    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent event)
    {
        // The cast throws ClassCastException if an event of another type is routed here.
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nServerDisconnect) event, eventProcessor);
    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper)
    {
        nEvent reply = firstInbound(wrapper);
        // If firstInbound yields null, the original disconnect is returned, so the caller never
        // receives null.
        return (reply != null) ? reply : wrapper.getOriginalEvent();
    }
}
