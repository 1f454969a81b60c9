package com.zalvavio.nirvana.apps;

import com.zalvavio.nirvana.client.nConnectionQueueListener;
import com.zalvavio.nirvana.client.nSession;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Vector;

/**
 * Nirvana usage monitor, enables you to log session statistics to something you
 * can interrogate after the client application has been running for some time,
 * looking for bottleneck/bursts/trends in its operation...
 */
public class nSessionUsageMonitor extends Thread
{
    /** Singleton */
    private static nSessionUsageMonitor myInstance;
    /** The list of sessions */
    private Vector mySessionList;
    /** Are we running */
    private volatile boolean run = true;
    /** Delay times between log writes (milliseconds) */
    private double delayTime = 1000;
    /** The file to write the logging to */
    private File myTestFile;

    /** Constructor for singleton */
    protected nSessionUsageMonitor()
    {
        // The list is created before start() so the thread never sees it as null; the monitor is
        // running as soon as the single instance exists.
        mySessionList = new Vector();
        myTestFile = new File("session.log");
        // Daemon so this endless polling loop never keeps the JVM alive after the application's
        // own threads finish.
        setDaemon(true);
        start();
    }

    /**
     * Returns the instance of this class
     * 
     * @return the session usage monitor
     */
    public static synchronized nSessionUsageMonitor getInstance()
    {
        // Return (creating if required) the instance of this class
        if (myInstance == null)
            myInstance = new nSessionUsageMonitor();
        return myInstance;
    }

    /**
     * Adds a session to be monitored
     * 
     * @param aSession
     *            the session to add
     */
    public void addSession(nSession aSession)
    {
        addSession(aSession, null);
    }

    /**
     * Adds a session to be monitored
     * 
     * @param aSession
     *            the session to add
     * @param aClientListener
     *            the client listener to use to listen for events
     * 
     */
    public void addSession(nSession aSession, nConnectionQueueListener aClientListener)
    {
        // The container is registered as the session's queue listener; it counts water-mark events
        // itself and passes every event on to aClientListener when one is given.
        Container myCont = new Container(aSession, aClientListener, true);
        try
        {
            aSession.addConnectionQueueListener(myCont);
        }
        catch (Exception e)
        {
            // On failure the container is rebuilt without the client listener, so its water-mark
            // columns start from -1 instead of 0.
            myCont = new Container(aSession, null, false);
            System.out.println("UNABLE TO ADD Connection Queue Listener");
        }
        mySessionList.add(myCont);
    }

    /**
     * Delete a session from our monitoring
     * 
     * @param aSession
     *            the session to delete
     */
    public void delSession(nSession aSession)
    {
        // The list holds containers, so find the one wrapping this session
        for (int i = 0; i < mySessionList.size(); i++)
        {
            // Matches by reference and removes only the first container wrapping this session.
            if (((Container) mySessionList.elementAt(i)).session == aSession)
            {
                mySessionList.removeElementAt(i);
                break;
            }
        }
    }

    /**
     * Creates the logging file
     */
    public void startLogging()
    {
        try
        {
            // run() writes only while this file exists, so creating it switches logging on; an
            // existing file is kept and appended to.
            myTestFile.createNewFile();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Renames the logging file
     */
    public void stopLogging()
    {
        try
        {
            Date myDate = new Date();
            // Spaces and colons from Date.toString() are replaced so the name is usable as a file
            // name on common file systems.
            String theNewName = "session-" + myDate.toString() + ".log";
            theNewName = theNewName.replaceAll(" ", "-");
            theNewName = theNewName.replaceAll(":", "-");
            System.out.println("Renaming to " + theNewName);
            // After the rename session.log no longer exists, so run() stops writing until
            // startLogging() creates it again.
            myTestFile.renameTo(new File(theNewName));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the time between polls
     * 
     * @return the time between polls
     */
    public long getDelayTime()
    {
        return (long) delayTime;
    }

    /**
     * Sets the time between polls (minimum 500ms)
     * 
     * @param aValue
     *            the time between polls
     */
    public void setDelayTime(long aValue)
    {
        // 500 ms floor; it also keeps the per-second rate division in run() well away from zero.
        if (aValue < 500)
            aValue = 500;
        delayTime = aValue;

    }

    /**
     * Shut down the session monitor
     */
    public void close()
    {
        // The loop sees this only after its current sleep and write pass, so up to one more row
        // can be written.
        run = false;
    }

    /**
     * Actually watch the session (don't call this)
     */
    public void run()
    {
        System.out.println("Starting session usage logging");
        int aCtr = 0;
        while (run == true)
        {
            FileOutputStream myOS = null;
            try
            {
                // Sleeps before writing, so the first row appears one delay after start.
                Thread.sleep((long) delayTime);
                if (myTestFile.exists() == true)
                {
                    // Opened in append mode and closed every pass, so nothing holds the file
                    // between passes and stopLogging() can rename it.
                    myOS = new FileOutputStream(myTestFile, true);
                    // The header is written on the first pass, into an empty file, and then every
                    // 41 passes, as aCtr runs 0..40 and wraps to 0.
                    if (aCtr == 0 || myTestFile.length() == 0)
                        myOS
                                .write("Date,Session Id,Events Rx,Events Tx,Bytes Rx,Bytes Tx,Queue Size,Rx events/sec,Tx events/sec,Rx bytes/sec,Tx bytes/sec,Low Water, High Water\r\n".getBytes());
                    aCtr++;
                    if (aCtr > 40)
                        aCtr = 0;
                    Date myDate = new Date();
                    // Write the data
                    for (int i = 0; i < mySessionList.size(); i++)
                    {
                        Container thisList = (Container) mySessionList.elementAt(i);
                        // How fast are we consuming/sending
                        double myPrevTx = thisList.getLastTx();
                        double myPrevRx = thisList.getLastRx();
                        double myLastSentCount = thisList.getLastEventTx();
                        double myLastRcvCount = thisList.getLastEventRx();
                        // Must come after reading the previous totals and before the differences;
                        // the rates are the change since the last pass.
                        thisList.updateCounts();
                        double aDiff = thisList.getLastTx() - myPrevTx;
                        double aRDiff = thisList.getLastRx() - myPrevRx;
                        // Scaled by the configured delay, not the measured time, so the time spent
                        // writing is not counted; e.g. 5000 bytes over a 1000 ms delay gives 5000
                        // bytes/sec, over 2000 ms gives 2500.
                        double txRate = aDiff / delayTime * 1000.0;
                        double rxRate = aRDiff / delayTime * 1000.0;
                        double aTxEvents = thisList.getLastEventTx() - myLastSentCount;
                        double aRxEvents = thisList.getLastEventRx() - myLastRcvCount;
                        double myTxEvents = aTxEvents / delayTime * 1000.0;
                        double myRxEvents = aRxEvents / delayTime * 1000.0;
                        // Column order must match the header: Rx before Tx, then queue size, the
                        // four rates, and the low and high water counts.
                        myOS.write(new StringBuffer(myDate.toString()).append(",").append(thisList.getId()).append(",")
                                .append(thisList.getLastEventRx()).append(",").append(thisList.getLastEventTx())
                                .append(",").append(thisList.getLastRx()).append(",").append(thisList.getLastTx())
                                .append(",").append(thisList.getQueueSize()).append(",").append(myRxEvents)
                                .append(",").append(myTxEvents).append(",").append(rxRate).append(",")
                                .append(txRate).append(",").append(thisList.getLowWaterCount()).append(",")
                                .append(thisList.getHighWaterCount()).append("\r\n").toString().getBytes());
                    }
                }
            }
            catch (Throwable e)
            {
                // Any error, including an interrupted sleep, skips the rest of this pass; the loop
                // goes on polling.
                try
                {
                    // Close the file so it is not left open
                    if (myOS != null)
                        myOS.close();
                }
                catch (Exception e1)
                {
                }
            }
            try
            {
                // Done close it and let file be closed
                if (myOS != null)
                    myOS.close();
            }
            catch (Exception e)
            {
            }

        }
        System.out.println("Terminating session usage logging");
    }

    /**
     * Wrapper class to contain the logging stats about the session
     */
    private class Container implements nConnectionQueueListener
    {
        private nSession session;
        private long lastTx;
        private long lastRx;
        private long lastQSize;
        private long lastEventTx;
        private long lastEventRx;
        private long highWaterCount;
        private long lowWaterCount;
        private nConnectionQueueListener clientListener;

        public Container(nSession session, nConnectionQueueListener aClientListener, boolean registered)
        {
            this.session = session;
            clientListener = aClientListener;
            // Counts start at 0 when the container is registered as the session's queue listener
            // and at -1 when it is not.
            if (registered)
            {
                highWaterCount = 0;
                lowWaterCount = 0;
            }
            else
            {
                highWaterCount = -1;
                lowWaterCount = -1;
            }
            // Takes a first snapshot so the first rates measure from when the session was added,
            // not from zero.
            updateCounts();
        }

        public String getId()
        {
            try
            {
                return session.getId();
            }
            catch (Throwable e)
            {
                // A failing session still gets a row, with an empty id column.
                return "";
            }
        }

        public long getHighWaterCount()
        {
            return highWaterCount;
        }

        public long getLowWaterCount()
        {
            return lowWaterCount;
        }

        public long getLastTx()
        {
            return lastTx;
        }

        public long getLastRx()
        {
            return lastRx;
        }

        public long getQueueSize()
        {
            return lastQSize;
        }

        public long getLastEventRx()
        {
            return lastEventRx;
        }

        public long getLastEventTx()
        {
            return lastEventTx;
        }

        public void updateCounts()
        {
            lastQSize = session.getQueueSize();
            lastTx = session.getOutputByteCount();
            lastRx = session.getInputByteCount();
            lastEventTx = session.getSentEventCount();
            lastEventRx = session.getReceivedEventCount();
        }

        @Override
		public void reachedLWM(long queueSize, int batchSize)
        {
            // Counted before forwarding, so the count holds even if the client listener throws.
            lowWaterCount++;
            if (clientListener != null)
                clientListener.reachedLWM(queueSize, batchSize);
        }

        @Override
		public void reachedHWM(long queueSize, int batchSize)
        {
            highWaterCount++;
            if (clientListener != null)
                clientListener.reachedHWM(queueSize, batchSize);
        }

        @Override
		public void reachedAccessWaitLimit(long queueSize, int batchSize, long remainingLimit, long waitLimit)
        {
            // Wait and block limit events are only forwarded, never counted.
            if (clientListener != null)
                clientListener.reachedAccessWaitLimit(queueSize, batchSize, remainingLimit, waitLimit);
        }

        @Override
		public void reachedPushWaitLimit(long queueSize, int batchSize, long remainingLimit, long waitLimit)
        {
            if (clientListener != null)
                clientListener.reachedPushWaitLimit(queueSize, batchSize, remainingLimit, waitLimit);

        }

        @Override
		public void reachedQueueBlockLimit(long queueSize, int batchSize, long remainingLimit, long waitLimit)
        {
            if (clientListener != null)
                clientListener.reachedQueueBlockLimit(queueSize, batchSize, remainingLimit, waitLimit);

        }

        @Override
		public void queueUnBlocked(long queueSize, int batchSize, long remainingLimit, long waitLimit)
        {
            if (clientListener != null)
                clientListener.queueUnBlocked(queueSize, batchSize, remainingLimit, waitLimit);

        }
    }
}
