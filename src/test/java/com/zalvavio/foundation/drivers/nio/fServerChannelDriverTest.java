/*
 * Tests the NIO server driver fServerChannelDriver with a plain loopback Socket as the client.
 * fJDKHelper.setupEnvironment runs once before the class. The accept handler, called off the test
 * thread, records the vending server and hands the new driver over through a one-slot queue. The
 * test thread then checks the data read and that closing the server closes the driver and the
 * client's connection.
 */
package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class fServerChannelDriverTest
{
	@BeforeClass
	public static void setupEnvironment()
	{
		fJDKHelper.setupEnvironment();
	}

	/**
	 * The NIO server driver accepts a loopback connection, opens it and hands the driver to the
	 * accept handler; closing the server driver closes the drivers it vended.
	 */
	@Test(timeout = 30000)
	public void acceptedConnectionReachesHandlerAndClosesWithServer() throws Exception
	{
		int port;
		// Binding port 0 finds a free port; the probe is closed again so the driver can bind that
		// port itself.
		try (ServerSocket probe = new ServerSocket(0))
		{
			port = probe.getLocalPort();
		}
		// Capacity 1: a second accepted connection would make add throw inside the handler.
		final ArrayBlockingQueue<fDriver> accepted = new ArrayBlockingQueue<fDriver>(1);
		final fServerDriver[] vendor = new fServerDriver[1];
		fBaseDriverConfig config = new fBaseDriverConfig("niotest", "nsp", "127.0.0.1", port);
		config.setThreadCount(4);
		fServerChannelDriver server = new fServerChannelDriver(config, new fAcceptHandler()
		{
			public void accept(fDriver d, fServerDriver s)
			{
				vendor[0] = s;
				accepted.add(d);
			}
		}, "nrsp");
		try (Socket client = new Socket("127.0.0.1", port))
		{
			// The bytes are sent before the driver is known, so they wait in the socket until the
			// accepted driver reads them.
			client.getOutputStream().write(new byte[] { 4, 5, 6 });
			// poll gives null after 10 seconds without an accepted driver, and assertNotNull turns
			// that into a failure.
			fDriver d = accepted.poll(10, TimeUnit.SECONDS);
			assertNotNull(d);
			assertTrue(d instanceof fChannelDriver);
			assertSame(server, vendor[0]);
			assertEquals(1, server.getCurrentConnections());
			byte[] b = new byte[3];
			InputStream in = d.getInputStream();
			int off = 0;
			// A read may return fewer bytes than asked for, so reading goes on until all 3 are in.
			while (off < 3)
			{
				off += in.read(b, off, 3 - off);
			}
			assertArrayEquals(new byte[] { 4, 5, 6 }, b);

			server.close();
			assertTrue(d.isClosed());
			// End of stream on the client shows that closing the server driver also closed the
			// socket behind the accepted driver.
			assertEquals(-1, client.getInputStream().read());
		}
	}
}
