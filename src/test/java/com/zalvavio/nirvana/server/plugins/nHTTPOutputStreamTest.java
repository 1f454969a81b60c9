/*
 * Drives an HTTP output stream over an in-memory buffer and checks what it sends: the status line,
 * headers, Content-Length, body and the handling of HEAD. setContentLength makes the stream hold
 * the body until flush so its byte count can go into the header. Without it, the stream marks the
 * end by closing the connection. The tests also expect body bytes beyond a declared or implied
 * length to be dropped, and header names to match regardless of case.
 */
package com.zalvavio.nirvana.server.plugins;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * How a plug-in response is framed on the connection: status line, headers, body and its length.
 */
public class nHTTPOutputStreamTest
{
	/**
	 * JUnit 4 makes a new test instance for each test method, so each test starts with an empty
	 * buffer.
	 */
	private final ByteArrayOutputStream myWire = new ByteArrayOutputStream();

	private nHTTPOutputStream open(boolean aHead)
	{
		// aHead true marks an answer to HEAD, which carries headers but no body.
		return new nHTTPOutputStream(myWire, new Hashtable<String, String>(), aHead, null);
	}

	private String wire()
	{
		return new String(myWire.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void bufferedBodyGoesOutWithItsLength() throws Exception
	{
		nHTTPOutputStream out = open(false);
		// The length is to be worked out, so write keeps the body in memory instead of sending it.
		out.setContentLength();
		out.setHeader("Content-Type", "text/plain");
		out.write("hello");
		assertEquals("nothing goes out before the flush", 0, myWire.size());
		out.flush();
		String sent = wire();
		assertTrue(sent, sent.startsWith("HTTP/1.0 200 OK\r\n"));
		// 5 is the byte count of "hello".
		assertTrue(sent, sent.contains("\r\nContent-Length: 5\r\n"));
		assertTrue(sent, sent.contains("\r\nContent-Type: text/plain\r\n"));
		assertTrue(sent, sent.endsWith("\r\n\r\nhello"));
		// getLength reports the body bytes written, here 5.
		assertEquals(5, out.getLength());
	}

	@Test
	public void headAnswerHasTheLengthButNoBody() throws Exception
	{
		nHTTPOutputStream out = open(true);
		// The length is still counted from the written body, 5 bytes, even though a HEAD answer
		// sends none of it.
		out.setContentLength();
		out.write("hello");
		out.flush();
		String sent = wire();
		assertTrue(sent, sent.contains("\r\nContent-Length: 5\r\n"));
		assertTrue(sent, sent.endsWith("\r\n\r\n"));
	}

	@Test
	public void bufferStreamHoldsFlushesUntilFinalised() throws Exception
	{
		nHTTPOutputStream out = open(false);
		out.setContentLength();
		// bufferStream holds the output through flush calls until finaliseRequest.
		out.bufferStream();
		out.write("ab");
		out.flush();
		assertEquals(0, myWire.size());
		out.write("cd");
		// finaliseRequest sends the headers with the full length, 2 + 2 = 4, then "abcd".
		out.finaliseRequest();
		String sent = wire();
		assertTrue(sent, sent.contains("\r\nContent-Length: 4\r\n"));
		assertTrue(sent, sent.endsWith("\r\n\r\nabcd"));
	}

	@Test
	public void unknownLengthEndsTheConnection() throws Exception
	{
		nHTTPOutputStream out = open(false);
		// No setContentLength here, so the length is unknown when the headers go out.
		out.write("partial");
		// The flush sends the headers with Connection: close and no Content-Length, then
		// "partial".
		out.flush();
		out.write(" rest");
		// " rest" is read back with no second flush, so writes after the first flush are expected
		// to go straight to the wire.
		String sent = wire();
		assertTrue(sent, sent.contains("\r\nConnection: close\r\n"));
		assertFalse(sent, sent.contains("Content-Length"));
		assertTrue(sent, sent.endsWith("partial rest"));
	}

	@Test
	public void bodyBeyondTheSentLengthIsDropped() throws Exception
	{
		// an authenticator answers 401 with no body, then an error page is written after it
		nHTTPOutputStream out = open(false);
		out.setStatusCode(401);
		out.setHeader("Content-Length", "0");
		// The flush sends the headers declaring a 0-byte body, so the error page written next is
		// expected not to appear.
		out.flush();
		out.write("<html>error</html>");
		out.flush();
		String sent = wire();
		assertTrue(sent, sent.startsWith("HTTP/1.0 401 Unauthorized\r\n"));
		assertTrue(sent, sent.endsWith("\r\n\r\n"));

		// The buffer is cleared so the 204 case can be checked on its own.
		myWire.reset();
		nHTTPOutputStream noContent = open(false);
		// A 204 answer carries no body, so "ignored" is expected to be dropped even without a
		// Content-Length header.
		noContent.setStatusCode(204);
		noContent.write("ignored");
		noContent.flush();
		assertTrue(wire(), wire().endsWith("\r\n\r\n"));
	}

	@Test
	public void workedOutLengthReplacesAStaleOne() throws Exception
	{
		nHTTPOutputStream out = open(false);
		out.setContentLength();
		// setContentLength came first, so the stale value 0 is expected to be replaced by the real
		// length of "page", 4.
		out.setHeader("Content-Length", "0");
		out.write("page");
		out.flush();
		assertTrue(wire(), wire().contains("\r\nContent-Length: 4\r\n"));
		assertTrue(wire(), wire().endsWith("page"));
	}

	@Test
	public void headersAreCaseInsensitiveAndCookiesAreListed() throws Exception
	{
		nHTTPOutputStream out = open(false);
		out.setHeader("content-type", "text/html");
		out.setHeader("Content-Type", "text/xml");
		// The second setHeader replaced the first despite the different case, and the upper-case
		// lookup finds it.
		assertEquals("text/xml", out.getHeader("CONTENT-TYPE"));
		Cookie c = new Cookie("AUTHUSER", "bob");
		c.setPath("/files/");
		// The cookie is expected to go out as a Set-Cookie header with name=value and its Path
		// attribute.
		out.addCookie(c);
		// Removal also matches the name regardless of case.
		out.removeHeader("CONTENT-type");
		out.flush();
		String sent = wire();
		assertFalse(sent, sent.toLowerCase().contains("content-type"));
		assertTrue(sent, sent.contains("\r\nSet-Cookie: AUTHUSER=bob; Path=/files/\r\n"));
		assertEquals("Not Found", nHTTPOutputStream.getStringValue(404));
	}
}
