package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.client.nSessionAttributes;

/**
 * A realm node used only to manage the realm's own ACL.
 */
public class nRealmAdmin extends nRealmNode
{
    /**
     * Connects to the realm
     */
    public nRealmAdmin(nSessionAttributes aAttributes) throws nBaseAdminException
    {
        super(aAttributes);
    }

    /**
     * Adds the entry to the realm's ACL.
     */
    public void addRealmACLEntry(nRealmACLEntry aEntry) throws nBaseAdminException
    {
        super.addRealmACLEntry(aEntry);
    }
}
