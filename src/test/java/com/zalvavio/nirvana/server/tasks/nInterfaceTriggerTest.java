package com.zalvavio.nirvana.server.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvavio.nirvana.nAdmin.nDriverStatus;
import com.zalvavio.nirvana.server.RealmTestSupport;
import com.zalvavio.nirvana.server.Server;
import com.zalvavio.nirvana.server.cDriverManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Interface triggers of a schedule, as the scheduler builds them ("when Interface.state(nsp0) == 1"
 * gives the parameters namespace, nsp0, ==, 1, state), on the interface of an in-process realm.
 */
public class nInterfaceTriggerTest
{
	private static File sRoot;
	private static Server sServer;
	private static String sInterface;

	@BeforeClass
	public static void startRealm() throws Exception
	{
		sRoot = Files.createTempDirectory("h5trigger").toFile();
		int port = RealmTestSupport.freePort();
		sServer = RealmTestSupport.startRealm(RealmTestSupport.dataFolder(sRoot, "h5trigger"), "h5trigger", port);
		sInterface = cDriverManager.getInstance().getAdapters().next().getConfig().getName();
	}

	@AfterClass
	public static void stopRealm() throws Exception
	{
		RealmTestSupport.stopRealm(null, sServer, sRoot);
	}

	private static nInterfaceTrigger trigger(String aOperand, String aValue, String aCounter)
	{
		return (nInterfaceTrigger) new nInterfaceTrigger().initialise(new LinkedList<String>(Arrays.asList("watch", sInterface, aOperand, aValue, aCounter)));
	}

	@Test(timeout = 60000)
	public void stateTriggerReadsTheStateOfTheInterface() throws Exception
	{
		nInterfaceTrigger started = trigger("==", "1", "state");
		try
		{
			started.update(cDriverManager.getInstance().getDriverStatus(sInterface));
			assertEquals("" + nDriverStatus.s_started, started.getValue());
			assertTrue(started.evaluate());
		}
		finally
		{
			started.close();
		}
	}

	/**
	 * Modifying an interface (stop, change, start, as the admin request does) tells the triggers
	 * of a status that has no driver yet; a counter trigger must let the interface start again.
	 */
	@Test(timeout = 60000)
	public void counterTriggerLetsAModifiedInterfaceStartAgain() throws Exception
	{
		nInterfaceTrigger connections = trigger(">", "100", "connections");
		try
		{
			cDriverManager manager = cDriverManager.getInstance();
			manager.stop(sInterface);
			manager.mod(manager.getDriverStatus(sInterface).getConfig());
			manager.start(sInterface);
			assertTrue(manager.isRunning(sInterface));
		}
		finally
		{
			connections.close();
		}
	}
}
