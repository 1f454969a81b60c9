package com.zalvavio.foundation.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writing side of a pipe: bytes written here are pushed into the ring buffer of the one
 * PipedInputStream it is connected to (the input stream connects itself when it is made).
 */
public class PipedOutputStream extends OutputStream
{
	private PipedInputStream mySink = null;
	private final byte[] myOneByte = new byte[1];

	public PipedOutputStream()
	{
	}

	/**
	 * Called by the PipedInputStream constructor
	 * @param aSink the reading side
	 * @throws IOException when already connected to a reader
	 */
	synchronized void register(PipedInputStream aSink) throws IOException
	{
		if (mySink != null)
		{
			throw new IOException("Already connected");
		}
		mySink = aSink;
	}

	private PipedInputStream getSink() throws IOException
	{
		PipedInputStream sink = mySink;
		if (sink == null)
		{
			throw new IOException("Pipe not connected");
		}
		return sink;
	}

	public void write(int b) throws IOException
	{
		synchronized (myOneByte)
		{
			myOneByte[0] = (byte) b;
			getSink().pushData(myOneByte, 0, 1);
		}
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		if (b == null)
		{
			throw new NullPointerException();
		}
		if ((off < 0) || (len < 0) || (off + len > b.length))
		{
			throw new IndexOutOfBoundsException();
		}
		if (len == 0)
		{
			return;
		}
		getSink().pushData(b, off, len);
	}

	/**
	 * Wakes the reader waiting for data
	 */
	public void flush() throws IOException
	{
		PipedInputStream sink = mySink;
		if (sink != null)
		{
			synchronized (sink)
			{
				sink.notifyAll();
			}
		}
	}

	/**
	 * Marks the pipe closed by the writer: the reader gets the buffered bytes, then end of stream.
	 */
	public void close() throws IOException
	{
		PipedInputStream sink = mySink;
		if (sink != null)
		{
			synchronized (sink)
			{
				sink.isClosedByWriter = true;
				sink.notifyAll();
			}
		}
	}
}
