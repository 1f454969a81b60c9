/*
 * Ties the realm connection manager's lifetime to startup and shutdown through the shared
 * connection manager, and logs any failure in either step as fatal instead of rethrowing it.
 */
package com.zalvavio.nirvana.server.initialisation;

import com.zalvavio.foundation.base.fApplicationControl;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.server.io.nConnectionManager;
import com.zalvavio.nirvana.server.namespace.nRealmConnectionManager;

/**
 * Task for loading the namespace
 */
public class nNamespaceTask implements fApplicationControl 
{
	/**
	 * Singleton that is registered both as an accept handler and as a connection callback. stop()
	 * removes both.
	 */
	private nRealmConnectionManager myConnectionManager;

	public void start() 
	{
		fLogger.log.report(fLogger.sLog,
				"Startup: Registering Namespace Agent to monitor realm additions/deletions into the namespace");
		try
		{
			myConnectionManager = nRealmConnectionManager.getInstance();
			// If obtaining the singleton throws, the field stays null and nothing is registered.
			// If this call throws, the connection callback below is not added.
			nConnectionManager.getInstance().addAcceptHandler(myConnectionManager);
			nConnectionManager.getInstance().addConnectionCallback(myConnectionManager);
		}catch(Exception e1)
		{
			fLogger.log.report(fLogger.sFatal,e1);
		}
		
	}

	public void stop() 
	{
		fLogger.log.report(fLogger.sLog,"Shutdown: Stopping Namespace Agent from monitor realm additions/deletions into the namespace");
		try
		{
			// The removals share one try, so a failure here skips removing the connection
			// callback.
			nConnectionManager.getInstance().delAcceptHandler(myConnectionManager);
			nConnectionManager.getInstance().delConnectionCallback(myConnectionManager);
		}catch(Exception e1)
		{
			fLogger.log.report(fLogger.sFatal,e1);
		}    	    	    	
	}

}
