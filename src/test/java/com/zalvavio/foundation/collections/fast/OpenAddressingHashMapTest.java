/*
 * Exercises the long-keyed and String-keyed open addressing maps. The tests cover put, get and
 * remove across growth, reuse of removed slots, and removal through the key and value iterators.
 * Each test checks sizes and values against counts worked out from its loops.
 */
package com.zalvavio.foundation.collections.fast;

import org.junit.Test;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class OpenAddressingHashMapTest
{
	@Test
	public void longMapPutGetRemoveAcrossResizes()
	{
		Long2ObjectOpenAddressingHashMap<String> map = new Long2ObjectOpenAddressingHashMap<String>();
		for (long k = -500; k < 1500; k++)
		{
			// The keys are multiples of 31 from -15500 upward, including negatives and zero. put
			// returns null for a key not yet present.
			assertNull(map.put(k * 31, "v" + k));
		}
		assertEquals(2000, map.size());
		// Putting an existing key returns the value it replaces.
		assertEquals("v8", map.put(8 * 31, "w8"));
		// Since k starts at -500 and steps by 2, the kept keys are the even k's and the removed
		// ones are the odd k + 1's.
		for (long k = -500; k < 1500; k += 2)
		{
			assertEquals(k == 8 ? "w8" : "v" + k, map.get(k * 31));
			assertEquals("v" + (k + 1), map.remove((k + 1) * 31));
		}
		assertEquals(1000, map.size());
		// -499 is odd, so its key was removed in the loop above. A second remove of it gives null.
		assertNull(map.get(-499 * 31));
		assertNull(map.remove(-499 * 31));
		// 1 is not a multiple of 31, so it was never put.
		assertFalse(map.containsKey(1));
		assertTrue(map.containsKey(-500 * 31));
		// removed slots are reused and survive a rebuild
		for (long k = -499; k < 1500; k += 2)
		{
			map.put(k * 31, "again" + k);
		}
		assertEquals(2000, map.size());
		assertEquals("again1499", map.get(1499 * 31));
		map.clear();
		assertEquals(0, map.size());
		// Key 0 was put at k = 0, so null here shows clear dropped it.
		assertNull(map.get(0));
	}

	@Test
	public void longMapIteratorsSeeEveryEntryAndRemove()
	{
		Long2ObjectOpenAddressingHashMap<Long> map = new Long2ObjectOpenAddressingHashMap<Long>();
		for (long k = 0; k < 100; k++)
		{
			map.put(k, Long.valueOf(k * 10));
		}
		Set<Long> keys = new HashSet<Long>();
		// The keys are 0..99 with values key times 10. Every even key is removed through the
		// iterator while iterating.
		Long2ObjectOpenAddressingHashMap.KeyIterator it = map.keySet().iterator();
		while (it.hasNext())
		{
			long key = it.next();
			keys.add(key);
			if (key % 2 == 0)
			{
				it.remove();
			}
		}
		// 100 distinct keys seen means removing during iteration skipped and repeated nothing.
		assertEquals(100, keys.size());
		assertEquals(50, map.size());
		long sum = 0;
		for (Long v : map.values())
		{
			sum += v;
		}
		// The odd keys 1..99 sum to 2500, and each value is ten times its key.
		assertEquals(10 * 2500, sum);
		Long2ObjectOpenAddressingHashMap.MapEntryIterator<Long> entries = map.mapEntrySet().mapEntryIterator();
		while (entries.hasNext())
		{
			Long2ObjectOpenAddressingHashMap.Long2ObjectEntry<Long> e = entries.next();
			assertEquals(e.getLongKey() * 10, e.getValue().longValue());
		}
	}

	@Test
	public void stringMapPutGetRemove()
	{
		String2ObjectOpenAddressingHashMap<Integer> map = new String2ObjectOpenAddressingHashMap<Integer>();
		for (int i = 0; i < 300; i++)
		{
			map.put("key" + i, i);
		}
		assertEquals(300, map.size());
		// A new String instance finds the entry, so lookup goes by string equality, not identity.
		assertEquals(Integer.valueOf(42), map.get(new String("key42")));
		assertEquals(Integer.valueOf(42), map.remove("key42"));
		assertNull(map.get("key42"));
		assertNull(map.get(null));
		assertEquals(299, map.keySet().size());
		// The map's own iterator walks the values. The 99 values below 100 are removed along the
		// way (42 is already gone).
		Iterator<Integer> values = map.iterator();
		int count = 0;
		while (values.hasNext())
		{
			if (values.next() < 100)
			{
				values.remove();
			}
			count++;
		}
		// All 299 entries are visited even though entries are removed during the walk, and 299 -
		// 99 leaves 200.
		assertEquals(299, count);
		assertEquals(200, map.size());
		assertFalse(map.containsKey("key1"));
		assertTrue(map.keySet().contains("key150"));
	}
}
