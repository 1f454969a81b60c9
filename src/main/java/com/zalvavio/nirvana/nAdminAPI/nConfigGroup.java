package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.logger.fLogger;

import java.util.Enumeration;
import java.util.Observable;

/**
 * nConfigGroup represents a configuration group
 * 
 *
 */
public class nConfigGroup extends Observable implements SortedObject
{
    private String myName;
    private String myDescription;
    private SortedVector myEntries;
    private fConfigObject myObject;
    private boolean isReadOnly;
    
    /**
     * Find a configuration group entry
     * @param entryName the name of the config entry to be found
     * @return the configuration entry or null if it cant be found
     * @throws nAdminIllegalArgumentException if entryname is null
     */
    public nConfigEntry find(String entryName) throws nAdminIllegalArgumentException
    {
        // A null name is rejected. An unknown name returns null.
        if(entryName == null)
        {
        	throw new nAdminIllegalArgumentException("Item name is null");
        }
        return (nConfigEntry) myEntries.find(entryName);
    }

    /**
     * Get all the COnfigEntry items in this group
     * @return Enumeration which returns nConfigEntry items
     */
    public Enumeration getItems()
    {
        return myEntries.elements();
    }

    /**
     * Get the number of items in this config group
     * @return the number of items
     */
    public int Length()
    {
        return myEntries.size();
    }

    /**
     * Get the group name
     * @return the group name
     */
    public String getName()
    {
    	return myName;
    }

    /**
     * Get the group description
     * @return the configuration groups description
     */
    public String getDescription()
    {
    	return myDescription;
    }
    
    /**
     * Test if this configuration group is less then an integer. 
     * @param i the value to be tested
     * @return false
     */
	public boolean lessThan(long i) 
	{
		return false;
	}
	
	/**
	 * Is this config group a read only representation.
	 * You cannot change configuration values from the API for entries in this group. 
	 * @return true if read only.
	 */
	public boolean isReadOnly()
	{
		return isReadOnly; 
	}
	
	/**
	 * Test if this configuration group is equal to an integer 
	 * @param i the value to be tested
	 * @return false
	 */	
	public boolean equals(long i)
	{
		return false;
	}
	
	/**
	 * Is this less than the passed in object
	 * @param o the object to be tested
	 * @return true if the underpinning key is less than
	 */	
	public boolean lessThan(Object o)
	{
		return compare(o) < 0;
	}
	
	/**
	 * Is this match the passed in object
	 * @param o the object to be tested
	 * @return true if the underpinning key is equal
	 */	
	public boolean isMatch(Object o)
	{
		return compare(o) == 0;
	}
	
	/**
	 * Is this match the passed in object
	 * @param o the object to be tested
	 * @return true if the underpinning key is equal
	 * @deprecated
	 */	
	public boolean equals(Object o)
	{
		return isMatch(o);
	}
	
	/**
	 * Get the hashcode for this object
	 * @return hashcode
	 */
	public int hashCode()
	{
		return myName == null ? 0 : myName.hashCode();
	}
	
	/**
	 * Create a config group
	 * @param config the configuration object to represent as a group
	 */
    protected nConfigGroup(fConfigObject config) throws Exception
    {
    	// All entries share this config object as their parent. A failure creating any entry
    	// aborts the whole group.
    	myObject = config;
    	myName = config.getGroupName();
    	myDescription = config.getGroupDescription();
    	myEntries = new SortedVector();
    	isReadOnly = config.isReadOnly();
    	for(fConfigObjectItem item : config.getObjects())
    	{
    		nConfigEntry entry = new nConfigEntry(config,item.getKey());
        	myEntries.add(entry);
    	}
    }
    
    /**
     * Get the base configuration object used in this config group
     * @return the configuation object
     */
    protected fConfigObject getBaseConfigObject()
    {
    	return myObject;
    }
    
	/**
	 * Update the entries in this group to match the new config object
	 * @param newParent the configuration object which shows the true values
	 */
    protected void update(fConfigObject newParent)
    {
    	// Only keys present in newParent are visited. Entries missing from it are kept, never
    	// removed.
    	for(fConfigObjectItem item : newParent.getObjects())
    	{
    		nConfigEntry entry = (nConfigEntry) myEntries.find(item.getKey());
    		if(entry != null)
    		{
    			try
    			{
    				// This uses the same case-sensitive comparison as nConfigEntry.update. Group
    				// observers are told about the entry whenever the values differed, even if
    				// entry.update silently failed to apply the change.
    				if(!entry.getValue().equals(item.getValue()))
    				{
    					entry.update(newParent);
    	    			setChanged();
    	    			try
    	    			{
    	    				notifyObservers(entry);
    	    			}
    	    			catch(Exception e)
    	    			{
    	    				fLogger.log.report(fLogger.sFatal,e);
    	    			}
    				}
    			}
    			catch(Exception e)
    			{
    				fLogger.log.report(fLogger.sFatal,e);
    				
    			}
    		}
    		else
    		{
    			try
    			{
    				// New keys become entries whose parent is newParent, while existing entries
    				// keep their original parent.
    				nConfigEntry newEntry = new nConfigEntry(newParent,item.getKey());
    				myEntries.add(newEntry);
        			setChanged();
        			notifyObservers(newEntry);
    			}
    			catch(Exception e)
    			{
    				fLogger.log.report(fLogger.sFatal,e);
    				
    			}
    		}
    	}
    }
    
    private int compare(Object i)
    {
    	int comp = -1;
    	if(i instanceof String)
    		comp = myName.compareTo((String)i);
    	else if (i instanceof nConfigGroup)
    		comp = myName.compareTo(((nConfigGroup)i).myName);
    	
    	return comp;
    }
}
