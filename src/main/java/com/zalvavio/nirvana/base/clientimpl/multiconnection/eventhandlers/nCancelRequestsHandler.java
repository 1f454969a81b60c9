/*
 * Fans out a cancel of outstanding requests and reduces the connections' replies to one; when none
 * of them replied, the original request itself is handed back as the reply.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nCancelRequests;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;

/**
 * Cancelling the outstanding requests (event id 36) goes to every connection; the first reply is returned.
 */
class nCancelRequestsHandler extends EventHandler
{
    nCancelRequestsHandler(EventProcessor processor)
    {
        super(nEventFactory.CLIENT_CANCEL_REQUESTS, processor);
    }

    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent event)
    {
        // The cast makes any event of another type fail with ClassCastException, and the wrapper
        // is given the calling thread.
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nCancelRequests) event, eventProcessor);
    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper)
    {
        nEvent reply = firstInbound(wrapper);
        return (reply != null) ? reply : wrapper.getOriginalEvent();
    }
}
