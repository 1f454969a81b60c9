package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.fDriver;

/**
 * A connection waiting to authenticate, as held by an fDriverConnectionMonitor. The entry
 * remembers when it was created (or last refreshed) and the remote host of its driver, under
 * which the monitor counts it.
 */
public class fDriverMonitorEntry
{
    /** The driver of the unauthorised connection */
    protected fDriver myDriver;

    /** The remote host, taken once from the driver id so that add and remove use the same key */
    private final String myHostName;

    /** The time (fTimer ticks) the entry was created or last refreshed */
    private long myTime;

    /**
     * @param aDriver the driver of the connection being monitored
     */
    public fDriverMonitorEntry(fDriver aDriver)
    {
        myDriver = aDriver;
        myHostName = hostOf(aDriver);
        myTime = fTimer.getTicks();
    }

    /**
     * The driver id is "host:port"; the host is everything before the last colon.
     */
    private static String hostOf(fDriver aDriver)
    {
        String id = null;
        try
        {
            id = aDriver.getId();
        }
        catch (Exception e)
        {
        }
        if (id == null)
        {
            return "unknown";
        }
        int idx = id.lastIndexOf(':');
        return idx > 0 ? id.substring(0, idx) : id;
    }

    /**
     * Restarts the authentication timeout of this entry.
     */
    public void refresh()
    {
        myTime = fTimer.getTicks();
    }

    public fDriver getDriver()
    {
        return myDriver;
    }

    public String getHostName()
    {
        return myHostName;
    }

    /**
     * @return the time the entry was created or last refreshed, in fTimer ticks
     */
    public long getTime()
    {
        return myTime;
    }

    public String toString()
    {
        return "Connection " + myHostName + " [" + (myDriver == null ? null : myDriver.getId()) + "]";
    }
}
