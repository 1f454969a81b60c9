/*
 * Installs the server's connection factory on fConnection and keeps the connection manager
 * instance; stop shuts that manager down.
 */
package com.zalvavio.nirvana.server.initialisation;

import com.zalvavio.foundation.base.fApplicationControl;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.server.api.support.nConnectionFactory;
import com.zalvavio.nirvana.server.io.nConnectionManager;

/**
 * Initialises and closes the connections to remote Realm Servers 
 *
 */
public class nConnectionTask implements fApplicationControl 
{
    /**
     * Set only by start, so stop relies on start having run first.
     */
    nConnectionManager myManager;

    /**
     * Create a new nConnectionTask
     */
    public nConnectionTask()
    {
        
    }
    
    public void start()
    {
        fLogger.log.report(fLogger.sLog, "Startup: Initialising all inter-realm connections");
        
        // Assigned to a static field, so it applies to every fConnection created afterwards.
        fConnection.myConnectionFactory = new nConnectionFactory();
	        
        myManager = nConnectionManager.getInstance();
    }

    public void stop()
    {
        fLogger.log.report(fLogger.sLog, "Shutdown: Closing all inter-realm connections");
        myManager.shutdown();
    }
}
