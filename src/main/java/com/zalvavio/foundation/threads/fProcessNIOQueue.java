/*
 * Serializes objects from a handler onto a non-blocking output stream. When the stream is idle it
 * writes on the caller's thread; otherwise it queues the objects for a task on the shared write
 * pool. push either writes directly under the inUserWrite claim or enqueues and schedules the
 * task, and the stream's writeReady callback reschedules it when output can resume. execute drains
 * a bounded batch, and reQueue decides whether the task stays scheduled. Changes to the queue,
 * inUserWrite and isScheduled are made while holding the lock on myQueue, so only one thread at a
 * time passes objects to the handler.
 */
package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.collections.fQueue;
import com.zalvavio.foundation.drivers.MonitoredOutputStream;
import com.zalvavio.foundation.drivers.fNIOOutputStream;
import com.zalvavio.foundation.drivers.fWriteReadyCallback;
import com.zalvavio.foundation.io.javascript.fStreamWrapperInterface;
import com.zalvavio.foundation.logger.fLogger;

import java.io.IOException;
import java.io.OutputStream;

public class fProcessNIOQueue extends fProcessQueue implements fWriteReadyCallback, fTask
{
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.76 $";
	/**
	 * Upper bound on objects drained per execute() call; the loop test is loopCount <= sMyLoopCount,
	 * so the default of 30 allows up to 31.
	 */
	private static int sMyLoopCount = 30;
	
	public static int getLoopCount()
	{
		return sMyLoopCount;
	}
	
	public static void setLoopCount(int a_newLoopCount)
	{
		sMyLoopCount = a_newLoopCount;
	}

	protected final fQueue myQueue;
    private static fThreadPool myPool = fThreadPool.getWritePool();
    /**
     * Set when push sees the queue at the high watermark, and cleared by execute once the size
     * falls to the low watermark; volatile because push reads and sets it outside the lock.
     */
    private volatile boolean isSuspended = false;
    /**
     * Set by queueTask and recomputed by reQueue, so the task is added to the pool at most once
     * until reQueue clears it.
     */
    private boolean isScheduled = false;
    private boolean isClosed = false;
    private fNIOOutputStream myNIOStream;
    /**
     * writeReady sets it; execute clears it after a bare flush or once the stream buffer size
     * reaches 20, and reQueue uses it to keep the task scheduled.
     */
    private boolean writeReady = true;
    /**
     * Whichever of push or execute sets this under the lock does the writing; the other side only
     * enqueues or returns.
     */
    private boolean inUserWrite = false;
    
    /**
     * Finds the fNIOOutputStream in one of three ways: the stream itself, the base of a
     * MonitoredOutputStream, or the base of an fStreamWrapperInterface (that base or the
     * MonitoredOutputStream around it). The stream must resolve by one of these paths, because
     * registerCallback is called on the result unconditionally.
     */
    public fProcessNIOQueue(fQueueHandler a_handler, fQueue a_queue, int lowWaterMark, int highWaterMark, OutputStream a_stream) 
    {
        super(a_handler, lowWaterMark, highWaterMark);
        myQueue = a_queue;
        if( a_stream instanceof fNIOOutputStream)
        {
        	myNIOStream = (fNIOOutputStream)a_stream;
        } else if ( a_stream instanceof MonitoredOutputStream ) {
        	OutputStream baseStream = ((MonitoredOutputStream)a_stream).getBaseOutputStream();
        	if( baseStream instanceof fNIOOutputStream) {
        		myNIOStream = (fNIOOutputStream)baseStream;
        	}
        } else if ( a_stream instanceof fStreamWrapperInterface )
        {
        	OutputStream baseStream = ((fStreamWrapperInterface)a_stream).getBaseStream();
        	if( baseStream instanceof fNIOOutputStream ) 
        	{
        		myNIOStream = (fNIOOutputStream)baseStream;
        	} else if ( baseStream instanceof MonitoredOutputStream ) 
        	{
        		OutputStream subBase = ((MonitoredOutputStream)baseStream).getBaseOutputStream();
            	if( subBase instanceof fNIOOutputStream) {
            		myNIOStream = (fNIOOutputStream)subBase;
            	}
        	}
        }
        
        myNIOStream.registerCallback(this);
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

    public boolean isWriting()
    {
    	return myNIOStream.isWriting();
    }
    
    public void push(Object a_object)
    {
    	push(a_object, true);
    }
    
    /**
     * a_flush is not read; the object is either written at once on the caller's thread or queued.
     */
    public void push(Object a_object, boolean a_flush)
    {
    	if( isClosed )
    	{
    		return;
    	}
    	
      // Checked outside the lock, so the size is approximate. With a high watermark of 100 and 100
      // objects queued, this push suspends and calls reachedHWM once. A watermark of -1 disables
      // the check.
      if( ((myQueue.size() >= myHighWaterMark) && myHighWaterMark != -1 ) && !isSuspended )
      {
    	  isSuspended = true;
          myHandler.reachedHWM();
      }
      int count;
      Object o = a_object;
      synchronized(myQueue)
      {
    	  //If the socket is writing, the queue is not empty or a direct write is in progress then add to queue
    	  if( myNIOStream.isWriting() || myQueue.size() != 0 || inUserWrite )
    	  {
    		  myQueue.put(a_object);
    		  //If nothing is currently writing then schedule the queue to drain
    		  if ( !myNIOStream.isWriting() && !inUserWrite )
    		  {
    			  // When the stream or a direct writer is busy, no task is needed: the writer
    			  // drains the queue, or the writeReady callback reschedules.
    			  queueTask();
    		  }
    		  return;
    	  }    	

    	  // The queue is empty and nobody is writing, so this thread claims the writer role before
    	  // releasing the lock; the single direct object gets count 1.
    	  inUserWrite = true;
    	  count = 1;
      }
      // Write directly, then keep draining the queue while the socket is not busy
      try
    {
    	  while(inUserWrite)
    	{
    		  myHandler.processObject( o, count, false);
    		  synchronized(myQueue)
          {
                // count is the queue size including the object about to be popped, so 3 queued
                // gives count 3. The claim is dropped as soon as the stream is writing or the
                // queue is empty, leaving the rest to the writeReady path.
                count = myQueue.size();	
    			if( myNIOStream.isWriting() ||
	                    count == 0 )
    			{
                  inUserWrite = false;
                  break;
    			}
    		  o = myQueue.pop();
    	  }
    	}
    }
    catch (IOException e)
    {
        fLogger.println(fLogger.sSuccess, "NIOQueue push - " + e);
        // The claim must be released, or execute and later pushes would see a writer forever and
        // only enqueue; the failed object is not requeued.
        synchronized(myQueue)
        {
            inUserWrite = false;
        }
        return;
    }
    }

    public void close()
    {
        // Set before emptying, so pushes that check it afterwards stop enqueueing; queued objects
        // are discarded without reaching the handler.
        isClosed = true;
        synchronized(myQueue) {
        	while( myQueue.size() != 0 )
        	{
        		myQueue.pop();
        	}
        }
    }
    
    /**
     * Like close, but moves the queued objects into a_queue in pop order instead of discarding
     * them.
     */
    public void closeAndCopy(fProcessQueue a_queue)
    {
        isClosed = true;
        synchronized(myQueue) {
        	while( myQueue.size() != 0 )
        	{
        		a_queue.push(myQueue.pop());
        	}
        }
    }

    
    
    //Calling this method will queue up ourself if we havent already done
    //so. Called from the Q
    private boolean queueTask()
    {
        // Every caller holds the myQueue lock, which makes this check-and-set atomic; returns true
        // only when the task was newly added.
        if( !isScheduled  )
        {
            isScheduled = true;
            myPool.addTask(this);
            return(true);
        }
        else
        {
            return(false);
        }
    }

	/**
	 * Stream callback. It schedules a drain when data is queued, or when producers are suspended,
	 * so that execute can run its low-watermark check even with an empty queue.
	 */
	public void writeReady()
	{
		if( isClosed )
		{
			return;
		}
		synchronized(myQueue ) 
		{
			writeReady = true;
		    if( myQueue.size() != 0 ) 
		    { 
		    	queueTask();
		    }
		    else if( isSuspended ) 
		    {
		        queueTask();        	
		    } 
		}
	}

	public void execute() 
	{
	    // Resumes producers first: with a low watermark of 10 and 8 objects queued, isSuspended
	    // clears and reachedLWM fires.
	    if( isSuspended && (myQueue.size() <= myLowWaterMark) && !isClosed ) 
	    {
	        isSuspended = false;
	        myHandler.reachedLWM();
	    }
	    //Flag that we are now writing...
	    synchronized (myQueue)
	{
	    // A direct push is already writing and draining, so this run leaves the work to it.
	    if( inUserWrite == true ) 
	{
	    return;
	}

	inUserWrite = true;
	}
	int loopCount = 0;
	// With nothing queued but the stream ready, passes a null object with flush true; writeReady
	// is cleared only if that call does not throw.
	if( myQueue.size() == 0 && writeReady ) 
	{
	    try 
	    {
	        myHandler.processObject( null, 1, true );
	        	writeReady = false;
	        } 
	        catch (IOException e) 
	        { 
	            fLogger.println(fLogger.sSuccess, "NIOQueue execute - " + e);
	        }
	    }
	    // Drains at most sMyLoopCount+1 objects per run and stops early once the stream buffer
	    // size reaches 20.
	    while( (myQueue.size() != 0)  && 
	    		myNIOStream.getBufferSize() < 20 &&
	            ( loopCount <= sMyLoopCount ) ) 
	    {
	        try
	        {
	        	loopCount++;
	        	int myQSize;
	        	Object o = null;
	        	synchronized(myQueue)
            {
		        	myQSize = myQueue.size();
		        	// The head is removed only after processObject returns, so myQSize counts it.
		        	// If processing throws, the object stays at the head and is retried on the
		        	// next iteration until the loop bound is hit.
		        	o = myQueue.top();
            }
	        	if( o != null )
	        	{
		            myHandler.processObject(o, myQSize, true);
		            synchronized(myQueue)
                {
		            	myQueue.pop();
                }
	        	}
	        } 
	        catch( IOException e) 
	        {
	                fLogger.println(fLogger.sSuccess, "NIOQueue execute/Q - " + e);
	        }
	    }
	   synchronized(myQueue)
	{
	    inUserWrite = false;
	}
	// With the buffer at 20 or more, writeReady is cleared. reQueue then keeps the task only if
	// the stream is idle with data queued; otherwise writeReady reschedules it.
	if( myNIOStream.getBufferSize() >= 20 ) 
	{
	    writeReady = false;
	}
	}

	/**
	 * Recomputes isScheduled under the lock and returns it: true when data is queued and either
	 * the stream is idle or writeReady is set. For example, 5 queued with the stream writing and
	 * writeReady false gives false, so a later push or writeReady can call queueTask again.
	 */
	public boolean reQueue()
	{
 		if( isClosed )
 		{
 			return false;
 		}
 		boolean qNow = false;
 		synchronized(myQueue) { 
 			if( !myNIOStream.isWriting()) {
 				if(myQueue.size() != 0 ) {
 					qNow = true;
 				}
 			}
			isScheduled = qNow || (myQueue.size() != 0 && writeReady);
			qNow = isScheduled;
 		}
		
		return( qNow );
	}
}
