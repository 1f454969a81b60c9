package com.zalvavio.foundation.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * Input stream over a queue of byte arrays pushed by a producer. Reads block until data is pushed
 * or the stream is closed; after close, reads return end of stream.
 */
public class fByteArrayQueueInputStream extends InputStream
{
	private final LinkedList<byte[]> myQueue = new LinkedList<byte[]>();
	private byte[] myCurrent = null;
	private int myPos = 0;
	private int myQueued = 0;
	private boolean isClosed = false;

	public fByteArrayQueueInputStream()
	{
	}

	/**
	 * Adds data at the end of the stream
	 * @param aData bytes to append; null or empty is ignored
	 */
	public synchronized void push(byte[] aData)
	{
		if (aData == null || aData.length == 0 || isClosed)
		{
			return;
		}
		myQueue.addLast(aData);
		myQueued += aData.length;
		notifyAll();
	}

	/**
	 * @return the number of bytes pushed and not yet read
	 */
	public synchronized int getQueueSize()
	{
		return myQueued;
	}

	public synchronized boolean isClosed()
	{
		return isClosed;
	}

	public synchronized void close()
	{
		isClosed = true;
		myQueue.clear();
		myCurrent = null;
		myQueued = 0;
		notifyAll();
	}

	public synchronized int available()
	{
		return myQueued;
	}

	/**
	 * Waits for data; false when closed
	 */
	private boolean waitForData() throws IOException
	{
		while (!isClosed && (myCurrent == null || myPos >= myCurrent.length))
		{
			if (!myQueue.isEmpty())
			{
				myCurrent = myQueue.removeFirst();
				myPos = 0;
			}
			else
			{
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{
					throw new java.io.InterruptedIOException();
				}
			}
		}
		return !isClosed;
	}

	public synchronized int read() throws IOException
	{
		if (!waitForData())
		{
			return -1;
		}
		myQueued--;
		return myCurrent[myPos++] & 0xFF;
	}

	public synchronized int read(byte[] b, int off, int len) throws IOException
	{
		if ((off < 0) || (len < 0) || (off + len > b.length))
		{
			throw new IndexOutOfBoundsException();
		}
		if (len == 0)
		{
			return 0;
		}
		if (!waitForData())
		{
			return -1;
		}
		int n = Math.min(len, myCurrent.length - myPos);
		System.arraycopy(myCurrent, myPos, b, off, n);
		myPos += n;
		myQueued -= n;
		return n;
	}
}
