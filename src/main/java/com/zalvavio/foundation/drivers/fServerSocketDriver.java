package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.security.fServerLoginContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The server end of the non-secure socket driver.
 */
public class fServerSocketDriver extends fServerDriver
{
    /**
     * CVS version information for this class
     */
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.32 $";

	/**
	 * Resolved once at class load; falls back to "localhost" when the lookup fails.
	 */
	protected static String sMyHostName = hostName();
    
    protected ServerSocket myServerSocket;
    protected String myProtocolId;
    protected int myTimeout;
    protected fServerLoginContext myContext;
    protected fConnectionDetails myConDetails;
    protected int myRecvBufferSize;
    protected int mySendBufferSize;

	private static String hostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e) {
			return "localhost";
		}
	}
    
    /**
     * Creates a new driver which listens for incoming socket connections on the 
     * adapter and port given by the configuration.
     * @param config the driver configuration
     * @param ah the accept handler to pass connections to
     * @param tag the protocol id for the driver
     * @throws IOException
     */
    public fServerSocketDriver(fBaseDriverConfig config, fAcceptHandler ah, String tag) throws IOException
    {
        super(ah, config);
        myContext = fServerLoginContext.getInstance(tag);
        myContext.setConfig(config);
		
		myRecvBufferSize = config.getReadBufferSize();
		mySendBufferSize = config.getWriteBufferSize();
		
        createServerSocket(config);
        myProtocolId = tag;
        myTimeout = config.getAuthTimeOut();
        myConDetails = new fConnectionDetails(config.getURL());
        // Started last, after myTimeout and myProtocolId are set, since performAccept and
        // createDriver read them.
        start();
    }

	protected void createServerSocket(fBaseDriverConfig config) throws IOException {
		myServerSocket = new ServerSocket();
		myServerSocket.setReceiveBufferSize(config.getReadBufferSize());
		InetSocketAddress sa;
		if (config.getAdapter().equals("0.0.0.0")) {
			sa = new InetSocketAddress(config.getPort());
		}
		else {
			sa = new InetSocketAddress(InetAddress.getByName(config.getAdapter()), config.getPort());
		}
		myServerSocket.bind(sa, config.getBacklog());
	}

    /**
     * Performs an accept on the server socket to obtain a new fDriver instance
     * @return the new driver for the socket
     * @throws IOException
     */
    @Override
    public fDriver performAccept() throws IOException
    {
    	// Blocks until a client connects. The authentication timeout becomes the read timeout of
    	// the new socket, and 0 means reads never time out. Any failure building the driver
    	// surfaces as an IOException carrying only its text.
    	Socket s = myServerSocket.accept();

		fJDKHelper.setupSocket(s, myRecvBufferSize, mySendBufferSize);
		
        try {
        	s.setSoTimeout( myTimeout );
        	return createDriver(s);
        }
        catch( Exception e ) {
        	try {
        		s.close();
        	}
        	catch( IOException ignored ) {
        	}
        	throw new IOException( e.toString() );
        }
    }

    /**
     * Accepts every driver.
     * @param d the driver being accepted
     * @return always true
     * @throws IOException
     */
    @Override
    public boolean validate(fDriver d) throws IOException
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAuthenticationTimeout(long timeout)
    {
        // The cast keeps the low 32 bits, so values outside int range do not arrive unchanged.
        // Only sockets accepted afterwards use the new value.
        myTimeout = (int)timeout;
    }

    /**
     * Closes the driver.
     * @throws IOException
     */
    @Override
    public void close() throws IOException
    {
        // Stops the accept loop before the listening socket is closed.
        stop();
        myServerSocket.close();
        super.close();
    }

    /**
     * Returns the server address
     * @return the server address
     */
    @Override
    public String getName() throws IOException
    {
        // Reports the local host's address, not the adapter the socket was bound to.
        return InetAddress.getLocalHost().getHostAddress();
    }
    
    /**
     * Create a new driver from the given socket.  
     * @param s the socket
     * @return a new fDriver which will work with the socket.
     * @throws Exception if there is a problem creating the driver.
     */
    protected fDriver createDriver(Socket s) throws Exception{
	    fDriver d = new fSocketDriver(s, myContext);
	    d.setProtocolId( myProtocolId );
	    return d;
    }
}
