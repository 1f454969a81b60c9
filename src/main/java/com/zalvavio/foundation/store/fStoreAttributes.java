/*
 * Holds the configuration for creating a store as a mutable bean. The store type is fixed at
 * construction, while file name, initial event id, TTL, capacity, caching, buffer and page sizing,
 * spindle layout and sync-write batching are set afterwards. No setter validates its value. Unset
 * numeric fields stay 0, flags stay false and factories stay null. The exceptions are page size
 * and initial allocation, which start from Constants, and the event cache type, which starts as
 * NULL.
 */
package com.zalvavio.foundation.store;

import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.persist.cache.fEventCacheFactory;
import com.zalvavio.foundation.persist.fIndexManagement;

public class fStoreAttributes 
{
	/**
	 * Final, so the store type cannot change once the attributes exist; every other field has a
	 * setter.
	 */
	private final fStoreType type;
	private String fileName;
	private long initialID;
	private fIndexManagement indexManagement;
	private fBaseEventFactory eventFactory;
	private fEventCacheFactory.CACHE_TYPE eventCache;
	private long ttl;
	private long capacity;
	private int eventsPerSpindle;
	private boolean syncWrites;
	private boolean allowCaching;
	private boolean cacheOnReload;
	private int bufSize;
	/**
	 * Defaults come from Constants, so attributes used without setPageSize or setInitialAllocation
	 * still carry the Constants values rather than 0.
	 */
	private int pageSize=Constants.INITIAL_PAGE_SIZE;
	private int initialAllocation=Constants.INITIAL_PAGE_ALLOCATION;
	private int syncBatchSize;
	private int syncBatchTime;
	private boolean honorCapacity;
	
	public fStoreAttributes(fStoreType type)
	{
		this.type=type;
		// This default means getEventCache returns null only if setEventCache is later given null.
		eventCache = fEventCacheFactory.CACHE_TYPE.NULL; // Default
	}

	public fStoreType getType()
	{
		return this.type;
	}

	public String getFileName()
	{
		return this.fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public long getInitialID()
	{
		return this.initialID;
	}

	public void setInitialID(long initialID)
	{
		this.initialID = initialID;
	}

	public fIndexManagement getIndexManagement()
	{
		return this.indexManagement;
	}

	public void setIndexManagement(fIndexManagement indexManagement)
	{
		this.indexManagement = indexManagement;
	}

	public fBaseEventFactory getEventFactory()
	{
		return this.eventFactory;
	}

	public void setEventFactory(fBaseEventFactory eventFactory)
	{
		this.eventFactory = eventFactory;
	}

	public long getTtl()
	{
		return this.ttl;
	}

	public void setTtl(long ttl)
	{
		this.ttl = ttl;
	}

	public long getCapacity()
	{
		return this.capacity;
	}

	public void setCapacity(long capacity)
	{
		this.capacity = capacity;
	}

	public int getEventsPerSpindle()
	{
		return this.eventsPerSpindle;
	}

	public void setEventsPerSpindle(int eventsPerSpindle)
	{
		this.eventsPerSpindle = eventsPerSpindle;
	}

	public boolean isSyncWrites()
	{
		return this.syncWrites;
	}

	public void setSyncWrites(boolean syncWrites)
	{
		this.syncWrites = syncWrites;
	}

	public boolean isAllowCaching()
	{
		return this.allowCaching;
	}

	public void setAllowCaching(boolean allowCaching)
	{
		this.allowCaching = allowCaching;
	}

	public boolean isCacheOnReload()
	{
		return this.cacheOnReload;
	}

	public void setCacheOnReload(boolean cacheOnReload)
	{
		this.cacheOnReload = cacheOnReload;
	}

	public int getBufSize()
	{
		return this.bufSize;
	}

	public void setBufSize(int bufSize)
	{
		this.bufSize = bufSize;
	}

	public int getPageSize()
	{
		return this.pageSize;
	}

	public void setPageSize(int pageSize)
	{
		this.pageSize = pageSize;
	}

	public int getInitialAllocation()
	{
		return this.initialAllocation;
	}

	public void setInitialAllocation(int initialAllocation)
	{
		this.initialAllocation = initialAllocation;
	}

	public int getSyncBatchSize()
	{
		return this.syncBatchSize;
	}
	
	public int getSyncBatchTime()
	{
		return this.syncBatchTime;
	}

	public void setSyncBatchSize(int syncBatchSize)
	{
		this.syncBatchSize = syncBatchSize;
	}
	
	public void setSyncBatchTime(int syncBatchTime)
	{
		this.syncBatchTime = syncBatchTime;
	}

	public void setHonorCapacity(boolean honorCapacity)
	{
		this.honorCapacity=honorCapacity;
	}
	
	public boolean isHonorCapacity() {
		return honorCapacity;
	}

	public fEventCacheFactory.CACHE_TYPE getEventCache() {
		return eventCache;
	}

	public void setEventCache(fEventCacheFactory.CACHE_TYPE eventCache) {
		this.eventCache = eventCache;
	}
	
	/**
	 * Builds one line covering name, initial id, TTL, capacity, buffer, page, allocation, spindle,
	 * caching and sync settings. It leaves out the type, event factory, index management, cache
	 * type and honorCapacity, so those need their getters.
	 */
	public String toString()
	{
		StringBuffer string = new StringBuffer("Name:");
		string.append(fileName);
		string.append(" Initial EID:");
		string.append(initialID);
		string.append(" TTL:");
		string.append(ttl);
		string.append(" Capacity:");
		string.append(capacity);
		string.append(" Buffer Size:");
		string.append(bufSize);
		string.append(" Page Size:");
		string.append(pageSize);
		string.append(" Initial Allocation:");
		string.append(initialAllocation);
		string.append(" Events per Spindle:");
		string.append(eventsPerSpindle);
		string.append(" AllowCaching:");
		string.append(allowCaching);
		string.append(" CacheOnReload:");
		string.append(cacheOnReload);
		string.append(" SyncWrites:");
		string.append(syncWrites);
		// Batch size and time appear only when sync writes are on. For example, with syncWrites
		// false they are hidden even after setSyncBatchSize(100).
		if(syncWrites)
		{
			string.append("\t\tBatch Size:");
			string.append(syncBatchSize);
			string.append("\t\tBatch Time:");
			string.append(syncBatchTime);
		}
		return string.toString();
	}

	

}
