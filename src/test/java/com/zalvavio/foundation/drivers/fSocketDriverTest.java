/*
 * Runs the socket driver over loopback, first as a plain pair wrapping both ends of one TCP
 * connection, then with a multiplex manager on each end so that a logical driver opened by the
 * client reaches the server's accept handler. Each test binds a listening socket on a free port,
 * connects, accepts the other end, checks bytes in both directions, and checks that closing one
 * side reads as end of stream on the other. The environment is set up once, before either test
 * builds a driver.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.zalvavio.foundation.drivers.DriverTestSupport.readFully;

public class fSocketDriverTest
{
	@BeforeClass
	public static void setupEnvironment()
	{
		// As the server and the session factory do before any connection is made
		fJDKHelper.setupEnvironment();
	}

	@Test(timeout = 20000)
	public void socketDriverPairExchangesBytesOverLoopback() throws Exception
	{
		// Port 0 lets the system choose a free port, and a backlog of 1 is enough because only one
		// connection is made.
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			fSocketDriver client = new fSocketDriver(new Socket("127.0.0.1", ss.getLocalPort()), null);
			// The Socket constructor has already connected, so accept returns the queued
			// connection on this same thread without needing a second one.
			fSocketDriver server = new fSocketDriver(ss.accept(), null);
			assertEquals("127.0.0.1:" + ss.getLocalPort(), client.getId());

			client.getOutputStream().write("ping".getBytes(StandardCharsets.US_ASCII));
			// Without the flush, the bytes could stay buffered, and the blocking read on the other
			// side would wait until the timeout.
			client.getOutputStream().flush();
			assertEquals("ping", new String(readFully(server.getInputStream(), 4), StandardCharsets.US_ASCII));
			server.getOutputStream().write("pong".getBytes(StandardCharsets.US_ASCII));
			server.getOutputStream().flush();
			assertEquals("pong", new String(readFully(client.getInputStream(), 4), StandardCharsets.US_ASCII));

			client.close();
			assertTrue(client.isClosed());
			// A read of -1 shows that the client's close reached the server as end of stream.
			assertEquals(-1, server.getInputStream().read());
			server.close();
		}
	}

	/**
	 * Two logical drivers over one socket pair: the client opens one, the server's accept handler
	 * receives it, and bytes flow both ways; closing it on one side closes it on the other.
	 */
	@Test(timeout = 20000)
	public void multiplexedDriverOpensExchangesAndClosesOverOneSocket() throws Exception
	{
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			fSocketDriver clientBase = new fSocketDriver(new Socket("127.0.0.1", ss.getLocalPort()), null);
			fSocketDriver serverBase = new fSocketDriver(ss.accept(), null);
			// A one-slot queue carries the accepted driver from the accept handler to the test
			// thread.
			final ArrayBlockingQueue<fDriver> accepted = new ArrayBlockingQueue<fDriver>(1);
			fMultiplexManager serverMgr = new fMultiplexManager(serverBase, new fAcceptHandler()
			{
				public void accept(fDriver d, fServerDriver s)
				{
					accepted.add(d);
				}
			});
			// The client manager gets no accept handler because it only opens drivers and never
			// receives them.
			fMultiplexManager clientMgr = new fMultiplexManager(clientBase, null);
			serverMgr.start();
			clientMgr.start();

			fMultiplexDriver clientSide = clientMgr.create((String) null);
			// The poll is bounded so that a missing accept fails the assertion below instead of
			// blocking.
			fDriver serverSide = accepted.poll(10, TimeUnit.SECONDS);
			assertNotNull(serverSide);
			assertTrue(serverSide instanceof fMultiplexDriver);

			// This gives 10240 * 2 + 17 = 20497 bytes, and i * 31 cut to a byte varies by
			// position, so lost, repeated or reordered bytes break the array comparison.
			byte[] big = new byte[0x2800 * 2 + 17];
			for (int i = 0; i < big.length; i++)
			{
				big[i] = (byte) (i * 31);
			}
			OutputStream os = clientSide.getOutputStream();
			os.write(big);
			os.flush();
			assertArrayEquals(big, readFully(serverSide.getInputStream(), big.length));

			serverSide.getOutputStream().write(new byte[] { 1, 2, 3 });
			serverSide.getOutputStream().flush();
			assertArrayEquals(new byte[] { 1, 2, 3 }, readFully(clientSide.getInputStream(), 3));

			// Closing only the client's logical driver must close its peer too: the server side
			// then reads -1 and reports closed.
			clientSide.close();
			assertEquals(-1, serverSide.getInputStream().read());
			assertTrue(serverSide.isClosed());
		}
	}
}
