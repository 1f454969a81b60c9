/*
 * Persists events whose keys fall in the fixed range startKey..endKey in a single file. The file
 * starts with a memory-mapped index of two longs per key: the event's file offset and the time it
 * was stored. Persistent events are appended after the index; other events are kept only in an
 * in-memory sorted vector and marked with -1. A BitSet mirrors which keys are occupied and backs
 * the key lookups. Entries older than the ttl are purged on read or by checkTTL, and the listener
 * is told of each purge before the slot is cleared.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fEventDataInput;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.system.memory.Constants;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.LongBuffer;
import java.nio.MappedByteBuffer;
import java.util.BitSet;

public class fMultiFileStore implements Comparable<Long>
{

	/**
	 * Reads the BitSet's internal word array by reflection, so that toLongArray can skip making a
	 * copy.
	 */
	protected static final Field wordField;
	static {
		Field f = null;
		try {
            f = BitSet.class.getDeclaredField("words");
			f.setAccessible(true);
        } catch (NoSuchFieldException | RuntimeException e) {
            // From Java 9 on, java.util is not open to this module unless the JVM is started
            // with --add-opens, and the field is then left null.
            Constants.debugMsg(e);
        }
        wordField = f;
	}
	private final long startKey;
	private final long endKey;
	private final long ttl;
	private final String myFileName;
	private final boolean myDiskOnly;
	private final fBaseEventFactory myFactory;
	private final fMultiFileStoreDeleteListener listener;
	private final BitSet myBitSet;
	private final SortedVector myInMemoryEvents;
	private final RandomAccessFile myFile;
	private final fEventOutputStream myFileOut;
	private final FileOutputStream FileOut;
	private final fEventDataInput myInputStream;
	private final MappedByteBuffer myMap;
	private long myEventCount = 0;
	private boolean isClosed = false;
	private final LongBuffer myMappedBuffer;
	/**
	 * Bytes per index slot: one long for the location plus one long for the timestamp.
	 */
	private static int sEventHeaderSize = 16;

	@SuppressWarnings("null")
	public fMultiFileStore(long startEid, long endEid, String fullPath, fBaseEventFactory factory, long ttl, fMultiFileStoreDeleteListener listener) throws IOException
	{
		this(startEid, endEid, fullPath, factory, ttl, listener, false);
	}

	/**
	 * @param diskOnly when true every event is written to the file, persistent or not
	 */
	public fMultiFileStore(long startEid, long endEid, String fullPath, fBaseEventFactory factory, long ttl, fMultiFileStoreDeleteListener listener, boolean diskOnly) throws IOException
	{
		super();
		this.myDiskOnly = diskOnly;
		this.startKey = startEid;
		this.endKey = endEid;
		this.ttl = ttl;
		this.myFactory = factory;
		this.myFileName = fullPath;
		this.listener = listener;
		// Both sizes come from the key range cast to int, so a range of 1000 keys gives a BitSet
		// of 1000 bits and a vector sized for 100 entries.
		this.myInMemoryEvents = new SortedVector((int)(endEid-startEid+1)/10);
		this.myBitSet = new BitSet((int)(endEid-startEid+1));
		File file = new File(fullPath);
		boolean fileExisted = true;
		myFile = fFile.openRandomAccessFile(file, "rw");
		long rangeSize = endEid - startEid + 1;
		long neededFileLength = rangeSize * sEventHeaderSize;
		// A file shorter than the index is treated as new and grown to fit; a range of 1000 keys
		// needs 16000 bytes.
		if (myFile.length() < neededFileLength) {
			myFile.setLength(neededFileLength);
			fileExisted = false;
		}
		myMap = fEventManager.map(myFile, (int)rangeSize * sEventHeaderSize);
		myMappedBuffer = myMap.asLongBuffer();
		if (!fileExisted) {
			// Fresh slots get location 0 (empty) and timestamp 1.
			for (int i = 0; i < rangeSize; i++) {
				myMappedBuffer.put(0);
				myMappedBuffer.put(1);
			}
		} else {
			// On reopen, positive locations count as stored events. Slots holding -1 pointed at
			// in-memory events that did not survive, so they are reset to empty.
			for (int i = 0; i < rangeSize; i++) {
				long addr = myMappedBuffer.get();
				if (addr > 0) {
					myEventCount++;
					myBitSet.set(i);
				} else if (addr < 0) {
					myMappedBuffer.put(i*2, 0);
				}
				// Skips the timestamp so the relative reads stay on slot boundaries.
				myMappedBuffer.get();
			}
		}
		// The stream is opened in append mode, so every write lands after the index and after
		// earlier events.
		FileOut = fFile.openFileOutputStream(file,true);
		BufferedOutputStream buffOut = new BufferedOutputStream(FileOut);
		myFileOut = new fEventOutputStream(buffOut,factory,false);
		myInputStream = new fEventDataInput(myFile);
	}

	public void close() throws IOException
	{
		if(!isClosed)
		{
			// The mapping is released before the file it maps is closed; isClosed turns later
			// calls into no-ops.
			fEventManager.unmap(myFile, myMap);
			isClosed = true;
			myInputStream.close();
			myFile.close();
			myFileOut.close();
		}
	}

	public void delete() throws IOException
	{
		close();
		fFile.delete(new File(myFileName));
	}

	public long getEventCount()
	{
		return myEventCount;
	}

	public long getStartKey()
	{
		return startKey;
	}

	public long getEndKey()
	{
		return endKey;
	}
	
	public long getFileSize()
	{
		try
		{
			return myFile.length();
		}
		catch (IOException e)
		{		
			return 0;
		}
	}
	
	public long getNextKey(long currentKey) {
		int nextSetBit = myBitSet.nextSetBit((int)(currentKey - startKey));
		// Returns the first occupied key at or after currentKey, or endKey when no occupied key
		// follows.
		if (nextSetBit < 0) return endKey;
		return nextSetBit + startKey;
	}

	public void add(fBaseEvent evt) throws IOException
	{
		int eventkey = (int)(evt.getKey() - startKey);
		if (eventkey < 0 || evt.getKey() > endKey) {
			throw new IOException("Event Key outside of range for store");
		}
		myBitSet.set(eventkey);
		int index = eventkey * 2;
		if (myDiskOnly || evt.isPersistant()) {
			// The event will start at the current end of the file because the output stream
			// appends. Flushing afterwards keeps the file length and later reads in step with it.
			long eventLoc = myFile.length();
			myMappedBuffer.put(index, eventLoc);
			myMappedBuffer.put(index+1, System.currentTimeMillis());
			try
			{
				// Record layout is the event id as an int, then the event's own serialized form,
				// which get reads back through the factory.
				myFileOut.writeInt(evt.getId());
				evt.writeExternal(myFileOut);
				myFileOut.flush();
			}
			catch (IOException e)
			{
				// A failed write empties the slot location and the bit again, so the key does not
				// point at partial data.
				myMappedBuffer.put(index, 0);
				myBitSet.clear(eventkey);
				throw e;
			}
		} else {
			// Add to the in memory map and flag as not persistent
			try
			{
				myInMemoryEvents.add(new ReliableEventHolder(evt));
			}
			catch (Exception e)
			{
				fLogger.println(e);
			}
			// A location of -1 tells get to look in the in-memory vector instead of the file.
			myMappedBuffer.put(index, -1);
			myMappedBuffer.put(index + 1, System.currentTimeMillis());
		}
		myEventCount++;
	}
	
	public void delete(long key) throws IOException {
		int eventkey = (int)(key - startKey);
		if (eventkey < 0 || key > endKey) {
			throw new IOException("Event Key outside of range for store");
		}
		if (myBitSet.get(eventkey)) {
			myBitSet.clear(eventkey);
			int index = eventkey * 2;
			// Only the mapped slot and the bit are cleared; the bytes already appended stay in the
			// file.
			myMappedBuffer.get(index);
			myMappedBuffer.position(index);
			myMappedBuffer.put(index, 0);
			myEventCount--;
			myInMemoryEvents.remove(key);
		}
	}
	
	public fBaseEvent get(long key) throws IOException {
		fBaseEvent myEvent = null;
		int eventkey = (int)(key - startKey);
		if (eventkey < 0 || key > endKey) {
			throw new IOException("Event Key outside of range for store");
		}
		if (myBitSet.get(eventkey)) {
			// The slot index is twice the key offset, so key startKey+3 uses longs 6 and 7. The
			// relative gets that follow read the location first, then the timestamp.
			int index = eventkey << 1;
			myMappedBuffer.position(index);
			long eventLoc = myMappedBuffer.get();
			if (eventLoc > 0) {
				if (ttl > 0) {
					long time = myMappedBuffer.get();
					// An entry stored at time t expires once t + ttl is earlier than now.
					if (time + ttl < fTimer.currentTimeMillis()) {
						// Blow it away
						listener.purgingEvent(this, key);
						myMappedBuffer.put(index, 0);
						myMappedBuffer.put(index + 1, 0);
						myEventCount--;
						myBitSet.clear(index >> 1);
						return null;
					}
				}
				myFile.seek(eventLoc);
				// myEvent stays null, and null is returned, when the factory knows no event for
				// the stored id.
				myEvent = myFactory.getEvent(myInputStream.readInt());
				if (myEvent != null)
				{
					try
					{
						myEvent.readExternal(myInputStream);
					}
					catch (ClassNotFoundException e)
					{
						throw new IOException(e.getMessage());
					}
				}
			} else if (eventLoc < 0) {
				// Try to get from the inMemory Hash
				try
				{
					ReliableEventHolder held = (ReliableEventHolder)myInMemoryEvents.find(key);
					if (held != null) {
						return held.getEvent();
					}
				}
				catch (Exception e)
				{
					fLogger.println(e);
				}
			}
		}
		return myEvent;
	}
	
	public boolean contains(long key) throws IOException{
		int eventkey = (int)(key - startKey);
		if (eventkey < 0 || key > endKey) {
			throw new IOException("Event Key outside of range for store");
		}
		return myBitSet.get(eventkey);
	}

	public long getFirstEID() {
		// nextSetBit gives -1 on an empty set, so in that case the result is startKey - 1.
		return startKey + myBitSet.nextSetBit(0);
	}

	public long getLastEID() {
		long[] words = toLongArray();
		int last = words.length - 1;
		if (last < 0) return startKey;
		// The reflected array may end in zero words, so the loop scans down to the highest
		// non-zero word.
		while (words[last] == 0 && last > 0) {
			last--;
		}
		long base = 64 * last;
		if (last < 0) return startKey;
		// Finds the highest set bit in that word: last = 1 with word 0b100 gives 64 + (64 - 61) -
		// 1 = 66. If word 0 is also zero, the result is startKey - 1.
		long eidOffset = base + (64 - Long.numberOfLeadingZeros(words[last])) - 1;
		return startKey + eidOffset;
	}

	/**
	 * Uses the ttl passed in rather than the store's own, compares it against system time, and
	 * walks only occupied keys. It always returns 0.
	 */
	public long checkTTL(long ttl) {
		int key = 0;
		int index = myBitSet.nextSetBit(key);
		long now = System.currentTimeMillis();
		while (index != -1) {
			// Each slot holds the event location followed by its timestamp
			long time = myMappedBuffer.get((index << 1) + 1);
			if (time + ttl < now) {
				listener.purgingEvent(this, startKey + index);
				myMappedBuffer.put(index << 1, 0);
				myMappedBuffer.put((index << 1) + 1, 0);
				myBitSet.clear(index);
				myEventCount--;
			}
			index = myBitSet.nextSetBit(index + 1);
		}
		return 0;
	}
	
	/**
	 * The reflected array is the BitSet's live storage; without the field, a trimmed copy is
	 * returned instead.
	 */
	public long[] toLongArray() {		
		if (wordField == null) {
			return myBitSet.toLongArray();
		}
		try {
			return (long[])wordField.get(myBitSet);
		} catch (IllegalAccessException e) {
			fLogger.println(e);
		}
		return new long[0];
	}

	public void sync() throws IOException {
		// Forces both descriptors to the device: the random-access one used for reads and index
		// growth, and the append stream.
		myFile.getFD().sync();
		FileOut.getFD().sync();
	}

    /**
     * Orders the store against a key: 0 when eid lies in startKey..endKey, -1 when it is above
     * endKey, and 1 when it is below startKey. This lets a sorted list of stores be searched by
     * key.
     */
    public int compareTo(long eid)
    {			
		if (getStartKey() <= eid)
		{
			if (eid <= getEndKey()) return 0;
			return -1;
		}
		return 1;
    }
    
    public int compareTo(Long eid)
    {			
		if (getStartKey() <= eid)
		{
			if (eid <= getEndKey()) return 0;
			return -1;
		}
		return 1;
    }
    
    /**
     * Wraps an in-memory event so the sorted vector can order it and find it by its key.
     */
    public static final class ReliableEventHolder implements SortedObject {
    	
    	private final fBaseEvent anEvent;
    	
    	public ReliableEventHolder(fBaseEvent anEvent) 
    	{
    		this.anEvent = anEvent; 		
    	}
    	
    	public fBaseEvent getEvent()
    	{
    		return anEvent;
    	}
    	
		public long getKey()
		{
			return anEvent.getKey();
		}
		
		public boolean equals(long key)
		{
			return (getKey() == key);
		}

		public boolean lessThan(long key)
		{
			return (getKey() < key);
		}

		@Override
		@SuppressFBWarnings("EQ_UNUSUAL")
		public boolean equals(Object o)
		{
			long diff = compare(o);
			return (diff == 0);
		}

		public boolean lessThan(Object o)
		{
			long diff = compare(o);
			return (diff < 0);
		}

		/**
		 * Returns the key difference against another holder or a Long; any other object compares
		 * as less.
		 */
		private long compare(Object o)
		{
			if (o instanceof ReliableEventHolder)
			{
				return (getKey() - ((ReliableEventHolder)o).getKey());
			}
			if (o instanceof Long)
			{
				return (getKey() - (((Long) o).longValue()));
			}
			return -1;
		}
		
		@Override
		public int hashCode() {
			// hashCode and equals both depend only on the key.
			return (int)getKey();
		}
    }
}
