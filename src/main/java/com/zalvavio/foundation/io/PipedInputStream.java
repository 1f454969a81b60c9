/*
 * Holds bytes pushed in through pushData in a fixed ring buffer for one reader, and buffer reads
 * and writes are synchronized on this stream. pushData copies in at myIn and waits while the ring
 * is full. read takes bytes out at myOut and waits while the ring is empty. Each side notifies
 * before it waits. Waits run in sMyTimeout steps and fail with an IOException once twice
 * fConnection.getKeepAlive() has passed.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.memory.fMemoryManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class PipedInputStream extends InputStream
{
	protected static final int sBufferSize = 2048;
	
	private final byte[] myBuffer;  
	private boolean isClosedByReader = false;  
	protected boolean isClosedByWriter = false;  
	protected static long sMyTimeout = 1000L;

	// Padding around the read and write positions
	public volatile long p0;
	public volatile long p1;
	public volatile long p2;
	public volatile long p3;
	public volatile long p4;
	public volatile long p5;
	public volatile long p6;
	/**
	 * Next write index, or -1 when the ring is empty; it equals myOut when the ring is full.
	 */
	public volatile long myIn;   
	public volatile long q0;
	public volatile long q1;
	public volatile long q2;
	public volatile long q3;
	public volatile long q4;
	public volatile long q5;
	public volatile long q6;
	public volatile long myOut;   

	public PipedInputStream(PipedOutputStream src) throws IOException
	{
		this(src, sBufferSize);
	}

	public PipedInputStream(PipedOutputStream src, int bufferSize) throws IOException
	{
		myBuffer = fMemoryManager.getInstance().allocateBuffer(bufferSize);
		myIn = -1;
		myOut =0;
		src.register(this);

	}

	public synchronized int read() throws IOException
	{
		if (isClosedByReader) 
		{
			throw new IOException("Stream closed");
		}

		long time = 0L;
		// If getKeepAlive() returns 5000 and no data arrives, this waits 11 times and then throws,
		// reporting 11000ms; if the writer side is closed, the wait ends with -1 instead.
		while (myIn < 0 && time <= fConnection.getKeepAlive()*2) 
		{  
			if (isClosedByWriter) 
			{
				return -1;
			}

			// Wake up a writer waiting for free space
			notify(); 
			try 
			{
				wait(sMyTimeout);
			} 
			catch (java.lang.InterruptedException e) 
			{
				throw new InterruptedIOException();
			}
			
			time+=sMyTimeout;
		}
		if (myIn < 0)
		{
			throw new IOException("Timeout : Failed to read data from connection for "+time+"ms");
		}


		int returnValue = myBuffer[(int) myOut++] & 0xFF;
		if (myOut >= myBuffer.length) 
		{
			myOut = 0;
		}
		if (myIn == myOut) 
		{
			myIn = -1; 
		}
		return returnValue;
	}

	public synchronized int read(byte[] b, int off, int len) throws IOException 
	{
		if (b == null)
		{
			throw new NullPointerException();
		}
		else if (len == 0)
		{
			return 0;
		}
		else if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length) || ((off + len) < 0))
		{
			throw new IndexOutOfBoundsException();
		}
		else
		{
			int c = read();
			if (c < 0)
			{
				return -1;
			}
			b[off] = (byte)c;
			int rlen = 1;
			// Only the first byte can block; the rest are copied while data remains, so with 4
			// bytes buffered and len 10 this returns 4.
			while ((myIn >= 0) && (--len > 0)) 
			{
				b[off + rlen] = myBuffer[(int)myOut++];
				rlen++;
				if (myOut >= myBuffer.length) 
				{
					myOut = 0;
				}
				if (myIn == myOut) 
				{
					myIn = -1;
				}
			}
			return rlen;
		}
	}

	public synchronized int available()	throws IOException 
	{
		if (isClosedByReader) 
		{
			return 0;
		} 
		else if (myIn < 0) 
		{
			return 0;
		} 
		else if (myIn == myOut) 
		{
			return myBuffer.length;
		} 
		else if (myIn > myOut) 
		{             
			return (int) (myIn - myOut);
		} 
		else
		{
			// Wrapped case: with a 2048-byte buffer, myOut 2000 and myIn 48, there are
			// 48+2048-2000 = 96 readable bytes.
			return (int ) (myIn+myBuffer.length-myOut);
		}
	}

	/**
	 * Nothing is notified here, so a read or pushData already waiting sees the flags only when its
	 * timed wait ends; read then returns -1 and pushData throws.
	 */
	public void close() throws IOException 
	{
		isClosedByReader = true;
		isClosedByWriter = true;
		synchronized (this) 
		{
			myIn = -1;
		}
		fMemoryManager.getInstance().release(myBuffer);
	}

	public void setTimeout(int timeout) 
	{
	}

	private void waitForWriter() throws IOException
	{
		long time = 0L;
		
		// Waits while the ring is full; if getKeepAlive() returns 5000 it throws after 10 waits,
		// at 10000ms.
		while (myIn == myOut && time < fConnection.getKeepAlive()*2) 
		{
			if (isClosedByReader) 
			{
				throw new IOException("Stream has been closed");
			}
			
			// Wake up a reader waiting for data
			notifyAll();

			try 
			{
				wait(sMyTimeout);
			} 
			catch (java.lang.InterruptedException e) 
			{
				throw new InterruptedIOException();
			}

			time+=sMyTimeout;
			if (myIn == myOut && time >= fConnection.getKeepAlive()*2)
			{
				throw new IOException("Timeout : Failed to read data from connection for "+time+"ms");
			}
		}
		
	}

	synchronized void pushData(byte[] b, int off, int len) throws IOException 
	{
		if (isClosedByWriter || isClosedByReader) 
		{
			throw new IOException("Stream closed");
		}

		while (len > 0) 
		{
			if (myIn == myOut) 
			{
				waitForWriter();
			}

			long last = 0;
			if (myOut < myIn) 
			{
				last = myBuffer.length - myIn;  
			} 
			else if (myIn < myOut) 
			{
				// Empty ring: both positions restart at 0. Pushing 3000 bytes into an empty
				// 2048-byte ring fills it and wraps myIn to 0, which equals myOut and so means
				// full; it then waits before writing the last 952.
				if (myIn == -1) 
				{
					myIn = myOut = 0;
					last = myBuffer.length - myIn;  
				} 
				else 
				{
					last = myOut - myIn;  
				}
			}
			if (last > len)
			{
				last = len;
			}

			System.arraycopy(b, off, myBuffer, (int) myIn, (int) last);
			len -= last;
			off += last;
			myIn += last;
			if (myIn >= myBuffer.length) 
			{
				myIn = 0;
			}
		}
	}
}
