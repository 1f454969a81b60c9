package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.base.fTimer;

import java.io.IOException;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;

import sun.nio.ch.DirectBuffer;

/**
 * A page held in a byte buffer (direct memory or a mapped file region). The page starts at
 * myMapOffset in the buffer: its 16-byte header holds the type marker then the unique id of the
 * next page of its chain (0 for none), and the data area follows. Positions, seek and the
 * indexed put/get methods count from the start of the data area. All values are big-endian.
 */
public class fMemoryPage extends fPage
{
	/**
	 * DirectBuffer.address(), used to find the native address of a direct buffer. Null when it
	 * cannot be reached.
	 */
	protected static final Method addressMethod;
	static
	{
		Method tMethod = null;
		try
		{
			tMethod = DirectBuffer.class.getMethod("address");
		}
		catch (Exception e)
		{
			Constants.debugMsg(e);
		}
		addressMethod = tMethod;
	}

	/** Offset of the chain id within the header */
	private static final int sChainOffset = 8;

	/** The buffer the page lives in; it may be shared with other pages */
	protected ByteBuffer myMap;
	/** Where the page starts in the buffer */
	protected final int myMapOffset;
	/** Native address of the start of the page, 0 when unknown */
	protected long myAddress;
	/** The allocator the page came from */
	protected final fMemoryAllocator myAllocator;
	/** Offset of the page in the file backing it, 0 for memory pages */
	protected final long myFileOffset;
	/** Cleared by close */
	protected boolean isActive = true;
	/** Whether the buffer is currently mapped (swapped in) */
	protected boolean isMapped;
	private int myPosition;
	private int myLimit;

	public fMemoryPage(ByteBuffer aMap, long aUniqueId, fMemoryAllocator aAllocator)
	{
		this(aMap, aUniqueId, aAllocator, 0, aMap.capacity(), 0L);
	}

	public fMemoryPage(ByteBuffer aMap, long aUniqueId, fMemoryAllocator aAllocator, int aMapOffset, int aSize, long aFileOffset)
	{
		super(aUniqueId, aSize);
		myMap = aMap;
		myMapOffset = aMapOffset;
		myAllocator = aAllocator;
		myFileOffset = aFileOffset;
		isMapped = true;
		myPosition = 0;
		myLimit = aSize - sHeaderSize;
		long tBase = findAddress(aMap);
		myAddress = tBase == 0 ? 0 : tBase + aMapOffset;
	}

	private static long findAddress(ByteBuffer aMap)
	{
		if (aMap == null || !aMap.isDirect() || addressMethod == null)
		{
			return 0;
		}
		try
		{
			return (Long) addressMethod.invoke(aMap);
		}
		catch (Exception e)
		{
			Constants.debugMsg(e);
			return 0;
		}
	}

	public String getName()
	{
		return "fMemoryPage";
	}

	public String toString()
	{
		return getName() + " id:" + myUniqueId + " size:" + mySize + " offset:" + myMapOffset;
	}

	/**
	 * Called after bytes of the buffer have been changed, with their index in the buffer. Pages
	 * whose buffer is only a copy of their backing store write the bytes through here.
	 * @param aIndex the buffer index of the first changed byte
	 * @param aLength the number of bytes changed
	 * @throws IOException if the bytes cannot be written through
	 */
	protected void written(int aIndex, int aLength) throws IOException
	{
	}

	// ---------------------------------------------------------------- Swapable

	public boolean swapIn() throws IOException
	{
		myLastAccessTime = fTimer.currentTimeMillis();
		if (!isMapped)
		{
			isMapped = true;
			return true;
		}
		return false;
	}

	public boolean swapOut() throws IOException
	{
		return false;
	}

	public boolean isSwappedIn()
	{
		return isMapped;
	}

	// ---------------------------------------------------------------- page state

	public void close() throws Exception
	{
		isActive = false;
	}

	public boolean isActive()
	{
		return isActive;
	}

	/**
	 * Resets the position and limit; the data is left in place.
	 */
	public void clear()
	{
		myPosition = 0;
		myLimit = mySize - sHeaderSize;
	}

	public void sync() throws IOException
	{
		if (myMap instanceof MappedByteBuffer)
		{
			((MappedByteBuffer) myMap).force(myMapOffset, mySize);
		}
	}

	public fPage.type getType()
	{
		return lookupType(myMap.getLong(myMapOffset));
	}

	public boolean isMemoryMapped()
	{
		return myMap instanceof MappedByteBuffer;
	}

	/**
	 * Marks the page as the head of a record with no chain, ready to be written from the start.
	 */
	public void allocate() throws IOException
	{
		writeHeader(sHead, 0L);
		link = null;
		clear();
		myLastAccessTime = fTimer.currentTimeMillis();
	}

	/**
	 * Marks the page as free and drops its chain and remap listener.
	 */
	public void deallocate() throws IOException
	{
		writeHeader(sFree, 0L);
		link = null;
		myRemapListener = null;
		clear();
	}

	/**
	 * Links the target page after this one: the target is marked as a chained page and its id is
	 * written in this page's header.
	 */
	public void chain(fPage aTarget) throws IOException
	{
		link = aTarget;
		myMap.putLong(myMapOffset + sChainOffset, aTarget.getUniqueId());
		written(myMapOffset + sChainOffset, 8);
		if (aTarget instanceof fMemoryPage)
		{
			fMemoryPage tTarget = (fMemoryPage) aTarget;
			tTarget.myMap.putLong(tTarget.myMapOffset, sChained);
			tTarget.written(tTarget.myMapOffset, 8);
		}
	}

	/**
	 * Copies the type, chain id and data of the source page into this one, and takes over its
	 * chain link.
	 */
	public void copy(fPage aSource) throws IOException
	{
		int tLength = Math.min(mySize, aSource.size()) - sHeaderSize;
		byte[] tData = new byte[tLength];
		aSource.get(0, tData, 0, tLength);
		long tType;
		switch (aSource.getType())
		{
			case head:
				tType = sHead;
				break;
			case chain:
				tType = sChained;
				break;
			default:
				tType = sFree;
		}
		writeHeader(tType, aSource.getChainUniqueId());
		put(0, tData, 0, tLength);
		link = aSource.getChain();
		myPosition = aSource.getPosition();
	}

	private void writeHeader(long aType, long aChainId) throws IOException
	{
		myMap.putLong(myMapOffset, aType);
		myMap.putLong(myMapOffset + sChainOffset, aChainId);
		written(myMapOffset, sHeaderSize);
	}

	public int available()
	{
		return myLimit - myPosition;
	}

	public int getPosition()
	{
		return myPosition;
	}

	public void seek(int aPosition)
	{
		myPosition = aPosition;
	}

	public long getChainUniqueId()
	{
		return myMap.getLong(myMapOffset + sChainOffset);
	}

	public boolean isLoaded() throws IOException
	{
		if (myMap instanceof MappedByteBuffer)
		{
			return ((MappedByteBuffer) myMap).isLoaded();
		}
		return true;
	}

	public void load() throws IOException
	{
		if (myMap instanceof MappedByteBuffer)
		{
			((MappedByteBuffer) myMap).load();
		}
	}

	public void force() throws IOException
	{
		sync();
	}

	/**
	 * Readies the page, and the pages chained after it, to be read from the start: a reader can
	 * read the whole data area of each page.
	 */
	public void flip() throws IOException
	{
		clear();
		if (link != null)
		{
			link.flip();
		}
	}

	// ---------------------------------------------------------------- positions

	/** Buffer index of a data area offset; a swapped out page is swapped in first */
	private int index(int aOffset) throws IOException
	{
		if (!isSwappedIn())
		{
			swapIn();
		}
		return myMapOffset + sHeaderSize + aOffset;
	}

	/** Buffer index of the current position, which moves on by the given length */
	private int next(int aLength) throws IOException
	{
		int tIndex = index(myPosition);
		myPosition += aLength;
		return tIndex;
	}

	// ---------------------------------------------------------------- puts

	public void put(byte[] aSrc) throws IOException
	{
		put(aSrc, 0, aSrc.length);
	}

	public void put(byte[] aSrc, int aOffset, int aLength) throws IOException
	{
		int tIndex = next(aLength);
		myMap.put(tIndex, aSrc, aOffset, aLength);
		written(tIndex, aLength);
	}

	public void put(int aIndex, byte[] aSrc, int aOffset, int aLength) throws IOException
	{
		int tIndex = index(aIndex);
		myMap.put(tIndex, aSrc, aOffset, aLength);
		written(tIndex, aLength);
	}

	public void putOrderedLong(long aValue) throws IOException
	{
		VarHandle.releaseFence();
		putLong(aValue);
	}

	public void putOrderedLong(int aOffset, long aValue) throws IOException
	{
		VarHandle.releaseFence();
		putLong(aOffset, aValue);
	}

	public void putLong(long aValue) throws IOException
	{
		putLongAt(next(8), aValue);
	}

	public void putLong(int aOffset, long aValue) throws IOException
	{
		putLongAt(index(aOffset), aValue);
	}

	private void putLongAt(int aIndex, long aValue) throws IOException
	{
		myMap.putLong(aIndex, aValue);
		written(aIndex, 8);
	}

	public void putDouble(double aValue) throws IOException
	{
		putLong(Double.doubleToRawLongBits(aValue));
	}

	public void putDouble(int aOffset, double aValue) throws IOException
	{
		putLong(aOffset, Double.doubleToRawLongBits(aValue));
	}

	public void putFloat(float aValue) throws IOException
	{
		putInt(Float.floatToRawIntBits(aValue));
	}

	public void putFloat(int aOffset, float aValue) throws IOException
	{
		putInt(aOffset, Float.floatToRawIntBits(aValue));
	}

	public void putInt(int aValue) throws IOException
	{
		putIntAt(next(4), aValue);
	}

	public void putInt(int aOffset, int aValue) throws IOException
	{
		putIntAt(index(aOffset), aValue);
	}

	private void putIntAt(int aIndex, int aValue) throws IOException
	{
		myMap.putInt(aIndex, aValue);
		written(aIndex, 4);
	}

	public void putShort(short aValue) throws IOException
	{
		putShortAt(next(2), aValue);
	}

	public void putShort(int aOffset, short aValue) throws IOException
	{
		putShortAt(index(aOffset), aValue);
	}

	private void putShortAt(int aIndex, short aValue) throws IOException
	{
		myMap.putShort(aIndex, aValue);
		written(aIndex, 2);
	}

	public void putByte(byte aValue) throws IOException
	{
		putByteAt(next(1), aValue);
	}

	public void putByte(int aOffset, byte aValue) throws IOException
	{
		putByteAt(index(aOffset), aValue);
	}

	private void putByteAt(int aIndex, byte aValue) throws IOException
	{
		myMap.put(aIndex, aValue);
		written(aIndex, 1);
	}

	public void putLongVolatile(long aValue) throws IOException
	{
		putLong(aValue);
		VarHandle.fullFence();
	}

	public void putLongVolatile(int aOffset, long aValue) throws IOException
	{
		putLong(aOffset, aValue);
		VarHandle.fullFence();
	}

	public void putVolatileDouble(double aValue) throws IOException
	{
		putDouble(aValue);
		VarHandle.fullFence();
	}

	public void putVolatileDouble(int aOffset, double aValue) throws IOException
	{
		putDouble(aOffset, aValue);
		VarHandle.fullFence();
	}

	public void putVolatileFloat(float aValue) throws IOException
	{
		putFloat(aValue);
		VarHandle.fullFence();
	}

	public void putVolatileFloat(int aOffset, float aValue) throws IOException
	{
		putFloat(aOffset, aValue);
		VarHandle.fullFence();
	}

	public void putVolatileInt(int aValue) throws IOException
	{
		putInt(aValue);
		VarHandle.fullFence();
	}

	public void putVolatileInt(int aOffset, int aValue) throws IOException
	{
		putInt(aOffset, aValue);
		VarHandle.fullFence();
	}

	public void putVolatileShort(short aValue) throws IOException
	{
		putShort(aValue);
		VarHandle.fullFence();
	}

	public void putVolatileShort(int aOffset, short aValue) throws IOException
	{
		putShort(aOffset, aValue);
		VarHandle.fullFence();
	}

	public void putVolatileByte(byte aValue) throws IOException
	{
		putByte(aValue);
		VarHandle.fullFence();
	}

	public void putVolatileByte(int aOffset, byte aValue) throws IOException
	{
		putByte(aOffset, aValue);
		VarHandle.fullFence();
	}

	// ---------------------------------------------------------------- gets

	public void get(byte[] aDst, int aOffset, int aLength) throws IOException
	{
		myMap.get(next(aLength), aDst, aOffset, aLength);
	}

	public void get(int aIndex, byte[] aDst, int aOffset, int aLength) throws IOException
	{
		myMap.get(index(aIndex), aDst, aOffset, aLength);
	}

	public long getLongVolatile() throws IOException
	{
		VarHandle.fullFence();
		long tValue = getLong();
		VarHandle.fullFence();
		return tValue;
	}

	public long getLongVolatile(int aOffset) throws IOException
	{
		VarHandle.fullFence();
		return getLong(aOffset);
	}

	public double getDoubleVolatile() throws IOException
	{
		VarHandle.fullFence();
		return getDouble();
	}

	public double getDoubleVolatile(int aOffset) throws IOException
	{
		VarHandle.fullFence();
		return getDouble(aOffset);
	}

	public int getIntVolatile() throws IOException
	{
		VarHandle.fullFence();
		return getInt();
	}

	public int getIntVolatile(int aOffset) throws IOException
	{
		VarHandle.fullFence();
		return getInt(aOffset);
	}

	public float getFloatVolatile() throws IOException
	{
		VarHandle.fullFence();
		return getFloat();
	}

	public float getFloatVolatile(int aOffset) throws IOException
	{
		VarHandle.fullFence();
		return getFloat(aOffset);
	}

	public short getShortVolatile() throws IOException
	{
		VarHandle.fullFence();
		return getShort();
	}

	public short getShortVolatile(int aOffset) throws IOException
	{
		VarHandle.fullFence();
		return getShort(aOffset);
	}

	public byte getByteVolatile() throws IOException
	{
		VarHandle.fullFence();
		return getByte();
	}

	public byte getByteVolatile(int aOffset) throws IOException
	{
		VarHandle.fullFence();
		return getByte(aOffset);
	}

	public long getLong() throws IOException
	{
		return myMap.getLong(next(8));
	}

	public long getLong(int aOffset) throws IOException
	{
		return myMap.getLong(index(aOffset));
	}

	public double getDouble() throws IOException
	{
		return Double.longBitsToDouble(getLong());
	}

	public double getDouble(int aOffset) throws IOException
	{
		return Double.longBitsToDouble(getLong(aOffset));
	}

	public int getInt() throws IOException
	{
		return myMap.getInt(next(4));
	}

	public int getInt(int aOffset) throws IOException
	{
		return myMap.getInt(index(aOffset));
	}

	public float getFloat() throws IOException
	{
		return Float.intBitsToFloat(getInt());
	}

	public float getFloat(int aOffset) throws IOException
	{
		return Float.intBitsToFloat(getInt(aOffset));
	}

	public short getShort() throws IOException
	{
		return myMap.getShort(next(2));
	}

	public short getShort(int aOffset) throws IOException
	{
		return myMap.getShort(index(aOffset));
	}

	public byte getByte() throws IOException
	{
		return myMap.get(next(1));
	}

	public byte getByte(int aOffset) throws IOException
	{
		return myMap.get(index(aOffset));
	}
}
