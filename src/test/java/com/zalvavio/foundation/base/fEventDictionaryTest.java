/*
 * Checks that a dictionary set to sort on write and cleared after a sorted write serializes to the
 * same bytes as a fresh dictionary. The write helper serializes through fEventOutputStream into
 * memory, so two results can be compared byte for byte.
 */
package com.zalvavio.foundation.base;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

import com.zalvavio.foundation.io.fEventOutputStream;

public class fEventDictionaryTest
{
	private static byte[] write(fEventDictionary aDictionary) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		fEventOutputStream out = new fEventOutputStream(bytes);
		aDictionary.writeExternal(out);
		// Flushing pushes any bytes the event stream still holds into the byte array before it is
		// copied out.
		out.flush();
		return bytes.toByteArray();
	}

	@Test
	public void sortedWriteAfterClearWritesNoEntries() throws Exception
	{
		fEventDictionary dictionary = new fEventDictionary();
		dictionary.setSortOnWrite(true);
		dictionary.put("a", Long.valueOf(1));
		dictionary.put("b", Long.valueOf(2));
		// The bytes from this write are thrown away; only what the sorted write leaves behind
		// matters for the comparison after clear.
		write(dictionary);
		dictionary.clear();
		assertArrayEquals(write(new fEventDictionary()), write(dictionary));
	}
}
