/*
 * Tests fMixedEventManager stores built with StoreTestEvent.Factory. main is expected to print a
 * closed store's events, given its path and the factory's class name. A reopened store must keep
 * its events and its deletions. Maintenance on a store built without a read buffer must leave it
 * writable. The put, text and runMain helpers come from fPersistantEventManagerTest.
 */
package com.zalvavio.foundation.persist;

import static com.zalvavio.foundation.persist.fPersistantEventManagerTest.put;
import static com.zalvavio.foundation.persist.fPersistantEventManagerTest.runMain;
import static com.zalvavio.foundation.persist.fPersistantEventManagerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class fMixedEventManagerTest
{
	@Rule
	public TemporaryFolder myFolder = new TemporaryFolder();

	@Test
	public void mainDumpsTheEventsOfAStore() throws Exception
	{
		final String tName = new File(myFolder.getRoot(), "queue").getPath();
		fMixedEventManager tManager = new fMixedEventManager(tName, new StoreTestEvent.Factory());
		// put keys events with getNextKey, so a new store gives red key 0 and green key 1, the
		// keys the dump lines show.
		put(tManager, "red", "green");
		tManager.close();

		// runMain captures what main prints to System.out.
		String tDump = runMain(() -> fMixedEventManager.main(new String[] { tName, StoreTestEvent.Factory.class.getName() }));

		assertTrue(tDump, tDump.contains("Events  = 2"));
		assertTrue(tDump, tDump.contains("Evt:StoreTestEvent[0,red]"));
		assertTrue(tDump, tDump.contains("Evt:StoreTestEvent[1,green]"));
	}

	@Test
	public void reopenedStoreReadsBackItsEventsAndKeepsDeletions() throws Exception
	{
		String tName = new File(myFolder.getRoot(), "queue").getPath();
		fMixedEventManager tManager = new fMixedEventManager(tName, new StoreTestEvent.Factory());
		put(tManager, "a", "b", "c");
		// Removes exactly one event, key 0, which stays absent after the reopen while keys 1 and 2
		// keep their texts.
		assertEquals(1, tManager.purgeEvents(0));
		tManager.close();

		fMixedEventManager tReopened = new fMixedEventManager(tName, new StoreTestEvent.Factory());
		try
		{
			assertEquals(2, tReopened.getNoEvents());
			assertFalse(tReopened.containsEvent(0));
			assertEquals("b", text(tReopened, 1));
			assertEquals("c", text(tReopened, 2));
		}
		finally
		{
			tReopened.close();
		}
	}

	/**
	 * Maintenance on a store without a read buffer still swaps in the compacted file and leaves
	 * the store open for writes.
	 */
	@Test
	public void maintenanceWithoutReadBufferKeepsTheStoreUsable() throws Exception
	{
		String tName = new File(myFolder.getRoot(), "queue").getPath();
		fMixedEventManager tManager = new fMixedEventManager(tName, new StoreTestEvent.Factory(), -1L, null, 0L, 0L,
				false, false, false, 0, false);
		put(tManager, "a", "b", "c");
		tManager.purgeEvents(0);
		// Runs after key 0 is purged; the following put then gets key 3, so the reopened store
		// holds b, c and d, three events.
		tManager.performMaintenance();
		put(tManager, "d");
		tManager.close();

		fMixedEventManager tReopened = new fMixedEventManager(tName, new StoreTestEvent.Factory());
		try
		{
			assertEquals(3, tReopened.getNoEvents());
			assertEquals("b", text(tReopened, 1));
			assertEquals("d", text(tReopened, 3));
			// The compacted file written under the _new.mem name must be gone once maintenance has
			// swapped it in.
			assertFalse(new File(tName + "_new.mem").exists());
		}
		finally
		{
			tReopened.close();
		}
	}
}
