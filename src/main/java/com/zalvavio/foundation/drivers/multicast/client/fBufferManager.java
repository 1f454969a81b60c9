package com.zalvavio.foundation.drivers.multicast.client;

import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.drivers.multicast.fBuffer;
import com.zalvavio.foundation.drivers.multicast.fMulticastConstants;

import java.util.BitSet;
import java.util.TreeMap;

/**
 * Puts the packets of a stream back in order. Packets are passed to the stream handler strictly by
 * id, starting at the id the server says comes next; later packets wait until the gap before them
 * is filled, and earlier or repeated ones are dropped.
 */
public class fBufferManager
{
	private final fBufferStreamHandler myHandler;
	private final fBufferSynchronisation mySync;
	private final int myMaxHeld;
	private final TreeMap<Long, fBuffer> myHeld = new TreeMap<Long, fBuffer>();
	/** The next id to pass on, -1 until the server names it */
	private long myExpectedId = -1;
	/** The highest id known to have been sent, from packets or keep alives */
	private long myHighestId = -1;
	private boolean isInSync = false;
	private int myReceived;
	private int myDuplicates;
	private int myMissed;
	private long myBytes;

	/**
	 * @param aMaxHeld how many out of order packets may wait before the stream is overrun
	 */
	public fBufferManager(fBufferStreamHandler aHandler, fBufferSynchronisation aSync, int aMaxHeld)
	{
		myHandler = aHandler;
		mySync = aSync;
		myMaxHeld = Math.max(aMaxHeld, 16);
	}

	public fBufferManager(fBufferStreamHandler aHandler, fBufferSynchronisation aSync, fMulticastConfig aConfig)
	{
		this(aHandler, aSync, aConfig.getMaxOutstandingPackets() * 4);
	}

	/**
	 * Sets the id of the first packet to pass on; waiting packets before it are dropped.
	 */
	public synchronized void setExpectedId(long anId)
	{
		myExpectedId = anId;
		myHeld.headMap(anId).clear();
		if (myHighestId < anId - 1)
			myHighestId = anId - 1;
		deliver();
	}

	public void push(fBuffer aBuffer)
	{
		boolean overrun = false;
		synchronized (this)
		{
			long id = aBuffer.getId();
			if (id > myHighestId)
				myHighestId = id;
			if ((myExpectedId >= 0 && id < myExpectedId) || myHeld.containsKey(id))
			{
				myDuplicates++;
				return;
			}
			myReceived++;
			if (aBuffer.getData() != null)
				myBytes += aBuffer.getData().length;
			myHeld.put(id, aBuffer);
			if (myExpectedId >= 0)
				deliver();
			overrun = myHeld.size() > myMaxHeld;
		}
		if (overrun)
		{
			fMulticastConstants.log("Receive buffer overrun, " + myHeld.size() + " packets waiting");
			myHandler.bufferOverRun();
		}
	}

	/**
	 * A keep alive names the last id sent, so missing packets at the end show.
	 */
	public synchronized void keepAlive(long aLastId)
	{
		if (aLastId > myHighestId)
			myHighestId = aLastId;
	}

	private void deliver()
	{
		boolean delivered = false;
		while (!myHeld.isEmpty() && myHeld.firstKey() == myExpectedId)
		{
			myHandler.push(myHeld.remove(myHeld.firstKey()));
			myExpectedId++;
			delivered = true;
		}
		// In sync once a packet has been passed on with no gap left behind it
		if (!isInSync && delivered && !isMissingPacket())
		{
			isInSync = true;
			mySync.buffersInSync();
		}
	}

	public synchronized long getExpectedId()
	{
		return myExpectedId;
	}

	public synchronized int getQueueSize()
	{
		return myHeld.size();
	}

	public synchronized boolean isMissingPacket()
	{
		return myExpectedId >= 0 && myHighestId >= myExpectedId;
	}

	/**
	 * @return the id of the first missing packet, or -1 when none is missing
	 */
	public synchronized long getMissingOffset()
	{
		return isMissingPacket() ? myExpectedId : -1;
	}

	/**
	 * @return bit i set when packet getMissingOffset() + i is missing, or null when none is
	 */
	public synchronized BitSet getMissing()
	{
		if (!isMissingPacket())
			return null;
		BitSet map = new BitSet();
		for (long id = myExpectedId; id <= myHighestId; id++)
		{
			if (!myHeld.containsKey(id))
				map.set((int) (id - myExpectedId));
		}
		myMissed = Math.max(myMissed, map.cardinality());
		return map;
	}

	public synchronized int getReceived()
	{
		return myReceived;
	}

	public synchronized int getDuplicates()
	{
		return myDuplicates;
	}

	public synchronized int getMissed()
	{
		return myMissed;
	}

	public synchronized long getBytesReceived()
	{
		return myBytes;
	}

	public synchronized void close()
	{
		myHeld.clear();
	}
}
