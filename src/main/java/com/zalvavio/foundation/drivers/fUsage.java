package com.zalvavio.foundation.drivers;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Byte counters of one server driver: every vended driver adds what it reads and writes.
 */
public class fUsage
{
	private final String myName;
	private final AtomicLong myReadTotal = new AtomicLong(0);
	private final AtomicLong myWriteTotal = new AtomicLong(0);
	private volatile boolean isClosed = false;

	public fUsage(String aName)
	{
		myName = aName;
	}

	public String getName()
	{
		return myName;
	}

	public void updateRead(int aNoOfBytes)
	{
		if (!isClosed && aNoOfBytes > 0)
		{
			myReadTotal.addAndGet(aNoOfBytes);
		}
	}

	public void updateWrite(int aNoOfBytes)
	{
		if (!isClosed && aNoOfBytes > 0)
		{
			myWriteTotal.addAndGet(aNoOfBytes);
		}
	}

	public long getReadTotal()
	{
		return myReadTotal.get();
	}

	public long getWriteTotal()
	{
		return myWriteTotal.get();
	}

	/**
	 * Once closed the totals stay as they are.
	 */
	public void close()
	{
		isClosed = true;
	}
}
