package com.zalvavio.foundation.drivers;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts the bytes written through a driver's output stream into the driver's usage (bandwidth
 * monitoring). Writes go straight through, so the wrapped stream keeps its own buffering.
 */
public class MonitoredOutputStream extends OutputStream
{
	private final OutputStream myStream;
	private final fDriver myDriver;

	public MonitoredOutputStream(OutputStream anOS, fDriver aDriver)
	{
		myStream = anOS;
		myDriver = aDriver;
	}

	public OutputStream getBaseOutputStream()
	{
		return myStream;
	}

	public void write(int b) throws IOException
	{
		myStream.write(b);
		myDriver.updateSent(1);
	}

	public void write(byte[] aBuffer) throws IOException
	{
		write(aBuffer, 0, aBuffer.length);
	}

	public void write(byte[] aBuffer, int anOffset, int aLength) throws IOException
	{
		myStream.write(aBuffer, anOffset, aLength);
		myDriver.updateSent(aLength);
	}

	public void flush() throws IOException
	{
		myStream.flush();
	}

	public void close() throws IOException
	{
		myStream.close();
	}
}
