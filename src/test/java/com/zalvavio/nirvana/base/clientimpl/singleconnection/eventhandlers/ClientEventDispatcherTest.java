/*
 * Checks that ClientEventDispatcher hands an unsolicited event to the handler registered for its
 * id, that a later handler for the same id replaces an earlier one, and that events with no
 * handler, or null, are reported as not dispatched.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvavio.nirvana.base.events.nCancelRequests;
import com.zalvavio.nirvana.base.events.nClientHeartBeat;
import com.zalvavio.nirvana.base.events.nEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Events the realm sends unasked reach the handler registered for their id; the last handler
 * registered for an id wins, and unknown ids are left to the session.
 */
public class ClientEventDispatcherTest
{
    /**
     * Records every event routed to it; its constructor only passes the id and dispatcher to
     * ClientEventHandler, and the test relies on that to register it.
     */
    static final class Recorder extends ClientEventHandler
    {
        final List<nEvent> seen = new ArrayList<nEvent>();

        Recorder(int id, ClientEventDispatcher dispatcher)
        {
            super(id, dispatcher);
        }

        @Override
        protected void handleServerOriginatingEvent(nEvent event)
        {
            seen.add(event);
        }
    }

    @Test
    public void dispatchesByEventId()
    {
        ClientEventDispatcher dispatcher = new ClientEventDispatcher();
        Recorder first = new Recorder(36, dispatcher);
        // Registered after first for the same id 36, so it receives the nCancelRequests event and
        // first gets nothing.
        Recorder second = new Recorder(36, dispatcher);
        nCancelRequests cancel = new nCancelRequests();
        assertTrue(dispatcher.dispatch(cancel));
        assertEquals(0, first.seen.size());
        assertEquals(1, second.seen.size());
        // A false return means no handler took the event, leaving it to the session; a null event
        // also returns false rather than throwing.
        assertFalse(dispatcher.dispatch(new nClientHeartBeat()));
        assertFalse(dispatcher.dispatch(null));
    }
}
