package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.drivers.fDriver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream of a shared memory driver, reading the pipe that the other side writes.
 */
public class MemoryMappedInputStream extends InputStream
{
	private final MemoryMappedPipeReader myReader;
	private final fDriver myDriver;
	private final byte[] mySingle = new byte[1];

	public MemoryMappedInputStream(File aFile, int aBufferSize, fDriver aDriver, long aTimeOut) throws IOException
	{
		myReader = new MemoryMappedPipeReader(aFile, aBufferSize, aTimeOut);
		myDriver = aDriver;
	}

	/**
	 * @return true once the writer has made no progress for the reader's time out
	 */
	public boolean hasTimedOut()
	{
		return myReader.hasTimedOut();
	}

	public int available() throws IOException
	{
		return myReader.available();
	}

	public int read() throws IOException
	{
		int r = read(mySingle, 0, 1);
		return (r <= 0) ? -1 : (mySingle[0] & 0xff);
	}

	public int read(byte[] aBuffer) throws IOException
	{
		return read(aBuffer, 0, aBuffer.length);
	}

	/**
	 * Blocks until at least one byte is there; throws once the other side has closed.
	 */
	public int read(byte[] aBuffer, int anOffset, int aLength) throws IOException
	{
		if (aLength == 0)
		{
			return 0;
		}
		int read = myReader.read(aBuffer, anOffset, aLength);
		if (read > 0)
		{
			myDriver.setLastRead();
			myDriver.updateReceived(read);
		}
		return read;
	}

	public void close() throws IOException
	{
		myReader.close();
	}
}
