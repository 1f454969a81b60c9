package com.zalvavio.foundation.io;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fQueueHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class is the super class for a number of possible approaches at
 * writing events out to a socket/stream.
 *
 *
 */
public abstract class fConnectionWriteHandler implements fQueueHandler
{
    protected fConnection myConnection;

    public fConnectionWriteHandler(fConnection aConnection)
    {
        myConnection = aConnection;
    }

    /**
     * aVolume is the pending count; subclasses flush at once when it is 1 or less. closeOnError
     * chooses between closing the connection and throwing.
     */
    public abstract void processObject(Object anObject, long aVolume, boolean closeOnError) throws IOException;

    /**
     * Specifies whether write operation's using this WriteHandler cause violent writes
     * to the socket or not.
     *
     * @return TRUE if write operations are direct on the underlying socket
     */
    public boolean directWriteEnabled()
    {
        return false;
    }

    /**
     * Closes the writeHandler
     */
    public void close()
    {
        // Nothing doing in the default implementation
    }

    /**
     * Called when the low water mark is reached; runs the reconnection handlers,
     * notifies the listener and wakes any threads waiting on the queue
     */
    public void reachedLWM()
    {
        while( callReconnect() != 0);

        // The listener is told only when recvLWM is set.
        if( myConnection.listener != null && myConnection.recvLWM )
        {
            myConnection.listener.reachedLWM(myConnection.queue.getLowWaterMark(), myConnection.queue.length());
        }
        // notifyAll needs the queue's monitor.
        synchronized(myConnection.queue)
        {
            myConnection.queue.notifyAll();
        }
    }

    /**
     * Called when the high water mark is reached
     */
    public void reachedHWM()
    {
        // Do nothing
    }

    private int callReconnect( )
    {
        ArrayList interested = new ArrayList();
        // Copies under both locks, queue first, so reconnect() runs with neither lock held.
        synchronized( myConnection.queue )
        {
            synchronized( myConnection.disconnectedList )
            {
                interested.addAll( myConnection.disconnectedList );
            }
        }
        Iterator i = interested.iterator();
        while( i.hasNext() )
        {
            fReconnectionHandler rh = (fReconnectionHandler)i.next();
            // A failing handler is logged and the remaining handlers still run.
            try
            {
                if( rh != null )
                {
                    rh.reconnect(myConnection);
                }
            }
            catch( Exception e )
            {
                fLogger.println( fLogger.sSuccess, "IO exception : " + e.getMessage() );
                fLogger.println( fLogger.sSuccess, e );
            }
        }
        // Always 0, so the loop in reachedLWM calls this exactly once.
        return 0;
    }
}
