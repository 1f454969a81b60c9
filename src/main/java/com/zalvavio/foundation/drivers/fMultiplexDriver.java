package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.security.fLoginContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;

/**
 * One of several logical drivers sharing a single physical driver through an fMultiplexManager.
 * The manager pushes the data frames addressed to this driver into its input stream; bytes
 * written to its output stream are sent as one data frame on each flush.
 */
public class fMultiplexDriver extends fDriver
{
	/** Pending output is sent once it reaches this size, even before a flush */
	private static final int sMaxPending = 0x10000;

	private final int myMultiplexId;
	private final fMultiplexManager myManager;
	private final ArrayDeque<byte[]> myBuffers = new ArrayDeque<byte[]>();
	private final MultiplexInputStream myIn;
	private final MultiplexOutputStream myOut;
	private int myTimeout = 0;

	public fMultiplexDriver(int anId, fMultiplexManager aManager, fLoginContext aContext)
	{
		super(aContext);
		myMultiplexId = anId;
		myManager = aManager;
		myType = aManager.getType();
		// A vended driver starts with the subject of the physical connection; a user open
		// replaces it afterwards.
		mySubject = aManager.getSubject();
		myIn = new MultiplexInputStream();
		myOut = new MultiplexOutputStream();
	}

	public int getMultiplexId()
	{
		return myMultiplexId;
	}

	/**
	 * Called by the manager with the bytes of a data frame for this driver.
	 */
	protected void push(byte[] aBuffer)
	{
		setLastRead();
		synchronized (myBuffers)
		{
			myBuffers.addLast(aBuffer);
			myBuffers.notifyAll();
		}
	}

	public InputStream getInputStream() throws IOException
	{
		return createInputStream(myIn);
	}

	public OutputStream getOutputStream() throws IOException
	{
		return createOutputStream(myOut);
	}

	public void setTimeout(int aTimeout)
	{
		myTimeout = aTimeout;
	}

	public int getTimeout()
	{
		return myTimeout;
	}

	public String getId()
	{
		if (myID == null)
		{
			String base = myManager.getID();
			myID = (myMultiplexId == 0) ? base : base + "/" + myMultiplexId;
		}
		return myID;
	}

	public String getLocalId()
	{
		return myManager.getLocalId();
	}

	public int getLocalPort()
	{
		return myManager.getDriver().getLocalPort();
	}

	/**
	 * The manager tells the registered listener whenever a frame arrives, whatever the physical
	 * driver supports.
	 */
	public boolean supportAsyncReading()
	{
		return true;
	}

	public boolean supportAsyncWriting()
	{
		return false;
	}

	public fConnectionDetails getConnectionDetails()
	{
		return myManager.getConnectionDetails();
	}

	public boolean isSecure()
	{
		return myManager.isSecure();
	}

	public boolean isClosed()
	{
		return isClosed || !myManager.isConnected();
	}

	/**
	 * Tells the other end (while the physical driver is up) and wakes any blocked reader. The
	 * manager closes the physical driver once no vended driver is left.
	 */
	public void close() throws IOException, fException
	{
		synchronized (this)
		{
			if (isClosed)
			{
				return;
			}
			isClosed = true;
		}
		synchronized (myBuffers)
		{
			myBuffers.notifyAll();
		}
		try
		{
			if (myManager.isConnected())
			{
				myManager.close(myMultiplexId);
			}
		}
		catch (IOException e)
		{
			// The physical driver has gone, nothing to tell
		}
		try
		{
			super.close();
		}
		finally
		{
			fAsyncReadListener listener = myListener;
			if (listener != null)
			{
				listener.close();
			}
		}
	}

	private class MultiplexInputStream extends InputStream
	{
		private byte[] myCurrent;
		private int myPos;

		private boolean fill() throws IOException
		{
			synchronized (myBuffers)
			{
				long end = (myTimeout > 0) ? System.currentTimeMillis() + myTimeout : 0;
				while (myBuffers.isEmpty())
				{
					if (isClosed)
					{
						return false;
					}
					long wait = 0;
					if (end != 0)
					{
						wait = end - System.currentTimeMillis();
						if (wait <= 0)
						{
							throw new SocketTimeoutException("Read timed out");
						}
					}
					try
					{
						myBuffers.wait(wait);
					}
					catch (InterruptedException e)
					{
						throw new IOException("Read interrupted");
					}
				}
				myCurrent = myBuffers.removeFirst();
				myPos = 0;
				return true;
			}
		}

		public int read() throws IOException
		{
			byte[] b = new byte[1];
			int r = read(b, 0, 1);
			return (r == -1) ? -1 : (b[0] & 0xff);
		}

		public int read(byte[] aBuffer, int anOffset, int aLength) throws IOException
		{
			if (aLength == 0)
			{
				return 0;
			}
			while (myCurrent == null || myPos >= myCurrent.length)
			{
				myCurrent = null;
				if (!fill())
				{
					return -1;
				}
			}
			int len = Math.min(aLength, myCurrent.length - myPos);
			System.arraycopy(myCurrent, myPos, aBuffer, anOffset, len);
			myPos += len;
			return len;
		}

		public int available() throws IOException
		{
			int count = (myCurrent == null) ? 0 : myCurrent.length - myPos;
			synchronized (myBuffers)
			{
				for (byte[] b : myBuffers)
				{
					count += b.length;
				}
			}
			if (count == 0 && isClosed)
			{
				throw new IOException("Multiplexed driver closed");
			}
			return count;
		}

		public void close()
		{
			synchronized (myBuffers)
			{
				myBuffers.clear();
				myBuffers.notifyAll();
			}
		}
	}

	private class MultiplexOutputStream extends OutputStream
	{
		private byte[] myPending = new byte[1024];
		private int myCount = 0;

		public synchronized void write(int b) throws IOException
		{
			ensure(1);
			myPending[myCount++] = (byte) b;
			if (myCount >= sMaxPending)
			{
				send();
			}
		}

		public synchronized void write(byte[] aBuffer, int anOffset, int aLength) throws IOException
		{
			ensure(aLength);
			System.arraycopy(aBuffer, anOffset, myPending, myCount, aLength);
			myCount += aLength;
			if (myCount >= sMaxPending)
			{
				send();
			}
		}

		private void ensure(int aLength) throws IOException
		{
			if (isClosed)
			{
				throw new IOException("Multiplexed driver closed");
			}
			if (myCount + aLength > myPending.length)
			{
				byte[] tmp = new byte[Math.max(myPending.length * 2, myCount + aLength)];
				System.arraycopy(myPending, 0, tmp, 0, myCount);
				myPending = tmp;
			}
		}

		private void send()
		{
			byte[] data = new byte[myCount];
			System.arraycopy(myPending, 0, data, 0, myCount);
			myCount = 0;
			setLastWrite();
			myManager.send(myMultiplexId, data);
		}

		public synchronized void flush() throws IOException
		{
			if (isClosed)
			{
				throw new IOException("Multiplexed driver closed");
			}
			if (myCount != 0)
			{
				send();
			}
			else
			{
				myManager.send(myMultiplexId, null);
			}
		}

		public void close()
		{
		}
	}
}
