/*
 * Tests fPersistantEventManager stores built with StoreTestEvent.Factory. The cases are the dump
 * printed by main, reopening with deletions kept, maintenance, TTL purging, purgeAll above
 * capacity and synced writes. The static helpers put, text and runMain are package-visible and
 * also used by fMixedEventManagerTest. Each test builds its store in a temporary folder and closes
 * it in a finally block so the file is released.
 */
package com.zalvavio.foundation.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class fPersistantEventManagerTest
{
	@Rule
	public TemporaryFolder myFolder = new TemporaryFolder();

	/**
	 * Each event takes its key from getNextKey, so a new store numbers them 0, 1, 2 and so on in
	 * argument order.
	 */
	static void put(fEventManager aManager, String... aTexts)
	{
		for (String tText : aTexts)
		{
			aManager.putEvent(new StoreTestEvent(aManager.getNextKey(), tText));
		}
	}

	/**
	 * Gives null when no event exists for the key, letting a test compare texts directly.
	 */
	static String text(fEventManager aManager, long aKey)
	{
		StoreTestEvent tEvent = (StoreTestEvent) aManager.getEvent(aKey);
		return tEvent == null ? null : tEvent.getText();
	}

	/**
	 * Swaps System.out for a buffer and restores the old stream in finally, even if main throws;
	 * the text is decoded with the default charset.
	 */
	static String runMain(Runnable aMain)
	{
		PrintStream tOld = System.out;
		ByteArrayOutputStream tOut = new ByteArrayOutputStream();
		System.setOut(new PrintStream(tOut, true));
		try
		{
			aMain.run();
		}
		finally
		{
			System.setOut(tOld);
		}
		return tOut.toString();
	}

	@Test
	public void mainDumpsTheEventsOfAStore() throws Exception
	{
		final String tName = new File(myFolder.getRoot(), "chan").getPath();
		fPersistantEventManager tManager = new fPersistantEventManager(tName, new StoreTestEvent.Factory());
		put(tManager, "one", "two", "three");
		tManager.close();

		String tDump = runMain(() -> fPersistantEventManager.main(new String[] { tName, StoreTestEvent.Factory.class.getName() }));

		// Three events keyed 0 to 2 give these bounds and count.
		assertTrue(tDump, tDump.contains("Minimum = 0"));
		assertTrue(tDump, tDump.contains("Maximum = 2"));
		assertTrue(tDump, tDump.contains("Events  = 3"));
	}

	@Test
	public void reopenedStoreReadsBackItsEventsAndKeepsDeletions() throws Exception
	{
		String tName = new File(myFolder.getRoot(), "chan").getPath();
		fPersistantEventManager tManager = new fPersistantEventManager(tName, new StoreTestEvent.Factory());
		put(tManager, "a", "b", "c", "d");
		// purgeEvents(1) removes one event, key 1; the next key after reopening still follows key
		// 3, not the event count.
		assertEquals(1, tManager.purgeEvents(1));
		tManager.close();

		fPersistantEventManager tReopened = new fPersistantEventManager(tName, new StoreTestEvent.Factory());
		try
		{
			assertEquals(3, tReopened.getNoEvents());
			assertEquals("a", text(tReopened, 0));
			assertFalse(tReopened.containsEvent(1));
			assertNull(tReopened.getEvent(1));
			assertEquals("d", text(tReopened, 3));
			// Keys go on after the last one used before the restart.
			assertEquals(4, tReopened.getNextKey());
		}
		finally
		{
			tReopened.close();
		}
	}

	@Test
	public void maintenanceDropsPurgedRecordsAndKeepsTheRest() throws Exception
	{
		String tName = new File(myFolder.getRoot(), "chan").getPath();
		fPersistantEventManager tManager = new fPersistantEventManager(tName, new StoreTestEvent.Factory());
		put(tManager, "a", "b", "c");
		// Keys 0 and 1 go, so after maintenance only c at key 2 remains and the reopened file
		// reports 0 percent free.
		tManager.purgeEvents(0, 1);
		tManager.performMaintenance();
		tManager.close();

		fPersistantEventManager tReopened = new fPersistantEventManager(tName, new StoreTestEvent.Factory());
		try
		{
			assertEquals(1, tReopened.getNoEvents());
			assertEquals("c", text(tReopened, 2));
			assertEquals(0, tReopened.getPercentFree());
		}
		finally
		{
			tReopened.close();
		}
	}

	/**
	 * An event refreshed by an update stays when the expired events behind it are purged.
	 */
	@Test
	public void ttlPurgeKeepsALiveEventAheadOfExpiredOnes() throws Exception
	{
		String tName = new File(myFolder.getRoot(), "chan").getPath();
		fPersistantEventManager tManager = new fPersistantEventManager(tName, new StoreTestEvent.Factory());
		try
		{
			put(tManager, "a", "b", "c");
			// The sleep ages all three events; updating key 0 refreshes it, so checkTTL(300)
			// removes b and c (2) and keeps a2.
			Thread.sleep(600);
			tManager.updateEvent(new StoreTestEvent(0, "a2"));
			assertEquals(2, tManager.checkTTL(300));
			assertEquals(1, tManager.getNoEvents());
			assertEquals("a2", text(tManager, 0));
		}
		finally
		{
			tManager.close();
		}
	}

	/**
	 * Purging everything also removes the entries beyond the capacity that have not been trimmed
	 * yet.
	 */
	@Test
	public void purgeAllEmptiesAStoreHoldingMoreThanItsCapacity() throws Exception
	{
		String tName = new File(myFolder.getRoot(), "chan").getPath();
		// The last argument, 3, is the capacity per the comment above, so six puts leave entries
		// beyond it for purgeAll to clear.
		fPersistantEventManager tManager = new fPersistantEventManager(tName, new StoreTestEvent.Factory(), -1, null, 0, 3);
		try
		{
			put(tManager, "a", "b", "c", "d", "e", "f");
			tManager.purgeAll();
			assertEquals(0, tManager.getNoEvents());
		}
		finally
		{
			tManager.close();
		}
	}

	/**
	 * A store that syncs writes with the batch size and time left at 0, as fStoreFactory hands
	 * them over from attributes that do not set them, syncs every written event.
	 */
	@Test
	public void syncedStoreWithBatchSizeZeroSyncsEveryEvent() throws Exception
	{
		String tName = new File(myFolder.getRoot(), "chan").getPath();
		// The true flag asks for synced writes, as in the comment above.
		fPersistantEventManager tManager = new fPersistantEventManager(tName, new StoreTestEvent.Factory(), -1, null, 0, 0, true);
		// A one-element array so the anonymous listener can count into a local.
		final int[] tSyncs = new int[1];
		try
		{
			tManager.setSyncBatchSize(0);
			tManager.setSyncBatchTime(0);
			tManager.setSyncListener(new fManagerSyncListener()
			{
				public void syncStart(fEventManager aManager)
				{
				}

				public void syncComplete(fEventManager aManager)
				{
					tSyncs[0]++;
				}
			});
			put(tManager, "a", "b");
			// Two events put, two completed syncs: with batch size and time 0, no event waits for
			// a batch.
			assertEquals(2, tSyncs[0]);
		}
		finally
		{
			tManager.close();
		}
	}
}
