/*
 * Tracks one cluster member's view of the lattice: its master, its state, an online flag and a
 * name-sorted set of entries, and is itself sorted and matched by the member's name. A local
 * member reports the engine's state and the factory's cluster request id, while a remote one holds
 * values read from the stream or merged in by update. writeExternal and readExternal must keep the
 * same field order, and update merges a received copy into this one, reporting whether anything
 * changed.
 */
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

public class nLatticeMember implements SortedObject, fExternalable, nClusterIdFactory, Cloneable
{
    /**
     * Value 3, which getStateName shows as OFFLINE.
     */
    private static final int    sOffLineState = 3;
	private nClusterMember      myMember;
	private String              myMaster;
	private int                 myState;
	private SortedVector        myEntries = new SortedVector();
	private boolean             isOnline = false;
    private boolean             isLocal = false;
    private nClusterEngineStateMonitor myEngine;
    private nClusterIdFactory    myFactory;
    private long                 myLastClusterRequestId;

    /**
     * Default no arg constructor provided for fExternalable.
     */
	public nLatticeMember() {
    }
	
    /**
     * The member counts as local, and starts online, when its name equals the component name
     * ignoring case. With no factory given, this object serves as its own, so the request id
     * written for a local member is then 0.
     */
    public nLatticeMember(String aComponent, nClusterMember aMember, nClusterEngineStateMonitor aEngine, nClusterIdFactory aFactory)  
    { 
        myMember = aMember;
        if (myMember.getName().equalsIgnoreCase(aComponent))
        {
            isOnline = true;
            isLocal = true;
        }
        myFactory = aFactory;
        if (myFactory == null)
        {
            myFactory = this;
            if (isLocal)
            {
                System.out.println("This is a potential issue, since if we are local we should have the server state manager object here");
            }
        }
        myEngine = aEngine;
    }

    /**
     * Copies the member and master and shares the same entry objects rather than cloning them; the
     * online and local flags, state, engine and factory keep their defaults, and any entry the
     * sorted vector refuses is dropped without notice.
     */
    public nLatticeMember(nLatticeMember aMember)  
    { 
        myMember = aMember.myMember;
        myMaster = aMember.myMaster;
        for (int i=0;i<aMember.myEntries.size();i++)
        {
            try
            {
                myEntries.add(aMember.myEntries.elementAt(i));
            }catch(Exception e)
            {
            }
        }
    }
    
    /**
     * Unlike the copy constructor, gives the clone its own entry objects through
     * nLatticeEntry.clone, while the member, engine and factory stay shared with the original.
     */
    public nLatticeMember clone() throws CloneNotSupportedException
    {
        nLatticeMember c = (nLatticeMember) super.clone();
        c.myEntries = new SortedVector();
        for (int i=0;i<myEntries.size();i++)
        {
            nLatticeEntry e = (nLatticeEntry)myEntries.elementAt(i);
            try
            {
                c.myEntries.add(e.clone());
            }catch(Exception ex)
            {
            }
        }
        return c;
    }
    
    public boolean isLocal() {
        return isLocal;
    } 

    public long getLastClusterRequestId() {
        return myLastClusterRequestId;
    }
    
    public void setLastClusterRequestId(long aClusterRequestId) {
        myLastClusterRequestId = aClusterRequestId;
    }

    /**
     * A local member asks the engine for the live state, so setOffline and update do not change
     * what it reports here; a remote member returns myState.
     */
    public int getState() {
        if (isLocal)
        {
            return myEngine.getState();
        }
		return myState;
	}

    public void setMaster(String aMaster)
    {
        myMaster = aMaster;
    }
    public String getMaster()
    {
        return myMaster;
    }

	public String getName()
	{
	    return myMember.getName();
	}

    public boolean canBeMaster()
    {
        return myMember.canBeMaster();
    }

    public boolean isPrimeSite()
    {
        return myMember.isPrimeSite();
    }

    public String getSiteName()
    {
        return myMember.getSiteName();
    }



    /**
     * Returns the live vector, so callers that change it change this member's entries.
     */
    public SortedVector getEntries() {
		return myEntries;
	}
    /**
     * Matches through the String branch of nLatticeEntry's comparison, so the lookup is
     * case-sensitive.
     */
    public nLatticeEntry find(String aRealmName)
    {
        return (nLatticeEntry)myEntries.get(aRealmName);
    }
    /**
     * The entry naming this member, ignoring case, is marked online before insertion; an exception
     * from the insert is logged rather than thrown.
     */
    public void add(nLatticeEntry aEntry)
    {
        try
        {
            if (aEntry.getName().equalsIgnoreCase(myMember.getName()))
            {
                aEntry.setOnline();
            }

            myEntries.add(aEntry);
        }catch(Exception e)
        {
            nConstants.logger.warn(e);
        }
    }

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

    /**
     * Orders and matches by the member's name, case-sensitively, against another member or a plain
     * String; other types give -1, so equals is false for them, and hashCode uses the same name.
     */
    private int compare(Object other)
    {
        if (other instanceof nLatticeMember)
        {
            final nLatticeMember o = (nLatticeMember) other;
            return myMember.getName().compareTo(o.getName());
        }
        if (other instanceof String)
        {
            final String name = (String) other;
            return myMember.getName().compareTo(name);
        }
        return -1;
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
        return (myMember == null || myMember.getName() == null) ? 0 : myMember.getName().hashCode();
    }

    /**
     * Writes, in the order readExternal reads: member, a master presence flag and name, the entry
     * count and entries, the state, the local flag, and the request id only for a local member.
     * The lock on myEntries is held while the count and the entries are written.
     */
    public void writeExternal(fEventOutputStream aOut) throws java.io.IOException
	{
		myMember.writeExternal(aOut);
		aOut.writeBoolean(myMaster != null);
		if (myMaster != null)
		{
			aOut.writeString(myMaster);
		}
		synchronized(myEntries)
		{
			aOut.writeInt(myEntries.size());
			for(int i=0;i<myEntries.size();i++)
			{
		    	nLatticeEntry e = (nLatticeEntry)myEntries.elementAt(i);
		    	e.writeExternal(aOut);
			}
        }
        // Local members send the engine's live state; remote ones send the value held in myState.
        aOut.writeInt(getState());
        aOut.writeBoolean(isLocal);
        if (isLocal)
        {
            aOut.writeLong(myFactory.getClusterRequestId());
        }
	}

	
	/**
	 * Read entries are added to any already held rather than replacing them, and isLocal stays
	 * false, so a read copy reports the state from the stream; an absent request id reads as 0.
	 */
	public void readExternal(fEventInputStream aIn) throws java.io.IOException
	{
	    myMember = new nClusterMember();
	    myMember.readExternal(aIn);
		if (aIn.readBoolean())
		{
		    myMaster = aIn.readString();
		}
		else
		{
		    myMaster = null;
		}
		int i = aIn.readInt();
		for(int x=0;x<i;x++)
		{
		    nLatticeEntry e = new nLatticeEntry();
		    e.readExternal(aIn);
		    try
		    {
		        myEntries.add(e);
		    }catch(Exception ex)
		    {
		    }
		}
		myState = aIn.readInt();
        if (aIn.readBoolean())
        {
            myLastClusterRequestId = aIn.readLong();
        }
        else
        {
            myLastClusterRequestId = 0;
        }
	}
    
    public void setOnline()
    {
        this.isOnline = true;
    }
    /**
     * Clears the master, sets state 3 and marks every entry offline.
     */
    public void setOffline()
    {
        this.isOnline = false;
        myMaster = null;
        myState = sOffLineState;
        for(int x=0;x<myEntries.size();x++)
        {
            nLatticeEntry e = (nLatticeEntry) myEntries.elementAt(x);
            e.setOffline();
        }
    }
	
    public boolean isOnline()
    {
        return isOnline;
    }
    
    public int getNoOnline()
    {
        int c=0;
        for(int x=0;x<myEntries.size();x++)
        {
            nLatticeEntry e = (nLatticeEntry) myEntries.elementAt(x);
            if (e.isOnline()) c++;
        }
        return c;
    }
	
	/**
	 * Merges a received copy and returns true if anything changed; the master follows aM's,
	 * including becoming null. When entry counts differ, this member takes aM's entry objects
	 * wholesale; when counts match, only online flags are copied position by position, without
	 * checking names. For example [A online, B offline] against [A online, B online] sets B online
	 * and returns true.
	 */
	public boolean update(nLatticeMember aM)
	{
	    boolean updated = false;
	    if (isOnline != aM.isOnline)
	    {
	        updated = true;
	        isOnline = aM.isOnline;
	    }
		if (myMaster == null && aM.myMaster != null)
		{
		    updated = true;
		    myMaster = aM.myMaster;
		}
		else if (myMaster != null)
		{
			if (aM.myMaster == null)
			{
			    myMaster = null;
			    updated = true;
			}
			else if (!myMaster.equals(aM.myMaster))
			{
			    updated = true;
			    myMaster = aM.myMaster;
			}
		}
		if (myState != aM.myState)
		{
		    updated = true;
			myState = aM.myState;
		}
		if (myEntries.size() != aM.myEntries.size())
		{
		    updated = true;
		    myEntries.removeAllElements();
		    for (int i=0;i<aM.myEntries.size();i++)
		    {
		        try
		        {
		            myEntries.add(aM.myEntries.elementAt(i));
		        }catch(Exception e)
		        {
		        }
		    }
		}
		else
		{
		    for (int i=0;i<aM.myEntries.size();i++)
		    {
		        nLatticeEntry my = (nLatticeEntry) myEntries.elementAt(i);
		        nLatticeEntry he = (nLatticeEntry) aM.myEntries.elementAt(i);
		        if (my.isOnline() != he.isOnline())
		        {
		            updated = true;
		            if (he.isOnline())
		            {
		                my.setOnline();
		            }else
		            {
		                my.setOffline();
		            }
		        }
		    }
		}
		return updated;
	}

    /**
     * Serves when this object is its own factory, and yields 0 in every case.
     */
    public long getClusterRequestId() {
        return 0;
    }

    public nClusterMember getMember() {
        return myMember;
    }

    /**
     * Shows the stored myState rather than the engine's state, even for a local member.
     */
    public String toString() {
        return "nLatticeMember {" +
               "member=" + myMember +
               (myMaster != null ? ", master=" + myMaster : "") +
               ", state=" + getStateName(myState) +
               (myEntries != null ? ", entries=" + myEntries : "") +
               ", isOnline=" + isOnline +
               ", isLocal=" + isLocal +
               ", lastClusterRequestId=" + myLastClusterRequestId +
               '}';
    }

    public String toString(String aIndent) {
        final StringBuilder builder = new StringBuilder();
        builder.append("nLatticeMember {\n");
        builder.append(aIndent).append("member=").append(myMember).append("\n");
        if (myMaster != null) builder.append(aIndent).append("master=").append(myMaster).append("\n");
        builder.append(aIndent).append("state=").append(getStateName(myState)).append("\n");
        if (myEntries != null) builder.append(aIndent).append("entries=").append(myEntries.toString("\n" + aIndent + aIndent)).append("\n");
        builder.append(aIndent).append("isOnline=").append(isOnline).append("\n");
        builder.append(aIndent).append("isLocal=").append(isLocal).append("\n");
        builder.append(aIndent).append("lastClusterRequestId=").append(myLastClusterRequestId).append("\n");
        builder.append(aIndent).append("}");
        return builder.toString();
    }
    
    /**
     * Values outside 0 to 5 print as UNKNOWN.
     */
    private static String getStateName(int aState) {
        switch (aState) {
            case 0: return "INITIAL";
            case 1: return "MASTER";
            case 2: return "SLAVE";
            case 3: return "OFFLINE";
            case 4: return "ONLINE";
            case 5: return "RECOVERY";
        }
        return "UNKNOWN";
    }
}
