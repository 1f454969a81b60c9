/*
 * A fixed-layout ack that bypasses the superclass encoding. It writes the request id, the channel
 * attributes id, the acked id, the unique id, a placeholder boolean and then the optional embedded
 * event. The name, id list and flag byte are not sent, so a decoded instance keeps their defaults.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nAckEventV2 extends nAckEvent
{
    public nAckEventV2()
    {
        super();
    }

    public nEvent createInstance()
    {
        return new nAckEventV2();
    }

    protected void performRead( fEventInputStream stm )
      throws IOException, java.lang.ClassNotFoundException
    {
        // Reads the base fields itself instead of calling super, so this order must match the
        // first two writes in performWrite.
        myUniqueRequestId = (stm.readInt());
        myChannelAttributeId = (stm.readLong());
        myAckedEID = stm.readLong();
        myUniqueId = stm.readLong();
        
        // this flag is always written as false and ignored on read
        stm.readBoolean();
        if( stm.readBoolean() )
        {
            myEvent = (nBasePublishEvent) nEventFactory.getDefault().getEvent(stm.readInt());
            myEvent.readExternal(stm);
        }
    }

    protected void performWrite( fEventOutputStream stm )
      throws IOException
    {
        stm.writeInt(myUniqueRequestId);
        stm.writeLong(myChannelAttributeId);
        stm.writeLong(myAckedEID);
        stm.writeLong(myUniqueId);
        stm.writeBoolean(false);
        if( myEvent == null )
        {
            stm.writeBoolean(false);
        }
        else
        {
            stm.writeBoolean(true);
            stm.writeInt(myEvent.getId());
            myEvent.writeExternal(stm);
        }
    }
}
