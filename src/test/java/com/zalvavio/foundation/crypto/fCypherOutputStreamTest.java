/*
 * Checks that output written through fCypherOutputStream with one key file still decrypts through
 * fCypherInputStream after a second stream has been opened and closed on that same key file.
 */
package com.zalvavio.foundation.crypto;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;

public class fCypherOutputStreamTest
{
	/** Output of a first stream still decrypts after a second stream was opened on the same key file. */
	@Test
	public void secondStreamOnSameKeyFileKeepsFirstOutputDecryptable() throws Exception
	{
		File keyFile = File.createTempFile("fCypher", ".key");
		// createTempFile makes the file, and deleting it means the first stream opens a path where
		// no key file exists yet. deleteOnExit still removes whatever is created there later.
		keyFile.delete();
		keyFile.deleteOnExit();
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		fCypherOutputStream os = new fCypherOutputStream(first, keyFile.getPath());
		os.write("first data".getBytes("US-ASCII"));
		os.close();
		// A second stream on the same key path, closed without writing anything. The first output
		// must still decrypt afterwards.
		new fCypherOutputStream(new ByteArrayOutputStream(), keyFile.getPath()).close();

		fCypherInputStream is = new fCypherInputStream(new ByteArrayInputStream(first.toByteArray()), keyFile.getPath());
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		// Reads one byte at a time until read returns -1 at end of stream.
		for (int b = is.read(); b != -1; b = is.read())
		{
			plain.write(b);
		}
		is.close();
		assertEquals("first data", plain.toString("US-ASCII"));
	}
}
