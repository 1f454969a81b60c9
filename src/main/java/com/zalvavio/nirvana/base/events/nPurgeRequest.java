package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Request to purge a range of events from a channel
 */
public class nPurgeRequest extends nCachedChannelAttributes
{
    /**
     * CVS Version Info
     */
    public static String sClassVersion =  "$Name: not supported by cvs2svn $ - $Revision: 1.2 $";

    protected long myStartEID;
    protected long myEndEID;
    protected boolean myResponse;

    /**
     * Returns an empty instance; its fields stay zero or false until performRead fills them.
     */
    public nEvent createInstance()
    {
        return new nPurgeRequest();
    }

    public nPurgeRequest()
    {
    }

    /**
     * Constructor
     * 
     * @param uniqueId
     *            channel attribute id
     * @param startId
     *            start event id to be purged
     * @param endId
     *            end event id to be purged
     * @param response
     *            true if need to respond to the request or not
     */
    public nPurgeRequest(long uniqueId, long startId, long endId, boolean response)
    {
        // Start and end are stored as given; this class does not check or reorder them.
        super(nEventFactory.PURGE_REQUEST, uniqueId);
        myStartEID = startId;
        myEndEID = endId;
        myResponse = response;
    }

    /**
     * Set the event to be a synchronous use when we need to response.
     * 
     * @param sync
     *            ,true if we need to respond to the request or false otherwise
     */
    public void setSyncFlag(boolean sync)
    {
        // This sets the inherited sync flag only; the response flag written on the wire is the
        // separate myResponse.
        isSync = sync;
    }

    /**
     * Check if this event needs a synchronous response
     * 
     * @return true if we need to response to the request or false otherwise
     */
    public boolean isSynchronous()
    {
        return isSync;
    }

    /**
     * Get the start event id
     * 
     * @return the start event id
     */
    public long getStartEID()
    {
        return myStartEID;
    }

    /**
     * Get the end event id
     * 
     * @return the end event id
     */
    public long getEndEID()
    {
        return myEndEID;
    }

    /**
     * Set the start event id
     * 
     * @param startEid
     *            the start event id
     */
    public void setStartEID(long startEid)
    {
        myStartEID = startEid;
    }

    /**
     * Set the end event id
     * 
     * @param endEid
     *            the end event id
     */
    public void setEndEID(long endEid)
    {
        myEndEID = endEid;
    }

    /**
     * Set the response flag
     * 
     * @param response
     *            response flag true if need to respond to the request or not,
     *            otherwise false
     */
    public void setResponse(boolean response)
    {
        myResponse = response;
    }

    /**
     * Check if this request need a response
     * 
     * @return true if need a response ,otherwise false
     */
    public boolean getResponse()
    {
        return myResponse;
    }

    /**
     * Must read exactly what performWrite writes, in the same order: parent fields, start id, end
     * id, response flag. A change on one side alone breaks decoding.
     */
    protected void performRead(fEventInputStream eis) throws IOException, ClassNotFoundException
    {
        super.performRead(eis);
        myStartEID = eis.readLong();
        myEndEID = eis.readLong();
        myResponse = eis.readBoolean();
    }

    /**
     * The wire layout is the parent fields, then two longs and one boolean. performRead relies on
     * this order.
     */
    protected void performWrite(fEventOutputStream eos) throws IOException
    {
        super.performWrite(eos);
        eos.writeLong(myStartEID);
        eos.writeLong(myEndEID);
        eos.writeBoolean(myResponse);
    }

}
