/*
 * Sends a connection update in a shorter layout than nConnectionUpdate. The header fields are
 * written directly rather than through the superclass, and the client attribute list and the
 * multicast and priority flags are left off the stream. Every constructor only forwards to the
 * parent's full constructor, so the state is add and the five attributes are set locally even
 * though none of them is transmitted.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

public class nConnectionUpdateV5 extends nConnectionUpdate
{
    /**
     * Passes an empty name, five empty attribute strings and false for both flags.
     */
    public nConnectionUpdateV5(nChannelAttributes anId, String aProtocol, String aConnectionId, fSubject aSubject, String aSelector)
    {
        super(anId, aProtocol, aConnectionId, aSubject, aSelector, "", "", "", "", "", "", false, false);
    }
    
    /**
     * Same as the next constructor, with an empty connection name.
     */
    public nConnectionUpdateV5(nChannelAttributes anId, String aProtocol, String aConnectionId, fSubject aSubject, String aSelector, String aJavaVersion, String aOSVersion, String aOSName, String aBuildName, String aBuildDate, boolean aMulticastEnabled, boolean aPriorityConnection)
    {
      super(anId, aProtocol, aConnectionId, aSubject, aSelector, "", aJavaVersion, aOSVersion, aOSName, aBuildName, aBuildDate, aMulticastEnabled, aPriorityConnection);
    }
    
    public nConnectionUpdateV5(nChannelAttributes anId, String aProtocol, String aConnectionId, fSubject aSubject, String aSelector, String aName, String aJavaVersion, String aOSVersion, String aOSName, String aBuildName, String aBuildDate, boolean aMulticastEnabled, boolean aPriorityConnection)
    {
        super(anId, aProtocol, aConnectionId, aSubject, aSelector, aName, aJavaVersion, aOSVersion, aOSName, aBuildName, aBuildDate, aMulticastEnabled, aPriorityConnection);
    }
    
    protected void performRead(fEventInputStream aStream) throws IOException, ClassNotFoundException
    {
        // Reads the header here instead of in super.performRead, so the order must mirror
        // performWrite.
        myUniqueRequestId = aStream.readInt();
        myChannelAttributeId = aStream.readLong();
        myState = aStream.readInt();
        myId = aStream.readString();
        mySelector = aStream.readString();
        myName = aStream.readString();
        // mySubject is assigned only when the flag is true; on false it keeps whatever the
        // instance already held.
        if (aStream.readBoolean())
        {
            mySubject = new fSubject();
            mySubject.readExternal(aStream);
        }
        // Reading stops after the protocol, so myAttributes, isMulticastEnabled and
        // requirePriorityConnection keep their values from before the read.
        myProtocol = aStream.readString();
    }
    
    protected void performWrite(fEventOutputStream aStream) throws IOException
    {
        aStream.writeInt(myUniqueRequestId);
        aStream.writeLong(myChannelAttributeId);
        aStream.writeInt(myState);
        aStream.writeString(myId);
        aStream.writeString(mySelector);
        aStream.writeString(myName);
        // The boolean marker tells the reader whether fSubject data follows.
        if (mySubject != null)
        {
            aStream.writeBoolean(true);
            mySubject.writeExternal(aStream);
        }
        else
        {
            aStream.writeBoolean(false);
        }
        // The protocol is the last field; nothing after it is written.
        aStream.writeString(myProtocol);
    }
}
