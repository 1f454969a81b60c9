/*
 * Checks Base64 against the JDK encoder on random inputs of 0 to 39 bytes, with a round trip for
 * each. It then checks that decoding skips line breaks, reads the URL-safe alphabet, and decodes a
 * slice of a buffer in place.
 */
package com.zalvavio.foundation.utils;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class Base64Test
{
	@Test
	public void encodesLikeTheStandardAndDecodesBack()
	{
		// Seed 7 makes every run use the same bytes, so a failure can be repeated.
		Random r = new Random(7);
		for (int len = 0; len < 40; len++)
		{
			byte[] data = new byte[len];
			r.nextBytes(data);
			String text = Base64.encode(data);
			assertEquals(java.util.Base64.getEncoder().encodeToString(data), text);
			assertArrayEquals(data, Base64.decode(text));
		}
		// line breaks are skipped and the URL-safe alphabet is read too
		assertArrayEquals(new byte[] { (byte) 0xfb, (byte) 0xff }, Base64.decode("+/8=\r\n"));
		assertArrayEquals(new byte[] { (byte) 0xfb, (byte) 0xff }, Base64.decode("-_8"));
	}

	@Test
	public void decodeInPlaceReturnsTheEndOfTheDecodedBytes()
	{
		byte[] buffer = "ab=aGVsbG8=|x".getBytes(StandardCharsets.US_ASCII);
		// The slice starts at offset 3 with length 8 and holds aGVsbG8=. Its five decoded bytes
		// are written from offset 3, so the returned end is 8, and byte 11, past the slice, keeps
		// its '|'.
		int end = Base64.decodeBytesRewrite(buffer, 3, 8);
		assertEquals(3 + 5, end);
		assertEquals("hello", new String(buffer, 3, end - 3, StandardCharsets.US_ASCII));
		assertEquals('|', buffer[11]);
	}
}
