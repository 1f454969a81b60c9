package com.zalvavio.foundation.io;

import java.io.ByteArrayInputStream;

/**
 * ByteArrayInputStream that can be pointed at a new array, so one instance can be reused.
 */
public class fByteArrayInputStream extends ByteArrayInputStream
{
	private static final byte[] sEmpty = new byte[0];

	public fByteArrayInputStream(byte[] aBuffer)
	{
		super(aBuffer == null ? sEmpty : aBuffer);
	}

	/**
	 * Reads the whole of aBuffer from the start; null leaves the stream empty
	 * @param aBuffer the new data
	 */
	public synchronized void reset(byte[] aBuffer)
	{
		reset(aBuffer, aBuffer == null ? 0 : aBuffer.length);
	}

	/**
	 * Reads the first aLength bytes of aBuffer from the start; null leaves the stream empty
	 * @param aBuffer the new data
	 * @param aLength how many of its bytes are data
	 */
	public synchronized void reset(byte[] aBuffer, int aLength)
	{
		if (aBuffer == null)
		{
			buf = sEmpty;
			count = 0;
		}
		else
		{
			buf = aBuffer;
			count = Math.min(aLength, aBuffer.length);
		}
		pos = 0;
		mark = 0;
	}
}
