package com.zalvavio.foundation.io.javascript;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sends the messages written between flushes as one JSON array; the transport below does any
 * framing.
 */
public class fStreamWrapper extends fStreamWrapperInterface
{
	public fStreamWrapper(OutputStream anOutputStream)
	{
		super(anOutputStream);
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
			isQueued = false;
		}
		myOutputStream.flush();
	}
}
