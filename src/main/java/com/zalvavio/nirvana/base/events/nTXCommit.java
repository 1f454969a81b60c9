/*
 * Carries one transaction commit request: the transaction id, channel attribute id, TTL and
 * publish time, plus start and end event ids that are set separately. The values live in protected
 * fields so subclasses can read and write them in their own wire layout. performWrite writes the
 * superclass part and then six longs in a fixed order, and performRead must consume them in that
 * same order. getClone copies every field into a new nTXCommit by hand.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nTXCommit extends nSynchronous implements nTransactionalEvent
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.13 $";

    protected long myTXId;

    protected long myStartEID;

    protected long myEndEID;

    protected long myChannelAttributeId;

    protected long myTTL;

    /**
     * Starts at -1 and stays so until a constructor, setPublishTime or performRead replaces it.
     */
    protected long myPublishTime = -1;

    
    @Override
    public nEvent createInstance()
    {
        // The returned instance keeps default field values until performRead or the setters fill
        // them.
        return new nTXCommit();
    }

    public nTXCommit()
    {
        
    }

    /**
     * Start and end event ids are not taken here and stay 0 until setStartEID or setEndEID is
     * called.
     */
    public nTXCommit(long channelAttributeId,long txId, long ttl, long publishTime)
    {
        super(nEventFactory.USER_TX_COMMIT);
        this.myChannelAttributeId =  channelAttributeId;
        this.myTXId = txId;
        myTTL=ttl;
        myPublishTime=publishTime;
    }

    public nTXCommit(long channelAttributeId,long txId, int requestId, long ttl, long publishTime)
    {
        // The request id goes to the superclass together with the event type.
        super(nEventFactory.USER_TX_COMMIT, requestId);
        this.myChannelAttributeId =  channelAttributeId;
        this.myTXId = txId;
        myTTL=ttl;
        myPublishTime=publishTime;
    }

    /**
     * Returns the TX id
     *
     * @return the TX id
     */
    public long getTXId()
    {
        return myTXId;
    }

    /**
     * Returns start event id if available
     *
     * @return start event id if available
     */
    public long getStartEID()
    {
        return myStartEID;
    }

    /**
     * Set start event id if available
     *
     * @param startEId
     */
    public void setStartEID(long startEId)
    {
        myStartEID = startEId;
    }

    public long getChannelAttributesId()
    {
        return myChannelAttributeId;
    }


    /**
     * Return end event id if available
     *
     * @return end event id if available
     */
    public long getEndEID()
    {
        return myEndEID;
    }

    /**
     * Set end event id
     *
     * @param endEID
     */
    public void setEndEID(long endEID)
    {
        myEndEID = endEID;
    }
    
    @Override
    public long getTTL() {
        return myTTL;
    }

    @Override
    public void setTTL(long ttl) {
        myTTL = ttl;
    }
    
    public long getPublishTime() {
        return myPublishTime;
    }

    public void setPublishTime(long publishTime) {
        myPublishTime = publishTime;
    }

    @Override
    public fBaseEvent getClone()
    {

        // The no-argument constructor passes nothing to the superclass, so the request id and
        // event id are set explicitly on the next two lines; the clone is always a plain
        // nTXCommit, even when called on a subclass instance.
        nTXCommit retVal = new nTXCommit();
        retVal.setRequestId(myUniqueRequestId);
        retVal.setId(nEventFactory.USER_TX_COMMIT);

        retVal.myTXId = myTXId;
        retVal.myStartEID = myStartEID;
        retVal.myEndEID = myEndEID;
        retVal.myChannelAttributeId =  myChannelAttributeId;
        retVal.myTTL = myTTL;
        retVal.myPublishTime=myPublishTime;

        return retVal;

    }

    
    @Override
    protected void performRead(fEventInputStream in) throws IOException, ClassNotFoundException
    {
        // The superclass part comes first, then the six longs in the same order that performWrite
        // uses; reordering either side would shift every value read after it.
        super.performRead(in);
        myTXId = in.readLong();
        myStartEID = in.readLong();
        myEndEID = in.readLong();
        myChannelAttributeId = in.readLong();
        myTTL = in.readLong();
        myPublishTime= in.readLong();
    }

    @Override
    protected void performWrite(fEventOutputStream out) throws IOException
    {
        super.performWrite(out);
        out.writeLong(myTXId);
        out.writeLong(myStartEID);
        out.writeLong(myEndEID);
        out.writeLong(myChannelAttributeId);
        out.writeLong(myTTL);
        out.writeLong(myPublishTime);
    }

}
