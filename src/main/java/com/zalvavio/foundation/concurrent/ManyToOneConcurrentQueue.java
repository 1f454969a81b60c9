package com.zalvavio.foundation.concurrent;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Bounded queue filled by many threads and emptied by one. put waits while the queue is full;
 * take waits while it is empty; takeNoWait returns null when empty.
 */
public class ManyToOneConcurrentQueue<T>
{
	private final ArrayBlockingQueue<T> myQueue;

	/**
	 * @param aCapacity the most entries held at once
	 */
	public ManyToOneConcurrentQueue(int aCapacity)
	{
		myQueue = new ArrayBlockingQueue<T>(aCapacity);
	}

	/**
	 * Adds an entry, waiting for room. An interrupt while waiting is kept on the thread and the
	 * wait goes on, so the entry is never lost.
	 * @param anEntry the entry, not null
	 */
	public void put(T anEntry)
	{
		boolean interrupted = false;
		try
		{
			while (true)
			{
				try
				{
					myQueue.put(anEntry);
					return;
				}
				catch (InterruptedException e)
				{
					interrupted = true;
				}
			}
		}
		finally
		{
			if (interrupted)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Takes the oldest entry, waiting for one
	 * @return the entry, or null when the thread is interrupted while waiting
	 */
	public T take()
	{
		try
		{
			return myQueue.take();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			return null;
		}
	}

	/**
	 * @return the oldest entry, or null when the queue is empty
	 */
	public T takeNoWait()
	{
		return myQueue.poll();
	}

	/**
	 * @return the number of entries queued
	 */
	public int getSize()
	{
		return myQueue.size();
	}
}
