/*
 * Queues objects and drains them on a shared static write pool, adding one task per queue. push
 * enqueues under myMutex and adds this queue to the pool only while isAdded is clear. execute
 * processes and pops heads until the queue is empty. reQueue resets isAdded once the queue is
 * empty or closed, so the next push schedules it again. The pool is created lazily, sized by the
 * min and max thread counts in effect at creation.
 */
package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.collections.fQueue;
import com.zalvavio.foundation.io.fConnectionSettings;

import java.io.IOException;

public class fProcessPooledQueue extends fProcessQueue implements fTask
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.9 $";
  
    private fQueue myQueue;
    private boolean isSuspended = false;
    private boolean isOpen = true;
    private Object myMutex;
    private boolean isAdded = false;
    
    private static fThreadPool sMyWritePool = null;
    private static Object lock = new Object();
    public static int sMyMinThreadCount = 5;
    public static int sMyMaxThreadCount = 1000;
 
    /**
     * Creates the shared pool at most once: callers test for null without the lock, and this
     * method tests again inside it.
     */
    protected static void setupPool() 
    {
            synchronized(lock) {
                if (sMyWritePool == null )
        {
                    sMyWritePool = new fThreadPool("WritePool", sMyMinThreadCount, 0, 0, 8, sMyMaxThreadCount);
        }
            }
    }
    
    public static int getMinThreadCount() 
    {
        return sMyMinThreadCount;
    }
    
    /**
     * Takes effect only if set before the pool is created, whereas the max count is also applied
     * to an existing pool.
     */
    public static void setMinThreadCount(int a_min) 
    {
        sMyMinThreadCount = a_min;
    }
    
    public static int getMaxThreadCount()
    {
        return sMyMaxThreadCount;
    }
    
    public static void setMaxThreadCount(int a_max)
    {
        sMyMaxThreadCount = a_max;
        if (sMyWritePool != null )
    {
            sMyWritePool.setMaxSize(a_max);
    }
    }
    
    public static fThreadPool getWritePool()
    {
    	if (sMyWritePool == null )
     {
        setupPool();
     }
        return sMyWritePool;
    }
    
    public fProcessPooledQueue(fQueueHandler aHandler, int lowWaterMark, int highWaterMark)
    {
        this(aHandler, lowWaterMark, highWaterMark, Thread.NORM_PRIORITY, "fProcessThreadedQueue");
    }
    
    /**
     * aPriority and aName are not used; the queue capacity comes from
     * fConnectionSettings.getHWMark().
     */
    public fProcessPooledQueue(fQueueHandler aHandler, int lowWaterMark, int highWaterMark, int aPriority, String aName)
    {
        super(aHandler, lowWaterMark, highWaterMark);
        myQueue = new Queue(fConnectionSettings.getHWMark());
        myMutex = new Object();
        if (sMyWritePool == null)
    {
                setupPool();
    }
    }

    public int length()
    {
        return(myQueue.size() );
    }

    public long size()
    {
        return(myQueue.size() );
    }

    public boolean isSuspended()
    {
        return( isSuspended );
    }

    public void setHighWaterMark(int a_hwm)
    {
        super.setHighWaterMark(a_hwm);
    }
    
    public void setLowWaterMark(int a_lwm)
    {
        super.setLowWaterMark(a_lwm);
    }


    public void push(Object a_object)
    {
    	push(a_object, true);
    }
    
    public void push(Object a_object, boolean a_flush)
    {
      // Suspends producers once the size reaches the high watermark unless it is -1; a_flush is
      // ignored.
      if( ((myQueue.size() >= myHighWaterMark) && myHighWaterMark != -1 ) && !isSuspended )
      {
          isSuspended = true;
          myHandler.reachedHWM();
      }
    
      synchronized(myMutex)
      {
        myQueue.put(a_object);
        // isAdded keeps this queue from being added to the pool more than once while a task is
        // pending.
        if( !isAdded) {
        	sMyWritePool.addTask(this);
          isAdded = true;
        }
      }
    }

    
    /**
     * Only clears isOpen: queued objects stay, and reQueue returns false from then on.
     */
    public void close()
    {
        isOpen = false;
    }
    
    

    public void execute()
    {
      while( myQueue.size() != 0 )
      {
          try        
          {
              final Object o = myQueue.top();
              // length() still counts the head, so the handler sees a count that includes o; the
              // head is popped even when processObject throws.
              myHandler.processObject(o, length(), true);
          }
          catch( IOException e) { } 
          pop();
      }
    }
    
    
    public boolean reQueue()
    {
      synchronized(myMutex) {
        // false clears isAdded, so a later push adds the task again.
        isAdded = (myQueue.size() != 0 && isOpen);
        return isAdded;
    }
    }
    
    private Object pop()
    {
      // Resumes producers when the size before removal is at or under a low watermark other than
      // -1.
      if( isSuspended && (myQueue.size() <= myLowWaterMark)
        && (myLowWaterMark != -1) && isSuspended )
    {
      isSuspended = false;
      myHandler.reachedLWM();
    }
      Object o = null;
      synchronized(myMutex)
        {
        o = myQueue.pop();
      }
      return o;
  }
}
