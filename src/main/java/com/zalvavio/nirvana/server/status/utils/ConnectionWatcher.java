/*
 * Every 30 seconds, walks the active user connections and asks the request handler to close any
 * non-loop connection whose receive and transmit times both exceed their timeouts. Debug messages
 * bracket each scan when debug logging is on.
 */
package com.zalvavio.nirvana.server.status.utils;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.cUserRequestManager;
import com.zalvavio.nirvana.server.status.Constants;

import java.util.Iterator;

/**
 * Monitors for dead, stalled, delinquent and other generally useless connections that happen occasionally.
 */
public class ConnectionWatcher extends fScheduledTask
{
        public long reSchedule()
        {
                return 30000;
        }
        
        public String getName()
        {
                return "Realm connection integrity check task";
        }

        public void execute()
        {
                if (Constants.isDebugEnabled())
                {
                        Constants.log(fLogLevel.DEBUG, "RealmMonitor: Starting scan of current connections");
                }

                // With no active connections the scan ends here and skips the closing debug
                // message.
                if (cUserRequestHandler.getActiveConnectionCount() == 0)
                        return;

                Iterator i = cUserRequestHandler.getActiveConnections();
                // An exception on any connection ends the whole scan silently, leaving the rest
                // unchecked until the next run. The finishing debug message is still logged.
                try
                {
                        while (i.hasNext())
                        {
                                cUserRequestManager rt = (cUserRequestManager) i.next();
                                // Protocols whose lowercase name starts with loop are never
                                // checked or closed.
                                if (!rt.getHandler().getProtocol().toLowerCase().startsWith("loop"))
                                {
                                        fBaseConnection conn = rt.getHandler().getConnection();
                                        // Both directions must be past their timeouts, so a
                                        // connection that is quiet only on receive, or only on
                                        // transmit, stays open.
                                        if ((conn.getLastRxTime() > conn.getRxTimeOut()) && (conn.getLastTxTime() > conn.getTxTimeOut()))
                                        {
                                                Constants.log(fLogLevel.LOG, "RealmMonitor: Located idle session, requesting session closure");
                                                cUserRequestHandler.closeUserHandler(rt.getHandler());
                                        }
                                }
                        }
                }
                catch (Throwable t)
                {
                }
                if (Constants.isDebugEnabled())
                {
                        Constants.log(fLogLevel.DEBUG, "RealmMonitor: Finished scanning current connections");
                }
        }
}
