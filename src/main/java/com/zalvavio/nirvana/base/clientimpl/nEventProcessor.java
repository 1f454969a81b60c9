package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;

/**
 * Sends a session's events over its connection(s) and, for synchronous events, waits for the
 * reply.
 */
public interface nEventProcessor
{
    void close();

    /**
     * Sends the event and waits the default time for the reply (null for events that have none).
     */
    nEvent writeEvent(nEvent event) throws nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException;

    /**
     * Sends the event and waits up to timeout ms for the reply; a negative timeout waits forever.
     */
    nEvent writeEvent(nEvent event, long timeout) throws nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException;
}
