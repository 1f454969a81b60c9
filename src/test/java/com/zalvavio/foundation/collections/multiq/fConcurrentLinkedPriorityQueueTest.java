/*
 * Checks that fConcurrentLinkedPriorityQueue hands out higher priorities first when a priority
 * exceeds the count it was built with. size tracks puts and pops, and pop on an empty queue
 * returns null.
 */
package com.zalvavio.foundation.collections.multiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.zalvavio.foundation.base.fPrioritized;

public class fConcurrentLinkedPriorityQueueTest
{
	private static fPrioritized item(final int aPriority)
	{
		return new fPrioritized()
		{
			public int getPriority()
			{
				return aPriority;
			}
		};
	}

	@Test
	public void fewerLevelsThanPrioritiesKeepTheOrder()
	{
		// Built with 5, yet priority 9 must still come out ahead of 4.
		fConcurrentLinkedPriorityQueue queue = new fConcurrentLinkedPriorityQueue(5);
		fPrioritized low = item(4);
		fPrioritized high = item(9);
		queue.put(low);
		queue.put(high);
		assertEquals(2, queue.size());
		// top leaves the element in place: the next pop returns it again.
		assertSame(high, queue.top());
		assertSame(high, queue.pop());
		assertSame(low, queue.pop());
		assertNull(queue.pop());
		assertEquals(0, queue.size());
	}
}
