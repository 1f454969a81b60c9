/*
 * Describes a range in a named channel as a channel name, a start event id and a size, and moves
 * it through event streams. performWrite and performRead pick a serializer from the static
 * serialization table by the ordinal of the stream factory's release identifier. Version20Protocol
 * writes and reads the three fields in one fixed order.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.events.EventShim;
import com.zalvavio.nirvana.base.events.nEventSerialization;

import java.io.IOException;
import java.util.Collections;

public class nDelayedPublishTrigger extends nEventAdmin{

    /**
     * Built once from a single Version20Protocol instance and indexed by release identifier
     * ordinal in performRead and performWrite.
     */
    @SuppressWarnings("unchecked")
    private static final nEventSerialization<nDelayedPublishTrigger>[] serialization = EventShim.loadProtocol(Collections.singletonList(new Version20Protocol()));
    
    private static class Version20Protocol implements nDelayedPublishTriggerSerialization
	{
		/**
		 * Names R10_15_0_0 as the earliest release this protocol handles.
		 */
		public ReleaseIdentifiers getLowestSupportedRelease()
		{
			return ReleaseIdentifiers.R10_15_0_0;
		}

		@Override
		public void performWrite(fEventOutputStream out, nDelayedPublishTrigger trigger) throws IOException
		{
			// The order is channel name, start id, size; performRead must read them in exactly
			// this order.
			out.writeString(trigger.myChannelName);
			out.writeLong(trigger.myStartEID);
			out.writeInt(trigger.mySize);
			
		}

		@Override
		public void performRead(fEventInputStream in, nDelayedPublishTrigger trigger) throws IOException
		{
			trigger.myChannelName = in.readString();
			trigger.myStartEID = in.readLong();
			trigger.mySize = in.readInt();
			
		}
    }
    
    private interface nDelayedPublishTriggerSerialization extends nEventSerialization<nDelayedPublishTrigger>
    {
    }
    
	private String myChannelName;
	private long myStartEID;
	private int mySize;
    
    public nDelayedPublishTrigger()
    {
        super(106);
    }
    
    /**
     * Every field comes from the arguments; the no-argument constructor leaves the name null and
     * both numbers 0.
     */
    public nDelayedPublishTrigger(String channelName, long startEID, int size)
    {
        this();
        myStartEID = startEID;
        mySize = size;
        myChannelName = channelName;
    }
    
    /**
     * Get the channel Name
     * @return the name of the channel
     */
    public String getChannelName()
    {
    	return myChannelName;
    }
    
    /**
     * Get the start EID
     * @return the EID of the start of the range
     */
    public long getStartEID()
    {
        return myStartEID;
    }
    
    /**
     * Get the size of the range
     * @return the size of the range
     */
    public int getSize()
    {
        return mySize;
    }

	/**
	 * No superclass call is made here, so only the protocol's three fields are written.
	 */
	protected void performWrite(fEventOutputStream out) throws IOException {
		serialization[out.getFactory().getReleaseIdentifier().ordinal()].performWrite(out, this);
	}

	protected void performRead(fEventInputStream in) throws IOException
	{
		serialization[in.getFactory().getReleaseIdentifier().ordinal()].performRead(in, this);
	}

    @Override
    public String getEventName()
    {
        return "Delay Trigger";
    }
}
