/*
 * Gives nTXCommit a shorter wire layout: the request id as an int followed by five longs, without
 * the superclass part and without the publish time. Reads and writes must stay symmetric, as each
 * method lists the same fields in the same order.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nTXCommitV2 extends nTXCommit
{
    @Override
    public nEvent createInstance()
    {
        return new nTXCommitV2();
    }

    public nTXCommitV2()
    {
        
    }

    public nTXCommitV2(long channelAttributeId,long txId, int requestId, long ttl, long publishTime)
    {
        super(channelAttributeId,txId, requestId, ttl, publishTime);
    }
    
    @Override
    protected void performRead(fEventInputStream in) throws IOException, ClassNotFoundException
    {
        // super.performRead is not called; the request id is read here directly instead.
        myUniqueRequestId = in.readInt();
        myTXId = in.readLong();
        myStartEID = in.readLong();
        myEndEID = in.readLong();
        myChannelAttributeId = in.readLong();
        // The publish time is not part of this layout, so on a fresh instance it keeps its -1
        // default.
        myTTL = in.readLong();
    }

    @Override
    protected void performWrite(fEventOutputStream out) throws IOException
    {
        out.writeInt(myUniqueRequestId);
        out.writeLong(myTXId);
        out.writeLong(myStartEID);
        out.writeLong(myEndEID);
        out.writeLong(myChannelAttributeId);
        out.writeLong(myTTL);
    }

}
