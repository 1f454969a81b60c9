package com.zalvavio.foundation.collections;

/**
 * Decides which entry of a multi-queue leaves next.
 */
public interface fPopStrategy<T>
{
	public T pop();

	public T top();
}
