/*
 * Wraps an fEventDictionary of store settings and reads and writes it directly, so changes show
 * through any other holder of that dictionary. Most setters store a value only when it is in range
 * or non-null, and otherwise remove the key so that the getter falls back to its default. For
 * example, a flag set to false and an absent flag read the same. copy moves settings from another
 * instance through these setters, so their range rules apply again.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.logger.fLogger;

import java.text.MessageFormat;

public final class nStoreProperties {

	/**
	 * Copies in a fixed order. The first exception, such as setPriority or setStampDictionary
	 * rejecting a value, stops the rest and is only logged, so earlier settings stay copied and
	 * later ones keep their old values.
	 */
	public void copy(nStoreProperties source)
	{	
		try{
			setCacheOnReload(source.getCacheOnReload());
			setEnableCaching(source.getEnableCaching());
			setEnableReadBuffering(source.getEnableReadBuffering());
			setHonorCapacityWhenFull(source.getHonorCapacityWhenFull());
			setPerformAutomaticMaintenance(source.getPerformAutomaticMaintenance());
			
			setReadBufferSize(source.getReadBufferSize());
			setSyncBatchTime(source.getSyncBatchTime());
			setSyncMaxBatchSize(source.getSyncMaxBatchSize());
			setSyncOnEachWrite(source.canSyncOnEachWrite());
			setClientMergeEngineClassname(source.getClientMergeEngineClassname());
			setFanoutArchiveTarget(source.getFanoutArchiveTarget());
			setMultiFileEventsPerSpindle(source.getMultiFileEventsPerSpindle());
			setPriority(source.getPriority());	
			setStampDictionary(source.getStampDictionary());
			
			enableMulticast(source.enableMulticast());
		}catch(Exception e)
		{
			fLogger.log.report(fLogger.sFailure,"Exception in nStoreProperties : "+e.getMessage());
		}
	}
	
	private fEventDictionary myParameters;
					
	public boolean getHonorCapacityWhenFull()
	{
		if(myParameters.containsKey("HonourCapacity"))
		{
			return myParameters.getBoolean("HonourCapacity");
		}
		return false;
	}
	
	/**
	 * Only true is stored; false removes the key, and an absent key reads as false, as with
	 * SyncOnWrite and PerformMaint.
	 */
	public void setHonorCapacityWhenFull(boolean yesNo)
	{
		if(yesNo)
		{
			myParameters.put("HonourCapacity", true);
		}
		else
		{
			myParameters.remove("HonourCapacity");
		}
	}
	
	public boolean canSyncOnEachWrite()
	{
		if(myParameters.containsKey("SyncOnWrite"))
		{
			return myParameters.getBoolean("SyncOnWrite");
		}
		return false;		
	}
	
	public void setSyncOnEachWrite(boolean yesNo)
	{
		if(yesNo)
		{
			myParameters.put("SyncOnWrite", true);
		}
		else
		{
			myParameters.remove("SyncOnWrite");
		}
	}
	
	public int getSyncMaxBatchSize()
	{
		if(myParameters.containsKey("SyncBatchSize"))
		{
			return myParameters.getInt("SyncBatchSize");
		}
		return 0;
	}
	
	public void setSyncMaxBatchSize(int maxSize)
	{
		// Values from 1 to 999 are stored; anything else removes the key, so getSyncMaxBatchSize
		// returns 0. For example, 1000 reads back as 0.
		if(maxSize >= 1 && maxSize < 1000)
		{
			myParameters.put("SyncBatchSize", maxSize);
		}
		else
		{
			myParameters.remove("SyncBatchSize");
		}
	}

	public int getSyncBatchTime()
	{
		if(myParameters.containsKey("SyncTime"))
		{
			return myParameters.getInt("SyncTime");
		}
		return 0;
	}
	
	public void setSyncBatchTime(int batchTime)
	{
		// Unlike the batch size, the lower bound is exclusive: values from 2 to 999 are stored,
		// and 1 removes the key, so getSyncBatchTime returns 0.
		if(batchTime > 1 && batchTime < 1000)
		{
			myParameters.put("SyncTime", batchTime);
		}
		else
		{
			myParameters.remove("SyncTime");
		}
	}

	public boolean getPerformAutomaticMaintenance()
	{
		if(myParameters.containsKey("PerformMaint"))
		{
			return myParameters.getBoolean("PerformMaint");
		}
		return false;
	}
	
	public void setPerformAutomaticMaintenance(boolean yesNo)
	{
		if(yesNo)
		{
			myParameters.put("PerformMaint", true);
		}
		else
		{
			myParameters.remove("PerformMaint");
		}
	}

	public String getFanoutArchiveTarget()
	{
		return myParameters.getString("FanoutArchiveTarget");
	}
	
	public void setFanoutArchiveTarget(String target)
	{
		if(target != null)
		{
			myParameters.put("FanoutArchiveTarget", target);
		}
		else
		{
			myParameters.remove("FanoutArchiveTarget");
		}
	}

	public String getClientMergeEngineClassname()
    {
		return myParameters.getString("MergeClassName");
    }

	public void setClientMergeEngineClassname(String className)
    {
		if(className != null)
		{
			myParameters.put("MergeClassName", className);
		}
		else
		{
			myParameters.remove("MergeClassName");
		}
    }

	/**
	 * Defaults to true when absent. Its setter stores false explicitly rather than removing the
	 * key, as do the CacheOnReload and EnableStoreBuffering setters.
	 */
	public boolean getEnableCaching()
	{
		if(myParameters.containsKey("EnableCaching"))
		{
			return myParameters.getBoolean("EnableCaching");
		}
		return true;
	}
	
	public void setEnableCaching(boolean yesNo)
	{
		myParameters.put("EnableCaching", yesNo);
	}

	public boolean getCacheOnReload()
	{
		if(myParameters.containsKey("CacheOnReload"))
		{
			return myParameters.getBoolean("CacheOnReload");
		}
		return true;
	}
	
	public void setCacheOnReload(boolean yesNo)
	{
		myParameters.put("CacheOnReload", yesNo);
	}
	
	public boolean getEnableReadBuffering()
	{
		if(myParameters.containsKey("EnableStoreBuffering"))
		{
			return myParameters.getBoolean("EnableStoreBuffering");
		}
		return true;
	}
	
	public void setEnableReadBuffering(boolean yesNo)
	{
		myParameters.put("EnableStoreBuffering", yesNo);
	}
	
	public long getReadBufferSize()
	{
		if(myParameters.containsKey("StoreBufferSize"))
		{
			return myParameters.getLong("StoreBufferSize");
		}
		return (long)(10 * 1024);
	}
	
	public void setReadBufferSize(long size)
	{
		// Sizes of 1024 or less remove the key, so setReadBufferSize(1024) reads back as the
		// default of 10240.
		if(size > 1024)
		{
			myParameters.put("StoreBufferSize", size);
		}
		else
		{
			myParameters.remove("StoreBufferSize");
		}
	}

	/**
	 *  Sets the priority level, between 0 and 9, 0 being the lowest priority and 9 the highest.
	 *  The default priority is 4.
	 * @param priority
	 * @throws nIllegalArgumentException
	 */
	public void setPriority(int priority) throws nIllegalArgumentException
	{
		// Values from 0 to 9 are stored; any other value throws, which leaves an earlier priority
		// in place.
		if( priority >= 0 && priority < 10)
		{
			myParameters.put("Priority", priority);
		}
		else
		{
			throw new nIllegalArgumentException("Invalid priority level set : "+priority+". Must be a value between 1 and 10");
		}
	}

	/**
	 * Returns the current priority level, 4 if none or an invalid one is set
	 */
	public int getPriority()
	{
		int priority = 4;
		
		if(myParameters.containsKey("Priority"))
		{
			priority =  myParameters.getInt("Priority");
			
			// A stored value outside 0 to 9, which setPriority never writes, reads as the default
			// of 4.
			if(priority < 0 || priority > 9)
			{
				return 4;
			}
		}
		return priority;
	}
	
	public int getStampDictionary()
	{
		// Reads the key with no presence check or default, unlike the other getters.
		return myParameters.getInt("StampDictionary");
	}
	
	public void setStampDictionary(int value)
	{
			// Only -1, 0 and 1 are accepted; other values throw IllegalArgumentException, not
			// nIllegalArgumentException.
			if(!(value == 1 || value == -1 || value == 0))
				throw new IllegalArgumentException(MessageFormat.format("StampDictionary must have one of the following values: [{0}, {1}, {2}].", 1, -1, 0));
			
			this.myParameters.put("StampDictionary", value);
	}
	
	/**
	 * @return the number of events a mixed or persistent store keeps in each of its files; 0
	 *         (the default) lets the server choose
	 */
	public int getMultiFileEventsPerSpindle()
	{
		if (myParameters.containsKey("MultiFileEventsPerSpindle"))
		{
			return myParameters.getInt("MultiFileEventsPerSpindle");
		}
		return 0;
	}

	/**
	 * 0 or less removes the setting, so the server chooses.
	 */
	public void setMultiFileEventsPerSpindle(int eventsPerSpindle)
	{
		if (eventsPerSpindle > 0)
		{
			myParameters.put("MultiFileEventsPerSpindle", eventsPerSpindle);
		}
		else
		{
			myParameters.remove("MultiFileEventsPerSpindle");
		}
	}

	public boolean enableMulticast() {
		if (this.myParameters.containsKey("EnableMulticast")) {
			return myParameters.getBoolean("EnableMulticast");
		} else {
			return false;
		}		
	}

	/**
	 * Always stores the given value, true or false, so the key is present after any call.
	 */
	public void enableMulticast(boolean multicast) {
		if( this.myParameters.containsKey("EnableMulticast")){
			this.myParameters.remove("EnableMulticast");
		}
		this.myParameters.put("EnableMulticast",multicast);
	}

	/**
	 * Keeps the given dictionary itself; all state lives there.
	 */
	protected nStoreProperties(fEventDictionary params)
	{
		myParameters = params;
	}	
}
