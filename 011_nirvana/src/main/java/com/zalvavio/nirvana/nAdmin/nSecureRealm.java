/*
 * Describes a realm for transfer: its name, an optional mount point and remote cluster name, and a
 * list of connection details, plus the permission bits and display names layered on
 * fDefaultSecureObject. writeExternal emits the superclass state, then a flag byte recording which
 * optional strings are present, and readExternal consumes the same sequence. Realms compare and
 * sort by name through the SortedObject methods, with equals and hashCode kept consistent on that
 * name. check holds the realm's monitor around the inherited permission check.
 */
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fDefaultSecureObject;
import com.zalvavio.foundation.security.fSecurityGroupManager;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

/**
 * This is a data transfer object representing a realm
 */
public class nSecureRealm extends fDefaultSecureObject implements fExternalable, SortedObject
{

    /**
     * Allows access to administrator methods for the realm
     */
    public static final long REALM_ADMIN = 0x10;

    /**
     * Allows Add or removal of Realms from the realm
     */
    public static final long REALM_MANAGE_REALMS = 0x20;

    /**
     * Allows Add or removal of Joins to the realm
     */
    public static final long REALM_MANAGE_JOINS = 0x40;

    /**
     * Allows Add or removal of Channels from this realm
     */
    public static final long REALM_MANAGE_CHANNELS = 0x80;

    /**
     * Allows access to the realm
     */
    public static final long REALM_ALLOW_ACCESS = 0x100;

    /**
     * Allows the connection count for the realm to be overridden
     */
    public static final long REALM_OVERRIDE_CONNECTION_COUNT = 0x200;

    /**
     * Allows the configuration of the Enterprise Server to be managed
     */
    public static final long REALM_CONFIGURATION = 0x0400;

    /**
     * REALM_ALL is MAX_LEVEL - 1 = 0x7FFF, so every bit below 0x8000 is set, which covers all the
     * permission constants above.
     */
    private static long MAX_LEVEL = 0x8000;

    /**
     * Placeholder for last ACL, inclusive OR this ACL with the others to generate the ACL
     * 
     */
    public static final long REALM_ALL = MAX_LEVEL - 1;

    /**
     * The first four entries come from the superclass; the other seven follow the constants
     * REALM_ADMIN through REALM_CONFIGURATION, so entry i lines up with the value 1 << i, for
     * example entry 4 with 0x10.
     */
    protected static String[] ACL_NAMES = { fDefaultSecureObject.ACL_NAMES[0], fDefaultSecureObject.ACL_NAMES[1], fDefaultSecureObject.ACL_NAMES[2],
            fDefaultSecureObject.ACL_NAMES[3], "Use AdminAPI", "Manage Realms", "Manage Joins", "Manage Channels", "Allowed Access to Realm",
            "Override Connection count", "Manage Server Configuration" };

    /**
     * Kept parallel to ACL_NAMES entry for entry; both arrays hold eleven entries.
     */
    protected static String[] ACL_DESCRIPTIONS = { fDefaultSecureObject.ACL_DESCRIPTIONS[0], fDefaultSecureObject.ACL_DESCRIPTIONS[1],
            fDefaultSecureObject.ACL_DESCRIPTIONS[2], fDefaultSecureObject.ACL_DESCRIPTIONS[3], "Allowed to use the Admin API functions",
            "Allowed to add or remove remote realms", "Allowed to add or remove joins to this realm", "Allowed to add or remove channels from this realm",
            "Allowed to access this realm", "Allowed to override connection count", "Allowed to change the server configuration" };

    /**
     * Starts empty for each instance. setConnections and setConnectionsDetails replace the whole
     * list, while readExternal appends to it.
     */
    protected Vector<fConnectionDetails> myConnections = new Vector<fConnectionDetails>();
    protected String name;
    protected String myMountPoint;
    protected String myClusterName;

    /**
     * Leaves name, mount point and connections empty, a state that readExternal can fill.
     */
    public nSecureRealm()
    {
        super(false, false);
    }

    public nSecureRealm(String aName, String[] aConnections)
    {
        super(true);
        setName(aName);
        setConnections(aConnections);
    }

    public nSecureRealm(String aName, fConnectionDetails[] aConnections)
    {
        super(true);
        setName(aName);
        setConnectionsDetails(aConnections);
    }

    public nSecureRealm(fSecurityGroupManager aManager)
    {
        super(true);
        securityManager = aManager;
    }

    /**
     * Builds a fresh list from the strings, skipping null entries and any string whose
     * fConnectionDetails construction throws, then swaps in the whole list.
     */
    private void setConnections(String[] aConnections)
    {
        Vector<fConnectionDetails> connections = new Vector<fConnectionDetails>();
        for (String connection : aConnections)
        {
            if (connection != null)
            {
                try
                {
                    connections.addElement(new fConnectionDetails(connection));
                }
                catch(Exception e)
                {
                    // really cannot do much here
                }
            }                    
        }
        myConnections = connections;
    }
    
    public void setConnectionsDetails(fConnectionDetails[] aConnections)
    {        
        // Copies the array's elements into a new list, so later changes to the array do not alter
        // the realm.
        Vector<fConnectionDetails> newConnections = new Vector<fConnectionDetails>();
        newConnections.addAll(Arrays.asList(aConnections));
        myConnections = newConnections;
    }

    public nSecureRealm(String aName, Vector<fConnectionDetails> aConnections)
    {
        super(true);
        // Collections.copy needs a destination at least as long as the source, so the list is
        // sized first; the elements are shared, not cloned.
        myConnections.setSize(aConnections.size());
        Collections.copy(myConnections, aConnections);
        setName(aName);
    }

    public void init()
    {}
        
    /**
     * Gets the connection details of all connections permitted for this realm
     * including private and cluster connections
     * 
     * @return the connection details
     */
    public Vector<fConnectionDetails> getConnections()
    {
        // Returns the live list, so changes made by the caller affect this realm.
        return myConnections;
    }
    
    /**
     * Gets the connection details of the connections that are advertised and allow client connections.
     * 
     * @return the public connection details
     */
    public Vector<fConnectionDetails> getPublicConnections()
    {
        // Builds a separate list holding only details that are both advertised and accept client
        // connections.
        Vector<fConnectionDetails> publicList = new Vector<fConnectionDetails>();
        Vector<fConnectionDetails> connections = myConnections;
        for (int x = 0; x < connections.size(); x++)
        {
            fConnectionDetails details = connections.elementAt(x);
            if(details.getAdvertise() && details.getClientConnectFlag())
            {
                publicList.add(details);
            }
        }    
        
        return publicList;
    } 

    /**
     * Gets the name of the realm
     * 
     * @return the realm name
     */
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }


    public void setRemoteClusterName(String aName)
    {
        myClusterName = aName;
    }

    public String getRemoteClusterName()
    {
        return myClusterName;
    }

    public String getMountPoint()
    {
        return myMountPoint;
    }

    public void setMountPoint(String aMountPoint)
    {
        // A null argument leaves the current mount point unchanged.
        if (aMountPoint == null)
        {
            return;
        }

        try
        {
            // A '/' is always prepended before validation; if validateMountPoint throws, the
            // previous value is kept.
            myMountPoint = com.zalvavio.nirvana.base.nConstants.validateMountPoint("/" + aMountPoint);
        }
        catch (Exception e)
        {
            // invalid mount points are ignored
        }
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.base.fDefaultSecureObject#readExternal(com.zalvavio.foundation.io.fEventInputStream)
     */
    public void readExternal(fEventInputStream aIn) throws IOException
    {
        super.readExternal(aIn);
        name = aIn.readString();
        // Bit 1 of the mask means a mount point follows; bit 2 means a cluster name follows after
        // the connections.
        byte currMask = aIn.readByte();

        if ((currMask & 1) != 0)
        {
            myMountPoint = aIn.readString();
        }

        // Connections are appended to the existing list, so reading into an instance that already
        // has connections keeps the old ones as well.
        int size = aIn.readInt();
        for (int x = 0; x < size; x++)
        {
            fConnectionDetails details = new fConnectionDetails();
            details.readExternal(aIn);
            myConnections.addElement(details);
        }
        
        if ((currMask & 2) != 0)
        {
            myClusterName = aIn.readString();
        }
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.base.fDefaultSecureObject#writeExternal(com.zalvavio.foundation.io.fEventOutputStream)
     */
    public void writeExternal(fEventOutputStream aOut) throws IOException
    {
        super.writeExternal(aOut);
        aOut.writeString(name);
        // For example, a mount point and a cluster name that are both set give the mask 1 + 2 = 3.
        byte currMask = 0;
        if (myMountPoint != null)
        {
            currMask += 1;
        }
        if (myClusterName != null)
        {
            currMask += 2;
        }
        aOut.writeByte(currMask);

        // The field order must match readExternal: mount point, then connection count and entries,
        // then cluster name.
        if (myMountPoint != null)
        {
            aOut.writeString(myMountPoint);
        }        
        
        Vector<fConnectionDetails> v = myConnections;
        aOut.writeInt(v.size());
        for (int x = 0; x < v.size(); x++)
        {
            v.elementAt(x).writeExternal(aOut);
        }
        
        if (myClusterName != null)
        {
            aOut.writeString(myClusterName);
        }
    }


    /* (non-Javadoc)
     * @see com.zalvavio.foundation.base.fDefaultSecureObject#getACLNames()
     */
    public String[] getACLNames()
    {
        return ACL_NAMES;
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.base.fDefaultSecureObject#getACLDescriptions()
     */
    public String[] getACLDescriptions()
    {
        return ACL_DESCRIPTIONS;
    }

    public boolean check(fSubject aSubject, long aIndex)
    {
        return check(aSubject, aIndex, true);
    }

    /**
     * Holding this realm's monitor serializes concurrent permission checks on it.
     */
    public synchronized boolean check(fSubject aSubject, long aIndex, boolean aCheckParent)
    {
        return super.check(aSubject, aIndex, aCheckParent);
    }
    
    public boolean lessThan(Object o)
    {
        return compare(o) < 0;
    }
    
    public boolean isMatch(Object o)
    {
        return compare(o) == 0;
    }
    
    /**
     * Compares the other name against this one, so the sign is the reverse of
     * name.compareTo(other). For this 'b' and other 'a', 'a'.compareTo('b') is negative, so
     * lessThan returns true. Anything other than a realm or a String yields 1, so it never matches
     * or sorts lower.
     */
    private int compare(Object o)
    {
        if (o instanceof nSecureRealm)
        {
            return ((nSecureRealm)o).name.compareTo(name);
        }
        
        if (o instanceof String)
        {
            return ((String)o).compareTo(name);
        }
        
        return 1;
    }
    
    /**
     * Long keys never match or order realms.
     */
    public boolean equals(long l)
    {
        return false;
    }

    public boolean lessThan(long l)
    {
        return false;
    }

    public boolean equals(Object o)
    {
        return isMatch(o);
    }

    /**
     * Hashing on the name agrees with equals, which matches on the name only.
     */
    public int hashCode()
    {
        return (name == null) ? 0 : name.hashCode();
    }

    public String toString()
    {
        // Writes one line per field, adds the optional lines only when those fields are set, and
        // numbers the connection lines from 0.
        StringBuilder sb = new StringBuilder();
        sb.append("Name: ").append(name).append("\n");
        
        if (myMountPoint != null)
        {
            sb.append("Mount Point: ").append(myMountPoint).append(
                    "\n");
        }

        if (myClusterName != null)
        {
            sb.append("Cluster Name: ").append(myClusterName).append("\n");
        }

        for (int x = 0; x < myConnections.size(); x++)
        {
            sb.append("Connection : ").append(x).append(") ").append(myConnections.elementAt(x).toString()).append("\n");
        }

        return sb.toString();
    }
}
