package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.drivers.fDriver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream of a shared memory driver, writing the pipe that the other side reads. Writes
 * reach the reader at once, so flush has nothing to do.
 */
public class MemoryMappedOutputStream extends OutputStream
{
	private final MemoryMappedPipeWriter myWriter;
	private final fDriver myDriver;
	private final byte[] mySingle = new byte[1];

	public MemoryMappedOutputStream(File aFile, int aBufferSize, fDriver aDriver) throws IOException
	{
		myWriter = new MemoryMappedPipeWriter(aFile, aBufferSize);
		myDriver = aDriver;
	}

	/**
	 * Waits until the other side has opened its reading end.
	 */
	public void waitForReader(long aWaitTime) throws IOException
	{
		myWriter.waitForReaderToConnect(aWaitTime);
	}

	public synchronized void write(int b) throws IOException
	{
		mySingle[0] = (byte) b;
		write(mySingle, 0, 1);
	}

	public void write(byte[] aBuffer) throws IOException
	{
		write(aBuffer, 0, aBuffer.length);
	}

	public synchronized void write(byte[] aBuffer, int anOffset, int aLength) throws IOException
	{
		if (aLength == 0)
		{
			return;
		}
		myWriter.write(aBuffer, anOffset, aLength);
		myDriver.setLastWrite();
		myDriver.updateSent(aLength);
	}

	public void flush() throws IOException
	{
		myWriter.flush();
	}

	public void close() throws IOException
	{
		myWriter.close();
	}
}
