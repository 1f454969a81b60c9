package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.nAdmin.nPluginDetails;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A plugin the realm's HTTP interfaces can serve, with the configuration keys it accepts and what
 * each means, as the realm reports them.
 */
public class nInterfacePluginConfiguration
{
    private final nPluginDetails myDetails;

    nInterfacePluginConfiguration(nPluginDetails aDetails)
    {
        myDetails = aDetails;
    }

    public String getName()
    {
        return myDetails.getName();
    }

    public String getDescription()
    {
        return myDetails.getDescription();
    }

    /**
     * The keys the plugin accepts
     */
    public Enumeration getKeys()
    {
        return getConfig().keys();
    }

    /**
     * What the key means, or an empty string for a key the plugin does not know
     */
    public String getDescription(String aKey)
    {
        Object o = getConfig().get(aKey);
        return o == null ? "" : o.toString();
    }

    private Hashtable getConfig()
    {
        Hashtable h = myDetails.getConfig();
        return h == null ? new Hashtable() : h;
    }

    public String toString()
    {
        return getName();
    }
}
