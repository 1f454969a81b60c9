package com.zalvavio.foundation.concurrent.threadedQueueExecutor;

/**
 * Told of what the callback threw for a queued object.
 */
public interface BatchAwareTaskExceptionHandler
{
	/**
	 * @param aThrowable what was thrown
	 * @param aTask the object being processed
	 */
	void handle(Throwable aThrowable, BatchAwareTask aTask);
}
