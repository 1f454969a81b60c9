/*
 * Asynchronous event with fixed id 60 that links a source channel, passed to the parent as its
 * unique id, to a destination channel id, together with a key string, an EID and an optional
 * nPublishedJoin. performWrite and performRead handle the parent's fields first, then the EID,
 * destination, key, a presence boolean and the nested event, in the same order on both sides. It
 * reports support only for releases from R10_15_0_0 upward.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.events.nCachedChannelAttributes;
import com.zalvavio.nirvana.base.events.nPublishedJoin;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

public class nServerJoin extends nCachedChannelAttributes
{
    private nPublishedJoin myEvent;
    private long           myEID;
    private long           myDestination;
    private String         myKey;

    /**
     * Blank instance for performRead; every field stays at its default until read.
     */
    public nServerJoin()
    {
        super(60);
    }

    public nServerJoin(nChannelAttributes source, nChannelAttributes dest, String key, long eid)
    {
        super(60, source.getUniqueId());
        myDestination = dest.getUniqueId();
        myEID = eid;
        myKey = key;
        myEvent = null;
    }

    public nServerJoin(nChannelAttributes source, nChannelAttributes dest, String key, nPublishedJoin event)
    {
        super(60, source.getUniqueId());
        myDestination = dest.getUniqueId();
        myEvent = event;
        myKey = key;
        // The EID is taken from the nested event, so the two match at construction; event must be
        // non-null or this throws NullPointerException.
        myEID = event.getEID();
    }

    public nPublishedJoin getEvent()
    {
        return myEvent;
    }

    public long getEID()
    {
        return myEID;
    }

    public long getDestinationId()
    {
        return myDestination;
    }
    @Override
    public boolean isSynchronous()
    {
        return false;
    }

    public String getJoinKey()
    {
        return myKey;
    }


    @Override
    public boolean isSupported(ReleaseIdentifiers version)
    {
        return version.isReleaseGreatThanEqualTo(ReleaseIdentifiers.R10_15_0_0);
    }

    
    @Override
    protected void performRead(fEventInputStream in) throws IOException
    {
        super.performRead(in);
        myEID = in.readLong();
        myDestination = in.readLong();
        myKey = in.readString();

        // The boolean written by performWrite says whether a nested event follows. The cast
        // requires readEvent to yield an nPublishedJoin, otherwise it throws ClassCastException.
        if (in.readBoolean())
        {
            myEvent = (nPublishedJoin)in.readEvent();
        }
        else
        {
            myEvent = null;
        }
    }

    @Override
    public String getEventName()
    {
        return "Server Join";
    }

    @Override
    protected void performWrite(fEventOutputStream out) throws IOException
    {
        super.performWrite(out);
        out.writeLong(myEID);
        out.writeLong(myDestination);
        out.writeString(myKey);
        if (myEvent != null)
        {
            out.writeBoolean(true);
            out.writeEvent(myEvent);
        }
        else
        {
            out.writeBoolean(false);
        }
    }

}
