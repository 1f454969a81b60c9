package com.zalvavio.foundation.base;

/**
 * Measures elapsed time between start and stop, in milliseconds.
 */
public class fDuration
{
	private long myStart = 0;
	private long myStop = 0;
	private boolean isRunning = false;

	public fDuration()
	{
	}

	/**
	 * Starts (or restarts) the measurement
	 */
	public synchronized void start()
	{
		myStart = System.currentTimeMillis();
		isRunning = true;
	}

	/**
	 * Stops the measurement. A duration not running is left unchanged.
	 */
	public synchronized void stop()
	{
		if (isRunning)
		{
			myStop = System.currentTimeMillis();
			isRunning = false;
		}
	}

	/**
	 * @return the time between start and stop, or between start and now while running
	 */
	public synchronized long getDuration()
	{
		if (isRunning)
		{
			return System.currentTimeMillis() - myStart;
		}
		return myStop - myStart;
	}
}
