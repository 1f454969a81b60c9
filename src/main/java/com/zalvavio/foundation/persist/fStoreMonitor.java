package com.zalvavio.foundation.persist;

/**
 * Monitors a store for events being added to and removed from it.
 */
public interface fStoreMonitor
{
	/**
	 * Called when an event has been added to the store
	 */
	public void eventAdded();

	/**
	 * Called when an event has been removed from the store
	 */
	public void eventRemoved();
}
