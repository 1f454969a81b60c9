/*
 * Reports each byte count a read returns to the driver through updateReceived; reads that return
 * nothing add nothing.
 */
package com.zalvavio.foundation.drivers;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read through a driver's input stream into the driver's usage (bandwidth
 * monitoring).
 */
public class MonitoredInputStream extends FilterInputStream
{
	private final fDriver myDriver;

	public MonitoredInputStream(InputStream anIS, fDriver aDriver)
	{
		super(anIS);
		myDriver = aDriver;
	}

	public InputStream getBaseInputStream()
	{
		return in;
	}

	public int read() throws IOException
	{
		int b = in.read();
		if (b != -1)
		{
			myDriver.updateReceived(1);
		}
		return b;
	}

	public int read(byte[] aBuffer) throws IOException
	{
		// Goes through the three-argument read so the bytes are counted in one place.
		return read(aBuffer, 0, aBuffer.length);
	}

	public int read(byte[] aBuffer, int anOffset, int aLength) throws IOException
	{
		int read = in.read(aBuffer, anOffset, aLength);
		// End of stream returns -1 and a zero-length read returns 0; neither is counted.
		if (read > 0)
		{
			myDriver.updateReceived(read);
		}
		return read;
	}
}
