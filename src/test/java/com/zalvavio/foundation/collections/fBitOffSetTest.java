/*
 * Checks that fBitOffSet stores a long key as bit key minus offset within a fixed range, that a
 * key past the range throws, and that a copy built from its offset, size and data keeps the same
 * bits.
 */
package com.zalvavio.foundation.collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class fBitOffSetTest
{
	@Test
	public void keysMapOntoBitsFromTheOffsetAndSurviveACopy()
	{
		fBitOffSet set = new fBitOffSet(128, 1000L);
		assertEquals(0, set.length());
		set.set(1000L);
		set.set(1064L);
		set.set(1127L);
		assertTrue(set.get(1000L) && set.get(1064L) && set.get(1127L));
		assertFalse(set.get(1001L) || set.get(999L) || set.get(1128L));
		// length is one past the highest set bit: 1127 - 1000 + 1 = 128.
		assertEquals(128, set.length());
		try
		{
			set.set(1128L);
			fail("set past the range");
		}
		catch (IndexOutOfBoundsException expected)
		{
		}
		fBitOffSet copy = new fBitOffSet(set.getOffset(), set.size(), set.getData());
		assertTrue(copy.get(1064L));
		assertEquals(128, copy.size());
		copy.clear(1127L);
		// With 1127 cleared, the highest set bit is 1064, so length is 1064 - 1000 + 1 = 65.
		assertEquals(65, copy.length());
	}
}
