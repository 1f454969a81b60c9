package com.zalvavio.foundation.persist;

/**
 * Controls how a file based event manager syncs its writes to disk: whether it syncs, and after how
 * many events or how much time a batch of writes is synced.
 */
public interface fFileSyncManager
{
	/**
	 * Set whether writes are synced to disk
	 * @param writesync true to sync writes
	 */
	public void setSyncFlag(boolean writesync);

	/**
	 * Set the number of events written between syncs
	 * @param batch the number of events
	 */
	public void setSyncBatchSize(int batch);

	/**
	 * Set the time between syncs
	 * @param time the time in ticks
	 */
	public void setSyncBatchTime(int time);
}
