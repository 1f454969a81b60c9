package com.zalvavio.foundation.persist;

/**
 * Told when an event manager starts and completes a physical sync of its file to disk.
 */
public interface fManagerSyncListener
{
	/**
	 * Called before the manager syncs to disk
	 * @param aManager the manager about to sync
	 */
	public void syncStart(fEventManager aManager);

	/**
	 * Called once the manager has synced to disk
	 * @param aManager the manager that synced
	 */
	public void syncComplete(fEventManager aManager);
}
