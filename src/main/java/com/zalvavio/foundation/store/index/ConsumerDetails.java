/*
 * Bundles one consumer's queue of pending event keys with its connection status and window size,
 * and turns each successful ack or rollback into a status update.
 */
package com.zalvavio.foundation.store.index;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.persist.bitset.fLongOrderedQueue;
import com.zalvavio.foundation.persist.bitset.fVolatileLongOrderedQueue;

public final class ConsumerDetails
{
	private final fLongOrderedQueue myQueue;
	private final fStoreIndexConnectionStatus myStatus;
	private final int myWindowSize;
	
	public ConsumerDetails(fStoreIndexConnectionStatus status, fVolatileLongOrderedQueue queue, int windowSize)
	{
		this.myQueue=queue;
		this.myStatus=status;
		this.myWindowSize=windowSize;
	}
	
	public void setLastRead()
	{
		myStatus.setLastRead(fTimer.currentTimeMillis());
	}
	
	/**
	 * Counts and timestamps only when the queue actually held the key. A null queue, or clear
	 * returning false for a key already gone, leaves the status untouched and returns false.
	 */
	public boolean rollback(long key)
	{
		if(myQueue!=null && myQueue.clear(key))
		{
			myStatus.incrementEventsRolled();
			myStatus.setLastAck(fTimer.currentTimeMillis());
			return true;
		}
		return false;
	}
	
	/**
	 * Follows the same path as rollback but bumps the acked counter; both paths set the last-ack
	 * time.
	 */
	public boolean ack(long key)
	{
		if(myQueue!=null && myQueue.clear(key))
		{
			myStatus.incrementEventsAcked();
			myStatus.setLastAck(fTimer.currentTimeMillis());
			return true;
		}
		return false;
	}
	public int getWindowSize()
	{
		return myWindowSize;
	}
	public fLongOrderedQueue getQueue()
	{
		return myQueue;
	}
	public fStoreIndexConnectionStatus getStatus()
	{
		return myStatus;
	}
	public String toString()
	{
		StringBuffer buf = new StringBuffer("Status:");
		buf.append(this.myStatus.toString());
		buf.append("WindowSize:");
		buf.append(this.myWindowSize);
		buf.append("\n");
		buf.append(String.valueOf(this.myQueue));
		return buf.toString();
	}
	
}
