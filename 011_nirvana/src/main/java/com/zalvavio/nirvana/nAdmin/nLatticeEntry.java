/*
 * Keeps one entry, ordered and compared by name alone, that carries an online flag and a one-byte
 * UID, and writes both into a single byte. The UID comes from the attached cluster member when one
 * is set, otherwise from the value last stored or read from a stream.
 */
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

final public class nLatticeEntry implements SortedObject, Cloneable {

    private String myName;
    private volatile boolean online;
    private byte UID = 0;
    private nClusterMember member;

    public nLatticeEntry()
    {
    }
    public nLatticeEntry(String aComponent, boolean aOnLine, nClusterMember aMember)
    {
        this.online = aOnLine;
        this.myName = aComponent;
        this.member = aMember;
    }

    /**
     * With a member attached, the result is the member's unique realm id only when that id is
     * cluster wide and not negative; every other case gives 0, so the value is never negative.
     * Without a member, the stored field is returned, for example -1 after reading a 0 from a
     * stream.
     */
    public byte getUID() {
        if (member != null)
        {
            UID = (byte) -1;
            if (member.isUIDClusterWide()) {
                UID = member.getUniqueRealmId();
            }
            if (UID < 0)
            {
                UID = 0;
            }
        }
        return UID;
    }

    public String getName()
    {
        return myName;
    }

    public boolean isOnline()
    {
        return online;
    }

	/**
	 * Numeric keys never match and never sort before an entry, so only lookups by name or by entry
	 * apply.
	 */
	public boolean lessThan(long aKey)
	{
		return false;
	}
	public boolean equals(long aKey)
	{
		return false;
	}

    public boolean lessThan(Object aKey)
    {
        return compare(aKey) < 0;
    }
    public boolean isMatch(Object aKey)
    {
        return compare(aKey) == 0;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object aOther)
    {
        return isMatch(aOther);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        return (myName == null)? 0: myName.hashCode();
    }

    /**
     * Compares names case-sensitively against another entry or a raw String, which lets a sorted
     * collection find an entry by name alone; any other type gives -1, so equals is false for it.
     */
    private int compare(Object other)
    {
        if (other instanceof nLatticeEntry)
        {
            final nLatticeEntry o = (nLatticeEntry) other;
            return myName.compareTo(o.getName());
        }
        if (other instanceof String)
        {
            final String name = (String) other;
            return myName.compareTo(name);
        }
        return -1;
    }

    public void setOnline()
    {
        this.online = true;
    }
    public void setOffline()
    {
        this.online = false;
    }


	public void writeExternal(fEventOutputStream aOut) throws java.io.IOException
	{
	    aOut.writeString(myName);
	    // UID in the upper bits, online flag in the lowest bit
	    byte value = (byte) (getUID() << 1);
	    // For example, UID 5 online gives 5 shifted left once, 10, plus 1, 11; readExternal then
	    // takes 11 % 2 = 1 as online and 11 >> 1 = 5 as the UID.
	    if (online) value++;
	    aOut.writeByte(value);
	}
	public void readExternal(fEventInputStream aIn) throws java.io.IOException
	{
	    myName = aIn.readString();
	    byte value = aIn.readByte();
	    online = (value%2 != 0);
	    UID = (byte) (value >> 1);
	    // A UID of 0 becomes -1 here; the member is not restored, so getUID keeps returning this
	    // stored value for a read entry.
	    if (UID == 0) UID = -1;
	}
	
	/**
	 * super.clone copies the fields, so the clone shares the same member object.
	 */
	public nLatticeEntry clone() throws CloneNotSupportedException
    {
        return (nLatticeEntry) super.clone();
    }
	
	public String toString() {
		return 
		"nLatticeEntry {" +
		"name=" + myName +
		(member != null ? ", member=" + member : "") +
		", online=" + online +
		", UID=" + UID +
		'}';
	}
}
