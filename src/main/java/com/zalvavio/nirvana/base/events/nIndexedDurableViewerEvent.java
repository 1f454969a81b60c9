package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Asks the server for the next batch of events held by an indexed (shared or serial) durable,
 * starting after the current EID; the reply is the same event carrying the batch.
 * <p>
 * Command 1 asks for the next batch.
 */
public class nIndexedDurableViewerEvent extends nSynchronous
{
	public static final byte sNext = 1;

	private byte myCommand;
	private long myTopicId;
	private long myDurableId;
	private long myCurrentEID = -1;
	private ArrayList<nPublished> myEvents;

	public nIndexedDurableViewerEvent()
	{
	}

	/**
	 * @param aCommand sNext
	 * @param aTopicId the unique id of the channel
	 * @param aDurableId the unique id of the durable on that channel
	 */
	public nIndexedDurableViewerEvent(byte aCommand, long aTopicId, long aDurableId)
	{
		super(nEventFactory.SHARED_DURABLE_ITERATE);
		myCommand = aCommand;
		myTopicId = aTopicId;
		myDurableId = aDurableId;
	}

	public nEvent createInstance()
	{
		return new nIndexedDurableViewerEvent();
	}

	public byte getCommand() { return myCommand; }
	public long getTopicId() { return myTopicId; }
	public long getDurableId() { return myDurableId; }
	public long getCurrentEID() { return myCurrentEID; }
	public void setCurrentEID(long anEID) { myCurrentEID = anEID; }

	/**
	 * @return the batch of events, or null in a request
	 */
	public ArrayList<nPublished> getEvents()
	{
		return myEvents;
	}

	@SuppressWarnings("unchecked")
	public void setEvents(ArrayList<?> anEvents)
	{
		myEvents = (ArrayList<nPublished>) anEvents;
	}

	protected void performRead(fEventInputStream aStream) throws IOException, ClassNotFoundException
	{
		super.performRead(aStream);
		myCommand = aStream.readByte();
		myTopicId = aStream.readLong();
		myDurableId = aStream.readLong();
		myCurrentEID = aStream.readLong();
		int count = aStream.readInt();
		if (count < 0)
		{
			myEvents = null;
		}
		else
		{
			myEvents = new ArrayList<nPublished>(count);
			for (int i = 0; i < count; i++)
			{
				myEvents.add((nPublished) aStream.readEvent());
			}
		}
	}

	protected void performWrite(fEventOutputStream aStream) throws IOException
	{
		super.performWrite(aStream);
		aStream.writeByte(myCommand);
		aStream.writeLong(myTopicId);
		aStream.writeLong(myDurableId);
		aStream.writeLong(myCurrentEID);
		if (myEvents == null)
		{
			aStream.writeInt(-1);
		}
		else
		{
			aStream.writeInt(myEvents.size());
			for (nPublished event : myEvents)
			{
				aStream.writeEvent(event);
			}
		}
	}
}
