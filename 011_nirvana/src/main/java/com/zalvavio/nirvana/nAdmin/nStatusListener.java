package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.nirvana.nAdmin.events.ServerStatusEvent;

/**
 * Listener interface for notification of server status changing events
 *
 */
public interface nStatusListener
{
	/**
	 * Takes one server status event per call.
	 */
	public void processStatusEvents(ServerStatusEvent evt);
	
}
