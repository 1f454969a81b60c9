/*
 * Models the PUBACK that acknowledges a publish. It can be built from the received mPublished or
 * parsed from the stream, and it is written out as a header plus the message ID.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events;

import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;

import java.io.IOException;
import java.io.InputStream;

public class mPubAck extends mBaseChannelEvent
{
    
    public mPubAck(mEventFactory factory)
    {
        super(PUBACK,factory);
    }
    
    /**
     * Copies QoS, DUP and message ID from the publish so the ack refers to the same exchange.
     */
    public mPubAck(mPublished published, mEventFactory factory)
    {
        this(factory);
        
        this.setQOS(published.getQOS());
        this.setDUPFlag(published.isDUPFlag());
        // Retain is always cleared on the ack, whatever the publish carried.
        this.setRetainFlag(false);
        this.setMessageID(published.getMessageID());
    }
    
    @Override
    public void readExternal(byte firstbyte, InputStream ois) throws IOException
    {
        super.readExternal(firstbyte, ois);
        
        // The two bytes after the fixed header hold the identifier being acknowledged.
        this.setMessageID(readShort(ois));
    }
   
    @Override
    public byte[] getResponse()
    {
        // The final 0 adds no extra bytes after the message ID.
        return buildResponse(PUBACK, (byte)0, false, false, this.getMessageID(), 0);
    }
}
