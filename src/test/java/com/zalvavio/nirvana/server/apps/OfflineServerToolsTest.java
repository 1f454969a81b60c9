/*
 * Checks the offline administration tools and the server core's standalone mains by starting each
 * in a child JVM through RealmTestSupport.runMain and asserting on its exit status and printed
 * output. A one-time setup starts a realm in this JVM, creates one channel through a client
 * session, stops the realm and deletes its lock file. Every test then works on the same stopped
 * realm's data folder, sData, and its RealmSpecific subfolder. The tool helper points each child
 * at that folder with -DDATADIR. Tests read the realm files before and after an edit, so a refused
 * edit can be shown to leave them byte for byte unchanged. The tests share these files, so an edit
 * made by one is still there for the tests that run after it.
 */
package com.zalvavio.nirvana.server.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.server.Server;
import com.zalvavio.nirvana.server.RealmTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tools that edit a stopped realm's data files, and the small mains of the server core, each
 * started as a user starts it (a child JVM, since they end with System.exit). The realm is run
 * once in this JVM to write its files, with one channel of its own, and is then stopped.
 */
public class OfflineServerToolsTest
{
	/**
	 * Data folder of the stopped realm. Its parent is the working folder of every child JVM, and
	 * tool passes its path as DATADIR.
	 */
	private static File sData;
	/**
	 * RealmSpecific folder under sData, where realms.nst, adapters.nst and channels.nst are read
	 * to check what the tools wrote or left alone.
	 */
	private static File sSpecific;
	/**
	 * Port the realm listened on while it ran. Later it is used to pick a different port for the
	 * interface tool, so that the change shows in the printed output.
	 */
	private static int sPort;

	@BeforeClass
	public static void writeRealmFilesAndStop() throws Exception
	{
		// A new temp folder on each run, so files left by earlier runs cannot affect the edits
		// checked here.
		File root = Files.createTempDirectory("t3tools").toFile();
		sData = new File(root, "server/t3realm/data");
		sSpecific = new File(sData, "RealmSpecific");
		sPort = RealmTestSupport.freePort();
		Server server = RealmTestSupport.startRealm(sData, "t3realm", sPort);
		try
		{
			nSession session = nSessionFactory.create(new nSessionAttributes("nsp://127.0.0.1:" + sPort));
			session.init();
			// Creates /t3/prices with capacity 10 and age 0. nChannelTool and nChannelStorage
			// later find it by this name. The capacity 7 and age 5000 asserted later differ from
			// these values, so seeing them proves the tool's edit took effect.
			session.createChannel(new nChannelAttributes("/t3/prices", 10, 0, nChannelAttributes.MIXED_TYPE));
			nSessionFactory.close(session);
		}
		finally
		{
			// Stopped in finally so the realm does not keep its files or port if the channel setup
			// throws. The tools must only ever see a stopped realm.
			server.stopServer();
		}
		// a clean stop leaves no lock file behind
		new File(sData, "RealmServer.lck").delete();
	}

	/**
	 * Result of one child JVM: its exit status and everything it printed.
	 */
	static final class Run
	{
		int exit;
		String out;
	}

	/** Runs a main in a child JVM as the README's command line does. */
	static Run run(List<String> aProps, String aClass, String... aArgs) throws Exception
	{
		// runMain returns two strings: the exit status as text in slot 0 and the captured output
		// in slot 1. The child runs in the folder above sData.
		String[] out = RealmTestSupport.runMain(sData.getParentFile(), aProps, aClass, aArgs);
		Run r = new Run();
		r.exit = Integer.parseInt(out[0]);
		r.out = out[1];
		return r;
	}

	/**
	 * Runs a tool from the apps package, named by its simple class name, against the stopped
	 * realm's data folder.
	 */
	static Run tool(String aTool, String... aArgs) throws Exception
	{
		return run(Arrays.asList("-DDATADIR=" + sData.getAbsolutePath()), "com.zalvavio.nirvana.server.apps." + aTool, aArgs);
	}

	@Test(timeout = 60000)
	public void realmToolAddsARealmAndRemovesItLeavingTheFileReadable() throws Exception
	{
		// Adds realm farrealm with two URLs. The print below lists the nhp one as connection 1,
		// shown with a trailing slash.
		Run add = tool("nRealmTool", "-add", "-name=farrealm", "-urls=nsp://127.0.0.1:9,nhp://127.0.0.1:8");
		assertEquals(add.out, 0, add.exit);
		Run print = tool("nRealmTool", "-print");
		assertTrue(print.out, print.out.contains("Realm (ID, Name): 1 , farrealm"));
		assertTrue(print.out, print.out.contains("Connection Details 1: ID->1 , URL->nhp://127.0.0.1:8/"));

		// The realm:connection form of -id removes only connection 1 of realm 1. The plain -id=1
		// two lines below then removes the whole realm.
		Run dropConnection = tool("nRealmTool", "-id=1:1", "-remove");
		assertTrue(dropConnection.out, dropConnection.out.contains("Removed Connection 1:1 : nhp://127.0.0.1:8/"));
		Run dropRealm = tool("nRealmTool", "-id=1", "-remove");
		assertTrue(dropRealm.out, dropRealm.out.contains("Realm removed"));

		print = tool("nRealmTool", "-print");
		assertEquals(print.out, 0, print.exit);
		assertTrue(print.out, print.out.contains("Local Realm Name: t3realm"));
		assertTrue(print.out, print.out.contains("Realm (ID, Name): 0 , t3realm"));
		assertFalse(print.out, print.out.contains("farrealm"));
		assertTrue(new File(sSpecific, "realms.nst").length() > 0);
		// Expects at least three backup files of realms.nst from the edits above. The >= leaves
		// room for backups written by other tests in this class into the same folder.
		assertTrue(sSpecific.list((d, n) -> n.startsWith("realms.nst_BACKUP_BEFORE_REMOVING_REALM_")).length >= 3);
	}

	@Test(timeout = 60000)
	public void channelAndInterfaceToolsChangeTheStoppedRealmsFiles() throws Exception
	{
		// Sets capacity 7 and TTL 5000 on the channel made in setup. The print shows these as
		// Capacity and Age.
		Run channel = tool("nChannelTool", "-c=/t3/prices", "-max=7", "-ttl=5000");
		assertEquals(channel.out, 0, channel.exit);
		Run print = tool("nChannelTool", "-print");
		// Cuts the output at the /t3/prices entry so the checks match that channel's lines and not
		// those of a channel listed before it. If the entry is missing, indexOf gives -1 and
		// substring throws, which fails the test.
		String prices = print.out.substring(print.out.indexOf("Channel Name: /t3/prices"));
		assertTrue(print.out, prices.contains("Capacity: 7"));
		assertTrue(print.out, prices.contains("Age: 5000"));

		// Takes the port next to the old one so the change is visible. At 65535 the next port
		// would be out of range, so the one below is used: 65535 gives 65534, while 40000 gives
		// 40001.
		int newPort = sPort + 1 > 65535 ? sPort - 1 : sPort + 1;
		Run iface = tool("nInterfaceTool", "-if=nsp0", "-port=" + newPort);
		assertTrue(iface.out, iface.out.contains("Applied Port Changes."));
		print = tool("nInterfaceTool", "-print");
		assertTrue(print.out, print.out.contains("Interface Port: " + newPort));

		// a port out of range is refused with status 3 and the file is left alone
		byte[] before = Files.readAllBytes(new File(sSpecific, "adapters.nst").toPath());
		// 70000 is above 65535, the highest TCP port.
		Run bad = tool("nInterfaceTool", "-if=nsp0", "-port=70000");
		assertEquals(bad.out, 3, bad.exit);
		assertArrayEquals(before, Files.readAllBytes(new File(sSpecific, "adapters.nst").toPath()));
	}

	@Test(timeout = 60000)
	public void realmToolKeepsTheRealmsFileWhenAnEditIsWrong() throws Exception
	{
		File realmsFile = new File(sSpecific, "realms.nst");
		// Each refused edit below is compared with these bytes, so any partial write would show.
		byte[] before = Files.readAllBytes(realmsFile.toPath());
		// a connection that does not exist, and -add without -urls, fail before the file is touched
		tool("nRealmTool", "-id=0:5", "-remove");
		assertArrayEquals(before, Files.readAllBytes(realmsFile.toPath()));
		tool("nRealmTool", "-add", "-name=farrealm");
		assertArrayEquals(before, Files.readAllBytes(realmsFile.toPath()));
		// a port that is not a number is refused like one out of range
		Run badPort = tool("nRealmTool", "-id=0:0", "-port=abc");
		assertEquals(badPort.out, 3, badPort.exit);
		assertTrue(badPort.out, badPort.out.contains("Incorrect -port option."));
		assertArrayEquals(before, Files.readAllBytes(realmsFile.toPath()));
	}

	@Test(timeout = 60000)
	public void interfaceToolRefusesAPortThatIsNotANumber() throws Exception
	{
		Run bad = tool("nInterfaceTool", "-if=nsp0", "-port=abc");
		assertEquals(bad.out, 3, bad.exit);
		assertTrue(bad.out, bad.out.contains("Incorrect -port option."));
	}

	@Test(timeout = 60000)
	public void editsAreRefusedWhileTheLockFileExists() throws Exception
	{
		// Each edit tool must refuse while this file exists, exit with status 2 and name this
		// exact path.
		File lock = new File(sData, "RealmServer.lck");
		byte[] realms = Files.readAllBytes(new File(sSpecific, "realms.nst").toPath());
		byte[] adapters = Files.readAllBytes(new File(sSpecific, "adapters.nst").toPath());
		byte[] channels = Files.readAllBytes(new File(sSpecific, "channels.nst").toPath());
		// createNewFile returns false if a lock is already there, which would mean the setup did
		// not remove it.
		assertTrue(lock.createNewFile());
		try
		{
			// One edit per tool, each of which would change its file if the lock were ignored.
			Run[] runs = {tool("nRealmTool", "-id=0", "-remove"), tool("nInterfaceTool", "-if=nsp0", "-port=1234"),
				tool("nChannelTool", "-c=/t3/prices", "-max=1")};
			for (Run r : runs)
			{
				assertEquals(r.out, 2, r.exit);
				assertTrue(r.out, r.out.contains("Lock file detected: " + lock.getAbsolutePath()));
			}
		}
		finally
		{
			// Removed in finally so a leftover lock does not make later tests fail with status 2.
			lock.delete();
		}
		assertArrayEquals(realms, Files.readAllBytes(new File(sSpecific, "realms.nst").toPath()));
		assertArrayEquals(adapters, Files.readAllBytes(new File(sSpecific, "adapters.nst").toPath()));
		assertArrayEquals(channels, Files.readAllBytes(new File(sSpecific, "channels.nst").toPath()));
	}

	@Test(timeout = 60000)
	public void toolsGivenNoOrWrongArgumentsPrintTheirUsage() throws Exception
	{
		// With no arguments, each of these tools is expected to exit 1 and print its usage line.
		for (String t : new String[] {"nChannelTool", "nClusterTool", "nRealmTool", "nInterfaceTool"})
		{
			Run r = tool(t);
			assertEquals(r.out, 1, r.exit);
			assertTrue(r.out, r.out.contains("com.zalvavio.nirvana.server.apps." + t + " <options>"));
		}
		// a realm that never clustered has no cluster file: the tool says so and shows its usage
		Run cluster = tool("nClusterTool", "-print");
		assertEquals(cluster.out, 1, cluster.exit);
		assertTrue(cluster.out, cluster.out.contains("cluster.nst does not exist"));
		assertTrue(cluster.out, cluster.out.contains("Option -remove"));

		Run badId = tool("nRealmTool", "-id");
		assertEquals(badId.out, 1, badId.exit);
		assertTrue(badId.out, badId.out.contains("Incorrect -id option."));

		Run heap = tool("nHeapDumpManager", "-bogus");
		// nHeapDumpManager has its own exit codes, and an unknown option is expected to give
		// ErrorCodes.ILLEGAL_ARGUMENT.
		assertEquals(heap.out, nHeapDumpManager.ErrorCodes.ILLEGAL_ARGUMENT, heap.exit);
		assertTrue(heap.out, heap.out.contains("Usage: java com.zalvavio.nirvana.server.apps.nHeapDumpManager"));

		Run config = tool("nServerConfiguration");
		assertEquals(config.out, 1, config.exit);
		assertTrue(config.out, config.out.contains("nServerConfiguration <Config URL>"));

		Run html = tool("nServerConfigToHTML");
		assertEquals(html.out, 1, html.exit);
		assertTrue(html.out, html.out.contains("Note: -? provides help on environment variables"));
	}

	@Test(timeout = 60000)
	public void heapDumpManagerZipsADumpAndKeepsTheNewestOnes() throws Exception
	{
		// A separate temp folder, not the realm's, so only the four files made here and the tool's
		// archive are counted.
		File dumps = Files.createTempDirectory("t3dumps").toFile();
		long now = System.currentTimeMillis();
		for (int i = 1; i <= 4; i++)
		{
			File f = new File(dumps, "heap" + i + ".hprof");
			Files.write(f.toPath(), ("dump" + i).getBytes());
			// Ages the files so that a higher number means newer: heap i is (10 - i) minutes old,
			// so heap1 is 9 minutes old and heap4 is 6.
			f.setLastModified(now - (10 - i) * 60000L);
		}
		// Compresses heap4.hprof in the dump folder, then prunes the files matching heap.*. The
		// final 2 is the count the listing below expects to remain.
		Run r = tool("nHeapDumpManager", "-compress", "heap4.hprof", "-dumpdir", dumps.getAbsolutePath(), "-deloldest", "heap.*", "2");
		assertEquals(r.out, 0, r.exit);
		// the new archive counts among the dumps: the two oldest go, heap3 and the archive stay
		List<String> left = Arrays.asList(dumps.list());
		assertEquals(left.toString(), 2, left.size());
		assertTrue(left.contains("heap3.hprof"));
		// The archive must hold one entry named after the dump, whose bytes are the dump's own
		// text, dump4.
		try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(new File(dumps, "heap4.hprof.zip")))
		{
			assertEquals("dump4", new String(zip.getInputStream(zip.getEntry("heap4.hprof")).readAllBytes()));
		}
	}

	@Test(timeout = 60000)
	public void serverCoreMainsPrintWhatTheStoppedRealmHolds() throws Exception
	{
		// nChannelStorage and cDriverManager are given the folder with a trailing separator.
		// ServerStateManager below gets it without one.
		String dir = sSpecific.getAbsolutePath() + File.separator;
		Run channels = run(Arrays.asList(), "com.zalvavio.nirvana.server.storage.nChannelStorage", dir);
		assertTrue(channels.out, channels.out.contains("Name: /t3/prices"));

		Run state = run(Arrays.asList("-DDATADIR=" + sData.getAbsolutePath()), "com.zalvavio.nirvana.server.ServerStateManager", sSpecific.getAbsolutePath());
		assertTrue(state.out, state.out.contains("RealmStatus.nst ClusterRequestID:"));

		Run drivers = run(Arrays.asList("-DDATADIR=" + sData.getAbsolutePath()), "com.zalvavio.nirvana.server.cDriverManager", dir);
		// Only the exit status is checked for the driver manager.
		assertEquals(drivers.out, 0, drivers.exit);

		Run tasks = run(Arrays.asList("-DDATADIR=" + sData.getAbsolutePath()), "com.zalvavio.nirvana.server.tasks.nTaskManager");
		assertTrue(tasks.out, tasks.out.startsWith("Triggers"));
		assertTrue(tasks.out, tasks.out.contains("Interface.connections"));

		// nConstants' main prints examples of path normalisation. Backslashes and :: both become
		// forward slashes, with a leading slash and no trailing one.
		Run names = run(Arrays.asList(), "com.zalvavio.nirvana.base.nConstants");
		assertTrue(names.out, names.out.contains("validate(\\test\\folder\\) = /test/folder"));
		assertTrue(names.out, names.out.contains("validate(test::folder) = /test/folder"));
	}

	@Test(timeout = 60000)
	public void instanceManagerLaunchesTheNamedClassAndReportsAMissingOne() throws Exception
	{
		// Without IMPLEMENTATION_CLASS the launcher must exit 1 with a message and no exception
		// text.
		Run missing = run(Arrays.asList(), "com.zalvavio.foundation.utils.fInstanceManager");
		assertEquals(missing.out, 1, missing.exit);
		assertTrue(missing.out, missing.out.contains("is not installed; name one with -DIMPLEMENTATION_CLASS="));
		assertFalse(missing.out, missing.out.contains("Exception"));

		// With the property set, the launcher runs that class's main. The nConstants output
		// checked below proves it ran.
		Run named = run(Arrays.asList("-DIMPLEMENTATION_CLASS=com.zalvavio.nirvana.base.nConstants"), "com.zalvavio.foundation.utils.fInstanceManager");
		assertEquals(named.out, 0, named.exit);
		assertTrue(named.out, named.out.contains("validate(test/folder/) = /test/folder"));
	}
}
