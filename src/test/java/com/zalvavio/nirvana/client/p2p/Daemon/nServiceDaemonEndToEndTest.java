package com.zalvavio.nirvana.client.p2p.Daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nRealm;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.client.p2p.nEventService;
import com.zalvavio.nirvana.client.p2p.nServerService;
import com.zalvavio.nirvana.client.p2p.nService;
import com.zalvavio.nirvana.client.p2p.nServiceFactory;
import com.zalvavio.nirvana.client.p2p.nServiceInfo;
import com.zalvavio.nirvana.client.p2p.nStreamService;
import com.zalvavio.nirvana.server.Server;
import com.zalvavio.nirvana.server.RealmTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The naming-service daemon served on a realm in this JVM, which knows a second realm (its own
 * process), listed by the viewer, and talked to as the viewer's factory does (its naming client
 * connects and asks for the list). Each realm already offers a service when the daemon starts.
 */
public class nServiceDaemonEndToEndTest
{
	private static Server sServer;
	private static String sRname;
	private static String sRname2;
	private static File sData2;
	private static Process sRealm2;
	private static nServiceFactory sOffer1;
	private static nServiceFactory sOffer2;

	@BeforeClass
	public static void startRealms() throws Exception
	{
		File root = Files.createTempDirectory("t3p2p").toFile();
		int port = RealmTestSupport.freePort();
		sServer = RealmTestSupport.startRealm(new File(root, "server/t3p2p/data"), "t3p2p", port);
		sRname = "nsp://127.0.0.1:" + port;
		sData2 = RealmTestSupport.dataFolder(root, "t3p2p2");
		int port2 = RealmTestSupport.freePort();
		sRealm2 = RealmTestSupport.startRealmProcess(sData2, port2);
		sRname2 = "nsp://127.0.0.1:" + port2;
		nSession session = RealmTestSupport.connect(port, 60000);
		nSession session2 = RealmTestSupport.connect(port2, 60000);
		session.addRealm(session2.getRealm("t3p2p2"), session2);
		nSessionFactory.close(session2);
		nSessionFactory.close(session);
		sOffer1 = new nServiceFactory(new nSessionAttributes(sRname));
		sOffer1.createEventService("Quotes", "Quote feed");
		sOffer2 = new nServiceFactory(new nSessionAttributes(sRname2));
		sOffer2.createEventService("Trades", "Trade feed");
	}

	@AfterClass
	public static void stopRealms() throws Exception
	{
		if (sOffer1 != null)
			sOffer1.close();
		if (sOffer2 != null)
			sOffer2.close();
		if (sRealm2 != null)
			RealmTestSupport.stopRealmProcess(sRealm2, sData2);
		if (sServer != null)
			sServer.stopServer();
	}

	@Test(timeout = 30000)
	public void clientGetsAReplyToEveryRequestItSendsToAService() throws Exception
	{
		final nServerService echo = sOffer1.createEventService("Echo", "Echo service");
		Thread server = new Thread(() -> {
			try
			{
				nEventService svc = (nEventService) echo.accept();
				while (true)
				{
					nConsumeEvent e = svc.read();
					svc.write(new nConsumeEvent(e.getEventTag(), e.getEventData()));
				}
			}
			catch (Exception e)
			{
			}
		});
		server.setDaemon(true);
		server.start();
		nServiceFactory factory = new nServiceFactory(new nSessionAttributes(sRname));
		try
		{
			nEventService client = (nEventService) factory.connectToService(factory.findService("Echo"), 10000);
			for (int i = 0; i < 10; i++)
			{
				client.write(new nConsumeEvent("req" + i, new byte[] {(byte) i}));
				assertEquals("req" + i, client.read().getEventTag());
			}
		}
		finally
		{
			factory.close();
		}
	}

	@Test(timeout = 30000)
	public void daemonServesTheNamingServiceWhichTheViewerListsAndAnswers() throws Exception
	{
		nServiceDaemon.main(new String[] {sRname});
		assertNotNull(nServiceDaemon.myServices.get("t3p2p"));
		// the daemon reached the second realm through the realm list and sees its service
		nServiceDaemon daemon2 = (nServiceDaemon) nServiceDaemon.myServices.get("t3p2p2");
		assertNotNull(daemon2);
		assertNotNull(daemon2.findService("Trades"));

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
		assertTrue(listed, listed.contains("Remote = false\nName = Quotes\nDesc = Quote feed"));
		// the second realm's service, which the viewer's factory learns from the naming service
		assertTrue(listed, listed.contains("Remote = true\nName = Trades\nDesc = Trade feed"));

		// the viewer's factory, on finding the naming service, connects to it and asks for the
		// list (as the daemon's own factory and the first realm's offering factory do): the daemon
		// then serves each connection and watches for new services on its behalf
		nServiceDaemon daemon = (nServiceDaemon) nServiceDaemon.myServices.get("t3p2p");
		long end = System.currentTimeMillis() + 20000;
		while (daemon.countObservers() < 3 && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertEquals(3, daemon.countObservers());

		// a service the daemon's factory adds is seen by a client factory on the realm, and the
		// second realm's service reaches it through the naming service as a remote one
		daemon.createEventService("Prices", "Price feed");
		nServiceFactory factory = new nServiceFactory(new nSessionAttributes(sRname));
		try
		{
			nServiceInfo info = factory.findService("Prices");
			assertNotNull(info);
			assertEquals("Price feed", info.getDescription());
			String remote = null;
			for (Enumeration e = factory.getAllServices(); e.hasMoreElements();)
			{
				nServiceInfo service = (nServiceInfo) e.nextElement();
				if (service.isRemote() && service.getName().equals("Trades"))
					remote = service.getDescription();
			}
			assertEquals("Trade feed", remote);
		}
		finally
		{
			factory.close();
		}
	}

	/**
	 * A caller waiting in accept() when the server end of the service closes is given an
	 * IOException.
	 */
	@Test(timeout = 30000)
	public void acceptWaitingWhenTheServiceClosesThrows() throws Exception
	{
		nServiceFactory factory = new nServiceFactory(new nSessionAttributes(sRname));
		try
		{
			final nServerService server = factory.createEventService("Closing", "Closes while a caller waits");
			FutureTask<nService> accept = new FutureTask<nService>(server::accept);
			Thread waiter = new Thread(accept);
			waiter.setDaemon(true);
			waiter.start();
			Thread.sleep(500);
			server.close();
			try
			{
				accept.get(10, TimeUnit.SECONDS);
				fail("a closed service accepts nothing");
			}
			catch (ExecutionException e)
			{
				assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof IOException);
			}
		}
		finally
		{
			factory.close();
		}
	}

	/** A closed server stops reading its service queue. */
	@Test(timeout = 30000)
	public void closedServiceLeavesNoReaderOnItsQueue() throws Exception
	{
		nServiceFactory factory = new nServiceFactory(new nSessionAttributes(sRname));
		nSession session = nSessionFactory.create(new nSessionAttributes(sRname));
		try
		{
			factory.createEventService("Readers", "Closes its reader").close();
			session.init();
			nChannelAttributes queue = new nChannelAttributes();
			queue.setName("/-p2p/services/Readers");
			assertEquals(0, session.findQueue(queue).getDetails().getNoOfReaders());
		}
		finally
		{
			nSessionFactory.close(session);
			factory.close();
		}
	}

	/**
	 * A write to the output stream of a stream service after the stream was closed throws an
	 * IOException.
	 */
	@Test(timeout = 30000)
	public void writeAfterTheServiceClosedThrowsIOException() throws Exception
	{
		nServiceFactory offer = new nServiceFactory(new nSessionAttributes(sRname));
		nServiceFactory factory = new nServiceFactory(new nSessionAttributes(sRname));
		try
		{
			offer.createStreamService("Feed", "Byte feed");
			nStreamService client = (nStreamService) factory.connectToService(factory.findService("Feed"), 10000);
			OutputStream out = client.getOutputStream();
			out.close();
			try
			{
				out.write(1);
				fail("the stream is closed");
			}
			catch (IOException expected)
			{
			}
		}
		finally
		{
			factory.close();
			offer.close();
		}
	}

	/**
	 * A realm added by its URL alone, as the admin GUI's Add A Realm (which names it "unknown") and
	 * the realm XML import add it, is listed to a client such as the daemon under its own name with
	 * a connection the client can use.
	 */
	@Test(timeout = 30000)
	public void realmAddedByItsUrlIsListedWithAConnectionToIt() throws Exception
	{
		nSession session2 = nSessionFactory.create(new nSessionAttributes(sRname2));
		try
		{
			session2.init();
			session2.addRealm(new nRealm("unknown", new String[] {sRname}));
			nRealm known = null;
			for (nRealm realm : session2.getRealms())
				if (realm.getName().equals("t3p2p"))
					known = realm;
			assertNotNull(known);
			assertEquals(sRname + "/", known.getConnections().elementAt(0));
			session2.deleteRealm(known);
		}
		finally
		{
			nSessionFactory.close(session2);
		}
	}
}
