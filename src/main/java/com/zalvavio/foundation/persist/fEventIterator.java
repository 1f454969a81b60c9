package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fBaseObject;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.logger.fLogger;

public class fEventIterator extends fBaseObject 
{
    /** Class version string */	
	public  static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.7 $";
	
	private SortedVector myVector = null;
    private fEventManager mgr = null;
    private boolean cacheEvent;
    
	public fEventIterator( fEventManager mgr)
    {
		// The iterator holds the manager's own index rather than a copy, so size and positions
		// follow later changes to the store.
		myVector = mgr.inmem;
        this.mgr = mgr;
        // Caching is on unless setCacheEvent(false) is called.
        this.cacheEvent = true;
    }
	
    /**
     * Get number of events currently on the vector
     * 
     * @return Number of events in vector
     */
	
	public int size()
	{
		return myVector.size();
	}
    
    /**
     * This method sets the cacheEvent flag. If set to true then
     * events returned via an elementAt call are cached within the 
     * fEventManager so that they dont have to be reloaded via disk I/O on 
     * each call. This will consume jvm heap. If set to false the cached
     * event is cleared after each elementAt call.
     * 
     * @param cacheEvent True if events should be cached else false
     */
	public void setCacheEvent(boolean cacheEvent)
	{
		this.cacheEvent = cacheEvent;
	}
	
    /**
     * This method gets the value of the cacheEvent flag.
     * 
     * @return True if events are being cached after an elementAt is called
     */
	public boolean getCacheEvent()
	{
		return cacheEvent;
	}
	
   /**
    * Retrieve the key of the event at the element position
    * 
    * @param i Element position
    * @return Key of event at position
    */
    
    public long keyAt(int i)
    {
        // Every element of the index must be an fBaseStore for this cast to succeed.
        return ((fEventManager.fBaseStore)myVector.elementAt(i)).getKey();
    }
    
    /**
     * Retrieve the event at this element position
     * 
     * @param i Element position
     * @return Event at position
     */
    
	public fBaseEvent elementAt(int i)
	{
		SortedObject s = myVector.elementAt(i);
		
		fBaseEvent event = ((fEventManager.fBaseStore)s).anEvent;
		// Events not held in memory are loaded through the manager by key.
		if (event == null) event = mgr.getEvent(((fEventManager.fBaseStore)s).getKey());
		// With caching off the entry is cleared even when the event was already cached before this
		// call.
		if (cacheEvent==false) ((fEventManager.fBaseStore)s).anEvent=null;
		return event;
	}	

    /**
     * Find the nearest possible event with a key greater than value
     * 
     * @param value Key value
     * @return Element position in store for nearest event
     */
    
	public int indexOf(long value)
	{
        try
        {
            return myVector.findNextNearest(value);
        } catch (Exception e)
        {
			// Any failure in the lookup is logged and reported as -1.
			fLogger.println(fLogger.sFailure, e);
        }
        return -1;
	}
	
}
