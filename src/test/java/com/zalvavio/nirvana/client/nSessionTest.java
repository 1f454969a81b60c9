/*
 * Exercises nSession's request handling with no realm. setUp swaps a RecordingConnection into the
 * session's myConnection, so each write is captured and a reply arrives only when a test passes
 * one to processEvent. A blocking writeEvent runs on a helper thread while the test thread polls
 * the written list, then feeds a reply, pauses or releases requests, and joins the helper. Other
 * tests cover refusal while paused or disconnected, the rewrite of connection URLs from the server
 * list, and the vote of reconnect handlers.
 */
package com.zalvavio.nirvana.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.base.events.nUserFind;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;

/**
 * The request rules of nSession, driven through a connection that records what is written and
 * never answers by itself (no realm needed).
 */
public class nSessionTest
{
    /** Accepts every write and keeps it; replies are fed in by the test through processEvent. */
    static final class RecordingConnection extends fConnection
    {
        /**
         * A CopyOnWriteArrayList, because the writer thread adds to it while the test thread polls
         * its size.
         */
        final List<fBaseEvent> written = new CopyOnWriteArrayList<fBaseEvent>();
        /**
         * Volatile so the test thread's switch to false is seen by the session; false makes
         * writeEvent fail with nSessionNotConnectedException.
         */
        volatile boolean alive = true;

        @Override
        public boolean isAlive()
        {
            return alive;
        }

        @Override
        public boolean write(fBaseEvent event)
        {
            written.add(event);
            // Reporting success for every write means any failure a test sees comes from the
            // session, not the connection.
            return true;
        }

        @Override
        public void close()
        {
            alive = false;
        }

        @Override
        public void close(boolean wait)
        {
            alive = false;
        }
    }

    private nSession session;
    private RecordingConnection connection;

    @Before
    public void setUp() throws Exception
    {
        // The URL only builds the attributes; the session's connection is set directly on the next
        // line.
        session = new nSession(new nSessionAttributes("nsp://127.0.0.1:1"), null, "tester", null);
        connection = new RecordingConnection();
        // Must be set before any writeEvent in a test, since every test reads what lands in
        // connection.written.
        session.myConnection = connection;
    }

    private static nUserFind find() throws Exception
    {
        // Each call builds a new request; the first test relies on two calls carrying different
        // request ids.
        return new nUserFind(new nChannelAttributes("/c1/test").myAttributes);
    }

    @Test
    public void replyWithTheRequestIdEndsTheWait() throws Exception
    {
        final nUserFind request = find();
        final AtomicReference<Object> result = new AtomicReference<Object>();
        Thread t = new Thread()
        {
            public void run()
            {
                try
                {
                    // Blocks for up to 5000 ms; an exception is stored in place of the result so
                    // the test thread can assert on either.
                    result.set(session.writeEvent(request, 5000));
                }
                catch (Exception e)
                {
                    result.set(e);
                }
            }
        };
        t.start();
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 s for the write, so the replies below are fed only once the request has
        // been sent.
        while (connection.written.isEmpty() && System.currentTimeMillis() < end)
        {
            Thread.sleep(5);
        }
        // get(0) throws if the loop ran out of time with nothing written.
        assertSame(request, connection.written.get(0));
        // a reply to another request is not taken
        nUserFind other = find();
        // If this unrelated reply ended the wait, result would hold other and the final assertSame
        // would fail.
        session.processEvent(other);
        nUserFind reply = find();
        // The matching request id is what ties this reply to the waiting call.
        reply.setRequestId(request.getRequestId());
        session.processEvent(reply);
        // A bounded join makes a stuck writer show up as a failed assertion, not a hang.
        t.join(5000);
        assertSame(reply, result.get());
    }

    @Test
    public void replyToACallbackRequestGoesToTheCallback() throws Exception
    {
        nUserFind request = find();
        CountDownLatch latch = new CountDownLatch(1);
        nSynchronousCallbackWrapper wrapper = new nSynchronousCallbackWrapper(request, latch);
        // nobody waits: the write returns at once
        assertNull(session.writeEvent(wrapper, 5000));
        // The wrapper itself, not the request inside it, is what goes out.
        assertSame(wrapper, connection.written.get(0));
        nUserFind reply = find();
        reply.setRequestId(request.getRequestId());
        session.processEvent(reply);
        // A count of 0 shows the reply released the latch.
        assertEquals(0, latch.getCount());
        assertSame(reply, wrapper.getInboundEvent());
    }

    @Test
    public void requestWithoutReplyTimesOut() throws Exception
    {
        long start = System.currentTimeMillis();
        try
        {
            session.writeEvent(find(), 200);
            fail("expected a time-out");
        }
        catch (nRequestTimedOutException expected)
        {
        }
        // 190 rather than 200 allows 10 ms of clock slack.
        assertTrue(System.currentTimeMillis() - start >= 190);
        // Exactly one write: the request is not sent again while waiting.
        assertEquals(1, connection.written.size());
    }

    @Test
    public void eventWithoutReplyReturnsAtOnce() throws Exception
    {
        // nPublished returns null at once even with a 5000 ms limit.
        assertNull(session.writeEvent(new nPublished(), 5000));
        assertEquals(1, connection.written.size());
    }

    @Test
    public void releasedRequestsFailAsDisconnectedOrPaused() throws Exception
    {
        // releaseRequests gives not-connected; pause(true) gives paused.
        assertEquals(nSessionNotConnectedException.class, failureAfterRelease(false).getClass());
        assertEquals(nSessionPausedException.class, failureAfterRelease(true).getClass());
    }

    private Exception failureAfterRelease(final boolean pause) throws Exception
    {
        final AtomicReference<Exception> failure = new AtomicReference<Exception>();
        // The count before this call, because the second call starts with the first call's write
        // already recorded.
        final int before = connection.written.size();
        Thread t = new Thread()
        {
            public void run()
            {
                try
                {
                    // A 10000 ms limit, longer than the 5000 ms join, so only the release or the
                    // pause can end this call in time.
                    session.writeEvent(find(), 10000);
                }
                catch (Exception e)
                {
                    failure.set(e);
                }
            }
        };
        t.start();
        while (connection.written.size() == before)
        {
            Thread.sleep(5);
        }
        if (pause)
        {
            // pause(true) alone must end the waiting call, as nothing else is done on this branch.
            session.pause(true);
        }
        else
        {
            session.releaseRequests();
        }
        t.join(5000);
        // Proves the writer ended, rather than the join timing out.
        assertFalse(t.isAlive());
        // Resumes so the next call of this helper, or the next step, starts unpaused.
        session.resume();
        return failure.get();
    }

    @Test
    public void refusedWhenPausedOrNotConnected() throws Exception
    {
        session.pause(false);
        try
        {
            session.writeEvent(find(), 100);
            fail("expected paused");
        }
        catch (nSessionPausedException expected)
        {
        }
        session.resume();
        connection.alive = false;
        try
        {
            session.writeEvent(find(), 100);
            fail("expected not connected");
        }
        catch (nSessionNotConnectedException expected)
        {
        }
        // Neither refused call reached the connection.
        assertTrue(connection.written.isEmpty());
    }

    @Test
    public void updateWithTheServerListChangesOnlyTheUrls() throws Exception
    {
        // These two settings must survive the URL update.
        session.getAttributes().setTruststore("trust.jks", "secret");
        session.getAttributes().setReconnectInterval(1234);
        // as the realm's handshake reply leaves it
        Field names = nSession.class.getDeclaredField("myServerRNames");
        names.setAccessible(true);
        // Two comma-separated URLs with different protocols.
        names.set(session, "nsp://127.0.0.1:9000,nhp://127.0.0.1:9001");
        session.updateConnectionListWithServerList();
        nSessionAttributes attrs = session.getAttributes();
        assertEquals("trust.jks", attrs.getTrustStorePath());
        assertEquals(1234, attrs.getReconnectInterval());
        assertEquals(2, attrs.getNumberOfConnections());
        // The stored detail gains a trailing slash.
        assertEquals("nhp://127.0.0.1:9001/", attrs.getConnectionDetail(1));
    }

    @Test
    public void reconnectOnlyWhenEveryHandlerAgrees()
    {
        // With no handlers registered the answer is true.
        assertTrue(session.shouldTryAgain());
        session.addReconnectHandler(handler(true));
        assertTrue(session.shouldTryAgain());
        nReconnectHandler no = handler(false);
        session.addReconnectHandler(no);
        // One false handler outweighs a true one; removing it restores true.
        assertFalse(session.shouldTryAgain());
        session.removeReconnectHandler(no);
        assertTrue(session.shouldTryAgain());
    }

    private static nReconnectHandler handler(final boolean again)
    {
        return new nReconnectHandler()
        {
            public void disconnected(nSession s)
            {
            }

            public void reconnected(nSession s)
            {
            }

            public boolean tryAgain(nSession s)
            {
                return again;
            }
        };
    }
}
