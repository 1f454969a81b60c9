package com.zalvavio.foundation.io.javascript;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * JSON message arrays as server-sent events: "data: [...]" followed by a blank line per flush.
 */
public class fServerSentEvents extends fStreamWrapper
{
	private static final byte[] sStart = "data: ".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] sEnd = "\n\n".getBytes(StandardCharsets.US_ASCII);

	public fServerSentEvents(OutputStream anOutputStream)
	{
		super(anOutputStream, sStart, sEnd);
	}
}
