/*
 * Maps fixed-size pages of one file into memory, one mapped region per page, after an 8-byte
 * header that holds a float version and an int page size. The constructor either reads that header
 * from an existing file or sizes a new file to whole pages. allocate then maps successive regions
 * starting at offset 8 and advances a file offset that trim can pull back. release drops a page's
 * mapping right away, and a swapped-out page is mapped again through the protected
 * allocate(offset, length).
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import jdk.internal.ref.Cleaner;
import sun.nio.ch.DirectBuffer;

public class fMemoryPageFileAllocator implements fMemoryAllocator {
	private static final int sFileExtensionSize = 500;
	private static final float sVersion = 1.0f;
	private final RandomAccessFile myFile;
	private final FileChannel myChannel;
	private final boolean reload;
	private final int myBufSize;
	private final int myInitSize;
	private final String myName;
	private int allocationCount;
	private long myFileOffset;

	public fMemoryPageFileAllocator(String aFilename, int aPageSize, int aInitSize) throws Exception {
		myName = aFilename;
		File tFile = new File(myName);
		// A file counts as a reload only if it is longer than the 8-byte header.
		reload = tFile.exists() && tFile.length() > (4 + 4);
		myFile = new RandomAccessFile(myName, "rw");
		int tBufSize = aPageSize;
		if (reload) {
			float tVersion = myFile.readFloat();
			if (tVersion != sVersion) {
				fLogger.println("File Page Allocator detected version change");
			}
			tBufSize = myFile.readInt();
			if (tBufSize == 0) {
				tBufSize = aPageSize;
			}
		}
		myBufSize = tBufSize;
		myFile.seek(0);
		myFile.writeFloat(sVersion);
		myFile.writeInt(myBufSize);
		if (!reload) {
			// The initial length is rounded down to whole pages. For example, 1,000 with 256-byte
			// pages gives 768 bytes of pages after the 8-byte header.
			long tSize = aInitSize / myBufSize;
			tSize *= myBufSize;
			myFile.setLength(tSize + (4 + 4));
		} else {
			// On reload the count is the whole file length divided by the page size, header
			// included; for example, 1,032 bytes with 256-byte pages gives 4.
			aInitSize = (int) myFile.length() / myBufSize;
		}
		// Pages are mapped in order from just after the header, whatever the file already holds.
		myFileOffset = (4 + 4);
		myInitSize = aInitSize;
		myChannel = myFile.getChannel();
	}

	public long getCurrentSize() throws IOException {
		return myFile.length();
	}

	public String getName() {
		return myName;
	}

	public int getBufferSize() {
		return myBufSize;
	}

	public int bufferSize() {
		return myBufSize;
	}

	@Override
	public int getUsableBufferSize() {
		return myBufSize - 16;
	}

	public boolean supportSwapOut() {
		return true;
	}

	public long unMapIdlePages() {
		return 0;
	}

	public void close() throws IOException {
		if (myChannel.isOpen()) {
			// Flushes mapped file content, without metadata, to storage before the channel is
			// closed.
			myChannel.force(false);
			myChannel.close();
		}
		myFile.close();
	}

	public fPage allocate(long aId) throws IOException {
		allocationCount++;
		// Maps the page at the current offset, and the offset then moves on by one page, so the
		// n-th page allocated (counting from 0) starts at 8 + n * page size.
		MappedByteBuffer tBuf = (MappedByteBuffer) allocate(myFileOffset, myBufSize);
		fMemoryPageFile tFile = new fMemoryPageFile(tBuf, aId, this, myFileOffset);
		myFileOffset += myBufSize;
		return tFile;
	}

	public boolean reload() {
		return reload;
	}

	public int initialAllocation() {
		return myInitSize;
	}

	public long extend() throws IOException {
		long tBufSize = myBufSize;
		// Grows the file by 500 pages; with 256-byte pages that adds 128,000 bytes, and 500 is
		// returned as the page count.
		long tNewSize = myFile.length() + (tBufSize * sFileExtensionSize);
		if (Constants.sDebug) {
			Constants.debugMsg("Extending " + myName + " to " + tNewSize + " Extended by " + sFileExtensionSize
					+ " records");
		}
		myFile.setLength(tNewSize);
		return sFileExtensionSize;
	}

	public void trim(long offset) throws IOException {
		// On Windows the file keeps its length and the offset is left unchanged.
		if (fEnvironment.isWindows()) {
			if (Constants.sDebug) {
				Constants.debugMsg("Trim not supported on Windows OS");
			}
			return;
		}
		// Pulls the next mapping offset back by the given byte count and cuts the file to that
		// length, so the next allocate maps the cut tail again.
		myFileOffset -= offset;
		myFile.setLength(myFileOffset);
		myFile.seek(myFileOffset);
		if (Constants.sDebug) {
			Constants.debugMsg("Trimming " + myName + " to " + myFileOffset);
		}
	}

	public int allocated() {
		return allocationCount;
	}

	/**
	 * @param aOff the offset in the file to map
	 * @param aLen the length of the mapped region
	 * @return the allocated buffer
	 * @throws IOException
	 */
	protected ByteBuffer allocate(long aOff, int aLen) throws IOException {
		return fOffHeapAllocator.getAllocator().allocateMapped(myChannel, aOff, aLen);
	}

	@Override
	public void release(fPage aMap) throws IOException {
		allocationCount--;
		if (aMap.isMemoryMapped()) {
			fOffHeapAllocator.getAllocator().release(myBufSize);
			// Runs the direct buffer's cleaner to unmap the region at once instead of waiting for
			// garbage collection. For a page that is not mapped, only the count changes.
			Cleaner tClean = ((DirectBuffer) ((fMemoryPage) aMap).myMap).cleaner();
			if (tClean != null) {
				tClean.clean();
			}
		}
	}

	@Override
	public void compact() throws IOException {
	}
}
