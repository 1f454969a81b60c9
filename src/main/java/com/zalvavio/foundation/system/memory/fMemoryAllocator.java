package com.zalvavio.foundation.system.memory;

import java.io.IOException;

/**
 * Hands out the pages a fMemoryPageManager works with, from whatever backs them (off-heap memory,
 * a mapped file, windows onto larger mapped pages, or a plain file).
 */
public interface fMemoryAllocator
{
	/**
	 * Create the next page
	 * @param aUniqueId the id the manager gives the page
	 * @return the new page
	 * @throws IOException if no page can be had
	 */
	public fPage allocate(long aUniqueId) throws IOException;

	/**
	 * @return the name of the allocator, for logging
	 */
	public String getName();

	/**
	 * Grow the backing store
	 * @return the number of pages that may now be allocated
	 * @throws IOException if the store cannot grow
	 */
	public long extend() throws IOException;

	/**
	 * @return the size of a page in bytes, header included
	 */
	public int getBufferSize();

	/**
	 * @return the size of a page in bytes
	 */
	public int bufferSize();

	/**
	 * @return the bytes of a page left for data, after the 16-byte header
	 */
	public int getUsableBufferSize();

	/**
	 * @return whether pages may be swapped out while idle
	 */
	public boolean supportSwapOut();

	/**
	 * Release the backing store
	 * @throws IOException on failure
	 */
	public void close() throws IOException;

	/**
	 * @return true if the backing store already held pages, which are to be reloaded
	 */
	public boolean reload();

	/**
	 * @return the number of pages to allocate at start
	 */
	public int initialAllocation();

	/**
	 * @return the number of pages allocated and not released
	 */
	public int allocated();

	/**
	 * Give a page back
	 * @param aPage the page
	 * @throws IOException on failure
	 */
	public void release(fPage aPage) throws IOException;

	/**
	 * Unmap the pages of the allocator itself that are idle
	 * @return the number of bytes released
	 */
	public long unMapIdlePages();

	/**
	 * Compact the backing store
	 * @throws IOException on failure
	 */
	public void compact() throws IOException;

	/**
	 * Cut the given number of bytes from the end of the backing store
	 * @param aOffset the number of bytes
	 * @throws IOException on failure
	 */
	public void trim(long aOffset) throws IOException;
}
