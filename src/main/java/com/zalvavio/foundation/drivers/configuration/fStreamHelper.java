package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Class to manage fDrivers Stream writing
 * 
 */
public class fStreamHelper
{
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.11 $";

	/**
	 * Writes the fDriverConfig p to the fEventOutputStream p_out
	 * 
	 * @param p
	 *            the fDriverConfig
	 * @param p_out
	 *            the output stream
	 * @throws IOException
	 */
	public static void write(fDriverConfig p, fEventOutputStream p_out) throws IOException
	{
		// fSSLConfig extends fSocketConfig, so it must be tested first. Otherwise an SSL config
		// would be tagged 2 and read back as a plain socket config. The tags must match the cases
		// in read.
		if (p instanceof fSSLConfig)
		{
			p_out.writeInt(0);
		}
		else if (p instanceof fHTTPSConfig)
		{
			p_out.writeInt(1);
		}
		else if (p instanceof fSocketConfig)
		{
			p_out.writeInt(2);
		}
		else if (p instanceof fHTTPConfig)
		{
			p_out.writeInt(3);
		}
		else if (p instanceof fLoopConfig)
		{
			p_out.writeInt(4);
		}
		else if (p instanceof fMulticastConfig)
		{
			p_out.writeInt(5);
		}
		else if (p instanceof fSharedMemoryConfig)
		{
			p_out.writeInt(6);
		}
		else if (p instanceof fRDMAConfig)
		{
			p_out.writeInt(7);
		}
		p.writeExternal(p_out);
	}

	/**
	 * Reads the fDriverConfig from the fEventInputStream p_in
	 * 
	 * @param p_in
	 *            the fEventInputStream
	 * @return the fDriverConfig
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public static fDriverConfig read(fEventInputStream p_in) throws IOException, ClassNotFoundException
	{
		// -5 matches neither 0 nor -4, so this reads the current layout through readExternal.
		return read(p_in, -5);
	}

	/**
	 * Reads the fDriverConfig from the fEventInputStream p_in
	 * 
	 * @param p_in
	 *            the fEventInputStream
	 * @param p_version
	 *            the realm version
	 * @return the fDriverConfig
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public static fDriverConfig read(fEventInputStream p_in, int p_version) throws IOException, ClassNotFoundException
	{
		fDriverConfig p = null;
		// The type tag written by write, from 0 for SSL to 7 for RDMA.
		int tValue = p_in.readInt();
		switch (tValue)
		{
		case 0:
			p = new fSSLConfig();
			break;
		case 1:
			p = new fHTTPSConfig();
			break;
		case 2:
			p = new fSocketConfig();
			break;
		case 3:
			p = new fHTTPConfig();
			break;
		case 4:
			p = new fLoopConfig();
			break;
		case 5:
			p = new fMulticastConfig();
			break;
		case 6:
			p = new fSharedMemoryConfig();
			break;
		case 7:
			p = new fRDMAConfig();
			break;
		}
		// An unknown tag returns null without consuming the body.
		if (p != null)
		{
			// Version 0 selects the oldest layout, -4 the intermediate one, and any other value
			// the current one.
			if (p_version == 0)
			{
				p.readOrigExternal(p_in);
			}
			else if (p_version == -4)
			{
				p.readOldExternal(p_in);
			}
			else
			{
				p.readExternal(p_in);
			}
		}
		return p;
	}
}
