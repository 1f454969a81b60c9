package com.zalvavio.nirvana.server.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nSynchronous;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Event 113. It carries a collection of channel ids as longs, after the nSynchronous fields.
 */
public class nTempChannelsInfo extends nSynchronous
{
    private Collection<Long> channels;
    private byte myCommand = 0;

    public nTempChannelsInfo()
    {
        super(113);
    }

    /**
     * @param aCommand why the event is sent: 1 the master asks the slaves for their lists, 2 a
     * slave tells the master its list changed. It stays with the sender; the receiver answers both
     * the same way, with its own list.
     */
    public nTempChannelsInfo(byte aCommand)
    {
        this();
        myCommand = aCommand;
    }

    public byte getCommand()
    {
        return myCommand;
    }


    public void setChannels(Collection<Long> channels)
    {
        this.channels = channels;
    }

    public Collection<Long> getChannels()
    {
        return channels;
    }

    @Override
    protected void performRead(fEventInputStream aStream)
                                                         throws IOException, ClassNotFoundException
    {
        super.performRead(aStream);
        int size = aStream.readInt();
        // A negative count is rejected before the list is built.
        if (size < 0)
            throw new IOException("Invalid channel count " + size);
        channels = new ArrayList<>();
        for (int i=0; i<size; i++)
            channels.add(aStream.readLong());
    }

    @Override
    protected void performWrite(fEventOutputStream aStream) throws IOException
    {
        super.performWrite(aStream);
        // A null collection is written as count 0, so the reader always ends up with a non-null,
        // possibly empty, list.
        if (channels == null)
            aStream.writeInt(0);
        else
        {
            aStream.writeInt(channels.size());
            // Elements must be non-null because each one is unboxed to a long.
            for (Long l : channels)
                aStream.writeLong(l);
        }
    }

    @Override
    public nEvent createInstance()
    {
        return new nTempChannelsInfo();
    }
}
