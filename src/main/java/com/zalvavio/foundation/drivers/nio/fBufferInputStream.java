package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.drivers.jdk.fBufferManagement;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.LockSupport;

/**
 * The input stream of an NIO driver. It reads the non-blocking channel through its driver into
 * one buffer. available() looks at the channel too, so a reader told by the selector finds the
 * bytes; at end of stream available() throws, which tells asynchronous readers the connection
 * has gone. A blocking read waits (polling the channel) until bytes arrive or the timeout passes.
 */
public class fBufferInputStream extends InputStream
{
	private static final int sDefaultSize = 10240;

	private final fBufferDriver myDriver;
	private final ByteBuffer myBuffer;
	private volatile int myTimeout = 0;
	private volatile boolean isClosed = false;
	private boolean isEOF = false;

	public fBufferInputStream(fBufferManagement aBufferManager, fBufferDriver aDriver)
	{
		myDriver = aDriver;
		int size = sDefaultSize;
		if (aBufferManager != null && aBufferManager.getBufferSize() > 0)
		{
			size = aBufferManager.getBufferSize();
		}
		myBuffer = ByteBuffer.allocate(size);
		myBuffer.flip();
	}

	/**
	 * @param aTimeout read timeout in milliseconds, 0 waits for ever
	 */
	public void setTimeOut(int aTimeout)
	{
		myTimeout = aTimeout;
	}

	public int getTimeOut()
	{
		return myTimeout;
	}

	/**
	 * @return bytes buffered, after reading what the channel has; -1 at end of stream
	 */
	private synchronized int fill() throws IOException
	{
		if (myBuffer.hasRemaining())
		{
			return myBuffer.remaining();
		}
		if (isEOF)
		{
			return -1;
		}
		if (isClosed)
		{
			throw new IOException("Stream closed");
		}
		myBuffer.clear();
		int read;
		try
		{
			read = myDriver.read(myBuffer);
		}
		finally
		{
			myBuffer.flip();
		}
		if (read < 0)
		{
			isEOF = true;
			return -1;
		}
		if (read > 0)
		{
			myDriver.setLastRead();
			myDriver.updateReceived(read);
		}
		return myBuffer.remaining();
	}

	public int available() throws IOException
	{
		int count = fill();
		if (count < 0)
		{
			throw new EOFException("End of stream reached");
		}
		return count;
	}

	public int read() throws IOException
	{
		byte[] b = new byte[1];
		int read = read(b, 0, 1);
		return (read == -1) ? -1 : (b[0] & 0xff);
	}

	public int read(byte[] aBuffer, int anOffset, int aLength) throws IOException
	{
		if (aLength == 0)
		{
			return 0;
		}
		long start = System.currentTimeMillis();
		long pause = 50000L;
		while (true)
		{
			synchronized (this)
			{
				int count = fill();
				if (count < 0)
				{
					return -1;
				}
				if (count > 0)
				{
					int len = Math.min(count, aLength);
					myBuffer.get(aBuffer, anOffset, len);
					return len;
				}
			}
			int timeout = myTimeout;
			if (timeout > 0 && System.currentTimeMillis() - start >= timeout)
			{
				throw new SocketTimeoutException("Read timed out");
			}
			if (myDriver.isClosed())
			{
				return -1;
			}
			// Waits a little longer each time nothing has arrived, up to 5 ms.
			LockSupport.parkNanos(pause);
			if (pause < 5000000L)
			{
				pause *= 2;
			}
		}
	}

	public void close() throws IOException
	{
		isClosed = true;
	}
}
