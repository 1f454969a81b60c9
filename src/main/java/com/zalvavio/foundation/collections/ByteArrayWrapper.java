package com.zalvavio.foundation.collections;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Lets a byte array be a hash key: two wrappers are equal when their bytes are equal. The array
 * is held, not copied, so it must not change while the wrapper is a key.
 */
public final class ByteArrayWrapper
{
	private final byte[] myData;
	private final int myHash;

	public ByteArrayWrapper(byte[] aData)
	{
		myData = aData;
		myHash = Arrays.hashCode(aData);
	}

	public byte[] getData()
	{
		return myData;
	}

	public int hashCode()
	{
		return myHash;
	}

	public boolean equals(Object aOther)
	{
		if (this == aOther)
		{
			return true;
		}
		if (!(aOther instanceof ByteArrayWrapper))
		{
			return false;
		}
		ByteArrayWrapper other = (ByteArrayWrapper) aOther;
		return myHash == other.myHash && Arrays.equals(myData, other.myData);
	}

	/**
	 * The bytes read as UTF-8 text, which is what the names wrapped here are.
	 */
	public String toString()
	{
		if (myData == null)
		{
			return "null";
		}
		return new String(myData, StandardCharsets.UTF_8);
	}
}
