package com.zalvavio.foundation.store.index;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A light-weight consumer is registered without a pending-key queue.
 */
public class ConsumerDetailsTest
{
	@Test
	public void consumerWithoutAQueuePrintsItsDetails()
	{
		String lText = new ConsumerDetails(new fStoreIndexConnectionStatus("c1"), null, 5).toString();
		assertTrue(lText, lText.contains("WindowSize:5"));
	}
}
