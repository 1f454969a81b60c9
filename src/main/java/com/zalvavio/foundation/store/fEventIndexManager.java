/*
 * Defines the base for an index over an fStore: each instance holds the store it was created
 * against, and on close or destroy it unregisters itself through fStore.remove. Subclasses supply
 * the per-consumer bookkeeping, keyed by a consumer id string. This covers allocating event keys,
 * acknowledging or rolling them back, and reporting depths and key ranges. Consumers are
 * introduced through register, and eventAdded and eventDeleted each take the key of an event that
 * was added or deleted.
 */
package com.zalvavio.foundation.store;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.persist.bitset.fLongOrderedQueue;
import com.zalvavio.foundation.store.index.ConsumerDetails;
import com.zalvavio.foundation.store.index.fStoreIndexStatus;

import java.io.Closeable;

public abstract class fEventIndexManager implements Closeable, fExternalable
{
	/**
	 * Store this index belongs to; it is set once by the constructor and used by close and destroy
	 * to unregister.
	 */
	protected final fStore myStore;

	/**
	 * Releases nothing here beyond the store registration, so a subclass that holds further
	 * resources has to override this to free them.
	 */
	public void close()
	{
		myStore.remove(this);
	}
	
	/**
	 * Does exactly what close does here, so a subclass that treats destroying differently from
	 * closing must override one of them.
	 */
	public void destroy()
	{
		myStore.remove(this);
	}
	public abstract String getName();

	public abstract long allocateEvent(String cId, long loc);

	public abstract int acknowledgeEvent(String cId, long loc);

	public abstract int acknowledgeEvents(String cId, long locs[]);

	public abstract boolean atMaxPending(String cId);

	public abstract long getEventDepth();

	public abstract long getUnAcknowledgeDepth();

	public abstract long getUnAcknowledgeDepth(String cId);

	public abstract long getLastAck();

	public abstract long get(String cId, long lWaterMark);

	public abstract long getNextAvailable();

	public abstract int rollback(String cId);

	public abstract int rollbackEvent(String cId, long lId);

	public abstract int rollbackEvents(String cId, long local[]);

	public abstract long[] clearConsumer(String cId);

	public abstract long getLength();

	public abstract boolean hasEvent(long lId);

	public abstract boolean isEmpty();

	public abstract long getFirstKey();

	public abstract long getLastKey();

	public abstract void clearAll();

	public abstract boolean remove(long lId);

	public abstract fStoreIndexStatus getStatus();

	public abstract void register(String conUnqiueID, boolean async, boolean wasConnectedBefore, int windowSize);

	public abstract void eventAdded(long key);

	public abstract void eventDeleted(long key);

	public abstract int getFreeEventSize(String cId);

	public abstract long getNextAfter(long lId);

	public abstract void clear(long from, long to);
	protected fEventIndexManager(fStore store)
	{
		this.myStore=store;
	}

	public abstract ConsumerDetails getUnAcknowledged(String conUniqueID);

	public abstract void acknowledgeEvent(long lKey);

	public abstract void rollbackEvent(long lKey);

	public abstract fLongOrderedQueue getPendingIndex(String conUniqueID);

	public abstract void rollbackAllEvents();

	public abstract void setFilter(fFilter filter);

	public abstract long getRedeliveryCount(long lKey);

	public abstract void rebuildVolatileList(String conUniqueID);

	public abstract void pause();

	public abstract void resume();
}
