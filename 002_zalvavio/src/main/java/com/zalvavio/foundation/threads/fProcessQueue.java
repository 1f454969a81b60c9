/*
 * Base queue that keeps nothing: push hands each object straight to the handler on the caller's
 * thread with length 0 and ignores IOExceptions. As a result, length and size stay 0 and the queue
 * never suspends. Subclasses reuse the handler and water-mark fields and override these methods to
 * buffer objects.
 */
package com.zalvavio.foundation.threads;

import java.io.IOException;

public class fProcessQueue
{
	protected fQueueHandler myHandler;
	protected int myLowWaterMark;
	/**
	 * Subclasses treat -1 as no high water mark.
	 */
	protected int myHighWaterMark;

	public fProcessQueue(fQueueHandler aHandler, int loWa, int hiWa)
	{
		this.myHandler = aHandler;
		this.myLowWaterMark = loWa;
		this.myHighWaterMark = hiWa;
	}
	
	public fQueueHandler getHandler()
	{
		return myHandler;
	}

	public int length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}

	public boolean isSuspended()
	{
		return false;
	}

	public void push(Object o)
	{
		push(o, true);
	}

	public void push(Object anObject, boolean notify)
	{
		try
		{
			myHandler.processObject(anObject, 0, true);
		}
		catch (IOException e)
		{
		}
	}

	public void close()
	{
	}

	public int getHighWaterMark()
	{
		return myHighWaterMark;
	}

	public int getLowWaterMark()
	{
		return myLowWaterMark;
	}

	public void setHighWaterMark(int mark)
	{
		myHighWaterMark = mark;
	}

	public void setLowWaterMark(int mark)
	{
		myLowWaterMark = mark;
	}
}
