package com.zalvavio.foundation.persist.bitset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.store.index.RollbackData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class fLongOrderedQueueTest
{
	@Rule
	public TemporaryFolder myFolder = new TemporaryFolder();

	private static RollbackData redelivered(int aTimes)
	{
		RollbackData tData = new RollbackData();
		for (int i = 0; i < aTimes; i++)
		{
			tData.incrementRedeliveryCount();
		}
		return tData;
	}

	/**
	 * An index file keeps its values, in order and across blocks, with their metadata after a
	 * reopen; a value cleared before closing stays cleared.
	 */
	@Test
	public void persistentQueueReloadsValuesAndMetaData() throws Exception
	{
		String tName = new File(myFolder.getRoot(), "durable.idx").getPath();
		fPersistentLongOrderedQueue tQueue = new fPersistentLongOrderedQueue(tName, 64, new RollbackData());
		tQueue.offer(70);
		tQueue.offer(5);
		tQueue.offer(3);
		tQueue.offer(200);
		tQueue.putMetaData(70, redelivered(2));
		tQueue.clear(3);
		tQueue.close();

		fPersistentLongOrderedQueue tReopened = new fPersistentLongOrderedQueue(tName, 64, new RollbackData());
		assertEquals(3, tReopened.size());
		assertFalse(tReopened.contains(3));
		assertEquals(2, ((RollbackData) tReopened.getMetaData(70)).getRedeliveryCount());
		assertEquals(200, tReopened.last());
		assertEquals(70, tReopened.nextFrom(5));
		assertEquals(5, tReopened.poll());
		assertEquals(70, tReopened.poll());
		assertEquals(200, tReopened.poll());
		assertEquals(fLongOrderedQueue.NO_VALUE, tReopened.poll());
		tReopened.close();
	}

	/**
	 * A memory queue written out is read back by a file queue (as a cluster peer or restart does),
	 * values and metadata alike.
	 */
	@Test
	public void externalFormIsSharedByMemoryAndFileQueues() throws Exception
	{
		fVolatileLongOrderedQueue tMemory = new fVolatileLongOrderedQueue(64, new RollbackData());
		tMemory.offer(10);
		tMemory.offer(130);
		tMemory.putMetaData(130, redelivered(3));
		ByteArrayOutputStream tBytes = new ByteArrayOutputStream();
		fEventOutputStream tOut = new fEventOutputStream(tBytes);
		tMemory.writeExternal(tOut);
		tOut.flush();

		String tName = new File(myFolder.getRoot(), "copy.idx").getPath();
		fPersistentLongOrderedQueue tFile = new fPersistentLongOrderedQueue(tName, 64, new RollbackData());
		tFile.readExternal(new fEventInputStream(new ByteArrayInputStream(tBytes.toByteArray())));
		assertEquals("[10, 130]", tFile.toString());
		assertEquals(3, ((RollbackData) tFile.getMetaData(130)).getRedeliveryCount());
		tFile.close();
	}

	/**
	 * A file reopened with another block size keeps the size in its header, so its values and
	 * metadata read back and new blocks fit the layout.
	 */
	@Test
	public void persistentQueueReopenedWithAnotherBlockSizeKeepsItsValues() throws Exception
	{
		String tName = new File(myFolder.getRoot(), "durable.idx").getPath();
		fPersistentLongOrderedQueue tQueue = new fPersistentLongOrderedQueue(tName, 64, new RollbackData());
		tQueue.offer(5);
		tQueue.offer(70);
		tQueue.offer(200);
		tQueue.putMetaData(70, redelivered(2));
		tQueue.close();

		fPersistentLongOrderedQueue tReopened = new fPersistentLongOrderedQueue(tName, 128, new RollbackData());
		assertEquals("[5, 70, 200]", tReopened.toString());
		assertEquals(2, ((RollbackData) tReopened.getMetaData(70)).getRedeliveryCount());
		tReopened.offer(300);
		tReopened.close();

		fPersistentLongOrderedQueue tAgain = new fPersistentLongOrderedQueue(tName, 64, new RollbackData());
		assertEquals("[5, 70, 200, 300]", tAgain.toString());
		tAgain.close();
	}
}
