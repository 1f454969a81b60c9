/*
 * Runs connect and output-stream opening inside AccessController.doPrivileged.
 * PrivilegedAction.run cannot throw checked exceptions, so each action returns any IOException as
 * its result and the caller rethrows it; a null result means success. For https URLs,
 * Content-Length request properties are dropped before they reach the parent.
 */
package com.zalvavio.foundation.drivers.jdk.v1_5;

import com.zalvavio.foundation.drivers.jdk.URLHandler.fDefaultSunURLHandler;
import com.zalvavio.foundation.io.fConnectionSettings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.net.ssl.SSLSocketFactory;

public class f15URLHandler extends fDefaultSunURLHandler implements PrivilegedAction
{

	private boolean isSSL = false;
	/**
	 * Constructor for the handler. This is a sun specific implementation of the
	 * fURLHandler class and is specific to a Sun derived JVM.
	 * 
	 * @param aUrl
	 * @param aFactory
	 * @throws IOException
	 */
	public f15URLHandler(URL aUrl, SSLSocketFactory aFactory) throws IOException
	{
		super(aUrl, aFactory);
		if (aUrl.getProtocol().equalsIgnoreCase("https"))
		{
			// The protocol is matched case-insensitively, so HTTPS also counts.
			isSSL = true;
		}
	}

	/**
	 * @see com.zalvavio.foundation.drivers.jdk.URLHandler.fDefaultSunURLHandler#connect()
	 */
	@Override
	public void connect() throws IOException
	{
		Object result = AccessController.doPrivileged(this);
		if (result != null)
		{
			if (result instanceof IOException)
			{
				throw (IOException) result;
			}

			throw new IOException("Unknown response from provider : " + result.getClass().toString());
		}
	}

	public Object run()
	{
		if (myProxyAuth != null)
		{
			// This call goes through the override below; the key is not Content-Length, so it is
			// forwarded for both http and https.
			setRequestProperty("Proxy-Authorization", myProxyAuth);
		}
		try
		{
			con.setConnectTimeout(fConnectionSettings.getSocketConnectTimeout());
			con.connect();
			// getInputStream is also called inside the privileged block, so an error from it is
			// returned in the same way as a connect error.
			getInputStream();
		}
		catch (IOException e)
		{
			return e;
		}
		return null;
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		Object result = AccessController.doPrivileged(new OutputStreamAllocation());
		if (result != null)
		{
			if (result instanceof IOException)
			{
				throw (IOException) result;
			}

			throw new IOException("Unknown response from provider : " + result.getClass().toString());
		}
		// myOs is opened only while it is still null, so later calls return the same stream.
		return myOs;
	}

	public class OutputStreamAllocation implements PrivilegedAction
	{
		public Object run()
		{
			try
			{
				if (myOs == null)
				{
					con.setConnectTimeout(fConnectionSettings.getSocketConnectTimeout());
					myOs = con.getOutputStream();
				}
			}
			catch (IOException e)
			{
				return e;
			}
			return null;
		}
	}
	
	@Override
	public void setRequestProperty(String key, String value)
	{
		if (isSSL)
		{
			// The match is case-insensitive, so content-length on an https URL is silently
			// dropped.
			if (!key.equalsIgnoreCase("Content-Length"))
			{
				super.setRequestProperty(key, value);
			}
		}
		else
		{
			super.setRequestProperty(key, value);
		}
	}

}
