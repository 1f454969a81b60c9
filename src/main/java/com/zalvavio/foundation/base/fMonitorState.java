package com.zalvavio.foundation.base;

/**
 * State reported by an fMonitorable when the monitor checks it.
 */
public enum fMonitorState
{
	/** Healthy, nothing to do */
	OK,
	/** Unhealthy, the monitor asks the item to rectify itself */
	FAIL
}
