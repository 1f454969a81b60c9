package com.zalvavio.foundation.collections;

/**
 * A fixed run of bits standing for the keys offset .. offset + size - 1: bit (key - offset) is set
 * when the key is present. The bits are kept in longs, 64 to a long, lowest key in the lowest bit,
 * so getData() and the (offset, size, data) constructor carry a set across the wire.
 */
public class fBitOffSet
{
	private final long myOffset;
	private final int mySize;
	private final long[] myData;

	/**
	 * An empty set of size bits starting at key offset
	 */
	public fBitOffSet(int size, long offset)
	{
		this(offset, size, new long[(size + 63) >>> 6]);
	}

	/**
	 * A set rebuilt from the values of getOffset(), size() and getData()
	 */
	public fBitOffSet(long offset, int size, long[] data)
	{
		myOffset = offset;
		mySize = size;
		myData = data;
	}

	public long getOffset()
	{
		return myOffset;
	}

	/**
	 * The number of keys this set covers
	 */
	public int size()
	{
		return mySize;
	}

	/**
	 * One past the highest set bit, 0 when no bit is set (as java.util.BitSet.length())
	 */
	public int length()
	{
		for (int i = myData.length - 1; i >= 0; i--)
		{
			if (myData[i] != 0)
			{
				return (i << 6) + 64 - Long.numberOfLeadingZeros(myData[i]);
			}
		}
		return 0;
	}

	public long[] getData()
	{
		return myData;
	}

	/**
	 * Marks the key present. A key outside the range throws IndexOutOfBoundsException.
	 */
	public void set(long key)
	{
		int bit = index(key);
		myData[bit >>> 6] |= 1L << (bit & 63);
	}

	public void clear(long key)
	{
		int bit = index(key);
		myData[bit >>> 6] &= ~(1L << (bit & 63));
	}

	/**
	 * Whether the key is present; keys outside the range are not.
	 */
	public boolean get(long key)
	{
		long bit = key - myOffset;
		if (bit < 0 || bit >= ((long) myData.length << 6))
		{
			return false;
		}
		return (myData[(int) (bit >>> 6)] & (1L << (bit & 63))) != 0;
	}

	private int index(long key)
	{
		long bit = key - myOffset;
		if (bit < 0 || bit >= mySize)
		{
			throw new IndexOutOfBoundsException("Key " + key + " outside " + myOffset + " .. " + (myOffset + mySize - 1));
		}
		return (int) bit;
	}
}
