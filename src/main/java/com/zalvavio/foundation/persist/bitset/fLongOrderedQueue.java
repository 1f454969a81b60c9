package com.zalvavio.foundation.persist.bitset;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * An ordered set of long values (event ids) used as a queue: poll and peek give the lowest value.
 * Values are kept as bits in blocks (fMappedBitSet) of bitsPerBlock values each, a block starting
 * at a multiple of bitsPerBlock; a block is only held while it has a value set. Subclasses say
 * where the blocks live (memory or a file) and keep a metadata record per value.
 */
public abstract class fLongOrderedQueue implements Iterable<Long>
{
	/** Value returned by poll, peek, last and nextFrom when there is no value */
	public static final long NO_VALUE = -1;

	/** Orders blocks by their start offset */
	protected static final Comparator<fMappedBitSet> sComparator = new BitSetComparator();

	/** Number of values in a block */
	protected int bitsPerBlock;
	/** Number of bytes of a block */
	protected int bufferSize;
	/** Number of values held */
	protected long bitCount;
	/** The blocks holding values, in start order */
	protected final List<fMappedBitSet> mappedBitSets = new ArrayList<fMappedBitSet>();
	/** Blocks holding no value, ready to be used again */
	protected final Queue<fMappedBitSet> unUsedMappedBitSets = new LinkedList<fMappedBitSet>();

	/**
	 * @param bitsize the number of values in a block
	 */
	protected fLongOrderedQueue(int bitsize)
	{
		bitsPerBlock = bitsize;
		bufferSize = bitsize / 8;
		bitCount = 0;
	}

	/**
	 * Create (or take from the free blocks) a block for the given value
	 * @param startOffset a value the block is to hold; the block starts at the multiple of
	 *            bitsPerBlock at or below it
	 * @return the block, with no bit set
	 */
	protected abstract fMappedBitSet create(long startOffset);

	/**
	 * Release the buffer of a block that is no longer used
	 */
	public abstract void releaseBuffer(fMappedBitSet mappedBitSet);

	/**
	 * Write the metadata records of a block, for writeExternal
	 */
	public abstract void writeMetaData(fEventOutputStream out, fMappedBitSet bs) throws IOException;

	/**
	 * Read the metadata records of a block, for readExternal
	 */
	public abstract void readMetaData(fEventInputStream in, fMappedBitSet bs) throws IOException, ClassNotFoundException;

	/**
	 * @return the metadata record of a value, or null when no block covers it
	 */
	public abstract fMetaData getMetaData(long key);

	/**
	 * Store the metadata record of a value held
	 */
	public abstract void putMetaData(long key, fMetaData md);

	/**
	 * Remove whatever stores the queue
	 */
	public abstract void delete();

	// ---------------------------------------------------------------- blocks

	/**
	 * A block that has just lost its last value has been taken out of mappedBitSets; by default
	 * it joins the free blocks.
	 */
	protected void emptyBitSet(fMappedBitSet bitset)
	{
		bitset.setStartOffset(-1L);
		unUsedMappedBitSets.offer(bitset);
	}

	/**
	 * A subclass may put a block back at the end of mappedBitSets; it is moved to its place in
	 * start order here.
	 */
	private void checkOrder()
	{
		int tSize = mappedBitSets.size();
		if (tSize > 1 && mappedBitSets.get(tSize - 1).getStartOffset() < mappedBitSets.get(tSize - 2).getStartOffset())
		{
			fMappedBitSet tLast = mappedBitSets.remove(tSize - 1);
			mappedBitSets.add(insertPoint(tLast.getStartOffset()), tLast);
		}
	}

	/**
	 * @return the index of the block covering the value, or -(insertion point) - 1 if none
	 */
	private int search(long aValue)
	{
		checkOrder();
		int tLow = 0;
		int tHigh = mappedBitSets.size() - 1;
		while (tLow <= tHigh)
		{
			int tMid = (tLow + tHigh) >>> 1;
			long tStart = mappedBitSets.get(tMid).getStartOffset();
			if (aValue < tStart)
			{
				tHigh = tMid - 1;
			}
			else if (aValue >= tStart + bitsPerBlock)
			{
				tLow = tMid + 1;
			}
			else
			{
				return tMid;
			}
		}
		return -(tLow + 1);
	}

	private int insertPoint(long aStart)
	{
		int tIndex = 0;
		while (tIndex < mappedBitSets.size() && mappedBitSets.get(tIndex).getStartOffset() < aStart)
		{
			tIndex++;
		}
		return tIndex;
	}

	/**
	 * Find the block covering a value
	 * @param aStartOffset the value
	 * @param aCreate create the block if there is none
	 * @return the block, or null if there is none and aCreate is false
	 */
	fMappedBitSet findBitSet(Long aStartOffset, boolean aCreate)
	{
		long tValue = aStartOffset.longValue();
		int tIndex = search(tValue);
		if (tIndex >= 0)
		{
			return mappedBitSets.get(tIndex);
		}
		if (!aCreate)
		{
			return null;
		}
		fMappedBitSet tNew = create(tValue);
		mappedBitSets.add(-(tIndex + 1), tNew);
		return tNew;
	}

	// ---------------------------------------------------------------- values

	/**
	 * Add a value
	 * @return true if the value was not held before
	 */
	public synchronized boolean offer(long aValue)
	{
		if (aValue < 0)
		{
			return false;
		}
		fMappedBitSet tBits = findBitSet(aValue, true);
		if (tBits.set((int) (aValue - tBits.getStartOffset())))
		{
			bitCount++;
			return true;
		}
		return false;
	}

	/**
	 * Add a value, the same as offer
	 */
	public boolean add(long aValue)
	{
		return offer(aValue);
	}

	/**
	 * Remove a value
	 * @return true if the value was held
	 */
	public synchronized boolean clear(long aValue)
	{
		int tIndex = search(aValue);
		if (tIndex < 0)
		{
			return false;
		}
		fMappedBitSet tBits = mappedBitSets.get(tIndex);
		if (!tBits.clear((int) (aValue - tBits.getStartOffset())))
		{
			return false;
		}
		bitCount--;
		if (tBits.isEmpty())
		{
			mappedBitSets.remove(tIndex);
			emptyBitSet(tBits);
		}
		return true;
	}

	/**
	 * Remove a value, the same as clear(long)
	 */
	public boolean remove(long aValue)
	{
		return clear(aValue);
	}

	public synchronized boolean contains(long aValue)
	{
		int tIndex = search(aValue);
		if (tIndex < 0)
		{
			return false;
		}
		fMappedBitSet tBits = mappedBitSets.get(tIndex);
		return tBits.get((int) (aValue - tBits.getStartOffset()));
	}

	/**
	 * @return the lowest value, or NO_VALUE if empty
	 */
	public synchronized long peek()
	{
		checkOrder();
		for (fMappedBitSet tBits : mappedBitSets)
		{
			int tBit = tBits.nextSetBit(0);
			if (tBit >= 0)
			{
				return tBits.getStartOffset() + tBit;
			}
		}
		return NO_VALUE;
	}

	/**
	 * Remove and return the lowest value
	 * @return the value, or NO_VALUE if empty
	 */
	public synchronized long poll()
	{
		long tValue = peek();
		if (tValue != NO_VALUE)
		{
			clear(tValue);
		}
		return tValue;
	}

	/**
	 * @return the highest value, or NO_VALUE if empty
	 */
	public synchronized long last()
	{
		checkOrder();
		for (int tIndex = mappedBitSets.size() - 1; tIndex >= 0; tIndex--)
		{
			fMappedBitSet tBits = mappedBitSets.get(tIndex);
			int tBit = tBits.lastSetBit();
			if (tBit >= 0)
			{
				return tBits.getStartOffset() + tBit;
			}
		}
		return NO_VALUE;
	}

	/**
	 * @return the lowest value above aValue, or NO_VALUE if none
	 */
	public synchronized long nextFrom(long aValue)
	{
		long tFrom = aValue + 1;
		int tIndex = search(tFrom);
		if (tIndex < 0)
		{
			tIndex = -(tIndex + 1);
		}
		for (; tIndex < mappedBitSets.size(); tIndex++)
		{
			fMappedBitSet tBits = mappedBitSets.get(tIndex);
			int tBit = tBits.nextSetBit((int) Math.max(0, tFrom - tBits.getStartOffset()));
			if (tBit >= 0)
			{
				return tBits.getStartOffset() + tBit;
			}
		}
		return NO_VALUE;
	}

	public int size()
	{
		return (int) bitCount;
	}

	public boolean isEmpty()
	{
		return bitCount == 0;
	}

	/**
	 * Count the values held again
	 * @return the number of values
	 */
	public synchronized long calcSize()
	{
		long tCount = 0;
		for (fMappedBitSet tBits : mappedBitSets)
		{
			tCount += tBits.cardinality();
		}
		bitCount = tCount;
		return tCount;
	}

	/**
	 * Remove every value; the blocks become free blocks.
	 */
	public synchronized void clear()
	{
		for (fMappedBitSet tBits : mappedBitSets)
		{
			tBits.reset();
			tBits.setStartOffset(-1L);
			unUsedMappedBitSets.offer(tBits);
		}
		mappedBitSets.clear();
		bitCount = 0;
	}

	/**
	 * Release the buffers of the blocks holding values.
	 */
	public synchronized void close() throws IOException
	{
		for (fMappedBitSet tBits : mappedBitSets)
		{
			tBits.close();
			releaseBuffer(tBits);
		}
		mappedBitSets.clear();
	}

	/**
	 * Iterates the values in ascending order; remove takes the last value returned out of the
	 * queue.
	 */
	public Iterator<Long> iterator()
	{
		return new Iterator<Long>()
		{
			private long myNext = peek();
			private long myLast = NO_VALUE;

			public boolean hasNext()
			{
				return myNext != NO_VALUE;
			}

			public Long next()
			{
				if (myNext == NO_VALUE)
				{
					throw new NoSuchElementException();
				}
				myLast = myNext;
				myNext = nextFrom(myNext);
				return myLast;
			}

			public void remove()
			{
				if (myLast == NO_VALUE)
				{
					throw new IllegalStateException();
				}
				clear(myLast);
				myLast = NO_VALUE;
			}
		};
	}

	/**
	 * Writes the number of blocks, then for each block its start, its bits and its metadata.
	 */
	public synchronized void writeExternal(fEventOutputStream aOut) throws IOException
	{
		checkOrder();
		aOut.writeInt(mappedBitSets.size());
		byte[] tBytes = new byte[bufferSize];
		for (fMappedBitSet tBits : mappedBitSets)
		{
			aOut.writeLong(tBits.getStartOffset());
			tBits.getBytes(tBytes);
			aOut.writeByteArray(tBytes);
			writeMetaData(aOut, tBits);
		}
	}

	/**
	 * Replaces the values with those written by writeExternal.
	 */
	public synchronized void readExternal(fEventInputStream aIn) throws IOException
	{
		clear();
		try
		{
			int tBlocks = aIn.readInt();
			for (int i = 0; i < tBlocks; i++)
			{
				long tStart = aIn.readLong();
				byte[] tBytes = aIn.readByteArray();
				fMappedBitSet tBits = findBitSet(tStart, true);
				tBits.setBytes(tBytes);
				readMetaData(aIn, tBits);
			}
		}
		catch (ClassNotFoundException e)
		{
			throw new IOException(e.getMessage());
		}
		// Blocks read with no bit set are released again.
		for (int i = mappedBitSets.size() - 1; i >= 0; i--)
		{
			fMappedBitSet tBits = mappedBitSets.get(i);
			if (tBits.isEmpty())
			{
				mappedBitSets.remove(i);
				emptyBitSet(tBits);
			}
		}
		calcSize();
	}

	public synchronized String toString()
	{
		StringBuilder tOut = new StringBuilder("[");
		Iterator<Long> tIter = iterator();
		while (tIter.hasNext())
		{
			tOut.append(tIter.next());
			if (tIter.hasNext())
			{
				tOut.append(", ");
			}
		}
		return tOut.append("]").toString();
	}

	private static final class BitSetComparator implements Comparator<fMappedBitSet>, Serializable
	{
		private static final long serialVersionUID = 1L;

		public int compare(fMappedBitSet aFirst, fMappedBitSet aSecond)
		{
			return Long.compare(aFirst.getStartOffset(), aSecond.getStartOffset());
		}
	}
}
