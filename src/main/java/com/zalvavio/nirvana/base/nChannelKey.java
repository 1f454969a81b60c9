/*
 * Indexes a channel's events by the value one dictionary entry holds, keeping a bounded list of
 * event ids in arrival order for each distinct value. add appends an event's id to the list for
 * its value. When that list is full, removeFromBottom first purges the oldest event from the store
 * and frees its slot. del takes ids out and drops a value once its list is empty, except while an
 * add is running, which the isInAdd flag marks. add, del, lookup and getAllValues all synchronize
 * on the object.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.persist.fEventManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 
 *A nChannelKey is a key primary index for nirvana channels
 */
public class nChannelKey
{
	private final String myKey;
	/**
	 * Maps each seen dictionary value to its id list and iterates in order of first insertion.
	 */
	private final LinkedHashMap<Object,PrimaryKey> myInstances;
	private final int myDepth;
	private boolean isInAdd;
	
	public nChannelKey(String key, int depth)
	{
		myDepth = depth;
		myKey = key;
		myInstances = new LinkedHashMap<Object,PrimaryKey>();
		isInAdd = false;
	}

	public String getKey()
	{
		return myKey;
	}
	public int getDepth()
	{
		return myDepth;
	}
	/**
	 * Values come back in their toString forms, in the order they first entered the map. A value
	 * that gains another id keeps its place.
	 */
	public synchronized ArrayList<String> getAllValues()
	{
	    ArrayList<String> keys = new ArrayList<String>();
	    for(Object key: myInstances.keySet())
	    {
	    	keys.add(key.toString());
	    }
	    return keys;
	}

	/**
	 * Returns the oldest id held for the value, or -1 when the value is unknown. An empty slot 0
	 * also yields -1.
	 */
	public synchronized long lookup(Object value)
	{
		PrimaryKey pk = myInstances.get(value);
		if (pk != null)
		{
			return pk.getFirstEntry();
		}
		return -1;
	}
	
	public synchronized void add(fEventManager store, fBaseEvent event)
	{
		if (event.getDictionary() == null)
		{
			return;
		}
		
		isInAdd = true;
		try
		{
			Object key = event.getDictionary().get(myKey);
			if (key != null)
			{
				PrimaryKey pk = myInstances.get(key);				
				if (pk != null)
				{
					try
					{
						// Room must be made before addEntry, which throws once the list is at full
						// depth. Any failure is logged and this event stays unindexed.
						removeFromBottom(store, pk);
						pk.addEntry(event.getKey());
					}
					catch (Exception e)
					{
						fLogger.println(fLogger.sFailure,"Problem with key "+myKey+", in store "+store.getName());
						fLogger.println(fLogger.sFailure,e);
					}
				}
				else
				{
					// The new value enters the map only after its first id is stored. With a depth
					// of 0, addEntry throws (0 >= 0) and the value is never indexed.
					PrimaryKey npk = new PrimaryKey(key, myDepth);
					try
					{
						npk.addEntry(event.getKey());
						myInstances.put(key, npk);
					}
					catch (Exception e)
					{
						fLogger.println(fLogger.sFailure,"Problem with key.. "+myKey);
						fLogger.println(fLogger.sFailure,e);
					}
				}
			}
		}
		finally{
			isInAdd = false;
		}
	}
	
	public synchronized void del(fBaseEvent event)
	{
		if (event.getDictionary() == null)
		{
			return;
		}
		
		Object key = event.getDictionary().get(myKey);
		if (key != null)
		{
			PrimaryKey pk = myInstances.get(key);
			if (pk != null)
			{
				pk.removeEntry(event.getKey());
		        // While add is running, a list that drops to zero is kept, so the entry that add
		        // is about to append to stays in the map.
		        if (pk.getCurrentDepth() == 0 && !isInAdd)
		        {
		    	    myInstances.remove(key);
		        }
			}
		}
	}

	private void removeFromBottom(fEventManager store, PrimaryKey npk) 
	{
		int pos = npk.getCurrentDepth();
		// Trimming happens only when the list is exactly full, since a shorter list already has
		// room.
		if (pos == myDepth)
		{
		    long eid = npk.getFirstEntry();

		    // List seems corrupt, drop entries no longer in the store and rebuild
		    if (eid == -1)
		    {
		    	fLogger.println(fLogger.sFailure,"nChannelKey: List seems corrupt, will rebuild for store "+store.getName()+" key:"+myKey+" value:"+npk);
		    	for(int i = 0;i<npk.myDepth.length;i++)
		    	{
		    		if (npk.myDepth[i] != -1 && store.getEvent(npk.myDepth[i]) == null)
		    		{
		    	    	fLogger.println(fLogger.sFailure,"nChannelKey: List has EID : "+npk.myDepth[i]+" in list, but it is not in store "+store.getName()+" key:"+myKey+" value:"+npk+", removing from list");
		    			npk.myDepth[i] = -1;
		    		}
		    	}
		    	npk.rebuild();
		    }
		    else
		    {
		    	long noevents = store.getNoEvents();
		    	// Each check below removes eid from the list when the store purge cannot be
		    	// confirmed. This frees the oldest slot either way, so the following addEntry has
		    	// room.
		    	int purged = store.purgeEvents(eid);
		    	if (purged == 0)
		    	{
		    		// Didn't Purge an event.. remove from list anyhow..
			    	fLogger.println(fLogger.sFailure,"nChannelKey: Did not remove event for EID "+eid+" from store "+store.getName()+" key:"+myKey+" value:"+npk);
		    		npk.removeEntry(eid);
		    	}
		    	else
		    	{
		    		if (store.getNoEvents() == noevents)
		    		{
		    			// Didnt remove an event.. remove from list anyhow..
				    	fLogger.println(fLogger.sFailure,"nChannelKey: Failed to purge event for EID "+eid+" from store "+store.getName()+" key:"+myKey+" value:"+npk);
		    			npk.removeEntry(eid);
		    		}
		    		
		    		fBaseEvent e = store.getEvent(eid);
		    		if (e != null)
		    		{
		    			// Purged, but event still in store.. remove from list anyhow..
				    	fLogger.println(fLogger.sFailure,"nChannelKey: Failed to purge event for EID "+eid+" from store "+store.getName()+" key:"+myKey+" value:"+npk);
		    			npk.removeEntry(eid);
		    		}
		    		
		    		if (npk.getFirstEntry() == eid)
		    		{
		    			// Failed to remove first entry from index.. remove from list anyhow..
				    	fLogger.println(fLogger.sFailure,"nChannelKey: Failed to remove EID "+eid+" from list for store "+store.getName()+" key:"+myKey+" value:"+npk);
		    			npk.removeEntry(eid);
		    		}
		    	}
		    }
		}
		else if (pos > myDepth)
	    {
	    	fLogger.println(fLogger.sFailure,"nChannelKey: Depth exceeded, rebuilding indexes for store "+store.getName()+" key:"+myKey+" value:"+npk);
	    	// rebuild the index, then trim it if the depth is back in range, otherwise reset it
	    	npk.rebuild();
	    	if (npk.getCurrentDepth() <= myDepth)
	    	{
	    		removeFromBottom(store, npk);
	    	}
	    	else
	    	{
	        	fLogger.println(fLogger.sFailure,"nChannelKey: Index still indicates depth has been exceeded for store "+store.getName()+" key:"+myKey+" value:"+npk+" reseting indexes");
	    		npk.reset();
	    	}
	    }
	}

	public final static class PrimaryKey
	{
		/**
		 * A fixed-size list of event ids, where -1 marks an empty slot and myPos is one past the
		 * last filled slot.
		 */
		private long[] myDepth;
		private int myPos;
		private final Object myValue;
		
		PrimaryKey(Object value, int depth)
		{
			myDepth = new long[depth];
			myValue = value;
			reset();
		}

		@Override
		public String toString() {
			return ""+myValue;
		}

		public int getCurrentDepth()
		{
			return myPos;
		}
		
		public void reset() 
		{
			for(int i=0;i<myDepth.length;i++)
			{
				myDepth[i] = -1;
			}
			myPos = 0;
		}

		/**
		 * Copies the non-empty ids to the front in their order and sets myPos to their count; for
		 * example, [-1,5,-1,7] becomes [5,7,-1,-1] with myPos 2.
		 */
		public void rebuild() {
			long[] newList = new long[myDepth.length];
			for(int i=0;i<newList.length;i++)
			{
				newList[i] = -1;
			}

			int index = 0;
			for(long p : myDepth)
			{
			    if(p != -1)
			    {
			        newList[index++] = p;
			    }
			}
		
			myDepth = newList;
			myPos = index;
		}

		public void addEntry(long eid)  throws Exception 
		{
			if (myPos >= myDepth.length)
			{
				throw new Exception("Exceeded depth");
			}
			myDepth[myPos] = eid;
			myPos++;			
		}

		/**
		 * One pass clears every slot equal to eid and moves the next value one slot left into any
		 * hole, so each value moves at most one slot per call; rebuild does a full compaction. For
		 * example, removing 5 from [5,6,7] gives [6,7,-1] with myPos 2.
		 */
		public void removeEntry(long eid) {
			myPos = 0;
			for(int i = 0; i<myDepth.length;i++)
			{
				if (myDepth[i] == eid)
				{
					myDepth[i] = -1;
				}
				
				if (myDepth[i] == -1)
				{
					if (i+1 != myDepth.length)
					{
						myDepth[i] = myDepth[i+1];
						myDepth[i+1] = -1;
					}
				}
				if (myDepth[i] != -1)
				{
					myPos = i+1;
				}
			}
		}

		public long getFirstEntry() 
		{
			return myDepth[0];
		}
		
	}
	
}
