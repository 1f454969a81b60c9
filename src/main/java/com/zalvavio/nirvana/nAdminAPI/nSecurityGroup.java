package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.client.nSubject;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A security group of a realm: a named set of subjects (user@host) and other groups that ACL
 * entries can name instead of a single subject.
 */
public class nSecurityGroup extends nSubject
{
    /**
     * A new, empty group
     */
    public nSecurityGroup(String aName)
    {
        super(new fAclGroup(aName));
    }

    public nSecurityGroup(fAclGroup aGroup)
    {
        super(aGroup);
    }

    /**
     * @return the group's name
     */
    public String getName()
    {
        return getSubject().getName();
    }

    public fAclGroup getSubject()
    {
        return (fAclGroup) super.getSubject();
    }

    /**
     * The members, subjects first then nested groups (as nSecurityGroup). The collection is a copy.
     */
    public Collection<nSubject> getMembers()
    {
        Collection<nSubject> members = new ArrayList<nSubject>();
        for (fSubject s : getSubject().getMembers())
        {
            if (s instanceof fAclGroup)
            {
                members.add(new nSecurityGroup((fAclGroup) s));
            }
            else
            {
                members.add(new nSubject(s));
            }
        }
        return members;
    }

    public String toString()
    {
        return getName();
    }
}
