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

	/** A single non-ASCII char is escaped to its UTF-8 bytes. */
	@Test
	public void nonAsciiCharEscapesToUtf8() throws Exception
	{
		assertEquals("\u20ac", new String(fURLHelper.escapeJSON('\u20ac'), "UTF-8"));
	}
}
