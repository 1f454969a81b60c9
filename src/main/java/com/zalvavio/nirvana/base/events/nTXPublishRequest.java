/*
 * Carries one transaction's batch of nPublished events as a single event that the sender does not
 * wait on, since isSynchronous returns false. The constructor stores the caller's values. getClone
 * builds a deep copy of the batch. performWrite and performRead stream the same fields in the same
 * order, and the event count written first tells the reader how many bodies follow.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Asynchronous transactional publish. It extends nEvent directly, and its performRead and
 * performWrite handle no request id.
 */
public class nTXPublishRequest extends nEvent implements nTransactionalEvent
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.13 $";
    
    protected long myTXId;
    
    public long myTTL;

    /**
     * This is a raw Vector, but every element must be an nPublished, because getClone and
     * performWrite cast each one.
     */
    protected Vector myEvents;

    protected long myChannelAttributeId;
    
    @Override
    public nEvent createInstance()
    {
        return new nTXPublishRequest();
    }

    public nTXPublishRequest()
    {

    }

    /**
     * The events vector is kept by reference, not copied, so later changes the caller makes to it
     * show in this event.
     */
    public nTXPublishRequest(long channelAttributeId, long txId, Vector events, long ttl)
    {
        super(nEventFactory.USER_TX_PUBLISH_REQUEST);
        this.myTXId = txId;
        myEvents = events;
        this.myChannelAttributeId = channelAttributeId;
        myTTL = ttl;
    }

    public long getTXId()
    {
        return myTXId;
    }

    public Vector getEvents() {
        return myEvents;
    }

    @Override
    public boolean isSynchronous()
    {
        return false;
    }
    
    @Override
    public long getTTL() {
        return myTTL;
    }


    public long getChannelAttributesId()
    {
        return myChannelAttributeId;
    }

    @Override
    public fBaseEvent getClone()
    {
        // The no-argument constructor sets no id, so the clone's id is set explicitly on the next
        // line.
        nTXPublishRequest retVal = new nTXPublishRequest();
        retVal.setId(nEventFactory.USER_TX_PUBLISH_REQUEST);
        retVal.myChannelAttributeId = myChannelAttributeId;
        retVal.myTXId = myTXId;
        retVal.myTTL = myTTL;
        retVal.myEvents = new Vector();

        // Each event is cloned and re-tagged as PUBLISH_REQUEST, so the copy shares no nPublished
        // with this one. myEvents must be non-null here.
        for (int i = 0; i < this.myEvents.size(); i++)
        {
            nPublished myEvent = null;

            myEvent = (nPublished) ((nPublished) this.myEvents.elementAt(i)).getClone();
            myEvent.setId(nEventFactory.PUBLISH_REQUEST);

            retVal.myEvents.add(myEvent);
        }
        return retVal;

    }

    @Override
    protected void performRead(fEventInputStream in) throws IOException, ClassNotFoundException
    {
        // Wire order is channel attribute id, TX id, TTL, event count, then the events. TTL comes
        // before the list here, unlike in nTXPublishCommit.
        myChannelAttributeId = in.readLong();
        myTXId = in.readLong();
        myTTL = in.readLong();
        int sz = in.readInt();

        myEvents = new Vector();
        for (int i = 0; i < sz; i++)
        {
            // Each body is read into a fresh nPublished that is tagged before readExternal. A
            // count of 0 leaves an empty, non-null vector.
            nPublished event = new nPublished();
            event.setId(nEventFactory.PUBLISH_REQUEST);
            event.readExternal(in);
            myEvents.addElement(event);
        }
    }

    @Override
    protected void performWrite(fEventOutputStream out) throws IOException
    {
        out.writeLong(myChannelAttributeId);
        out.writeLong(myTXId);
        out.writeLong(myTTL);
        // The count must equal the number of bodies that follow, because performRead reads exactly
        // that many.
        out.writeInt(myEvents.size());
        for (int i = 0; i < myEvents.size(); i++)
        {
            ((nPublished) myEvents.elementAt(i)).writeExternal(out);
        }

    }
}
