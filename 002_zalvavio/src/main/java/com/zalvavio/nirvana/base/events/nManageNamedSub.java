/*
 * A command on a named subscriber of a channel, such as add, delete, get, unbind, rebuild or
 * clear. Each instance is event 85 and holds the channel attribute id rather than the attributes
 * themselves. Besides the command and name, it carries a name id, a start event id, a persistence
 * flag, several boolean options, an optional selector and an optional list of named objects.
 * performWrite packs the boolean options and the selector's presence into one flag byte, and
 * performRead unpacks them in the same field order.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nBaseNamedObject;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class nManageNamedSub extends nCachedChannelAttributes
{
	/**
	 * Each flag is a distinct power of two, so adding them in performWrite gives the same byte as
	 * a bitwise OR.
	 */
	protected static final byte sIsClusterWide = 1;
	protected static final byte sIsPriorityEnabled = 2;
	protected static final byte sIsQueued = 4;
	protected static final byte sIsShared = 8;
	protected static final byte sHasSelector = 16;
	protected static final byte sHasQueueId = 32;
	protected static final byte sIsSerial = 64;

	/**
	 * Command codes; they are passed to the constructors and stored as a byte in myCommand.
	 */
	public static final int sAdd = 0;
	public static final int sDel = 1;
	public static final int sGet = 2;
	public static final int sUnbind = 3;
	public static final int sAddOrFail = 4;
	public static final int sRebuild = 5;
	public static final int sClear = 6;

	protected String myName;
	protected byte myCommand;
	protected long myUniqueId;
	protected long myStartEID;
	protected boolean isPersistent;
	protected boolean isClusterWide;
	protected boolean isPriorityEnabled = false;
	protected boolean isShared = false;
	protected boolean isQueued = false;
	protected boolean isSerial = false;
	protected String mySelector;

	/**
	 * Sent only when non-null, behind a presence boolean and a count.
	 */
	protected nBaseNamedObject[] myList = null;

	public nManageNamedSub()
	{
	}

	public nManageNamedSub(nChannelAttributes myAttributes, byte myCommand, String myName)
	{
		// Defaults: not persistent, not cluster-wide, start id -1, and priority, queued, shared
		// and serial all false.
		this(myAttributes, myCommand, myName, false, false, -1, false, false, false, false);
	}

	public nManageNamedSub(nChannelAttributes myAttributes, byte myCommand, String myName, boolean isPersistent)
	{
		this(myAttributes, myCommand, myName, isPersistent, false, -1, false, false, false, false);

	}

	public nManageNamedSub(nChannelAttributes myAttributes, byte myCommand, String myName, boolean isPersistent, boolean isClusterWide, long startEID, boolean isPriorityEnabled, boolean isQueued, boolean isShared, boolean isSerial)
	{
		super(85, myAttributes.getUniqueId());

		this.myName = myName;
		this.myCommand = myCommand;

		this.isClusterWide = isClusterWide;
		this.isPersistent = isPersistent;
		this.myStartEID = startEID;
		this.isPriorityEnabled = isPriorityEnabled;
		this.isShared = isShared;
		this.isQueued = isQueued;
		this.isSerial = isSerial;
	}

	/**
	 * Copies every scalar field and the selector but not myList, so the copy starts with a null
	 * list.
	 */
	public nManageNamedSub(nManageNamedSub sub)
	{
		super(85, sub.myChannelAttributeId);

		myName = sub.myName;
		myCommand = sub.myCommand;
		myUniqueId = sub.myUniqueId;
		myStartEID = sub.myStartEID;
		isPersistent = sub.isPersistent;
		isClusterWide = sub.isClusterWide;
		isPriorityEnabled = sub.isPriorityEnabled;
		isShared = sub.isShared;
		isQueued = sub.isQueued;
		mySelector = sub.mySelector;
		isSerial = sub.isSerial;
	}

	/**
	 * Builds a rebuild command that carries only the name id and selector. The name is set to an
	 * empty string rather than left null.
	 */
	public nManageNamedSub(long myChannelAttributeId, long nameId, String mySelector)
	{
		super(85, myChannelAttributeId);

		this.mySelector = mySelector;
		this.myUniqueId = nameId;

		this.myCommand = sRebuild;
		this.myName = "";
	}

	/**
	 * isQueued and isSerial are not parameters here, so they stay false.
	 */
	public nManageNamedSub(long myChannelAttributeId, byte myCommand, String myName, boolean isPersistent, boolean isClusterWide, long startEID, boolean isPriorityEnabled, boolean isShared)
	{
		super(85, myChannelAttributeId);

		this.myName = myName;
		this.myCommand = myCommand;

		this.isClusterWide = isClusterWide;
		this.isPersistent = isPersistent;
		this.myStartEID = startEID;
		this.isPriorityEnabled = isPriorityEnabled;
		this.isShared = isShared;
	}

	public String getSelector()
	{
		return mySelector;
	}

	/**
	 * Sets the selector on the subscriber
	 * 
	 * @param sel
	 */
	public void setSelector(String sel)
	{
		mySelector = sel;
	}

	public nEvent createInstance()
	{
		return new nManageNamedSub();
	}

	public String getName()
	{
		return myName;
	}

	public byte getCommand()
	{
		return myCommand;
	}

	public long getNameId()
	{
		return myUniqueId;
	}

	public boolean isPersistant()
	{
		return isPersistent;
	}

	public boolean isShared()
	{
		return isShared;
	}

	public boolean isQueued()
	{
		return isQueued;
	}

	public boolean isPriorityEnabled()
	{
		return isPriorityEnabled;
	}

	public boolean isSerial()
	{
		return isSerial;
	}

	public void setNameId(long uniqueId)
	{
		myUniqueId = uniqueId;
	}

	public void setList(nBaseNamedObject[] myList)
	{
		this.myList = myList;
	}

	public boolean isClusterWide()
	{
		return isClusterWide;
	}

	/**
	 * Needs a list holding at least one entry. A null list raises NullPointerException and an
	 * empty one raises ArrayIndexOutOfBoundsException.
	 */
	public nBaseNamedObject getObject()
	{
		return myList[0];
	}

	public long getEID()
	{
		return myStartEID;
	}

	public void setClusterWide(boolean wide)
	{
		isClusterWide = wide;
	}

	public nBaseNamedObject[] getList()
	{
		return myList;
	}

	public void setChannelAttributesId(long myChannelAttributeId)
	{
		this.myChannelAttributeId = myChannelAttributeId;
	}

	protected void performWrite(fEventOutputStream dos) throws IOException
	{
		super.performWrite(dos);
		dos.writeByte(myCommand);
		dos.writeString(myName);
		// Keeps the field layout that performRead expects, since it reads and discards this long.
		dos.writeLong(-1L); // no longer used
		dos.writeLong(myUniqueId);
		dos.writeBoolean(isPersistent);
		if (myList != null)
		{
			dos.writeBoolean(true);
			dos.writeInt(myList.length);
			for (nBaseNamedObject d : myList)
				d.writeExternal(dos);
		}
		else
			dos.writeBoolean(false);
		dos.writeLong(myStartEID);

		// Example: cluster-wide and shared with a selector set gives 1 + 8 + 16 = 25. The
		// cluster-wide case can assign rather than add because flags is still zero at that point.
		byte flags = 0x0;
		if (isClusterWide)
			flags = sIsClusterWide;
		if (isPriorityEnabled)
			flags += sIsPriorityEnabled;
		if (isShared)
			flags += sIsShared;
		if (isQueued)
			flags += sIsQueued;
		if (isSerial)
			flags += sIsSerial;

		if (mySelector != null)
			flags += sHasSelector;

		// The selector string follows the flag byte only when the sHasSelector bit is set, which
		// is the bit performRead checks before reading it.
		dos.writeByte(flags);
		if (mySelector != null)
			dos.writeString(mySelector);
	}

	protected void performRead(fEventInputStream dis) throws IOException
	{
		super.performRead(dis);
		myCommand = dis.readByte();
		myName = dis.readString();
		dis.readLong();
		myUniqueId = dis.readLong();
		isPersistent = dis.readBoolean();
		boolean ret = dis.readBoolean();
		// When the list is absent, myList keeps its earlier value.
		if (ret)
		{
			int noObjects = dis.readInt();
			// A negative count is rejected before reading any objects.
			if (noObjects < 0)
			{
				throw new IOException("Invalid object count " + noObjects);
			}
			List<nBaseNamedObject> objects = new ArrayList<nBaseNamedObject>();

			for (int u = 0; u < noObjects; u++)
			{
				nBaseNamedObject d = new nBaseNamedObject();
				d.readExternal(dis);
				objects.add(d);
			}
			myList = objects.toArray(new nBaseNamedObject[objects.size()]);
		}

		myStartEID = dis.readLong();
		byte flags = dis.readByte();
		isClusterWide = (flags & sIsClusterWide) != 0;
		isPriorityEnabled = (flags & sIsPriorityEnabled) != 0;
		isShared = (flags & sIsShared) != 0;
		isQueued = (flags & sIsQueued) != 0;
		isSerial = (flags & sIsSerial) != 0;
		// Without the selector bit, mySelector is left as it was.
		if ((flags & sHasSelector) != 0)
			mySelector = dis.readString();

	}
}
