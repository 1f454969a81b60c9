package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides an fDriver for the InVM interface.
 * 
 * 
 */
public class fLocalDriver extends fDriver
{
	/**
	 * Shared by all instances. Each new driver takes the next value, starting at 0, as its remote
	 * port.
	 */
	private static int portCount=0;
	/**
	 * The domain name of the session
	 */
	private String myRemoteIP;
	/**
	 * Remote Port in use
	 */
	private int myRemotePort;

	/**
	 * Local Port in use
	 */
	private int myLocalPort;
	
	public fLocalDriver(String aRemoteIP, int aLocalPort)
	{
		super(null);
		this.myRemoteIP = aRemoteIP;
		synchronized (fLocalDriver.class)
		{
			this.myRemotePort = portCount++;
		}
		myLocalPort = aLocalPort;
		
		myType = "loop";
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.drivers.fDriver#getInputStream()
	 */
	public InputStream getInputStream() throws IOException
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.drivers.fDriver#getOutputStream()
	 */
	public OutputStream getOutputStream() throws IOException
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.drivers.fDriver#supportAsyncReading()
	 */
	public boolean supportAsyncReading()
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.drivers.fDriver#supportAsyncWriting()
	 */
	public boolean supportAsyncWriting()
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.drivers.fDriver#setTimeout(int)
	 */
	public void setTimeout(int timeout)
	{
		
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.drivers.fDriver#getTimeout()
	 */
	public int getTimeout()
	{
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.drivers.fDriver#getId()
	 */
	public String getId()
	{
		// Built once as "remoteIP:remotePort" and cached.
		if(this.myID  == null)
		{
			this.myID = myRemoteIP + ":" + myRemotePort;
		}
		return this.myID;
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.drivers.fDriver#getLocalId()
	 */
	public String getLocalId()
	{
		if(this.myLocalID  == null)
		{
			// Uses the remote IP with the local port.
			this.myLocalID = myRemoteIP + ":" + myLocalPort;
		}
		return this.myLocalID;
	}
	public int getLocalPort()
	{
		return myLocalPort;
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.drivers.fDriver#getConnectionDetails()
	 */
	public fConnectionDetails getConnectionDetails()
	{
		// If fConnectionDetails rejects the URL, null is returned.
		try
		{
			return new fConnectionDetails("loop://" + myRemoteIP + ":" + myRemotePort);
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.drivers.fDriver#isSecure()
	 */
	public boolean isSecure()
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.drivers.fDriver#updateResource(java.lang.String, java.lang.Object[])
	 */
	public void updateResource(String resourceName, Object[] values) throws fException
	{
		// Needs at least two String values, with values[1] passed first. Other types throw
		// ClassCastException.
		this.setSubject(new fSubject((String)values[1], (String)values[0]));
	}

}
