package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Configuration of an RDMA interface: adapter and port, as a socket interface has.
 */
public class fRDMAConfig extends fBaseDriverConfig
{
	/**
	 * Used by fStreamHelper.read to create an empty instance before readExternal fills it.
	 */
	public fRDMAConfig()
	{
	}

	public fRDMAConfig(String name, String adapter, int port)
	{
		this(name, "rdma", adapter, port);
	}

	public fRDMAConfig(String name, String protocol, String adapter, int port)
	{
		super(name, protocol, adapter, port);
	}

	@Override
	public void writeExternal(fEventOutputStream out) throws IOException
	{
		super.writeExternal(out);
	}

	@Override
	public void readExternal(fEventInputStream in) throws IOException, ClassNotFoundException
	{
		super.readExternal(in);
	}
}
