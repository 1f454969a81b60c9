package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.threads.fThreadScheduler;

/**
 * KeepAlive service class that ensures connections remain alive
 *
 *
 */
public class fConnectionKeepAlive extends fScheduledTask
{
    /**
     * Manager that maintains pool of threads for keepalive requests
     */
    private static fThreadScheduler sMyKeepAliveManager = null;

    /**
     * The time in ms between sending keep alive requests
     *
     * Default is 60sec
     */
    static long sKeepAliveTimer = 60*1000L;

    /**
     * The time in ms between sending keep alive requests on Flex connectivity
     *
     * Default is 25sec
     */
    static long sFlexKeepAliveTimer = 25*1000L;

    /**
     * Actual keep alive timeout in ms
     */
    protected long myKeepAlive;

    /**
     * Thread Pool used to run keep alive checks
     */
    public static fThreadPool sMyThreadPool = null;

    public static void setupKeepAliveThreadPool()
    {
        sMyThreadPool = new fThreadPool("KeepAlive", 2, 0, 60*1000);
    }

    /**
     * Connection that needs to be kept alive
     */
    private fConnection myConnection;

    /**
     * The number of ms to wait before checking again
     */
    private transient long myNextHeartBeat = 0;

    /**
     * Creates a new keep alive service that uses the keep alive time of the connection's factory
     *
     * @param aConnection the connection to maintain
     *
     */
    public fConnectionKeepAlive(fConnection aConnection)
    {
        if( sMyKeepAliveManager == null)
        {
            sMyKeepAliveManager = fThreadScheduler.getInstance();
        }
        myConnection = aConnection;
        myKeepAlive = aConnection.getFactory().getKeepAliveTime();
        // IPC drivers always use 10000 ms, whatever the factory or a later setKeepAliveTime gives.
        if (aConnection.getDriver().isIPC())
        {
            myKeepAlive = 10000;
        }
        if (sMyThreadPool != null)
        {
            setThreadPool(sMyThreadPool);
        }
        sMyKeepAliveManager.addTask(this, myKeepAlive);
        if ( fLogger.getLogLevel() <= fLogger.sInformative )
        {
            fLogger.println( fLogger.sInformative, "IO : [" + myConnection.id + "] KeepAlive> Scheduling initial keep alive in " + myKeepAlive + " ms");
        }
    }

    public String getID()
    {
        return myConnection.getID();
    }

    /**
     * The time in ms between sending keep alive requests
     *
     * @param aTimeOut
     */
    public void setKeepAliveTime(long aTimeOut)
    {

        myKeepAlive = aTimeOut;
        if (myConnection.getDriver().isIPC())
        {
            myKeepAlive = 10000;
        }
        // Removing and re-adding the task applies the new interval at once instead of after the
        // old one expires.
        sMyKeepAliveManager.delTask(this);
        sMyKeepAliveManager.addTask(this, myKeepAlive);
    }

    /**
     * Gets the keep alive time in ms
     *
     * @return the number of ms beteen keep alive requests
     */
    public long getKeepAliveTime()
    {
        return myKeepAlive;
    }

    public String getName()
    {
        return "I/O Keep Alive for "+myConnection.getID();
    }

     public boolean checkStillReceivingEvents()
     {
         // A value of zero or less turns the receive-side check off.
         if( fConnectionSettings.sPermittedMissedKeepAlives <= 0 )
         {
             return true;
         }
        // The extra 1000 ms treats the link as idle up to a second early. Example: keep alive
        // 60000 and last receive 59500 ms ago gives 60500, which passes the test.
        long idleAdjustedTime = (fTimer.getTicks() - myConnection.myLastRxTime)+1000;
        // The first threshold is missed count times keep alive, then a 5000 ms grace before
        // closing. Example: 3 and 60000 warns at 180000 ms and closes at 185000 ms.
        if( idleAdjustedTime >= ((fConnectionSettings.sPermittedMissedKeepAlives*myKeepAlive)) )
        {
            if( idleAdjustedTime >= ((fConnectionSettings.sPermittedMissedKeepAlives*myKeepAlive)+5000) )
            {
                if( fLogger.getLogLevel() <= fLogger.sWarning )
                {
                    fLogger.println(fLogger.sWarning, "IO : ["+myConnection.id+"] KeepAlive> Still not received any events from the server after allowing time for drift. Closing connection.");
                }
                myConnection.close();
                return false;
            }
            else
            {
                if( fLogger.getLogLevel() <= fLogger.sWarning )
                {
                    fLogger.println(fLogger.sWarning, "IO : ["+myConnection.id+"] KeepAlive> No longer receiving any events from the server checking again in 5000ms");
                }
                // Shortens the next run so the grace window is checked again in 5 s.
                myNextHeartBeat = 5000;
            }
        }
        return true;
    }
    public void close()
    {
        sMyKeepAliveManager.delTask(this);
    }

    /**
     * Returns the delay in ms before the next execute(), or -1 to stop the task once the
     * connection is no longer alive.
     */
    public long reSchedule()
    {
        if( myConnection.isAlive() )
        {
            // 0 means execute() chose no delay. The task then falls back to sKeepAliveTimer, or to
            // 60 s if that is 0.
            if( myNextHeartBeat == 0 )
            {
                if( sKeepAliveTimer != 0 )
                {
                    myNextHeartBeat = sKeepAliveTimer;
                }
                else
                {
                    myNextHeartBeat = 60*1000;
                }
            }
            if( fLogger.getLogLevel() <= fLogger.sSuccess )
            {
                fLogger.println(fLogger.sSuccess, "IO : ["+myConnection.id+"] KeepAlive> Scheduling keep alive in "+myNextHeartBeat+" ms");
            }
            return myNextHeartBeat;
        }
        if( fLogger.getLogLevel() <= fLogger.sInformative )
        {
            fLogger.println(fLogger.sInformative, "IO : ["+myConnection.id+"] KeepAlive> Terminating KeepAlive task connection has been closed");
        }
        return -1;
    }

    public void execute()
    {
        if( myConnection.isAlive() )
        {
            // A keep alive is only considered when nothing is queued or being written.
            if( myConnection.getQueueSize() == 0 && myConnection.inWrite == false)
            {
                // Same 1000 ms slack as the receive check.
                long idleAdjustedTime = (fTimer.getTicks() - myConnection.myLastTxTime)+1000;
                if( idleAdjustedTime >= myKeepAlive )
                {
                    myNextHeartBeat = myKeepAlive;
                    if( fLogger.getLogLevel() <= fLogger.sSuccess )
                    {
                        fLogger.println(fLogger.sSuccess, "IO : ["+myConnection.id+"] KeepAlive> Sending keep alive packet");
                    }
                    fBaseEvent ka = myConnection.myFactory.getKeepAlive(myConnection);
                    //Queue KEEPALIVE api regularly
                    try
                    {
                        // Write errors are only logged; the task stays scheduled.
                        myConnection.write(ka);
                    }
                    catch(Exception e)
                    {
                        fLogger.println( e );
                    }
                }
                else
                {
                    // Wakes when the keep alive falls due. Example: keep alive 60000 and adjusted
                    // idle 45000 give 15000. Delays of 2 minutes or more leave the previous value
                    // in place.
                    long nextHeartBeat = (myKeepAlive-idleAdjustedTime);
                    if( nextHeartBeat < 0 )
                    {
                        myNextHeartBeat = 1000;
                    }
                    else
                    {
                        if( nextHeartBeat < 2*60*1000 )
                        {
                            myNextHeartBeat = nextHeartBeat;
                        }
                    }
                }
            }
            else
            {
                myNextHeartBeat = myKeepAlive;
                if( fLogger.getLogLevel() <= fLogger.sSuccess )
                {
                    fLogger.println(fLogger.sSuccess, "IO : ["+myConnection.id+"] KeepAlive> Not required, setting next heart beat time to be "+myNextHeartBeat+" ms");
                }
            }
            // Runs last so that its 5000 ms recheck overrides the delay chosen above.
            checkStillReceivingEvents();
        }
    }

    /**
     * Sets whether or not the Keepalive is for a Flex connection
     * and hence sets the timeout accordingly
     *
     * @param aBoolean is this keep alive for a flex connection
     */
    public void setIsFlex(boolean aBoolean)
    {
        if( aBoolean == true )
        {
            setKeepAliveTime(sFlexKeepAliveTimer);
        }
        else
        {
            setKeepAliveTime(sKeepAliveTimer);
        }
    }
}
