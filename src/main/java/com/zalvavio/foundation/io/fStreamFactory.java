package com.zalvavio.foundation.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Makes event streams over plain streams.
 */
public class fStreamFactory
{
	private fStreamFactory()
	{
	}

	/**
	 * @param anInputStream the bytes to read events from
	 * @param aMaxSize the largest buffer the stream may allocate
	 * @param isCompressedBinary whether binary data may be compressed
	 * @return an event input stream over anInputStream
	 * @throws IOException if the stream cannot be made
	 */
	public static fEventInputStream createInputStream(InputStream anInputStream, int aMaxSize, boolean isCompressedBinary) throws IOException
	{
		return new fEventInputStream(anInputStream, aMaxSize, isCompressedBinary);
	}
}
