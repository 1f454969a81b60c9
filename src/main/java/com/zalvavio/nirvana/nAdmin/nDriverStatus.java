package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fStreamHelper;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * The nDriverStatus is a representation of the current status of a running
 * driver. This includes the originating driver configuration file as well as
 * the <a href="nDriverStatus.html#getStatus()">current status</a> (started,
 * stopped,paused, error) and the error message, if any.
 */
public class nDriverStatus implements fExternalable, SortedObject
{
	/**
	 * Only config, status and error text are serialized. The server driver is never sent and stays
	 * null after readExternal.
	 */
	private fDriverConfig myConfig;
	private int myStatus;
	private String myErrMsg;
	private fServerDriver myActualDriver;

	/** Driver Status: Stopped */
	public static final int s_stopped = 0;
	/** Driver Status: Started */
	public static final int s_started = 1;
	/** Driver Status: Paused */
	public static final int s_paused = 2;
	/** Driver Status: Error */
	public static final int s_error = 3;

	/**
	 * Default Constructor
	 */
	public nDriverStatus()
	{
	}

	/**
	 * Constructs Driver Status object
	 * 
	 * @param config
	 *            Driver configuration
	 */
	public nDriverStatus(fDriverConfig config)
	{
		// A new status starts stopped with an empty, not null, error message.
		myConfig = config;
		myStatus = s_stopped;
		myErrMsg = "";
	}

	/**
	 * @return Returns the actual fServerDriver
	 */
	public fServerDriver getServerDriver()
	{
		return myActualDriver;
	}

	/**
	 * Sets the fServerDriver
	 *
	 * @param i_actualDriver
	 */
	public void setServerDriver(fServerDriver i_actualDriver)
	{
		myActualDriver = i_actualDriver;
	}

	/**
	 * Interface status of type s_stopped, s_started, s_paused, s_error
	 * 
	 * @return the driver status
	 */
	public int getStatus()
	{
		return myStatus;
	}

	/**
	 * Sets the server driver status
	 * 
	 * @param status
	 */
	public void setStatus(int status)
	{
		myStatus = status;
	}

	/**
	 * Gets the <a href="fDriverConfig.html">driver configuration</a> instance
	 * representing the server driver's status.
	 * 
	 * @return the server's driver configuration instance.
	 */
	public fDriverConfig getConfig()
	{
		return myConfig;
	}

	/**
	 * gets the number of connections currently open on this interface
	 * 
	 * @return number of connections currently open on this interface
	 */
	public int getCurrentConnections()
	{
		// Needs setServerDriver to have been called first; with a null driver this throws
		// NullPointerException.
		return myActualDriver.getCurrentConnections();
	}

	/**
	 * Gets the nSErver driver error message. If one exists.
	 * 
	 * @return the driver error message.
	 */
	public String getErrorMessage()
	{
		return myErrMsg;
	}

	/**
	 * set Sets the driver error message.
	 * 
	 * @param errorMessage
	 *            the error message.
	 */
	public void setErrorMessage(String errorMessage)
	{
		myErrMsg = errorMessage;
	}

	public boolean lessThan(long key)
	{
		return (false);
	}

	public boolean equals(long key)
	{
		return (false);
	}

	/**
	 * Ordering is delegated to the config. A String key is compared against it directly, and other
	 * key types never sort lower.
	 */
	public boolean lessThan(Object key)
	{
		if (key instanceof String)
		{
			return (myConfig.lessThan(key));
		}
		else if (key instanceof nDriverStatus)
		{
			return (myConfig.lessThan(((nDriverStatus) key).getConfig()));
		}
		return (false);
	}

	/**
	 * Two statuses match when their configs are equal, regardless of status or error text. A null
	 * config never matches, and hashCode follows the same config.
	 */
	public boolean isMatch(Object key)
	{
		if (key instanceof String)
		{
			return (myConfig != null && myConfig.equals(key));
		}
		else if (key instanceof nDriverStatus)
		{
			return (myConfig != null && myConfig.equals(((nDriverStatus) key).getConfig()));
		}
		return (false);
	}

	@Override
	public boolean equals(Object key)
	{
		return (isMatch(key));
	}
	
	@Override
	public int hashCode()
	{
		return myConfig == null ? 0 : myConfig.hashCode();
	}

	/**
	 * Wire order is config via fStreamHelper, then status int, then error string; readExternal
	 * mirrors it.
	 */
	public void writeExternal(fEventOutputStream out) throws IOException
	{
		fStreamHelper.write(myConfig, out);
		out.writeInt(myStatus);
		out.writeString(myErrMsg);
	}

	public void readExternal(fEventInputStream in) throws IOException, ClassNotFoundException
	{
		myConfig = fStreamHelper.read(in);
		myStatus = in.readInt();
		myErrMsg = in.readString();
	}
	
	public String toString()
	{
		// Needs a non-null config; the text ends with a newline.
		return myConfig.getName()+" bound to "+myConfig.getAdapter()+":"+myConfig.getPort()+" Allow InterRealm:"+myConfig.isAllowInterRealm()+" Allow Client Connection: "+myConfig.isAllowClientConnections()+"\n";
	}
}
