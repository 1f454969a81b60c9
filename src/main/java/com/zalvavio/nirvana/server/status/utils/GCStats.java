/*
 * Totals collection counts and collection times, in milliseconds, across every garbage collector
 * bean of the running JVM.
 */
package com.zalvavio.nirvana.server.status.utils;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

public final class GCStats
{
    private long totalGC;
    private long totalTime;

    
    public long getTotalGC()
    {
      
        return totalGC;
    }

    public long getTotalGCTime()
    {
      
        return totalTime;
    }
    
    /**
     * Not scheduled itself: the totals stay at zero until a caller invokes execute, and then hold
     * the sums from the latest call. For example, collectors reporting counts 3 and 7 give 10.
     */
    public void execute()
    {
            // Sum over all collectors; a negative value means the collector does not report it
            long countSum = 0;
            long timeSum = 0;
            for (GarbageCollectorMXBean garbage : ManagementFactory.getGarbageCollectorMXBeans())
            {
                    long count = garbage.getCollectionCount();
                    if (count >= 0)
                    {
                            countSum += count;
                    }
                    long time = garbage.getCollectionTime();
                    if (time >= 0)
                    {
                            timeSum += time;
                    }
            }
            totalGC = countSum;
            totalTime = timeSum;
    }
    
}
