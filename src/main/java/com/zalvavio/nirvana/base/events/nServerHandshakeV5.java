/*
 * Serializes a server handshake as one flat record: request id, three longs, nine strings, one
 * flag byte, then an optional data stream id. Both methods skip the parent implementations and
 * handle the request id inline, so no extended flag long and no master realm name are ever
 * exchanged. Read order must mirror write order field for field.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.IOException;

/**
 * Server handshake using the older wire format without the extended flags
 */
public class nServerHandshakeV5 extends nServerHandshake
{
    /**
     * Automatically constructed instance of this class
     * @return  instance of this class
     */
    public nEvent createInstance()
    {
        return new nServerHandshakeV5();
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
        // The request id is read first, as nSynchronous would, because no superclass read is
        // called here.
        myUniqueRequestId = str.readInt();
        mySessionId = str.readLong();
        myTransactionTTL = str.readLong();
        myMaxBufferSize = str.readLong();      
        myRealmName = str.readString();
        myClientHostname = str.readString();
        myClientUser = str.readString();
        myJavaVersion= str.readString();
        myOSName = str.readString();
        myOSVersion = str.readString();
        myBuildName = str.readString();
        myBuildDate = str.readString();        
        myServerRNames = str.readString(); 
        
        // Bit 0x1 of this byte is not decoded; the other bits use the same masks the writer sets.
        byte bitwiseFlags = str.readByte();
        
        myGetMasterRealm = false; //No Longer used!
        myRequestClusterClosure = ((bitwiseFlags & 0x2) != 0);
        myCompressedBuffers = ((bitwiseFlags & 0x4) != 0);
        myEnableDataStream = ((bitwiseFlags & 0x8) != 0);
    	isMemberOfCluster = ((bitwiseFlags & 0x20) != 0);
    	requestPriorityConnection = ((bitwiseFlags & 0x40) != 0);

        // Bit 0x10 says whether a data stream id string follows the flag byte; when clear the
        // field keeps its prior value.
        if ((bitwiseFlags & 0x10) != 0) {
        	myDataStreamId = str.readString();
        }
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
        str.writeLong(myMaxBufferSize);  
        str.writeString(myRealmName);
        str.writeString(myClientHostname);
        str.writeString(myClientUser);
        str.writeString(myJavaVersion);
        str.writeString(myOSName);
        str.writeString(myOSVersion);
        str.writeString(myBuildName); 
        str.writeString(myBuildDate);  
        str.writeString(myServerRNames);

        // Each flag adds a distinct power of two, so the sum is at most 0x7F and fits a signed
        // byte; compressed buffers plus cluster membership gives 0x4 + 0x20 = 0x24.
        byte bitwiseFlags = 0;
        // Bit 0x1 comes from the runtime environment, not from any field of this event.
        if (fEnvironment.isAnApplet())
            bitwiseFlags = 0x1;
        if (myRequestClusterClosure)
            bitwiseFlags += 0x2;
        if (myCompressedBuffers)
            bitwiseFlags += 0x4;
        if (myEnableDataStream)
            bitwiseFlags += 0x8;
        if (myDataStreamId != null)
        	bitwiseFlags += 0x10;
        if (isMemberOfCluster)
            bitwiseFlags += 0x20;
        if (requestPriorityConnection)
            bitwiseFlags += 0x40;

        str.writeByte(bitwiseFlags);

        // Written only when bit 0x10 was set above, keeping the reader in step.
        if (myDataStreamId != null)
        	str.writeString(myDataStreamId);

    }
}
