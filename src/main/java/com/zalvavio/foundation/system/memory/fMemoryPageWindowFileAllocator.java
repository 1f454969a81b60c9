/*
 * Hands out small fixed-size windows carved from large file-backed records that an
 * fMemoryPageManager manages. A BitSet marks the slots in use, and slot n lives in the large page
 * n / myPagesPerMap at byte offset (n % myPagesPerMap) * small size + 16. The constructor loads
 * the existing large pages and takes every record from the manager's free list. allocate grows
 * storage through extend when no slot is free. release frees a slot by looking up the window's id
 * in mySlots.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fUtilities;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.BitSet;
import java.util.Iterator;

/**
 * <p>
 * Window based implementation of the 'fMemoryAllocator' interface. 
 * </p>
 * 
 */
public class fMemoryPageWindowFileAllocator implements fMemoryAllocator {

    private final fMemoryPageFileAllocator myFilePageAllocator;
    private final fMemoryPageManager myManager;
    private final Long2ObjectOpenAddressingHashMap<fPage> myPages;
    private final int myLargePageRecordSize;
    private final int mySmallPageRecordSize;
    private final int myPagesPerMap;
    private BitSet myAllocatedList;
    private int allocationCount;
    // Slot of each window handed out, by the window's unique id; a window only knows its byte offset.
    private final Long2ObjectOpenAddressingHashMap<Integer> mySlots = new Long2ObjectOpenAddressingHashMap<Integer>();
    
    public fMemoryPageWindowFileAllocator(String dir, int smallPageSize, int largePageSize, int initialRecordSize) throws Exception  {
        mySmallPageRecordSize = fUtilities.findNextPowerOfTwo(smallPageSize);
        // The small size is rounded with findNextPowerOfTwo and the large size is cut down to a
        // whole number of small records and rounded too. A 16-byte header is then added to the
        // large size.
        myLargePageRecordSize = fUtilities.findNextPowerOfTwo((largePageSize / mySmallPageRecordSize) * mySmallPageRecordSize) + 16;
        
        if (mySmallPageRecordSize >= myLargePageRecordSize) {
            throw new Exception("Invalid page sizes specified, smaller record size must be less than the large page size");
        }
        
        if (Constants.sDebug) Constants.debugMsg("Allocating Large Page Record Sizes : "+myLargePageRecordSize+" With "+initialRecordSize+" initial records");
        myFilePageAllocator = new fMemoryPageFileAllocator(dir, myLargePageRecordSize, initialRecordSize);
        
        myManager = new fMemoryPageManager(myFilePageAllocator);
        
        // With a small record of 1024 and a rounded large size of 65536, the large record is 65552
        // bytes and holds (65552 - 16) / 1024 = 64 windows.
        myPagesPerMap = (myLargePageRecordSize - 16) / mySmallPageRecordSize;
        
        // The integer division runs before the multiply, so only whole large records in the file
        // count. Two records of 64 windows each give 128 bits.
        int initialSize = (int) (myFilePageAllocator.getCurrentSize() / myLargePageRecordSize) * myPagesPerMap; 
        myAllocatedList = new BitSet(initialSize);
        
        if (Constants.sDebug) Constants.debugMsg("Allocating Small Page Record Sizes : "+mySmallPageRecordSize+" With "+initialSize+" initial records");
        myPages = new Long2ObjectOpenAddressingHashMap<fPage>();
        
        if (Constants.sDebug) Constants.debugMsg("Allocating and loading Large Pages");
        Iterator<fPage> iter = myManager.getRecords();
        while(iter.hasNext()) {
            fPage page = iter.next();
            if (!page.isLoaded()) page.load();
            myPages.put(page.getUniqueId(), page);
        }
        
        // Every record the manager still holds free is taken now, so it becomes addressable
        // through myPages.
        while(myManager.getFreeListSize() != 0) {
            fPage page = myManager.allocate();
            myPages.put(page.getUniqueId(), page);
        }
        
    }
    
    @Override
    public void close() throws IOException {
        // Each page is closed on its own, with its failure logged, so one bad page doesn't stop
        // the rest. The file allocator is closed in the finally block whatever happens, and errors
        // come back as an IOException that keeps only the message.
        try {
            try {
                Iterator<fPage> iter = myPages.iterator();
                while(iter.hasNext()) {
                    try {
                        fPage page = iter.next();    
                        page.close();
                    } catch(Exception e) {
                        fLogger.println(e);
                    }
                }
                
                try {
                    myManager.close();
                } catch (Exception e) {
                    throw new IOException(e.getMessage());
                }
            } finally {
                myFilePageAllocator.close();
            }
        } catch(Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public String getName() {
        return myFilePageAllocator.getName();
    }

    @Override
    public int getBufferSize() {
        //Return small page size
        return mySmallPageRecordSize;
    }

    @Override
    public boolean supportSwapOut() {
        return false;
    }

    @Override
    public fMemoryPage allocate(long uniqueId) throws IOException {
        int nextSet = myAllocatedList.nextClearBit(0);
        
        // When the first clear bit equals the bitset's capacity, no tracked slot is free, so a
        // large page is added and the call retries.
        if (nextSet == myAllocatedList.size()) {
            if (Constants.sDebug) Constants.debugMsg("No free space, allocating Large Page");
            extend();
            return allocate(uniqueId);
        }
        
        myAllocatedList.set(nextSet);
        mySlots.put(uniqueId, nextSet);
        
        // For slot 70 with 64 windows per page, the offset is (70 % 64) * 1024 + 16 = 6160 and the
        // large page is 70 / 64 = 1.
        int offset = ((nextSet % myPagesPerMap * mySmallPageRecordSize) + 16);
        long pos = (nextSet / myPagesPerMap);
       
        if ((myPages.size() - 1) < pos) {
            extend();
        }
       
        // The large page is looked up by a unique id equal to pos, so the large pages' ids have to
        // match their order in the file.
        fPage page = myPages.get(pos);

        allocationCount++;

        return new fMemoryPageWindow((fMemoryPage) page, uniqueId, this, offset, mySmallPageRecordSize);
    }

    @Override
    public boolean reload() {
        return myFilePageAllocator.reload();
    }

    @Override
    public int bufferSize() {
        return mySmallPageRecordSize;
    }

    @Override
    public int initialAllocation() {
        return myAllocatedList.size();
    }

    @Override
    public long extend() throws IOException {
        int oldSize = myAllocatedList.size();
        
        fPage page = myManager.allocate();
        myPages.put(page.getUniqueId(), page);
        
        while(myManager.getFreeListSize() != 0) {
            page = myManager.allocate();
            myPages.put(page.getUniqueId(), page);
        }
        
        // The new bitset is sized from the file's current size in small records. The old bits are
        // copied in, and everything past the old capacity is cleared.
        BitSet newBs = new BitSet((int)(myFilePageAllocator.getCurrentSize() / mySmallPageRecordSize));
        newBs.or(myAllocatedList);
        newBs.clear(myAllocatedList.size(), newBs.size());
        myAllocatedList = newBs;
        
        // Returns the growth in bitset capacity, in slots.
        return (myAllocatedList.size() - oldSize);

    }

    @Override
    public void trim(long newSize) throws IOException {
        
    }

    @Override
    public int allocated() {
        return allocationCount;
    }

    private ByteBuffer allocate() throws IOException {
        return null;
    }

    @Override
    public void release(fPage page) throws IOException {
        // The count drops for any page passed in, but a slot is only cleared for a window recorded
        // in mySlots.
        allocationCount--;
        if (page instanceof fMemoryPageWindow) {
            Integer slot = mySlots.remove(page.getUniqueId());
            if (slot != null) myAllocatedList.clear(slot);
        }
    }

    public long unMapIdlePages() {
        return myManager.unMapIdlePages();
    }

    public void compact() throws IOException {
        myManager.compact();
    }

    public int getUsableBufferSize() {
        // The 16-byte header is taken off the small record size.
        return mySmallPageRecordSize - 16;
    }

}
