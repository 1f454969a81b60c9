/*
 * Base for tasks ordered by a due time in ticks, with a process-wide unique id as tie-breaker.
 * Constructors stamp the time as the current tick count plus an optional delay. lessThan and
 * equals compare against other tasks or a Long tick value, and reQueue hands the task back to the
 * scheduler with the timeout from reSchedule.
 */
package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.SortedObject;

public abstract class fScheduledTask implements fTask, SortedObject
{
  public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.12 $";

  protected long myScheduledTime;
  protected int myUniqueId = 0;
  protected fThreadScheduler myScheduler;
  protected fThreadPool myThreadPool;
  /**
   * Drawn under idLock, so each instance these constructors build gets a distinct id unless
   * setUniqueId overrides it.
   */
  protected static int sUniqueId = 0;
  protected static final Object idLock = new Object();
  
  public fScheduledTask()
  {
    myThreadPool = null;
    myScheduledTime = fTimer.getTicks();
    synchronized(idLock) {
      myUniqueId = sUniqueId++;
    }
  }

  public fScheduledTask(fThreadPool a_pool)
  {
    myThreadPool = a_pool;
    myScheduledTime = fTimer.getTicks();
    synchronized(idLock) {
      myUniqueId = sUniqueId++;
    }
  }

  public fScheduledTask(fThreadPool a_pool, long a_delay)
  {
    myThreadPool = a_pool;
    // A delay of 500 at tick 1000 gives a scheduled time of 1500.
    myScheduledTime = a_delay + fTimer.getTicks();
    synchronized(idLock) {
      myUniqueId = sUniqueId++;
   }
  }

  public long getTime()
  {
    return( myScheduledTime );
  }

  public fThreadPool getThreadPool()
  {
    return( myThreadPool );
  }

  public void setThreadPool(fThreadPool a_pool)
  {
    myThreadPool = a_pool;
  }


  /**
   * a_time is relative to now, like the constructor delay, not an absolute tick.
   */
  public void setTime(long a_time)
  {
    myScheduledTime = a_time + fTimer.getTicks();
  }

  public abstract long reSchedule();

  public String getName()
  {
    return getClass().getName();
  }

  /**
   * Requires setScheduler first. A return of -1 from reSchedule ends the task, and the result here
   * is always false because rescheduling goes through the scheduler.
   */
  public boolean reQueue()
  {
    long timeout = reSchedule();
    if( timeout != -1 )
    {
      myScheduler.addTask(this, timeout);
    }

    return( false );
  }

  public int getUniqueId()
  {
    return( myUniqueId );
  }

  public void setUniqueId(int a_id)
  {
    myUniqueId = a_id;
  }

  public void setScheduler(fThreadScheduler a_scheduler)
  {
    myScheduler = a_scheduler;
  }


  public boolean equals(Object a_b)
  {
    return( compare(a_b) == 0 );
  }

  public int hashCode()
  {
    return( (int) myScheduledTime + myUniqueId );
  }

  public boolean lessThan(Object a_b)
  {
    return( compare(a_b) < 0 );
  }

  private long compare(Object a_b)
  {
    // The sign of the returned difference gives the order, and equal times fall back to id order.
    // Any other type compares as greater, so equals and lessThan are false for it.
    if( a_b instanceof Long )
    {
      Long timeout = (Long) a_b;
      return( myScheduledTime - timeout.longValue() );
    }
    else if( a_b instanceof fScheduledTask )
    {
      fScheduledTask task = (fScheduledTask) a_b;
      long result = (myScheduledTime - task.myScheduledTime);
      if( result == 0 )
      {
        return( myUniqueId - task.myUniqueId );
      }

      return( result );
    }
    else
      return( 1 );
  }

  public boolean equals(long a_l)
  {
    return( myScheduledTime == a_l );
  }

  public boolean lessThan(long a_l)
  {
    return( myScheduledTime < a_l );
  }

}
