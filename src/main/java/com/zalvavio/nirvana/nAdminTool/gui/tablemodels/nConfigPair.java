/*
 * Wraps one nConfigEntry as a leaf row of the configuration tree and passes each query through to
 * the entry; the description, warning and value lookups log any exception and return null, while
 * the other getters let exceptions propagate.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nConfigEntry;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;

public class nConfigPair
{
    private nConfigEntry myEntry = null;
 
    public nConfigPair(nConfigEntry entry)
    {
        this.myEntry = entry;
    }
    
    public nConfigEntry getEntry()
    {
        return this.myEntry;
    }    

    public boolean isReadOnly()
    {
        return myEntry.isReadOnly();
    }
    
    public String getDescription()
    {
        try
        {
            return this.myEntry.getDescription();
        }
        catch(Exception e)
        {
            nConstants.logger.error("ConfigModel error :" + e.toString());
            return null;
        }
    }

    public int getType()
    {
        return this.myEntry.getType();
    }
    
    public long getMin()
    {
        return this.myEntry.getMin();
    }

    public long getMax()
    {
        return this.myEntry.getMax();
    }
    
    public String [] getEnumerationNames()
    {
        return this.myEntry.getEnumarationNames();
    }
    
	public String getWarning()
	{
		try
        {
		    return this.myEntry.getWarning();
        }
        catch(Exception e)
        {
            nConstants.logger.error("ConfigObjectModel error :" + e.toString());
            return null;
        }
	}
    
    public String getKey()
    {
        return this.myEntry.getName();
    }
    
    public String getValue()
    {
        try
        {
            return this.myEntry.getValue();
        }
        catch(Exception e)
        {
            nConstants.logger.error("ConfigObjectModel error :" + e.toString());
            return null;
        }
    }  
    
    /**
     * Returns the entry name, and nConfigModel looks up the entry to edit by this text, so it has
     * to match the name.
     */
    @Override
    public String toString()
    {
        return getKey();
    }

    /**
     * Hands the candidate value to the entry for checking; a rejected value surfaces as
     * nAdminIllegalArgumentException.
     */
    public void validate(String value) throws nAdminIllegalArgumentException
    {
        myEntry.validateNewValue(value);     
    } 
    
}
