package com.zalvavio.foundation.collections;

/**
 * Called by SortedVector when an object that compares equal to a stored one is added. The new
 * object is merged into the stored one and not stored itself.
 */
public interface fDuplicateHandler
{
	public void merge(SortedObject aExisting, SortedObject aNew);
}
