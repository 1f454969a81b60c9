package com.zalvavio.nirvana.nAdminAPI;

import java.util.BitSet;

/**
 * An entry of an interface's via list: a subject (user@host) or security group allowed to connect
 * through the interface.
 */
public class nInterfaceViaEntry extends nACLEntry
{
    public nInterfaceViaEntry(nSecurityGroup aGroup)
    {
        super(aGroup);
    }

    /**
     * An entry for the subject aName@aHost
     */
    public nInterfaceViaEntry(String aName, String aHost) throws nAdminIllegalArgumentException
    {
        super(aName, aHost);
    }

    nInterfaceViaEntry(String aSubject, BitSet aBits) throws nAdminIllegalArgumentException
    {
        super(aSubject, aBits);
    }

    nInterfaceViaEntry(nSecurityGroup aGroup, BitSet aBits)
    {
        super(aGroup, aBits);
    }
}
