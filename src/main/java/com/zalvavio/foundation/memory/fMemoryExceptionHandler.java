package com.zalvavio.foundation.memory;

/**
 * Told when an allocation on its behalf fails for lack of memory, before the allocation is retried.
 */
public interface fMemoryExceptionHandler
{
	public void handleMemoryException(Throwable anError);
}
