package com.zalvavio.foundation.base;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fEnvironment;

import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Collects timings (in nanoseconds) of a few hot paths, each under a slot number: 0 selector key
 * processing, 3 user request handling, 4 channel engine writes. Only active when the "Stats" debug
 * flag is set; then the totals of the last minute are written to the log once a minute.
 */
public class fStatsManager
{
	/** Number of slots kept */
	private static final int sSlots = 8;

	/** Callers test this before taking a timing */
	public static final boolean useStats = fEnvironment.isDebugEnabled("Stats");

	private static final AtomicLongArray myCounts = new AtomicLongArray(sSlots);
	private static final AtomicLongArray myTotals = new AtomicLongArray(sSlots);

	static
	{
		if (useStats)
		{
			fTimer.addMinuteListener(new fMinuteListener()
			{
				public void tick(long aTime)
				{
					report();
				}
			});
		}
	}

	private fStatsManager()
	{
	}

	/**
	 * Adds one timing to a slot
	 * @param aSlot slot number, 0 to 7
	 * @param aNanos elapsed nanoseconds
	 */
	public static void update(int aSlot, long aNanos)
	{
		myCounts.incrementAndGet(aSlot);
		myTotals.addAndGet(aSlot, aNanos);
	}

	/**
	 * Writes the count and average of each used slot, then starts the slots again from zero.
	 */
	private static void report()
	{
		for (int idx = 0; idx < sSlots; idx++)
		{
			long count = myCounts.getAndSet(idx, 0);
			long total = myTotals.getAndSet(idx, 0);
			if (count > 0)
			{
				fLogger.println(fLogger.sLog, "Stats> slot " + idx + " count=" + count + " avg(ns)=" + (total / count));
			}
		}
	}
}
