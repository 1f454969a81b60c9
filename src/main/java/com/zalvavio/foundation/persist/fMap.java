/*
 * Gives byte-level read and write access to one fixed-size region of a file shared by every map of
 * one fMapFileManager. The cursor myOffset is relative to the region's first byte, myFilePointer.
 * Each read or write first checks the bounds with checkOverrun. It then locks the manager, seeks
 * to myFilePointer + myOffset, runs the RandomAccessFile data operation and moves the cursor by
 * the encoded size. The seek is redone on every call because other maps and the manager move the
 * shared file position. The manager creates instances, may repoint myFileStore and myFilePointer
 * when it relocates a region, and sets deleted.
 */
package com.zalvavio.foundation.persist;

import java.io.IOException;

public class fMap
{
	/**
	 * Capacity of the region in bytes; checkOverrun rejects any access that would end past it.
	 */
	private int mySize;
	/**
	 * Cursor relative to the region start, not a file position; the manager saves and restores it
	 * when it moves the region.
	 */
	protected int myOffset = 0;
	/**
	 * Set by delete(); the manager's relocation task skips maps that carry this flag.
	 */
	protected boolean deleted = false;
	private fMapFileManager myManager;
	protected fMapFileManager.fFileStore myFileStore;
	/**
	 * Absolute file position of the first payload byte, just after the 5-byte header (a flag byte
	 * plus an int size) that the manager writes.
	 */
	protected long myFilePointer;

	public final void write(int i) throws IOException
	{
		checkOverrun(1);
		// Locking on the manager keeps the seek and the write together, since every map and the
		// manager itself move the same file position.
		synchronized (myManager)
		{
			myFileStore.myFile.seek(myFilePointer + myOffset);
			myFileStore.myFile.write(i);
			myOffset++;
		}
	}

	public final void write(byte[] b) throws IOException
	{
		this.write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		checkOverrun(len);
		synchronized (myManager)
		{
			myFileStore.myFile.seek(myFilePointer + myOffset);
			myFileStore.myFile.write(b, off, len);
			myOffset += len;
		}
	}

	public final void writeInt(int v) throws IOException
	{
		checkOverrun(4);
		synchronized (myManager)
		{
			myFileStore.myFile.seek(myFilePointer + myOffset);
			myFileStore.myFile.writeInt(v);
			myOffset += 4;
		}
	}

	public final void writeLong(long v) throws IOException
	{
		checkOverrun(8);
		synchronized (myManager)
		{
			myFileStore.myFile.seek(myFilePointer + myOffset);
			myFileStore.myFile.writeLong(v);
			myOffset += 8;
		}
	}

	public final void writeShort(short v) throws IOException
	{
		checkOverrun(2);
		synchronized (myManager)
		{
			myFileStore.myFile.seek(myFilePointer + myOffset);
			myFileStore.myFile.writeShort(v);
			myOffset += 2;
		}
	}

	public final void writeFloat(float v) throws IOException
	{
		checkOverrun(4);
		synchronized (myManager)
		{
			myFileStore.myFile.seek(myFilePointer + myOffset);
			myFileStore.myFile.writeFloat(v);
			myOffset += 4;
		}
	}

	public final void writeBoolean(boolean v) throws IOException
	{
		checkOverrun(1);
		synchronized (myManager)
		{
			myFileStore.myFile.seek(myFilePointer + myOffset);
			myFileStore.myFile.writeBoolean(v);
			myOffset++;
		}
	}

	public final void writeByte(int v) throws IOException
	{
		checkOverrun(1);
		synchronized (myManager)
		{
			myFileStore.myFile.seek(myFilePointer + myOffset);
			myFileStore.myFile.writeByte(v);
			myOffset++;
		}
	}

	public final void writeChar(int v) throws IOException
	{
		checkOverrun(2);
		synchronized (myManager)
		{
			myFileStore.myFile.seek(myFilePointer + myOffset);
			myFileStore.myFile.writeChar(v);
			myOffset += 2;
		}
	}

	public final void writeDouble(double v) throws IOException
	{
		checkOverrun(8);
		synchronized (myManager)
		{
			myFileStore.myFile.seek(myFilePointer + myOffset);
			myFileStore.myFile.writeDouble(v);
			myOffset += 8;
		}
	}

	public final void writeBytes(String s) throws IOException
	{
		// writeBytes stores only the low byte of each char, so the size equals s.length().
		checkOverrun(s.length());
		synchronized (myManager)
		{
			myFileStore.myFile.seek(myFilePointer + myOffset);
			myFileStore.myFile.writeBytes(s);
			myOffset += s.length();
		}
	}

	public final void writeChars(String s) throws IOException
	{
		// writeChars stores two bytes per char, so "ab" takes 4 bytes.
		checkOverrun(s.length() * 2);
		synchronized (myManager)
		{
			myFileStore.myFile.seek(myFilePointer + myOffset);
			myFileStore.myFile.writeChars(s);
			myOffset += s.length() * 2;
		}
	}

	public final void writeUTF(String str) throws IOException
	{
		// The encoded size is needed before writing so the bounds can be checked; it includes
		// writeUTF's 2-byte length prefix.
		int utfLen = utfLength(str);
		checkOverrun(utfLen);
		synchronized (myManager)
		{
			myFileStore.myFile.seek(myFilePointer + myOffset);
			myFileStore.myFile.writeUTF(str);
			myOffset += utfLen;
		}
	}

	public final int read() throws IOException
	{
		checkOverrun(1);
		int res = 0;
		synchronized (myManager)
		{
			myFileStore.myFile.seek(myFilePointer + myOffset);
			// The cursor moves before the read, so it has already advanced if the read throws.
			myOffset++;
			res = myFileStore.myFile.read();
		}
		return res;
	}

	public final int read(byte[] b, int off, int len) throws IOException
	{
		checkOverrun(len);
		int res = 0;
		synchronized (myManager)
		{
			myFileStore.myFile.seek(myFilePointer + myOffset);
			// The cursor moves by the full len, whatever count the read returns.
			myOffset += len;
			res = myFileStore.myFile.read(b, off, len);
		}
		return res;
	}

	public int read(byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}

	public final boolean readBoolean() throws IOException
	{
		checkOverrun(1);
		boolean res = false;
		synchronized (myManager)
		{
			myFileStore.myFile.seek(myFilePointer + myOffset);
			myOffset++;
			res = myFileStore.myFile.readBoolean();
		}
		return res;
	}

	public final byte readByte() throws IOException
	{
		checkOverrun(1);
		byte res;
		synchronized (myManager)
		{
			myFileStore.myFile.seek(myFilePointer + myOffset);
			myOffset++;
			res = myFileStore.myFile.readByte();
		}
		return res;
	}

	public final int readUnsignedByte() throws IOException
	{
		checkOverrun(1);
		int res;
		synchronized (myManager)
		{
			myFileStore.myFile.seek(myFilePointer + myOffset);
			myOffset++;
			res = myFileStore.myFile.readUnsignedByte();
		}
		return res;
	}

	public final short readShort() throws IOException
	{
		checkOverrun(2);
		short res;
		synchronized (myManager)
		{
			myFileStore.myFile.seek(myFilePointer + myOffset);
			myOffset += 2;
			res = myFileStore.myFile.readShort();
		}
		return res;
	}

	public final int readUnsignedShort() throws IOException
	{
		checkOverrun(2);
		int res;
		synchronized (myManager)
		{
			myFileStore.myFile.seek(myFilePointer + myOffset);
			myOffset += 2;
			res = myFileStore.myFile.readUnsignedShort();
		}
		return res;
	}

	public final char readChar() throws IOException
	{
		checkOverrun(2);
		char res;
		synchronized (myManager)
		{
			myFileStore.myFile.seek(myFilePointer + myOffset);
			myOffset += 2;
			res = myFileStore.myFile.readChar();
		}
		return res;
	}

	public final int readInt() throws IOException
	{
		checkOverrun(4);
		int res;
		synchronized (myManager)
		{
			myFileStore.myFile.seek(myFilePointer + myOffset);
			myOffset += 4;
			res = myFileStore.myFile.readInt();
		}
		return res;
	}

	public final long readLong() throws IOException
	{
		checkOverrun(8);
		long res;
		synchronized (myManager)
		{
			myFileStore.myFile.seek(myFilePointer + myOffset);
			myOffset += 8;
			res = myFileStore.myFile.readLong();
		}
		return res;
	}

	public final float readFloat() throws IOException
	{
		checkOverrun(4);
		float res;
		synchronized (myManager)
		{
			myFileStore.myFile.seek(myFilePointer + myOffset);
			myOffset += 4;
			res = myFileStore.myFile.readFloat();
		}
		return res;
	}

	public final double readDouble() throws IOException
	{
		checkOverrun(8);
		double res;
		synchronized (myManager)
		{
			myFileStore.myFile.seek(myFilePointer + myOffset);
			myOffset += 8;
			res = myFileStore.myFile.readDouble();
		}
		return res;
	}

	public final String readUTF() throws IOException
	{
		// Only the 2-byte length prefix can be checked up front; the string's length is known only
		// after reading. The cursor then moves by its re-encoded size, which equals the bytes
		// consumed.
		checkOverrun(2);
		String res;
		synchronized (myManager)
		{
			myFileStore.myFile.seek(myFilePointer + myOffset);
			res = myFileStore.myFile.readUTF();
			myOffset += utfLength(res);
		}
		return res;
	}

	private static int utfLength(String str)
	{
		int n = 2;
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			if (c >= 0x0001 && c <= 0x007F)
			{
				n++;
			}
			else if (c > 0x07FF)
			{
				n += 3;
			}
			else
			{
				n += 2;
			}
		}
		return n;
	}

	/**
	 * Returns the cursor within the region, not the absolute file position.
	 */
	public long getMapPointer()
	{
		return myOffset;
	}

	/**
	 * Rewinds to the region start; the cursor persists across calls, so reading back what was just
	 * written needs this first.
	 */
	public void reset()
	{
		myOffset = 0;
	}

	public void skipBytes(int count) throws IOException
	{
		// Only checks the bounds and moves the cursor; no file access is needed because each later
		// access seeks again.
		checkOverrun(count);
		myOffset += count;
	}

	protected void delete()
	{
		deleted = true;
	}

	protected void checkOverrun(int length) throws IOException
	{
		// Example: with mySize 11 and myOffset 8, writeInt needs 4, and 12 > 11 throws before the
		// cursor or the file changes.
		if ((myOffset + length) > mySize)
		{
			throw new IOException("Exceeded allocation");
		}
	}

	protected long getFilePointer()
	{
		return myFilePointer;
	}

	protected int getSize()
	{
		return mySize;
	}

	/**
	 * location is the absolute payload start; the map takes the manager's current store and keeps
	 * it until the manager repoints it.
	 */
	protected fMap(fMapFileManager manager, int size, long location)
	{
		mySize = size;
		myManager = manager;
		myFileStore = manager.myFileStore;
		myFilePointer = location;
	}
}
