/*
 * Event naming a channel, a starting event id and a size, written and read as a string, a long and
 * an int in that order by performWrite and performRead.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;

import java.io.IOException;

public class nDelayedPublishTrigger extends nEvent
{
	private String myChannelName;
	private long myStartEID;
	private int mySize;

	public nEvent createInstance()
	{
		return new nDelayedPublishTrigger();
	}
	
	public nDelayedPublishTrigger() {
		super(nEventFactory.DELAY_TRIGGER);
	}
	
	/**
	 * Creates a new delayed publish trigger for the given channel
	 * 
	 * @param aName
	 * @param aStart
	 * @param aSize
	 */
	public nDelayedPublishTrigger(String aName, long aStart, int aSize)
	{
		this();
		myStartEID = aStart;
		mySize = aSize;
		myChannelName = aName;
	}

	public String getChannelName()
	{
		return myChannelName;
	}
    
    public long getStartEID()
	{
		return myStartEID;
	}
    public int getSize()
	{
		return mySize;
	}
    

	/**
	 * Does not call super.performWrite, so only these three fields reach the stream; their order
	 * must match performRead exactly.
	 */
	protected void performWrite(fEventOutputStream aStream) throws IOException
	{
		aStream.writeString(myChannelName);
		aStream.writeLong(myStartEID);
		aStream.writeInt(mySize);
	}

	protected void performRead(fEventInputStream aStream) throws IOException, ClassNotFoundException
	{
		// Reads in the same order as performWrite: name, start id, then size.
		myChannelName = aStream.readString();
		myStartEID = aStream.readLong();
		mySize = aStream.readInt();
	}

}
