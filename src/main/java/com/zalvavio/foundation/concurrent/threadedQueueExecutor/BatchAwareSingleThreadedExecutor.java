package com.zalvavio.foundation.concurrent.threadedQueueExecutor;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/**
 * Queues objects from any thread and processes them in order on one thread of its own. The
 * thread takes everything queued as one batch and passes each object to the callback, marking the
 * last one as the end of the batch. execute waits while the queue is full.
 */
public class BatchAwareSingleThreadedExecutor
{
	private final ArrayBlockingQueue<Object> myQueue;
	private final BatchAwareCallbackTask myCallback;
	private final BatchAwareTaskExceptionHandler myHandler;
	private final ThreadStrategy myStrategy;
	private final long myParkNanos;
	private final Thread myThread;
	private volatile boolean isRunning = true;

	/**
	 * @param aSize queue capacity
	 * @param aStrategy how the thread waits for work
	 * @param aCallback processes each object
	 * @param aHandler told of what the callback throws
	 * @param aName thread name
	 * @param aParkNanos wait between checks for MICRO_SLEEP, in nanoseconds
	 */
	public BatchAwareSingleThreadedExecutor(int aSize, ThreadStrategy aStrategy, BatchAwareCallbackTask aCallback, BatchAwareTaskExceptionHandler aHandler, String aName, long aParkNanos)
	{
		myQueue = new ArrayBlockingQueue<Object>(Math.max(1, aSize));
		myStrategy = aStrategy;
		myCallback = aCallback;
		myHandler = aHandler;
		myParkNanos = aParkNanos;
		myThread = new Thread(new Runnable()
		{
			public void run()
			{
				process();
			}
		}, aName);
		myThread.setDaemon(true);
		myThread.start();
	}

	/**
	 * Queues an object, waiting for room; objects queued after shutdown are dropped
	 * @param anObject the object, not null
	 */
	public void execute(Object anObject)
	{
		boolean interrupted = false;
		while (isRunning)
		{
			try
			{
				if (myQueue.offer(anObject, 100, TimeUnit.MILLISECONDS))
				{
					break;
				}
			}
			catch (InterruptedException e)
			{
				interrupted = true;
			}
		}
		if (interrupted)
		{
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * @return the number of objects queued and not yet taken
	 */
	public int getPendingQueueSize()
	{
		return myQueue.size();
	}

	/**
	 * Stops the thread; objects still queued are dropped
	 */
	public void shutdown()
	{
		isRunning = false;
		myThread.interrupt();
	}

	private Object waitForWork() throws InterruptedException
	{
		switch (myStrategy)
		{
			case SPIN:
				return myQueue.poll();
			case MICRO_SLEEP:
				Object next = myQueue.poll();
				if (next == null)
				{
					LockSupport.parkNanos(myParkNanos);
				}
				return next;
			default:
				return myQueue.poll(100, TimeUnit.MILLISECONDS);
		}
	}

	private void process()
	{
		ArrayList<Object> batch = new ArrayList<Object>();
		while (isRunning)
		{
			try
			{
				Object first = waitForWork();
				if (first == null)
				{
					continue;
				}
				batch.add(first);
				myQueue.drainTo(batch);
			}
			catch (InterruptedException e)
			{
				continue;
			}
			int size = batch.size();
			for (int idx = 0; idx < size && isRunning; idx++)
			{
				Object object = batch.get(idx);
				try
				{
					myCallback.run(object, idx == size - 1);
				}
				catch (Throwable t)
				{
					myHandler.handle(t, new BatchAwareTask(object));
				}
			}
			batch.clear();
		}
	}
}
