package com.zalvavio.foundation.persist.bitset;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A fLongOrderedQueue held in memory only: its blocks are heap buffers and its metadata records
 * are kept per value. Like the file based queue, a record stays with its value's slot until the
 * block is freed, and a value in a held block with no record stored reads as a new record.
 */
public class fVolatileLongOrderedQueue extends fLongOrderedQueue
{
	private final fMetaData metaData;
	private final HashMap<Long, fMetaData> myRecords = new HashMap<Long, fMetaData>();

	/**
	 * @param bitsize the number of values in a block
	 * @param metaData the kind of metadata record kept per value
	 */
	public fVolatileLongOrderedQueue(int bitsize, fMetaData metaData)
	{
		super(bitsize);
		this.metaData = metaData;
	}

	protected fMappedBitSet create(long startOffset)
	{
		long tStart = (startOffset / bitsPerBlock) * bitsPerBlock;
		fMappedBitSet tBits = unUsedMappedBitSets.poll();
		if (tBits == null)
		{
			tBits = new fMappedBitSet(tStart, 0, ByteBuffer.allocate(bufferSize));
		}
		else
		{
			tBits.setStartOffset(tStart);
		}
		return tBits;
	}

	/**
	 * Drops the records of the block's values before it is freed.
	 */
	protected void emptyBitSet(fMappedBitSet bitset)
	{
		dropRecords(bitset.getStartOffset());
		super.emptyBitSet(bitset);
	}

	public synchronized void clear()
	{
		myRecords.clear();
		super.clear();
	}

	private void dropRecords(long aStart)
	{
		Iterator<Long> tKeys = myRecords.keySet().iterator();
		while (tKeys.hasNext())
		{
			long tKey = tKeys.next();
			if (tKey >= aStart && tKey < aStart + bitsPerBlock)
			{
				tKeys.remove();
			}
		}
	}

	public void releaseBuffer(fMappedBitSet mappedBitSet)
	{
	}

	public void delete()
	{
	}

	private void checkMetaData()
	{
		if (metaData == null || metaData.size() == 0)
		{
			throw new Error("No Meta Data defined");
		}
	}

	public synchronized fMetaData getMetaData(long key)
	{
		checkMetaData();
		if (findBitSet(key, false) == null)
		{
			return null;
		}
		fMetaData tRecord = myRecords.get(key);
		return (tRecord != null) ? copy(tRecord) : metaData.instance();
	}

	public synchronized void putMetaData(long key, fMetaData md)
	{
		checkMetaData();
		if (findBitSet(key, false) != null)
		{
			myRecords.put(key, copy(md));
		}
	}

	/**
	 * Records are stored and handed out as copies, so a caller changing a record it was given
	 * changes nothing held here until it puts the record back, as with the file based queue.
	 */
	private fMetaData copy(fMetaData aRecord)
	{
		try
		{
			ByteBuffer tData = ByteBuffer.allocate(metaData.size());
			aRecord.save(tData);
			tData.rewind();
			fMetaData tCopy = metaData.instance();
			tCopy.load(tData);
			return tCopy;
		}
		catch (IOException e)
		{
			Error tError = new Error("Volatile BitSet: Unable to copy meta data");
			tError.initCause(e);
			throw tError;
		}
	}

	/**
	 * Writes the records of the block as one byte array of a record per value, as the file based
	 * queue holds them.
	 */
	public void writeMetaData(fEventOutputStream out, fMappedBitSet bs) throws IOException
	{
		int tSize = (metaData == null) ? 0 : metaData.size();
		ByteBuffer tData = ByteBuffer.allocate(tSize * bitsPerBlock);
		if (tSize > 0)
		{
			long tStart = bs.getStartOffset();
			for (int i = 0; i < bitsPerBlock; i++)
			{
				fMetaData tRecord = myRecords.get(tStart + i);
				if (tRecord != null)
				{
					tData.position(i * tSize);
					tRecord.save(tData);
				}
			}
		}
		out.writeByteArray(tData.array());
	}

	public void readMetaData(fEventInputStream in, fMappedBitSet bs) throws IOException, ClassNotFoundException
	{
		byte[] tBytes = in.readByteArray();
		int tSize = (metaData == null) ? 0 : metaData.size();
		if (tSize == 0)
		{
			return;
		}
		ByteBuffer tData = ByteBuffer.wrap(tBytes);
		long tStart = bs.getStartOffset();
		for (int i = bs.nextSetBit(0); i >= 0 && (i + 1) * tSize <= tBytes.length; i = bs.nextSetBit(i + 1))
		{
			tData.position(i * tSize);
			fMetaData tRecord = metaData.instance();
			tRecord.load(tData);
			myRecords.put(tStart + i, tRecord);
		}
	}
}
