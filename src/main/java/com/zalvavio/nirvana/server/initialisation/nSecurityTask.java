/*
 * Starts and stops the server security manager. Any Throwable from start is caught and logged with
 * the crypto-library message, so startup carries on. stop has no such guard.
 */
package com.zalvavio.nirvana.server.initialisation;

import com.zalvavio.foundation.base.fApplicationControl;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.server.security.nSecurityManager;

/**
 * Task for loading the security manager
 */
public class nSecurityTask implements fApplicationControl 
{

	public void start()
	{
		try
		{
			fLogger.println(fLogger.sLog,"Startup: Starting Realm Server Security Controller");
			nSecurityManager.start();
		} catch (Throwable t)
		{
			fLogger.println(fLogger.sLog,"Startup: No crypto libraries found in class path, unable to generate Realm Public/Private key pair");
		}
	}

	public void stop() 
	{
		fLogger.println(fLogger.sLog,"Shutdown: Stopping Realm Server Security Controller");
		nSecurityManager.stop();		
	}
}
