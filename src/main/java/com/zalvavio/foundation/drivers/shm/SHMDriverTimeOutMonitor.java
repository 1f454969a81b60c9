/*
 * Runs a singleton scheduled task every SHMConstants.sTimeOutPoll that closes registered
 * fSHMDriver instances whose hasTimedOut returns true. Drivers are added and removed under a lock
 * on the map, which works as an insertion-ordered set.
 */
package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Set;

public class SHMDriverTimeOutMonitor extends fScheduledTask
{

    private static final SHMDriverTimeOutMonitor sInstance = new SHMDriverTimeOutMonitor();
    
    public static SHMDriverTimeOutMonitor getInstance()
    {
        return sInstance;
    }
    
    private final LinkedHashMap<fSHMDriver,fSHMDriver> myMap = new LinkedHashMap<fSHMDriver,fSHMDriver>();
    
    private SHMDriverTimeOutMonitor()
    {
        fThreadScheduler.getInstance().addTask(this,SHMConstants.sTimeOutPoll);
    }
    
    public void add(fSHMDriver aDriver)
    {
        synchronized(myMap)
        {
            myMap.put(aDriver, aDriver);
        }
    }
    
    public void remove(fSHMDriver aDriver)
    {
        synchronized(myMap)
        {
            myMap.remove(aDriver);
        }
    }
    
    @Override
    public long reSchedule()
    {
        return SHMConstants.sTimeOutPoll;
    }

    @Override
    public void execute()
    {
        LinkedList<fSHMDriver> drivers = new LinkedList<fSHMDriver>();
        // Only the timed-out drivers are collected while the lock is held. They are closed after
        // the lock is released and iteration ends, so a close that calls remove cannot change the
        // map mid-iteration.
        synchronized(myMap)
        {
            Set<fSHMDriver> aKeys = myMap.keySet();
            Iterator<fSHMDriver> it = aKeys.iterator();
            while (it.hasNext())
            {
                fSHMDriver aDriver = it.next();
                if ( aDriver.hasTimedOut() )
                    drivers.push(aDriver);
            }
        }
        while (drivers.size() != 0 )
        {
            fSHMDriver aDriver = drivers.pop();
            // A failure closing one driver is logged and does not stop the remaining drivers from
            // being closed.
            try
            {
                fLogger.println("SHM> Closing driver due to time out");
                aDriver.close();
            }
            catch (Exception e)
            {
                fLogger.println(e);
            }
        }
    }
}
