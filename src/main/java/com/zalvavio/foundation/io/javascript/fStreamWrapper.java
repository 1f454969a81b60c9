package com.zalvavio.foundation.io.javascript;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sends the messages written between flushes as one JSON array; the transport below does any
 * framing, or a subclass gives the bytes written before and after each array.
 */
public class fStreamWrapper extends fStreamWrapperInterface
{
	/** Written before each message array, or null */
	private final byte[] myArrayStart;
	/** Written after each message array, or null */
	private final byte[] myArrayEnd;

	public fStreamWrapper(OutputStream anOutputStream)
	{
		this(anOutputStream, null, null);
	}

	/**
	 * @param aArrayStart written before each message array, or null
	 * @param aArrayEnd written after each message array, or null
	 */
	protected fStreamWrapper(OutputStream anOutputStream, byte[] aArrayStart, byte[] aArrayEnd)
	{
		super(anOutputStream);
		myArrayStart = aArrayStart;
		myArrayEnd = aArrayEnd;
	}

	@Override
	public void markStartOfMessage() throws IOException
	{
		if (isClosed) throw new IOException("Stream Closed, Unable to write");
		if (!isQueued && myArrayStart != null)
		{
			writeRaw(myArrayStart);
		}
		super.markStartOfMessage();
	}

	/**
	 * Closes the open message array, if any, then flushes the transport
	 */
	@Override
	public void flush() throws IOException
	{
		if (isClosed) throw new IOException("Stream Closed, Unable to flush");
		if (isQueued)
		{
			writeArrayEnd();
			if (myArrayEnd != null)
			{
				writeRaw(myArrayEnd);
			}
			isQueued = false;
		}
		myOutputStream.flush();
	}
}
