/*
 * Fans out a client heartbeat and reduces the connections' replies to one reply for the session,
 * falling back to the heartbeat that was sent when no connection replied.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nClientHeartBeat;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;

/**
 * A heartbeat (event id 67) goes to every connection; the first reply is returned.
 */
class nClientHeartBeatHandler extends EventHandler
{
    nClientHeartBeatHandler(EventProcessor processor)
    {
        super(nEventFactory.CLIENTHEARTBEAT, processor);
    }

    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent event)
    {
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nClientHeartBeat) event, eventProcessor);
    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper)
    {
        // Only replies held in synchronous callback wrappers count, and the first non-null one in
        // the wrapper's order wins.
        nEvent reply = firstInbound(wrapper);
        return (reply != null) ? reply : wrapper.getOriginalEvent();
    }
}
