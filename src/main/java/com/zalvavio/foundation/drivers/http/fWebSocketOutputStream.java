package com.zalvavio.foundation.drivers.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes WebSocket (RFC 6455, versions 8 and 13) frames from the server: the bytes written
 * between two flushes go out as one unmasked, final text frame.
 */
public class fWebSocketOutputStream extends OutputStream
{
	private static final int sOpText = 0x1;
	private static final int sOpClose = 0x8;

	private final OutputStream myOutputStream;
	private byte[] myBuffer = new byte[4096];
	private int myCount = 0;
	private boolean isClosed = false;

	public fWebSocketOutputStream(OutputStream anOutputStream)
	{
		myOutputStream = anOutputStream;
	}

	public synchronized void write(int b) throws IOException
	{
		ensure(1);
		myBuffer[myCount++] = (byte) b;
	}

	public synchronized void write(byte[] aBuffer, int anOffset, int aLength) throws IOException
	{
		ensure(aLength);
		System.arraycopy(aBuffer, anOffset, myBuffer, myCount, aLength);
		myCount += aLength;
	}

	private void ensure(int aLength) throws IOException
	{
		if (isClosed)
		{
			throw new IOException("WebSocket stream closed");
		}
		if (myCount + aLength > myBuffer.length)
		{
			byte[] tmp = new byte[Math.max(myBuffer.length * 2, myCount + aLength)];
			System.arraycopy(myBuffer, 0, tmp, 0, myCount);
			myBuffer = tmp;
		}
	}

	/**
	 * Sends what was written since the last flush as one frame.
	 */
	public synchronized void flush() throws IOException
	{
		if (isClosed)
		{
			throw new IOException("WebSocket stream closed");
		}
		if (myCount != 0)
		{
			writeFrame(sOpText, myBuffer, 0, myCount);
			myCount = 0;
		}
		myOutputStream.flush();
	}

	private void writeFrame(int anOpCode, byte[] aPayload, int anOffset, int aLength) throws IOException
	{
		byte[] header;
		if (aLength < 126)
		{
			header = new byte[] { (byte) (0x80 | anOpCode), (byte) aLength };
		}
		else if (aLength <= 0xFFFF)
		{
			header = new byte[] { (byte) (0x80 | anOpCode), (byte) 126, (byte) (aLength >> 8), (byte) aLength };
		}
		else
		{
			header = new byte[10];
			header[0] = (byte) (0x80 | anOpCode);
			header[1] = (byte) 127;
			long len = aLength;
			for (int i = 0; i < 8; i++)
			{
				header[2 + i] = (byte) (len >>> (56 - 8 * i));
			}
		}
		myOutputStream.write(header);
		if (aLength != 0)
		{
			myOutputStream.write(aPayload, anOffset, aLength);
		}
	}

	/**
	 * Sends any pending data and a close frame, as far as the connection still allows.
	 */
	public synchronized void close() throws IOException
	{
		if (isClosed)
		{
			return;
		}
		try
		{
			if (myCount != 0)
			{
				writeFrame(sOpText, myBuffer, 0, myCount);
				myCount = 0;
			}
			writeFrame(sOpClose, myBuffer, 0, 0);
			myOutputStream.flush();
		}
		catch (IOException e)
		{
			// The connection has already gone
		}
		finally
		{
			isClosed = true;
		}
	}
}
