package com.zalvavio.nirvana.server.api.support;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.nirvana.base.events.nUserFind;

/**
 * 
 * an nMissingStoreHandler supports processing of NVUSRFIND event frames.
 * Consumers of these frames the Nirvana Server will register an NVUSRFIND event with the
 * Nirvana Server that matches the current connections RNAME.  
 *
 */
public interface nMissingStoreHandler
{
	/**
	 * Called when NVUSRFIND event occurs on the connection.
	 */
	public void userFind(fBaseConnection conn, nUserFind find);
}
