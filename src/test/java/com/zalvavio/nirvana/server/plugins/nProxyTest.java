/*
 * Starts a JDK HttpServer on a free local port as the upstream and sends GET requests through a
 * proxy plug-in mounted at /proxy/, then checks the raw bytes the plug-in writes back. /app/moved
 * answers with a 302, a relative Location and two cookies. /app/page answers with gzip-compressed
 * HTML and a cookie. The tests expect the proxy to put the mount in front of redirect targets,
 * cookie paths and links inside the decompressed page, and to send the page compressed again.
 */
package com.zalvavio.nirvana.server.plugins;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The proxy plug-in passing a request to an upstream server on 127.0.0.1 and its answer back.
 */
public class nProxyTest
{
	private static HttpServer sUpstream;

	@BeforeClass
	public static void upstream() throws Exception
	{
		PluginTestSupport.environment();
		// Port 0 lets the system choose a free port, which get reads back from the server address.
		sUpstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		sUpstream.createContext("/app/moved", exchange ->
		{
			exchange.getResponseHeaders().set("Location", "/app/next");
			exchange.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/app");
			exchange.getResponseHeaders().add("Set-Cookie", "lang=en");
			// A length of -1 tells the JDK server there is no response body.
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		sUpstream.createContext("/app/page", exchange ->
		{
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(zipped);
			gz.write("<a href=\"/x.html\">x</a>".getBytes(StandardCharsets.US_ASCII));
			// Closing the gzip stream writes its trailer, so the buffer holds the complete
			// compressed body before its size is taken.
			gz.close();
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.getResponseHeaders().set("content-encoding", "gzip");
			exchange.getResponseHeaders().set("Set-Cookie", "id=7; Max-Age=60; Path=/");
			// The declared length is the compressed size, not the size of the HTML.
			exchange.sendResponseHeaders(200, zipped.size());
			exchange.getResponseBody().write(zipped.toByteArray());
			exchange.close();
		});
		sUpstream.start();
	}

	@AfterClass
	public static void stop()
	{
		sUpstream.stop(0);
	}

	private static String get(String aPath, ByteArrayOutputStream aWire) throws Exception
	{
		Hashtable<String, String> config = new Hashtable<String, String>();
		config.put("HostName", "127.0.0.1");
		// The proxy is configured with the upstream's host and the port the system chose.
		config.put("Port", "" + sUpstream.getAddress().getPort());
		nProxy proxy = new nProxy();
		proxy.init(config);
		// The mount is the prefix the proxy is expected to add to rewritten paths.
		proxy.setMount("/proxy/");
		nHTTPOutputStream out = new nHTTPOutputStream(aWire, new Hashtable(), false, null);
		// The proxy gets the path below the mount, while the request stream carries the full
		// /proxy path.
		proxy.doGet(aPath, PluginTestSupport.request("GET", "/proxy" + aPath, new Hashtable<String, String>(), new byte[0]), out);
		out.flush();
		return aWire.toString("ISO-8859-1");
	}

	@Test
	public void relativeRedirectKeepsItsWholePath() throws Exception
	{
		String sent = get("/app/moved", new ByteArrayOutputStream());
		// Only the end of the Location value is checked, so a scheme and host may come before
		// /proxy/app/next.
		assertTrue(sent, sent.contains("\r\nLocation: ") && sent.contains("/proxy/app/next\r\n"));
	}

	@Test
	public void redirectPassesItsCookiesOn() throws Exception
	{
		String sent = get("/app/moved", new ByteArrayOutputStream());
		// Path=/app is expected to become /proxy/app, and the cookie without a Path is expected to
		// pass unchanged.
		assertTrue(sent, sent.contains("\r\nSet-Cookie: sid=42; Path=/proxy/app\r\n") && sent.contains("\r\nSet-Cookie: lang=en\r\n"));
	}

	@Test
	public void gzippedTextIsRewrittenAndCookieKeepsItsAttributes() throws Exception
	{
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		String sent = get("/app/page", wire);
		// the proxy ends the lines it passes on with the platform's line separator
		assertTrue(sent, sent.contains("\nSet-Cookie: id=7; Max-Age=60; Path=/proxy/\n"));
		byte[] all = wire.toByteArray();
		// The headers end at the first "\n\n", and the body starts 2 chars after it. ISO-8859-1
		// maps each byte to one char, so this index is also the byte offset into the raw bytes.
		int body = sent.indexOf("\n\n") + 2;
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(all, body, all.length - body));
		// After decompression, the link /x.html is expected to carry the mount prefix.
		assertEquals("<a href=\"/proxy/x.html\">x</a>", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
	}
}
