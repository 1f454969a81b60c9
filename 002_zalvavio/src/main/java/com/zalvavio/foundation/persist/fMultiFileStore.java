/*
 * Keeps events whose keys fall in a fixed range [start, end] in one file. The front of the file is
 * a memory-mapped index of two longs per key (data offset, absolute expiry time), and event
 * records are appended after that index. A BitSet mirrors which keys are present, and a sorted
 * vector holds events kept only in memory, marked in the index by offset -1. add fills the index
 * slots and then either appends the record or stores a holder; get reads the slots, seeks the
 * shared buffered reader to the record and rebuilds the event through the factory, purging expired
 * entries and notifying the delete listener. checkTTL sweeps expired keys once the earliest known
 * expiry has passed, and after close, get returns null.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.persist.event.fMultiFileReliableEventHolder;
import com.zalvavio.foundation.persist.streamHelpers.BufferedRandomAccessFileReader;
import com.zalvavio.foundation.system.memory.Constants;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.LongBuffer;
import java.util.BitSet;

/**
 * Comparable<Long> compares this store's key range against a single key, not against another
 * store.
 */
public class fMultiFileStore implements Comparable<Long> {
    /**
     * Returned by previousBit and getPreviousKey when no present key lies at or before the
     * requested one.
     */
    static final int INDEX_OUT_OF_RANGE = -1;
    private static final Field wordField;
    private static final int ADDRESS_BITS_PER_WORD = 6;
    private static final int BITS_PER_WORD = 64;
    /**
     * All 64 bits set; previousBit shifts it right to keep only the bits of a word up to a given
     * index.
     */
    private static final long WORD_MASK = 0xffffffffffffffffL;

    private final long myStartKey;
    private final long myEndKey;
    private final long myTTL;
    private final String myFileName;
    private final fBaseEventFactory myFactory;
    private final fMultiFileStoreDeleteListener myListener;
    private final BitSet myBitSet;
    /**
     * Holders for non-persistent events, looked up and removed by key; their index slots hold
     * offset -1.
     */
    private final SortedVector<fMultiFileReliableEventHolder> myInMemoryEvents;
    private final RandomAccessFile myFile;
    private final BufferedRandomAccessFileReader myBufferedReader;
    /**
     * When true, every event is written to disk whatever isPersistant returns.
     */
    private final boolean myDiskOnly;
    private fMemoryMappedBuffer myMap;
    private LongBuffer myMappedBuffer;
    private fEventInputStream myInputStream;
    private fEventOutputStream myFileStreamOut;

    private FileOutputStream myFileOut;
    private long myEventCount;

    /**
     * Smallest nonzero expiry seen, with 0 meaning none; checkTTL skips its scan until this time
     * has passed.
     */
    private long myEarliestTTL;
    private boolean isClosed;

    static {
        // Reflective access to the internal word array of BitSet,
        // used by getLastEID() and previousBit()
        Field field = null;
        try {
            field = BitSet.class.getDeclaredField("words");
            field.setAccessible(true);
        } catch (NoSuchFieldException e) {
            Constants.debugMsg(e);
        }
        wordField = field;
    }

    fMultiFileStore(long aStartKey, long aEndKey, String aFileName, fBaseEventFactory aFactory, long aTTL, fMultiFileStoreDeleteListener purgeListener, boolean diskOnly) throws IOException{
        this.myDiskOnly = diskOnly;
        this.myEventCount = 0;
        this.isClosed = false;
        this.myStartKey = aStartKey;
        this.myEndKey = aEndKey;
        this.myTTL = aTTL;
        this.myFactory = aFactory;
        this.myFileName = aFileName;
        this.myListener = purgeListener;

        this.myEarliestTTL = 0;
        // Initial capacity is a tenth of the range, e.g. keys 1000..1999 give 100.
        this.myInMemoryEvents = new SortedVector<fMultiFileReliableEventHolder>((int) (aEndKey - aStartKey + 1)/10);
        this.myBitSet = new BitSet((int) (aEndKey - aStartKey + 1));
        File file = new File(aFileName);
        this.myFile = fFile.openRandomAccessFile(file, "rw");
        long numElems = aEndKey - aStartKey + 1L;
        boolean existing = true;
        // set the size of the file to the correct size if its not the correct size
        if(this.myFile.length() < (numElems * (16L))){
            this.myFile.setLength((numElems * (16L)));
            existing = false;
        }

        // map the file into memory for fast loading
        // the file is laid out as follows
        // Multiples of these
        // 64 bit(  Offset to location in raf file
        // 64 bit(  Expiry ttl
        this.myMap = new fMemoryMappedBuffer(this.myFileName, this.myFile, (int) numElems * 16);
        // Key k uses long slots 2(k-start) and 2(k-start)+1, e.g. key 1005 in a store starting at
        // 1000 uses slots 10 and 11, bytes 80..95.
        this.myMappedBuffer = this.myMap.asLongBuffer();
        if(existing == false){
            // A fresh index is filled pair by pair through relative puts, which advance the buffer
            // position.
            for(int i=0;i<numElems;i++){
                this.myMappedBuffer.put(0);
                this.myMappedBuffer.put(1);
            }
        }else{
            for(int i=0;i<numElems;i++){
                long offset = this.myMappedBuffer.get();
                // A positive offset points to a record appended after the index, so the key counts
                // as present.
                if(offset > 0){
                    this.myEventCount++;
                    this.myBitSet.set(i);
                }else if(offset < 0){
                    // Offset -1 marked an in-memory event, but the in-memory vector starts empty
                    // on open, so the slot is cleared and the key stays absent.
                    this.myMappedBuffer.put(i << 1, 0);
                }
                long ttl = this.myMappedBuffer.get();
                updateStoreTTL(ttl);
            }
        }
        // Forces the initialised or cleaned index to disk before any record is appended.
        this.myMap.flush();

        // Append mode puts each record at the file's current length, which add reads as the
        // record's offset.
        this.myFileOut = fFile.openFileOutputStream(file,true);
        this.myFileStreamOut = new fEventOutputStream(new BufferedOutputStream(this.myFileOut), this.myFactory, false);

        this.myBufferedReader = new BufferedRandomAccessFileReader(this.myFile, fPersistentConstants.getBufferSize());
        // get and getTimeStored both seek this reader and read through this stream, so they share
        // one read position.
        this.myInputStream = new fEventInputStream(this.myBufferedReader, -1);

    }

    /**
     * Guarded by isClosed, so repeated calls do nothing; get returns null once the flag is set.
     */
    public void close() throws IOException{
        if(!isClosed){
            this.myMap.close();
            this.isClosed = true;
            this.myInputStream.close();
            this.myFileStreamOut.close();
            this.myFile.close();
        }
    }

    public void delete() throws IOException{
        close();
        fFile.delete(new File(this.myFileName));
    }

    public long getEventCount(){
        return this.myEventCount;
    }

    public boolean isEmpty(){
        return this.myEventCount == 0;
    }

    public long getStartKey(){
        return this.myStartKey;
    }

    public long getEndKey(){
        return this.myEndKey;
    }

    public long getNextKey(long aThisEID){
        // Searches from the bit after aThisEID and gives -1 when no later key exists; e.g. with
        // 1003 and 1010 present, 1003 gives 1010.
        int key = this.myBitSet.nextSetBit((int)(aThisEID - this.myStartKey) + 1);
        if(key < 0){
            return -1;
        }
        return  key + this.myStartKey;
    }

    public void add(fBaseEvent newEvent) throws IOException{
        // Out-of-range keys are rejected; the bit is set before the write, so a failed write must
        // clear it again.
        int key = (int) (newEvent.getKey() - this.myStartKey);

        if(key < 0 || newEvent.getKey() > this.myEndKey){
            throw new IOException("Event Key outside of range for store");
        }
        this.myBitSet.set(key);
        key = key << 1;

        // if the event has no ttl we must set it to now + ttl from server props
        long eventTTL = this.myTTL;
        if(newEvent.getTTL() > 0){
            eventTTL = newEvent.getTTL();
        }

        if(eventTTL > 0){
            eventTTL += fTimer.currentTimeMillis();
            updateStoreTTL(eventTTL);
        }else{
            eventTTL = 0;
        }

        if(newEvent.isPersistant() || this.myDiskOnly){
            // The offset is the file length before the append, so it always lies beyond the index
            // region and is positive.
            long eventOffset = this.myFile.length();
            this.myMappedBuffer.put(key, eventOffset);
            this.myMappedBuffer.put((key+1), eventTTL);
            try{
                // write the event out to the file, we need to write:
                // 64 bit time of save
                // 32 bit event id
                // rest of the event
                this.myFileStreamOut.writeLong(fTimer.currentTimeMillis());
                this.myFileStreamOut.writeInt(newEvent.getId());
                newEvent.writeExternal(this.myFileStreamOut);
                // Flushing the buffered stream lets get read the record through the
                // RandomAccessFile straight away.
                this.myFileStreamOut.flush();
            }catch(IOException e){
                // we have failed to write the event out to the file
                // re-initialise the pointer and throw an exception
                this.myMappedBuffer.put(key, 0);
                this.myMappedBuffer.put((key+1), 0);
                this.myBitSet.clear(key >> 1);
                throw new IOException("Multi file store, reset file headers due to underlying exception, key:"+newEvent.getKey(), e);
            }
        }else{
            try{
                // A failure to store the holder is only logged, and the slot is still marked -1.
                this.myInMemoryEvents.add(new fMultiFileReliableEventHolder(newEvent));
            }catch(Exception e){
                fConstants.logger.warn(e);
            }
            this.myMappedBuffer.put(key, -1);
            this.myMappedBuffer.put((key+1), eventTTL);
        }

        this.myEventCount++;
    }

    /**
     * Clears the slots, lowers the count and removes any in-memory holder; an absent key is
     * ignored, and the appended record stays in the file.
     */
    public void delete(long aKey) throws IOException{
        int key = (int) (aKey - this.myStartKey);
        if(key < 0 || aKey > this.myEndKey){
            throw new IOException("Event Key outside of range for store");
        }
        if(this.myBitSet.get(key)){
            clearEntry(key << 1);
            this.myInMemoryEvents.remove(aKey);
        }

    }

    public fBaseEvent get(long aKey) throws IOException{
        return get(aKey,false,true);
    }

    public fBaseEvent get(long aKey, boolean purgeExpired) throws IOException{
        return  get(aKey, false, purgeExpired);
    }

    /**
     * inMemoryOnly returns null for keys held on disk; purgeExpired removes an expired entry,
     * notifies the listener and returns null.
     */
    public fBaseEvent get(long aKey, boolean inMemoryOnly, boolean purgeExpired) throws IOException{
        int key = (int) (aKey - this.myStartKey);
        if(key < 0 || aKey > this.myEndKey){
            throw new IOException("Event Key outside of range for store Key:" + aKey
                    + " StartKey:" + this.myStartKey + " EndKey:" + this.myEndKey );
        }

        // The range check comes first, so out-of-range keys still throw on a closed store.
        if(isClosed){
            return null;
        }
        fBaseEvent event = null;
        if(this.myBitSet.get(key)){
            key = (key << 1);
            this.myMappedBuffer.position(key);
            long offset = this.myMappedBuffer.get();
            if(inMemoryOnly){
                if(offset > 0){
                    return null;
                }
            }
            long eventTTL = this.myMappedBuffer.get();

            if(offset > 0){
                try{
                    if(purgeExpired && eventTTL != 0 && eventTTL < fTimer.currentTimeMillis()){
                        // The expired event is read back only when the listener wants it;
                        // otherwise the listener receives null.
                        if(this.myListener.hasInterest()){
                            this.myBufferedReader.seek(offset + 8);
                            event = this.myFactory.getEvent(this.myInputStream.readInt());
                            if(event != null){
                                event.readExternal(this.myInputStream);
                            }
                        }
                        this.myListener.purgingEvent(this, aKey, event);
                        clearEntry(key);
                        return null;
                    }
                    // skip the stored time, then read the event id and the event itself
                    this.myBufferedReader.seek(offset + 8);
                    event = this.myFactory.getEvent(this.myInputStream.readInt());
                    if(event != null){
                        event.readExternal(this.myInputStream);
                    }
                }catch(EOFException e){
                    // remove the reference to the offset do to an incomplete entry
                    this.myMappedBuffer.put(key, 0);
                    this.myMappedBuffer.put((key+1), 0);
                    fConstants.logger.log("MultiFileStore: "+this.myFileName+" attempted to lookup event with ID " +  aKey  + " however the event was corrupt, removed reference "+ offset +  " to event.");
                    return event;
                }
            }else if(offset < 0){
                try{
                    // The holder can be missing if storing it failed in add; the result is then
                    // null.
                    fMultiFileReliableEventHolder holder = this.myInMemoryEvents.find(aKey);
                    if(holder != null){
                        event = holder.getEvent();
                        if(purgeExpired && eventTTL != 0 && eventTTL < fTimer.currentTimeMillis()){
                            this.myListener.purgingEvent(this, aKey, event);
                            clearEntry(key);
                            this.myInMemoryEvents.remove(aKey);
                            event = null;
                        }

                    }
                }catch(Exception e){
                    fConstants.logger.warn(e);
                }
            }
        }
        return event;
    }

    public boolean contains(long aKey) throws IOException{
        int key = (int) (aKey - this.myStartKey);
        if(key < 0 || aKey > this.myEndKey){
            throw new IOException("Event Key outside of range for store");
        }
       return this.myBitSet.get(key);
    }

    /**
     * Nearest present key at or before key, or -1; e.g. start 1000 with bits 2 and 7 set, key 1005
     * gives 1002.
     */
    public long getPreviousKey(long key){
        long result = previousBit((int)(key - myStartKey));
        if(result != INDEX_OUT_OF_RANGE){
            return this.myStartKey + result;
        }
        return INDEX_OUT_OF_RANGE;
    }

    public long getFirstEID(){
        // On an empty store nextSetBit gives -1, so the result is start - 1.
        int eid = this.myBitSet.nextSetBit(0);
        return this.myStartKey + eid;
    }

    public long getLastEID(){
        long[] words = toLongArray();
        int i = words.length - 1;
        if(i < 0){
            return this.myStartKey;
        }
        // Walks down past zero words and stops at word 0 even when it is zero.
        while (words[i] == 0 && i > 0) {
            i--;
        }

        // Index of the word's highest set bit: for word 1 equal to 4, numberOfLeadingZeros is 61,
        // giving 64 + 3 - 1 = 66; an all-zero array yields -1 and so start - 1.
        long value = ((long)(i * BITS_PER_WORD) +
                ( BITS_PER_WORD - Long.numberOfLeadingZeros(words[i])) - 1);
        return this.myStartKey + value;
    }

    /**
     * Calls resetCache on each held in-memory event and returns how many there were; the events
     * stay in the store.
     */
    public int releaseStoreSpace(){
        int result = 0;

        for(int i=0;i<this.myInMemoryEvents.size();i++){
            fMultiFileReliableEventHolder holder = this.myInMemoryEvents.elementAt(i);
            if(holder.getEvent() != null){
                result++;
                holder.getEvent().resetCache();
            }
        }

        return result;
    }

    public long checkTTL(){
        long currentTime = fTimer.currentTimeMillis();
        // Scans only once the earliest expiry has passed, and resets it so the loop rebuilds it
        // from entries that have not expired.
        if(this.myEarliestTTL > 0 && this.myEarliestTTL < currentTime){
            this.myEarliestTTL = 0;
            int key = this.myBitSet.nextSetBit(0);
            while (key != -1) {
                int index = key << 1;
                long ttl = this.myMappedBuffer.get(index+1);
                if(ttl != 0 && ttl < currentTime){
                    // With an interested listener, get with purging reads the event, notifies the
                    // listener and clears the entry.
                    if(this.myListener.hasInterest()){
                        try{
                            get(this.myStartKey+key);
                        }catch(IOException e){
                        }
                    }else{
                        try{
                            // In-memory entries are purged through get, and disk entries notify
                            // with a null event; delete then clears whatever is left and does
                            // nothing if get already cleared the bit.
                            if(this.myMappedBuffer.get(index) < 0){
                                get(this.myStartKey+key,true);
                            }else{
                                this.myListener.purgingEvent(this, this.myStartKey+key, null);
                            }
                            delete(this.myStartKey+key);
                        }catch(IOException e){
                            fConstants.logger.error(e);
                        }
                    }
                }else{
                    updateStoreTTL(ttl);
                }
                key = this.myBitSet.nextSetBit(key+1);
            }
        }
        // The result is always 0.
        return 0;
    }

    void shrink() throws IOException {
        // Typically we would shrink the file here
        // we don't do it here as we want to retain the linkage
        // between the file offsets and the mapped file
    }

    long getEarliestTTL(){
        return this.myEarliestTTL;
    }

    public void sync() throws IOException{
        // Forces both descriptors, the random-access file and the append stream, to the device.
        this.myFile.getFD().sync();
        this.myFileOut.getFD().sync();
    }

    long getFileSize(){
        try {
            return this.myFile.length();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Save time from the holder for in-memory events, from the record's first 8 bytes for disk
     * events, otherwise 0; there is no range check here.
     */
    long getTimeStored(long aKey){
        int key = (int) (aKey - this.myStartKey);
        this.myMappedBuffer.position(key << 1);
        long offset = this.myMappedBuffer.get();
        if(offset < 0){
            fMultiFileReliableEventHolder holder = this.myInMemoryEvents.find(aKey);
            if(holder != null){
                return holder.getTime();
            }
        }else if(offset > 0){
            try{
                this.myBufferedReader.seek(offset);
                return this.myInputStream.readLong();
            }catch(IOException e){
                fConstants.logger.warn(e);
            }
        }
        return 0;
    }

    /**
     * 0 when aKey lies within [start, end], -1 when it is above the range, 1 when it is below.
     */
    public int compareTo(long aKey) {
        if (getStartKey() <= aKey) {
            if (aKey <= getEndKey()) {
                return 0;
            } else{
                return -1;
            }
        }
        return 1;
    }

    /**
     * Equality depends only on the key range, matching hashCode.
     */
    public boolean equals(Object aObj) {
        if (aObj instanceof fMultiFileStore) {
            fMultiFileStore otherFileStore = (fMultiFileStore) aObj;
            return otherFileStore.myStartKey == this.myStartKey && otherFileStore.myEndKey == this.myEndKey;
        }
        return false;
    }

    public int hashCode() {
        // Folds each key's two 32-bit halves together and combines the results with factor 31.
        return 31 * (int) (this.myStartKey ^ (this.myStartKey >>> 32)) + (int) (this.myEndKey ^ (this.myEndKey >>> 32));
    }

    public int compareTo(Long aKey) {
        if (aKey == null) {
            throw new NullPointerException("Key must not be null");
        }
        if (getStartKey() <= aKey) {
            if (aKey <= getEndKey()) {
                return 0;
            } else{
                return -1;
            }
        }
        return 1;
    }

    public String toString(){
        return this.myFileName + ", EventCount:"+this.myEventCount+", Earliest TTL:"+ this.myEarliestTTL;
    }

    private void clearEntry(int aIndex){
        // A zero offset marks the slot empty, and clearing bit aIndex/2 keeps the BitSet in step
        // with the index.
        this.myMappedBuffer.put(aIndex, 0);
        this.myMappedBuffer.put((aIndex+1), 0);
        this.myEventCount--;
        this.myBitSet.clear(aIndex >> 1);
    }

    private void updateStoreTTL(long aTTL){
        // 0 means no expiry and never lowers the earliest value.
        if(aTTL == 0){
            return;
        }
        if(this.myEarliestTTL == 0 || aTTL < this.myEarliestTTL){
            this.myEarliestTTL = aTTL;
        }
    }

    // returns the internal word array of the BitSet, read via reflection
    private long[] toLongArray() {
        try{
            // Returns the BitSet's live internal array held by the reflected field.
            return (long[]) wordField.get(this.myBitSet);
        }catch(IllegalAccessException e){
            fConstants.logger.warn(e);
        }
        // Fallback when access is refused; callers then see no set bits.
        return new long[0];
    }

    /**
     * Given a bit index return unit index containing it.
     */
    private int wordIndex(int bitIndex) {
        return bitIndex >> ADDRESS_BITS_PER_WORD;
    }

    /**
     * Returns the index of the last set bit at or before the specified index.
     * Returns -1 if there is no such bit or if a negative bit index was specified.
     */
    private int previousBit(int bitIndex){
        if(bitIndex < 0){
            return INDEX_OUT_OF_RANGE;
        }
        long[] words =toLongArray();

        int u = wordIndex(bitIndex);
        // Beyond the array every bit is clear, so the highest set bit, length()-1, is the answer,
        // or -1 if there is none.
        if ( u >= words.length )
            return this.myBitSet.length() - 1;

        // Java uses only the low 6 bits of a long shift, so -(bitIndex+1) acts as 63 - bitIndex%64
        // and keeps bits 0..bitIndex%64; e.g. bitIndex 5 shifts by 58, keeping the low 6 bits.
        long word = words[u] & (WORD_MASK >>> -(bitIndex+1));

        while ( true ){
            if ( word != 0 )
                return (u+1) * BITS_PER_WORD -1 - Long.numberOfLeadingZeros(word);
            if ( u-- == 0 )
                return -1;

            word = words[u];
        }
    }
}
