/*
 * Fills a SortedVector with keys 0, 10, ..., 90 and checks that findPreviousNearest gives the
 * index of the last element strictly below the key, or the last index when the key is past the
 * end.
 */
package com.zalvavio.foundation.collections;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SortedVectorTest
{
	@Test
	public void findPreviousNearestGivesTheLastElementBelowTheKey() throws Exception
	{
		SortedVector<SortedObject> vector = new SortedVector<SortedObject>();
		for (int i = 0; i < 10; i++)
		{
			vector.add(new fPageArrayTest.Key(i * 10));
		}
		assertEquals(5, vector.findPreviousNearest(55));
		// 50 equals the element at index 5, so the strictly smaller one is at index 4.
		assertEquals(4, vector.findPreviousNearest(50));
		assertEquals(9, vector.findPreviousNearest(1000));
	}
}
