/*
 * Writes events to a connection's event output stream and leaves the flush to a shared flusher
 * instead of flushing after every write. The constructor registers the handler with a flusher from
 * the flush manager. processObject writes under the eventOut lock and, when no flush is pending,
 * signals the flusher and arms a countdown in nextFlush. canRun counts that down and reports true
 * when it reaches zero, and run then flushes the stream, or removes the handler once the
 * connection is no longer alive. close also removes it from the flusher.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.logger.fLogger;

import java.io.IOException;

public class fConnectionFlushWriteHandler extends fConnectionWriteHandler
{
    protected static final long ms = 1000*1000;
    protected fWriteHandlerFlusher myFlusher;
    protected int myFlusherIdx;
    /**
     * -1 means no flush is pending; any other value is the number of canRun calls left before a
     * flush is due.
     */
    protected long nextFlush = -1;
    /**
     * Start value of the nextFlush countdown; with the default of 2, the second canRun call after
     * a write returns true.
     */
    public static long sMaxTimeBetweenFlushes = 2;

    public fConnectionFlushWriteHandler(fConnection aConnection)
    {
        super(aConnection);
        // Without a connection no flusher is allocated, and close skips the removal to match.
        if( myConnection != null )
        {
            myFlusher = fWriteHandlerFlushManager.getInstance().allocateFlusher();
            myFlusherIdx = myFlusher.put(this);
        }
    }

    public void processObject(Object anObject, long queueSize, boolean closeOnError)
        throws IOException
	{
	    try
        {
            // The listener hears that the queue has unblocked before the write itself starts.
            if( myConnection.listener!=null && myConnection.isBlocked)
            {
                myConnection.listener.queueUnBlocked(myConnection.blockedFor, myConnection.queue.length(), myConnection.myEventTxCount, myConnection.myEventRxCount);
                myConnection.isBlocked = false;
            }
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
                // The countdown is armed only when none is pending, so later writes do not push
                // back a flush that the first write already scheduled.
                if( nextFlush == -1 )
                {
                    myFlusher.signal();
                    nextFlush = sMaxTimeBetweenFlushes;
                }
            }
        }
        catch(Throwable e)
        {
            // The caller chooses the outcome: with closeOnError false, an IOException is rethrown
            // as-is and any other error is logged and wrapped; otherwise the connection is closed
            // and the error is not thrown.
            if( !closeOnError ) {
                myConnection.inWrite = false;
                if( e instanceof IOException )
                {
                    throw (IOException)e;
                }
                fLogger.println(e);
                throw new IOException("fConnectionFlushWriteHandler failed to process Object="+anObject,e);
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
        return true;
    }

    /**
     * Closes the writeHandler
     *
     *
     */
    public void close()
    {
        if( myConnection != null )
        {
            myFlusher.remove(myFlusherIdx,this);
        }
    }

    public void run()
    {
        // A dead connection removes itself from the flusher so it is not polled again.
        if( myConnection.isAlive() == false )
        {
            myFlusher.remove(myFlusherIdx,this);
            return;
        }
        try
        {

            synchronized(myConnection.eventOut)
            {
                myConnection.eventOut.flush();
            }
        }
        catch (IOException e)
        {
            fLogger.println(e);
        }
    }

    public final boolean active()
    {
        return nextFlush != -1;
    }

    public final boolean canRun()
    {
        // This takes the same lock as processObject, so arming and counting down never interleave.
        // Trace: a write sets 2, the first call leaves 1 and returns false, the second reaches 0,
        // resets to -1 and returns true.
        synchronized(myConnection.eventOut)
        {
            if( nextFlush == -1 )
            {
                return false;
            }
            nextFlush--;
            if( nextFlush == 0 )
            {
                nextFlush = -1;
                return true;
            }
        }
        return false;
    }
}
