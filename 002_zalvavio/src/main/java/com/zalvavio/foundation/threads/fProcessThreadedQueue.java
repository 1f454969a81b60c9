/*
 * Hands pushed objects to a handler either directly on the pushing thread or through a dedicated
 * daemon pump thread. When the handler is an fConnectionWriteHandler with direct writes enabled,
 * no thread is started and push calls the handler at once. Otherwise push enqueues and notifies
 * the pump, which waits on the queue and drains it. The water-mark callbacks use atomic flag
 * swaps, so each suspension and resume is reported once.
 */
package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.collections.fQueue;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.io.fConnectionWriteHandler;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class fProcessThreadedQueue extends fProcessQueue
{
	private final fQueue<Object> myQueue;
	private final fQueueHandler myHandler;
    private AtomicBoolean isSuspended = new AtomicBoolean(false);
	private boolean isOpen = true;
	private final boolean canWriteDirect;

	public fProcessThreadedQueue(fQueueHandler aHandler, int lowWater, int highWater)
	{
		this(aHandler, lowWater, highWater, 5, "fProcessThreadedQueue");
	}

	public fProcessThreadedQueue(fQueueHandler aHandler, int lowWater, int highWater, int priority, String name)
	{
		this(aHandler, new Queue(fConnectionSettings.getHWMark()), lowWater, highWater, priority, name);
	}
	
	public fProcessThreadedQueue(fQueueHandler aHandler, fQueue aQueue, int lowWater, int highWater, int priority, String name)
	{
		super(aHandler, lowWater, highWater);
		this.myQueue = aQueue;
		this.myHandler = aHandler;
		fPump pump = new fPump();
		pump.setDaemon(true);
		
		canWriteDirect = (aHandler instanceof fConnectionWriteHandler) && ((fConnectionWriteHandler)aHandler).directWriteEnabled();

		// The name and priority given here replace the ones set in fPump's constructor.
		if (!canWriteDirect)
		{
			pump.setPriority(priority);
			pump.setName(name);
			pump.start();
		}
	}

	public int length()
	{
		return myQueue.size();
	}

	public long size()
	{
		return myQueue.size();
	}

	public boolean isSuspended()
	{
		return isSuspended.get();
	}

	public void setHighWaterMark(int aMark)
	{
		super.setHighWaterMark(aMark);
	}

	public void setLowWaterMark(int aMark)
	{
		super.setLowWaterMark(aMark);
	}

	public void push(Object o)
	{
		push(o, true);
	}

	public void push(Object anObject, boolean notify)
	{
		if (canWriteDirect)
		{
			sendEvent(anObject);
		}
		else
		{
			// getAndSet runs only above the high water mark and returns the old flag, so only the
			// thread that flips it from false to true calls reachedHWM.
			if ((myQueue.size() >= myHighWaterMark) && (myHighWaterMark != -1) && (!isSuspended.getAndSet(true)))
			{
				myHandler.reachedHWM();
			}
			synchronized (myQueue)
			{
				myQueue.put(anObject);
				// With notify false, the pump still finds the object, but only when its one-second
				// wait times out or another push notifies it.
				if (notify)
				{
					myQueue.notify();
				}
			}
		}
	}

	/**
	 * Wakes the pump so it sees isOpen as false and stops; objects still queued are not processed.
	 */
	public void close()
	{
		isOpen = false;
		synchronized (myQueue)
		{
			myQueue.notifyAll();
		}
	}
	
	protected void sendEvent(Object anObject)
	{
        try
        {
            myHandler.processObject(anObject, 1, true);
        }
        catch (IOException e)
        {
        }
	}

	private class fPump extends Thread
	{
		fPump()
		{
			setDaemon(true);
			setName("fProcessThreadedQueue");
		}

		public void run()
		{
			Object anObject;
			while (isOpen)
			{
				synchronized (myQueue)
				{
					while (length() == 0 && isOpen)
					{
						try
						{
							myQueue.wait(1000);
						}
						catch (InterruptedException e)
						{
						}
					}
				}
				// The queue is drained outside the monitor, so pushes are not blocked while the
				// handler runs. The length passed is the count remaining after the pop.
				while (length() != 0 && isOpen)
				{
					anObject = pop();

					if (anObject != null)
					{
						try
						{
							myHandler.processObject(anObject, length(), true);
						}
						catch (IOException e)
						{
						}
					}
				}
			}
		}
	}

	private Object pop()
	{
		// As in push, getAndSet lets only one caller report the resume; a low water mark of -1
		// disables it.
		if (isSuspended.get() && (myQueue.size() <= myLowWaterMark) && (myLowWaterMark!=-1) && isSuspended.getAndSet(false))
		{
			myHandler.reachedLWM();
		}
		return myQueue.pop();
	}
}
