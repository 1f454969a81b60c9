package com.zalvavio.foundation.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class fUtilitiesTest
{
	/** A byte count of one terabyte is shown in its own unit. */
	@Test
	public void oneTerabyteConvertsToUnits()
	{
		assertEquals("1.0 TB", fUtilities.convertToUnits(1024L * 1024L * 1024L * 1024L));
	}
}
