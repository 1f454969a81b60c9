/*
 * Parks and unparks threads through LockSupport and registers System.nanoTime as the timer's nano
 * source. The constructor times ten parks made with nanoSupport off; if they take under 100 ms in
 * total, nanoSupport is set and later park calls scale their argument by
 * fJDKHelper.sNanoMultiplier.
 */
package com.zalvavio.foundation.drivers.jdk.v1_5;

import com.zalvavio.foundation.base.fNanoSupport;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.jdk.fThreadWait;
import com.zalvavio.foundation.threads.fThread;

import java.util.concurrent.locks.LockSupport;

public class fThreadWaitImpl implements fThreadWait
{
    private boolean nanoSupport;
    
    public fThreadWaitImpl()
    {
        long time = System.currentTimeMillis();
        nanoSupport = false;
        for (int i=0;i<10;i++)
        {
            park(100);
        }
        // Ten parks taking 3 ms in total set it true, while ten taking 150 ms leave it false.
        nanoSupport = (System.currentTimeMillis()-time)<100;
        fTimer.setNanoSupport(new fNanoSupportImpl());
    }
    public void park(long nanos)
    {
        if (nanoSupport)
            LockSupport.parkNanos(nanos*fJDKHelper.sNanoMultiplier);
        else
            LockSupport.parkNanos(nanos);
    }

    public void unpark(Thread t)
    {
        LockSupport.unpark(t);
    }
    public void unpark(fThread t)
    {
        LockSupport.unpark(t.getNative());
    }
    public boolean supportNanoWait()
    {
        return nanoSupport;
    }
    
    public static class fNanoSupportImpl implements fNanoSupport
    {
        public long nanoTime()
        {
            return System.nanoTime();
        }
    }
}
