package com.zalvavio.foundation.security.auth;

/**
 * A named value of a directory entry, as returned by an {@link fLookupAdapter}.
 * The value may be null when a user has the attribute but no value for it.
 */
public class fAttribute
{
    private final String myName;
    private final Object myValue;

    /**
     * @param aName the attribute name, e.g. PASSWORD or DN
     * @param aValue the value, a String, char[] or byte[], or null
     */
    public fAttribute(String aName, Object aValue)
    {
        myName = aName;
        myValue = aValue;
    }

    public String getName()
    {
        return myName;
    }

    public Object getValue()
    {
        return myValue;
    }

    /**
     * Passwords are never shown.
     */
    public String toString()
    {
        if ("PASSWORD".equalsIgnoreCase(myName))
        {
            return myName + "=****";
        }
        return myName + "=" + myValue;
    }
}
