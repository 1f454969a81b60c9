package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.threads.fThread;

/**
 * Sleep based wait implementation
 *
 */
public class fDefaultThreadWait implements fThreadWait
{

	/**
	 * @param time
	 * 		the millis to wait for
	 */
	public void park(long time)
	{
		// An interrupt ends the wait early and the thread's interrupt status is set again for
		// the caller.
		try
		{
			Thread.sleep(time);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}		
	}

	/**
	 * @param thread
	 * 		the thread to control
	 */
	public void unpark(Thread thread)
	{
		// Do nothing here as we are not using the unpark functionality
	}

	/**
	 * @param t
	 * 		the thread to control
	 */
	public void unpark(fThread t)
	{
		// Do nothing here as we are not using the unpark functionality
	}

	/**
	 * @return whether the platform supports nano wait 
	 */
	public boolean supportNanoWait()
	{
		// unpark does nothing here, so a parked thread always sleeps its full time unless it is
		// interrupted.
		return false;
	}

}
