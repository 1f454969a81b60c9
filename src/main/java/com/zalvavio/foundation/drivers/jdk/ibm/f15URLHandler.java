/*
 * Wraps an inherited URL connection so that connecting and obtaining its output stream both run
 * inside AccessController privileged blocks. connect hands this object to doPrivileged. Its run
 * method applies any proxy credentials, connects and fetches the input stream.
 * OutputStreamAllocation does the same for the output stream and caches it in the shared myOs
 * field. Both actions return a caught IOException instead of throwing it, and the caller rethrows
 * it. For https URLs, Content-Length request headers are dropped.
 */
package com.zalvavio.foundation.drivers.jdk.ibm;

import com.zalvavio.foundation.drivers.jdk.URLHandler.fDefaultSunURLHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.net.ssl.SSLSocketFactory;

/**
 * A URLHandler that connects and allocates its output stream inside privileged blocks.
 *
 */
public class f15URLHandler extends fDefaultSunURLHandler implements PrivilegedAction
{
	/**
	 * Fixed at construction from the URL protocol, compared case-insensitively, and read on every
	 * setRequestProperty call.
	 */
	private boolean isSSL = false;

	public f15URLHandler(final URL aURL, final SSLSocketFactory aFactory) throws IOException
	{
		super(aURL, aFactory);
		if (aURL.getProtocol().equalsIgnoreCase("https"))
		{
			isSSL = true;
		}
	}

	@Override
	public void connect() throws IOException
	{
		Object response = AccessController.doPrivileged(this);
		// A non-null result is the failure captured by run: an IOException is rethrown as is, and
		// any other object is wrapped in a new IOException.
		if (response != null)
		{
			if (response instanceof IOException)
			{
				throw (IOException) response;
			}
			else
			{
				throw new IOException("Unknown response from provider : " + response.getClass().toString());
			}

		}
	}

	public Object run()
	{
		// Set before con.connect because request properties can't be added once the connection is
		// open; it goes through this class's override, so the https filtering still applies.
		if (myProxyAuth != null)
		{
			setRequestProperty("Proxy-Authorization", myProxyAuth);
		}
		try
		{
			con.connect();
			// Fetching the input stream here makes that step run inside the same privileged block
			// as the connect.
			getInputStream();
		}
		catch (IOException ioe)
		{
			return ioe;
		}

		return null;
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		Object response = AccessController.doPrivileged(new OutputStreamAllocation());
		if (response != null)
		{
			if (response instanceof IOException)
			{
				throw (IOException) response;
			}
			else
			{
				throw new IOException("Unknown response from provider : " + response.getClass().toString());
			}
		}
		return myOs;
	}

	/**
	 * For SSL connections the Content-Length header is skipped; all other headers are passed on.
	 *
	 */
	@Override
	public void setRequestProperty(String key, String value)
	{
		if (isSSL)
		{
			if (key.equalsIgnoreCase("Content-Length") == false)
			{
				super.setRequestProperty(key, value);
			}
		}
		else
		{
			super.setRequestProperty(key, value);
		}
	}

	public class OutputStreamAllocation implements PrivilegedAction
	{
		public OutputStreamAllocation()
		{
			super();
		}

		public Object run()
		{
			try
			{
				// Only the first call obtains a stream from con; later calls leave the cached myOs
				// untouched, and getOutputStream returns it.
				if (myOs == null)
				{
					myOs = con.getOutputStream();
				}
			}
			catch (IOException ioe)
			{
				return ioe;
			}
			return null;
		}

	}

}
