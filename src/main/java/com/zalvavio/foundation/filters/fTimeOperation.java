package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

/**
 * Simple time stamp operation returning the current time in milliseconds
 */
public class fTimeOperation implements fOperation
{
	/**
	 * All arguments are ignored. Every call reads the clock afresh.
	 */
	public Object getValue(String anIdentifier, fEventDictionary anEventDictionary, byte[] anEventData)
	{
		return Long.valueOf(System.currentTimeMillis());
	}
}
