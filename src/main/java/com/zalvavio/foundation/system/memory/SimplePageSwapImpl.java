package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.base.fTimer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Swaps out pages that have not been used for the idle time, once the free direct memory has
 * fallen below the target percentage (or when forced).
 */
public class SimplePageSwapImpl implements fPageSwapOutManager
{
	private final float myFreeSpacePercentTarget;
	private final long myPageIdleTime;

	/**
	 * @param aFreeSpacePercentTarget the percentage of direct memory to keep free
	 * @param aPageIdleTime the time in ms a page must be unused before it is swapped out
	 */
	public SimplePageSwapImpl(float aFreeSpacePercentTarget, long aPageIdleTime)
	{
		myFreeSpacePercentTarget = aFreeSpacePercentTarget;
		myPageIdleTime = aPageIdleTime;
	}

	public void scanMapManagers(List<fMemoryPageManager> aManagers, boolean aForce)
	{
		if (!aForce && getFreePercent() >= myFreeSpacePercentTarget)
		{
			return;
		}
		// A copy is scanned, so managers added or removed meanwhile do not upset the loop.
		List<fMemoryPageManager> tManagers;
		synchronized (aManagers)
		{
			tManagers = new ArrayList<fMemoryPageManager>(aManagers);
		}
		long tUnmapped = 0;
		for (fMemoryPageManager tManager : tManagers)
		{
			synchronized (tManager)
			{
				tUnmapped += tManager.unMapIdlePages();
			}
		}
		if (Constants.sDebug)
		{
			Constants.debugMsg("Page swap scan released " + tUnmapped + " bytes");
		}
	}

	public boolean unmap(fPage aPage) throws IOException
	{
		if (aPage.isSwappedIn() && fTimer.currentTimeMillis() - aPage.getAccessTime() > myPageIdleTime)
		{
			return aPage.swapOut();
		}
		return false;
	}

	private static float getFreePercent()
	{
		fOffHeapAllocator tAllocator = fOffHeapAllocator.getAllocator();
		long tTotal = tAllocator.getTotalDirectMemory();
		if (tTotal <= 0)
		{
			return 100f;
		}
		return ((tTotal - tAllocator.getUsedDirectMemory()) * 100f) / tTotal;
	}
}
