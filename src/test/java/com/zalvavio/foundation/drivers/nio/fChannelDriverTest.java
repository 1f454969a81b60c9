package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fNIOManager;
import com.zalvavio.foundation.drivers.fWriteReadyCallback;
import com.zalvavio.foundation.drivers.nio.handlers.PlainChannelFactory;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;
import com.zalvavio.foundation.drivers.jdk.fBufferManagement;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.zalvavio.foundation.drivers.DriverTestSupport.readFully;

public class fChannelDriverTest
{
	@BeforeClass
	public static void setupEnvironment()
	{
		// As the server and the session factory do before any connection is made
		fJDKHelper.setupEnvironment();
	}

	/**
	 * An NIO driver pair over loopback: the selector tells the registered listener when data
	 * arrives, a payload larger than one buffer arrives whole, blocking reads work without a
	 * listener, and the peer's close shows as end of stream.
	 */
	@Test(timeout = 30000)
	public void channelDriversExchangeDataAndSignalReadinessAndClose() throws Exception
	{
		try (ServerSocketChannel ssc = ServerSocketChannel.open())
		{
			ssc.bind(new InetSocketAddress("127.0.0.1", 0));
			int port = ((InetSocketAddress) ssc.getLocalAddress()).getPort();
			fChannelDriver client = new fChannelDriver("127.0.0.1", port, null, new PlainChannelFactory());
			SelectorThread selector = new SelectorThread("test selector");
			fChannelDriver server = new fChannelDriver(ssc.accept(), null, selector, fNIOManager.getBufferManager()[0], new PlainChannelFactory());

			final CountDownLatch ready = new CountDownLatch(1);
			final CountDownLatch closed = new CountDownLatch(1);
			server.registerListener(new fAsyncReadListener()
			{
				public void dataReady()
				{
					ready.countDown();
				}

				public void close()
				{
					closed.countDown();
				}
			});

			byte[] payload = new byte[50000];
			for (int i = 0; i < payload.length; i++)
			{
				payload[i] = (byte) i;
			}
			OutputStream os = client.getOutputStream();
			os.write(payload);
			os.flush();
			assertTrue("listener not told", ready.await(10, TimeUnit.SECONDS));
			assertArrayEquals(payload, readFully(server.getInputStream(), payload.length));

			server.getOutputStream().write(new byte[] { 9, 8, 7 });
			server.getOutputStream().flush();
			assertArrayEquals(new byte[] { 9, 8, 7 }, readFully(client.getInputStream(), 3));

			client.close();
			assertTrue(client.isClosed());
			assertEquals(-1, server.getInputStream().read());
			try
			{
				server.getInputStream().available();
				fail("available() at end of stream must throw");
			}
			catch (EOFException expected)
			{
			}
			server.close();
			assertTrue(closed.await(5, TimeUnit.SECONDS));
			selector.signalClose();
		}
	}

	/**
	 * With a write-ready callback registered (as the server's NIO write queue does), writes go out
	 * asynchronously through the selector: a payload far larger than the socket buffers arrives
	 * whole and the callback hears when everything has been written.
	 */
	@Test(timeout = 30000)
	public void asynchronousWritesCompleteAndReportWriteReady() throws Exception
	{
		try (ServerSocketChannel ssc = ServerSocketChannel.open())
		{
			ssc.bind(new InetSocketAddress("127.0.0.1", 0));
			int port = ((InetSocketAddress) ssc.getLocalAddress()).getPort();
			final fChannelDriver client = new fChannelDriver("127.0.0.1", port, null, new PlainChannelFactory());
			SelectorThread selector = new SelectorThread("test selector");
			fChannelDriver server = new fChannelDriver(ssc.accept(), null, selector, fNIOManager.getBufferManager()[0], new PlainChannelFactory());
			final CountDownLatch written = new CountDownLatch(1);
			fPipedOutputStream os = (fPipedOutputStream) server.getOutputStream();
			os.registerCallback(new fWriteReadyCallback()
			{
				public void writeReady()
				{
					written.countDown();
				}
			});
			final byte[] payload = new byte[4 * 1024 * 1024];
			for (int i = 0; i < payload.length; i++)
			{
				payload[i] = (byte) (i / 1000);
			}
			final byte[][] got = new byte[1][];
			Thread reader = new Thread(() ->
			{
				try
				{
					got[0] = readFully(client.getInputStream(), payload.length);
					byte[] second = readFully(client.getInputStream(), payload.length);
					if (!java.util.Arrays.equals(payload, second))
					{
						got[0] = second;
					}
				}
				catch (IOException e)
				{
					got[0] = null;
				}
			});
			reader.start();
			for (int off = 0; off < payload.length; off += 65536)
			{
				os.write(payload, off, 65536);
			}
			os.flush();
			assertTrue("write ready not reported", written.await(20, TimeUnit.SECONDS));
			// Closing right after more writes still delivers everything written before the close.
			for (int off = 0; off < payload.length; off += 65536)
			{
				os.write(payload, off, 65536);
			}
			server.close();
			reader.join(20000);
			assertArrayEquals(payload, got[0]);
			client.close();
			selector.signalClose();
		}
	}

	/**
	 * A driver whose buffer pool was resized (as a change to the network buffer size does) still
	 * writes: the pooled buffers of the new size come out empty and ready to fill.
	 */
	@Test(timeout = 30000)
	public void driverWritesThroughAResizedBufferPool() throws Exception
	{
		try (ServerSocketChannel ssc = ServerSocketChannel.open())
		{
			ssc.bind(new InetSocketAddress("127.0.0.1", 0));
			int port = ((InetSocketAddress) ssc.getLocalAddress()).getPort();
			fChannelDriver client = new fChannelDriver("127.0.0.1", port, null, new PlainChannelFactory());
			SelectorThread selector = new SelectorThread("test selector");
			fBufferManagement pool = fJDKHelper.getNewBufferManagement();
			pool.setBufferSize(4096);
			fChannelDriver server = new fChannelDriver(ssc.accept(), null, selector, pool, new PlainChannelFactory());

			byte[] payload = new byte[10000];
			for (int i = 0; i < payload.length; i++)
			{
				payload[i] = (byte) (i % 13);
			}
			server.getOutputStream().write(payload);
			server.getOutputStream().flush();
			assertArrayEquals(payload, readFully(client.getInputStream(), payload.length));
			client.close();
			server.close();
			selector.signalClose();
		}
	}
}
