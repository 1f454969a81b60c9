package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.security.fAclGroup;

import java.util.BitSet;

/**
 * An ACL entry of a peer-to-peer service: the permissions one subject (user@host) or security
 * group has on it.
 */
public class nServiceACLEntry extends nACLEntry
{
    public nServiceACLEntry(nSecurityGroup aGroup)
    {
        super(aGroup);
    }

    nServiceACLEntry(String aSubject, BitSet aBits) throws nAdminIllegalArgumentException
    {
        super(aSubject, aBits);
    }

    nServiceACLEntry(nSecurityGroup aGroup, BitSet aBits)
    {
        super(aGroup, aBits);
    }

    nServiceACLEntry(fAclGroup aGroup, BitSet aBits)
    {
        super(aGroup, aBits);
    }
}
