package com.zalvavio.foundation.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class fURLHelperTest
{
	/** A URL-encoded buffer with lowercase hex digits decodes like its uppercase form. */
	@Test
	public void lowercaseHexDigitsDecode() throws Exception
	{
		byte[] data = "one%0atwo".getBytes("US-ASCII");
		int length = fURLHelper.decodeURLRewrite(data, 0, data.length);
		assertEquals("one\ntwo", new String(data, 0, length, "US-ASCII"));
	}
}
