package com.zalvavio.foundation.persist.tasks;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.persist.fEventManagementThread;
import com.zalvavio.foundation.persist.fEventManager;

/**
 * Runs the scheduled tasks of a store (TTL, capacity, cache and sync monitors) through an
 * fEventManagementThread on its event manager.
 */
public class fStoreTaskManager
{
	private final fEventManagementThread myTasks;

	/**
	 * Whether automatic maintenance of stores is enabled
	 * @return true if enabled
	 */
	public static boolean isEnableAutoMaintenance()
	{
		return fEventManagementThread.isEnableAutoMaintenance();
	}

	/**
	 * Starts the tasks for a store
	 * @param aOwner the owner of the tasks (not used)
	 * @param aNotifier notified when a task has changed the store, may be null
	 * @param aStore the event manager the tasks work on
	 * @param aTTL the time to live of events in the store, 0 or less for none
	 * @param aCapacity the capacity of the store, 0 or less for none
	 * @param aPeriod the timer frequency of the owner (the task schedule times are the
	 *            fEventManagementThread settings)
	 * @param aHonorCapacity when true a full store keeps its events (new ones are refused
	 *            elsewhere), so no capacity task removes the oldest
	 */
	public fStoreTaskManager(Object aOwner, fChangeNotifiable aNotifier, fEventManager aStore, long aTTL, long aCapacity, long aPeriod, boolean aHonorCapacity)
	{
		myTasks = new fEventManagementThread(aNotifier, aStore, aTTL, aHonorCapacity ? 0 : aCapacity, fEventManagementThread.MAINTENANCE_THRESHOLD_DISABLED);
	}

	/**
	 * Stops all tasks of the store
	 */
	public void close()
	{
		myTasks.close();
	}
}
