/*
 * Runs the configuration tools and the embedded-realm sample in child JVMs through runMain and
 * checks their exit status and output. One realm, started for the whole class under sRoot, gives
 * nServerConfigToHTML a live server to reach through RNAME. The other tests write into folders of
 * their own. runMain returns the exit status as text in slot 0 and the output in slot 1, which
 * also serves as the message of each assertion.
 */
package com.zalvavio.nirvana.server.apps;

import static com.zalvavio.nirvana.server.RealmTestSupport.runMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvavio.nirvana.server.Server;
import com.zalvavio.nirvana.server.RealmTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tools that read or write a realm's configuration, and the embedded-realm sample, each
 * started in a child JVM as a user starts them; a realm runs in this JVM for the one that
 * connects to it.
 */
public class RealmConfigToolsTest
{
	/**
	 * Stopped in stopRealm. It stays null if startup threw, which the null check there covers.
	 */
	private static Server sServer;
	/**
	 * nsp URL of the running realm, passed to the HTML tool as RNAME.
	 */
	private static String sRname;
	private static File sRoot;

	@BeforeClass
	public static void startRealm() throws Exception
	{
		sRoot = Files.createTempDirectory("t3config").toFile();
		File data = new File(sRoot, "server/t3cfg/data");
		int port = RealmTestSupport.freePort();
		sServer = RealmTestSupport.startRealm(data, "t3cfg", port);
		sRname = "nsp://127.0.0.1:" + port;
	}

	@AfterClass
	public static void stopRealm()
	{
		if (sServer != null)
			sServer.stopServer();
	}

	@Test(timeout = 60000)
	public void configToHtmlPrintsTheRunningRealmsConfigGroups() throws Exception
	{
		String[] r = runMain(sRoot, Arrays.asList("-DRNAME=" + sRname), "com.zalvavio.nirvana.server.apps.nServerConfigToHTML");
		assertEquals(r[1], "0", r[0]);
		assertTrue(r[1], r[1].contains("Connecting to " + sRname));
		assertTrue(r[1], r[1].contains(" <table class=\"bordered\">"));
		assertTrue(r[1], r[1].contains("<td><strong>Audit Settings</strong></td>"));
		// The output must end with the closing table tag, which shows the HTML was not cut short.
		assertTrue(r[1], r[1].trim().endsWith("</table>"));
	}

	@Test(timeout = 60000)
	public void serverConfigurationWritesARealmFromXmlAndKeepsAnExistingOne() throws Exception
	{
		File xml = new File(sRoot, "realm.xml");
		// A minimal realm definition: name Built and one NSP interface on port 9.
		Files.write(xml.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<NirvanaRealm name=\"Built\">\n <RealmInterfaces>\n"
			+ "  <RealmNSPInterface>\n   <RealmInterface adapter=\"127.0.0.1\" port=\"9\" autostart=\"true\" advertise=\"true\" allowforinterrealm=\"true\"/>\n"
			+ "  </RealmNSPInterface>\n </RealmInterfaces>\n</NirvanaRealm>\n").getBytes("UTF-8"));
		File data = new File(sRoot, "server/built/data");
		// Arguments are the XML's URL, the data folder to write and the section to apply. Here
		// only the interfaces are configured.
		String[] r = runMain(sRoot, Arrays.asList(), "com.zalvavio.nirvana.server.apps.nServerConfiguration", xml.toURI().toString(), data.getAbsolutePath(), "ifaces");
		assertEquals(r[1], "0", r[0]);
		assertTrue(r[1], r[1].contains("Configuring realm built"));
		assertTrue(r[1], r[1].contains("Configured 1 Interfaces"));

		// Reads the written files back with the offline tools to show the interface and the realm
		// name reached disk.
		String[] print = runMain(sRoot, Arrays.asList("-DDATADIR=" + data.getAbsolutePath()), "com.zalvavio.nirvana.server.apps.nInterfaceTool", "-print");
		assertTrue(print[1], print[1].contains("Interface Name: nsp0"));
		assertTrue(print[1], print[1].contains("Interface Port: 9"));
		String[] realms = runMain(sRoot, Arrays.asList("-DDATADIR=" + data.getAbsolutePath()), "com.zalvavio.nirvana.server.apps.nRealmTool", "-print");
		assertTrue(realms[1], realms[1].contains("Local Realm Name: built"));

		// a realm already configured is kept unless overwrite is asked for
		String[] again = runMain(sRoot, Arrays.asList(), "com.zalvavio.nirvana.server.apps.nServerConfiguration", xml.toURI().toString(), data.getAbsolutePath(), "all");
		// Still exit status 0, since the refusal is reported rather than treated as an error.
		assertEquals(again[1], "0", again[0]);
		assertTrue(again[1], again[1].contains("overwrite is set to false. Aborting configuration step"));
	}

	@Test(timeout = 60000)
	public void sampleApplicationRunsAnEmbeddedRealmAndReceivesItsEvents() throws Exception
	{
		File dir = Files.createTempDirectory("t3sample").toFile();
		String[] r = runMain(dir, Arrays.asList(), "com.zalvavio.nirvana.server.apps.nSampleApplication");
		assertEquals(r[1], "0", r[0]);
		// split with limit -1 keeps trailing empty pieces, so the piece count minus one equals the
		// number of occurrences. With 100 events there are 101 pieces.
		int received = r[1].split("Event received ", -1).length - 1;
		assertEquals(r[1], 100, received);
		// The sample writes its realm data into my-channels under its working folder.
		assertTrue(new File(dir, "my-channels").isDirectory());
	}
}
