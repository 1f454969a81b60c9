/*
 * Batches published events with a list of destination ids into one synchronous event. Batches
 * start asynchronous. The wire form is the superclass fields, then a flags byte, a counted list of
 * events and a counted list of long destinations. Each event is written with the publish-request
 * id. On read, each event is marked DDD, read under the publish-request id and then relabelled as
 * published. getClone deep-copies the events and the destination array into a new instance.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class nBatchPublish extends nSynchronous
{
    /**
     * Events and destinations are written as two separately counted lists, so their lengths may
     * differ.
     */
    private nPublished[] myEvents;
    private long[] myDestinations;
	private boolean isRegistered;
    /**
     * Defaults to true. The single-event constructor and the two-argument array constructor both
     * leave it true.
     */
    private boolean isPubToAll=true;
    
	public nBatchPublish(nPublished event, long value)
	{
		// this() sets the BATCH_PUBLISH id and turns synchronous mode off before the arrays are
		// filled.
		this();
		myEvents = new nPublished[1];
		myEvents[0] = event;
		myDestinations = new long[]{value};
	}
    
	public nBatchPublish(nPublished[] events, long[] dests)
	{
	    this(events, dests, true);
	}
	
	public nBatchPublish(nPublished[] events, long[] dests, boolean publishToAll)
	{
	    this();
		myEvents = events;
		myDestinations = dests;
		isPubToAll=publishToAll;
	}
	
	public nPublished[] getEvents()
	{
		return myEvents;
	}
	
	public long[] getDestinations()
	{
		return myDestinations;
	}
	
	public void setEvents(nPublished[] p)
	{
		myEvents=p;
	}

    /**
     * @return Returns the isRegistered.
     */
    public boolean isRegistered()
    {
        return isRegistered;
    }

    /**
     * @param isRegistered
     *            The isRegistered to set.
     */
    public void setRegistered(boolean isRegistered)
    {
        this.isRegistered = isRegistered;
    }
	
	protected nBatchPublish()
	{
		super(nEventFactory.BATCH_PUBLISH);
        // Only a starting value: performRead overwrites isSync from bit 1 of the flags byte.
        setSynchronous(false);
	}
	
	public boolean publishToAll()
	{
		return isPubToAll;
	}
	
	/**
	 * @see com.zalvavio.foundation.base.fCloneable#getClone()
	 */
	public nEvent getClone()
	{
	    nBatchPublish publishedClone = new nBatchPublish();
		if (myDestinations!=null)
		{
			// The destination array is copied, so changing the clone's destinations leaves this
			// batch untouched.
			publishedClone.myDestinations=myDestinations.clone();
		}
		publishedClone.myEvents=new nPublished[myEvents.length];
		for (int i=0;i<publishedClone.myEvents.length;i++)
		{
			// Each event is deep-cloned and tagged with the request id, matching what performWrite
			// puts on the wire.
			publishedClone.myEvents[i]=(nPublished)myEvents[i].getClone();
			publishedClone.myEvents[i].setId(nEventFactory.PUBLISH_REQUEST);
		}
		// These fields are copied by hand because the clone comes from the protected constructor,
		// not from Object.clone.
		publishedClone.myId=myId;
		publishedClone.isRegistered=isRegistered;
		publishedClone.isPubToAll=isPubToAll;
		publishedClone.isSync = isSync;
	    return publishedClone;
	}

    /**
     * @see com.zalvavio.foundation.events.fEvent#createInstance()
     */
    public nEvent createInstance()
    {
        return new nBatchPublish();
    }

    /**
     * @see com.zalvavio.foundation.base.fExternalizable#performWrite(fEventOutputStream)
     */
    protected void performWrite(fEventOutputStream e) throws IOException
    {
        super.performWrite(e);
        // Bit 1 is sync, bit 2 is registered and bit 4 is publish-to-all. Example: not sync,
        // registered, publish-to-all gives 0+2+4 = 6.
        byte flags = 0;
        if (isSync)
        {
            flags++;
        }
        if (isRegistered)
        {
            flags+=2;
        }
        if (isPubToAll)
        {
            flags+=4;
        }
        
        e.writeByte(flags);
        e.writeInt(myEvents.length);
        for (int i=0;i<myEvents.length;i++)
        {
            // This changes the id on the caller's own event objects before each write, not on
            // copies.
            myEvents[i].setId(nEventFactory.PUBLISH_REQUEST);
            myEvents[i].writeExternal(e);
        }
        e.writeInt(myDestinations.length);
        for (int i=0;i<myDestinations.length;i++)
        {
            e.writeLong(myDestinations[i]);
        }
    }

    /**
     * @see com.zalvavio.foundation.base.fExternalizable#performRead(fEventInputStream)
     */
    protected void performRead(fEventInputStream e) throws IOException, ClassNotFoundException
    {
        super.performRead(e);
        byte flags = e.readByte();
        isSync=(flags&1)!=0;
        isRegistered=(flags&2)!=0;
        isPubToAll=(flags&4)!=0;
        // readCount rejects a negative count before the loop runs.
        int eventCount = readCount(e);
        List<nPublished> events = new ArrayList<nPublished>();
        for (int i=0;i<eventCount;i++)
        {
            nPublished event=new nPublished();
            // DDD is set before the event's own data is read.
            event.setIsDDD(true);
            // The event is read under the request id that writers use, then switched to PUBLISHED
            // once its data is in.
            event.setId(nEventFactory.PUBLISH_REQUEST);
            event.readExternal(e);
            event.setId(nEventFactory.PUBLISHED);
            events.add(event);
        }
        myEvents=events.toArray(new nPublished[events.size()]);
        int destCount = readCount(e);
        List<Long> dests = new ArrayList<Long>();
        for (int i=0;i<destCount;i++)
        {
            dests.add(Long.valueOf(e.readLong()));
        }
        // Unboxes the collected values into the primitive array that getDestinations returns.
        myDestinations=new long[dests.size()];
        for (int i=0;i<myDestinations.length;i++)
        {
            myDestinations[i]=dests.get(i).longValue();
        }
    }

    private static int readCount(fEventInputStream e) throws IOException
    {
        int count = e.readInt();
        if (count < 0)
        {
            // A count such as -1 raises an IOException rather than being treated as an empty list.
            throw new IOException("Invalid element count: " + count);
        }
        return count;
    }
}
