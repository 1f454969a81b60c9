package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Called from the server to validate and authenticate a user
 */
public class nServerHandshakeV2 extends nServerHandshakeV5
{
    /**
     * Automatically constructed instance of this class
     * @return  instance of this class
     */
    public nEvent createInstance()
    {
        // Produces the V2 wire format, which is shorter than both V5 and the base format.
        return new nServerHandshakeV2();
    }
    
    /**
     * @param str get the data from the stream
     * @throws IOException errr
     * @throws ClassNotFoundException error
     */
    protected void performRead(fEventInputStream str)
        throws IOException,
               ClassNotFoundException
    {
        // Does not call super, so the request id is read here directly. The V2 format carries only
        // the request id, session id, TTL, realm, host and user, with no flags byte.
        myUniqueRequestId = str.readInt();
        mySessionId = str.readLong();
        myTransactionTTL = str.readLong();
        myRealmName = str.readString();
        myClientHostname = str.readString();
        myClientUser = str.readString();
        
        // Fields absent from V2 get the placeholder "Unknown-V2".
        myJavaVersion= "Unknown-V2";
        myOSVersion = myJavaVersion;
        myOSName= myOSVersion;
        myBuildName = myOSVersion;
        myBuildDate = myOSVersion;
        
        myGetMasterRealm=false;
        
        // V2 carries no buffer size, so it is treated as unlimited.
        myMaxBufferSize = Long.MAX_VALUE;
    }
    
    /**
     * @param str  write the object tothe stream
     * @throws IOException error
     */
    protected void performWrite(fEventOutputStream str)
        throws IOException
    {

        str.writeInt(myUniqueRequestId);
        str.writeLong(mySessionId);
        str.writeLong(myTransactionTTL);
        str.writeString(myRealmName);
        str.writeString(myClientHostname);
        str.writeString(myClientUser);

    }
}
