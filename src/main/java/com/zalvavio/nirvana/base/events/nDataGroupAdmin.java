/*
 * Carries a data-group administration request as a numbered command plus whichever operands it
 * needs, and turns it to and from a byte stream. Constructors pick the command and the first
 * operands, and setters fill the rest. performWrite packs each optional field's presence and the
 * priority into one int mask ahead of the payload, so performRead rebuilds exactly the fields that
 * were sent. Conflation settings live in a small dictionary that exists only after a positive
 * interval or a merge flag has been set. Field order in performWrite and performRead must stay
 * identical, because the mask says which fields follow but not where.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nDataGroup;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class nDataGroupAdmin extends nSynchronous
{
	/**
	 * Keys under which the conflation interval and merge flag are stored in myConflationConfig;
	 * writer and reader must agree on them.
	 */
	private static final String c_Interval = "i";
	private static final String c_Merge = "m";
	/**
	 * Command codes stored in myCommand and sent as a plain int; the numbering has gaps, so a new
	 * code must not reuse any of these values.
	 */
	public static final int sAddGroup = 0;
	public static final int sDelGroup = 2;
	public static final int sGetDefault = 3;
	public static final int sAddGroups = 4;
	public static final int sGetAll = 5;
	public static final int sDelGroups = 6;
	public static final int sRecoverClient = 7;
	public static final int sAddStream = 10;
	public static final int sDelStream = 11;
	public static final int sAddPublishers = 21;
	public static final int sGetPublishers = 22;
	public static final int sDelPublishers = 23;
	public static final int sAddListener = 24;
	private int myCommand;
	private String myName;
	private String myGroup;
	private String[] myStreams;
	private nDataGroup myDataGroup;
	private Collection<nDataGroup> myGroups;
	private boolean registerListener;
	private boolean hasGroupRegistration;
    private boolean isSnoop = false;
    private boolean enableMulticast;
    private boolean deleteReplacedEvents;
	/**
	 * Kept within 0..9 by setPriority and sent in the mask bits from 2048 upward; 4 is the value
	 * until a caller sets another.
	 */
	private int priority = 4;

	private fEventDictionary myConflationConfig;

	/**
	 * Used by createInstance and getClone to make an empty event tagged DATA_GROUP_ADMIN; every
	 * other constructor chains here, directly or through this(aCommand), so the tag is always set.
	 */
	public nDataGroupAdmin()
	{
		super(nEventFactory.DATA_GROUP_ADMIN);
	}

	public nDataGroupAdmin(int aCommand, boolean aRegisterListener)
	{
		this();
		registerListener = aRegisterListener;
		myCommand = aCommand;
	}

	public nDataGroupAdmin(int aCommand)
	{
		this();
		myCommand = aCommand;
	}

	public nDataGroupAdmin(int aCommand, String aName)
	{
		this(aCommand);
		myName = aName;
	}

	public nDataGroupAdmin(int aCommand, String[] aStreams)
	{
		this(aCommand);
		myStreams = aStreams;
	}

	public nDataGroupAdmin(int aCommand, String aGroupName, String aName)
	{
		this(aCommand);
		myName = aName;
		myGroup = aGroupName;
	}

	public nDataGroupAdmin(int aCommand, String aGroupName, String[] aStreams)
	{
		this(aCommand);
		myStreams = aStreams;
		myGroup = aGroupName;
	}

	public int getCommand()
	{
		return myCommand;
	}

	public String getName()
	{
		return myName;
	}

	public void setName(String aName)
	{
		myName = aName;
	}

	public void setGroups(Collection<nDataGroup> groups)
	{
		myGroups = groups;
	}

	public void setGroup(nDataGroup dataGroup)
	{
		myDataGroup = dataGroup;
	}

	public nDataGroup getGroup()
	{
		return myDataGroup;
	}

	public Collection<nDataGroup> getGroups()
	{
		return myGroups;
	}

	public String getGroupName()
	{
		return myGroup;
	}

	public boolean hasRegisterListener()
	{
		return registerListener;
	}

	public void setRegisterListener(boolean shouldListen)
	{
		registerListener = shouldListen;
	}

	public boolean isSnoopStream()
	{
		return isSnoop;
	}
	
	public void setSnoopStream(boolean snoop)
	{
		isSnoop = snoop;
	}
	
	public boolean isDeleteReplacedEvents()
	{
		return deleteReplacedEvents;
	}

	public void setDeleteReplacedEvents(boolean deleteReplacedEvents)
	{
		this.deleteReplacedEvents = deleteReplacedEvents;
	}

	public String[] getStreams()
	{
		return myStreams;
	}

	public void resetStreams()
	{
		myStreams = null;
	}

	/**
	 * Returns a blank event for the reader to fill; command 0 is only a placeholder that
	 * performRead overwrites.
	 */
	public nEvent createInstance()
	{
		return new nDataGroupAdmin(0);
	}

	public boolean hasConflation()
	{
		return myConflationConfig != null;
	}

	/**
	 * An interval of zero or less drops the whole conflation dictionary, merge flag included, so
	 * hasConflation turns false. A positive value creates the dictionary on first use and stores
	 * the interval under c_Interval.
	 */
	public void setConflationInterval(long aInterval)
	{
		if (aInterval <= 0)
		{
			myConflationConfig = null;
		}
		else
		{
			if (myConflationConfig == null) myConflationConfig = new fEventDictionary();
			myConflationConfig.put(c_Interval, aInterval);
		}
	}

	public boolean isEnableMulticast()
	{
		return this.enableMulticast;
	}

	public void setEnableMulticast(boolean aEnableMulticast)
	{
		this.enableMulticast = aEnableMulticast;
	}

	public boolean hasGroupRegistration()
	{
		return hasGroupRegistration;
	}

	public void setGroupRegistration(boolean aGroupRegistration)
	{
		this.hasGroupRegistration = aGroupRegistration;
	}

	/**
	 * Copies field by field, including the request id. The arrays, collection, data group and
	 * conflation dictionary are shared with the original rather than copied, so changing their
	 * contents through the clone changes the original too.
	 */
	public nEvent getClone()
	{
		nDataGroupAdmin aClone = new nDataGroupAdmin();

		aClone.myCommand            = myCommand;
		aClone.myConflationConfig   = myConflationConfig;
		aClone.myDataGroup          = myDataGroup;
		aClone.myGroup              = myGroup;
		aClone.myId                 = myId;
		aClone.myName               = myName;
		aClone.myStreams            = myStreams;
		aClone.isSnoop              = isSnoop;
		aClone.hasGroupRegistration = hasGroupRegistration;
		aClone.setRequestId(myUniqueRequestId);
		aClone.priority = priority;
		aClone.registerListener = registerListener;
		aClone.enableMulticast = enableMulticast;
		aClone.deleteReplacedEvents = deleteReplacedEvents;
		aClone.myGroups = myGroups;

		return aClone;
	}

	public long getConflationInterval()
	{
		// -1 marks that no conflation dictionary exists.
		if (myConflationConfig == null) return -1;
		return myConflationConfig.getLong(c_Interval);
	}

	public void setConflationMerge(boolean aMerge)
	{
		// Creates the dictionary if needed, so setting merge alone, even to false, makes
		// hasConflation true and adds the dictionary to the written payload.
		if (myConflationConfig == null) myConflationConfig = new fEventDictionary();
		myConflationConfig.put(c_Merge, aMerge);
	}

	public boolean getConflationMerge()
	{
		if (myConflationConfig == null) return false;
		return myConflationConfig.getBoolean(c_Merge);
	}

	public void setPriority(int priority)
    {
        // The range check keeps the value within the 4 bits that performRead masks back out.
        if ((priority < 0) || (priority > 9))
            throw new IllegalArgumentException(String.format("Group Priority must be between %d and %d", 0,
                9));

		this.priority = priority;
	}

	public int getPriority()
	{
		return priority;
	}

	protected void performWrite(fEventOutputStream aOut) throws IOException
	{
		super.performWrite(aOut);

		// Presence mask. Bit 1 is the name, 2 the groups, 4 the group name, 8 the
		// register-listener flag, 16 the data group, 32 the streams, 64 conflation, 128 group
		// registration, 256 snoop, 512 multicast and 1024 delete-replaced; bits from 2048 upward
		// hold the priority. Example: name set, listener on and priority 4 give 1 + 8 + (4 << 11)
		// = 8201.
		int aVal = 0;
		if (myName != null) aVal++;
		if (myGroups != null) aVal = aVal + 2;
		if (myGroup != null) aVal = aVal + 4;
		if (registerListener) aVal = aVal + 8;
		if (myDataGroup != null) aVal = aVal + 16;
		if (myStreams != null) aVal = aVal + 32;
		if (myConflationConfig != null) aVal = aVal + 64;
		if (hasGroupRegistration) aVal = aVal + 128;
		if (isSnoop) aVal = aVal + 256;
		if (enableMulticast) aVal = aVal + 512;
		if (deleteReplacedEvents) aVal = aVal + 1024;

		aVal = aVal + (priority << 11);

		// The command goes first and the mask second, which is the order performRead reads them
		// in.
		aOut.writeInt(myCommand);
		aOut.writeInt(aVal);

		if (myName != null) aOut.writeString(myName);
		if (myGroups != null)
		{
			Iterator<nDataGroup> it = myGroups.iterator();
			// The count precedes the groups so the reader knows how many nDataGroup records to
			// pull.
			aOut.writeInt(myGroups.size());
			while(it.hasNext())
			{
				nDataGroup g = it.next();
				g.writeExternal(aOut);
			}
		}
		if (myGroup != null) aOut.writeString(myGroup);
		if (myDataGroup != null) myDataGroup.writeExternal(aOut);

		if (myStreams != null)
		{
			aOut.writeInt(myStreams.length);
			for (int i=0;i<myStreams.length;i++) aOut.writeString(myStreams[i]);
		}

		if (myConflationConfig != null) myConflationConfig.writeExternal(aOut);
	}

	protected void performRead(fEventInputStream aIn) throws IOException, ClassNotFoundException
	{
		super.performRead(aIn);
		// Reads in the same order performWrite wrote. A field whose mask bit is clear is not read
		// and keeps its current value; the boolean flags are always assigned from the mask.
		myCommand = aIn.readInt();
		int aVal = aIn.readInt();
		if ((aVal & 1) != 0) myName = aIn.readString();
		if ((aVal & 2) != 0)
		{
			int aLen = aIn.readInt();
			// Groups are rebuilt into a new LinkedList, so the receiver's collection type may
			// differ from the sender's.
			myGroups = new LinkedList<nDataGroup>();
			for(int i=0;i<aLen;i++)
			{
				nDataGroup aGroup = new nDataGroup();
				aGroup.readExternal(aIn);
				myGroups.add(aGroup);
			}
		}
		if ((aVal & 4) != 0) myGroup = aIn.readString();
		registerListener = (aVal & 8) != 0;
		if ((aVal & 16) != 0)
		{
			myDataGroup = new nDataGroup();
			myDataGroup.readExternal(aIn);
		}
		if ((aVal & 32) != 0)
		{
			int aLen = aIn.readInt();
			// A negative count is rejected as corrupt input before any string is read.
			if (aLen < 0) throw new IOException("Invalid stream count " + aLen);
			LinkedList<String> aStreams = new LinkedList<String>();
			for (int i=0;i<aLen;i++) aStreams.add(aIn.readString());
			myStreams = aStreams.toArray(new String[aStreams.size()]);
		}
		if ((aVal & 64) != 0)
		{
			myConflationConfig = new fEventDictionary();
			myConflationConfig.readExternal(aIn);
		}
		hasGroupRegistration = (aVal & 128) != 0;
		isSnoop = (aVal & 256) != 0;
		enableMulticast = (aVal & 512) != 0;
		deleteReplacedEvents = (aVal & 1024) != 0;

		// Shifts out the eleven flag bits and keeps four bits; for 8201, 8201 >> 11 is 4 and 4 &
		// 15 is 4.
		int ordinal = aVal >> 11;
		priority = ordinal & 15;
	}
}
