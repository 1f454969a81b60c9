/*
 * End-to-end tests against one realm that runs in this JVM: it is started once before all tests on
 * a free loopback port and stopped after them, and most tests share its session. Each test uses
 * its own channel, queue or group name, so one test never reads another's events. Tests that need
 * other users or admin access open extra sessions or realm nodes and close them in finally. The
 * audit, report and service tests start child JVMs instead, and check what those print or leave on
 * disk. replay and text turn a channel's stored events into strings for the assertions.
 */
package com.zalvavio.nirvana.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zalvavio.nirvana.server.RealmTestSupport.connect;
import static com.zalvavio.nirvana.server.RealmTestSupport.freePort;
import static com.zalvavio.nirvana.server.RealmTestSupport.javaCommand;
import static com.zalvavio.nirvana.server.RealmTestSupport.runProgram;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nDataGroup;
import com.zalvavio.nirvana.client.nDataStream;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nQueuePeekContext;
import com.zalvavio.nirvana.client.nQueueReaderContext;
import com.zalvavio.nirvana.client.nQueueSyncReader;
import com.zalvavio.nirvana.client.nQueueSyncTransactionReader;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.client.nTransaction;
import com.zalvavio.nirvana.client.nTransactionAttributes;
import com.zalvavio.nirvana.client.nTransactionFactory;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nIllegalStateException;
import com.zalvavio.nirvana.nAdminAPI.nACL;
import com.zalvavio.nirvana.nAdminAPI.nChannelACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nConfigGroup;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Further jobs of the realm server, each tried the way a client program or a user at the command
 * line does it: transactional queue readers, transactions, data groups, channel attributes and the
 * audit and report commands of the realm program.
 */
public class RealmServerJobsTest
{
    /**
     * Root of the temp tree that stopRealm removes recursively after all tests.
     */
    private static File sRoot;
    /**
     * Laid out as root/server/e1jobs/data, the installation shape the realm expects; the audit
     * test reads the realm's audit file under it.
     */
    private static File sData;
    /**
     * The in-process server; startRealm configures it through system properties, so there is one
     * per test class.
     */
    private static Server sServer;
    /**
     * Session of the current user, opened by connect and shared by every test that needs no other
     * identity.
     */
    private static nSession sSession;
    /**
     * Loopback port of the realm's nsp adapter; tests that open extra sessions or admin nodes
     * reuse it.
     */
    private static int sPort;

    /**
     * A fresh folder per test, which JUnit deletes afterwards; the audit, report and service tests
     * run their child processes in it.
     */
    @Rule
    public TemporaryFolder myTemp = new TemporaryFolder();

    /**
     * The port is picked before the server is built because the adapter URL is set from it;
     * connect then keeps retrying for up to 60 s until the adapter accepts.
     */
    @BeforeClass
    public static void startRealm() throws Exception
    {
        sRoot = Files.createTempDirectory("e1realm").toFile();
        sData = new File(sRoot, "server" + File.separator + "e1jobs" + File.separator + "data");
        sPort = freePort();
        sServer = RealmTestSupport.startRealm(sData, "e1jobs", sPort);
        sSession = connect(sPort, 60000);
    }

    /**
     * The helper closes the session first, and in a finally block still stops the server and
     * deletes sRoot if that close throws.
     */
    @AfterClass
    public static void stopRealm() throws Exception
    {
        RealmTestSupport.stopRealm(sSession, sServer, sRoot);
    }

    @Test(timeout = 60000)
    public void queueTransactionalReaderGetsRolledBackEventAgainAndCommittedEventIsGone() throws Exception
    {
        nQueue queue = sSession.createQueue(new nChannelAttributes("/e1/txqueue", 0, 0, nChannelAttributes.PERSISTENT_TYPE));
        queue.push(new nConsumeEvent("job", "work".getBytes(StandardCharsets.UTF_8)));

        // A plain reader's peek shows the event without consuming it, so the transactional reader
        // below still finds it.
        nQueueSyncReader browser = queue.createReader(new nQueueReaderContext());
        nConsumeEvent[] peeked = browser.peek(new nQueuePeekContext());
        assertNotNull("peek returned no window", peeked);
        assertEquals(1, peeked.length);
        assertEquals("work", text(peeked[0]));

        nQueueSyncTransactionReader reader = queue.createTransactionalReader(new nQueueReaderContext());
        nConsumeEvent first = reader.pop(20000);
        assertNotNull("pushed event not popped", first);
        // Rollback returns the popped event to the queue, which is why the next pop of the same
        // reader gets it again.
        reader.rollback();
        nConsumeEvent again = reader.pop(20000);
        assertNotNull("rolled back event not given again", again);
        assertEquals("work", text(again));
        reader.commit();
        // Only 500 ms is allowed here because an empty queue is expected; a null result means the
        // pop timed out.
        assertNull("a committed event is gone from the queue", reader.pop(500));
    }

    /** The events of a batched pop reply that later pops hand out know their queue too */
    @Test(timeout = 60000)
    public void queueReaderEventsFromABatchKnowTheirQueue() throws Exception
    {
        nQueue queue = sSession.createQueue(new nChannelAttributes("/e1/batchqueue", 0, 0, nChannelAttributes.PERSISTENT_TYPE));
        queue.push(new nConsumeEvent("job", "one".getBytes(StandardCharsets.UTF_8)));
        queue.push(new nConsumeEvent("job", "two".getBytes(StandardCharsets.UTF_8)));
        // Waits up to 100 × 100 ms = 10 s until both pushes are counted, so one batched pop reply
        // can carry both events.
        for (int i = 0; i < 100 && queue.size() < 2; i++)
            Thread.sleep(100);
        nQueueReaderContext context = new nQueueReaderContext((com.zalvavio.nirvana.client.nEventListener) null, null, 5);
        // With a peek batch of 2, the first pop fetches both events at once and the second pop is
        // served from that batch; this is why the second event's channel name is checked too.
        context.setPeekBatchSize(2);
        nQueueSyncTransactionReader reader = queue.createTransactionalReader(context);
        assertEquals("/e1/batchqueue", reader.pop(20000).getChannelName());
        nConsumeEvent second = reader.pop(20000);
        assertEquals("two", text(second));
        assertEquals("/e1/batchqueue", second.getChannelName());
        reader.commit();
    }

    /** A pop whose selector does not parse is refused and leaves the queue's event in place */
    @Test(timeout = 60000)
    public void queuePopWithBadSelectorIsRefusedAndConsumesNothing() throws Exception
    {
        nQueue queue = sSession.createQueue(new nChannelAttributes("/e1/selqueue", 0, 0, nChannelAttributes.PERSISTENT_TYPE));
        queue.push(new nConsumeEvent("job", "kept".getBytes(StandardCharsets.UTF_8)));
        for (int i = 0; i < 100 && queue.size() < 1; i++)
            Thread.sleep(100);
        nQueueSyncReader reader = queue.createReader(new nQueueReaderContext());
        try
        {
            // The doubled '=' makes the selector unparsable; the pop must throw
            // nIllegalStateException rather than return or consume an event.
            reader.pop(2000, "colour = = 'red'");
            fail("a selector that does not parse was used");
        }
        catch (nIllegalStateException expected)
        {
        }
        // The same reader then pops the untouched event, showing that the refused pop took
        // nothing.
        assertEquals("kept", text(reader.pop(20000)));
    }

    @Test(timeout = 60000)
    public void transactionPublishesToChannelOnCommit() throws Exception
    {
        nChannel channel = sSession.createChannel(new nChannelAttributes("/e1/tx", 0, 0, nChannelAttributes.PERSISTENT_TYPE));
        BlockingQueue<nConsumeEvent> received = new LinkedBlockingQueue<nConsumeEvent>();
        // The subscription starts at event id 0 and is made before the commit, so the committed
        // event arrives through the listener.
        channel.addSubscriber(received::add, 0);
        nTransaction transaction = nTransactionFactory.create(new nTransactionAttributes(channel));
        transaction.publish(new nConsumeEvent("t", "in transaction".getBytes(StandardCharsets.UTF_8)));
        transaction.commit();
        assertTrue(transaction.isCommitted());
        nConsumeEvent event = received.poll(20, TimeUnit.SECONDS);
        assertNotNull("committed event not delivered", event);
        assertEquals("in transaction", text(event));
    }

    @Test(timeout = 60000)
    public void abortedTransactionPublishesNothing() throws Exception
    {
        nChannel channel = sSession.createChannel(new nChannelAttributes("/e1/txabort", 0, 0, nChannelAttributes.PERSISTENT_TYPE));
        nTransaction transaction = nTransactionFactory.create(new nTransactionAttributes(channel));
        transaction.publish(new nConsumeEvent("t", "aborted".getBytes(StandardCharsets.UTF_8)));
        transaction.abort();
        assertTrue(transaction.isAborted());
        // With expected 0, replay waits at most 1 s per poll; an empty list means the aborted
        // publish left nothing stored on the channel.
        assertEquals(List.of(), replay(channel, 0));
    }

    @Test(timeout = 60000)
    public void dataGroupDeliversToItsMembers() throws Exception
    {
        BlockingQueue<nConsumeEvent> received = new LinkedBlockingQueue<nConsumeEvent>();
        nSession member = nSessionFactory.create(new nSessionAttributes("nsp://127.0.0.1:" + sPort));
        try
        {
            // Only a session initialised with a listener is given a data stream; that stream is
            // what the group addresses, and its events reach received.
            nDataStream stream = member.init(received::add);
            assertNotNull("no data stream for a session initialised with a listener", stream);
            nDataGroup group = sSession.createDataGroup("e1group");
            group.add(stream);
            // Written through the shared session; the delivered event carries the group's name,
            // which is checked below.
            sSession.writeDataGroup(new nConsumeEvent("g", "to the group".getBytes(StandardCharsets.UTF_8)), group);
            nConsumeEvent event = received.poll(20, TimeUnit.SECONDS);
            assertNotNull("data group event not delivered to its member", event);
            assertEquals("to the group", text(event));
            assertEquals("e1group", event.getDataGroupName());
        }
        finally
        {
            nSessionFactory.close(member);
        }
    }

    /**
     * A group's own listener hears of that group only, and of a member leaving the realm, which the
     * realm tells with the default group's id.
     */
    @Test(timeout = 60000)
    public void groupListenerHearsItsMemberJoinAndLeaveTheRealm() throws Exception
    {
        // Copy-on-write because the client calls the listener on its own threads while the test
        // thread reads the list.
        List<String> heard = new java.util.concurrent.CopyOnWriteArrayList<String>();
        nSession member = nSessionFactory.create(new nSessionAttributes("nsp://127.0.0.1:" + sPort));
        nDataStream stream = member.init(e -> {});
        nDataGroup group = sSession.createDataGroup("e1watched");
        // Only e1watched records into heard; e1other gets a recorder with a throwaway list, so any
        // of its callbacks stays out of the check.
        group.addListener(new Recorder(heard));
        nDataGroup other = sSession.createDataGroup("e1other", new Recorder(new ArrayList<String>()));
        group.add(stream);
        other.add(stream);
        // Closing the member's session makes the realm drop its stream, which should reach the
        // e1watched listener as a deletion.
        nSessionFactory.close(member);
        // Waits up to 10 s for the two expected records, then 300 ms more so that any extra
        // callback would still fail the exact list comparison.
        for (int i = 0; i < 100 && heard.size() < 2; i++)
            Thread.sleep(100);
        Thread.sleep(300);
        assertEquals(List.of("added e1watched " + stream.getName(), "deleted e1watched " + stream.getName()), heard);
    }

    /** Records the stream callbacks of a data group listener */
    private static class Recorder implements com.zalvavio.nirvana.client.nDataGroupListener
    {
        /**
         * Only stream additions and deletions are recorded, as "added|deleted <group> <stream>";
         * the group callbacks do nothing.
         */
        private final List<String> myHeard;
        Recorder(List<String> aHeard) { myHeard = aHeard; }
        public void addedStream(nDataGroup g, nDataStream s, int count) { myHeard.add("added " + g.getName() + " " + s.getName()); }
        public void deletedStream(nDataGroup g, nDataStream s, int count, boolean snoop) { myHeard.add("deleted " + g.getName() + " " + s.getName()); }
        public void createdGroup(nDataGroup g) { }
        public void deletedGroup(nDataGroup g) { }
        public void addedGroup(nDataGroup p, nDataGroup g, int count) { }
        public void removedGroup(nDataGroup p, nDataGroup g, int count) { }
    }

    @Test(timeout = 60000)
    public void channelWithCapacityKeepsOnlyItsLastEvents() throws Exception
    {
        // Capacity 2: after "one", "two" and "three" are published, the oldest is dropped, so a
        // replay from id 0 yields only two and three.
        nChannel channel = sSession.createChannel(new nChannelAttributes("/e1/capacity", 2, 0, nChannelAttributes.PERSISTENT_TYPE));
        for (String text : new String[] {"one", "two", "three"})
            channel.publish(new nConsumeEvent("c", text.getBytes(StandardCharsets.UTF_8)));
        assertEquals(List.of("two", "three"), replay(channel, 2));
    }

    @Test(timeout = 60000)
    public void eventPastItsChannelTTLIsGone() throws Exception
    {
        // TTL of 500 ms; the 1500 ms sleep is three TTLs, so "old" has expired, while "new" is
        // replayed straight after its publish.
        nChannel channel = sSession.createChannel(new nChannelAttributes("/e1/ttl", 0, 500, nChannelAttributes.MIXED_TYPE));
        channel.publish(new nConsumeEvent("t", "old".getBytes(StandardCharsets.UTF_8)));
        Thread.sleep(1500);
        channel.publish(new nConsumeEvent("t", "new".getBytes(StandardCharsets.UTF_8)));
        assertEquals(List.of("new"), replay(channel, 1));
    }

    /**
     * `Server audit` prints the records of an audit file: none for an empty one; a realm whose
     * audit settings ask for channel maintenance records writes one when a channel is created
     */
    @Test(timeout = 120000)
    public void auditCommandPrintsTheRecordsOfAnAuditFile() throws Exception
    {
        File folder = myTemp.newFolder("audit");
        // Only a path is made here and nothing is written at it; the program must report 0 records
        // for it without an exception.
        String empty = new File(folder, "empty").getAbsolutePath();
        String output = runProgram(folder, "audit", empty);
        assertTrue("output: " + output, output.contains(empty + " has 0 audit records"));
        assertFalse("output: " + output, output.contains("Exception"));

        // Channel maintenance auditing is turned on and committed before the channel is created;
        // otherwise the create below would leave no record.
        nRealmNode admin = new nRealmNode(new nSessionAttributes("nsp://127.0.0.1:" + sPort));
        try
        {
            nConfigGroup settings = admin.getConfigGroup("Audit Settings");
            settings.find("ChannelMaintenance").setValue("true");
            admin.commitConfig(settings);
        }
        finally
        {
            admin.close();
        }
        sSession.createChannel(new nChannelAttributes("/e1/audited", 0, 0, nChannelAttributes.RELIABLE_TYPE));
        // The running realm's own audit file, under its data folder.
        File realmAudit = new File(sData, "RealmSpecific" + File.separator + "NirvanaAudit");
        output = runProgram(folder, "audit", realmAudit.getAbsolutePath());
        // (?s) lets .* cross the line breaks of the printed output; the count must be at least 1,
        // with no leading zero.
        assertTrue("output: " + output, output.matches("(?s).*NirvanaAudit has [1-9][0-9]* audit records.*"));
        assertTrue("output: " + output, output.matches("(?s).*Channel Create\\s+by \\S+\\s+on /e1/audited.*"));
    }

    /**
     * A channel whose ACL names only its owner refuses another user with nSecurityException
     */
    @Test(timeout = 60000)
    public void channelAclRefusesUserWithoutRights() throws Exception
    {
        sSession.createChannel(new nChannelAttributes("/e1/guarded", 0, 0, nChannelAttributes.RELIABLE_TYPE));
        nRealmNode admin = new nRealmNode(new nSessionAttributes("nsp://127.0.0.1:" + sPort));
        try
        {
            nLeafNode node = (nLeafNode) admin.findNode("/e1/guarded", true);
            assertNotNull("channel not in the admin namespace", node);
            nACL acl = nLeafNode.createACL();
            // The new ACL holds only the e1owner entry with full privileges, so neither the
            // creating user nor e1stranger is granted anything on the channel.
            nChannelACLEntry owner = new nChannelACLEntry("e1owner", "*");
            owner.setFullPrivileges(true);
            acl.add(owner);
            node.setACLs(acl);
        }
        finally
        {
            admin.close();
        }
        // A session opened under the user name e1stranger, which the ACL does not list.
        nSession stranger = nSessionFactory.create(new nSessionAttributes("nsp://127.0.0.1:" + sPort), "e1stranger");
        try
        {
            stranger.init();
            nChannel channel = stranger.findChannel(new nChannelAttributes("/e1/guarded"));
            // Either the lookup or the subscribe may throw nSecurityException; the catch accepts
            // it from both, and reaching fail means no refusal happened.
            channel.addSubscriber(event -> { }, 0);
            fail("a user without rights on the channel could use it");
        }
        catch (nSecurityException expected)
        {
        }
        finally
        {
            nSessionFactory.close(stranger);
        }
    }

    /**
     * `Server report` takes the field register back out of a report value made from the first
     * line, and prints its fields
     */
    @Test(timeout = 120000)
    public void reportCommandPrintsTheFieldsOfAReportLine() throws Exception
    {
        String firstLine = "e1 history line";
        CRC32 crc = new CRC32();
        crc.update(firstLine.getBytes(StandardCharsets.UTF_8));
        long checkCrc = crc.getValue();
        // CRC32 is not reset, so this second value covers the first line's bytes followed by
        // firstLine plus checkCrc in decimal.
        crc.update((firstLine + checkCrc).getBytes(StandardCharsets.UTF_8));
        // The first CRC is shifted 31 bits up and the second is added; the program is given this
        // value minus the register and must recover the register from the first line alone.
        long combined = (checkCrc << 31) + crc.getValue();
        // clustered, 3 adapters, 2 realms, 4 schedulers, 5 channels, 6 joins
        long register = 1L | (3L << 1) | (2L << 8) | (4L << 16) | (5L << 32) | (6L << 48);
        String output = runProgram(myTemp.newFolder("report"), "report", firstLine, Long.toString(combined - register));
        assertTrue("output: " + output, output.contains("System is clustered"));
        assertTrue("output: " + output, output.contains("No of Adapters = 3"));
        assertTrue("output: " + output, output.contains("No of Realms = 2"));
        assertTrue("output: " + output, output.contains("No of Schedulers = 4"));
        assertTrue("output: " + output, output.contains("No of Channels = 5"));
        assertTrue("output: " + output, output.contains("No of Joins = 6"));
    }

    /**
     * The realm as a service under the wrapper's manager (no native wrapper: it runs standalone)
     * serves clients and shuts the realm down when the process is told to stop
     */
    @Test(timeout = 180000)
    public void serviceStartsRealmAndStopsItOnTermination() throws Exception
    {
        // The service gets its own data folder, realm name and port, so it never meets the shared
        // realm of this class.
        File data = new File(myTemp.newFolder("service"), "server" + File.separator + "e1service" + File.separator + "data");
        data.getParentFile().mkdirs();
        int port = freePort();
        List<String> command = javaCommand();
        command.add("-DDATADIR=" + data.getAbsolutePath());
        command.add("-DREALM=e1service");
        command.add("-DADAPTER_0=nsp://127.0.0.1:" + port);
        // The wrapper's port is a separate free port, so it cannot clash with the adapter's.
        command.add("-DWrapperPort=" + freePort());
        command.add(ServerService.class.getName());
        File log = new File(data.getParentFile(), "service.out");
        Process service = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        try
        {
            nSession session = connect(port, 90000);
            nSessionFactory.close(session);
            // The lock file shows the realm is running inside the service process.
            assertTrue(new File(data, "RealmServer.lck").exists());
            // destroy asks the process to end; the service must then shut the realm down, print
            // its completion line and remove the lock file.
            service.destroy();
            assertTrue("service did not stop, see " + log, service.waitFor(90, TimeUnit.SECONDS));
            String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            assertTrue("realm not shut down; output: " + output, output.contains("Realm shutdown complete"));
            assertFalse(new File(data, "RealmServer.lck").exists());
        }
        finally
        {
            // Runs even if an assertion fails, so the child JVM never outlives the test; it has no
            // effect on a process that has already exited.
            service.destroyForcibly();
        }
    }

    /**
     * Subscribes from event id 0, so stored events are replayed. Each poll waits 20 s while fewer
     * than expected have arrived, then 1 s, and the first empty poll ends the loop. For expected
     * 2, polls one and two may wait 20 s and the third 1 s; any extra event in that second is
     * counted and fails the caller's comparison.
     */
    private static List<String> replay(nChannel channel, int expected) throws Exception
    {
        BlockingQueue<nConsumeEvent> received = new LinkedBlockingQueue<nConsumeEvent>();
        channel.addSubscriber(received::add, 0);
        List<String> texts = new ArrayList<String>();
        nConsumeEvent event;
        while ((event = received.poll(texts.size() < expected ? 20 : 1, TimeUnit.SECONDS)) != null)
            texts.add(text(event));
        return texts;
    }

    /**
     * Decodes the payload as UTF-8, the same charset the tests use to build events.
     */
    private static String text(nConsumeEvent event)
    {
        return new String(event.getEventData(), StandardCharsets.UTF_8);
    }
}
