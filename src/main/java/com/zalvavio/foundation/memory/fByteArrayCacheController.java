package com.zalvavio.foundation.memory;

import java.util.ArrayDeque;

/**
 * Pools byte arrays of one length, up to a depth.
 */
public class fByteArrayCacheController extends fCacheController<byte[]>
{
	private final int myBufSize;
	private final ArrayDeque<byte[]> myPool;
	private int myDepth;

	/**
	 * @param aDepth the most arrays pooled
	 * @param aBufSize the length of the arrays pooled
	 * @param aPreAllocate true to fill the pool now
	 */
	public fByteArrayCacheController(int aDepth, int aBufSize, boolean aPreAllocate)
	{
		myDepth = aDepth;
		myBufSize = aBufSize;
		myPool = new ArrayDeque<byte[]>();
		// The controllers of a cache manager pool whenever the manager does.
		isEnabled = true;
		if (aPreAllocate)
		{
			for (int i = 0; i < aDepth; i++)
			{
				myPool.push(new byte[aBufSize]);
			}
		}
	}

	public synchronized byte[] allocate(int aSize)
	{
		if (aSize == myBufSize)
		{
			byte[] buf = myPool.poll();
			if (buf != null)
			{
				myHitCount++;
				return buf;
			}
		}
		myMissCount++;
		return new byte[aSize];
	}

	/**
	 * Pools the array when it has this controller's length and the pool is not full. A reused
	 * array is not cleared.
	 */
	public synchronized void deallocate(byte[] anArray)
	{
		if (isEnabled && anArray != null && anArray.length == myBufSize && myPool.size() < myDepth)
		{
			myPool.push(anArray);
		}
	}

	public synchronized void clear()
	{
		myPool.clear();
	}

	public void close()
	{
		clear();
	}

	public synchronized long usage()
	{
		return (long) myPool.size() * myBufSize;
	}

	public int getBufSize()
	{
		return myBufSize;
	}

	/**
	 * Sets the most arrays pooled, dropping any above it
	 */
	public synchronized void setDepth(int aDepth)
	{
		myDepth = aDepth;
		while (myPool.size() > myDepth)
		{
			myPool.poll();
		}
	}

	public int getDepth()
	{
		return myDepth;
	}
}
