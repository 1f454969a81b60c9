/*
 * Tests that fProxyConnectFactory opens a CONNECT tunnel through an HTTP proxy that first demands
 * Basic authentication. A fake proxy on a daemon thread takes two connections. It records each
 * request's header lines, answers 407 when the request has no Proxy-Authorization and otherwise
 * answers 200 followed by tunnel payload bytes. fAuthFactory's static user callback supplies the
 * credentials; clearCallback resets it after each test so it cannot reach other tests.
 */
package com.zalvavio.foundation.drivers.proxy;

import com.zalvavio.foundation.drivers.jdk.fProxyInfo;
import org.junit.After;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class fProxyConnectFactoryTest
{
	@After
	public void clearCallback()
	{
		fAuthFactory.setUserAuthenticationCallback(null);
	}

	/**
	 * A proxy that first demands credentials: the registered callback supplies them, the CONNECT
	 * is repeated with Basic authorization, and the returned socket carries the tunnel.
	 */
	@Test(timeout = 20000)
	public void tunnelIsOpenedAfterProxyAuthentication() throws Exception
	{
		// Synchronized because the proxy thread adds requests while the test thread reads them
		// afterwards.
		final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
		try (final ServerSocket proxy = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1")))
		{
			Thread t = new Thread(() ->
			{
				try
				{
					// Exactly two connections are served: the first is challenged and the retry is
					// admitted, after which the thread ends.
					for (int i = 0; i < 2; i++)
					{
						Socket s = proxy.accept();
						// ISO-8859-1 maps each byte to one char, so header text is read unchanged.
						BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
						StringBuilder req = new StringBuilder();
						String line;
						// Headers end at the first empty line; null means the client closed early.
						while ((line = r.readLine()) != null && line.length() != 0)
						{
							req.append(line).append('\n');
						}
						requests.add(req.toString());
						OutputStream os = s.getOutputStream();
						if (req.indexOf("Proxy-Authorization: Basic ") == -1)
						{
							os.write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"test\"\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
							// The connection is closed after the 407, so the authorized retry must
							// come on a new connection, which the second accept takes.
							s.close();
						}
						else
						{
							// The payload follows the header's blank line in the same write, so it
							// is read through the tunnel only if the factory consumes no more than
							// the response header.
							os.write("HTTP/1.1 200 Connection established\r\n\r\ntunnel".getBytes(StandardCharsets.ISO_8859_1));
							os.flush();
							s.close();
						}
					}
				}
				catch (Exception e)
				{
				}
			});
			// Daemon, so a proxy thread still blocked in accept cannot keep the JVM running.
			t.setDaemon(true);
			t.start();
			final String[] challenge = new String[1];
			// The callback receives the Proxy-Authenticate value and returns user and password
			// joined by a colon.
			fAuthFactory.setUserAuthenticationCallback(realm ->
			{
				challenge[0] = realm;
				return "user:secret";
			});

			Socket tunnel = fProxyConnectFactory.getProxySocket(new fProxyInfo("127.0.0.1", proxy.getLocalPort()), new URL("https://realm.example:9443"));
			byte[] b = tunnel.getInputStream().readNBytes(6);
			assertEquals("tunnel", new String(b, StandardCharsets.ISO_8859_1));
			tunnel.close();

			assertEquals("Basic realm=\"test\"", challenge[0]);
			// Two requests, the challenged one and the authorized retry; the first names the
			// target host and port in its CONNECT line.
			assertEquals(2, requests.size());
			assertTrue(requests.get(0).startsWith("CONNECT realm.example:9443 HTTP/1.1"));
			// The expected token is the Base64 of the UTF-8 credential string, as the Basic scheme
			// requires.
			String basic = Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
			assertTrue(requests.get(1).contains("Proxy-Authorization: Basic " + basic));
		}
	}
}
