/*
 * Tests the server end of the SSL NIO channel driver against a JDK SSLSocket client over loopback.
 * Each test builds a TLSv1.2 context from a key pair that keytool generates into a temporary
 * PKCS12 store. That store is used as both key and trust material, so each end trusts the other's
 * single self-signed certificate. The server driver wraps the channel accepted from a bound
 * ServerSocketChannel, gets its SSLChannel from serverFactory and is driven by its own
 * SSLSelectorThread. Each test closes both ends and then signals that thread to close.
 */
package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.drivers.fNIOManager;
import com.zalvavio.foundation.drivers.nio.handlers.ChannelFactory;
import com.zalvavio.foundation.drivers.nio.ssl.SSLChannel;
import com.zalvavio.foundation.drivers.nio.ssl.SSLSelectorThread;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zalvavio.foundation.drivers.DriverTestSupport.readFully;

public class fSSLChannelDriverTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Both ends of a test share the returned context, so the one generated certificate serves as
	 * the server's identity and as the client's trust anchor.
	 */
	private SSLContext context() throws Exception
	{
		File ks = new File(tmp.getRoot(), "test.p12");
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		// keytool runs as a child process from the running JDK's bin directory, and the key is
		// issued for CN=localhost.
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "test", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(),
				"-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
		// The merged output is drained before waitFor so keytool cannot block on a full pipe; a
		// non-zero exit fails the test before the store is loaded.
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks))
		{
			store.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "changeit".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The trust managers come from the same store as the key managers, which is what lets the
		// client accept the server's self-signed certificate.
		tmf.init(store);
		// Pinning the protocol here is what the assertion on the session protocol later checks.
		SSLContext ctx = SSLContext.getInstance("TLSv1.2");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return ctx;
	}

	/**
	 * The server end of an SSL NIO driver completes the handshake on its selector thread with a
	 * JDK SSL client, then carries bytes both ways.
	 */
	@Test(timeout = 60000)
	public void sslChannelDriverHandshakesAndExchangesData() throws Exception
	{
		final SSLContext ctx = context();
		try (ServerSocketChannel ssc = ServerSocketChannel.open())
		{
			// Port 0 lets the system pick a free port, which is read back for the client.
			ssc.bind(new InetSocketAddress("127.0.0.1", 0));
			int port = ((InetSocketAddress) ssc.getLocalAddress()).getPort();
			// Only the TCP connection is made here, and it waits in the backlog until accept
			// below; the TLS handshake starts later.
			SSLSocket client = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", port);
			client.setSoTimeout(20000);
			SSLSelectorThread selector = new SSLSelectorThread("test ssl selector");
			fSSLChannelDriver server = new fSSLChannelDriver(ssc.accept(), null, selector, fNIOManager.getBufferManager()[0], serverFactory(ctx));
			// startHandshake blocks until the handshake ends, which needs the server's selector
			// thread to drive its engine, so isSecure must already be true afterwards.
			client.startHandshake();
			assertTrue(server.isSecure());

			client.getOutputStream().write("hello over tls".getBytes());
			client.getOutputStream().flush();
			// 14 is the byte length of the string sent.
			assertEquals("hello over tls", new String(readFully(server.getInputStream(), 14)));
			assertEquals("TLSv1.2", server.getSSLSession().getProtocol());

			// 20000 bytes is more than the 16384 plaintext bytes one TLS record can carry, so the
			// reply must be split over several records and put back together in order.
			byte[] reply = new byte[20000];
			for (int i = 0; i < reply.length; i++)
			{
				// Values repeat every 251 bytes, so a lost, repeated or shifted segment changes
				// the comparison.
				reply[i] = (byte) (i % 251);
			}
			server.getOutputStream().write(reply);
			server.getOutputStream().flush();
			assertArrayEquals(reply, readFully(client.getInputStream(), reply.length));
			client.close();
			server.close();
			selector.signalClose();
		}
	}

	/** Server-side SSL channels over the given context */
	private static ChannelFactory serverFactory(final SSLContext ctx)
	{
		// A new server-mode engine is made for each channel, because an SSLEngine serves only one
		// connection.
		return (ch, sel, listener) ->
		{
			SSLEngine engine = ctx.createSSLEngine();
			engine.setUseClientMode(false);
			return new SSLChannel(sel, ch, listener, engine);
		};
	}

	/**
	 * Closing the server end sends the TLS close alert before the socket closes: the next record
	 * the peer receives is an alert (content type 21), not a bare end of stream.
	 */
	@Test(timeout = 60000)
	public void sslChannelDriverSendsCloseAlertOnClose() throws Exception
	{
		final SSLContext ctx = context();
		try (ServerSocketChannel ssc = ServerSocketChannel.open())
		{
			ssc.bind(new InetSocketAddress("127.0.0.1", 0));
			int port = ((InetSocketAddress) ssc.getLocalAddress()).getPort();
			// The raw socket is kept so the test can later read the bytes on the wire that the
			// SSLSocket would otherwise consume itself.
			Socket raw = new Socket("127.0.0.1", port);
			raw.setSoTimeout(20000);
			// The SSL socket is layered over the connected raw socket; false means closing the SSL
			// socket does not close the raw one.
			SSLSocket client = (SSLSocket) ctx.getSocketFactory().createSocket(raw, "127.0.0.1", port, false);
			SSLSelectorThread selector = new SSLSelectorThread("test ssl close selector");
			fSSLChannelDriver server = new fSSLChannelDriver(ssc.accept(), null, selector, fNIOManager.getBufferManager()[0], serverFactory(ctx));
			client.startHandshake();
			// One byte is carried each way before the close so the session is shown working before
			// the alert is checked.
			client.getOutputStream().write(7);
			client.getOutputStream().flush();
			assertEquals(7, readFully(server.getInputStream(), 1)[0]);

			server.close();
			// Reading from the raw stream gives the first byte of the next record's header, which
			// is its content type.
			assertEquals(21, raw.getInputStream().read());
			raw.close();
			selector.signalClose();
		}
	}
}
