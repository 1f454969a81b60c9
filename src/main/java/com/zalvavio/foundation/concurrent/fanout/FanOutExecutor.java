package com.zalvavio.foundation.concurrent.fanout;

import com.zalvavio.foundation.concurrent.Sequence;

import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.locks.LockSupport;

/**
 * Runs tasks on a fixed set of worker threads, spreading the elements of each task over them:
 * worker w runs elements w, w+W, w+2W ... of every task, in the order the tasks were submitted.
 * Tasks live in a ring made once by the factory. A producer claims a position with next(), fills
 * getTask(position) and hands it over with submit(position); once every worker has passed a task
 * it is reset and its slot can be claimed again. next() waits while the ring is full.
 */
public class FanOutExecutor<T extends FanOutTask>
{
	private static final long sParkNanos = 100000L;

	private final FanOutTask[] myTasks;
	private final int myMask;
	private final AtomicLongArray myPublished;
	private final AtomicIntegerArray myPending;
	private final Sequence myClaim = new Sequence(0);
	private final Sequence[] myWorkerPositions;
	private final Thread[] myWorkers;
	private final ExceptionHandler myHandler;
	private final Object myLock = new Object();
	private volatile int myWaiting = 0;
	private volatile boolean isRunning = true;

	/**
	 * @param aSize ring size, rounded up to a power of two
	 * @param aWorkers number of worker threads, at least 1
	 * @param aFactory makes the tasks of the ring
	 * @param aHandler told of exceptions thrown by task elements
	 */
	public FanOutExecutor(int aSize, int aWorkers, FanOutTaskFactory<T> aFactory, ExceptionHandler aHandler)
	{
		int size = 1;
		while (size < aSize)
		{
			size <<= 1;
		}
		myMask = size - 1;
		myTasks = new FanOutTask[size];
		myPublished = new AtomicLongArray(size);
		myPending = new AtomicIntegerArray(size);
		for (int idx = 0; idx < size; idx++)
		{
			myTasks[idx] = aFactory.newInstance();
			myPublished.set(idx, -1);
		}
		myHandler = aHandler;
		int workers = Math.max(1, aWorkers);
		myWorkerPositions = new Sequence[workers];
		myWorkers = new Thread[workers];
		for (int idx = 0; idx < workers; idx++)
		{
			myWorkerPositions[idx] = new Sequence(0);
			final int worker = idx;
			myWorkers[idx] = new Thread(new Runnable()
			{
				public void run()
				{
					work(worker);
				}
			}, "FanOutExecutor-" + idx);
			myWorkers[idx].setDaemon(true);
			myWorkers[idx].start();
		}
	}

	/**
	 * Claims the next position, waiting while the ring is full
	 * @return the position
	 */
	public long next()
	{
		long seq = myClaim.getAndIncrement();
		while (isRunning && seq - getUnprocessedPosition() > myMask)
		{
			LockSupport.parkNanos(sParkNanos);
		}
		return seq;
	}

	/**
	 * @param aPosition a position from next()
	 * @return the task to fill for that position
	 */
	@SuppressWarnings("unchecked")
	public T getTask(long aPosition)
	{
		return (T) myTasks[(int) (aPosition & myMask)];
	}

	/**
	 * Hands the filled task over to the workers
	 * @param aPosition a position from next()
	 */
	public void submit(long aPosition)
	{
		int slot = (int) (aPosition & myMask);
		myPending.set(slot, myWorkers.length);
		myPublished.set(slot, aPosition);
		if (myWaiting > 0)
		{
			synchronized (myLock)
			{
				myLock.notifyAll();
			}
		}
	}

	/**
	 * @return the number of claimed tasks not yet finished by every worker
	 */
	public long getBacklog()
	{
		return myClaim.get() - getUnprocessedPosition();
	}

	/**
	 * @return the next position next() will claim
	 */
	public long getCurrentPosition()
	{
		return myClaim.get();
	}

	/**
	 * @return the oldest position not yet finished by every worker
	 */
	public long getUnprocessedPosition()
	{
		long min = Long.MAX_VALUE;
		for (Sequence position : myWorkerPositions)
		{
			min = Math.min(min, position.get());
		}
		return min;
	}

	/**
	 * Stops the workers; tasks not yet run are dropped
	 */
	public void shutdown()
	{
		isRunning = false;
		for (Thread worker : myWorkers)
		{
			worker.interrupt();
		}
	}

	private void work(int aWorker)
	{
		int workers = myWorkers.length;
		Sequence position = myWorkerPositions[aWorker];
		long pos = position.get();
		while (isRunning)
		{
			int slot = (int) (pos & myMask);
			if (myPublished.get(slot) != pos)
			{
				waitFor(slot, pos);
				continue;
			}
			FanOutTask task = myTasks[slot];
			int size = task.getTargetListSize();
			for (int idx = aWorker; idx < size; idx += workers)
			{
				try
				{
					task.run(idx);
				}
				catch (Throwable t)
				{
					myHandler.handle(t, task);
				}
			}
			// The last worker to pass the task resets it before moving on, so the slot is clean
			// before the producer can claim it again.
			if (myPending.decrementAndGet(slot) == 0)
			{
				task.reset();
			}
			pos++;
			position.setOrdered(pos);
		}
	}

	private void waitFor(int aSlot, long aPosition)
	{
		synchronized (myLock)
		{
			myWaiting++;
			try
			{
				if (isRunning && myPublished.get(aSlot) != aPosition)
				{
					myLock.wait(10);
				}
			}
			catch (InterruptedException e)
			{
				// shutdown
			}
			finally
			{
				myWaiting--;
			}
		}
	}
}
