/*
 * Gives out pages of one size, backed by buffers from the shared off-heap allocator, and counts
 * pages handed out minus pages released. Nothing is persisted, so reload is false and every page
 * starts free.
 */
package com.zalvavio.foundation.system.memory;

import java.io.IOException;
import java.nio.ByteBuffer;

public class fMemoryPageAllocator implements fMemoryAllocator {
	private final int myPageSize;
	private int allocationCount;

	public fMemoryPageAllocator(int aPageSize) {
		myPageSize = aPageSize;
		allocationCount = 0;
	}

	public fMemoryPage allocate(long aId) throws IOException {
		allocationCount++;
		return new fMemoryPage(allocate(), aId, this);
	}

	public String getName() {
		return "OffHeap";
	}

	public long extend() throws IOException {
		// No storage grows here. The returned 10 tells the caller how many more pages to allocate,
		// and each of those takes a new off-heap buffer.
		return 10;
	}

	public int getBufferSize() {
		return myPageSize;
	}

	public boolean supportSwapOut() {
		return false;
	}

	public void close() throws IOException {
	}

	public boolean reload() {
		return false;
	}

	public int bufferSize() {
		return myPageSize;
	}

	public int initialAllocation() {
		return 1;
	}

	@Override
	public int allocated() {
		return allocationCount;
	}

	private ByteBuffer allocate() throws IOException {
		return fOffHeapAllocator.getAllocator().allocate(myPageSize);
	}

	@Override
	public void release(fPage aMap) throws IOException {
		allocationCount--;
		// Returns the page size to the off-heap allocator's accounting before the page is cleared.
		fOffHeapAllocator.getAllocator().release(myPageSize);
		aMap.clear();
	}

	@Override
	public long unMapIdlePages() {
		return 0;
	}

	@Override
	public void compact() throws IOException {
	}

	@Override
	public void trim(long offset) {
	}

	@Override
	public int getUsableBufferSize() {
		return myPageSize - 16;
	}
}
