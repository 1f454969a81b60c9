/*
 * Carries a batch of nPublished events committed under one transaction id, with channel attribute
 * id, TTL and publish time. The transaction id doubles as a republish marker: setRollbackID stores
 * a negative encoding, isRepublish tests the sign and getRollbackID decodes it. performWrite
 * writes the superclass part, channel attribute id, transaction id, the event count, each event,
 * TTL and publish time, and performRead rebuilds them in that order, giving each event the
 * PUBLISH_REQUEST id. getClone copies the event list element by element.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nTXPublishCommit extends nSynchronous implements nTransactionalEvent
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.23 $";

    protected long myTXId; //negative transaction id indicates republish

    protected Vector<nPublished> myEvents;

    protected long myChannelAttributeId;

    protected long myTTL;

    protected long myPublishTime = -1;

    @Override
    public nEvent createInstance()
    {
        return new nTXPublishCommit();
    }

    public nTXPublishCommit()
    {

    }

    /**
     * The given events vector is stored as it is, so later changes to it show through getEvents.
     */
    public nTXPublishCommit(long channelAttributeId, Vector events, long txId, long ttl, long timestamp)
    {
        super(nEventFactory.USER_TX_PUBLISH_COMMIT);
        setTXId(txId);
        myEvents = events;
        this.myChannelAttributeId = channelAttributeId;
        myTTL = ttl;
        myPublishTime=timestamp;
    }
    
    /**
     * Stores -id - 1, so id 0 becomes -1 and id 5 becomes -6; subtracting one keeps id 0 negative
     * as well, which plain negation would not. An id below 0 yields a value of 0 or more, and
     * isRepublish then reports false.
     */
    public void setRollbackID(long id) {
        //always negative to signal republish
        myTXId = -id - 1;
    }
    
    private void setTXId(long id) {
        myTXId = id;        
    }
    
    public boolean isRepublish() {
        return (myTXId < 0);
    }
    
    /**
     * For a stored -6 this returns -(-6 + 1) = 5; on a non-republish id such as 7 it returns -8.
     */
    public long getRollbackID() {
        //reverses the encoding done in setRollbackID
        return -(myTXId + 1);
    }

    public long getTXId()
    {
        return myTXId;
    }
    
    @Override
    public long getTTL() {
        return myTTL;
    }

    public Vector<nPublished> getEvents()
    {
        return myEvents;
    }

    public void setMyChannelAttributeId(long channelAttributesId) 
    {
        myChannelAttributeId = channelAttributesId;
    }


    public long getChannelAttributesId()
    {
        return myChannelAttributeId;
    }


    public long getPublishTime()
    {
        return myPublishTime;
    }

    @Override
    public fBaseEvent getClone() {
        nTXPublishCommit retVal = new nTXPublishCommit();
        retVal.setRequestId(myUniqueRequestId);
        retVal.setId(nEventFactory.USER_TX_PUBLISH_COMMIT);
        retVal.myTXId=myTXId;
        retVal.myChannelAttributeId = myChannelAttributeId;
        retVal.myPublishTime = myPublishTime;
        // The clone gets its own vector filled with cloned events, so changes to one list do not
        // reach the other.
        retVal.myEvents = new Vector<nPublished>();
        retVal.myTTL = myTTL;
        retVal.setIgnoreACL(getIgnoreACL());

        // myEvents must be set here, as the loop reads its size.
        for (int i = 0; i < this.myEvents.size(); i++) {
            nPublished myEvent = null;

            myEvent = (nPublished) this.myEvents.elementAt(i).getClone();
            // Each cloned event has its id reset to PUBLISH_REQUEST, the same id performRead
            // assigns.
            myEvent.setId(nEventFactory.PUBLISH_REQUEST);

            retVal.myEvents.add(myEvent);

        }

        return retVal;
    }

    @Override
    protected void performRead(fEventInputStream in) throws IOException, ClassNotFoundException
    {
        super.performRead(in);
        myChannelAttributeId = in.readLong();
        myTXId = in.readLong();

        // The count written by performWrite tells how many events follow; a count of 0 or less
        // leaves the list empty.
        int dim = in.readInt();
        myEvents = new Vector<nPublished>();
        for (int i = 0; i < dim; i++)
        {
            nPublished p = new nPublished();
            // The id is set before readExternal so each event is treated as a publish request.
            p.setId(nEventFactory.PUBLISH_REQUEST);
            p.readExternal(in);
            myEvents.add(p);

        }
        myTTL = in.readLong();
        myPublishTime = in.readLong();
    }

    @Override
    protected void performWrite(fEventOutputStream out) throws IOException
    {
        super.performWrite(out);

        out.writeLong(myChannelAttributeId);
        out.writeLong(myTXId);

        out.writeInt(myEvents.size());
        for (int i = 0; i < myEvents.size(); i++)
        {
            myEvents.elementAt(i).writeExternal(out);
        }
        out.writeLong(myTTL);
        out.writeLong(myPublishTime);

    }

}
