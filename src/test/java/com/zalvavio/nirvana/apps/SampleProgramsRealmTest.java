/*
 * Starts one realm for the whole class on a free loopback port with one persistent channel. It
 * then runs sample and admin programs in child JVMs through ProgramRun, with RNAME set to that
 * realm, and judges each by its printed output, its exit status and what changed on the realm. All
 * tests share the realm, session and channel, so event counts are compared against the last event
 * id read just before. Programs that wait for a key are ended by finish, which writes a newline
 * and kills the child if it does not end in time.
 */
package com.zalvavio.nirvana.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelIterator;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nDurableAttributes;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.nAdminAPI.nACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nChannelACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.server.Server;
import com.zalvavio.nirvana.server.RealmTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sample and admin programs, each started through its main in its own JVM against one realm
 * that runs in this JVM, checked by what they print.
 */
public class SampleProgramsRealmTest
{
	/**
	 * The channel created once in startRealm, used by every test that publishes, exports or
	 * iterates.
	 */
	private static final String CHANNEL = "/apps/chan";
	/** The channel whose ACL allPermsGivesFullPrivilegesToo changes */
	private static final String ACL_CHANNEL = "/t30/aclchan";
	/**
	 * Temp root, also the working directory of each child, so files the programs write land here.
	 */
	private static File sRoot;
	private static Server sServer;
	private static nSession sSession;
	private static nChannel sChannel;
	/**
	 * nsp URL of the realm, passed to each child as RNAME and used for admin connections in this
	 * JVM.
	 */
	private static String sRname;

	@BeforeClass
	public static void startRealm() throws Exception
	{
		sRoot = Files.createTempDirectory("t4apps").toFile();
		int lPort = RealmTestSupport.freePort();
		sRname = "nsp://127.0.0.1:" + lPort;
		sServer = RealmTestSupport.startRealm(new File(sRoot, "server/appsrealm/data"), "appsrealm", lPort);
		// The session waits up to 60 seconds to connect before the channel is created on it.
		sSession = RealmTestSupport.connect(lPort, 60000);
		nChannelAttributes lAttributes = new nChannelAttributes();
		lAttributes.setName(CHANNEL);
		lAttributes.setMaxEvents(0);
		lAttributes.setTTL(0);
		lAttributes.setType(nChannelAttributes.PERSISTENT_TYPE);
		sChannel = sSession.createChannel(lAttributes);
	}

	@AfterClass
	public static void stopRealm() throws Exception
	{
		RealmTestSupport.stopRealm(sSession, sServer, sRoot);
	}

	private static String run(String aClass, String... someArgs) throws Exception
	{
		// Waits up to 30 seconds and returns everything printed; the exit status is not checked
		// here, so tests that need it build ProgramRun themselves.
		return new ProgramRun(sRoot, sRname, aClass, someArgs).finish(30000);
	}

	private static void publish(int aCount) throws Exception
	{
		for (int i = 0; i < aCount; i++)
		{
			nEventProperties lProps = new nEventProperties();
			// Each event carries property i and data ev0, ev1 and so on, so tests can match on the
			// text.
			lProps.put("i", i);
			sChannel.publish(new nConsumeEvent(lProps, ("ev" + i).getBytes(StandardCharsets.UTF_8)));
		}
	}

	@Test(timeout = 60000)
	public void xmlPublishSendsTheFileAsEvents() throws Exception
	{
		File lXml = new File(sRoot, "doc.xml");
		Files.write(lXml.toPath(), "<quote><sym>AB</sym></quote>".getBytes(StandardCharsets.UTF_8));
		// Reading the last id just before the run keeps events from other tests out of the count
		// of two.
		long lBefore = sChannel.getLastEID();
		String lOut = run("com.zalvavio.nirvana.apps.XMLPublish", CHANNEL, lXml.getAbsolutePath(), "2");
		assertTrue(lOut, lOut.contains("Starting publish of 2 events"));
		// Two events were published, matching the count of 2 given on the command line.
		assertEquals(lOut, lBefore + 2, sChannel.getLastEID());
	}

	/**
	 * A file that is not well-formed XML ends the program with status 1 and publishes nothing
	 */
	@Test(timeout = 60000)
	public void malformedFileEndsWithStatus1AndPublishesNothing() throws Exception
	{
		File lXml = new File(sRoot, "broken.xml");
		// The sym element is never closed, so the file is not well-formed.
		Files.write(lXml.toPath(), "<quote><sym>AB</quote>".getBytes(StandardCharsets.UTF_8));
		long lBefore = sChannel.getLastEID();
		ProgramRun lRun = new ProgramRun(sRoot, sRname, "com.zalvavio.nirvana.apps.XMLPublish", CHANNEL, lXml.getAbsolutePath(), "2");
		String lOut = lRun.finish(30000);
		assertFalse(lOut, lOut.contains("Starting publish"));
		assertEquals(lOut, 1, lRun.exitValue());
		// An unchanged last id shows that no event reached the channel.
		assertEquals(lOut, lBefore, sChannel.getLastEID());
	}

	@Test(timeout = 60000)
	public void batchedPublishFindsTheChannel() throws Exception
	{
		String lOut = run("com.zalvavio.nirvana.apps.BatchedPublish", CHANNEL);
		assertTrue(lOut, lOut.contains("Channel Name         : " + CHANNEL));
	}

	@Test(timeout = 60000)
	public void realmXmlExportsAndImportsBack() throws Exception
	{
		File lXml = new File(sRoot, "realm.xml");
		String lOut = run("com.zalvavio.nirvana.nAdminAPI.apps.nExportRealmXML", lXml.getAbsolutePath(), "-channels");
		assertTrue(lOut, lXml.isFile());
		// The export with -channels must mention the channel, and importing the same file back
		// must skip it because it already exists.
		assertTrue(lOut, new String(Files.readAllBytes(lXml.toPath()), StandardCharsets.UTF_8).contains("chan"));
		lOut = run("com.zalvavio.nirvana.nAdminAPI.apps.nImportRealmXML", lXml.getAbsolutePath(), "-channels");
		assertTrue(lOut, lOut.contains("Channel " + CHANNEL + " not imported as it already exists"));
	}

	/**
	 * A file that cannot be imported ends the program with status 1, so a script sees the failure
	 */
	@Test(timeout = 60000)
	public void failedImportEndsWithStatus1() throws Exception
	{
		File lXml = new File(sRoot, "brokenrealm.xml");
		// A root element that is never closed, so the import cannot read the file.
		Files.write(lXml.toPath(), "<NirvanaRealm>".getBytes(StandardCharsets.UTF_8));
		ProgramRun lRun = new ProgramRun(sRoot, sRname, "com.zalvavio.nirvana.nAdminAPI.apps.nImportRealmXML", lXml.getAbsolutePath(), "-channels");
		String lOut = lRun.finish(30000);
		assertEquals(lOut, 1, lRun.exitValue());
	}

	@Test(timeout = 60000)
	public void interfaceConfigListsTheRunningInterface() throws Exception
	{
		String lOut = run("com.zalvavio.nirvana.nAdminAPI.apps.nInterfaceConfig", "list");
		// The listing must show interface nsp0 at the realm's own URL in the Running state.
		assertTrue(lOut, lOut.contains("nsp0 " + sRname + " Running"));
	}

	@Test(timeout = 60000)
	public void aclProgramsAddRealmAndChannelEntries() throws Exception
	{
		// Arguments are the user, the host and the permission to grant on the realm.
		String lOut = run("com.zalvavio.nirvana.nAdminAPI.apps.nAddRealmAclEntryWithRealmAdmin", "bob", "127.0.0.1", "list_acl");
		assertTrue(lOut, lOut.contains("Added ACL for the realm"));
		nRealmNode lRealm = new nRealmNode(new nSessionAttributes(sRname));
		try
		{
			assertTrue(lOut, lRealm.getACLs().find("bob@127.0.0.1").canList());
			// The realm entry lets bob list, and the channel has no entry for him yet, so
			// nChangeChanAclEntry must create one below.
			assertFalse(((nLeafNode) lRealm.findNode(CHANNEL, true)).getACLs().contains("bob@127.0.0.1"));
		}
		finally
		{
			lRealm.close();
		}
		lOut = run("com.zalvavio.nirvana.nAdminAPI.apps.nChangeChanAclEntry", CHANNEL, "bob", "127.0.0.1", "+publish");
		assertTrue(lOut, lOut.contains("Found channel " + CHANNEL));
		assertTrue(lOut, lOut.contains("Creating new entry for bob@127.0.0.1"));
	}

	/**
	 * The user and host are not read as permission words: user "full" gets list_acl only
	 */
	@Test(timeout = 60000)
	public void userNamedLikeAPermissionGetsOnlyTheNamedPermissions() throws Exception
	{
		String lOut = run("com.zalvavio.nirvana.nAdminAPI.apps.nAddRealmAclEntryWithRealmAdmin", "full", "127.0.0.1", "list_acl");
		assertTrue(lOut, lOut.contains("Added ACL for the realm"));
		nRealmNode lRealm = new nRealmNode(new nSessionAttributes(sRname));
		try
		{
			nACLEntry lEntry = lRealm.getACLs().find("full@127.0.0.1");
			assertTrue(lOut, lEntry.canList());
			// A user called full must not be read as a request for full privileges.
			assertFalse(lOut, lEntry.hasFullPrivileges());
		}
		finally
		{
			lRealm.close();
		}
	}

	/**
	 * +all_perms gives every permission of the entry, full privileges among them (on a channel of
	 * its own, so the entries of the other cases stay as they are)
	 */
	@Test(timeout = 60000)
	public void allPermsGivesFullPrivilegesToo() throws Exception
	{
		nChannelAttributes lAttributes = new nChannelAttributes();
		lAttributes.setName(ACL_CHANNEL);
		lAttributes.setType(nChannelAttributes.RELIABLE_TYPE);
		// A reliable channel separate from the shared one. The entry for bob is added before the
		// program runs, so the program changes an existing entry instead of creating one.
		sSession.createChannel(lAttributes);
		nRealmNode lRealm = new nRealmNode(new nSessionAttributes(sRname));
		try
		{
			((nLeafNode) lRealm.findNode(ACL_CHANNEL, true)).addACLEntry(new nChannelACLEntry("bob", "127.0.0.1"));
		}
		finally
		{
			lRealm.close();
		}
		String lOut = run("com.zalvavio.nirvana.nAdminAPI.apps.nChangeChanAclEntry", ACL_CHANNEL, "bob", "127.0.0.1", "+all_perms");
		assertTrue(lOut, lOut.contains("New ACL Settings for"));
		lRealm = new nRealmNode(new nSessionAttributes(sRname));
		try
		{
			assertTrue(lOut, ((nLeafNode) lRealm.findNode(ACL_CHANNEL, true)).getACLs().find("bob@127.0.0.1").hasFullPrivileges());
		}
		finally
		{
			lRealm.close();
		}
	}

	@Test(timeout = 60000)
	public void channelJoinsRunsItsCheckCycle() throws Exception
	{
		// With JOIN_CHECK_COUNT=1 the program runs a single check cycle, which it reports as
		// [1/1].
		String lOut = new ProgramRun(sRoot, new String[] { "-DRNAME=" + sRname, "-DJOIN_CHECK_COUNT=1" },
				"com.zalvavio.nirvana.nAdminAPI.apps.nGetChannelJoins").finish(30000);
		assertTrue(lOut, lOut.contains("Adding channel " + CHANNEL));
		assertTrue(lOut, lOut.contains("Completed Join Check Cycle [1/1]"));
	}

	@Test(timeout = 60000)
	public void modifyTransactionChannelChangesItThenWaitsForAKey() throws Exception
	{
		ProgramRun lRun = new ProgramRun(sRoot, sRname, "com.zalvavio.nirvana.nAdminAPI.apps.nModifyTransactionChannel", "-t", "P", "-a", "60000", "-c", "100");
		// The prompt appears once the program has made its change and is waiting. finish then
		// presses the key, and the status must be 0.
		assertTrue(lRun.output(), lRun.await("Press any key to quit !", 30000));
		lRun.finish(10000);
		assertEquals(lRun.output(), 0, lRun.exitValue());
	}

	@Test(timeout = 60000)
	public void connectionWatchReportsANewConnection() throws Exception
	{
		ProgramRun lRun = new ProgramRun(sRoot, sRname, "com.zalvavio.nirvana.nAdminAPI.apps.nConnectionWatch");
		assertTrue(lRun.output(), lRun.await("Press any key to quit !", 30000));
		// Opening a second session while the watcher runs must make it print New Connection.
		nSession lSession = nSessionFactory.create(new nSessionAttributes(sRname));
		lSession.init();
		try
		{
			assertTrue(lRun.output(), lRun.await("New Connection", 15000));
		}
		finally
		{
			nSessionFactory.close(lSession);
			lRun.finish(10000);
		}
	}

	@Test(timeout = 60000)
	public void realmMonitorWritesItsConfigAndStarts() throws Exception
	{
		ProgramRun lRun = new ProgramRun(sRoot, sRname, "com.zalvavio.nirvana.nAdminAPI.apps.RealmMonitor", sRname);
		try
		{
			// The config listing is printed last. Once runChannelMonitor = true appears, the realm
			// node line and the config file must already exist.
			assertTrue(lRun.output(), lRun.await("runChannelMonitor = true", 30000));
			assertTrue(lRun.output(), lRun.output().contains("Establishing realm node...done"));
			// The path is relative to the child's working directory, which is the temp root.
			assertTrue(new File(sRoot, "RealmMonitorOut/config.txt").isFile());
		}
		finally
		{
			lRun.finish(1000);
		}
	}

	@Test(timeout = 60000)
	public void interestManagerUtilityConnectsToEachRealm() throws Exception
	{
		ProgramRun lRun = new ProgramRun(sRoot, sRname, "com.zalvavio.nirvana.nAdminAPI.apps.InterestManagerUtility", sRname);
		String lOut = lRun.finish(30000);
		// Index 0 is the first and only realm given on the command line; the run must end with
		// status 2.
		assertTrue(lOut, lOut.contains("Connected to 0 -> " + sRname));
		assertEquals(lOut, 2, lRun.exitValue());
	}

	/**
	 * In keep-alive mode the end of standard input ends the program as exit() does
	 */
	@Test(timeout = 60000)
	public void keepAliveEndsAtTheEndOfInput() throws Exception
	{
		ProgramRun lRun = new ProgramRun(sRoot, sRname, "com.zalvavio.nirvana.nAdminAPI.apps.InterestManagerUtility", sRname, "ka");
		assertTrue(lRun.output(), lRun.await("Connected to 0 -> " + sRname, 30000));
		// finish writes one newline and closes the child's input, so the keep-alive loop sees the
		// end of input.
		String lOut = lRun.finish(20000);
		assertEquals(lOut, 2, lRun.exitValue());
	}

	/**
	 * A stream member that joined before the publisher gets the events of the default group; one
	 * that joins after is added to the publisher's groups by the sample's listener and gets theirs.
	 */
	@Test(timeout = 60000)
	public void dataGroupLatencyPublisherStartsPublishing() throws Exception
	{
		// Concurrent sets, because session threads add to them while the test thread polls.
		java.util.Set<String> lBefore = java.util.concurrent.ConcurrentHashMap.newKeySet();
		java.util.Set<String> lAfter = java.util.concurrent.ConcurrentHashMap.newKeySet();
		// The first member joins before the publisher starts, so only the default group reaches
		// it.
		nSession lFirst = streamMember(lBefore);
		nSession lSecond = null;
		// 2 groups, 10 ms between events, events of 32 bytes, one of 1000 bytes to the default
		// group every 5 events
		ProgramRun lRun = new ProgramRun(sRoot, sRname, "com.zalvavio.nirvana.apps.DataGroupLatencyPublisher", "2", "10", "32", "5", "1000");
		try
		{
			assertTrue(lRun.output(), lRun.await("Publisher: Publishing small events to 2 datagroups", 30000));
			// This member joins after the publisher has announced its groups, so the publisher's
			// listener must add this stream to them.
			lSecond = streamMember(lAfter);
			assertTrue(lRun.output(), lRun.await("DataGroupListener: adding stream", 15000));
			long lEnd = System.currentTimeMillis() + 15000;
			// Polls up to 15 seconds for a large event on the first member and a small DataGroup1
			// event on the second. A null group name stands for the default group.
			while (!(lBefore.contains("large@null") && lAfter.contains("small@DataGroup1")) && System.currentTimeMillis() < lEnd)
				Thread.sleep(100);
			assertTrue(lBefore.toString(), lBefore.contains("large@null"));
			assertTrue(lAfter.toString(), lAfter.contains("small@DataGroup1"));
		}
		finally
		{
			// Stops the publisher first, killing it after one second, and then closes the
			// sessions.
			lRun.finish(1000);
			nSessionFactory.close(lFirst);
			if (lSecond != null)
				nSessionFactory.close(lSecond);
		}
	}

	/**
	 * A rate of 3000 ms between events is waited as 3,000,000,000 ns
	 */
	@Test(timeout = 60000)
	public void publishRateOfSecondsIsWaitedInFull() throws Exception
	{
		ProgramRun lRun = new ProgramRun(sRoot, sRname, "com.zalvavio.nirvana.apps.DataGroupLatencyPublisher", "1", "3000");
		try
		{
			// 3000 ms times 1,000,000 is 3,000,000,000 ns, above Integer.MAX_VALUE of
			// 2,147,483,647, so the printed figure shows the wait was computed without int
			// overflow.
			assertTrue(lRun.output(), lRun.await("Waiting 3000000000 nanoseconds between publish attempts", 30000));
		}
		finally
		{
			lRun.finish(1000);
		}
	}

	/** A session whose data stream records the tag and data group of each event it gets */
	private static nSession streamMember(java.util.Set<String> aSeen) throws Exception
	{
		nSession lSession = nSessionFactory.create(new nSessionAttributes(sRname));
		// Each event adds tag@group; a missing group name appears as the text null.
		lSession.init(e -> aSeen.add(e.getEventTag() + "@" + e.getDataGroupName()));
		return lSession;
	}

	@Test(timeout = 60000)
	public void namedChannelIteratorConsumesWhatIsPublishedAfterItsDurable() throws Exception
	{
		ProgramRun lRun = new ProgramRun(sRoot, sRname, "com.zalvavio.nirvana.apps.namedChannelIterator", CHANNEL, "iterSub", "0", "3", "1");
		try
		{
			assertTrue(lRun.output(), lRun.await("Press any key to quit !", 30000));
			// an XML event has a document and no data
			org.w3c.dom.Document lDoc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			lDoc.appendChild(lDoc.createElement("order"));
			sChannel.publish(new nConsumeEvent("XML-0", lDoc));
			publish(2);
			// The XML event plus ev0 and ev1 make three events. The wait ends when event id 2 is
			// printed, and after finish the program must report a total of three consumed.
			assertTrue(lRun.output(), lRun.await("Event id : 2", 15000));
		}
		finally
		{
			lRun.finish(10000);
		}
		assertTrue(lRun.output(), lRun.output().contains("Finished. Consumed total of 3"));
	}

	/**
	 * The reply to getNext comes back on the session's read thread; a session without a thread
	 * pool must still hand it to the waiting caller, with an event or at the timeout.
	 */
	@Test(timeout = 30000)
	public void iteratorGetNextEndsAtItsTimeoutOrWithTheEvent() throws Exception
	{
		// A shared durable named timeoutSub, read by the iterator created next.
		nDurable lDurable = sChannel.getDurableManager().add(nDurableAttributes.create(nDurableAttributes.nDurableType.Shared, "timeoutSub"));
		nChannelIterator lIterator = sChannel.createIterator(lDurable, null);
		long lStart = System.currentTimeMillis();
		try
		{
			// Nothing is published yet, so the call must end with nRequestTimedOutException well
			// within 10 seconds rather than waiting for the test timeout.
			lIterator.getNext(1000);
			fail("no event was published");
		}
		catch (nRequestTimedOutException e)
		{
			assertTrue(System.currentTimeMillis() - lStart < 10000);
		}
		publish(1);
		// The event published after the iterator was created arrives with data ev0, because
		// publish numbers from 0.
		nConsumeEvent lEvent = lIterator.getNext(5000);
		assertEquals("ev0", new String(lEvent.getEventData(), StandardCharsets.UTF_8));
		lIterator.close();
	}

	@Test(timeout = 60000)
	public void dataGroupDeltaDeliveryReachesTheStreamListener() throws Exception
	{
		String lOut = run("com.zalvavio.nirvana.apps.DataGroupDeltaDelivery", "1");
		assertTrue(lOut, lOut.contains("All events are now registered and committed to the server"));
		assertTrue(lOut, lOut.contains("Group : EURGroup"));
		// the AUD and GBP updates go out as deltas merged on the realm, and say so
		assertTrue(lOut, lOut.contains("Property name : Jordan"));
		// The AUD and GBP updates must arrive flagged as deltas.
		assertTrue(lOut, lOut.contains("Is Delta : true"));
		assertTrue(lOut, lOut.contains("Property description : Euro dollar / USD"));
	}
}
