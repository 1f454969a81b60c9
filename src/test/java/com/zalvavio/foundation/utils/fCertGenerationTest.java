/*
 * Runs fCertGeneration's main in a child JVM inside a temporary folder and checks the JKS
 * keystores it writes there. The server, client and trust stores must open with the given password
 * and hold the expected entries. They must also carry a real TLS exchange on loopback, where the
 * client trusts only the CA store and checks the host name as HTTPS does. Each test calls generate
 * first and then opens the produced files with load.
 */
package com.zalvavio.foundation.utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class fCertGenerationTest
{
	@Rule
	public TemporaryFolder myFolder = new TemporaryFolder();

	/**
	 * The demo keystores are written to the working directory, so main runs in a child JVM
	 * started in the temp folder, with this JVM's class path and options.
	 */
	private File generate(String... args) throws Exception
	{
		File dir = myFolder.newFolder();
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		// Copies this JVM's own startup options, so the child runs under the same settings as the
		// test.
		cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(fCertGeneration.class.getName());
		for (String a : args)
			cmd.add(a);
		// Output and errors are merged into out.log inside the folder, so the child writes to no
		// unread pipe and its log sits next to the keystores.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.log")).start();
		// A child still running after 120 seconds fails the test instead of hanging it, and the
		// exit status must then be 0.
		assertTrue("generator did not finish", p.waitFor(120, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		return dir;
	}

	private static KeyStore load(File aFile, String aPassword) throws Exception
	{
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(aFile))
		{
			ks.load(in, aPassword.toCharArray());
		}
		return ks;
	}

	@Test
	public void demoKeystoresServeTlsToAClientTrustingTheCaStore() throws Exception
	{
		File dir = generate("secret");
		KeyStore server = load(new File(dir, "server.jks"), "secret");
		KeyStore client = load(new File(dir, "client.jks"), "secret");
		KeyStore trust = load(new File(dir, "nirvanacacerts.jks"), "secret");
		assertEquals(1, server.size());
		assertEquals(1, client.size());
		assertEquals(2, trust.size());
		assertTrue(client.isKeyEntry("Nirvana Client"));

		// The default host "localhost,127.0.0.1" names the entry and gives CN=localhost with
		// 127.0.0.1 as an alternative name
		X509Certificate cert = (X509Certificate) server.getCertificate("localhost,127.0.0.1");
		assertTrue(cert.getSubjectX500Principal().getName().startsWith("CN=localhost,"));
		// In a subject alternative name, type 7 marks an IP address entry, so the only alternative
		// name is the IP 127.0.0.1.
		assertEquals("[[7, 127.0.0.1]]", String.valueOf(cert.getSubjectAlternativeNames()));

		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(server, "secret".toCharArray());
		SSLContext serverCtx = SSLContext.getInstance("TLS");
		// The server context gets key managers only. By default it does not ask the client for a
		// certificate, so it needs no trust managers.
		serverCtx.init(kmf.getKeyManagers(), null, null);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext clientCtx = SSLContext.getInstance("TLS");
		clientCtx.init(null, tmf.getTrustManagers(), null);

		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		// Port 0 picks a free port, and a backlog of 1 covers the single connection. Binding to
		// loopback keeps the socket off other interfaces.
		try (SSLServerSocket ss = (SSLServerSocket) serverCtx.getServerSocketFactory().createServerSocket(0, 1, loopback))
		{
			Thread acceptor = new Thread(() -> {
				try (SSLSocket s = (SSLSocket) ss.accept())
				{
					OutputStream out = s.getOutputStream();
					// Echoes the first byte plus one, so the client's 41 comes back as 42. Reading
					// that byte first requires the handshake to have completed.
					out.write(s.getInputStream().read() + 1);
					out.flush();
				}
				catch (Exception e)
				{
					// the client side reports the failure
				}
			});
			acceptor.start();
			try (SSLSocket s = (SSLSocket) clientCtx.getSocketFactory().createSocket(loopback, ss.getLocalPort()))
			{
				// Checks the server certificate names 127.0.0.1, as an HTTPS client would
				SSLParameters params = s.getSSLParameters();
				params.setEndpointIdentificationAlgorithm("HTTPS");
				s.setSSLParameters(params);
				// A 30 second read timeout turns a stalled handshake into a failure instead of a
				// hang.
				s.setSoTimeout(30000);
				s.getOutputStream().write(41);
				s.getOutputStream().flush();
				assertEquals(42, s.getInputStream().read());
			}
			// Gives the acceptor up to 10 seconds to finish writing and close its socket before
			// the server socket is closed.
			acceptor.join(10000);
		}
	}

	/**
	 * With a host after the password, as the usage text shows, the keystores still take the
	 * given password.
	 */
	@Test
	public void passwordIsUsedWhenAHostFollows() throws Exception
	{
		File dir = generate("secret", "localhost");
		// KeyStore.load fails on a wrong password, so this load succeeds only if the host was not
		// taken as the password.
		assertEquals(1, load(new File(dir, "server.jks"), "secret").size());
	}
}
