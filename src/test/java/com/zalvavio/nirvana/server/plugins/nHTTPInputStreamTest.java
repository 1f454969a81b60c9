/*
 * Builds POST request streams over in-memory bodies and reads them back byte by byte. The tests
 * check that Content-Length and Transfer-Encoding headers are honoured when written in lower case,
 * and that getAuthType returns the Authorization scheme. open adds a Host header and a test
 * driver, and body drains a stream to its end.
 */
package com.zalvavio.nirvana.server.plugins;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import static org.junit.Assert.assertEquals;

/**
 * How a plug-in request stream reads its headers and body.
 */
public class nHTTPInputStreamTest
{
	private static nHTTPInputStream open(Hashtable<String, String> aHeaders, String aBody) throws Exception
	{
		// This puts a Host header into the caller's own table before the stream is built.
		aHeaders.put("Host", "127.0.0.1:1");
		return new nHTTPInputStream("POST", "HTTP", "1.1", aHeaders, "/x", new ByteArrayInputStream(aBody.getBytes(StandardCharsets.ISO_8859_1)), "127.0.0.1", new PluginTestSupport.TestDriver());
	}

	private static String body(nHTTPInputStream aIn) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b;
		// read must return -1 once the declared length or the last chunk is reached.
		while ((b = aIn.read()) != -1)
			out.write(b);
		return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void lowerCaseContentLengthKeepsTheBody() throws Exception
	{
		Hashtable<String, String> headers = new Hashtable<String, String>();
		// The header name is in lower case, so the body length must be found regardless of the
		// name's case.
		headers.put("content-length", "5");
		assertEquals("hello", body(open(headers, "hello")));
	}

	@Test
	public void lowerCaseChunkedBodyIsDecoded() throws Exception
	{
		Hashtable<String, String> headers = new Hashtable<String, String>();
		headers.put("transfer-encoding", "chunked");
		// The body is one 5-byte chunk holding "hello", then the zero-size last chunk and an empty
		// trailer; only the chunk data may come out.
		assertEquals("hello", body(open(headers, "5\r\nhello\r\n0\r\n\r\n")));
	}

	@Test
	public void authTypeIsTheSchemeName() throws Exception
	{
		Hashtable<String, String> headers = new Hashtable<String, String>();
		// Only the scheme word before the space is expected, without the credentials.
		headers.put("Authorization", "Basic dTpw");
		assertEquals("Basic", open(headers, "").getAuthType());
	}
}
