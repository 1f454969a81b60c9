package com.zalvavio.foundation.drivers.multicast.server;

import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.NoSuchPaddingException;

/**
 * Keeps the multicast servers of this process by stream id.
 */
public class fServerManager
{
	private static final fServerManager sInstance = new fServerManager();

	private final Map<Short, fMulticastServer> myServers = new HashMap<Short, fMulticastServer>();

	private fServerManager()
	{
	}

	public static fServerManager getInstance()
	{
		return sInstance;
	}

	/**
	 * Opens a new stream under anId; a server already under that id is stopped first.
	 */
	public fMulticastServer create(short anId, fMulticastConfig aConfig, String aRealm)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IOException
	{
		close(anId);
		fMulticastServer server = new fMulticastServer(anId, aConfig, aRealm);
		fMulticastServer previous;
		synchronized (myServers)
		{
			previous = myServers.put(anId, server);
		}
		if (previous != null)
			previous.stop();
		return server;
	}

	/**
	 * Stops and forgets the server under anId, if any.
	 */
	public void close(short anId) throws IOException
	{
		fMulticastServer server;
		synchronized (myServers)
		{
			server = myServers.remove(anId);
		}
		if (server != null)
			server.stop();
	}

	/**
	 * @return true if aServer is the one kept under its id
	 */
	boolean isCurrent(fMulticastServer aServer)
	{
		synchronized (myServers)
		{
			return myServers.get(aServer.getStreamId()) == aServer;
		}
	}
}
