/*
 * Starts the interface (driver) manager after copying the HTTP 1.1 and WebSocket switches into the
 * HTTP driver. The manager is given the client connection handler and, if one is configured, an
 * optional listener. Failures are logged and startup continues, and write handler overriding is
 * switched off at the end. stop stops all drivers.
 */
package com.zalvavio.nirvana.server.initialisation;

import com.zalvavio.foundation.base.fApplicationControl;
import com.zalvavio.foundation.drivers.http.fServerHTTPBaseDriver;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.server.cDriverManager;
import com.zalvavio.nirvana.server.cDriverManagerListener;
import com.zalvavio.nirvana.server.nClientConnectionHandler;

/**
 * The DriverTask starts and stops the interface (driver) manager 
 *
 */
public class nDriverTask implements fApplicationControl 
{

	public nDriverTask()
	{
		
	}

    public void start()
    {
        fLogger.log.report(fLogger.sLog, "Startup: Starting Interface Manager");
        cDriverManagerListener myListener = null;
	    
	    fServerHTTPBaseDriver.sMasterEnable_1_1 = nRuntime.sEnableHTTP_1_1;
	    fServerHTTPBaseDriver.sMasterWebSocketEnable = nRuntime.sEnableWebSockets;
	    
        // The DriverListener system property names a class that is loaded by reflection and built
        // with its no-argument constructor. An object of the wrong type is logged and ignored, and
        // any Throwable while loading leaves the manager without a listener.
        String listener = System.getProperty("DriverListener");
        if (listener!=null)
        {
	        try {
		        Class cls = Class.forName(listener);
	            Object obj = cls.newInstance();
	            if (obj instanceof cDriverManagerListener)
	                myListener = (cDriverManagerListener)obj;
	            else
	                fLogger.println(fLogger.sLog, "Startup: Specified listener " + listener + " is not an instance of cDriverManagerListener");
	        }
	        catch (Throwable e)
	        {
	            fLogger.println(fLogger.sLog, "Startup: Failed to load configured driver listener " + listener);
	            fLogger.println(fLogger.sLog, e);
	        }
        }
        
				    
        try {

            // The keep-alive pool is set up before the manager starts; a failure here skips the
            // rest of the block and is only logged.
            fConnection.setupKeepAliveThreadPool();
            
	        cDriverManager.getInstance().setHandler(nClientConnectionHandler.getInstance());
	        if (myListener!=null)
	        {
		        // The listener is registered before initStartup, so it is already in place when
		        // the drivers start.
		        cDriverManager.getInstance().setListener(myListener);
		        fLogger.println(fLogger.sLog, "Startup: Registering driver listener object " + myListener.getClass().toString());
	        }
	        cDriverManager.getInstance().initStartup();
        } catch (Exception ex) {
            fLogger.println(fLogger.sLog, "Startup: Failed to start Interface Manager");
            fLogger.println(fLogger.sLog, ex);
        }
        
        // Disallow overriding of the write handler
    	fConnectionSettings.sAllowWriteHandlerOverride = false;
    }

    public void stop()
    {
        fLogger.log.report(fLogger.sLog, "Shutdown: Stopping Interface Manager");
        cDriverManager.getInstance().stopAll();        
    }
}
