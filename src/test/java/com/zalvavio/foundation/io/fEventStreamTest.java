/*
 * Checks the event stream pair from end to end. Values written by fEventOutputStream come back in
 * the same order from fEventInputStream in both the plain and the compressed encoding. The native
 * byte helpers in fEventStreamConstants produce the same bytes the stream writes. Bytes pushed
 * back with rollback are read before the source. readEvent still rebuilds a whole event when the
 * source yields one byte per read. writeAll and readAll mirror each other, so a test only has to
 * choose the transport between them.
 */
package com.zalvavio.foundation.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import com.zalvavio.foundation.persist.StoreTestEvent;

import org.junit.Test;

public class fEventStreamTest
{
	/**
	 * Writes one value of each kind in a fixed order; readAll must read them back in exactly this
	 * order. The string has non-ASCII characters and one array is null, to cover those paths.
	 */
	private static void writeAll(fEventOutputStream out) throws Exception
	{
		out.writeBoolean(true);
		out.writeInt(-2);
		out.writeLong(Long.MIN_VALUE + 5);
		out.writeString("caf\u00e9 \u20ac");
		out.writeByteArray(new byte[] {1, 2, 3});
		// A null array does not come back as null: readAll expects a zero-length array in its
		// place.
		out.writeByteArray(null);
		out.writeLongArray(new long[] {7L, -1L, 1L << 40});
		out.writeDouble(-0.5);
		out.flush();
	}

	private static void readAll(fEventInputStream in) throws Exception
	{
		assertTrue(in.readBoolean());
		assertEquals(-2, in.readInt());
		assertEquals(Long.MIN_VALUE + 5, in.readLong());
		assertEquals("caf\u00e9 \u20ac", in.readString());
		assertArrayEquals(new byte[] {1, 2, 3}, in.readByteArray());
		assertEquals(0, in.readByteArray().length);
		assertArrayEquals(new long[] {7L, -1L, 1L << 40}, in.readLongArray());
		assertEquals(-0.5, in.readDouble(), 0.0);
	}

	@Test
	public void valuesWrittenReadBackInBothEncodings() throws Exception
	{
		// Runs the same values through the plain encoding and then the compressed one; both ends
		// must be given the same flag.
		for (boolean compressed : new boolean[] {false, true})
		{
			fByteArrayOutputStream bytes = new fByteArrayOutputStream(16);
			writeAll(new fEventOutputStream(bytes, compressed));
			fByteArrayInputStream source = new fByteArrayInputStream(null);
			// Only the first len() bytes of the shared buffer are data
			source.reset(bytes.toByteArrayNoCopy(), bytes.len());
			fEventInputStream in = new fEventInputStream(source, 100000, compressed);
			readAll(in);
			// End of stream here shows the reader consumed exactly the bytes the writer produced.
			assertEquals(-1, source.read());
		}
	}

	@Test
	public void nativeEncodingMatchesTheStream() throws Exception
	{
		fByteArrayOutputStream bytes = new fByteArrayOutputStream();
		fEventOutputStream out = new fEventOutputStream(bytes);
		out.writeLong(0x0102030405060708L);
		out.writeInt(-2);
		out.flush();
		// 12 bytes: the long's 8 native bytes at offset 0, then the int's 4 at offset 8, matching
		// the writeLong then writeInt calls above.
		byte[] expected = new byte[12];
		fEventStreamConstants.encodeNative(0x0102030405060708L, 8, expected);
		byte[] four = new byte[4];
		fEventStreamConstants.encodeNative(-2, 4, four);
		System.arraycopy(four, 0, expected, 8, 4);
		assertArrayEquals(expected, bytes.toByteArray());
		assertEquals(0x0102030405060708L, fEventStreamConstants.decodeNative(8, expected));
		// Decoding 4 bytes gives the unsigned value, so -2 comes back as 0xFFFFFFFE and not as
		// -2L.
		assertEquals(0xFFFFFFFEL, fEventStreamConstants.decodeNative(4, four));
	}

	@Test
	public void rolledBackBytesComeFirstNewestPushFirst() throws Exception
	{
		fEventInputStream in = new fEventInputStream(new fByteArrayInputStream(new byte[] {9}), 100, false);
		// Pushes back bytes 5 and 6 (offset 1, length 2). The single-byte push that follows puts 4
		// in front of them, so the order read is 4, 5, 6 and then the source's 9.
		in.rollback(new byte[] {0, 5, 6, 0}, 1, 2);
		in.rollback(4);
		int[] read = new int[] {in.read(), in.read(), in.read(), in.read()};
		assertEquals("[4, 5, 6, 9]", Arrays.toString(read));
	}

	@Test
	public void reusedInputReadsTheNewArray() throws Exception
	{
		fByteArrayInputStream in = new fByteArrayInputStream(new byte[] {1, 2});
		assertEquals(1, in.read());
		in.reset(new byte[] {7});
		assertEquals(7, in.read());
		assertEquals(-1, in.read());
		in.reset(null);
		assertFalse(in.read() >= 0);
	}

	@Test
	public void singleByteReadIsUnsigned() throws Exception
	{
		fEventInputStream in = new fEventInputStream(new fByteArrayInputStream(new byte[] {(byte) 0xFF, (byte) 0x80}), 100, false);
		// read gives 0 to 255, so 0xFF reads as 255 and cannot be mistaken for the -1 of end of
		// stream.
		assertEquals(255, in.read());
		assertEquals(128, in.read());
		in.setReadFullBuffer(false);
		in.rollback((byte) 0xFF);
		assertEquals(255, in.read());
	}

	@Test
	public void partialReadsStillGiveWholeValues() throws Exception
	{
		fByteArrayOutputStream bytes = new fByteArrayOutputStream();
		fEventOutputStream out = new fEventOutputStream(bytes);
		out.writeInt(8); // no-op event and its four body bytes
		out.writeInt(0);
		out.writeInt(new StoreTestEvent().getId());
		new StoreTestEvent(5, "ab").writeExternal(out);
		out.writeInt(0x01020304);
		out.flush();
		// The wire holds an int 8, an int 0, the StoreTestEvent id, its key and text, then a
		// trailing int.
		byte[] wire = bytes.toByteArray();
		// The source hands out one byte per read, as a socket may
		fEventInputStream in = new fEventInputStream(new ByteArrayInputStream(wire, 1, wire.length - 1)
		{
			public synchronized int read(byte[] b, int off, int len)
			{
				// Caps every bulk read at one byte, so each multi-byte value has to be put
				// together over several reads.
				return super.read(b, off, Math.min(len, 1));
			}
		}, new StoreTestEvent.Factory(), false);
		in.setReadFullBuffer(false);
		// The source skips the first wire byte, so this rollback supplies it and reading starts
		// from a pushed-back byte.
		in.rollback(wire[0]);
		StoreTestEvent event = (StoreTestEvent) in.readEvent();
		assertEquals(5, event.getKey());
		assertEquals("ab", event.getText());
		// The trailing int reads back intact only if readEvent consumed exactly the bytes of the
		// event before it.
		assertEquals(0x01020304, in.readInt());
	}
}
