package com.zalvavio.foundation.base;

import com.zalvavio.foundation.logger.fLogger;

/**
 * Debug aid for objects that must be used by one thread at a time. Each call is bracketed with
 * beginAccess and completeAccess; a call entered while another thread is inside, or after close,
 * is written to the log with the stack of the offending thread.
 */
public class fThreadMethodAccessLogger
{
	private Thread myOwner = null;
	private int myDepth = 0;
	private boolean isClosed = false;

	public fThreadMethodAccessLogger()
	{
	}

	/**
	 * Marks the current thread as inside the guarded object
	 */
	public synchronized void beginAccess()
	{
		Thread current = Thread.currentThread();
		if (isClosed)
		{
			report("Access after close by " + current.getName());
		}
		if (myOwner != null && myOwner != current)
		{
			report("Concurrent access by " + current.getName() + " while " + myOwner.getName() + " is inside");
		}
		if (myOwner == null || myDepth == 0)
		{
			myOwner = current;
		}
		if (myOwner == current)
		{
			myDepth++;
		}
	}

	/**
	 * Marks the end of the call begun by the matching beginAccess
	 */
	public synchronized void completeAccess()
	{
		if (myOwner == Thread.currentThread())
		{
			myDepth--;
			if (myDepth <= 0)
			{
				myDepth = 0;
				myOwner = null;
			}
		}
	}

	/**
	 * Marks the guarded object closed; later accesses are reported
	 */
	public synchronized void close()
	{
		isClosed = true;
	}

	private void report(String aMessage)
	{
		fLogger.println(fLogger.sWarning, "AccessLogger> " + aMessage);
		fLogger.println(fLogger.sWarning, new Exception("Stack of offending access"));
	}
}
