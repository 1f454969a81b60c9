package com.zalvavio.foundation.io;

import java.io.ByteArrayOutputStream;

/**
 * ByteArrayOutputStream that also gives access to its buffer without copying.
 */
public class fByteArrayOutputStream extends ByteArrayOutputStream
{
	public fByteArrayOutputStream()
	{
		super();
	}

	public fByteArrayOutputStream(int aSize)
	{
		super(aSize);
	}

	/**
	 * @return the internal buffer; only the first len() bytes are data
	 */
	public synchronized byte[] toByteArrayNoCopy()
	{
		return buf;
	}

	/**
	 * @return the number of bytes written since the last reset
	 */
	public synchronized int len()
	{
		return count;
	}
}
