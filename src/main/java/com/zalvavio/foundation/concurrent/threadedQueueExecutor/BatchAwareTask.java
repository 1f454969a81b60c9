package com.zalvavio.foundation.concurrent.threadedQueueExecutor;

/**
 * An object queued on a BatchAwareSingleThreadedExecutor, as handed to the exception handler when
 * processing it failed.
 */
public final class BatchAwareTask
{
	private final Object myObject;

	BatchAwareTask(Object anObject)
	{
		myObject = anObject;
	}

	/**
	 * @return the queued object
	 */
	public Object getObject()
	{
		return myObject;
	}
}
