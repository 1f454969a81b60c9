package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.io.fEventStreamConstants;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;

/**
 * Writes a record straight into pages of a page manager. Values that fit in the current page are
 * put there directly; a value that does not is written big-endian byte by byte, filling the page
 * and going on in a newly chained page, as MappedInputStream reads it back. getRecord hands out
 * the head of the chain.
 */
public class MappedOutputStream extends PagedOutputStream
{
	private final fMemoryPageManager myManager;
	private final byte[] workingBuf = new byte[8];
	private fPage head;
	private fPage current;

	public MappedOutputStream(fMemoryPageManager aManager) throws IOException
	{
		super(null);
		myManager = aManager;
		head = null;
		current = null;
	}

	public fPage getRecord()
	{
		fPage tHead = head;
		head = null;
		current = null;
		return tHead;
	}

	/**
	 * Allocates the head page on the first write of a record, and chains a new page when the
	 * current one is full.
	 * @return whether the given number of bytes fit in the current page
	 */
	private boolean checkBuffer(int aLength) throws IOException
	{
		if (current == null)
		{
			current = myManager.allocate();
			current.setAccessTime(fTimer.currentTimeMillis());
			head = current;
		}
		else if (current.available() == 0)
		{
			current = myManager.chain(current);
			current.setAccessTime(fTimer.currentTimeMillis());
		}
		myByteCount += aLength;
		return current.available() >= aLength;
	}

	public void writeBoolean(boolean aValue) throws IOException
	{
		writeByte(aValue ? (byte) 1 : (byte) 0);
	}

	public void write(int aByte) throws IOException
	{
		writeByte((byte) aByte);
	}

	public void writeByte(byte aValue) throws IOException
	{
		checkBuffer(1);
		current.putByte(aValue);
	}

	public void writeInt(int aValue) throws IOException
	{
		if (checkBuffer(4))
		{
			current.putInt(aValue);
		}
		else
		{
			writeNative(aValue, 4);
		}
	}

	public void writeLong(long aValue) throws IOException
	{
		if (checkBuffer(8))
		{
			current.putLong(aValue);
		}
		else
		{
			writeNative(aValue, 8);
		}
	}

	public void writeShort(short aValue) throws IOException
	{
		if (checkBuffer(2))
		{
			current.putShort(aValue);
		}
		else
		{
			writeNative(aValue, 2);
		}
	}

	public void writeFloat(float aValue) throws IOException
	{
		writeInt(Float.floatToIntBits(aValue));
	}

	public void writeDouble(double aValue) throws IOException
	{
		writeLong(Double.doubleToLongBits(aValue));
	}

	public void writeString(String aValue) throws IOException
	{
		if (aValue == null)
		{
			writeInt(0);
		}
		else
		{
			writeByteArray(fStringByteConverter.convert(aValue));
		}
	}

	public void writeByteArray(byte[] aValue) throws IOException
	{
		if (aValue == null)
		{
			writeInt(0);
		}
		else
		{
			writeInt(aValue.length);
			write(aValue, 0, aValue.length);
		}
	}

	public void write(byte[] aValue) throws IOException
	{
		write(aValue, 0, aValue.length);
	}

	/**
	 * Fills the current page and goes on in chained pages until all bytes are written.
	 */
	public void write(byte[] aBuffer, int aOffset, int aLength) throws IOException
	{
		while (aLength > 0)
		{
			checkBuffer(0);
			int tPart = Math.min(aLength, current.available());
			current.put(aBuffer, aOffset, tPart);
			myByteCount += tPart;
			aOffset += tPart;
			aLength -= tPart;
		}
	}

	/**
	 * The bytes are already in the pages, so there is nothing to flush.
	 */
	public void flush() throws IOException
	{
	}

	public long getByteCount()
	{
		return myByteCount;
	}

	public void setByteCount(long aCount)
	{
		myByteCount = aCount;
	}

	/**
	 * Drops any record not handed out by getRecord; its pages stay with the manager.
	 */
	public void close() throws IOException
	{
		head = null;
		current = null;
	}

	public void writeExternalable(fExternalable anExternalable) throws IOException
	{
		anExternalable.writeExternal(this);
	}

	/**
	 * Writes the value big-endian through write(byte[]...), so it may be split across pages.
	 */
	private void writeNative(long aValue, int aBytes) throws IOException
	{
		myByteCount -= aBytes;
		fEventStreamConstants.encodeNative(aValue, aBytes, workingBuf);
		write(workingBuf, 0, aBytes);
	}
}
