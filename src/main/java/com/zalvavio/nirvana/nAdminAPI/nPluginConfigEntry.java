package com.zalvavio.nirvana.nAdminAPI;

/**
 * One configuration value of a plugin on an HTTP interface: its key, what it means and its value.
 */
public class nPluginConfigEntry
{
    private final String myName;
    private final String myDescription;
    private String myValue;

    public nPluginConfigEntry(String aName, String aDescription, String aValue)
    {
        myName = aName;
        myDescription = aDescription;
        myValue = aValue;
    }

    public String getName()
    {
        return myName;
    }

    public String getDescription()
    {
        return myDescription;
    }

    public String getValue()
    {
        return myValue;
    }

    public void setValue(String aValue)
    {
        myValue = aValue;
    }

    public String toString()
    {
        return myName;
    }
}
