/*
 * Encodes a channel iterate request in a shorter wire layout than nChannelIterate. The request id
 * and channel attribute id are written directly instead of through the superclass, and one boolean
 * marks whether a cursor event follows. No auto-ack flag or event window is sent. performRead must
 * consume the fields in exactly the order performWrite emits them.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nChannelIterateV4 extends nChannelIterate
{

    public nChannelIterateV4()
    {
        super();
    }
    
    /**
     * creates a nChannelIterateV4
     * 
     * @return fEvent - a fEvent object
     */
    public nEvent createInstance()
    {
        return new nChannelIterateV4();
    }

  protected void performRead(fEventInputStream aStream) throws IOException, ClassNotFoundException
  {
      // Reads the inherited header fields itself rather than calling super.performRead, so this
      // order has to match the first two writes in performWrite.
      myUniqueRequestId = aStream.readInt();
      myChannelAttributeId = aStream.readLong();
      myCommand = aStream.readInt();
      myEID = aStream.readLong();
      myTimeout = aStream.readLong();
      mySelector = aStream.readString();
      myNameId = aStream.readLong();
      mySessionId = aStream.readLong();
      // A plain boolean replaces the parent's flag byte, so isAutoAck and myEvents are not read
      // and keep whatever values this instance already held.
      boolean theFlag = aStream.readBoolean();
      if (theFlag)
      {
          myEvent = (nPublished) aStream.readEvent();
      }
      else
      {
          myEvent = null;
      }
  }

    /**
     * fEvent abstract override
     */
    protected void performWrite(fEventOutputStream aStream) throws IOException
    {

        aStream.writeInt(myUniqueRequestId);
        aStream.writeLong(myChannelAttributeId);
        aStream.writeInt(myCommand);
        aStream.writeLong(myEID);
        aStream.writeLong(myTimeout);
        aStream.writeString(mySelector);
        aStream.writeLong(myNameId);
        aStream.writeLong(mySessionId);

        if (myEvent != null)
        {
            aStream.writeBoolean(true);
            aStream.writeEvent(myEvent);
        }else{
            aStream.writeBoolean(false);
        }
    }
        
}
