/*
 * Cluster event with id 109 carrying a store id, two boolean options and a store EID. On the wire
 * it is a long, a flag byte and a long, in that order, both ways.
 */
package com.zalvavio.nirvana.server.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;

import java.io.IOException;

public class nClusterTopicRegistration extends nEvent
{
	private long myStoreId;
	private boolean hasInterest;
	private boolean needToStore;
	private long myStoreEID;
	
	public nClusterTopicRegistration()
	{
		super(109);
	}
	
	public nClusterTopicRegistration(long store, boolean interested, boolean haveIt)
	{
		// A store EID of -1 is used when none is given.
		this(store, interested, haveIt, -1);
	}
	

	public nClusterTopicRegistration(long store, boolean interested, boolean haveIt, long eid)
	{
		super(109);
		myStoreId = store;
		hasInterest = interested;
		needToStore = haveIt;
		myStoreEID = eid;
	}
	
	public long getStoreId()
	{
		return myStoreId;
	}
	
	public boolean hasInterest()
	{
		return hasInterest;
	}
	
	public boolean needToStore()
	{
		return needToStore;
	}
	
	public long getStoreEID() {
		return myStoreEID;
	}

	public void setStoreEID(long myStoreEID) {
		this.myStoreEID = myStoreEID;
	}

	@Override
	protected void performWrite(fEventOutputStream theStream) throws IOException
	{
		theStream.writeLong(myStoreId);
		// Bit 1 records hasInterest and bit 2 records needToStore.
		byte flags = 0;
		if (hasInterest)
		{
			flags+=1;
		}
		if (needToStore)
		{
			flags+=2;
		}
		theStream.writeByte(flags);		
		theStream.writeLong(myStoreEID);
	}

	@Override
	protected void performRead(fEventInputStream theStream) throws IOException, ClassNotFoundException
	{
		myStoreId = theStream.readLong();
		byte flags = theStream.readByte();
		// Reading only sets flags to true, which relies on the fresh instance from createInstance
		// starting with both false.
		if ((flags&1)!=0)
		{
			hasInterest = true;
		}
		
		if ((flags&2)!=0)
		{
			needToStore = true;
		}
		
		myStoreEID = theStream.readLong();    
	}

	@Override
	public nEvent createInstance()
	{
		return new nClusterTopicRegistration();
	}
}
