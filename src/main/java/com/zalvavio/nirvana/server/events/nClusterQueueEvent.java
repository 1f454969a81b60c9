/*
 * Cluster event with id 108 naming a channel, subscriber, EID and connection, with an optional EID
 * array and boolean options. performWrite and performRead must stay in step. After the base fields
 * come three longs, a flag byte and the connection string, and then the EID array only when flag
 * bit 4 is set.
 */
package com.zalvavio.nirvana.server.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nSynchronous;

import java.io.IOException;
import java.util.Arrays;

public class nClusterQueueEvent extends nSynchronous {

	@Override
	public nEvent createInstance() 
	{
		return new nClusterQueueEvent();
	}

	private long myChannelId;
	private long mySubscriberId;
	private long myEID;
	private String myConId;
	private boolean waitForConfirm;
	private boolean remove;
	/**
	 * Null means no sequence; it is written only when non-null, which flag bit 4 records.
	 */
	private long[] myEIDs;
	private boolean commitEIDSeq = false;
	private boolean isAckIndividual = false;

	public nClusterQueueEvent() 
	{
		super(108);
	}
	
	/**
	 * Delegates the common fields to the five-argument constructor, then sets the two extra
	 * options.
	 */
	public nClusterQueueEvent(long channel, long subId, long eid, boolean waitForConfirm, String conId, boolean commitEIDSeq, boolean isAckIndividual) 
	{
		this(channel, subId, eid, waitForConfirm, conId);		
		this.commitEIDSeq = commitEIDSeq;
		this.isAckIndividual = isAckIndividual;
	}
	
	public nClusterQueueEvent(long channel, long subId, long eid, boolean waitForConfirm, String conId) 
	{
		this();
		myChannelId = channel;
		myEID = eid;
		mySubscriberId = subId;
		this.waitForConfirm = waitForConfirm;
		myConId = conId;
	}
	
	public boolean commitEIDSeq()
	{
		return commitEIDSeq;
	}
	
	public boolean isAckIndividual()
	{
		return isAckIndividual;
	}
	
	public long[] getEIDSequence()
	{
		return myEIDs;
	}
	
	public void setEIDSequence(long[] eids)
	{
		myEIDs = eids;
	}
	
	public boolean removeFromList() {
		return remove;  
	}

	public void setRemoveFromList(boolean rm) {
		remove = rm;
	}

	public String getConnectionId() {
		return myConId;
	}

	public boolean waitForConfirm() {
		return waitForConfirm;
	}

	public long getChannelId() {
		return myChannelId;
	}

	public void setChannelId(long myChannelId) {
		this.myChannelId = myChannelId;
	}

	public long getEID() {
		return myEID;
	}
	
	public long getSubscriberId() {
		return mySubscriberId;
	}

	public void setEID(long myEID) {
		this.myEID = myEID;
	}

	@Override
	protected void performWrite(fEventOutputStream theStream)
			throws IOException 
			{
		super.performWrite(theStream);
		theStream.writeLong(myChannelId);
		theStream.writeLong(mySubscriberId);
		theStream.writeLong(myEID);
		// Bits are 1 waitForConfirm, 2 remove, 4 EID array follows, 8 isAckIndividual and 16
		// commitEIDSeq; for example, confirm plus an array gives 5.
		byte flags = 0;	
		if (waitForConfirm) flags+=1;
		if (remove) flags+=2;
		if (myEIDs!=null) flags+=4;
		if (isAckIndividual) flags+=8;
		if (commitEIDSeq) flags+=16;
		theStream.writeByte(flags);
		theStream.writeString(myConId);
		
		if (myEIDs!=null)
		{
			theStream.writeInt(myEIDs.length);
			for (int x=0; x<myEIDs.length; x++)
			{
				theStream.writeLong(myEIDs[x]);
			}
		}
	}

	@Override
	protected void performRead(fEventInputStream theStream) 
			throws IOException, ClassNotFoundException 
			{
		super.performRead(theStream);
		myChannelId = theStream.readLong();  
		mySubscriberId = theStream.readLong();
		myEID = theStream.readLong();
		byte flags = theStream.readByte();
		waitForConfirm = (flags & 1)!=0;
		remove = (flags &2)!=0;
		isAckIndividual = (flags &8)!=0;
		commitEIDSeq = (flags &16)!=0;
		myConId = theStream.readString();
		
		if ((flags & 4) != 0)
		{
			int len = theStream.readInt();
			// A negative count cannot be a length, so reading stops with an IOException.
			if (len < 0)
			{
				throw new IOException("Invalid EID sequence length " + len);
			}
			// The array starts at no more than 1024 entries and doubles only as values are
			// actually read, so a large declared length does not allocate up front. With len 3000
			// it grows 1024, then 2048, then 3000.
			long[] eids = new long[Math.min(len, 1024)];
			for (int x=0; x<len; x++)
			{
				if (x == eids.length)
				{
					eids = Arrays.copyOf(eids, (int) Math.min((long) len, 2L * eids.length));
				}
				eids[x] = theStream.readLong();
			}
			myEIDs = eids;
		}
	}
}
