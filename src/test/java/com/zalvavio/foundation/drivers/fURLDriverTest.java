package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.security.fClientLoginContext;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.zalvavio.foundation.drivers.DriverTestSupport.readFully;

public class fURLDriverTest
{
	@BeforeClass
	public static void setupEnvironment()
	{
		fJDKHelper.setupEnvironment();
	}

	/**
	 * A client session over nhp: the HTTP client driver connects to an HTTP interface, logs in,
	 * the server hands the session to its accept handler, and bytes flow both ways (requests up,
	 * the streamed control response down).
	 */
	@Test(timeout = 60000)
	public void nhpSessionLogsInAndExchangesData() throws Exception
	{
		int port;
		try (ServerSocket probe = new ServerSocket(0))
		{
			port = probe.getLocalPort();
		}
		final ArrayBlockingQueue<fDriver> accepted = new ArrayBlockingQueue<fDriver>(1);
		fServerHTTPDriver server = new fServerHTTPDriver(new fHTTPConfig("nhptest", "127.0.0.1", port), new fAcceptHandler()
		{
			public void accept(fDriver d, fServerDriver s)
			{
				accepted.add(d);
			}
		});
		try
		{
			fURLDriver client = new fURLDriver("127.0.0.1", port, null, fClientLoginContext.getInstance("nhp", "tester"), false);
			client.open();
			fDriver session = accepted.poll(20, TimeUnit.SECONDS);
			assertNotNull(session);
			assertTrue(session instanceof fHTTPDSession);

			client.getOutputStream().write(new byte[] { 1, 2, 3 });
			client.getOutputStream().flush();
			assertArrayEquals(new byte[] { 1, 2, 3 }, readFully(session.getInputStream(), 3));
			session.getOutputStream().write(new byte[] { 4, 5 });
			session.getOutputStream().flush();
			assertArrayEquals(new byte[] { 4, 5 }, readFully(client.getInputStream(), 2));
			client.close();
		}
		finally
		{
			server.close();
		}
	}

	/**
	 * An nhp URL with an explicit port and a context path: the driver built from the parsed
	 * details, as the driver factory builds it, requests a path below "/ctx".
	 */
	@Test(timeout = 60000)
	public void nhpUrlWithPortKeepsContextPathInRequest() throws Exception
	{
		try (final ServerSocket raw = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
		{
			final ArrayBlockingQueue<String> lines = new ArrayBlockingQueue<String>(1);
			new Thread()
			{
				public void run()
				{
					while (true)
					{
						try (java.net.Socket s = raw.accept())
						{
							lines.offer(new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream(), "ISO-8859-1")).readLine());
							s.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
						}
						catch (Exception e)
						{
							return;
						}
					}
				}
			}.start();
			fConnectionDetails details = new fConnectionDetails("nhp://127.0.0.1:" + raw.getLocalPort() + "/ctx");
			try
			{
				new fURLDriver(details.getHost(), details.getPort(), details.getFile(), fClientLoginContext.getInstance("nhp", "tester"), false).close();
			}
			catch (Exception expected)
			{
			}
			String line = lines.poll(20, TimeUnit.SECONDS);
			assertTrue(line, line.split(" ")[1].startsWith("/ctx/"));
		}
	}
}
