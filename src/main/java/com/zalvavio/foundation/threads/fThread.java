package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.collections.fCircularBuffer;

/**
 * Wraps an hThread, recycling up to sMyReuseSize of them through a circular buffer.
 */
public abstract class fThread 
{  
  /**
   * Static counter of how many threads have been re-used by fThreads
   */
  private static long sMyReusedThreads = 0;
  
  /**
   * Static counter of how many vended threads
   */
  private static long sMyVendedThreads = 0;
  
  /**
   * Static counter of how many objects can be stored for reuse
   */
  public static int sMyReuseSize = 10;
  
  /**
   * Static circular buffer to hold the reuse objects
   */
  private static final fCircularBuffer<hThread> sMyReuseQueue = new fCircularBuffer(sMyReuseSize);
  
  public static int getStoredThreads() 
  {
  	return sMyReuseQueue.size();
  }
  
  public static void putStoredThread(hThread a_thread) 
  {
  	sMyReuseQueue.put(a_thread);
  }
  
  public static long getVendedThreads() 
  {
  	return sMyVendedThreads;
  }

  /**
   * Return the number of threads re-used from the queue
   * @return number of threads re-used
   */
  public static long getReUsedThreads() 
  {
  	return sMyReusedThreads;
  }
  
  private hThread myThread;
  
  public fThread()
  {
    myThread = sMyReuseQueue.get();
    
    if( myThread != null )
    {
      myThread.setName("ReUsed->waiting name");
      // A recycled thread is marked unnamed until setName() is called.
      myThread.nameSet = false;
      sMyReusedThreads++;
    }
    else 
    {
    	myThread = new hThread();
    }
    
    // Binds the native thread to this fThread before start().
    myThread.reset(this);
    sMyVendedThreads++;
  }

  public void setName(String a_name)
  {
    if( myThread == null )
    {
      return;
    }
    
    myThread.setName(a_name);
    myThread.nameSet = true;
  }

  public String getName()
  {
    return( myThread.getName() );
  }

  public void start()
  {
    myThread.start();
  }

  /**
   * Has no effect.
   */
  public void setDaemon(boolean on)
  {
  }

  public void setPriority(int a_priority)
  {
    // Clamps the priority to Thread.MIN_PRIORITY..Thread.MAX_PRIORITY.
    if( a_priority > Thread.MAX_PRIORITY )
    {
      a_priority = Thread.MAX_PRIORITY;
    }

    if( a_priority < Thread.MIN_PRIORITY )
    {
      a_priority = Thread.MIN_PRIORITY;
    }

    myThread.setPriority(a_priority);
  }

  public boolean isAlive()
  {
    return( myThread.isAlive() );
  }

  public void sleep(long a_sleeptime)
    throws InterruptedException
  {
    // Sleeps the calling thread, not the wrapped one.
    Thread.sleep(a_sleeptime);
  }

  public boolean isThread(Thread a_thread)
  {
    hThread tmp = myThread;  
    
    return((tmp != null) && (tmp.isThread(a_thread)));
  }

  public Thread getNative()
  {
    hThread tmp = myThread;
    
    if (tmp == null)
    {
      return(null);
    }
    
    return(tmp.getNative());
  }

  public abstract void run();

  protected void localRun()
  {
    try
    {
      run();
    }
    finally
    {
      // Runs even if run() throws; afterwards setName is ignored, isThread returns false and
      // getNative returns null.
      myThread.stop();
      myThread = null;
    }
  }
}
