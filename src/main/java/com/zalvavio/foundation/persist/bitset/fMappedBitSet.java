package com.zalvavio.foundation.persist.bitset;

import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;

/**
 * One block of a fLongOrderedQueue: a bit set held in a byte buffer (heap or mapped from the
 * queue's file), where bit i stands for the value startOffset + i. Bit i is bit (i % 8) of byte
 * i / 8.
 */
public class fMappedBitSet
{
	private final ByteBuffer myBuffer;
	private final long myFileOffset;
	private long myStartOffset;

	/**
	 * @param aStartOffset the value of the first bit, -1 for a free block
	 * @param aFileOffset where the bits are in the queue's file, 0 for blocks in memory
	 * @param aBuffer the buffer holding the bits
	 */
	public fMappedBitSet(long aStartOffset, long aFileOffset, ByteBuffer aBuffer)
	{
		myStartOffset = aStartOffset;
		myFileOffset = aFileOffset;
		myBuffer = aBuffer;
	}

	public long getStartOffset()
	{
		return myStartOffset;
	}

	public void setStartOffset(long aStartOffset)
	{
		myStartOffset = aStartOffset;
	}

	public long getFileOffset()
	{
		return myFileOffset;
	}

	public ByteBuffer getBuffer()
	{
		return myBuffer;
	}

	/**
	 * @return the number of bits in the block
	 */
	public int size()
	{
		return myBuffer.capacity() << 3;
	}

	public boolean get(int aBit)
	{
		return (myBuffer.get(aBit >> 3) & (1 << (aBit & 7))) != 0;
	}

	/**
	 * @return true if the bit was not set before
	 */
	public boolean set(int aBit)
	{
		int tIndex = aBit >> 3;
		byte tByte = myBuffer.get(tIndex);
		byte tNew = (byte) (tByte | (1 << (aBit & 7)));
		if (tNew == tByte)
		{
			return false;
		}
		myBuffer.put(tIndex, tNew);
		return true;
	}

	/**
	 * @return true if the bit was set before
	 */
	public boolean clear(int aBit)
	{
		int tIndex = aBit >> 3;
		byte tByte = myBuffer.get(tIndex);
		byte tNew = (byte) (tByte & ~(1 << (aBit & 7)));
		if (tNew == tByte)
		{
			return false;
		}
		myBuffer.put(tIndex, tNew);
		return true;
	}

	/**
	 * @return the first set bit at or after aFrom, or -1 if none
	 */
	public int nextSetBit(int aFrom)
	{
		int tBytes = myBuffer.capacity();
		if (aFrom < 0)
		{
			aFrom = 0;
		}
		int tIndex = aFrom >> 3;
		if (tIndex >= tBytes)
		{
			return -1;
		}
		// The first byte is masked below aFrom; later bytes are skipped while zero.
		int tByte = (myBuffer.get(tIndex) & 0xFF) & (0xFF << (aFrom & 7));
		while (tByte == 0)
		{
			tIndex++;
			if (tIndex >= tBytes)
			{
				return -1;
			}
			tByte = myBuffer.get(tIndex) & 0xFF;
		}
		return (tIndex << 3) + Integer.numberOfTrailingZeros(tByte);
	}

	/**
	 * @return the last set bit, or -1 if none
	 */
	public int lastSetBit()
	{
		for (int tIndex = myBuffer.capacity() - 1; tIndex >= 0; tIndex--)
		{
			int tByte = myBuffer.get(tIndex) & 0xFF;
			if (tByte != 0)
			{
				return (tIndex << 3) + 31 - Integer.numberOfLeadingZeros(tByte);
			}
		}
		return -1;
	}

	/**
	 * @return the number of set bits
	 */
	public int cardinality()
	{
		int tCount = 0;
		for (int tIndex = 0; tIndex < myBuffer.capacity(); tIndex++)
		{
			tCount += Integer.bitCount(myBuffer.get(tIndex) & 0xFF);
		}
		return tCount;
	}

	public boolean isEmpty()
	{
		for (int tIndex = 0; tIndex < myBuffer.capacity(); tIndex++)
		{
			if (myBuffer.get(tIndex) != 0)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Clears every bit
	 */
	public void reset()
	{
		for (int tIndex = 0; tIndex < myBuffer.capacity(); tIndex++)
		{
			myBuffer.put(tIndex, (byte) 0);
		}
	}

	/**
	 * Copies the bits into the array, which must hold the whole block
	 */
	public void getBytes(byte[] aDest)
	{
		myBuffer.get(0, aDest, 0, myBuffer.capacity());
	}

	/**
	 * Replaces the bits with those of the array
	 */
	public void setBytes(byte[] aSource)
	{
		reset();
		myBuffer.put(0, aSource, 0, Math.min(aSource.length, myBuffer.capacity()));
	}

	/**
	 * Writes a mapped block out to its file
	 */
	public void close()
	{
		if (myBuffer instanceof MappedByteBuffer)
		{
			((MappedByteBuffer) myBuffer).force();
		}
	}
}
