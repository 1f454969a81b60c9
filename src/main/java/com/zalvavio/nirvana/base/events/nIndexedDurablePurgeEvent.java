package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Asks the server to remove events from an indexed (shared or serial) durable, and is returned as
 * the reply when they were removed.
 * <p>
 * Commands: 1 removes the event with the current EID, 2 the events from the current EID to the
 * end EID, 3 all events, 4 the events in the range that match the selector.
 */
public class nIndexedDurablePurgeEvent extends nSynchronous
{
	public static final byte sRemoveEID = 1;
	public static final byte sRemoveRange = 2;
	public static final byte sRemoveAll = 3;
	public static final byte sRemoveFilter = 4;

	private byte myCommand;
	private long myTopicId;
	private long myDurableId;
	private long myCurrentEID = -1;
	private long myEndEID = -1;
	private String mySelector;

	public nIndexedDurablePurgeEvent()
	{
	}

	/**
	 * @param aCommand one of sRemoveEID, sRemoveRange, sRemoveAll, sRemoveFilter
	 * @param aTopicId the unique id of the channel
	 * @param aDurableId the unique id of the durable on that channel
	 */
	public nIndexedDurablePurgeEvent(byte aCommand, long aTopicId, long aDurableId)
	{
		super(nEventFactory.INDEXED_DURABLE_PURGE);
		myCommand = aCommand;
		myTopicId = aTopicId;
		myDurableId = aDurableId;
	}

	public nEvent createInstance()
	{
		return new nIndexedDurablePurgeEvent();
	}

	public byte getCommand() { return myCommand; }
	public long getTopicId() { return myTopicId; }
	public long getDurableId() { return myDurableId; }
	public long getCurrentEID() { return myCurrentEID; }
	public void setCurrentEID(long anEID) { myCurrentEID = anEID; }
	public long getEndEID() { return myEndEID; }
	public void setEndEID(long anEID) { myEndEID = anEID; }
	public String getSelector() { return mySelector; }
	public void setSelector(String aSelector) { mySelector = aSelector; }

	protected void performRead(fEventInputStream aStream) throws IOException, ClassNotFoundException
	{
		super.performRead(aStream);
		myCommand = aStream.readByte();
		myTopicId = aStream.readLong();
		myDurableId = aStream.readLong();
		myCurrentEID = aStream.readLong();
		myEndEID = aStream.readLong();
		mySelector = aStream.readBoolean() ? aStream.readString() : null;
	}

	protected void performWrite(fEventOutputStream aStream) throws IOException
	{
		super.performWrite(aStream);
		aStream.writeByte(myCommand);
		aStream.writeLong(myTopicId);
		aStream.writeLong(myDurableId);
		aStream.writeLong(myCurrentEID);
		aStream.writeLong(myEndEID);
		aStream.writeBoolean(mySelector != null);
		if (mySelector != null)
		{
			aStream.writeString(mySelector);
		}
	}
}
