package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Represents the driver configuration for the TCP driver contains the friendly
 * name, the network address and the default input buffer size
 * 
 */
public class fSocketConfig extends fBaseDriverConfig
{
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.11 $";

	/**
	 * Used by fStreamHelper.read to create an empty instance before the read method fills it.
	 */
	public fSocketConfig()
	{

	}
	
	public boolean isEnablePolicyServer()
    {
        return enablePolicyServer;
    }

    public void setEnablePolicyServer(boolean enablePolicyServer)
    {
        this.enablePolicyServer = enablePolicyServer;
    }

	/**
	 * Creates the fSocketConfig
	 * 
	 * @param name
	 *            the friendly name
	 * @param src
	 *            the address of the realm server e.g nsp://localhost:9000
	 * @param bufferSize
	 *            the input buffer size
	 */
	public fSocketConfig(String name, String src, int bufferSize)
	{
		this(name, src, bufferSize, true);
	}
	
	/**
	 * Creates the fSocketConfig
	 * 
	 * @param name
	 *            the friendly name
	 * @param src
	 *            the address of the realm server e.g nsp://localhost:9000
	 * @param bufferSize
	 *            the input buffer size
	 * @param enabled
	 *            the driver configuration enabled state
	 */
	public fSocketConfig(String name, String src, int bufferSize, boolean enabled)
	{
		// The protocol defaults to "nsp".
		this(name, "nsp", src, bufferSize, enabled);
	}

	/**
	 * Creates the fSocketConfig
	 * 
	 * @param name
	 *            the friendly name
	 * @param protocol
	 *            the protocol of the address
	 * @param src
	 *            the address of the realm server e.g nsp://localhost:9000
	 * @param bufferSize
	 *            the input buffer size
	 * @param enabled
	 *            the driver configuration enabled state
	 */
	public fSocketConfig(String name, String protocol, String src, int bufferSize, boolean enabled)
	{
		super(name, protocol, src, bufferSize, enabled);
	}

	/**
	 * Reads the fSocketConfig from the event input stream in
	 */
	@Override
	public void readExternal(fEventInputStream in) throws IOException, ClassNotFoundException
	{
		super.readExternal(in);
	}

	/**
	 * Saves the fSocketConfig to the event output stream out
	 */
	@Override
	public void writeExternal(fEventOutputStream out) throws IOException
	{
		super.writeExternal(out);
	}

	/**
	 * Delegates the oldest layout to the base class. Subclasses read their own fields only after
	 * this returns.
	 */
	@Override
	public void readOrigExternal(fEventInputStream in) throws IOException, ClassNotFoundException
	{
		super.readOrigExternal(in);
	}

	/**
	 * Delegates the intermediate layout. It is chosen by fStreamHelper.read when the version is
	 * -4.
	 */
	@Override
	public void readOldExternal(fEventInputStream in) throws IOException, ClassNotFoundException
	{
		super.readOldExternal(in);
	}
}
