/*
 * Checks that ack, rollback and remove-subscriber requests sent through the multi-connection event
 * processor fail with a session-not-connected cause when the one connection behind the store
 * cannot send, and that delivered events stay mapped in the store group afterwards. setUp builds a
 * store whose channel belongs to a session that is never connected. It registers the store's group
 * under unique id 7 in the store manager's private lookup, then wires the event handlers into an
 * EventProcessor over a one-slot connection list. deliver() puts an event into that group, and
 * each test sends a request for id 7 through processor.processEventInbound.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.nQueueReaderManager;
import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers.EventHandlerInitialiser;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers.EventProcessor;
import com.zalvavio.nirvana.base.events.nAckEvent;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nClientChannelList;
import com.zalvavio.nirvana.base.nThreadManager;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Requests of a session spread over connections, where the one connection of the store group has
 * dropped (its session never connected): the failure must reach the caller.
 */
public class MultiConnectionHandlersTest
{
    /**
     * Wraps an nChannelImpl so the helper's getBaseChannel can hand it back; the cast in that
     * helper works only for stores of this type.
     */
    static final class Store extends nAbstractChannel
    {
        final nChannelImpl impl;

        Store(nChannelImpl impl)
        {
            super(impl);
            this.impl = impl;
        }
    }

    private EventProcessor processor;
    private StoreGroup group;

    @Before
    public void setUp() throws Exception
    {
        // The session's findChannel override returns this same list for any id, so channel lookups
        // on the session need no registered channel.
        final nClientChannelList subscriptions = new nClientChannelList(null, null);
        // The session is built for loopback port 1 and connect is never called on it, so sends
        // through it cannot reach a realm.
        nSession dropped = new nSession(new nSessionAttributes("nsp://127.0.0.1:1"))
        {
            @Override
            protected nClientChannelList findChannel(long uniqueId)
            {
                return subscriptions;
            }
        };
        nChannelAttributes attributes = new nChannelAttributes();
        // Unique id 7 is both the key the store group is put under below and the channel id every
        // request in the tests carries.
        attributes.setUniqueId(7);
        Store store = new Store(new nChannelImpl(attributes, dropped) {});
        // Only getBaseChannel returns a real object, the channel wrapped by Store; the other
        // methods return null or false.
        nStoreManagerHelper helper = new nStoreManagerHelper()
        {
            public nChannelImpl getBaseChannel(nAbstractChannel s) { return ((Store) s).impl; }
            public nChannelAttributes getAttributes(nAbstractChannel s) { return null; }
            public boolean isQueue(nAbstractChannel s) { return false; }
            public nChannel createChannel(nChannelAttributes a, nSession s, nThreadManager t, ClientConnectionManager c, boolean m) { return null; }
            public nQueue createQueue(nChannelAttributes a, nSession s, nThreadManager t, nQueueReaderManager q, ClientConnectionManager c) { return null; }
        };
        // A list holding a single null entry gives the store manager and the processor exactly one
        // connection slot.
        List<ClientConnectionManager> connections = Collections.singletonList(null);
        nStoreManagerImpl storeManager = new nStoreManagerImpl(dropped, null, null, null, helper, null, connections);
        group = new StoreGroup(store, new nAbstractChannel[] { store }, helper);
        // connectionChannelLookup is private, so reflection puts the group under key 7; requests
        // for channel id 7 then resolve to this group.
        Field lookup = nStoreManagerImpl.class.getDeclaredField("connectionChannelLookup");
        lookup.setAccessible(true);
        ((Long2ObjectOpenAddressingHashMap<StoreGroup>) lookup.get(storeManager)).put(7, group);
        processor = new EventProcessor(115, false, connections);
        new EventHandlerInitialiser().initialiseEventHandlers(processor, connections, storeManager);
    }

    /**
     * Returns the EID read back from the event after allocateEvent, so the tests use whatever id
     * the group leaves on the event rather than assuming 42.
     */
    private long deliver()
    {
        nPublished event = new nPublished();
        event.setEID(42);
        group.allocateEvent(event, 0, 3, true);
        return event.getEID();
    }

    /**
     * fail throws an AssertionError, which is not a RuntimeException, so a request that returns
     * normally is not swallowed by the catch; the assertion message shows the actual cause when it
     * is the wrong type.
     */
    private void assertFailsAsNotConnected(nEvent request)
    {
        try
        {
            processor.processEventInbound(new OutgoingEventMultiplexWrapper(Thread.currentThread(), request));
            fail("the failed request was reported as done");
        }
        catch (RuntimeException e)
        {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof nSessionNotConnectedException);
        }
    }

    @Test
    public void ackOrRollbackThatCannotBeSentFails()
    {
        // The last constructor flag is the commit flag, so the first request is a commit and the
        // second a rollback; each acks an event delivered just before it.
        assertFailsAsNotConnected(new nAckEvent(7, -1, 3, new long[] { deliver() }, false, true));
        assertFailsAsNotConnected(new nAckEvent(7, -1, 3, new long[] { deliver() }, false, false));
    }

    @Test
    public void ackOrRollbackThatCannotBeSentKeepsTheEventMapped()
    {
        // Runs the same check for commit (true) and rollback (false), each with its own delivered
        // event.
        for (boolean commit : new boolean[] { true, false })
        {
            long eid = deliver();
            assertFailsAsNotConnected(new nAckEvent(7, -1, 3, new long[] { eid }, false, commit));
            // A null from getAndReleaseEvent is taken as the failed request having released the
            // EID, which would leave it impossible to ack or roll back later.
            assertNotNull("the event can no longer be acked or rolled back", group.getAndReleaseEvent(eid));
        }
    }

    @Test
    public void removeSubscriberThatFailsOnAConnectionFailsAndKeepsTheMappings()
    {
        long eid = deliver();
        // Removing the subscriber on channel 7 must fail, and the event delivered before it must
        // still be retrievable from the group.
        assertFailsAsNotConnected(new nRemoveSub(7, -1));
        assertNotNull("the delivered event can no longer be acked", group.getAndReleaseEvent(eid));
    }
}
