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
 * Factory to construct an appropriate ServerDriver.
 */
public class fServerDriverFactory extends fBaseObject
{
	/**
	 * Returns a ServerDriver based on config and accept handler
	 * 
	 * @param config
	 *            configuration of driver
	 * @param handler
	 *            handler to create ServerSession objects once connection has
	 *            been connected to server
	 * @param protocolString
	 *            optional protocol overriding the one in the config
	 * @return fServerDriver
	 * @throws IOException
	 */
	public static fServerDriver getServerDriver( fDriverConfig config, fAcceptHandler handler, String protocolString ) throws IOException
	{
		fServerDriver serverDriver = null;
		// The config's protocol sets the default; a non-null protocolString replaces it.
		int protocol = fConnectionDetails.getProtocolType( config.getProtocol() );
		
		if (protocolString != null)
		{
			protocol = fConnectionDetails.getProtocolType( protocolString );			
		}		
		
		switch( protocol )
		{
			case 0:
				// The config must be an fBaseDriverConfig, or the cast throws ClassCastException.
				serverDriver = fJDKHelper.getServerDriver( (fBaseDriverConfig) config, handler, config.getProtocol() );
				break;

			case 1:
				// Protocols 1 and 3 both build the same HTTP driver; the config decides the
				// difference.
				serverDriver = new fServerHTTPDriver( (fBaseDriverConfig) config, handler );
				break;

			case 2:
				serverDriver = fJDKHelper.getSSLServerDriver( (fBaseDriverConfig) config, handler, config.getProtocol() );
				break;

			case 3:
				serverDriver = new fServerHTTPDriver( (fBaseDriverConfig) config, handler );
				break;
				
			case 4:
				// Unlike cases 0 and 2, these pass the override string rather than the config's
				// protocol.
				serverDriver = fJDKHelper.getServerDriver( (fBaseDriverConfig) config, handler, protocolString );
				break;
				
			case 5:
				serverDriver = fJDKHelper.getSSLServerDriver( (fBaseDriverConfig) config, handler, protocolString );
				break;
			case 12:
				// Here the config must be the shared-memory subtype, and in case 13 the RDMA
				// subtype.
				serverDriver = new fSHMServerDriver( (fSharedMemoryConfig)config, handler );
				break;
			case 13:
				serverDriver = new fRDMAServerDriver( (fRDMAConfig)config, handler );
				break;
			
			default:
				// The message names the config's protocol even when protocolString supplied the
				// code.
				throw new IOException( "Unsupported Protocol " + config.getProtocol() );
		}
		return serverDriver;
	}
	
	/**
	 * Returns a ServerDriver based on protocol, host name, port number, a server
	 * name, maximum threads and authentication timeout
	 * @param protocol
	 * @param hostname
	 * @param port
	 * @param servername
	 * @param handler
	 * @param maxThreads
	 * @param authTimeout
	 * @return ServerDriver
	 * @throws IOException 
	 */
	public static fServerDriver getServerDriver( int protocol, String hostname, int port, String servername, fAcceptHandler handler, int maxThreads, int authTimeout ) throws IOException
	{
		fBaseDriverConfig  config = null;
		// Protocol codes match the switch in the config-based overload, so the driver chosen
		// matches the config built here.
		switch (protocol)
		{
			case 0:				
				config = new fSocketConfig( "NSP", hostname, port );
				break;
			case 1:
				config = new fHTTPConfig( "NHP", hostname, port );
				break;
			case 2:
				config = new fSSLConfig( "NSPS", hostname, port);
				break;
			case 3:
				config = new fHTTPSConfig( "NHPS", hostname, port );
				break;
				
			case 4:
				// Codes 4 and 5 reuse the socket and SSL configs but pass false to the wider
				// constructor.
				config = new fSocketConfig( "NSP", fConnectionDetails.getProtocolString( 4 ), hostname, port, false );
				break;
			case 5:
				config = new fSSLConfig( "NSPS", hostname, port, false );
				break;
				
			default:
				throw new IOException( "Unsupported Protocol " + protocol );
		}
		
		// The timeout and thread count are set after construction, so they apply to every
		// protocol.
		config.setAuthTimeOut( authTimeout );
		config.setThreadCount( maxThreads );
		return getServerDriver( config, handler );
	}
	
	/**
	 * Returns a ServerDriver based on config and accept handler
	 * @param config
	 * @param handler
	 * @return fServerDriver
	 * @throws IOException 
	 */
	public static fServerDriver getServerDriver( fBaseDriverConfig config, fAcceptHandler handler ) throws IOException
	{
		return( getServerDriver( config, handler, null ) );
	}
}
