package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fBaseObject;
import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPSConfig;
import com.zalvavio.foundation.drivers.configuration.fRDMAConfig;
import com.zalvavio.foundation.drivers.configuration.fSSLConfig;
import com.zalvavio.foundation.drivers.configuration.fSharedMemoryConfig;
import com.zalvavio.foundation.drivers.configuration.fSocketConfig;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.rdma.fRDMAServerDriver;
import com.zalvavio.foundation.drivers.shm.fSHMServerDriver;

import java.io.IOException;

/**
 * Factory class to get the requested server
 */
public class fServerDriverFactory extends fBaseObject
{
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.20 $";
	
	/**
	 * Factory method creating the server driver for the configured protocol
	 * @param theConfig the driver config to be used
	 * @param theHandler the handler to be used
	 * @param alternativeProtocol allows you to explicitly set the protocol type for the server
	 * @return the correct type of driver
	 * @throws IOException
	 */
	public static fServerDriver getServerDriver(fDriverConfig theConfig, fAcceptHandler theHandler, String alternativeProtocol) throws IOException 
	{
		fServerDriver d = null;
		// A non-null alternativeProtocol overrides the protocol in the config when choosing the
		// driver type.
		int type = fConnectionDetails.getProtocolType(theConfig.getProtocol());
		if (alternativeProtocol!=null)
		{
			type = fConnectionDetails.getProtocolType(alternativeProtocol);
		}
		switch (type)
		{
			// Types 0 and 2 pass the config's protocol name. Types 4 and 5 pass
			// alternativeProtocol when it is set, else the config's protocol name.
			case fConnectionDetails.s_nsp:
				d = fJDKHelper.getServerDriver((fBaseDriverConfig)theConfig, theHandler, theConfig.getProtocol());
				break;
			case fConnectionDetails.s_nsps:
				d = fJDKHelper.getSSLServerDriver((fBaseDriverConfig)theConfig, theHandler, theConfig.getProtocol());
				break;
			case fConnectionDetails.s_nhp:
			// Types 1 and 3 share one HTTP driver class, and the config decides whether it is
			// secure.
			case fConnectionDetails.s_nhps:
				d = new fServerHTTPDriver((fBaseDriverConfig)theConfig,theHandler);
				break;
			case fConnectionDetails.s_nrsp:
				d = fJDKHelper.getServerDriver((fBaseDriverConfig)theConfig, theHandler, alternativeProtocol!=null ? alternativeProtocol : theConfig.getProtocol());
				break;
			case fConnectionDetails.s_nrsps:
				d = fJDKHelper.getSSLServerDriver((fBaseDriverConfig)theConfig, theHandler, alternativeProtocol!=null ? alternativeProtocol : theConfig.getProtocol());
				break;
			case fConnectionDetails.s_shm:
				// Types 12 and 13 cast the config to their own config class, so any other config
				// class throws ClassCastException.
				d = new fSHMServerDriver((fSharedMemoryConfig)theConfig,theHandler);
				break;
			case fConnectionDetails.s_rdma:
				d = new fRDMAServerDriver((fRDMAConfig)theConfig, theHandler);
				break;
			default:
				// The message names the config's protocol even when alternativeProtocol chose the
				// type.
				throw new IOException("Unsupported Protocol " + theConfig.getProtocol());
		}
		return d;
	}

	
	/**
	 * Creates a server driver for the given type
	 * 
	 * @param theType 0 to 5 for nsp, nhp, nsps, nhps, nrsp and nrsps
	 * @throws IOException 
	 */
	public static fServerDriver getServerDriver(int theType, String aHost, int aPort, String aProtocol, fAcceptHandler theAcceptHandler, int theNumOfThreads, int authTimeout) throws IOException 
	{
		 fBaseDriverConfig config = null;
		switch (theType)
		{
			case fConnectionDetails.s_nsp:
				config = new fSocketConfig("NSP", aHost, aPort);
				break;
			case fConnectionDetails.s_nhp:
				config = new fHTTPConfig("NHP", aHost, aPort);
				break;
			case fConnectionDetails.s_nsps:
				config = new fSSLConfig("NSPS", aHost, aPort);
				break;
			case fConnectionDetails.s_nhps:
				config = new fHTTPSConfig("NHPS", aHost, aPort);
				break;
			case fConnectionDetails.s_nrsp:
				// Type 4 builds a socket config with the "nrsp" protocol. Type 5 uses the SSL
				// config with the extra false flag.
				config = new fSocketConfig("NSP", "nrsp", aHost, aPort, false);
				break;
			case fConnectionDetails.s_nrsps:
				config = new fSSLConfig("NSPS", aHost, aPort, false);
				break;
			default:
				throw new IOException("Unsupported Protocol " + theType);
		}
		config.setThreadCount(theNumOfThreads);
		config.setAuthTimeOut(authTimeout);
		config.setThreadCount(theNumOfThreads);
		// No alternative protocol is passed, so the protocol of the config built above decides the
		// driver type.
		return fServerDriverFactory.getServerDriver(config, theAcceptHandler);
	}

	/**
	 * Creates a server driver for the given config
	 * 
	 * @throws IOException 
	 */
	public static fServerDriver getServerDriver(fBaseDriverConfig theConfig, fAcceptHandler theAcceptHandler) throws IOException 
	{
		return fServerDriverFactory.getServerDriver(theConfig, theAcceptHandler, null);
	}
}
