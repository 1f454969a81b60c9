/*
 * Hands out daemon Timers shared by name, cancels them and drops them from the shared map, creates
 * plain threads, and schedules tasks on a given Timer. The scheduling helpers return the task they
 * are given.
 */
package com.zalvavio.foundation.vm;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

public class VMHelper
{
    /**
     * Maps each name to its Timer. Every access locks on this map.
     */
    private static LinkedHashMap<String, Timer> myTimers = new LinkedHashMap<String, Timer>();
    
    public static boolean supportsJMX()
    {
        return true;
    }
    
    public static Timer getTimer(String name)
    {
        synchronized(myTimers)
        {
            Timer tmr = myTimers.get(name);
            // An unknown name gets a new daemon Timer. The put below runs either way, so a known
            // name just stores the same Timer again.
            if(tmr == null)
                tmr = new Timer(name, true);
            myTimers.put(name, tmr);
            return tmr;
        }
    }
    
    public static void cancelTimer(Timer tmr)
    {
        synchronized(myTimers)
        {
            if(myTimers.values().contains(tmr))
            {
                Iterator<Timer> it = myTimers.values().iterator();
                while(it.hasNext())
                {
                    Timer tmr2 = it.next();
                    // Matches by identity and removes only the first entry holding this Timer.
                    if(tmr2 == tmr)
                    {
                        it.remove();
                        break;
                    }
                }
            }
            // Cancels the Timer even when it was not in the map.
            tmr.cancel();
        }
    }
    
    public static Thread allocateThread(Runnable run)
    {
        return new Thread(run);
    }

    public static TimerTask schedule(Timer tmr, TimerTask theTaskToSchedule, long theDelay, long thePeriod)
    {
        tmr.schedule(theTaskToSchedule, theDelay, thePeriod);
        return theTaskToSchedule;
    }

    public static TimerTask scheduleAtFixedRate(Timer tmr, TimerTask theTaskToSchedule, long theDelay, long thePeriod)
    {
        tmr.scheduleAtFixedRate(theTaskToSchedule, theDelay, thePeriod);
        return theTaskToSchedule;
    }
    
    
}
