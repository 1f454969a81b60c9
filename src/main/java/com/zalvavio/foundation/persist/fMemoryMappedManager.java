/*
 * Concrete mapped manager whose pages come from a file allocator that maps a window of pages at a
 * time, with events written through a mapped output stream. It can be built from explicit
 * arguments or from store attributes, where the initial allocation is passed as the window size.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.system.memory.MappedOutputStream;
import com.zalvavio.foundation.system.memory.PagedOutputStream;
import com.zalvavio.foundation.system.memory.fMemoryAllocator;
import com.zalvavio.foundation.system.memory.fMemoryPageManager;
import com.zalvavio.foundation.system.memory.fMemoryPageWindowFileAllocator;
import com.zalvavio.foundation.store.fStoreAttributes;

import java.io.IOException;

public class fMemoryMappedManager
    extends fMappedManager
{
  public fMemoryMappedManager(final String aName, final fBaseEventFactory aFactory, final fIndexManagement anindex, final long aKey, final long aTTL, final long maxSize, final int pageSize, final int windowSize) throws Exception
  {
    super(aName, aFactory, anindex, aKey, aTTL, maxSize, pageSize, windowSize);
  }

  /**
   * Constructor used by the store factory: the page size and the number of pages mapped at once
   * come from the attributes
   */
  public fMemoryMappedManager(final fStoreAttributes aAttributes) throws Exception
  {
    this(aAttributes.getFileName(), aAttributes.getEventFactory(), aAttributes.getIndexManagement(), aAttributes.getInitialID(),
        aAttributes.getTtl(), aAttributes.getCapacity(), aAttributes.getPageSize(), aAttributes.getInitialAllocation());
  }

  public fMemoryAllocator createAllocator(final String filename, final int pageSize, final int windowSize) throws Exception
  {
    // Passes the file name, the page size, one hundred times the page size, and the window size to
    // the allocator.
    return new fMemoryPageWindowFileAllocator(filename,pageSize,(pageSize*100),windowSize);
  }

  @Override
  public PagedOutputStream createOutputStream(fMemoryPageManager manager) throws IOException
  {
    // Stores serialize events through this stream, which takes its pages from the given manager.
    return new MappedOutputStream(manager);
  }

}
