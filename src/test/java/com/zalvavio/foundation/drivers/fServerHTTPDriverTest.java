/*
 * Starts a real fServerHTTPDriver on a local port and checks that a plain HTTP request reaches the
 * status handler with its headers and gets the handler's answer back. It also feeds a chunked
 * request body to an fHTTPDSession split at every possible point between the parsed header buffer
 * and the stream, and checks the body arrives whole.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class fServerHTTPDriverTest
{
	@BeforeClass
	public static void setupEnvironment()
	{
		// Runs once before any test in this class.
		fJDKHelper.setupEnvironment();
	}

	/**
	 * A plain HTTP request (not the driver protocol) reaching an HTTP interface is parsed and
	 * handed, with its headers, to the status handler (the plug-ins), which answers on the driver.
	 */
	@Test(timeout = 30000)
	public void pluginRequestIsHandedToStatusHandler() throws Exception
	{
		int port;
		// Binding port 0 makes the system choose a free port. The probe closes it again so the
		// server can bind it.
		try (ServerSocket probe = new ServerSocket(0))
		{
			port = probe.getLocalPort();
		}
		// Carries the headers from the server's handler thread to the test thread; one request is
		// expected.
		final ArrayBlockingQueue<Hashtable> requests = new ArrayBlockingQueue<Hashtable>(1);
		// The accept handler does nothing: only the status-handler path is exercised.
		fServerHTTPDriver server = new fServerHTTPDriver(new fHTTPConfig("httptest", "127.0.0.1", port), new fAcceptHandler()
		{
			public void accept(fDriver d, fServerDriver s)
			{
			}
		});
		server.setStatusHandler(new fStatusHandler()
		{
			public void processRequest(Hashtable aHeaders, fDriver aDriver)
			{
				try
				{
					OutputStream os = aDriver.getOutputStream();
					// A complete response with Content-Length 2 for the body "ok".
					os.write("HTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes(StandardCharsets.US_ASCII));
					os.flush();
					// The headers are queued only after the response is written, so a non-null
					// poll also means the write succeeded.
					requests.add(aHeaders);
					// Closing the driver ends the stream that the client's readAllBytes is waiting
					// on.
					aDriver.close();
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
		});
		try (Socket client = new Socket("127.0.0.1", port))
		{
			client.getOutputStream().write("GET /status/page HTTP/1.0\r\nUser-Agent: JUnit\r\nX-Test: yes\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			client.getOutputStream().flush();
			String response = new String(client.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
			assertTrue(response, response.startsWith("HTTP/1.0 200 OK") && response.endsWith("ok"));
			// Waits up to ten seconds. Null means the handler never ran.
			Hashtable headers = requests.poll(10, TimeUnit.SECONDS);
			assertNotNull(headers);
			// The request line is stored under "Command". Values are trimmed because they may
			// carry surrounding whitespace.
			assertEquals("GET /status/page HTTP/1.0", headers.get("Command").toString().trim());
			assertEquals("yes", headers.get("X-Test").toString().trim());
		}
		finally
		{
			server.close();
		}
	}

	/** Gives the parser's protected readHeader to this test. */
	private static final class Header extends com.zalvavio.foundation.drivers.http.fHTTPHeader
	{
		boolean read(java.io.InputStream in) throws java.io.IOException
		{
			return readHeader(in);
		}
	}

	/**
	 * Parses a chunked POST header whose following bytes stay in the header buffer, pushes the
	 * rest from a stream into a session, then reads back everything the session holds.
	 */
	private static String pushChunked(String inHeaderBuffer, String onStream) throws Exception
	{
		Header header = new Header();
		// readHeader must report a complete header, and Transfer-Encoding: chunked must mark the
		// input as chunked.
		assertTrue(header.read(new java.io.ByteArrayInputStream(("POST /x HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n" + inHeaderBuffer).getBytes(StandardCharsets.US_ASCII))));
		assertTrue(header.isChunkedInput());
		fHTTPDSession session = new fHTTPDSession(new fLocalDriver("127.0.0.1", 1), null, null, 1, "127.0.0.1", null, null);
		session.pushData(new java.io.ByteArrayInputStream(onStream.getBytes(StandardCharsets.US_ASCII)), null, header);
		java.io.InputStream in = session.getInputStream();
		// available() sizes the read to everything the session holds, and the equality check rules
		// out a short read.
		byte[] got = new byte[in.available()];
		assertEquals(got.length, in.read(got, 0, got.length));
		return new String(got, StandardCharsets.US_ASCII);
	}

	/**
	 * A chunked request body reaches the session whole, whether its chunks are already in the
	 * header buffer or still on the stream, and split anywhere between the two.
	 */
	@Test
	public void chunkedBodyIsPushedWhole() throws Exception
	{
		// Chunk sizes are hex: 5 gives "hello", and 1a = 26 gives a space plus the 25 letters a to
		// y. The 0 chunk ends the body.
		String body = "5\r\nhello\r\n1a\r\n abcdefghijklmnopqrstuvwxy\r\n0\r\n\r\n";
		String expected = "hello abcdefghijklmnopqrstuvwxy";
		// Split 0 puts the whole body on the stream and the last split puts it all in the header
		// buffer. The splits in between fall inside sizes, data and line endings.
		for (int split = 0; split <= body.length(); split++)
		{
			assertEquals("split at " + split, expected, pushChunked(body.substring(0, split), body.substring(split)));
		}
	}
}
