package com.zalvavio.foundation.collections;

/**
 * Told by SortedVector.merge(SortedVector, MergeManager) what the merge of two sorted lists did:
 * elements only in the other list were added, elements only in this list were deleted, and
 * equal pairs are handed over to merge.
 */
public interface MergeManager
{
	public void merge(SortedObject aExisting, SortedObject aNew);

	public void added(SortedObject aObject);

	public void deleted(SortedObject aObject);
}
