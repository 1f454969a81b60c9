/*
 * Models PUBCOMP, the last step of a QoS 2 exchange. It is either created from the mPublishRelease
 * it answers, copying that packet's flags and message ID, or read from the stream. It is written
 * out as a fixed header plus the two-byte ID.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events;

import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;

import java.io.IOException;
import java.io.InputStream;

/*PUBREL     PUBCMP      QoS 2, step 3 (PUBREL)    bit 1     bit 0     bit 0             n/a                   0                    Publish Complete
 * 
 */
public class mPublishComplete extends mBaseEvent
{
    /**
     * The release being completed. Only the second constructor sets it, so it is null when the
     * event is parsed from the stream.
     */
    private mPublishRelease myPublishRelease;

    public mPublishComplete(mEventFactory factory)
    {
        super(PUBCOMP,factory);
    }

    /**
     * Used both when a transaction commit is confirmed and when no transaction exists for the
     * release's message ID.
     */
    public mPublishComplete(mPublishRelease pubRelEvent, mEventFactory factory)
    {
        this(factory);
        myPublishRelease = pubRelEvent;

        setQOS(myPublishRelease.getQOS());
        setDUPFlag(myPublishRelease.isDUPFlag());
        setRetainFlag(myPublishRelease.isRetainFlag());
        setMessageID(myPublishRelease.getMessageID());
    }

    @Override
    public byte[] getResponse()
    {
        // The header flags are written as zero, so only the message ID tells the client which
        // exchange has completed.
        return buildResponse(PUBCOMP, (byte)0, false, false, this.getMessageID(), 0);
    }
    
    @Override
    public void readExternal(byte firstbyte, InputStream ois) throws IOException
    {
        super.readExternal(firstbyte, ois);
        
        this.setMessageID(readShort(ois));
    }
    
}
