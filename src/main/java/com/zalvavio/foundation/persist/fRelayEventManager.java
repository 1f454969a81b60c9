/*
 * Acts as a channel store that keeps nothing: putEvent accepts and discards every event, and every
 * lookup, purge, size and maintenance call returns zero, null or false or does nothing, with only
 * the name kept.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;

import java.io.IOException;

public class fRelayEventManager extends fEventManager
{
	private String myName;
	
	public fRelayEventManager(String name)
	{
		// Passes a buffer size of zero and no event factory, since events are never serialized or
		// rebuilt here.
		super(0,null);
		myName = name;
	}

	protected int releaseStoreSpace(boolean usedFull)
	{
		return 0;	
	}
	/**
	 * Reporting success lets callers go on as though the event were stored, though getEvent later
	 * returns null.
	 */
	public boolean putEvent(fBaseEvent _evt)
	{
		return true;
	}
	public int purgeEvents(long _eId){return 0;}
	public int purgeEvents(long _fromEId, long _toEId) {return 0;}
	public int purgeEvents(long _fromEId, long _toEId,fFilter filter){return 0;}
	public fBaseEvent getEvent(long _eId){return null;}
	public int getEvents(long _fromEId, Object[] events){return 0;}
	public int getEvents(long _fromEId, Object[] events,boolean forceExact){return 0;}
	public long getEventTimeStored(long _eId) throws fException{return 0;}
	public boolean containsEvent(long _eId){return false;}
	public void updateEventId() throws IOException{}
	public long usedSpace(){return 0;}
	public void performSync() throws IOException{}
	public long getPreviousKey(long key){return 0;}
	public void performMaintenance(fMaintenanceListener progress){}
	public void performMaintenance(){}
	public void performMaintenance(String _filter){}
	public void performMaintenance(String _filter, fMaintenanceListener progress,fEventModifier _fEventModifier){}
	public void performMaintenance(fEventModifier _fEventModifier){}
	public long getPercentFree(){return 0;}
	public int size()
	{
		return 0;
	}
	public long checkCapacity(long gotS)
	{
		return 0;
	}
	public synchronized long maintainCache( long age )
	{
		return 0;
	}
	public long checkTTL(long now)
	{
		return 0;
	}
	public long getUsage()
	{
		return 0;
	}
	public String getName()
	{
		return myName;
	}
	public boolean hasOldVersion()
	{
		return false;
	}
	public float getCacheHitRatio()
	{
		// Returns a ratio of 0, as nothing is ever cached.
		return 0;
	}
}
