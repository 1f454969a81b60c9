/*
 * Carries a join key and an event id as an admin event whose isSynchronous always returns false.
 * performRead and performWrite choose a serializer from the static table by the ordinal of the
 * stream factory's release identifier. Version20Protocol writes the id before the key and reads
 * them in the same order. These methods write no superclass data.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.events.EventShim;
import com.zalvavio.nirvana.base.events.nEventSerialization;

import java.io.IOException;
import java.util.Collections;

public class nJoinRestart extends nEventAdmin
{
	/**
	 * Built once from a single Version20Protocol instance and shared by all instances.
	 */
	@SuppressWarnings("unchecked")
    private static final nEventSerialization<nJoinRestart>[] serialization = EventShim.loadProtocol(Collections.singletonList(new Version20Protocol()));
    
	private static class Version20Protocol implements nJoinRestartSerialization
	{
		public ReleaseIdentifiers getLowestSupportedRelease() {
			return ReleaseIdentifiers.R10_15_0_0;
		}

		@Override
		public void performWrite(fEventOutputStream out, nJoinRestart client) throws IOException {
			// The id comes before the key on the stream, although the constructor takes the key
			// first.
			out.writeLong(client.myEID);
			out.writeString(client.myKey);
			
		}

		@Override
		public void performRead(fEventInputStream in, nJoinRestart client) throws IOException {
			client.myEID = in.readLong();
			client.myKey = in.readString();
			
		}    	
	}
	
	private interface nJoinRestartSerialization extends nEventSerialization<nJoinRestart>
	{
		
	}
    
	private long myEID;
	private String myKey;

	public nJoinRestart()
	{
		super(61);
	}

	public nJoinRestart(String aKey, long anEid)
	{
		this();
		myKey = aKey;
		myEID = anEid;
	}

	@Override
	public boolean isSynchronous()
	{
		return false;
	}

	/**
	 * Gets the id of the restart event.
	 * 
	 * @return long - The id of the restart event.
	 */
	public long getEID()
	{
		return myEID;
	}

    /**
     * Get the join key
     *
     * @return the join key
     */
    public String getJoinKey()
    {
        return myKey;
    }

    @Override
    public String getEventName()
    {
        return "Join Restart";
    }

	protected void performRead(fEventInputStream in) throws IOException
	{
		serialization[in.getFactory().getReleaseIdentifier().ordinal()].performRead(in, this);
	}
    
	protected void performWrite(fEventOutputStream out) throws IOException {
		serialization[out.getFactory().getReleaseIdentifier().ordinal()].performWrite(out, this);
	}
}
