package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.drivers.configuration.fCustomHeader;
import com.zalvavio.nirvana.client.nIllegalArgumentException;

/**
 * A custom HTTP header an HTTP interface adds to its responses, for the user agents named (all
 * when none are named).
 */
public class nCustomHeader
{
    private final fCustomHeader myHeader;

    /**
     * @throws nIllegalArgumentException if the key is null or empty
     */
    public nCustomHeader(String aKey, String aValue, String aUserAgents) throws nIllegalArgumentException
    {
        if (aKey == null || aKey.trim().length() == 0)
        {
            throw new nIllegalArgumentException("Custom header key must not be empty");
        }
        myHeader = new fCustomHeader(aKey, aValue, aUserAgents);
    }

    nCustomHeader(fCustomHeader aHeader)
    {
        myHeader = aHeader;
    }

    public String getKey()
    {
        return myHeader.getMyKey();
    }

    public String getValue()
    {
        return myHeader.getMyValue();
    }

    public String getUserAgents()
    {
        return myHeader.getMyUserAgents();
    }

    fCustomHeader getHeader()
    {
        return myHeader;
    }
}
