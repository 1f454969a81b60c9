/*
 * Gives nTXPublishCommit a different wire layout: request id, channel attribute id, transaction
 * id, event count, the events and TTL, without the superclass part or publish time. Reader and
 * writer list the fields in the same order.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nTXPublishCommitV2 extends nTXPublishCommit
{
    @Override
    public nEvent createInstance()
    {
        return new nTXPublishCommitV2();
    }

    @Override
    protected void performRead(fEventInputStream in) throws IOException, ClassNotFoundException
    {
        // super.performRead is not called; the request id is read here as an int instead.
        myUniqueRequestId = in.readInt();
        myChannelAttributeId = in.readLong();
        myTXId = in.readLong();

        int dim = in.readInt();
        myEvents = new Vector<nPublished>();
        for (int i = 0; i < dim; i++)
        {
            nPublished p = new nPublished();
            // Unlike the base class, the event id is not set to PUBLISH_REQUEST before reading.
            p.readExternal(in);
            myEvents.add(p);

        }
        // The publish time is not in this layout, so a fresh instance keeps its -1 default.
        myTTL = in.readLong();
    }

    @Override
    protected void performWrite(fEventOutputStream out) throws IOException
    {
        out.writeInt(myUniqueRequestId);

        out.writeLong(myChannelAttributeId);
        out.writeLong(myTXId);

        out.writeInt(myEvents.size());
        for (int i = 0; i < myEvents.size(); i++)
        {
            myEvents.elementAt(i).writeExternal(out);
        }
        out.writeLong(myTTL);
    }

}
