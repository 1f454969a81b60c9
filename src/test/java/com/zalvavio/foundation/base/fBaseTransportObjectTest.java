package com.zalvavio.foundation.base;

import static org.junit.Assert.assertEquals;

import com.zalvavio.foundation.configuration.fConfigObjectItem;

import org.junit.Test;

public class fBaseTransportObjectTest
{
	@Test
	public void defaultSizeIsTheNumberOfBytesWriteExternalWrites()
	{
		// fConfigObjectItem has no getSize of its own. Strings are a 4-byte length plus their bytes
		// (null is a bare length), then an int, two longs and a boolean: 7 + 6 + 5 + 4 + 4 + 8 + 8 + 1.
		fConfigObjectItem item = new fConfigObjectItem("Key", "10", "d", null, 1, 0, 100);
		assertEquals(43, item.getSize());
	}
}
