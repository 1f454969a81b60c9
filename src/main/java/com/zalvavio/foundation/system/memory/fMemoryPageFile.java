/*
 * A page over a memory-mapped region of a file that can be unmapped and mapped again on demand.
 * swapOut hands the page to its allocator to release the mapping and marks it unmapped. swapIn
 * asks the same allocator to map the page's file offset again, recomputes the native address and
 * then swaps in any linked page, so a whole chain comes back together. isActive, getType and
 * allocate call swapIn first, so callers can use a swapped-out page without remapping it
 * themselves.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.logger.fLogger;

import java.io.IOException;
import java.nio.MappedByteBuffer;

public class fMemoryPageFile extends fMemoryPage {

	public fMemoryPageFile(MappedByteBuffer aBuffer, long aId, fMemoryAllocator aManager, long aFileOffset) {
		super(aBuffer, aId, aManager, 0, aBuffer.capacity(), aFileOffset);
		isMapped = true;
	}

	public type getType() {
		try {
			// A failure to map is dropped here, and the type is read from whatever state the page
			// is in.
			swapIn();
		} catch (IOException e) {
		}
		return super.getType();
	}

	public void allocate() throws IOException {
		if (isActive() == false) {
			throw new IOException("Buffer closed");
		}
		swapIn();
		super.allocate();
	}

	public boolean isActive() {
		if (isMapped == false) {
			try {
				swapIn();
			} catch (Exception e) {
				fLogger.println(e);
			}
		}
		// Every call stamps the last access time, even when the page was already mapped.
		myLastAccessTime = fTimer.currentTimeMillis();
		return isActive;
	}

	public synchronized boolean swapOut() throws IOException {
		if (isMapped) {
			myAllocator.release(this);
			isMapped = false;
			return true;
		}
		return false;
	}

	public synchronized boolean swapIn() throws IOException {
		if (isMapped == false) {
			myLastAccessTime = fTimer.currentTimeMillis();
			// The cast requires a fMemoryPageFileAllocator. The mapping is rebuilt at the same
			// file offset with the allocator's page size.
			myMap = ((fMemoryPageFileAllocator) myAllocator).allocate(myFileOffset, myAllocator.getBufferSize());
			try {
				// The new native address is the mapping's base, obtained by reflection, plus this
				// page's offset within it.
				myAddress = (Long) addressMethod.invoke(myMap) + myMapOffset;
			} catch (Exception e) {
				throw new RuntimeException("Method not supported");
			}
			isMapped = true;
			if (link != null) {
				if (Constants.sDebug) {
					Constants.debugMsg("Swapping in chained page " + link.getUniqueId());
				}
				return link.swapIn();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean isLoaded() throws IOException {
		if (isActive == false) {
			throw new IOException("Buffer closed");
		}
		return ((MappedByteBuffer) myMap).isLoaded();
	}

	@Override
	public void load() throws IOException {
		if (isActive == false) {
			throw new IOException("Buffer closed");
		}
		((MappedByteBuffer) myMap).load();
	}

	@Override
	public void force() throws IOException {
		if (isActive == false) {
			throw new IOException("Buffer closed");
		}
		((MappedByteBuffer) myMap).force();
	}

	@Override
	public String getName() {
		return "fMemoryPageFile";
	}
}
