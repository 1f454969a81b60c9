package com.zalvavio.foundation.base;

/**
 * Something fMonitor checks periodically. When state() is not OK, rectify() is called.
 */
public interface fMonitorable
{
	/**
	 * @return the current state of this item
	 */
	fMonitorState state();

	/**
	 * Attempt to correct a failed state
	 * @throws Exception if the item could not be corrected
	 */
	void rectify() throws Exception;
}
