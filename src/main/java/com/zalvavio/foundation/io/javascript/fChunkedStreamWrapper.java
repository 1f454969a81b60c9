package com.zalvavio.foundation.io.javascript;

import com.zalvavio.foundation.io.fChunkedOutputStream;

/**
 * JSON message arrays over an HTTP chunked response: each flush sends one chunk.
 */
public class fChunkedStreamWrapper extends fStreamWrapper
{
	public fChunkedStreamWrapper(fChunkedOutputStream anOutputStream)
	{
		super(anOutputStream);
	}
}
