package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.fSSLServerSocketDriver;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.fServerSocketDriver;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Default socket behaviour
 *
 */
public class fDefaultSocketHelper implements fSocketHelperInt
{
	/**
	 * Both defaults are in bytes and can be changed at runtime. A change affects only sockets set
	 * up afterwards.
	 */
	public static int defaultSendBufferSize = 80000;
	public static int defaultReceiveBufferSize = 80000;
	
	public Socket createSocket(String ihost, int aPort) throws IOException
	{
		// Options are applied before connecting because a receive buffer over 64K, such as 80000,
		// only takes effect if set before connecting.
		Socket socket = new Socket();
		setupSocket(socket);
		InetSocketAddress endPoint = new InetSocketAddress(ihost, aPort);
		socket.connect(endPoint);
 		return socket;
		
	}
	
	/**
	 * This is the default socket opts
	 */
	public void setupSocket(Socket s) throws IOException
	{
		s.setTcpNoDelay(true);
		// Lingering is off, so the value 100 is ignored.
		s.setSoLinger(false, 100);
		s.setReceiveBufferSize(defaultReceiveBufferSize);
		s.setSendBufferSize(defaultSendBufferSize);
	}
	
	/**
	 * Applies the default socket opts, then the given buffer sizes
	 */
	public void setupSocket(Socket s, int receiveBufSize, int sendBufSize) throws IOException
	{
		// The explicit sizes are applied after the defaults, so they override them.
		setupSocket(s);
		s.setSendBufferSize(sendBufSize);
		s.setReceiveBufferSize(receiveBufSize);
	}


	public fServerDriver getServerDriver(fBaseDriverConfig aDriverConfig, fAcceptHandler anAcceptHandler, String aRealmName) throws IOException
	{
		return new fServerSocketDriver(aDriverConfig, anAcceptHandler, aRealmName);
	}

	public fServerDriver getSSLServerDriver(fBaseDriverConfig aDriverConfig, fAcceptHandler anAcceptHandler, String aRealmName) throws IOException
	{
		return new fSSLServerSocketDriver(aDriverConfig, anAcceptHandler, aRealmName);
	}

	public void close(Socket socket) throws IOException
	{
		socket.close();
	}

}
