package com.zalvavio.foundation.security;

/**
 * Sent to the observers of an fAclGroup when the group is deregistered, so that lists and
 * groups holding it can drop it.
 */
public class fDeregisterGroupUpdate
{
    private final fAclGroup myGroup;

    public fDeregisterGroupUpdate(fAclGroup aGroup)
    {
        myGroup = aGroup;
    }

    /**
     * @return the group being deregistered
     */
    public fAclGroup getfAclGroup()
    {
        return myGroup;
    }

    public String toString()
    {
        return "Deregister " + (myGroup == null ? null : myGroup.getName());
    }
}
