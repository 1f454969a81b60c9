/*
 * Feeds the multicast client's buffer manager one-byte packets and records, in instance fields,
 * each delivered id, each overrun and each in-sync call. The tests check in-order delivery from
 * the expected id, the bitset of missing ids, duplicate counting, gap detection on keep-alive, and
 * overrun when too many packets wait. JUnit builds a new instance for each test, so the counters
 * start at zero every time.
 */
package com.zalvavio.foundation.drivers.multicast.client;

import com.zalvavio.foundation.drivers.multicast.fBuffer;

import org.junit.Test;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class fBufferManagerTest
{
	private final List<Long> myDelivered = new ArrayList<Long>();
	private int myInSync;
	private int myOverruns;

	private final fBufferStreamHandler myHandler = new fBufferStreamHandler()
	{
		public void push(fBuffer aBuffer)
		{
			// Only the id is kept, so the assertions compare delivery order and nothing else.
			myDelivered.add(aBuffer.getId());
		}

		public int getBufferSize()
		{
			return 0;
		}

		public void bufferOverRun()
		{
			myOverruns++;
		}

		public InputStream getInputStream()
		{
			return null;
		}

		public void changeEncodingKey(long aChangeAt, byte[] aNewKey, byte[] aCookie)
		{
		}

		public void close()
		{
		}
	};

	private final fBufferSynchronisation mySync = new fBufferSynchronisation()
	{
		public void buffersInSync()
		{
			myInSync++;
		}

		public void reset()
		{
		}
	};

	private static fBuffer packet(long anId)
	{
		return new fBuffer(anId, new byte[] { 1 });
	}

	@Test
	public void packetsArePassedOnInOrderFromTheExpectedId()
	{
		// The third argument limits how many packets may wait; the second test shows that with 16,
		// sixteen packets are held and the seventeenth overruns.
		fBufferManager buffers = new fBufferManager(myHandler, mySync, 100);
		// packets before the start id is known wait; those before it are then dropped
		buffers.push(packet(4));
		buffers.push(packet(6));
		buffers.setExpectedId(5);
		assertTrue(myDelivered.isEmpty());
		assertTrue(buffers.isMissingPacket());
		// The missing offset is the first absent id, and bit n stands for id offset + n, so the
		// single bit 0 here means id 5, while 6 is held back.
		assertEquals(5, buffers.getMissingOffset());
		BitSet missing = buffers.getMissing();
		assertEquals(1, missing.cardinality());
		assertTrue(missing.get(0));
		assertEquals(0, myInSync);

		buffers.push(packet(5));
		// Id 5 releases the waiting 6 as well, which moves the expected id to 7.
		assertEquals(List.of(5L, 6L), myDelivered);
		assertEquals(7, buffers.getExpectedId());
		assertFalse(buffers.isMissingPacket());
		assertNull(buffers.getMissing());
		assertEquals(1, myInSync);

		// repeats are dropped and counted; a keep alive shows packets missing at the end
		buffers.push(packet(6));
		assertEquals(1, buffers.getDuplicates());
		buffers.keepAlive(8);
		// A keep-alive for 8 while 7 is expected marks 7 and 8 missing: offset 7 with two bits.
		assertEquals(7, buffers.getMissingOffset());
		assertEquals(2, buffers.getMissing().cardinality());
		buffers.push(packet(8));
		buffers.push(packet(7));
		assertEquals(List.of(5L, 6L, 7L, 8L), myDelivered);
		// Closing this second gap does not raise the in-sync count again.
		assertEquals(1, myInSync);
	}

	@Test
	public void tooManyWaitingPacketsOverrunTheStream()
	{
		fBufferManager buffers = new fBufferManager(myHandler, mySync, 16);
		// Expecting 0 but pushing only 1 to 16 leaves id 0 missing, so all sixteen packets wait.
		buffers.setExpectedId(0);
		for (int i = 1; i <= 16; i++)
			buffers.push(packet(i));
		assertEquals(0, myOverruns);
		buffers.push(packet(17));
		assertEquals(1, myOverruns);
	}
}
