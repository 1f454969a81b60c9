package com.zalvavio.foundation.collections;

/**
 * Decides where a multi-queue stores an entry.
 */
public interface fPutStrategy<T>
{
	public void put(T aObject);
}
