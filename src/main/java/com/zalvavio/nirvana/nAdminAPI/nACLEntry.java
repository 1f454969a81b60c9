package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.nirvana.client.nSubject;

import java.util.BitSet;

/**
 * Base class for a nACL entry.
 */
public class nACLEntry implements SortedObject
{
    /**
     * Bit positions in myBitSet. Modify needs both ADD and REMOVE set.
     */
    private static final int ACL_ADD = 0;
    private static final int ACL_REMOVE = 1;
    private static final int ACL_LIST = 2;
    private static final int ACL_ADMIN = 3;

    protected String myName;
    protected String myHost;
    protected BitSet myBitSet;
    protected nSubject mySubject;
    protected boolean hasChanged = false;

    public nACLEntry(String name, String host) throws nAdminIllegalArgumentException
    {
        if (name == null)
        {
            throw new nAdminIllegalArgumentException("name is null");
        }
        if (host == null)
        {
            throw new nAdminIllegalArgumentException("host is null");
        }
        // Name and host are stored in lowercase, but the subject is built from the original-case
        // strings. Ordering, equality and hashCode all use the subject, so they stay
        // case-sensitive.
        myName = name.toLowerCase();
        myHost = host.toLowerCase();
        mySubject = new nSubject(name + "@" + host);
        myBitSet = new BitSet();
    }

    public nACLEntry(String name) throws nAdminIllegalArgumentException
    {
        this(name, new BitSet());
    }

    /**
     * Group entries leave myHost null.
     */
    public nACLEntry(nSecurityGroup sg)
    {
        myName = sg.getName();
        mySubject = sg;
        myBitSet = new BitSet();
    }

    public nACLEntry(fAclGroup sg, BitSet bits)
    {
        myName = sg.getName();
        mySubject = new nSecurityGroup(sg);
        myBitSet = bits;
    }

    public nACLEntry(nSecurityGroup sg, BitSet bits)
    {
        myName = sg.getName();
        mySubject = sg;
        myBitSet = bits;
    }

    /**
     * Return the subject this nACLEntry manages ( USER@HOST)
     * 
     * @return This nACLEntry's subject
     */
    public String getSubject()
    {
        return mySubject.getSubject().getName();
    }


    /**
     * Return this nACLEntry's user name. This is parsed out from the subject
     * 
     * @return This nACLEntry's user name.
     */
    public String getName()
    {
        return myName;
    }

    /**
     * Return this nACLEntry's host name. This is parsed out from the subject
     * 
     * @return This nACLEntry's host name.
     */
    public String getHost()
    {
        return myHost;
    }

    /**
     * Return is true if this nACLEntry can modify, it is false unless both the add and remove permissions are set
     * 
     * @return canModify
     */
    public boolean canModify()
    {
        return (myBitSet.get(ACL_ADD) && myBitSet.get(ACL_REMOVE));
    }

    /**
     * Set this nACLEntry so that it can/can't Modify
     * 
     * @param b set to true if this nACLEntry can modify, false if not
     */
    public void setModify(boolean b)
    {
        set(ACL_ADD, b);
        set(ACL_REMOVE, b);
        hasChanged = true;
    }

    public boolean canList()
    {
        return (myBitSet.get(ACL_LIST));
    }

    public void setList(boolean b)
    {
        set(ACL_LIST, b);
        hasChanged = true;
    }

    public boolean hasFullPrivileges()
    {
        return (myBitSet.get(ACL_ADMIN));
    }

    public void setFullPrivileges(boolean b)
    {
        set(ACL_ADMIN, b);
        hasChanged = true;
    }

    public boolean lessThan(long userid)
    {
        return false;
    }

    public boolean equals(long userid)
    {
        return false;
    }

    public boolean lessThan(Object o)
    {
        return (compare(o) < 0);
    }

    public boolean isMatch(Object o)
    {
        return (compare(o) == 0);
    }

    /**
     * Equality follows compare, so an entry equals a String holding the same subject name. This
     * stays consistent with hashCode, which also uses the subject name.
     */
    public boolean equals(Object o)
    {
        return (isMatch(o));
    }

    public int hashCode()
    {
        if (mySubject != null && mySubject.getName() != null)
            return mySubject.getName().hashCode();
        else
            return 0;
    }

    protected BitSet getBitSet()
    {
        return myBitSet;
    }

    protected nACLEntry(String name, String host, BitSet bits)
    {
        myName = name;
        myHost = host;
        mySubject = new nSubject(myName+"@"+myHost);
        myBitSet = bits;
    }

    protected void checkNullSubject(String subject) throws nAdminIllegalArgumentException
    {
        if (subject == null)
        {
            throw new nAdminIllegalArgumentException("subject is null");
        }
    }

    protected int checkMalformedSubject(String subject) throws nAdminIllegalArgumentException
    {
        int index = subject.indexOf("@");
        if (index == -1)
        {
            throw new nAdminIllegalArgumentException("malformed subject. Must be user@host");
        }

        return index;
    }

    protected void checkInvalidUserAndHost() throws nAdminIllegalArgumentException
    {
        if (myName == null || myName.equalsIgnoreCase(""))
        {
            throw new nAdminIllegalArgumentException("invalid user name given in subject");
        }
        if (myHost == null || myHost.equalsIgnoreCase(""))
        {
            throw new nAdminIllegalArgumentException("invalid host name given in subject");
        }
    }

    protected nACLEntry(String subject, BitSet bits) throws nAdminIllegalArgumentException
    {
        checkNullSubject(subject);
        int index = checkMalformedSubject(subject);

        mySubject = new nSubject(subject);

        try 
        {
            myName = mySubject.toString().substring(0, index);
        }
        catch(Exception e)
        {
            throw new nAdminIllegalArgumentException("invalid user name given in subject");
        }
        try 
        {
            myHost = mySubject.toString().substring(index+1);
        }
        catch(Exception e)
        {
            throw new nAdminIllegalArgumentException("invalid host name given in subject");
        }

        checkInvalidUserAndHost();

        myBitSet = bits;
    }

    protected void set(int n, boolean b)
    {
        if (b)
        {
            myBitSet.set(n);
        }
        else
        {
            myBitSet.clear(n);
        }
    }

    protected nACLEntry()
    {
        myName = "anonymous";
        myHost = "localhost";
        mySubject = new nSubject(myName+"@"+myHost);
        myBitSet = new BitSet();
    }

    private int compare(Object o)
    {
        if (o instanceof String)
        {
            return mySubject.getName().compareTo((String)o);
        }
        else if (o instanceof nACLEntry)
        {
            nACLEntry a = (nACLEntry)o;
            return mySubject.getName().compareTo(a.mySubject.getName());
        }
        else
        {
            // Any other type counts as greater, so lessThan is true and isMatch is false.
            return -1;
        }
    }


    /***
     * Set the permissions from a bitmap
     */
    protected void setPermissions(long bitmap) {
        // Bit i of the bitmap sets BitSet index i. For example, 11 (binary 1011) sets ADD, REMOVE
        // and ADMIN. Bits are only ever set, never cleared, so bits already present are kept.
        int mask =1;
        for (int i =0; i<63; i++)
        {
            if ((bitmap & mask) != 0)
            {
                myBitSet.set(i);
            }
            mask = mask << 1;
        }
    }


    /**
     * get the permissions as an bitmap
     * @param e the acl entry
     * @return the bitmap of permissions (only the lower permission bits fit into the bitmap)
     */
    protected static long getPermission(nACLEntry e) 
    {
        return e.convertBitMap();
    }


    /**
     * get the permissions as an bitmap
     * @return the bitmap of permissions (only the lower permission bits fit into the bitmap)
     */
    protected long convertBitMap()
    {
        // Inverse of setPermissions. For example, ADD and LIST set gives 1 + 4 = 5.
        int mask =1;
        long bitmap = 0;
        for (int i =0; i < myBitSet.size(); i++)
        {
            if (myBitSet.get(i))
            {
                bitmap = bitmap | mask;
            }
            mask = mask * 2;
        }
        return bitmap;
    }

    public BitSet getBitset() {
        return myBitSet;
    }

    /**
     * Clone the permissions.
     */
    public nACLEntry clone() {
        // The entry is rebuilt from its subject and then has name, host and flag copied over. The
        // BitSet is cloned so the copy's permissions are independent, while a group entry shares
        // the same nSecurityGroup.
        nACLEntry res = null;
        try {
            if ( mySubject instanceof nSecurityGroup )
                res = new nACLEntry((nSecurityGroup)mySubject);
            else
                res = new nACLEntry(getSubject());
        } catch(nAdminIllegalArgumentException aiae ) {
            // Wrapped as unchecked because clone declares no checked exceptions.
            throw new IllegalArgumentException(aiae);
        }
        res.myName = myName;
        res.myHost = myHost;
        res.myBitSet = (BitSet)myBitSet.clone();
        res.hasChanged = hasChanged;
        return res;
    }

    /**
     * Is this acl entry for a group
     * @return true if it is for a group
     */
    public boolean isGroup()
    {
        return mySubject.getSubject().isGroup();
    }
}
