package com.zalvavio.foundation.io;

/**
 * The fixed-size ("native") number encoding of the event streams, for code that stores numbers
 * outside a stream: big-endian, most significant byte first, as fEventOutputStream writes an
 * uncompressed int or long.
 */
public final class fEventStreamConstants
{
	private fEventStreamConstants()
	{
	}

	/**
	 * @param aValue the number
	 * @param aSize how many bytes to write, 1 to 8; higher bytes of aValue are dropped
	 * @param aData where to write, from index 0
	 */
	public static void encodeNative(long aValue, int aSize, byte[] aData)
	{
		for (int idx = aSize - 1; idx >= 0; idx--)
		{
			aData[idx] = (byte) (aValue & 0xFF);
			aValue >>>= 8;
		}
	}

	/**
	 * @param aSize how many bytes to read, 1 to 8
	 * @param aData the bytes, from index 0
	 * @return the number; sizes below 8 are not sign-extended
	 */
	public static long decodeNative(int aSize, byte[] aData)
	{
		long value = 0L;
		for (int idx = 0; idx < aSize; idx++)
		{
			value = (value << 8) | (aData[idx] & 0xFF);
		}
		return value;
	}
}
