package com.zalvavio.nirvana.server.cluster;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.io.nProxyConnection;
import com.zalvavio.nirvana.server.nRequestHandler;

/**
 * Handler for cluster traffic. It either opens its own proxy connection to a URL or wraps a
 * connection that already exists.
 */
public final class nClusterEventHandler extends nRequestHandler
{
	/**
	 * Construct and connect to the server
	 * @param url Server URL to connect to
	 * @param event The client technical event
	 */
	public nClusterEventHandler(String url, nClusterEvent event)
	{
		super(new nProxyConnection(url, event));
	}

	/**
	 * Construct the handler
	 * @param con the connection associated with this handler
	 */
	public nClusterEventHandler(fBaseConnection con)
	{
		super(con);
	}
}
