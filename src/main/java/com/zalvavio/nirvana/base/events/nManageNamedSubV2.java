/*
 * Reads and writes a management request in the oldest layout. That layout has a request id,
 * channel attribute id, command, name, session id, name id, persistence and an entry list whose
 * entries are only name, event id, id and persistence. It overrides both methods of
 * nManageNamedSubV8 without calling them, so no start event id, flag byte or selector crosses the
 * wire.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nBaseNamedObject;

import java.util.ArrayList;
import java.util.List;

public class nManageNamedSubV2 extends nManageNamedSubV8
{
	public nEvent createInstance()
	{ return new nManageNamedSubV2(); }

	protected void performRead(fEventInputStream theData)
			throws java.io.IOException, ClassNotFoundException
	{
		// This layout carries no start event id, so the value is fixed at -2 instead of being
		// read.
		myStartEID = -2;
		myUniqueRequestId = theData.readInt();
		myChannelAttributeId = theData.readLong();

		myCommand = theData.readByte();
		myName = theData.readString();
		mySessionId = theData.readLong();
		myUniqueId = theData.readLong();
		// Because no trailer is read, the request flags keep their field defaults. For example,
		// isShared stays true and cluster-wide stays false.
		isPersistent = theData.readBoolean();

		boolean hasObjects = theData.readBoolean();
		if(hasObjects)
		{
			int sz = theData.readInt();
			if (sz < 0)
			{
				throw new java.io.IOException("Invalid named object count: " + sz);
			}
			List<nManageNamedSub.nNamedObjectHelper> list = new ArrayList<nManageNamedSub.nNamedObjectHelper>();
			for(int i = 0; i < sz; i++)
			{
				// Entries carry no flag byte in this layout (performWrite writes none), so each is
				// read as not cluster-wide, priority off and not shared.
				list.add(new nManageNamedSub.nNamedObjectHelper(theData.readString(), theData.readLong(),
						theData.readLong(), theData.readBoolean(), (byte) 0, myUniqueId));
			}
			myList = list.toArray(new nManageNamedSub.nNamedObjectHelper[list.size()]);
		}
	}

	/**
	 * Writes only the fields performRead reads back. The start event id, the flags and the
	 * selector are not sent.
	 */
	protected void performWrite(fEventOutputStream theStream)
			throws java.io.IOException
	{
		theStream.writeInt(myUniqueRequestId);
		theStream.writeLong(myChannelAttributeId);

		theStream.writeByte(myCommand);
		theStream.writeString(myName);
		theStream.writeLong(mySessionId);
		theStream.writeLong(myUniqueId);
		theStream.writeBoolean(isPersistent);

		if(myList != null)
		{
			theStream.writeBoolean(true);
			theStream.writeInt(myList.length);
			for(nBaseNamedObject o: myList)
			{
				theStream.writeString(o.getName());
				theStream.writeLong(o.getEID());
				theStream.writeLong(o.getId());
				theStream.writeBoolean(o.isPersistent());
			}
		}
		else
		{
			//Indicate no list
			theStream.writeBoolean(false);
		}
	}
}
