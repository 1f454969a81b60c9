/*
 * Abstract base for a memory page, with a unique id and fixed size, a last-access time, a link to
 * a next page in a chain, and an optional remap listener. Subclasses supply storage and the typed
 * read/write API, in plain, volatile and ordered forms. The first long of a page header holds a
 * marker that lookupType turns into head, chain or free. Subclasses may redirect state: the window
 * page, for example, keeps its access time on its lower page.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.IOException;

public abstract class fPage implements Swapable {
    //Marker values
    public static final long sHead = 0x7fffffffffffffffL;
    public static final long sChained = 8608480567731124087L;
    /**
     * A zero header marks a free page.
     */
    public static final long sFree = 0L;
    
    /**
     * These three states match the three marker values.
     */
    public enum type { free, head, chain };
    
    /**
     * Read once when the class loads, from the MappedMemory.Paging environment flag.
     */
    protected final static boolean sDebug = fEnvironment.isDebugEnabled("MappedMemory.Paging");
    //Header offset (long*2)
    protected final static int sHeaderSize =  16;

    protected final long myUniqueId;

    protected long A0;
    protected long A1;
    protected long A2;
    protected long A3;
    protected long A4;
    protected long A5;
    protected long A6;    
    /**
     * Starts at the time the page object is created.
     */
    protected long myLastAccessTime = fTimer.currentTimeMillis();
    /**
     * Next page in a chain. It stays null until chain or reLink sets it.
     */
    protected fPage link;
    protected fMemoryRemap myRemapListener = null;
    protected final int   mySize;
    
    public fPage(long uniqueID, int size) {
        myUniqueId = uniqueID;
        mySize = size;
    }
    
    public abstract void close() throws Exception;
    
    public int size() { return mySize; }
    
    public abstract void clear();

    public abstract void sync() throws IOException;
        
    /**
     * Overridable: the window page returns its lower page's time here instead.
     */
    public long getAccessTime() {
        return myLastAccessTime;
    }

    public void setAccessTime(long lastAccessTime) {
        myLastAccessTime = lastAccessTime;
    }

    public long getUniqueId() {
        return myUniqueId;
    }

    public abstract fPage.type getType();
    
    protected fPage.type lookupType(long t) {
        // Only an exact match gives head or chain. Without validation, any other value is treated
        // as free. With validation on, a value such as 5 throws an Error, since only 0 is accepted
        // as free.
        if (t == sHead) {
            return fPage.type.head;
        }
        if (t == sChained) {
            return fPage.type.chain;
        }
        if (Constants.sValidate) {
            if (t != sFree) {
                Constants.debugMsg("Header block has been overwritten... "+Long.toHexString(t)+" "+toString());
                throw new Error("MappedMemory Header is corrupt, expected 0x"+Long.toHexString(sFree)+" but read "+Long.toHexString(t));
            }
        }
        
        return fPage.type.free;
    }
    
    public abstract boolean isMemoryMapped();

    public abstract void allocate() throws IOException;
        
    public abstract void deallocate() throws IOException;
    
    public abstract void chain(fPage target) throws IOException;
    
    public fPage getChain() {
        return link;
    }

    public void reLink(fPage pe) {
        link = pe;
    }

    public abstract void copy(fPage source) throws IOException;
        
    /**
     * Null until set, and a single listener replaces any earlier one.
     */
    public void setRemapListener(fMemoryRemap l) {
        myRemapListener = l;
    }

    public fMemoryRemap getRemapListener() {
        return myRemapListener;
    }
    
    /**
     * Subclasses define these position-based calls together with the offset-taking variants of get
     * and put.
     */
    public abstract int available();
    
    public abstract int getPosition();
    
    public abstract void seek(int pos);
    
    public abstract long getChainUniqueId();
    
    /**
     * Window pages always report true and load nothing.
     */
    public abstract boolean isLoaded() throws IOException;

    public abstract void load() throws IOException;

    public abstract void force() throws IOException;

    public abstract void flip() throws IOException;

    public abstract boolean isActive();

    public abstract void put(byte[] src) throws IOException;

    public abstract void put(byte[] src, int offset, int length) throws IOException;

    public abstract void put(int index, byte[] src, int offset, int length) throws IOException;

    public abstract void putOrderedLong(long newValue) throws IOException;

    public abstract void putOrderedLong(int offset, long newValue) throws IOException;

    public abstract void putLong(long value) throws IOException;

    public abstract void putLong(int offset, long value) throws IOException;

    public abstract void putDouble(double value) throws IOException;

    public abstract void putDouble(int offset, double value) throws IOException;

    public abstract void putFloat(float value) throws IOException;

    public abstract void putFloat(int offset, float value) throws IOException;

    public abstract void putInt(int value) throws IOException;

    public abstract void putInt(int offset, int value) throws IOException;

    public abstract void putShort(short value) throws IOException;

    public abstract void putShort(int offset, short value) throws IOException;

    public abstract void putByte(byte value) throws IOException;

    public abstract void putByte(int offset, byte value) throws IOException;

    /**
     * Volatile and ordered forms sit alongside the plain put and get forms, and subclasses decide
     * the memory ordering.
     */
    public abstract void putLongVolatile(long value) throws IOException;

    public abstract void putLongVolatile(int offset, long value) throws IOException;

    public abstract void putVolatileDouble(double value) throws IOException;

    public abstract void putVolatileDouble(int offset, double value) throws IOException;

    public abstract void putVolatileFloat(float value) throws IOException;

    public abstract void putVolatileFloat(int offset, float value) throws IOException;

    public abstract void putVolatileInt(int value) throws IOException;

    public abstract void putVolatileInt(int offset, int value) throws IOException;

    public abstract void putVolatileShort(short value) throws IOException;

    public abstract void putVolatileShort(int offset, short value) throws IOException;

    public abstract void putVolatileByte(byte value) throws IOException;

    public abstract void putVolatileByte(int offset, byte value) throws IOException;

    public abstract void get(byte[] dst, int offset, int length) throws IOException;

    public abstract void get(int index, byte[] dst, int offset, int length) throws IOException;

    public abstract long getLongVolatile() throws IOException;

    public abstract long getLongVolatile(int offset) throws IOException;

    public abstract double getDoubleVolatile() throws IOException;

    public abstract double getDoubleVolatile(int offset) throws IOException;

    public abstract int getIntVolatile() throws IOException;

    public abstract int getIntVolatile(int offset) throws IOException;

    public abstract float getFloatVolatile() throws IOException;

    public abstract float getFloatVolatile(int offset) throws IOException;

    public abstract short getShortVolatile() throws IOException;

    public abstract short getShortVolatile(int offset) throws IOException;

    public abstract byte getByteVolatile() throws IOException;

    public abstract byte getByteVolatile(int offset) throws IOException;

    public abstract long getLong() throws IOException;

    public abstract long getLong(int offset) throws IOException;

    public abstract double getDouble() throws IOException;

    public abstract double getDouble(int offset) throws IOException;

    public abstract int getInt() throws IOException;

    public abstract int getInt(int offset) throws IOException;

    public abstract float getFloat() throws IOException;

    public abstract float getFloat(int offset) throws IOException;

    public abstract short getShort() throws IOException;

    public abstract short getShort(int offset) throws IOException;

    public abstract byte getByte() throws IOException;

    public abstract byte getByte(int offset) throws IOException;

}
