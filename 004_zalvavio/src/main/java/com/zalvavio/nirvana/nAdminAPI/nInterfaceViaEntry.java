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

    nInterfaceViaEntry(String aSubject, BitSet aBits) throws nAdminIllegalArgumentException
    {
        super(aSubject, aBits);
    }

    nInterfaceViaEntry(nSecurityGroup aGroup, BitSet aBits)
    {
        super(aGroup, aBits);
    }

    /**
     * @return true if the entry names a security group rather than a subject
     */
    public boolean isGroup()
    {
        return mySubject instanceof nSecurityGroup;
    }
}
