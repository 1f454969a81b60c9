/*
 * Feeds queued objects to a handler that writes them to a non-blocking output stream, either
 * inline on the pushing thread when the stream is idle or from a task run on a shared pool. push
 * writes at once or enqueues and schedules the task, the stream's writeReady callback schedules it
 * again once it can take more data, execute drains a bounded batch, and reQueue tells the pool
 * whether to run it again. The inUserWrite flag is claimed and released under the myQueue monitor,
 * so only one thread at a time hands objects to the handler.
 */
package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.collections.fQueue;
import com.zalvavio.foundation.drivers.MonitoredOutputStream;
import com.zalvavio.foundation.drivers.fNIOOutputStream;
import com.zalvavio.foundation.drivers.fWriteReadyCallback;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.javascript.fStreamWrapperInterface;

import java.io.IOException;
import java.io.OutputStream;

public class fProcessNIOQueue extends fProcessQueue implements fWriteReadyCallback, fTask
{
	/**
	 * Upper bound on the items in one execute pass. The loop tests count <= sMyLoopCount before
	 * incrementing, so the default of 30 allows up to 31 objects per pass.
	 */
	private static int sMyLoopCount = 30;
	private static fThreadPool myPool;

    /**
     * Get the the number of messages to process in one pass
     * @return the loop count
     */
    public static int getLoopCount()
    {
        return sMyLoopCount;
    }

    /**
     * Set the the number of messages to process in one pass
     * @param aCount the new loop count
     */
    public static void setLoopCount(int aCount)
    {
        sMyLoopCount = aCount;
    }

	protected final fQueue myQueue;
	private fNIOOutputStream myNIOStream;
	/**
	 * Set by push at the high water mark and cleared by execute at the low water mark. It is
	 * volatile because both read it outside the queue lock.
	 */
	private volatile boolean isSuspended;
	/**
	 * True while a pool task is pending. queueTask adds no second task until reQueue overwrites
	 * the flag.
	 */
	private boolean isScheduled;
	private boolean isClosed;
	private boolean writeReady;
	private boolean inUserWrite;

	static
	{
		myPool = fThreadPool.getWritePool();
	}

	/**
	 * Finds the fNIOOutputStream behind aStream, looking through a MonitoredOutputStream, an
	 * fStreamWrapperInterface, or a wrapper around a MonitoredOutputStream. It then registers this
	 * queue for the stream's write-ready callbacks, so aStream must lead to such a stream at one
	 * of these depths.
	 */
	public fProcessNIOQueue(fQueueHandler aHandler, fQueue aQueue, int lowWater, int highWater, OutputStream aStream)
	{
		super(aHandler, lowWater, highWater);
		isSuspended = false;
		isScheduled = false;
		isClosed = false;
		writeReady = true;
		inUserWrite = false;
		this.myQueue = aQueue;
		
		if (aStream instanceof fNIOOutputStream)
		{
			myNIOStream = (fNIOOutputStream) aStream;
		}
		else if (aStream instanceof MonitoredOutputStream)
		{
			OutputStream temp = ((MonitoredOutputStream) aStream).getBaseOutputStream();
			if (temp instanceof fNIOOutputStream)
			{
				myNIOStream = (fNIOOutputStream) temp;
			}
		}
		else if (aStream instanceof fStreamWrapperInterface)
		{
			OutputStream temp = ((fStreamWrapperInterface)aStream).getBaseStream();
			if (temp instanceof fNIOOutputStream)
			{
				myNIOStream = (fNIOOutputStream) temp;
			}
			else if (temp instanceof MonitoredOutputStream)
			{
				OutputStream temp2 = ((MonitoredOutputStream) temp).getBaseOutputStream();
				if (temp2 instanceof fNIOOutputStream)
				{
					myNIOStream = (fNIOOutputStream) temp2;
				}
			}
		}
		myNIOStream.registerCallback(this);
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
		return isSuspended;
	}

	public void setHighWaterMark(int aMark)
	{
		super.setHighWaterMark(aMark);
	}

	public void setLowWaterMark(int aMark)
	{
		super.setLowWaterMark(aMark);
	}

	public boolean isWriting()
	{
		return this.myNIOStream.isWriting();
	}

	public void push(Object o)
	{
		push(o, true);
	}

	/**
	 * Objects pushed after close are dropped. When the stream is idle, the queue is empty and
	 * nobody is writing, the caller writes on its own thread; otherwise the object is queued, and
	 * a task is scheduled if nothing is writing.
	 */
	public void push(Object anObject, boolean notify)
	{
		long length;
		if (isClosed)
		{
			return;
		}
		if ((myQueue.size() >= myHighWaterMark) && (myHighWaterMark != -1) && (!isSuspended))
		{
			isSuspended = true;
			myHandler.reachedHWM();
		}
		synchronized (myQueue)
		{
			if ((!this.myNIOStream.isWriting()) && myQueue.size() == 0 && !inUserWrite)
			{  // network is free - write now
				inUserWrite=true;
				length=1;
			}
			else
			{
				myQueue.put(anObject);
				if ((!this.myNIOStream.isWriting()) && (!inUserWrite))
				{
					this.queueTask();
				}
				return;
			}
		}
		
		try
		{
			// The inline writer also drains objects queued behind it, popping the next one until
			// the stream becomes busy or the queue empties. Length is 1 for the first object and
			// the queue size for each later one, and the false flag marks inline writes where
			// execute passes true.
			while (inUserWrite)
			{
				myHandler.processObject(anObject, length, false);
				synchronized (myQueue)   
				{
					length=myQueue.size();
					if ((this.myNIOStream.isWriting()) || length==0)
					{  // so we have written the message! Now return
						inUserWrite=false;
						break;
					}
					anObject=myQueue.pop();
				}
			}
		}
		catch (IOException e)
		{
			// Releasing the flag lets execute run again; objects still queued stay queued.
			fConstants.logger.debug("NIOQueue push - " + e);
			synchronized (myQueue)
			{
				inUserWrite=false;
			}
		}
	}

	public void close()
	{
		synchronized (myQueue)
		{
			isClosed = true;
			while (myQueue.size() != 0)
			{
				myQueue.pop();
			}
		}
	}

	/**
	 * Moves every queued object into q while holding this queue's lock, and marks this queue
	 * closed so later pushes here are dropped.
	 */
	public void closeAndCopy(fProcessQueue q)
	{
		synchronized (myQueue)
		{
			isClosed = true;
			while (myQueue.size() != 0)
			{
				q.push(myQueue.pop());
			}
		}
	}
	private boolean queueTask()
	{
		if (!isScheduled)
		{
			isScheduled = true;
			myPool.addTask(this);
			return true;
		}
		return false;
	}

	/**
	 * Schedules a task if data is waiting, or if the queue is suspended so that execute can check
	 * the low water mark and resume producers.
	 */
	public void writeReady()
	{
		if (isClosed)
		{
			return;
		}
		synchronized (myQueue)
		{
	
			writeReady=true;
			if (myQueue.size() != 0)
			{
				this.queueTask();
			}
			else if (isSuspended)
			{
				this.queueTask();
			}
		}
	}

	public void execute()
	{
		Object anObject;
		int aSize;
		int count=0;

		if ((isSuspended) && (myQueue.size() <= myLowWaterMark) && !isClosed)
		{
			isSuspended = false;
			myHandler.reachedLWM();
		}
		synchronized (myQueue)
		{
			// While an inline push is writing, this pass does nothing, and reQueue decides whether
			// the task runs again.
			if (inUserWrite)
				return;
			inUserWrite=true;
		}
		// With nothing queued, a write-ready signal reaches the handler as a null object of length
		// 1. writeReady is then cleared, so this happens once per signal.
		if (myQueue.size() == 0 && writeReady)
		{

			try
			{
				myHandler.processObject(null, 1, true); 
				writeReady=false;
			}
			catch (IOException e)
			{
				fConstants.logger.debug("NIOQueue execute - " + e);
			}
		}
		// A pass stops when the queue empties, when the stream holds 20 or more buffered units,
		// when the loop count is exceeded, or when the queue closes.
		while (myQueue.size() != 0 && this.myNIOStream.getBufferSize() < 20 && count <= sMyLoopCount && !isClosed) 
		{
			try
			{
				count++;
				synchronized (myQueue)
				{
					aSize = myQueue.size();
					// The head is removed only after the handler succeeds, so an IOException
					// leaves it at the head for the next iteration. The isClosed test matters
					// because close may already have emptied the queue.
					anObject = myQueue.top();
				}
				
				if (anObject != null)
				{
					myHandler.processObject(anObject, aSize, true);
					synchronized (myQueue)
					{
						if (!isClosed)
						{
							myQueue.pop();
						}
					}
				}
			}
			catch (IOException e)
			{
				fConstants.logger.debug("NIOQueue execute/Q - " + e);
			}
		}
		synchronized (myQueue)
		{
			inUserWrite=false;
		}
		if (this.myNIOStream.getBufferSize() >= 20)
		{
			writeReady=false;
		}
	}

	/**
	 * Stores its answer in isScheduled, so false lets the next push or writeReady schedule a new
	 * task. It returns true when data is waiting and either the stream is idle or writeReady is
	 * set.
	 */
	public boolean reQueue()
	{
		boolean status=false;
		if (isClosed)
		{
			return false;
		}
		boolean b=false;
		synchronized (myQueue)
		{
			if ((!this.myNIOStream.isWriting()) && (myQueue.size() != 0) )
			{
				b = true;
			}
			if (b || ((myQueue.size()!=0 ) && writeReady) )
			{
				status = true;
			}
			else
			{
				status = false;
			}
			this.isScheduled=status;

			return status;
		}
	}

}
