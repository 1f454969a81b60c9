/*
 * Starts a local HTTP server that acts out a Digest login for user bob with password pw, then
 * checks that fHTTPAuthentication with DIGEST logs in against it. The server replies 401 with a
 * challenge until a request carries the matching response, and then replies 200 with a cookie and
 * user headers. md5 produces the lowercase hex digests that the expected response is built from.
 */
package com.zalvavio.foundation.utils;

import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class fHTTPAuthenticationTest
{
	/** DIGEST answers the server's Digest challenge and logs in. */
	@Test
	public void digestLoginAnswersDigestChallenge() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/login", (HttpExchange ex) -> {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			Map<String, String> p = new HashMap<>();
			if (auth != null && auth.startsWith("Digest "))
			{
				// Collects each key=value pair after the "Digest " prefix, quoted or not. A value
				// stops at a comma or a quote.
				Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(auth.substring(7));
				while (m.find())
				{
					p.put(m.group(1), m.group(2));
				}
			}
			String ha1 = md5("bob:test:pw");
			String ha2 = md5("GET:" + p.get("uri"));
			// Uses the qop=auth form: the MD5 of HA1, the nonce abc, nc, cnonce, auth and HA2,
			// joined by colons. HA1 covers user, realm test and password; HA2 covers method and
			// uri.
			String expected = md5(ha1 + ":abc:" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2);
			if ("bob".equals(p.get("username")) && expected.equals(p.get("response")))
			{
				ex.getResponseHeaders().add("Set-Cookie", "AUTHUSER=bob");
				ex.getResponseHeaders().add("userDesc", "Bob");
				ex.getResponseHeaders().add("userPerms", "{1}");
				ex.getResponseHeaders().add("groupName", "g");
				ex.getResponseHeaders().add("groupDesc", "d");
				ex.getResponseHeaders().add("groupId", "1");
				ex.getResponseHeaders().add("homeId", "h");
				// A length of -1 sends the response with no body.
				ex.sendResponseHeaders(200, -1);
			}
			else
			{
				ex.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"test\", nonce=\"abc\", qop=\"auth\", algorithm=MD5");
				ex.sendResponseHeaders(401, -1);
			}
			ex.close();
		});
		server.start();
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/login";
			assertTrue(new fHTTPAuthentication(url, "bob", "pw", fHTTPAuthentication.DIGEST).isValid());
		}
		finally
		{
			server.stop(0);
		}
	}

	private static String md5(String s)
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
			{
				// %02x writes every byte, negative ones included, as two lowercase hex digits.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
