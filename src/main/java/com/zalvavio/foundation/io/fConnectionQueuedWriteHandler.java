/*
 * Writes each event straight to the connection's event stream but flushes only when queueSize
 * shows at most one event left. A burst of queued events therefore goes out with a single flush at
 * the end.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.logger.fLogger;

import java.io.IOException;

public class fConnectionQueuedWriteHandler extends fConnectionWriteHandler
{

    public fConnectionQueuedWriteHandler(fConnection aConnection)
    {
        super(aConnection);
    }


    // Sends all queued events to the server

    public void processObject(Object anObject, long queueSize, boolean closeOnError)
        throws IOException
	{
	    try
        {
            if( myConnection.listener!=null && myConnection.isBlocked)
            {
                myConnection.listener.queueUnBlocked(myConnection.blockedFor, myConnection.queue.length(), myConnection.myEventTxCount, myConnection.myEventRxCount);
                myConnection.isBlocked = false;
            }

            // Holding the eventOut lock keeps these writes and the flush from interleaving with
            // other users of the stream.
            synchronized(myConnection.eventOut)
            {
                myConnection.inWrite = true;
                if( anObject != null )
                {
                    if( anObject instanceof Object[] )
                    {
                        Object[] events = (Object[])anObject;
                        for( int i=0;i<events.length;i++)
                        {
                            myConnection.actualWrite((fBaseEvent)events[i]);
                        }
                    }
                    else
                    {
                        myConnection.actualWrite((fBaseEvent)anObject);
                    }
                }
                // For example, a batch written while queueSize is 5 stays buffered, and the flush
                // comes with the last event, when queueSize is 1 or 0.
                if( queueSize <= 1 )
                {
                    myConnection.eventOut.flush();
                }
            }
        }
        catch(Throwable e)
        {
            // Non-IO errors are also logged with their stack. With closeOnError false the error is
            // wrapped and rethrown; otherwise the connection is closed and the error is not
            // thrown.
            fLogger.println(fLogger.sInformative, "WriteHandler="+getClass().getName()+" failed: "+e);
            if( (e instanceof IOException) == false )
                fLogger.println(fLogger.sInformative, e);
            if( !closeOnError ) {
                myConnection.inWrite = false;
                throw new IOException(e);
            }
            myConnection.close();
        }
        myConnection.inWrite = false;
	}

    /**
     * Specifies whether write operation's using this WriteHandler cause violent writes
     * to the socket or not.
     *
     * @return TRUE if write operations are direct on the underlying socket
     */
    public boolean directWriteEnabled()
    {
        // Reports that writes are not made directly on the underlying socket.
        return false;
    }
}
