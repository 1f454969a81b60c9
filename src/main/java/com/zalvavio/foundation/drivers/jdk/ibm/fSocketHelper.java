/*
 * Builds and configures client sockets and chooses server drivers for this platform. createSocket
 * binds and connects a socket. setupSocket then adds keep-alive, performance preferences and a
 * traffic class on top of the parent's options. The two server-driver factories choose between NIO
 * channel drivers and blocking socket drivers. The static setTOS flag is shared by every instance,
 * so a failed traffic-class call turns that step off for later sockets too.
 */
package com.zalvavio.foundation.drivers.jdk.ibm;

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

    /**
     * Starts true and is only ever set to false, when setTrafficClass throws; because it is
     * static, one failure affects all helpers.
     */
    static boolean setTOS = true;

    public fSocketHelper()
    {

    }

    /**
     * Creates a new socket, binds it to an ephemeral local address and connects it
     * to the given address using the configured connect timeout.
     * @throws IOException 
     * @return a new, connected socket
     */
    @Override
    public Socket createSocket(String aAddress, int aPort) throws IOException
    {
        Socket sock = new Socket();
        
        try
        {
            // A null address binds the socket to an ephemeral port on a local address before the
            // connect.
            sock.bind(null);
            // The timeout comes from fConnectionSettings; per Socket.connect, a value of zero
            // waits without limit.
            sock.connect(new InetSocketAddress(aAddress, aPort), fConnectionSettings.getSocketConnectTimeout());
        }
        catch (IOException e)
        {
            try
            {
                // The socket is closed so it does not stay open; an error while closing is ignored
                // so that the caller sees the original bind or connect error.
                sock.close();
            }
            catch (IOException ignored)
            {
            }
            throw e;
        }
        
        return sock;
    }

    /**
     * Sets up any options on newly built sockets such as SO_TIMEOUT, SO_KEEPALIVE etc
     * @param aSocket - the newly built socket.
     * @throws IOException
     */
    @Override
    public void setupSocket(Socket aSocket)  throws IOException
    {
        // Parent options are applied first, so the keep-alive and performance settings below
        // override anything the parent set for them.
        super.setupSocket(aSocket);
        aSocket.setKeepAlive(true);
        // Relative weights are connection time 2, latency 10 and bandwidth 5, so low latency ranks
        // highest, then bandwidth.
        aSocket.setPerformancePreferences(2, 10, 5);
        if (setTOS)
        {
            //IPTOS_LOWDELAY
            int iptos = 0x10;
            //bit for THROUGHPUT
            iptos += 0x8;
            //bit for RELIABILITY
            iptos += 0x4;
            try
            {
                // The combined value is 0x10 + 0x8 + 0x4 = 0x1C.
                aSocket.setTrafficClass(iptos);
            }
            catch (Throwable t)
            {
                // Any Throwable, not only a SocketException, disables the traffic-class step for
                // all later sockets and is reported at fatal level.
                setTOS = false;
                fLogger.log.report(fLogger.sFatal, "Unable to set TC=0x"+Integer.toHexString(iptos)+" on the socket - " + t);
            }
        }
    }
    
    /* (non-Javadoc)
     * @see com.zalvavio.foundation.drivers.jdk.fDefaultSocketHelper#getServerDriver(com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig, com.zalvavio.foundation.drivers.handlers.fAcceptHandler, java.lang.String)
     */
    @Override
	public fServerDriver getServerDriver(fBaseDriverConfig aConfig, fAcceptHandler aAcceptHandler, String aName) throws IOException
	{
		// NIO is used only when the configuration allows it and fNIOManager reports it available;
		// otherwise the blocking socket driver is built.
		boolean allowNIO = aConfig.isAllowNIO() && fNIOManager.available();
		if (allowNIO)
		{
			fLogger.println(fLogger.sLog, "Starting Socket driver with NIO support");
			return new fServerChannelDriver(aConfig, aAcceptHandler, aName);
		}
		else
		{
			fLogger.println(fLogger.sLog, "Starting Socket driver without NIO support");
			return new fServerSocketDriver(aConfig, aAcceptHandler, aName);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.drivers.jdk.fDefaultSocketHelper#getSSLServerDriver(com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig, com.zalvavio.foundation.drivers.handlers.fAcceptHandler, java.lang.String)
	 */
	@Override
	public fServerDriver getSSLServerDriver(fBaseDriverConfig aConfig, fAcceptHandler aAcceptHandler, String aName) throws IOException
	{
		// The same choice as getServerDriver, made between the SSL channel driver and the SSL
		// socket driver.
		boolean allowNIO = aConfig.isAllowNIO() && fNIOManager.available();
		if (allowNIO)
		{
			fLogger.println(fLogger.sLog, "Starting SSL driver with NIO support");
			return new fSSLServerChannelDriver(aConfig, aAcceptHandler, aName);
		}
		else
		{
			fLogger.println(fLogger.sLog, "Starting SSL driver without NIO support");
			return new fSSLServerSocketDriver(aConfig, aAcceptHandler, aName);
		}
	}

	/**
	 * Closes the socket using the default helper behaviour
	 */
	@Override
	public void close(Socket aSocket) throws IOException
	{
        super.close(aSocket);
	}
}
