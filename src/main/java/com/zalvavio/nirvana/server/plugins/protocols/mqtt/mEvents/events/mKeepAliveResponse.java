/*
 * Models the PINGRESP packet. It is written out as a header-only reply, and when it is read from
 * the stream it consumes the base header plus one further byte.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nHeartBeat;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;

import java.io.IOException;
import java.io.InputStream;

public class mKeepAliveResponse extends mBaseEvent
{
    public mKeepAliveResponse(mEventFactory factory)
    {
        super(PINGRESP,factory);
    }
    
    @Override
    public nEvent getNirvanaEvent()
    {
       return new nHeartBeat(0, 0, 0);
    }
   
    @Override
    public byte[] getResponse()
    {
        // No message ID and no extra bytes are passed, and QoS, DUP and retain are all clear, so
        // the packet is just the fixed header.
        return buildResponse(PINGRESP, (byte)0, false, false);
    }
    
    @Override
    public void readExternal(byte firstbyte, InputStream ois) throws IOException
    {
        super.readExternal(firstbyte, ois);
        
        // Reads one more byte and discards it.
        ois.read();
    }
}
