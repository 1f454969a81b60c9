package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.drivers.configuration.fCustomHeader;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class fHTTPHeaderTest
{
	private static final String REQUEST = "POST /nirvana HTTP/1.1\r\n"
			+ "Connection-Type: Request nirvana_123abc\r\n"
			+ "Content-Length: 5\r\n"
			+ "User-Agent: JUnit\r\n"
			+ "\r\n"
			+ "hello";

	@Test
	public void requestHeaderIsParsedAndKeyedByItsCookie() throws Exception
	{
		fHTTPHeader header = new fHTTPHeader();
		assertTrue(header.readHeader(new ByteArrayInputStream(REQUEST.getBytes(StandardCharsets.US_ASCII))));
		assertEquals(fHTTPHeader.sConnectTypeRequest, header.getConnectionType());
		assertTrue(header.isNativeNirvana());
		assertEquals(fHTTPHeader.sHTTPVersion11, header.getVersion());
		assertEquals(5, header.ContentLength());
		assertEquals("hello", new String(header.getBuffer(), header.getBufferIndex(), 5, StandardCharsets.US_ASCII));

		// The session of a cookie is found again from the cookie the server generated.
		fHTTPHeader connect = new fHTTPHeader();
		connect.setCookie("nirvana_123abc".getBytes(StandardCharsets.US_ASCII));
		assertEquals(connect.getLongCookie(), header.getLongCookie());
		assertTrue(header.getLongCookie() != 0);
		assertEquals(0, new fHTTPHeader().getLongCookie());
	}

	/**
	 * A header with many lines arriving in two pieces (asynchronous accept) is scanned again from
	 * the start when the rest arrives.
	 */
	@Test
	public void headerArrivingInTwoPiecesIsParsed() throws Exception
	{
		StringBuilder sb = new StringBuilder("GET /?Connection-Type=Connect HTTP/1.1\r\n");
		for (int i = 0; i < 20; i++)
		{
			sb.append("X-Extra-").append(i).append(": value\r\n");
		}
		sb.append("User-Agent: JUnit\r\n\r\n");
		byte[] all = sb.toString().getBytes(StandardCharsets.US_ASCII);

		fHTTPHeader header = new fHTTPHeader();
		int half = all.length / 2;
		System.arraycopy(all, 0, header.getBuffer(), 0, half);
		header.setEndOfBuffer(half);
		assertFalse(header.processBufferFull());
		System.arraycopy(all, half, header.getBuffer(), half, all.length - half);
		header.setEndOfBuffer(all.length);
		assertTrue(header.processBufferFull());
		assertEquals(fHTTPHeader.sConnectTypeConnect, header.getConnectionType());
		assertEquals("value", header.getHashTable().get("X-Extra-19").toString().trim());
	}

	@Test
	public void customHeadersAreChosenByUserAgent()
	{
		fHTTPHeaderFactory factory = new fHTTPHeaderFactory(Arrays.asList(
				new fCustomHeader("X-All", "1", ""),
				new fCustomHeader("X-Fox", "2", "firefox, opera"),
				new fCustomHeader("X-None", "3", "msie")));
		assertEquals("X-All: 1\r\nX-Fox: 2\r\n", factory.getHeaders("Mozilla/5.0 Firefox/99"));
		assertEquals("X-All: 1\r\n", factory.getHeaders(null));
		assertNull(new fHTTPHeaderFactory(null).getHeaders("any"));
	}

	/**
	 * Frames written by the server's WebSocket stream are read back by the WebSocket input
	 * stream, whatever length encoding (7, 16 or 64 bit) each needs.
	 */
	@Test
	public void webSocketFramesRoundTrip() throws Exception
	{
		java.io.ByteArrayOutputStream wire = new java.io.ByteArrayOutputStream();
		fWebSocketOutputStream out = new fWebSocketOutputStream(wire);
		int[] sizes = { 10, 300, 70000 };
		for (int size : sizes)
		{
			byte[] b = new byte[size];
			Arrays.fill(b, (byte) ('a' + size % 7));
			out.write(b);
			out.flush();
		}
		final boolean[] closeSeen = new boolean[1];
		out.close();
		fWebSocketInputStream in = new fWebSocketInputStream(new ByteArrayInputStream(wire.toByteArray()), new fWebSocketProtocol()
		{
			public void closeReceived()
			{
				closeSeen[0] = true;
			}

			public void pingReceived()
			{
			}

			public void pongReceived()
			{
			}
		});
		for (int size : sizes)
		{
			assertEquals(size, in.available());
			byte[] got = new byte[size];
			int off = 0;
			while (off < size)
			{
				off += in.read(got, off, size - off);
			}
			byte[] expected = new byte[size];
			Arrays.fill(expected, (byte) ('a' + size % 7));
			assertTrue(Arrays.equals(expected, got));
		}
		assertEquals(0, in.available());
		assertTrue(closeSeen[0]);
	}

	/** A request may carry more header lines than the 30 markers the parser starts with. */
	@Test
	public void headerWithManyLinesIsRead() throws Exception
	{
		StringBuilder sb = new StringBuilder("GET /?Connection-Type=Connect HTTP/1.1\r\n");
		for (int i = 0; i < 40; i++)
		{
			sb.append("X-Extra-").append(i).append(": value").append(i).append("\r\n");
		}
		sb.append("Sec-WebSocket-Version: 13\r\n\r\n");
		fHTTPHeader header = new fHTTPHeader();
		assertTrue(header.readHeader(new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.US_ASCII))));
		assertEquals("value39", header.getHashTable().get("X-Extra-39").toString().trim());
		assertEquals(13, header.getWSVersion());
	}

	private static final fWebSocketProtocol NO_CONTROL = new fWebSocketProtocol()
	{
		public void closeReceived()
		{
		}

		public void pingReceived()
		{
		}

		public void pongReceived()
		{
		}
	};

	/** A masked client frame, as a browser sends it. */
	private static void maskedFrame(java.io.ByteArrayOutputStream wire, int opCode, String text)
	{
		byte[] payload = text.getBytes(StandardCharsets.US_ASCII);
		byte[] key = { 0x11, 0x22, 0x33, 0x44 };
		wire.write(0x80 | opCode);
		wire.write(0x80 | payload.length);
		wire.write(key, 0, 4);
		for (int i = 0; i < payload.length; i++)
		{
			wire.write(payload[i] ^ key[i % 4]);
		}
	}

	/**
	 * Masked frames from a browser are read one at a time with a buffer larger than the frame, a
	 * single-byte read waits for the next data frame and skips a ping with a payload whole, and
	 * pieces that do not line up with the masking key are unmasked right.
	 */
	@Test
	public void maskedWebSocketFramesAreReadFrameByFrame() throws Exception
	{
		java.io.ByteArrayOutputStream wire = new java.io.ByteArrayOutputStream();
		maskedFrame(wire, 1, "hello");
		maskedFrame(wire, 9, "ping");
		maskedFrame(wire, 1, "second frame");
		fWebSocketInputStream in = new fWebSocketInputStream(new ByteArrayInputStream(wire.toByteArray()), NO_CONTROL);

		byte[] big = new byte[64];
		assertEquals(5, in.available());
		assertEquals(5, in.read(big, 0, big.length));
		assertEquals("hello", new String(big, 0, 5, StandardCharsets.US_ASCII));

		assertEquals('s', in.read());
		assertEquals(4, in.read(big, 1, 4));
		assertEquals(7, in.read(big, 5, big.length - 5));
		big[0] = 's';
		assertEquals("second frame", new String(big, 0, 12, StandardCharsets.US_ASCII));
	}

	/** Version 0 messages each end at their 0xFF byte, an empty one included. */
	@Test
	public void version0MessagesEndAtTheirEndByte() throws Exception
	{
		byte[] wire = { 0, 'a', 'b', (byte) 0xFF, 0, (byte) 0xFF, 0, 'c', (byte) 0xFF };
		fWebsSocketInputStreamV0 in = new fWebsSocketInputStreamV0(new ByteArrayInputStream(wire));
		byte[] got = new byte[10];
		assertEquals(2, in.available());
		assertEquals(2, in.read(got, 0, got.length));
		assertEquals("ab", new String(got, 0, 2, StandardCharsets.US_ASCII));
		assertEquals(0, in.available());
		assertEquals(1, in.available());
		assertEquals(1, in.read(got, 0, got.length));
		assertEquals('c', got[0]);
	}
}
