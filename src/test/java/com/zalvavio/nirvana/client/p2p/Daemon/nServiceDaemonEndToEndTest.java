package com.zalvavio.nirvana.client.p2p.Daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.p2p.nServiceFactory;
import com.zalvavio.nirvana.client.p2p.nServiceInfo;
import com.zalvavio.nirvana.server.Server;
import com.zalvavio.nirvana.server.RealmTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The naming-service daemon served on a realm in this JVM, listed by the viewer, and talked to as
 * the viewer's factory does (its naming client connects and asks for the list).
 */
public class nServiceDaemonEndToEndTest
{
	private static Server sServer;
	private static String sRname;

	@BeforeClass
	public static void startRealm() throws Exception
	{
		File data = new File(Files.createTempDirectory("t3p2p").toFile(), "server/t3p2p/data");
		int port = RealmTestSupport.freePort();
		sServer = RealmTestSupport.startRealm(data, "t3p2p", port);
		sRname = "nsp://127.0.0.1:" + port;
	}

	@AfterClass
	public static void stopRealm()
	{
		if (sServer != null)
			sServer.stopServer();
	}

	@Test(timeout = 30000)
	public void daemonServesTheNamingServiceWhichTheViewerListsAndAnswers() throws Exception
	{
		nServiceDaemon.main(new String[] {sRname});
		assertNotNull(nServiceDaemon.myServices.get("t3p2p"));

		PrintStream out = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bos, true));
		try
		{
			nServiceViewer.main(new String[] {sRname});
		}
		finally
		{
			System.setOut(out);
		}
		String listed = bos.toString();
		assertTrue(listed, listed.contains("Remote = false\nName = NirvanaP2PNameService\nDesc = Nirvana P2P Naming Service"));

		// the viewer's factory, on finding the naming service, connects to it and asks for the
		// list: the daemon then serves that connection and watches for new services on its behalf
		nServiceDaemon daemon = (nServiceDaemon) nServiceDaemon.myServices.get("t3p2p");
		long end = System.currentTimeMillis() + 20000;
		while (daemon.countObservers() == 0 && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertEquals(1, daemon.countObservers());

		// a service the daemon's factory adds is seen by a client factory on the realm
		daemon.createEventService("Prices", "Price feed");
		nServiceFactory factory = new nServiceFactory(new nSessionAttributes(sRname));
		try
		{
			nServiceInfo info = factory.findService("Prices");
			assertNotNull(info);
			assertEquals("Price feed", info.getDescription());
		}
		finally
		{
			factory.close();
		}
	}
}
