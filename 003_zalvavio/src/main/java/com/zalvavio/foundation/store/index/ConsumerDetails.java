/*
 * Tracks one consumer's outstanding event ids in an ordered queue, together with its window size,
 * auto-ack flag and a status object that holds counters and timestamps. allocate stamps the
 * last-read time and queues an id. ack and rollback remove an id and, only if it was present, bump
 * the matching counter and the last-ack time. analyze reads those timestamps and the two ends of
 * the queue, and returns the first warning that applies or null.
 */
package com.zalvavio.foundation.store.index;

import com.zalvavio.foundation.Analyzable;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.persist.bitset.fLongOrderedQueue;

import java.util.Collection;
import java.util.Collections;

public final class ConsumerDetails implements Analyzable {

	/**
	 * Largest allowed distance between the first and last pending ids before analyze warns. The
	 * test is a strict greater-than, so a gap of exactly 10000 passes.
	 */
	static final long unackedRangeWarningThreshold = 10000;
    /**
     * 5*60*1000 = 300000 ms; analyze divides it by 1000 and prints 300 sec.
     */
    static final long lastReadAckWarningThreshold = 5*60*1000;

	private final fLongOrderedQueue myQueue;
	private final fStoreIndexConnectionStatus myStatus;
	private final int myWindowSize;
	private final boolean isAutoAck;
	private final boolean isMasterRealmConsumer;

	/**
	 * Same as the five-argument constructor with the master realm flag set to false.
	 */
	public ConsumerDetails(fStoreIndexConnectionStatus status, fLongOrderedQueue queue, int windowSize, boolean isAutoAck)
	{
		this.myQueue = queue;
		this.myStatus = status;
		this.myWindowSize = windowSize;
		this.isAutoAck = isAutoAck;
		this.isMasterRealmConsumer = false;
	}

	public ConsumerDetails(fStoreIndexConnectionStatus status, fLongOrderedQueue queue, int windowSize, boolean isAutoAck, boolean isMasterRealmConsumer)
	{
		this.myQueue = queue;
		this.myStatus = status;
		this.myWindowSize = windowSize;
		this.isAutoAck = isAutoAck;
		this.isMasterRealmConsumer = isMasterRealmConsumer;
	}


	/**
	 * allocate calls this, so validation 1 in analyze measures the time since the last id was
	 * handed out.
	 */
	private void setLastRead() {
		this.myStatus.setLastRead(fTimer.currentTimeMillis());
	}

	/**
	 * Counters and the last-ack time change only when clear reports the id was present, so a
	 * repeated or unknown id returns false with no side effects. A rollback also refreshes the
	 * last-ack time, so it counts as activity for validation 2 of analyze.
	 */
	public boolean rollback(Long l)
	{
		if ( myQueue.clear( l ) )
		{
			myStatus.incrementEventsRolled();
			myStatus.setLastAck( fTimer.currentTimeMillis() );
			return true;
		}
		return false;
	}

	/**
	 * Same path as rollback, but the event is counted as acked.
	 */
	public boolean ack(Long l)
	{
		if ( myQueue.clear( l ) )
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

	/**
	 * The read time is stamped before the offer, so even a refused offer (false) refreshes
	 * last-read.
	 */
	public boolean allocate(Long i)
	{
		setLastRead();

		return myQueue.offer(i);
	}
	
	public int getPendingEventsSize()
	{
	    return myQueue.size();
	}
	
	/**
	 * The view is backed by the live queue, so later acks, rollbacks and allocations show through
	 * it; only changes made through the view itself are blocked.
	 */
	public Collection<Long> pendingEvents()
	{
	    return Collections.unmodifiableCollection( myQueue );
	}

	/**
	 * Empties the queue without touching any counters or timestamps.
	 */
	public void clearPendingEvents()
	{
	    myQueue.clear();
	}

    public boolean isAutoAck()
    {
        return isAutoAck;
    }

    public boolean isMasterRealmConsumer()
    {
        return isMasterRealmConsumer;
    }

    /**
     * The live queue is returned; changes made through it bypass the counters kept by ack and
     * rollback.
     */
    public fLongOrderedQueue getQueue() {
		return myQueue;
	}

	public fStoreIndexConnectionStatus getStatus() {
		return myStatus;
	}

	public String toString()
	{
	    StringBuilder sb = new StringBuilder("Status:");
	    sb.append( myStatus.toString() ).append( "WindowSize:" ).append( myWindowSize ).append( "\n" );
	    sb.append( myQueue.toString() );
		return sb.toString();
	}

    @Override
    public String analyze()
    {
        
        // no unacked then fine
        if(myQueue == null || myQueue.size() <= 0) return null; 
        // Validation 1: Has the consumer been reading ?
        long millisSinceLastRead = fTimer.currentTimeMillis() - myStatus.getLastRead();
        // Each check returns at its first hit, so a stale read hides the ack and gap warnings.
        // Example: a last read 301000 ms ago gives "didn't read for 300 sec. Last Read before: 301
        // sec." Sync is printed as the inverse of isAsync.
        if (millisSinceLastRead > lastReadAckWarningThreshold ) { 
            StringBuilder retVal = new StringBuilder();
            retVal.append("The consumer didn't read for ").append(lastReadAckWarningThreshold/1000).append(" sec.")
                  .append(" Last Read before: ").append(millisSinceLastRead/1000).append(" sec.")
                  .append(", Unacked events:").append(myQueue.size())
                  .append(", Window: ").append(myWindowSize)
                  .append(", Sync: ").append(!myStatus.isAsync());
            return retVal.toString();
        }
        
        // Validation 2: Has the consumer been ack'ing ?
        long millisSinceLastAck = fTimer.currentTimeMillis() - myStatus.getLastAck();
        if(millisSinceLastAck > lastReadAckWarningThreshold){
            StringBuilder retVal = new StringBuilder();
            retVal.append("The consumer didn't ack for ").append(lastReadAckWarningThreshold/1000).append(" sec.")
                  .append("Last Ack before: ").append(millisSinceLastAck/1000).append(" sec.")
                  .append(", Unacked events:").append(myQueue.size())
                  .append(", Window: ").append(myWindowSize)
                  .append(", Sync: ").append(!myStatus.isAsync());
            return retVal.toString();
        }
        
        // Validation 3: Is the gap between first and last unacked event too large ?
        long startThU = myQueue.peek(); 
        long endThU = myQueue.last();
        if(endThU - startThU > unackedRangeWarningThreshold){
            StringBuilder retVal = new StringBuilder();
            retVal.append("The gap between first and last pending events is above the threshold ").append(unackedRangeWarningThreshold)
                  .append(". First unacked EID: ").append(startThU).append(", last unacked EID: ").append(endThU)
                  .append(", Unacked events:").append(myQueue.size())
                  .append(", Window: ").append(myWindowSize)
                  .append(", Sync: ").append(!myStatus.isAsync());
            return retVal.toString();
        }
        return null;
    }
}
