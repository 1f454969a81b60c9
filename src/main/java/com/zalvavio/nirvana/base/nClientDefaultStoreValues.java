package com.zalvavio.nirvana.base;

/**
 * Store settings a client proposes when it creates a store and the user gives no value.
 */
public final class nClientDefaultStoreValues
{
	/** 0 lets the server use its own number of events per spindle for mixed and persistent stores */
	public static final int CLIENT_EVENTS_PER_SPINDLE = 0;

	private nClientDefaultStoreValues()
	{
	}
}
