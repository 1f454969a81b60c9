package com.zalvavio.foundation.io;

/**
 * Handles an event id registered on a connection (fConnection.registerOOBHandler) outside the
 * normal event factory.
 */
public interface fOutOfBandEventHandler
{
	/**
	 * Reads and handles the event waiting on the connection
	 * @param aConnection the connection the event id was read from
	 */
	void handleRequest(fConnection aConnection);
}
