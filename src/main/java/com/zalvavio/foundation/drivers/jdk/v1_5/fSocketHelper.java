/*
 * Supplies client sockets and server drivers with tuned socket options. createSocket binds a new
 * socket to an ephemeral local address, applies setupSocket's options and then connects with the
 * configured timeout, closing the socket if any step throws. setupSocket adds keep-alive,
 * performance preferences and a type-of-service value on top of the parent's settings. The two
 * driver factories choose an NIO channel driver when the config allows NIO and fNIOManager reports
 * it available, otherwise a plain server socket driver.
 */
package com.zalvavio.foundation.drivers.jdk.v1_5;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.fNIOManager;
import com.zalvavio.foundation.drivers.fSSLServerSocketDriver;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.fServerSocketDriver;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.jdk.fDefaultSocketHelper;
import com.zalvavio.foundation.drivers.nio.fSSLServerChannelDriver;
import com.zalvavio.foundation.drivers.nio.fServerChannelDriver;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.logger.fLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class fSocketHelper extends fDefaultSocketHelper
{
	// Not all JVM might have the setTrafficClass method; cleared after the first failure
	static boolean setTOS = true;

	@Override
	public Socket createSocket( final String host, final int port ) throws IOException
	{
	    Socket s = new Socket();
	    try
	    {
	        s.bind( null );
            // Options are applied before connect, because performance preferences set after
            // connecting have no effect.
            setupSocket(s);   
      
            s.connect( new InetSocketAddress( host, port ), fConnectionSettings.getSocketConnectTimeout() );
	    }
	    catch (IOException e)
	    {
	        s.close();
	        throw e;
	    }
        return s;
    }

	@Override
	public void setupSocket( Socket s ) throws IOException
	{
		super.setupSocket(s);
        s.setKeepAlive(true);
        s.setPerformancePreferences(2,10,5);
        // Latency before bandwidth before connection time (normal is 1,1,1)
        if (setTOS)
        {
        	// IPTOS_LOWDELAY | IPTOS_THROUGHPUT | IPTOS_RELIABILITY - 0x1C
        	int tos=0x10;
	        tos += 0x8;
		    tos += 0x4;	

		    try
		    {
	    		s.setTrafficClass(tos);
		    }
		    catch (Throwable t)
		    { 
		    	// The flag is static, so after one failure every later socket in this JVM skips
		    	// the call and the error is not logged again.
		    	setTOS = false;
		   		fLogger.log.report(fLogger.sFatal, "Unable to set TC=0x"+Integer.toHexString(tos)+" on the socket - "+t);
		    }
        }
	}
	
    @Override
    public fServerDriver getServerDriver( fBaseDriverConfig cfg, fAcceptHandler ah, String name ) throws IOException
    {
        // Both factories use the same test, and the NIO driver is chosen only when both conditions
        // hold.
        if (cfg.isAllowNIO() && fNIOManager.available())
        {
            fLogger.println(fLogger.sLog, "Starting Socket driver with NIO support");
            return new fServerChannelDriver( cfg, ah, name );
        }
        else
        {
            fLogger.println(fLogger.sLog, "Starting Socket driver without NIO support");
            return new fServerSocketDriver( cfg, ah, name );
        }
    }

    @Override
    public fServerDriver getSSLServerDriver( fBaseDriverConfig cfg, fAcceptHandler ah, String name ) throws IOException
    {
        if (cfg.isAllowNIO() && fNIOManager.available())
        {
            fLogger.println(fLogger.sLog, "Starting SSL driver with NIO support");
            return new fSSLServerChannelDriver( cfg, ah, name );
        }
        else
        {
            fLogger.println(fLogger.sLog, "Starting SSL driver without NIO support");
            return new fSSLServerSocketDriver( cfg, ah, name );
        }
    }

	@Override
	public void close(Socket socket) throws IOException
	{
		// Adds nothing to the parent's close.
		super.close(socket);
	}
}
