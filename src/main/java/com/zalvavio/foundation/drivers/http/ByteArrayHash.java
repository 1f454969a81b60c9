package com.zalvavio.foundation.drivers.http;

/**
 * 64 bit hash (FNV-1a) of a byte range, used to key HTTP sessions by their cookie. Equal bytes
 * give equal keys wherever they lie; the result is never 0, which means "no cookie".
 */
public final class ByteArrayHash
{
	private static final long sOffsetBasis = 0xcbf29ce484222325L;
	private static final long sPrime = 0x100000001b3L;

	private ByteArrayHash()
	{
	}

	public static long hash(byte[] aBuffer)
	{
		return hash(aBuffer, 0, aBuffer.length);
	}

	public static long hash(byte[] aBuffer, int anOffset, int aLength)
	{
		long h = sOffsetBasis;
		for (int i = anOffset; i < anOffset + aLength; i++)
		{
			h ^= (aBuffer[i] & 0xff);
			h *= sPrime;
		}
		return (h == 0) ? 1 : h;
	}
}
