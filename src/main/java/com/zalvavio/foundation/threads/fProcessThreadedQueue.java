/*
 * Queues objects for a dedicated daemon pump thread that feeds them to the handler. When the
 * handler is an fConnectionWriteHandler with direct writes enabled, it skips the queue and the
 * thread and writes on the caller's thread. push signals the pump through the queue's monitor, and
 * run waits on it, drains the queue in order and resumes producers through pop. close stops the
 * loop and wakes the pump.
 */
package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.collections.fQueue;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.io.fConnectionWriteHandler;

import java.io.IOException;

public class fProcessThreadedQueue extends fProcessQueue
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.41 $";   

    private final fQueue myQueue;
    private final fQueueHandler myHandler;
    private final fPump myPump;
    private boolean isSuspended = false;
    private boolean isOpen = true;
    /**
     * Set when a push has notified the pump and cleared each time the pump waits, so at most one
     * notify is sent per idle spell.
     */
    private boolean hasNotified;
    private final boolean canWriteDirect;

    public fProcessThreadedQueue(fQueueHandler aHandler, int lowWaterMark, int highWaterMark)
    {
        this(aHandler, lowWaterMark, highWaterMark, Thread.NORM_PRIORITY, "fProcessThreadedQueue");
    }

    public fProcessThreadedQueue(fQueueHandler aHandler, int lowWaterMark, int highWaterMark, int aPriority, String aName)
    {
        this(aHandler, new Queue(fConnectionSettings.getHWMark()), lowWaterMark, highWaterMark, aPriority, aName);
    }

    public fProcessThreadedQueue(fQueueHandler aHandler, fQueue aQueue, int lowWaterMark, int highWaterMark, int aPriority, String aName)
    {
        super(aHandler, lowWaterMark, highWaterMark);
        
        myQueue = aQueue;
        myHandler = aHandler;
        
        hasNotified = false;
        
        // The pump is created in every case but started only when direct writes are off.
        myPump = new fPump();
        myPump.setDaemon(true);
        
        if (myHandler instanceof fConnectionWriteHandler) {
            canWriteDirect = ((fConnectionWriteHandler)myHandler).directWriteEnabled();
        } else {
            canWriteDirect = false;
        }
        
        if (!canWriteDirect) {
            // Replaces the name that the pump's constructor gave it.
            myPump.setPriority(aPriority);
            myPump.setName(aName);
            myPump.start();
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
        // Direct mode bypasses the queue and the watermarks; each object is processed with count
        // 1.
        if (canWriteDirect) {
            sendEvent(a_object);
        } else {
            if( ((myQueue.size() >= myHighWaterMark) && myHighWaterMark != -1 ) && !isSuspended )
            {
                isSuspended = true;
                myHandler.reachedHWM();
            }    
            
            synchronized (myQueue) {
                myQueue.put(a_object);
                // With a_flush false no notify is sent, so the object waits for the pump's 100 ms
                // wait timeout or a later flushing push.
                if (hasNotified == false && a_flush) {
                    hasNotified = true;
                    myQueue.notify();
                }
            }
        }
    }

    /**
     * Wakes a waiting pump so run sees isOpen false and ends; objects still queued are not
     * processed.
     */
    public void close()
    {
        isOpen = false;
        synchronized(myQueue) {
        	myQueue.notifyAll();
        }
    }

    protected void sendEvent(Object aEvent)
    {
        try {
            myHandler.processObject(aEvent, 1, true);
        } catch (IOException e) {}
    }
    
    /**
     * Pump loop: waits while the queue is empty, then processes each head with the current length
     * as count and pops it, even after an IOException.
     */
    public void run()
    {
        while (isOpen)
        {
            synchronized (myQueue)
            {
                while (length() == 0 && isOpen)
                {
                    hasNotified = false;
                    // The 100 ms timeout rechecks isOpen and the queue even without a notify.
                    try { myQueue.wait(100); } catch (Exception e) {}
                }
            }
            
            while (length() != 0 && isOpen)
            {
                final Object o = myQueue.top();
                if( o != null )
                {
                    try
                    {
                        myHandler.processObject(o, length(), true);
                    }
                    catch( IOException e) { } 
                    pop();
                }
            }
        }
    }
    
    class fPump extends Thread
    {
        /**
         * Constructor
         */
        public fPump()
        {
            setDaemon(true);
            setName("fProcessThreadedQueue");
        }

        public void run()
        {
            fProcessThreadedQueue.this.run();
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
        
        return( myQueue.pop() );
    }    
}
