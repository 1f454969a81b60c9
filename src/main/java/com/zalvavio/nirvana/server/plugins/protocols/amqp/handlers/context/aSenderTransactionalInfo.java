package com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers.context;

import java.util.TreeSet;

/**
 * The events a sending link (a subscriber) has acknowledged inside a transaction. Topics only need
 * the highest event id; queues need every id.
 */
public class aSenderTransactionalInfo
{
    private final long myChannelId;
    private final long myNamedObjectId;
    private long myMaxEID;
    private final TreeSet<Long> myEIDs = new TreeSet<Long>();

    public aSenderTransactionalInfo(long aChannelId, long anEID, long aNamedObjectId)
    {
        myChannelId = aChannelId;
        myNamedObjectId = aNamedObjectId;
        myMaxEID = anEID;
        myEIDs.add(anEID);
    }

    public long getChannelId()
    {
        return myChannelId;
    }

    /**
     * The named object of the subscription, -1 when it has none.
     */
    public long getNamedObjectId()
    {
        return myNamedObjectId;
    }

    public long getMaxEID()
    {
        return myMaxEID;
    }

    public void setMaxEID(long anEID)
    {
        myMaxEID = anEID;
    }

    public void addEID(long anEID)
    {
        myEIDs.add(anEID);
        if (anEID > myMaxEID)
        {
            myMaxEID = anEID;
        }
    }

    /**
     * Every recorded event id in ascending order.
     */
    public long[] getSortedEIDs()
    {
        long[] ret = new long[myEIDs.size()];
        int i = 0;
        for (Long eid : myEIDs)
        {
            ret[i++] = eid;
        }
        return ret;
    }
}
