/*
 * Groups mixed-store events into time buckets by their TTL, so that expired events can be purged
 * in batches. add and remove put an event into the bucket whose id is its TTL rounded to the
 * nearest bucket width. maintainStore is called periodically: it purges every bucket whose id is
 * below the current tick, rounded the same way, and returns how many ticks to wait before the next
 * call. Buckets are inner instances that reach back into the owning manager's store and bucket
 * map.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;

import java.util.Iterator;

/**
 * Store Events based on their TTL so we can maintain the store.
 */
public class fMixedEventTTLManager
{
	private fMixedEventManager myStore;
	private final Long2ObjectOpenAddressingHashMap<fMixedBucket> myEventList;
	private int myBucketSize;

	public fMixedEventTTLManager(fMixedEventManager store)
	{
		this(store,5000);
	}
	
	public fMixedEventTTLManager(fMixedEventManager store, int bucketSizeMS)
	{
		myStore = store;
		myBucketSize = bucketSizeMS;
		myEventList = new Long2ObjectOpenAddressingHashMap<fMixedEventTTLManager.fMixedBucket>();
	}

	public void add(fEventManager.fMixedStore event)
	{
		if(event.TTL != 0)
		{
			// A TTL of 0 is never bucketed. The TTL is rounded to the nearest bucket: with the
			// default width of 5000, a TTL of 12600 gives (12600+2500)/5000 = 3.
			long time = (event.TTL+myBucketSize/2)/myBucketSize;
			fMixedBucket list = myEventList.get(time);
			if (list == null) {
				list = new fMixedBucket(time);
				try {
					myEventList.put(time, list);
				} catch (Exception e) {
				}
			}
			list.add(event);
		}
	}
	
	public void remove(fEventManager.fMixedStore event)
	{
		if(event.TTL != 0)
		{
			long time = (event.TTL+myBucketSize/2)/myBucketSize;
			fMixedBucket list = myEventList.get(time);
			if (list != null) {
				try {
					list.remove(event);
					if (list.empty()) {
						myEventList.remove(time);
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	public long maintainStore() {
		if (myEventList.size() == 0) {
			return -1;
		}
		fMixedBucket firstItem = null;
		// This uses the same rounding as add, so TTL is treated as an absolute time on the fTimer
		// tick clock.
		long now = (fTimer.getTicks() + myBucketSize/2)/myBucketSize;
		for (Iterator<fMixedBucket> iterator = myEventList.iterator(); iterator.hasNext();) {
			fMixedBucket item = iterator.next();
			if (item.myBucketId < now) {
				item.removeAll();
			} else if (firstItem == null) {
				firstItem = item;
			} else if (firstItem.myBucketId > item.myBucketId){
				firstItem = item;
			}
		}
		
		if (firstItem != null) {
			// This is the delay until the earliest surviving bucket starts; -1 is returned when
			// nothing is left.
			long runAt = (firstItem.myBucketId * myBucketSize) - fTimer.getTicks();
			if (runAt < 0) {
				runAt = myBucketSize/2;
			}
			return runAt;
		}
		return -1;
	}
		
	/**
	 * Events are keyed by KEY, so adding the same key again replaces the earlier entry.
	 */
	public class fMixedBucket {
		private final Long2ObjectOpenAddressingHashMap<fEventManager.fMixedStore> myList = new Long2ObjectOpenAddressingHashMap<fEventManager.fMixedStore>();
		private long myBucketId;
		
		public fMixedBucket(long timeMS) {
			myBucketId = timeMS;
		}
		
		public void add(fEventManager.fMixedStore event) {
			try {
				myList.put(event.KEY, event);
			} catch (Exception e) {
			}
		}
		
		public void remove(fEventManager.fMixedStore event) {
			myList.remove(event.KEY);
		}
		
		public void removeAll(){
			for (Iterator<fEventManager.fMixedStore> iterator = myList.iterator(); iterator.hasNext();) {
				fEventManager.fMixedStore store = iterator.next();
				myStore.purgeEvents(store);
			}
			myList.clear();
			// Once drained, the bucket takes itself out of the manager's map.
			if (empty()) {
				myEventList.remove(myBucketId);
			}
		}
		
		public boolean empty() {
			return myList.size() == 0;
		}
	}
}
