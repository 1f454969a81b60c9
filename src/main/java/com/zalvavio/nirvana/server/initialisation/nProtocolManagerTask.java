/*
 * Asks the plugin manager to register extra wire protocols at startup, and stop() does nothing.
 * Registration errors are not caught here, so they reach the caller.
 */
package com.zalvavio.nirvana.server.initialisation;

import com.zalvavio.foundation.base.fApplicationControl;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.server.plugins.nPluginManager;

/**
 * Task for loading post plugin loading adapters
 */
public class nProtocolManagerTask implements fApplicationControl
{

	@Override
	public void start()
	{
		fLogger.println(fLogger.sLog, "Startup: Loading and initialising additionally supported wire protocols");
			nPluginManager.registerExtraProtocols();
	}

	@Override
	public void stop()
	{
		
	}

}
