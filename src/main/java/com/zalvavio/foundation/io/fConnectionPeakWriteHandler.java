package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Flushes as soon as the queue is drained unless this connection is in a peak. During a peak it
 * leaves the flush to the flusher, or forces one every sMaxNoEventsBeforeFlush writes.
 */
public class fConnectionPeakWriteHandler extends fConnectionFlushWriteHandler
{

    /**
     * Total writes across all instances since fGlobalPeakMonitor last ran; the monitor resets it
     * each second.
     */
    private static final AtomicLong sMyTotalWrites = new AtomicLong();
    /**
     * Set by the monitor when the last second's total exceeded the limit; while set, every
     * non-synchronous event counts as peak traffic.
     */
    private static boolean sMyPeakOverwrite;

    static private fGlobalPeakMonitor myMonitor;


    private long myLastCheck;
    private long myWriteCount;
    private boolean inPeak = false;
    private long myPeakEnd;
    /**
     * Writes on this connection since its last flush; every flush resets it.
     */
    public long sMyWriteCount;

    /**
     * The amount of time in milliseconds to use after a peak is detected to continue flushing
     * the channel if there are no more writes
     */
    public static long sPeakWriteTrailDelay = 1000;

    /**
     * How long to do peak detection over
     */
    public static long sPeakDetectSize = 500;

    /**
     * The number of objects passed to the writehandler in a sPeakDetectSize period that
     * must be exceeeded to result in a peak being flagged for the connection
     */
    public static long sPeakCountSize = 350;

    /**
     * The maximum number of writes during a peak before a flush is forced
     */
    public static long sMaxNoEventsBeforeFlush = 100;

    /**
     * The peak detection period in nanoseconds
     */
    protected static long sPeakDetectSizeMs = sPeakDetectSize*1000*1000;

    public fConnectionPeakWriteHandler(fConnection aConnection)
    {
        super(aConnection);
        myLastCheck = 0;
        // Only the first handler creates the monitor, which runs every 1000 ms.
        if( myMonitor ==  null )
        {
            myMonitor = new fGlobalPeakMonitor();
            fThreadScheduler.getInstance().addTask(myMonitor,1000);
        }
    }



    /**
     * Directly calls write on the event
     *
     * @param anObject the event or array of events to write
     * @param aPendingEvents
     * @throws IOException
     */
    @Override
    public void processObject(Object anObject, long aPendingEvents, boolean closeOnError) throws IOException
	{
	    try
        {
            if( myConnection.listener!=null && myConnection.isBlocked)
            {
                myConnection .listener.queueUnBlocked(myConnection.blockedFor, myConnection.queue.length(), myConnection.myEventTxCount, myConnection.myEventRxCount);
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
                            sMyWriteCount++;
                            sMyTotalWrites.incrementAndGet();
                        }
                    }
                    else
                    {
                        myConnection.actualWrite((fBaseEvent)anObject);
                        sMyTotalWrites.incrementAndGet();
                        sMyWriteCount++;
                    }
                    // At the last event of a queue we can quickly decide whether
                    // its a single event and should go out straight away.
                    fBaseEvent single = (anObject instanceof fBaseEvent) ? (fBaseEvent)anObject : null;
                    // Flush now if at most one item is pending and the connection is either out of
                    // a peak or has reached the write cap. Example: with a cap of 100, the 100th
                    // write in a peak flushes.
                    if( aPendingEvents <= 1 && (inPeak(single)==false || sMyWriteCount >= sMaxNoEventsBeforeFlush ))
                    {
                        sMyWriteCount = 0;
                        nextFlush = -1;
                        myConnection.eventOut.flush();
                    }
                    else
                    {
                        if( nextFlush == -1 )
                        {
                            nextFlush = sMaxTimeBetweenFlushes;
                            myFlusher.signal();
                        }
                    }
                }
                else
                {
                    // A null object forces a flush and cancels any armed countdown.
                    sMyWriteCount = 0;
                    nextFlush = -1;
                    myConnection.eventOut.flush();
                }
            }
        }
        catch (Throwable e)
        {
            fLogger.println(fLogger.sInformative, "IO exception : " + e);
            if( (e instanceof IOException) == false )
            {
                fLogger.println(fLogger.sInformative, e);
            }
            if( closeOnError )
            {
                myConnection.close(false);
            }
            else
            {
                myConnection.inWrite = false;
                try
                {
                    // Without closeOnError the driver is closed before rethrowing; a failure to
                    // close is only logged.
                    myConnection.getDriver().close();
                }
                catch (fException f)
                {
                    fLogger.println(fLogger.sSuccess, "fException during closing driver : " + e);
                }
                throw new IOException(e);
            }
        }
        finally
        {
            myConnection.inWrite = false;
        }
    }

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

    public void run()
    {
        super.run();
        // A timed flush also clears the per-flush write count.
        sMyWriteCount = 0;
    }

    private boolean inPeak(fBaseEvent anEvent)
    {
        if( anEvent == null )
        {
            return inPeak;
        }
        // Synchronous events never count as peak traffic, so a drained queue always flushes them
        // at once.
        if( anEvent.isSynchronous() )
        {
            return false;
        }
        if( sMyPeakOverwrite )
        {
            return true;
        }
        long now = System.nanoTime();
        // Writes are counted within the current window. The first event after the window ends
        // opens a new one and judges the previous count; that event itself is not counted.
        if( myLastCheck + sPeakDetectSizeMs > now )
        {
            myWriteCount++;
        }
        else
        {
            myLastCheck = now;
            if( myWriteCount > sPeakCountSize )
            {
                if( inPeak == false )
                {
                    inPeak = true;
                }
                // A busy window keeps the peak for at least one more window. Example: 351 writes
                // within 500 ms hold inPeak until now plus 500 ms.
                myPeakEnd = now + sPeakDetectSizeMs;
            }
            else
            {
                if( inPeak == true && myPeakEnd < now )
                {
                    inPeak = false;
                }
            }
            myWriteCount = 0;
        }
        return inPeak;
    }

    public static class fGlobalPeakMonitor extends fScheduledTask
    {
        long oldDetectSize;

        public fGlobalPeakMonitor()
        {
            super();
            oldDetectSize = sPeakDetectSize;
            sMyPeakOverwrite = false;
        }
        public long reSchedule()
        {
            // A monitor that has been replaced in myMonitor stops itself.
            if( myMonitor != this )
            {
                return -1;
            }
            return 1000;
        }

        public String getName()
        {
            return "System I/O Throughput monitor";
        }

        public void execute()
        {
            if( oldDetectSize != sPeakDetectSize )
            {
                sPeakDetectSizeMs = sPeakDetectSize*1000*1000;
                oldDetectSize = sPeakDetectSize;
            }
            long totalTxEvents = sMyTotalWrites.getAndSet(0);
            // A limit of 0 or less disables the override. Example: 100001 writes in a second
            // against 100000 puts every handler in peak mode until the next check.
            sMyPeakOverwrite = ( fConnectionSettings.sMyMaxNoOfEventsPerSecond > 0 && totalTxEvents > fConnectionSettings.sMyMaxNoOfEventsPerSecond );
        }
    }
}
