package com.zalvavio.nirvana.nAdminAPI.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvavio.nirvana.apps.ProgramRun;
import com.zalvavio.nirvana.server.RealmTestSupport;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cluster programs through their main, each in its own JVM, against two realms that run as
 * their own processes on loopback ports: the watcher sees the cluster that MakeCluster forms, and
 * nClusterTest links to both members.
 */
public class ClusterProgramsTest
{
	private static File sRoot;
	private static final ProgramRun[] sRealms = new ProgramRun[2];
	private static final String[] sRnames = new String[2];

	@BeforeClass
	public static void startRealms() throws Exception
	{
		sRoot = Files.createTempDirectory("t4cluster").toFile();
		int[] lPorts = new int[2];
		for (int i = 0; i < 2; i++)
		{
			lPorts[i] = RealmTestSupport.freePort();
			sRnames[i] = "nsp://127.0.0.1:" + lPorts[i];
			String lRealm = "crealm" + (i + 1);
			sRealms[i] = new ProgramRun(sRoot, new String[] { "-DDATADIR=" + new File(sRoot, "server/" + lRealm + "/data").getAbsolutePath(),
					"-DREALM=" + lRealm, "-DADAPTER_0=" + sRnames[i] }, "com.zalvavio.nirvana.server.Server");
		}
		for (int lPort : lPorts)
			waitForPort(lPort, 60000);
	}

	private static void waitForPort(int aPort, long aMillis) throws Exception
	{
		long lEnd = System.currentTimeMillis() + aMillis;
		while (true)
		{
			try (Socket lSocket = new Socket())
			{
				lSocket.connect(new InetSocketAddress("127.0.0.1", aPort), 500);
				return;
			}
			catch (Exception e)
			{
				if (System.currentTimeMillis() > lEnd)
					throw e;
				Thread.sleep(300);
			}
		}
	}

	@AfterClass
	public static void stopRealms() throws Exception
	{
		for (int i = 0; i < 2; i++)
		{
			// deleting the lock file stops a realm
			new File(sRoot, "server/crealm" + (i + 1) + "/data/RealmServer.lck").delete();
		}
		for (ProgramRun lRealm : sRealms)
		{
			if (lRealm != null)
				lRealm.finish(15000);
		}
		RealmTestSupport.delete(sRoot);
	}

	@Test(timeout = 120000)
	public void makeClusterFormsAClusterTheWatcherSeesAndClusterTestLinksBoth() throws Exception
	{
		ProgramRun lWatch = new ProgramRun(sRoot, sRnames[0], "com.zalvavio.nirvana.nAdminAPI.apps.nClusterWatch", sRnames[0]);
		try
		{
			// the watcher prints nothing until there is a cluster: give its admin session time to log in
			Thread.sleep(5000);
			ProgramRun lMake = new ProgramRun(sRoot, sRnames[0], "com.zalvavio.nirvana.nAdminAPI.apps.MakeCluster", "t4c", "false", sRnames[0], sRnames[1]);
			String lOut = lMake.finish(30000);
			assertTrue(lOut, lOut.contains("Cluster t4c was created."));
			assertTrue(lWatch.output(), lWatch.await("New cluster formed, name = t4c", 20000));
			// a member the watcher's process already knew when the cluster came is not "added"
			// later, so the sign that both realms formed it is one of them following the other
			assertTrue(lWatch.output(), lWatch.await("changed state to nSlaveState", 40000));
		}
		finally
		{
			lWatch.finish(1000);
		}
		ProgramRun lTest = new ProgramRun(sRoot, sRnames[0], "com.zalvavio.nirvana.nAdminAPI.apps.nClusterTest", sRnames[0], sRnames[1]);
		String lOut = lTest.finish(30000);
		assertTrue(lOut, lOut.contains("We now have a link to both clusters"));
		// a run without error ends with status 0
		assertEquals(lOut, 0, lTest.exitValue());
	}
}
