package com.zalvavio.foundation.memory;

import java.util.ArrayList;
import java.util.List;

/**
 * Knows every cache controller in the process, so all caches can be cleared or measured at once.
 */
public final class fCacheManager
{
	private static final fCacheManager sInstance = new fCacheManager();

	private final List<fCacheController<?>> myControllers = new ArrayList<fCacheController<?>>();

	private fCacheManager()
	{
	}

	public static fCacheManager getInstance()
	{
		return sInstance;
	}

	public synchronized void addCacheController(fCacheController<?> aController)
	{
		if (!myControllers.contains(aController))
		{
			myControllers.add(aController);
		}
	}

	public synchronized void delCacheController(fCacheController<?> aController)
	{
		myControllers.remove(aController);
	}

	/**
	 * Drops what every cache holds
	 */
	public synchronized void clear()
	{
		for (fCacheController<?> controller : myControllers)
		{
			controller.clear();
		}
	}

	/**
	 * @return the memory held by every cache, in bytes
	 */
	public synchronized long usage()
	{
		long usage = 0;
		for (fCacheController<?> controller : myControllers)
		{
			usage += controller.usage();
		}
		return usage;
	}
}
