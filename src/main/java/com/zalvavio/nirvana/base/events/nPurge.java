/*
 * Requests removal of the events between a start and an end event id on a channel, optionally
 * narrowed by a selector. Flags choose whether joins and shared named objects are purged, and a
 * sync flag is what isSynchronous reports. performWrite appends the ids, the selector and one flag
 * byte after the parent fields, and performRead reads them back in the same order.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

public class nPurge extends nCachedChannelAttributes
{
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.11 $";
		
	
	protected long myStartEID;
	protected boolean myPurgeJoinsFlag = false;
	/**
	 * Defaults to true, unlike the joins flag, and the constructor leaves it at this default.
	 */
	protected boolean myPurgeSharedNamedObjectsFlag = true;
	protected long myEndEID;
	protected String mySelector;
	
	
	public nEvent createInstance(){return new nPurge();}
	
	public nPurge()
	{	}
	
	public nPurge(nChannelAttributes aAtts, long aStartEID, long aEndEID, String aFilter, boolean clearJoin)
	{
		super(nEventFactory.PURGE, aAtts.getUniqueId());
		myStartEID = aStartEID;
		myEndEID = aEndEID;
		mySelector = aFilter;
		myPurgeJoinsFlag = clearJoin;
	}
	
	
	public void setSyncFlag(boolean aFlag)
	{
		isSync = aFlag;
	}
	
	
	public void setPurgeJoinsFlag(boolean aFlag)
	{
		myPurgeJoinsFlag = aFlag;
	}
	
	
	public boolean getPurgeJoinsFlag()
	{
		return myPurgeJoinsFlag;
	}

	
	public void setPurgeSharedNamedObjectsFlag(boolean aFlag)
	{
		myPurgeSharedNamedObjectsFlag = aFlag;
	}
	
	
	public boolean getPurgeSharedNamedObjectsFlag()
	{
		return myPurgeSharedNamedObjectsFlag;
	}
	
	
	public boolean isSynchronous()
	{
		return isSync;
	}
	
	
	public long getStartEID()
	{
		return myStartEID;
	}
	
	
	public long getEndEID()
	{
		return myEndEID;
	}
	
	
	public void setStartEID(long aEID)
	{
		myStartEID = aEID;
	}
	
	
	public void setEndEID(long aEID)
	{
		myEndEID = aEID;
	}
	
	
	public void setSelector(String aFilter)
	{
		mySelector = aFilter;
	}
	
	
	public String getSelector()
	{
		return mySelector;
	}

	
	protected void performRead(fEventInputStream aStream) throws IOException, ClassNotFoundException
	{
		super.performRead(aStream);
		myStartEID = aStream.readLong();
		myEndEID = aStream.readLong();
		mySelector = aStream.readString();
		// Bit 1 is the joins flag and bit 2 the shared named objects flag; a byte of 3 sets both,
		// and 2 sets only the shared objects flag.
		byte flags = aStream.readByte();
		myPurgeJoinsFlag = (flags & 1) !=0;
		myPurgeSharedNamedObjectsFlag = (flags & 2) !=0;
	}
	
	
	protected void performWrite(fEventOutputStream aStream) throws IOException
	{
		super.performWrite(aStream);
		aStream.writeLong(myStartEID);
		aStream.writeLong(myEndEID);
		aStream.writeString(mySelector);
		byte flags =0;
		// Builds the same bit layout that performRead decodes: joins adds 1, shared objects adds
		// 2.
		if (myPurgeJoinsFlag) flags++;
		if (myPurgeSharedNamedObjectsFlag) flags+=2;
		
		aStream.writeByte(flags);
	}
	
}
