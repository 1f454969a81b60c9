package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.system.memory.BufferedMappedOutputStream;
import com.zalvavio.foundation.system.memory.PagedOutputStream;
import com.zalvavio.foundation.system.memory.fFilePageAllocator;
import com.zalvavio.foundation.system.memory.fMemoryAllocator;
import com.zalvavio.foundation.system.memory.fMemoryPageManager;

import java.io.IOException;

/**
 * An File backed implementation of the memory mapped storage manager
 *
 */
public class fFileMappedManager extends fMappedManager
{
	/**
	 * Construct the memory mapped store
	 * @param baseFileName the base name of the file the store will use to save information
	 * @param factory the base event factory
	 * @param indexer the index manager to be used in conjunction with this store
	 * @param ttl the store ttl
	 * @param capacity the store capacity
	 * @param maxCache the maximum cache size
	 * @param blockSize the page size
	 * @param noBlocks the number of blocks
	 * @throws Exception
	 */	
	public fFileMappedManager(String baseFileName, fBaseEventFactory factory, fIndexManagement indexer, long ttl, long capacity, long maxCache, int blockSize, int noBlocks) throws Exception
	{
		super(baseFileName, factory, indexer, ttl, capacity, maxCache, blockSize, noBlocks);
	}	
	
	@Override
	public fMemoryAllocator createAllocator(String baseFileName, int pageSize, int pageCount) throws Exception
	{
		// pageCount is not passed on; the file allocator is built from the file name and page size
		// only.
		return new fFilePageAllocator(baseFileName, pageSize);
	}
	@Override
	public PagedOutputStream createOutputStream(fMemoryPageManager allocator) throws IOException
	{
		// Each call returns a new buffered stream over the given page manager.
		return new BufferedMappedOutputStream(allocator);
	}
	
}
