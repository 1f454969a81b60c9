package com.zalvavio.foundation.io;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * DataInputStream that can be pointed at another stream, so one instance can be reused.
 */
public class fDataInputStream extends DataInputStream
{
	public fDataInputStream(InputStream anInputStream)
	{
		super(anInputStream);
	}

	/**
	 * @param anInputStream the stream to read from now on
	 */
	public void reset(InputStream anInputStream)
	{
		in = anInputStream;
	}
}
