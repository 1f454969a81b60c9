/*
 * Enables client connections at startup; at shutdown, shuts client access down in three logged
 * steps.
 */
package com.zalvavio.nirvana.server.initialisation;

import com.zalvavio.foundation.base.fApplicationControl;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.cUserRequestManager;
import com.zalvavio.nirvana.server.nClientConnectionHandler;

/**
 * The ClientTask enables client connections at startup and closes them at shutdown 
 *
 */
public class nClientTask implements fApplicationControl 
{

    public void start() 
    {
        nClientConnectionHandler.getInstance().enableClientConnections();
    }

    public void stop() 
    {        
        // New connections are refused first and requests disabled next, so sessions are closed
        // only after no new ones can arrive or issue work.
        fLogger.log.report(fLogger.sLog, "Shutdown: Disable new client connections");
        nClientConnectionHandler.getInstance().disableClientConnections();
        fLogger.log.report(fLogger.sLog, "Shutdown: Disable client requests");
        cUserRequestHandler.disableClientRequests();
        fLogger.log.report(fLogger.sLog, "Shutdown: Closing all sessions with connected clients");
        cUserRequestManager.closeAll();
    }
}
