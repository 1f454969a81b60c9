package com.zalvavio.foundation.drivers;

import java.util.Hashtable;

/**
 * Takes HTTP requests that are not part of the driver protocol (plug-in requests). The driver
 * is handed over and the handler answers and closes it.
 */
public interface fStatusHandler
{
	public void processRequest(Hashtable aHeaders, fDriver aDriver);
}
