/*
 * Reconnection handler that, when the base connection reconnects, unregisters itself and tells its
 * multiplexor to resume the waiting flow callbacks.
 */
package com.zalvavio.nirvana.server.io;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fReconnectionHandler;

public final class nFlowControlManager implements fReconnectionHandler {
	
	private nConnectionMultiplexor myMulti;
	
	public nFlowControlManager(nConnectionMultiplexor multi)
	{
		myMulti = multi;
	}

	public  void reconnect(fBaseConnection abc)
	{
		abc.removeReconnectionHandler(this);
		myMulti.reconnect();
	}
}
