package com.zalvavio.foundation.io.javascript;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * JSON message arrays as server-sent events: "data: [...]" followed by a blank line per flush.
 */
public class fServerSentEvents extends fStreamWrapperInterface
{
	private static final byte[] sStart = "data: ".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] sEnd = "\n\n".getBytes(StandardCharsets.US_ASCII);

	public fServerSentEvents(OutputStream anOutputStream)
	{
		super(anOutputStream);
	}

	@Override
	public void markStartOfMessage() throws IOException
	{
		if (isClosed) throw new IOException("Stream Closed, Unable to write");
		if (!isQueued)
		{
			writeRaw(sStart);
		}
		super.markStartOfMessage();
	}

	@Override
	public void flush() throws IOException
	{
		if (isClosed) throw new IOException("Stream Closed, Unable to flush");
		if (isQueued)
		{
			writeArrayEnd();
			writeRaw(sEnd);
			isQueued = false;
		}
		myOutputStream.flush();
	}
}
