package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This is a data transfer object for configured plug-ins to the Enterprise Server
 */
public class nPluginDetails  implements fExternalable
{
    /**
     * Config pairs are written as a count followed by key and value strings.
     */
    private String myName;
    private String myDescription;
    private Hashtable<String,String> myConfig;
    
    /**
     * Needed for externalize
     */
    public nPluginDetails()
    {}

    
    
    /**
     * Creates a new instance
     * @param aName the name
     * @param aDescription the description
     * @param aConfig the current configuration
     */
    public nPluginDetails(String aName, String aDescription, Hashtable<String,String> aConfig)
    {
        // Stores the given table as is, and getConfig returns that same table.
        myName = aName;
        myDescription = aDescription;
        myConfig = aConfig;
    }
    
    /**
     * Gets the plug-in name
     * @return the name
     */
    public String getName() 
    {
        return myName;
    }

    /**
     * Gets the description
     * @return the description
     */
    public String getDescription() 
    {
        return myDescription;
    }

    /**
     * Gets the current config 
     * @return the configuration
     */
    public Hashtable<String,String> getConfig() 
    {
        return myConfig;
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.base.fExternalable#readExternal(com.zalvavio.foundation.io.fEventInputStream)
     */
    public void readExternal(fEventInputStream aIn) throws IOException
    {
        // Must read in the order writeExternal writes: name, description, pair count, then each
        // key followed by its value.
        myName = aIn.readString();
        myDescription = aIn.readString();
        int s = aIn.readInt();
        myConfig = new Hashtable<String,String>();
        for(int x = 0; x < s; x++)
        {
            String key = aIn.readString();
            String value = aIn.readString();
            myConfig.put(key, value);
        }
    }
    
    /* (non-Javadoc)
     * @see com.zalvavio.foundation.base.fExternalable#writeExternal(com.zalvavio.foundation.io.fEventOutputStream)
     */
    public void writeExternal(fEventOutputStream aOut) throws IOException
    {
        // myConfig must be non-null here. The no-argument constructor leaves it null until
        // readExternal runs.
        aOut.writeString(myName);
        aOut.writeString(myDescription);
        aOut.writeInt(myConfig.size());
        if(myConfig.size()>0)
        {
            Enumeration<String> en = myConfig.keys();
            while(en.hasMoreElements())
            {
                String key = en.nextElement().toString();
                String value = myConfig.get(key);
                aOut.writeString(key);
                aOut.writeString(value);
            }
        }
    }    

}
