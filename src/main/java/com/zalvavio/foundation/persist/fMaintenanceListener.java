package com.zalvavio.foundation.persist;

/**
 * Told of the progress of a store maintenance pass.
 */
public interface fMaintenanceListener
{
	/**
	 * Called as maintenance works through the store
	 * @param aManager the event manager being maintained
	 * @param aProcessed the number of events processed so far
	 */
	public void status(fEventManager aManager, long aProcessed);
}
