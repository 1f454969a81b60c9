/*
 * Models PUBREC, the server's first answer to a QoS 2 publish. It is either built from the
 * mPublished it acknowledges or parsed from the stream, and it is written out as a fixed header
 * plus the two-byte message ID.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events;

import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;

import java.io.IOException;
import java.io.InputStream;

/* PUBACK      PUBREC       QoS 2, step 2 (PUBREC)    bit 1     bit 0     bit 0             n/a                   0                    Publish Received
*/
public class mPublishReceived extends mBaseChannelEvent
{
    /**
     * The publish being acknowledged; it is null when the event was parsed rather than built.
     */
    private mPublished myPublished;

    public mPublishReceived(mEventFactory factory)
    {
        super(PUBREC,factory);
    }

    public mPublishReceived(mPublished published, mEventFactory factory)
    {
        this(factory);
        myPublished = published;

        setQOS(myPublished.getQOS());
        setDUPFlag(myPublished.isDUPFlag());
        // Unlike mPubAck, this copies the publish's retain flag, but getResponse still writes the
        // header flags as zero.
        setRetainFlag(myPublished.isRetainFlag());
        setMessageID(myPublished.getMessageID());
    }

    @Override
    public byte[] getResponse()
    {
        return buildResponse(PUBREC, (byte)0, false, false, this.getMessageID(), 0);
    }
  
    @Override
    public void readExternal(byte firstbyte, InputStream ois) throws IOException
    {
        super.readExternal(firstbyte, ois);
        
        // The message ID is the only variable header field read.
        this.setMessageID(readShort(ois));
    }
}
