package com.zalvavio.foundation.memory;

/**
 * A cache of reusable objects of one kind. Objects are taken with allocate and given back with
 * deallocate; while the cache is disabled nothing is pooled.
 *
 * @param <T> The type of object cached
 */
public abstract class fCacheController<T>
{
	protected volatile boolean isEnabled = false;
	protected long myHitCount = 0;
	protected long myMissCount = 0;

	public void enable()
	{
		isEnabled = true;
	}

	/**
	 * Stops pooling and drops what is pooled
	 */
	public void disable()
	{
		isEnabled = false;
		clear();
	}

	public boolean isEnabled()
	{
		return isEnabled;
	}

	/**
	 * @return a pooled object, or a new one when none is pooled
	 */
	public abstract T allocate(int aSize);

	/**
	 * Gives an object back for reuse
	 */
	public abstract void deallocate(T anObject);

	/**
	 * Drops every pooled object
	 */
	public abstract void clear();

	public abstract void close();

	/**
	 * @return the memory held by pooled objects, in bytes
	 */
	public abstract long usage();

	public abstract int getBufSize();

	/**
	 * @return how many allocations were served from the pool
	 */
	public long getHitCount()
	{
		return myHitCount;
	}

	/**
	 * @return how many allocations found the pool empty
	 */
	public long getMissCount()
	{
		return myMissCount;
	}
}
