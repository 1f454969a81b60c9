/*
 * Holds a group's id, name, description, permission bits and members, with a flag that each
 * mutator sets and only setModified clears. addUser and delUser keep both sides of a membership in
 * step by also updating the user.
 */
package com.zalvavio.foundation.authentication;

import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A named group of users. The permissions of a group are granted to every user in it (see
 * fUser.getTotalPermissions).
 */
public class fGroup
{
    protected int       myId;
    protected String    myName;
    protected String    myDescription;
    /**
     * Bit i set means the permission with id i is granted. 64 is only the initial size; a BitSet
     * grows for larger ids.
     */
    protected BitSet    myPermissions;
    /**
     * Members are keyed by user name, so adding a second user with the same name replaces the
     * first.
     */
    protected Hashtable myUsers;
    protected boolean   isModified = false;

    public fGroup(int id, String name, String description)
    {
        myId          = id;
        myName        = name;
        myDescription = description;
        myPermissions = new BitSet(64);
        myUsers       = new Hashtable();
    }

    public int getId()
    {
        return myId;
    }

    public String getName()
    {
        return myName;
    }

    public String getDescription()
    {
        return myDescription;
    }

    public void setDescription(String d)
    {
        myDescription = d;
        isModified = true;
    }

    public BitSet getPermissions()
    {
        // Returns the live set, so changes made through it, as fAuthenticator.reload makes, do not
        // set isModified.
        return myPermissions;
    }

    public void setPermission(fPermission p)
    {
        myPermissions.set(p.getId());
        isModified = true;
    }

    public void clearPermission(fPermission p)
    {
        myPermissions.clear(p.getId());
        isModified = true;
    }

    public boolean can(fPermission p)
    {
        // True only for a bit set on this group itself.
        return myPermissions.get(p.getId());
    }

    /**
     * Adds the user to the group and the group to the user
     */
    public void addUser(fUser user)
    {
        myUsers.put(user.getName(), user);
        user.setGroup(this);
        isModified = true;
    }

    /**
     * Removes the user from the group and the group from the user
     */
    public void delUser(fUser user)
    {
        myUsers.remove(user.getName());
        user.delGroup(this);
        isModified = true;
    }

    public boolean hasUser(String name)
    {
        return myUsers.containsKey(name);
    }

    public Enumeration getUsers()
    {
        // Enumerates the group's own table, not a copy, unlike fAuthenticator.getUsers.
        return myUsers.elements();
    }

    public int getNumUsers()
    {
        return myUsers.size();
    }

    public boolean isModified()
    {
        return isModified;
    }

    public void setModified(boolean isModified)
    {
        this.isModified = isModified;
    }

    public String toString()
    {
        return myName;
    }
}
