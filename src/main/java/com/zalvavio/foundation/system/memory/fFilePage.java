package com.zalvavio.foundation.system.memory;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * A page kept in a region of a file through plain file I/O, without mapping. The region is read
 * into a heap buffer when the page is created, and every change is written through to the file at
 * once.
 */
public class fFilePage extends fMemoryPage
{
	private final RandomAccessFile myFile;

	/**
	 * @param aFile the file holding the page, shared by the pages of one allocator
	 * @param aFileOffset where the page starts in the file
	 * @param aSize the size of the page, header included
	 * @param aUniqueId the id of the page
	 * @throws IOException if the region cannot be read
	 */
	public fFilePage(RandomAccessFile aFile, long aFileOffset, int aSize, long aUniqueId) throws IOException
	{
		super(ByteBuffer.allocate(aSize), aUniqueId, null, 0, aSize, aFileOffset);
		myFile = aFile;
		load();
	}

	public String getName()
	{
		return "fFilePage";
	}

	/**
	 * Reads the region from the file; bytes past the end of the file read as zero.
	 */
	public void load() throws IOException
	{
		synchronized (myFile)
		{
			long tLength = myFile.length() - myFileOffset;
			if (tLength > 0)
			{
				myFile.seek(myFileOffset);
				myFile.readFully(myMap.array(), 0, (int) Math.min(tLength, mySize));
			}
		}
	}

	protected void written(int aIndex, int aLength) throws IOException
	{
		synchronized (myFile)
		{
			myFile.seek(myFileOffset + aIndex);
			myFile.write(myMap.array(), aIndex, aLength);
		}
	}

	public void sync() throws IOException
	{
		synchronized (myFile)
		{
			myFile.getFD().sync();
		}
	}

	public boolean isMemoryMapped()
	{
		return false;
	}
}
