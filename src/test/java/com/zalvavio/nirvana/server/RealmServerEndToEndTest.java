/*
 * Starts one realm in this JVM for the whole class and checks, through the client API, how
 * channels, selectors, durable subscriptions, queues and store names behave for a client program.
 * All in-process tests share the static server and session, so each uses its own channel name, and
 * a test that changes the session's state restores it before returning. The restart and tool tests
 * instead run the realm program as a separate process in a per-test temporary folder, so stopping
 * and restarting it leaves the shared realm untouched. RealmTestSupport supplies the data folder,
 * the free port, the start and stop steps and the connection.
 */
package com.zalvavio.nirvana.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.zalvavio.nirvana.server.RealmTestSupport.connect;
import static com.zalvavio.nirvana.server.RealmTestSupport.dataFolder;
import static com.zalvavio.nirvana.server.RealmTestSupport.freePort;
import static com.zalvavio.nirvana.server.RealmTestSupport.runProgram;
import static com.zalvavio.nirvana.server.RealmTestSupport.startRealmProcess;
import static com.zalvavio.nirvana.server.RealmTestSupport.stopRealmProcess;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAlreadyExistsException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nNamedObject;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nQueueReaderContext;
import com.zalvavio.nirvana.client.nQueueSyncReader;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts a realm on a loopback port in a temp data folder and talks to it through the client API,
 * as a client program does. One realm runs in this JVM for the whole class (the server keeps its
 * state in singletons); the restart test runs the realm program as its own process.
 */
public class RealmServerEndToEndTest
{
    /**
     * Temp directory that holds the shared realm's data folder; it is handed to stopRealm at the
     * end.
     */
    private static File sRoot;
    private static File sData;
    /**
     * Shared realm and client session, set once in startRealm and used by every in-process test.
     */
    private static Server sServer;
    private static nSession sSession;

    /**
     * Per-test temporary folder, used only by the tests that run the realm program as a process.
     */
    @Rule
    public TemporaryFolder myTemp = new TemporaryFolder();

    @BeforeClass
    public static void startRealm() throws Exception
    {
        sRoot = Files.createTempDirectory("s1realm").toFile();
        sData = dataFolder(sRoot, "s1inprocess");
        int port = freePort();
        sServer = RealmTestSupport.startRealm(sData, "s1inprocess", port);
        sSession = connect(port, 60000);
    }

    @AfterClass
    public static void stopRealm() throws Exception
    {
        // Closes the shared session and server once every test has run.
        RealmTestSupport.stopRealm(sSession, sServer, sRoot);
    }

    @Test(timeout = 60000)
    public void realmKeepsLockFileWhileRunning()
    {
        // The lock file in the data folder marks a running realm; the restart test shows the
        // program stops once it is removed.
        assertTrue(new File(sData, "RealmServer.lck").exists());
    }

    @Test(timeout = 60000)
    public void channelDeliversPublishedEvents() throws Exception
    {
        nChannel channel = sSession.createChannel(new nChannelAttributes("/s1/events", 0, 0, nChannelAttributes.PERSISTENT_TYPE));
        BlockingQueue<nConsumeEvent> received = new LinkedBlockingQueue<nConsumeEvent>();
        // Each delivered event is added to the queue, so the test thread can wait for it with a
        // timeout.
        channel.addSubscriber(received::add, 0);
        channel.publish(new nConsumeEvent("greeting", "hello".getBytes(StandardCharsets.UTF_8)));
        // Delivery is asynchronous, so the test waits up to 20 seconds; null means nothing
        // arrived.
        nConsumeEvent event = received.poll(20, TimeUnit.SECONDS);
        assertNotNull("published event not delivered", event);
        assertEquals("greeting", event.getEventTag());
        assertEquals("hello", new String(event.getEventData(), StandardCharsets.UTF_8));
        // an XML event reaches the subscriber with its tag and its document
        org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(doc.createElement("order"));
        // This event is built from a DOM document rather than bytes; the subscriber gets back the
        // same tag and root element name.
        channel.publish(new nConsumeEvent("XML-0", doc));
        event = received.poll(20, TimeUnit.SECONDS);
        assertEquals("XML-0", event.getEventTag());
        assertEquals("order", event.getDocument().getDocumentElement().getNodeName());
    }

    @Test(timeout = 60000)
    public void subscribeOnPausedSessionFailsInsteadOfReturning() throws Exception
    {
        nChannel channel = sSession.createChannel(new nChannelAttributes("/s1/paused", 0, 0, nChannelAttributes.RELIABLE_TYPE));
        // With the session paused, subscribing is expected to fail with
        // nUnexpectedResponseException rather than seem to succeed.
        sSession.pause(false);
        try
        {
            channel.addSubscriber(event -> { });
            fail("subscribing on a paused session returned as if subscribed");
        }
        catch (nUnexpectedResponseException expected)
        {
        }
        finally
        {
            // Resumed in finally because the session is shared; left paused, later subscriptions
            // on it would fail as this one does.
            sSession.resume();
        }
    }

    @Test(timeout = 60000)
    public void subscriberWithSelectorGetsOnlyMatchingEvents() throws Exception
    {
        nChannel channel = sSession.createChannel(new nChannelAttributes("/s1/selected", 0, 0, nChannelAttributes.RELIABLE_TYPE));
        BlockingQueue<nConsumeEvent> received = new LinkedBlockingQueue<nConsumeEvent>();
        channel.addSubscriber(received::add, "colour = 'red'", 0);
        // Blue is published first, so if the selector were ignored, blue would be the first event
        // polled.
        channel.publish(event("blue"));
        channel.publish(event("red"));
        nConsumeEvent first = received.poll(20, TimeUnit.SECONDS);
        assertNotNull("matching event not delivered", first);
        assertEquals("red", new String(first.getEventData(), StandardCharsets.UTF_8));
        // The short second poll checks that blue did not arrive after red.
        assertNull("event not matching the selector was delivered", received.poll(1, TimeUnit.SECONDS));
    }

    /**
     * Two listeners share one subscription; when the one without a selector leaves, the
     * subscription is renewed with the other one's selector and the realm applies it.
     */
    @Test(timeout = 60000)
    public void subscriptionRenewedWithASelectorGetsOnlyMatchingEvents() throws Exception
    {
        nChannel channel = sSession.createChannel(new nChannelAttributes("/s1/renewed", 0, 0, nChannelAttributes.RELIABLE_TYPE));
        nEventListener all = event -> { };
        BlockingQueue<nConsumeEvent> received = new LinkedBlockingQueue<nConsumeEvent>();
        channel.addSubscriber(all, 0);
        channel.addSubscriber(received::add, "colour = 'red'", 0);
        // With the listener that has no selector gone, only the selective listener is left, so the
        // renewed subscription must carry its selector.
        channel.removeSubscriber(all);
        channel.publish(event("blue"));
        channel.publish(event("red"));
        nConsumeEvent first = received.poll(20, TimeUnit.SECONDS);
        assertNotNull("matching event not delivered", first);
        assertEquals("red", new String(first.getEventData(), StandardCharsets.UTF_8));
    }

    @Test(timeout = 60000)
    public void durableSubscriberGetsEventsPublishedWhileAway() throws Exception
    {
        nChannel channel = sSession.createChannel(new nChannelAttributes("/s1/durable", 0, 0, nChannelAttributes.PERSISTENT_TYPE));
        // Subscribing through this named object makes the subscription durable, so events
        // published while no listener is attached are kept for it.
        nNamedObject durable = channel.createNamedObject("s1durable", 0);
        BlockingQueue<nConsumeEvent> first = new LinkedBlockingQueue<nConsumeEvent>();
        nEventListener firstListener = first::add;
        channel.addSubscriber(firstListener, durable);
        channel.publish(new nConsumeEvent("d", "before".getBytes(StandardCharsets.UTF_8)));
        assertNotNull("event not delivered to the durable subscriber", first.poll(20, TimeUnit.SECONDS));
        // The durable listener leaves before the second publish, so "while away" is published with
        // nobody attached.
        channel.removeSubscriber(firstListener);

        channel.publish(new nConsumeEvent("d", "while away".getBytes(StandardCharsets.UTF_8)));
        BlockingQueue<nConsumeEvent> second = new LinkedBlockingQueue<nConsumeEvent>();
        channel.addSubscriber(second::add, durable);
        List<String> texts = new ArrayList<String>();
        nConsumeEvent event;
        // Reads until "while away" shows up or a 20-second poll finds nothing; any other event
        // that arrives first is kept in texts and skipped.
        while (!texts.contains("while away") && (event = second.poll(20, TimeUnit.SECONDS)) != null)
            texts.add(new String(event.getEventData(), StandardCharsets.UTF_8));
        assertTrue("event published while the durable subscriber was away not delivered: " + texts, texts.contains("while away"));
    }

    @Test(timeout = 60000)
    public void queueGivesEachPushedEventOnce() throws Exception
    {
        nQueue queue = sSession.createQueue(new nChannelAttributes("/s1/work", 0, 0, nChannelAttributes.PERSISTENT_TYPE));
        queue.push(new nConsumeEvent("job", "first".getBytes(StandardCharsets.UTF_8)));
        nQueueSyncReader reader = queue.createReader(new nQueueReaderContext());
        // The first pop gets a long wait for the pushed event; the short one after it expects
        // nothing, because a popped event is removed from the queue.
        nConsumeEvent popped = reader.pop(20000);
        assertNotNull("pushed event not popped", popped);
        assertEquals("first", new String(popped.getEventData(), StandardCharsets.UTF_8));
        assertNull("a popped event is gone from the queue", reader.pop(500));
    }

    @Test(timeout = 60000)
    public void storeNamesAreUniqueAndMissingStoresAreReported() throws Exception
    {
        sSession.createChannel(new nChannelAttributes("/s1/unique", 0, 0, nChannelAttributes.RELIABLE_TYPE));
        try
        {
            // A second create with the same name must fail with nChannelAlreadyExistsException
            // instead of returning the existing channel.
            sSession.createChannel(new nChannelAttributes("/s1/unique", 0, 0, nChannelAttributes.RELIABLE_TYPE));
            fail("a second channel with the same name was created");
        }
        catch (nChannelAlreadyExistsException expected)
        {
        }
        try
        {
            sSession.findChannel(new nChannelAttributes("/s1/missing"));
            fail("a channel that was never created was found");
        }
        catch (nChannelNotFoundException expected)
        {
        }
    }

    /**
     * The realm program runs until its lock file is removed, and a persistent channel keeps its
     * events across a restart on the same data folder.
     */
    @Test(timeout = 240000)
    public void realmStopsOnLockRemovalAndKeepsEventsAcrossRestart() throws Exception
    {
        File data = dataFolder(myTemp.newFolder("restart"), "s1restart");
        int port = freePort();

        // One port is chosen for both runs, so the restarted realm listens where the first one
        // did.
        Process realm = startRealmProcess(data, port);
        try
        {
            nSession session = connect(port, 90000);
            try
            {
                nChannel channel = session.createChannel(new nChannelAttributes("/s1/kept", 0, 0, nChannelAttributes.PERSISTENT_TYPE));
                channel.publish(new nConsumeEvent("k", "one".getBytes(StandardCharsets.UTF_8)));
                channel.publish(new nConsumeEvent("k", "two".getBytes(StandardCharsets.UTF_8)));
                // publish does not wait for the realm; this request returns once both are stored
                assertEquals(2, channel.getEventCount());
            }
            finally
            {
                // The session is closed before the realm process is stopped.
                nSessionFactory.close(session);
            }
        }
        finally
        {
            // Stopping in finally keeps the process from outliving a failed test; the result says
            // whether the realm exited after its lock file was removed.
            assertTrue("realm did not exit after its lock file was removed", stopRealmProcess(realm, data));
        }
        // With the realm stopped, no lock file remains in the data folder.
        assertFalse(new File(data, "RealmServer.lck").exists());

        // Second run on the same data folder, so the persistent channel from the first run must be
        // found rather than created.
        realm = startRealmProcess(data, port);
        try
        {
            nSession session = connect(port, 90000);
            try
            {
                nChannel channel = session.findChannel(new nChannelAttributes("/s1/kept"));
                BlockingQueue<nConsumeEvent> received = new LinkedBlockingQueue<nConsumeEvent>();
                // The subscriber is added only after the restart, so the two events must come back
                // from the store.
                channel.addSubscriber(received::add, 0);
                List<String> texts = new ArrayList<String>();
                for (int i = 0; i < 2; i++)
                {
                    nConsumeEvent event = received.poll(20, TimeUnit.SECONDS);
                    assertNotNull("stored event " + i + " not replayed after restart", event);
                    texts.add(new String(event.getEventData(), StandardCharsets.UTF_8));
                }
                // The order is checked as well: the events come back in the order they were
                // published.
                assertEquals(List.of("one", "two"), texts);
            }
            finally
            {
                nSessionFactory.close(session);
            }
        }
        finally
        {
            // The result is not checked here; the first stop already asserted it.
            stopRealmProcess(realm, data);
        }
    }

    /**
     * The command forms of the realm program: cert writes the three keystores into the working
     * folder, store prints the summary of an event store file
     */
    @Test(timeout = 120000)
    public void commandLineToolsDoTheirWork() throws Exception
    {
        File folder = myTemp.newFolder("tools");
        // cert runs with the folder as working directory, and each keystore must exist and be
        // non-empty, since a missing file has length 0.
        String output = runProgram(folder, "cert", "s1secret");
        for (String keystore : new String[] {"server.jks", "client.jks", "nirvanacacerts.jks"})
            assertTrue(keystore + " not written; output: " + output, new File(folder, keystore).length() > 0);

        // The store command is pointed at a path in the folder where nothing was written, and its
        // summary must report zero events.
        output = runProgram(folder, "store", "persistant", new File(folder, "empty").getAbsolutePath());
        // (?s) lets the dot match line breaks, so the Events = 0 line can sit anywhere in the
        // multi-line output.
        assertTrue("no store summary; output: " + output, output.matches("(?s).*Events\\s*=\\s*0.*"));
    }

    /**
     * The colour goes both into the event's property, for selectors, and into its data, so a test
     * can tell from the bytes which event arrived.
     */
    private static nConsumeEvent event(String colour)
    {
        nEventProperties properties = new nEventProperties();
        properties.put("colour", colour);
        return new nConsumeEvent(properties, colour.getBytes(StandardCharsets.UTF_8));
    }
}
