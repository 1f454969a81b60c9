/*
 * Checks that fPageArray keeps elements in order across inserts, removes and trims that cross page
 * boundaries. Identity checks with assertSame show which element sits at each index.
 */
package com.zalvavio.foundation.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class fPageArrayTest
{
	/**
	 * An ordering by one long value, used here and in SortedVectorTest, compared either to a raw
	 * long or to another Key.
	 */
	static final class Key implements SortedObject
	{
		final long myKey;

		Key(long aKey)
		{
			myKey = aKey;
		}

		public boolean lessThan(long aCompare)
		{
			return myKey < aCompare;
		}

		public boolean equals(long aCompare)
		{
			return myKey == aCompare;
		}

		public boolean lessThan(Object aCompare)
		{
			return myKey < ((Key) aCompare).myKey;
		}
	}

	/**
	 * Appends keys 0..aCount-1 and returns them so the tests can check by identity where each one
	 * ends up.
	 */
	private static Key[] fill(fPageArray anArray, int aCount)
	{
		Key[] keys = new Key[aCount];
		for (int i = 0; i < aCount; i++)
		{
			keys[i] = new Key(i);
			anArray.addElement(keys[i]);
		}
		return keys;
	}

	@Test
	public void insertsKeepEveryElementInOrder()
	{
		// An odd page size: the split of a full page keeps its last element
		fPageArray odd = new fPageArray(3);
		Key[] keys = fill(odd, 3);
		Key x = new Key(-1);
		// A page of 3 that is already full is split. Afterwards the order is 0, x, 1, 2, so
		// keys[2] moves to index 3.
		odd.insertElementAt(x, 1);
		assertEquals(4, odd.size());
		assertSame(keys[2], odd.elementAt(3));

		// A read cached before an insert on an earlier page is not reused after it
		fPageArray paged = new fPageArray(4);
		keys = fill(paged, 8);
		// After the first removal the array holds keys 1..7, so index 5 is keys[6]. Inserting at
		// index 1 shifts everything after it by one, so index 5 becomes keys[5].
		paged.remove(0);
		assertSame(keys[6], paged.elementAt(5));
		paged.insertElementAt(x, 1);
		assertSame(keys[5], paged.elementAt(5));
	}

	@Test
	public void addAfterTrimmingAnEmptiedLastPage()
	{
		fPageArray array = new fPageArray(2);
		fill(array, 5);
		// With pages of 2, five elements use three pages and the last page holds only element 4.
		// Removing it leaves that page empty before the trim.
		array.remove(4);
		array.trimToSize();
		Key x = new Key(9);
		array.addElement(x);
		assertEquals(5, array.size());
		assertSame(x, array.elementAt(4));
	}
}
