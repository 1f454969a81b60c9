package com.zalvavio.foundation.base;

/**
 * Registered with fTimer.addMinuteListener, called once a minute.
 */
public interface fMinuteListener
{
	/**
	 * @param aTime the minute boundary, in milliseconds, the tick stands for
	 */
	void tick(long aTime);
}
