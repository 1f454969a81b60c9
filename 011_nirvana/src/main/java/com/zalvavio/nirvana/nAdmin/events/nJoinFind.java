/*
 * Asks about a join on a channel. It carries the channel attributes through nBaseUser, plus a join
 * key and a last event id. performWrite sends the superclass data, then the last id, then the key,
 * and performRead reads them back in that order.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.events.nBaseUser;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

public class nJoinFind extends nBaseUser
{
	private long myLastEID;
	private String myKey;

	public nJoinFind()
	{
		super(27);
	}

	/**
	 * The last event id stays 0 until setLastEID is called.
	 */
	public nJoinFind(nChannelAttributes aChannelAttributes, String aJoinKey)
	{
		super(27, aChannelAttributes);
		myKey = aJoinKey;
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

    /**
	 * Set the lastEID with the specified parameter
	 * 
	 * @param aLastEID the last event id
	 */
	public void setLastEID(long aLastEID)
	{
		myLastEID = aLastEID;
	}

	/**
	 * Get the lastEID
	 * 
	 * @return The lastEID
	 */
	public long getLastEID()
	{
		return myLastEID;
	}

    @Override
    public String getEventName()
    {
        return "Join Find";
    }

	/**
	 * Accepted only for R10_15_0_0 and later releases.
	 */
	@Override
	public boolean isSupported(ReleaseIdentifiers releaseID)
	{
		return releaseID.isReleaseGreatThanEqualTo(ReleaseIdentifiers.R10_15_0_0);
	}

	/**
	 * Superclass fields come first, then the long id before the key, matching performWrite.
	 */
	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		super.performRead(in);
		myLastEID = in.readLong();
		myKey = in.readString();
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		super.performWrite(out);
		out.writeLong(myLastEID);
		out.writeString(myKey);
	}
}
