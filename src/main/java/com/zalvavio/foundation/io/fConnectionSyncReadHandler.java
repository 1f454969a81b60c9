/*
 * Runs a daemon thread, started by the constructor, that reads events from the connection in a
 * loop and passes each non-null event to the connection's handler. A null read means the stream is
 * paused, so the thread waits instead of spinning. close only clears the volatile run flag, so the
 * loop ends after the current read returns. Any throwable ends the thread, and the handler's
 * closeHandler is called.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fThread;

import java.io.IOException;

public class fConnectionSyncReadHandler extends fThread implements fConnectionReadHandler
{
    private fConnection myConnection;
    private volatile boolean runFlag = true;

    public fConnectionSyncReadHandler(fConnection aConnection)
    {
        setDaemon(true);
        // The thread takes the handler's name, so myHandler must already be set on the connection.
        setName(aConnection.myHandler.getName());
        myConnection = aConnection;
        start();
    }

    public void close()
    {
        runFlag = false;
    }

    public void run()
	{
        try
        {
            while (runFlag)
            {
                fBaseEvent event = myConnection.read();
                if (event != null)
                {
                    myConnection.myHandler.readEventHandler(event);
                }
                else
                {
                    // A paused stream reads nothing; wait here rather than spin
                    myConnection.waitWhilePaused();
                }
            }
        }
        catch (Throwable e)
        {
            fLogger.println( fLogger.sFatal, "Sync Read Handler pulled exception : " + e );
            // An IOException gets a one-line log; any other error also has its stack logged.
            if( ( e instanceof IOException ) == false )
                fLogger.println( fLogger.sFatal, e );
            myConnection.myHandler.closeHandler();
        }
    }

}
