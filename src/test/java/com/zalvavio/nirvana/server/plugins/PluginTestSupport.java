package com.zalvavio.nirvana.server.plugins;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Hashtable;

/**
 * Shared set-up of the plug-in tests: a data and server folder under a temp folder (the plug-in
 * manager keeps its plugins folder beside the data folder), and a driver with no connection behind
 * it for building request and response streams directly.
 */
final class PluginTestSupport
{
	private static File sRoot;

	private PluginTestSupport()
	{
	}

	/**
	 * Points DATADIR and SERVERDIR at a temp folder unless something set them already; returns the
	 * server folder
	 */
	static synchronized File environment() throws IOException
	{
		if (sRoot == null)
		{
			if (System.getProperty("DATADIR") == null)
			{
				// four levels under the temp folder: the plug-in manager looks for lib four folders above plugins/ext
				File root = new File(Files.createTempDirectory("s2plugins").toFile(), "server/realm");
				System.setProperty("SERVERDIR", root.getAbsolutePath());
				System.setProperty("DATADIR", new File(root, "data").getAbsolutePath());
			}
			sRoot = new File(System.getProperty("DATADIR")).getAbsoluteFile().getParentFile();
		}
		return sRoot;
	}

	/**
	 * A request stream for a request line and headers (the "Command" header holds the request line
	 * as the HTTP driver gives it) with the given body
	 */
	static nHTTPInputStream request(String aMethod, String aPath, Hashtable<String, String> aHeaders, byte[] aBody) throws IOException
	{
		Hashtable<String, String> headers = new Hashtable<String, String>(aHeaders);
		if (aBody.length > 0 && !headers.containsKey("Content-Length"))
			headers.put("Content-Length", "" + aBody.length);
		if (!headers.containsKey("Host"))
			headers.put("Host", "127.0.0.1:1");
		return new nHTTPInputStream(aMethod, "HTTP", "1.1", headers, aPath, new ByteArrayInputStream(aBody), "127.0.0.1", new TestDriver());
	}

	/**
	 * A driver with nothing behind it
	 */
	static class TestDriver extends fDriver
	{
		private final ByteArrayOutputStream myOut = new ByteArrayOutputStream();
		private int myTimeout;

		TestDriver()
		{
			super(null);
		}

		public InputStream getInputStream()
		{
			return new ByteArrayInputStream(new byte[0]);
		}

		public OutputStream getOutputStream()
		{
			return myOut;
		}

		public void setTimeout(int aTimeout)
		{
			myTimeout = aTimeout;
		}

		public int getTimeout()
		{
			return myTimeout;
		}

		public String getId()
		{
			return "test:1";
		}

		public String getLocalId()
		{
			return "test:0";
		}

		public int getLocalPort()
		{
			return 1;
		}

		public boolean supportAsyncReading()
		{
			return false;
		}

		public boolean supportAsyncWriting()
		{
			return false;
		}

		public fConnectionDetails getConnectionDetails()
		{
			return null;
		}

		public boolean isSecure()
		{
			return false;
		}
	}
}
