package com.zalvavio.foundation.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.zalvavio.foundation.persist.StoreTestEvent;
import com.zalvavio.foundation.store.index.fStoreIndexStatus;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class fStoreFactoryTest
{
	@Rule
	public TemporaryFolder myFolder = new TemporaryFolder();

	private fStore open(fStoreType aType, String aName, int aEventsPerSpindle) throws Exception
	{
		fStoreAttributes tAttributes = new fStoreAttributes(aType);
		tAttributes.setFileName(new File(myFolder.getRoot(), aName).getPath());
		tAttributes.setEventFactory(new StoreTestEvent.Factory());
		tAttributes.setInitialID(-1);
		tAttributes.setEventsPerSpindle(aEventsPerSpindle);
		return fStoreFactory.getInstance().createStore(tAttributes);
	}

	/** One event, and an index with consumer c1 registered on it. */
	private static fEventIndexManager indexWithConsumer(fStore aStore) throws Exception
	{
		aStore.addEvent(new StoreTestEvent(aStore.allocateEventKey(), "x"));
		fEventIndexManager tIndex = aStore.createIndex("idx", -1, null, new fStoreIndexStatus(), false);
		tIndex.register("c1", false, false, 10);
		return tIndex;
	}

	/**
	 * Every disk based store type the factory builds keeps its events, and its deletions, across
	 * a close and reopen.
	 */
	@Test
	public void storesBuiltFromAttributesPersistAcrossReopen() throws Exception
	{
		Object[][] tCases = { { fStoreType.PERSISTENT, 0 }, { fStoreType.MIXED, 0 }, { fStoreType.PAGED, 0 },
				{ fStoreType.PERSISTENT, 10 } };
		for (Object[] tCase : tCases)
		{
			fStoreType tType = (fStoreType) tCase[0];
			int tSpindle = (Integer) tCase[1];
			String tName = tType + "_" + tSpindle;
			fStore tStore = open(tType, tName, tSpindle);
			for (String tText : new String[] { "x", "y", "z" })
			{
				tStore.addEvent(new StoreTestEvent(tStore.allocateEventKey(), tText));
			}
			tStore.removeEvent(1);
			tStore.close();

			fStore tReopened = open(tType, tName, tSpindle);
			try
			{
				assertEquals(tName, 2, tReopened.getNumberOfEvents());
				assertEquals(tName, "x", ((StoreTestEvent) tReopened.getEvent(0)).getText());
				assertFalse(tName, tReopened.containsEvent(1));
				assertEquals(tName, "z", ((StoreTestEvent) tReopened.getEvent(2)).getText());
			}
			finally
			{
				tReopened.close();
			}
		}
	}

	/**
	 * Removing a key range that reaches the last event reports every event it removed.
	 */
	@Test
	public void rangeRemovalToTheLastEventReportsEveryEventRemoved() throws Exception
	{
		fStoreType[] tTypes = { fStoreType.RELIABLE, fStoreType.OFF_HEAP, fStoreType.PAGED };
		for (fStoreType tType : tTypes)
		{
			fStore tStore = open(tType, "range_" + tType, 0);
			try
			{
				for (String tText : new String[] { "w", "x", "y", "z" })
				{
					tStore.addEvent(new StoreTestEvent(tStore.allocateEventKey(), tText));
				}
				assertEquals(tType.toString(), 2, tStore.removeEvents(2, 3));
				assertEquals(tType.toString(), 2, tStore.getNumberOfEvents());
				assertEquals(tType.toString(), "x", ((StoreTestEvent) tStore.getEvent(1)).getText());
			}
			finally
			{
				tStore.close();
			}
		}
	}

	/**
	 * An event handed to a consumer and rolled back twice comes back with a redelivery count of
	 * one, then two.
	 */
	@Test
	public void rolledBackEventCountsEachRedeliveryOnce() throws Exception
	{
		fStore tStore = open(fStoreType.PERSISTENT, "redelivery", 0);
		try
		{
			fEventIndexManager tIndex = indexWithConsumer(tStore);
			for (long tExpected = 0; tExpected < 3; tExpected++)
			{
				assertEquals(tExpected, tIndex.allocateEvent("c1", 0));
				tIndex.rollbackEvent("c1", 0);
			}
		}
		finally
		{
			tStore.close();
		}
	}

	/**
	 * After the index state is read back, as a cluster peer does, the status of a consumer that
	 * is still listed can be asked for.
	 */
	@Test
	public void statusAfterReadingIndexStateBack() throws Exception
	{
		fStore tStore = open(fStoreType.PERSISTENT, "status", 0);
		try
		{
			fEventIndexManager tIndex = indexWithConsumer(tStore);
			ByteArrayOutputStream tBytes = new ByteArrayOutputStream();
			fEventOutputStream tOut = new fEventOutputStream(tBytes);
			tIndex.writeExternal(tOut);
			tOut.flush();
			tIndex.readExternal(new fEventInputStream(new ByteArrayInputStream(tBytes.toByteArray()), 10000000));
			assertNotNull(tIndex.getStatus().getConnection("c1"));
		}
		finally
		{
			tStore.close();
		}
	}
}
