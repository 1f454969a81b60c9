/*
 * Hands out fixed-size pages at consecutive offsets in a random access file, after an 8-byte
 * header that holds a float version and an int page size. If the file already holds a header, the
 * constructor reads it and keeps the stored page size. It then rewrites the header and counts the
 * whole pages already present. Each allocate call builds a page at the offset of the next id from
 * an internal counter, and extend only grows the file.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.logger.fLogger;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class allocates pages of data which are in turn backed by a file
 */
public class fFilePageAllocator implements fMemoryAllocator {
	private static final float sVersion = 1.0f;
	private final RandomAccessFile myFile;
	/**
	 * The header is 4 bytes of float plus 4 bytes of int, 8 bytes in all, and every page offset is
	 * counted from its end.
	 */
	private static final int sHeaderSize = Float.SIZE / Byte.SIZE + Integer.SIZE / Byte.SIZE;
	private final int myPageSize;
	private boolean isFileOwned;
	private long myUniqueId;
	private boolean reload;
	private int myInitSize;

	public fFilePageAllocator(String aFilename, int aMaxField) throws IOException {
		this(new RandomAccessFile(aFilename, "rw"), aMaxField);
		// This is set after delegating because the other constructor sets it to false, so close()
		// only closes files that were opened here.
		isFileOwned = true;
	}

	public fFilePageAllocator(RandomAccessFile aFile, int aPageSize) throws IOException {
		myFile = aFile;
		myUniqueId = 0;
		isFileOwned = false;
		if (myFile.length() >= sHeaderSize) {
			reload = true;
		}
		int tSize = aPageSize;
		if (reload) {
			float tVersion = myFile.readFloat();
			if (tVersion != sVersion) {
				fLogger.println("File Page Allocator detected version change");
			}
			tSize = myFile.readInt();
			if (tSize == 0) {
				tSize = aPageSize;
			}
		}
		myPageSize = tSize;
		myFile.seek(0);
		myFile.writeFloat(sVersion);
		myFile.writeInt(myPageSize);
		myFile.seek(sHeaderSize);
		int tRecords = 0;
		if (reload) {
			// Example: a 3,180-byte file with 1,024-byte pages holds (3,180 - 8) / 1,024 = 3 whole
			// pages, and the partial tail is not counted.
			tRecords = ((int) (myFile.length() - sHeaderSize)) / myPageSize;
		}
		myInitSize = tRecords;
	}

	public fPage allocate(long aUniqueId) throws IOException {
		long tId = myUniqueId;
		myUniqueId++;
		if (Constants.sDebug) {
			Constants.debugMsg("Creating file map at offset " + (sHeaderSize + (tId * myPageSize)) + " of size "
					+ myPageSize + " UniqueId:" + tId);
		}
		// The offset is the header size plus id times page size, so id 2 with 1,024-byte pages
		// starts at 8 + 2,048 = 2,056. Ids come from myUniqueId, starting at 0.
		return new fFilePage(myFile, sHeaderSize + (tId * myPageSize), myPageSize, tId);
	}

	public String getName() {
		return "FileMapping";
	}

	public long extend() throws IOException {
		long tStartSize = myFile.length();
		// Adds room for ten pages and reports 10 as the number of new pages the caller may
		// allocate.
		long tNewSize = tStartSize + (myPageSize * 10);
		myFile.setLength(tNewSize);
		if (Constants.sDebug) {
			Constants.log("Extending file from " + tStartSize + " to " + tNewSize);
		}
		return 10;
	}

	public int getBufferSize() {
		return myPageSize;
	}

	public boolean supportSwapOut() {
		return false;
	}

	public void close() throws IOException {
		if (isFileOwned) {
			myFile.close();
		}
	}

	public boolean reload() {
		return reload;
	}

	public int bufferSize() {
		return myPageSize;
	}

	public int initialAllocation() {
		return myInitSize;
	}

	public void release(fPage aPage) throws IOException {
		// Only clears the page; the file keeps its length.
		aPage.clear();
	}

	public long unMapIdlePages() {
		return 0;
	}

	public void compact() throws IOException {
	}

	@Override
	public void trim(long offset) {
	}

	@Override
	public int allocated() {
		return (int) myUniqueId;
	}

	@Override
	public int getUsableBufferSize() {
		return myPageSize - 16;
	}
}
