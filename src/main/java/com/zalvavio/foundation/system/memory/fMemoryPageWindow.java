/*
 * Presents a small, fixed-size slice of a larger mapped page (the lower page) as a page of its
 * own, sharing that page's map at this window's offset. Access time is kept only on the lower
 * page, and this window counts as swapped in only while the lower page is swapped in and both
 * still hold the same map. isActive swaps the window in when needed. swapIn then points the window
 * at the lower page's current map and works out its address again.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.logger.fLogger;

import java.io.IOException;

/**
 * <p>
 * Window based implementation of the 'fMemoryPage' interface. 
 * </p>
 * 
 */
public class fMemoryPageWindow extends fMemoryPage {
    private final int myPageIndex;
    private final fMemoryPage myLowerMap;
    
    public fMemoryPageWindow(fMemoryPage lowerMap, long uniqueId, fMemoryAllocator allocator, int buffer, int size) {
        super(lowerMap.myMap, uniqueId, allocator, buffer, size, 0L);
        
        // The window allocator passes the window's byte offset here, so getIndex returns that
        // offset, not a slot number.
        myPageIndex = buffer;
        myLowerMap = lowerMap;
    }
    
    @Override
    public boolean isActive() {
        if (!myLowerMap.isSwappedIn()) {
            try {
                swapIn();
            } catch (IOException e) {
                fLogger.println(e);
            }
        }
        // A window is active only while both it and its lower page are.
        return isActive && myLowerMap.isActive();
    }

    @Override
    public long getAccessTime() {
        return myLowerMap.myLastAccessTime;
    }

    @Override
    public void setAccessTime(long lastATime) {
        myLowerMap.setAccessTime(lastATime);
    }

    @Override
    public boolean swapIn() throws IOException {
        if (myLowerMap == null) return false;
        // If the window still holds the lower page's map, the lower page is swapped in first. If
        // the lower page already holds a new map, the window only moves over to it.
        if (myMap == myLowerMap.myMap) {
            if (!myLowerMap.swapIn()) {
                return false;
            }
        }
        
        myMap = myLowerMap.myMap;
        try {
            // The address is the base address reported for the lower page's current map plus this
            // window's offset. Any failure here is logged, and true is still returned.
            myAddress = (Long)addressMethod.invoke(myMap) + myMapOffset;
            super.swapIn();
        } catch (Exception e) {
            fLogger.println(e);
        }
        
        return true;
    }
    
    /**
     * The window is swapped in while its large page is and it still shares that page's map.
     */
    @Override
    public boolean isSwappedIn() {
        return myLowerMap.isSwappedIn() && myMap == myLowerMap.myMap;
    }

    @Override
    public String getName() {
        return "fMemoryPageWindow";
    }
    
    public int getIndex() {
        return myPageIndex;
    }

    @Override
    public boolean isLoaded() throws IOException {
        // The window reads and writes through the lower page's map, so load and force have nothing
        // to do.
        return true;
    }

    @Override
    public void load() throws IOException {
        
    }

    @Override
    public void force() throws IOException {
        
    }

}
