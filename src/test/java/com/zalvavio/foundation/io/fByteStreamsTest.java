/*
 * Tests the io package's streams: the chunked transfer-coding writer and reader, the queue-backed
 * input stream, and the package's own PipedInputStream and PipedOutputStream pair. For the pipe,
 * the tests cover buffering after close and blocking reads and writes bounded by a limit tied to
 * fConnection's keep-alive. The waiting tests change two static settings and restore them in
 * finally so other tests see the defaults.
 */
package com.zalvavio.foundation.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class fByteStreamsTest
{
	/**
	 * Reads in 4-byte steps so a chunk longer than the buffer is taken over several calls; it
	 * stops at -1.
	 */
	private static String readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4];
		int n;
		while ((n = in.read(buf, 0, buf.length)) >= 0)
		{
			out.write(buf, 0, n);
		}
		return out.toString("US-ASCII");
	}

	@Test
	public void chunkedBodyWrittenThenReadBack() throws Exception
	{
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		fChunkedOutputStream out = new fChunkedOutputStream(wire);
		out.write("hello".getBytes(StandardCharsets.US_ASCII));
		out.flush();
		out.flush(); // nothing written: no empty chunk, which would end the body
		out.write("0123456789ABCDEFG".getBytes(StandardCharsets.US_ASCII));
		out.close();
		// Sizes are hex: "hello" is 5 and the 17-byte string is 0x11. close adds the zero-size
		// chunk and the final empty line.
		assertEquals("5\r\nhello\r\n11\r\n0123456789ABCDEFG\r\n0\r\n\r\n", wire.toString("US-ASCII"));

		fChunkedInputStream in = new fChunkedInputStream(new ByteArrayInputStream(wire.toByteArray()));
		// Reading joins the chunk bodies and drops the framing.
		assertEquals("hello0123456789ABCDEFG", readAll(in));
		assertEquals(-1, in.read());
	}

	@Test
	public void chunkExtensionsAndTrailersAreSkipped() throws Exception
	{
		// A ";name=v" extension after a size and a trailer line after the last chunk must both be
		// skipped, leaving only the data.
		String wire = "3;name=v\r\nabc\r\n0\r\nTrailer: x\r\n\r\n";
		assertEquals("abc", readAll(new fChunkedInputStream(new ByteArrayInputStream(wire.getBytes(StandardCharsets.US_ASCII)))));
	}

	@Test
	public void badChunkSizeFails() throws Exception
	{
		try
		{
			// "zz" is not a hex size, so reading must throw IOException.
			readAll(new fChunkedInputStream(new ByteArrayInputStream("zz\r\nabc\r\n".getBytes(StandardCharsets.US_ASCII))));
			fail();
		}
		catch (IOException expected)
		{
		}
	}

	@Test
	public void queueStreamReadsAcrossPushesThenEndsOnClose() throws Exception
	{
		final fByteArrayQueueInputStream in = new fByteArrayQueueInputStream();
		in.push(new byte[] {1, 2});
		in.push(new byte[] {3});
		// The queue size counts bytes over all pushes: 2 + 1 = 3.
		assertEquals(3, in.getQueueSize());
		assertEquals(1, in.read());
		byte[] buf = new byte[8];
		assertEquals(1, in.read(buf, 0, 8)); // one pushed array at a time
		assertEquals(2, buf[0]);
		assertEquals(3, in.read());
		Thread closer = new Thread()
		{
			public void run()
			{
				try
				{
					// The delay gives the main thread time to block in read before close ends it.
					Thread.sleep(50);
				}
				catch (InterruptedException e)
				{
				}
				in.close();
			}
		};
		closer.start();
		assertEquals(-1, in.read()); // waits for data, ends when closed
		closer.join();
	}

	@Test
	public void chunkedCloseClosesTheTargetWhenTheLastChunkFails() throws Exception
	{
		final boolean[] closed = new boolean[1];
		// The target throws on every write, so the chunk holding the buffered byte fails during
		// close.
		fChunkedOutputStream out = new fChunkedOutputStream(new OutputStream()
		{
			public void write(int b) throws IOException
			{
				throw new IOException("peer gone");
			}

			public void close()
			{
				closed[0] = true;
			}
		});
		out.write(1);
		try
		{
			out.close();
			fail();
		}
		catch (IOException expected)
		{
		}
		// The target is closed even though writing the last chunk failed.
		assertTrue(closed[0]);
	}

	@Test
	public void pipeKeepsBufferedBytesAfterTheWriterCloses() throws Exception
	{
		PipedOutputStream out = new PipedOutputStream();
		PipedInputStream in = new PipedInputStream(out);
		out.write(new byte[] {1, 2, 3}, 0, 3);
		out.close();
		// Closing the writer keeps the 3 buffered bytes readable; reading one leaves 2.
		assertEquals(3, in.available());
		assertEquals(1, in.read());
		assertEquals(2, in.available());
	}

	@Test
	public void pipeReadsDataThatArrivesDuringTheLastWait() throws Exception
	{
		long keepAlive = fConnection.getKeepAlive();
		long step = PipedInputStream.sMyTimeout;
		try
		{
			// One wait of 200 ms covers the whole limit of twice the keep-alive
			fConnection.setKeepAlive(100);
			PipedInputStream.sMyTimeout = 200;
			final PipedOutputStream out = new PipedOutputStream();
			PipedInputStream in = new PipedInputStream(out);
			Thread writer = new Thread()
			{
				public void run()
				{
					try
					{
						// The byte arrives 50 ms in, while the reader is inside its one 200 ms
						// wait, and must be returned rather than a time-out.
						Thread.sleep(50);
						out.write(9);
					}
					catch (Exception e)
					{
					}
				}
			};
			writer.start();
			assertEquals(9, in.read());
			writer.join();
		}
		finally
		{
			fConnection.setKeepAlive(keepAlive);
			PipedInputStream.sMyTimeout = step;
		}
	}

	@Test
	public void pipeWriterGoesOnWhenSpaceFreesDuringTheLastWait() throws Exception
	{
		long keepAlive = fConnection.getKeepAlive();
		long step = PipedInputStream.sMyTimeout;
		try
		{
			fConnection.setKeepAlive(100);
			PipedInputStream.sMyTimeout = 200;
			final PipedOutputStream out = new PipedOutputStream();
			// Capacity 2, so the two bytes written next fill the pipe and a third write must wait.
			PipedInputStream in = new PipedInputStream(out, 2);
			out.write(new byte[] {1, 2}, 0, 2); // full
			final Exception[] failure = new Exception[1];
			Thread writer = new Thread()
			{
				public void run()
				{
					try
					{
						// This write blocks until the reader frees a slot.
						out.write(3);
					}
					catch (Exception e)
					{
						failure[0] = e;
					}
				}
			};
			writer.start();
			Thread.sleep(50);
			// Reading one byte frees space while the writer waits; the writer must then finish
			// without error, and the bytes keep their order 2 then 3.
			assertEquals(1, in.read());
			writer.join();
			assertEquals(null, failure[0]);
			assertEquals(2, in.read());
			assertEquals(3, in.read());
		}
		finally
		{
			fConnection.setKeepAlive(keepAlive);
			PipedInputStream.sMyTimeout = step;
		}
	}
}
