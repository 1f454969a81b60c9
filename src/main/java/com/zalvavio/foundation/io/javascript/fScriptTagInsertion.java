package com.zalvavio.foundation.io.javascript;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * JSON message arrays for a hidden iframe: each flush sends a script tag that hands the array to
 * the page's function a (sent in the iframe prelude).
 */
public class fScriptTagInsertion extends fStreamWrapper
{
	private static final byte[] sStart = "<script>a(".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] sEnd = ");</script>".getBytes(StandardCharsets.US_ASCII);

	public fScriptTagInsertion(OutputStream anOutputStream)
	{
		super(anOutputStream, sStart, sEnd);
	}
}
