package com.zalvavio.foundation.concurrent.threadedQueueExecutor;

/**
 * Processes the objects queued on a BatchAwareSingleThreadedExecutor, on its thread.
 */
public interface BatchAwareCallbackTask
{
	/**
	 * @param anObject the queued object
	 * @param endOfBatch true for the last object of what was queued when the batch was taken
	 */
	void run(Object anObject, boolean endOfBatch);
}
