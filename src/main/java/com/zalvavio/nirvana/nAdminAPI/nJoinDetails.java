package com.zalvavio.nirvana.nAdminAPI;

import java.util.Observable;

/**
 * One join of a channel or queue as the admin API sees it: the node at the other end, the selector
 * filtering the events, the hops an event may travel, and whether purges and archival apply. A
 * node keeps the joins it is the source of (outbound) apart from those it receives (inbound).
 * Observers are told when the realm reports progress on the join or it is removed.
 */
public class nJoinDetails extends Observable
{
    private final nLeafNode myRemoteNode;
    private final String mySelector;
    private final boolean isSource;
    private final int myHopCount;
    private final boolean allowPurge;
    private final boolean isArchival;
    private long myLastEID = -1;
    private boolean isRemoved = false;

    /**
     * @param aRemoteNode the node at the other end of the join
     * @param aSelector the selector filtering the joined events, or null
     * @param aSource true if the node holding these details is the join's source
     * @param aHopCount how many joins an event may travel through
     * @param aAllowPurge purges on the source are also applied at the destination
     * @param aArchival the destination archives the events (keeps them even when purged)
     */
    public nJoinDetails(nLeafNode aRemoteNode, String aSelector, boolean aSource, int aHopCount, boolean aAllowPurge, boolean aArchival)
    {
        myRemoteNode = aRemoteNode;
        mySelector = aSelector;
        isSource = aSource;
        myHopCount = aHopCount;
        allowPurge = aAllowPurge;
        isArchival = aArchival;
    }

    public nLeafNode getRemoteNode()
    {
        return myRemoteNode;
    }

    /**
     * @return the name of the realm holding the node at the other end
     */
    public String getRealmName()
    {
        nRealmNode realm = myRemoteNode.getRealm();
        return realm == null ? null : realm.getName();
    }

    /**
     * @return the absolute path of the node at the other end
     */
    public String getFullChannelName()
    {
        return myRemoteNode.getAbsolutePath();
    }

    public String getSelector()
    {
        return mySelector;
    }

    /**
     * @return true if these details are held by the join's source (an outbound join)
     */
    public boolean isSource()
    {
        return isSource;
    }

    public int getHopCount()
    {
        return myHopCount;
    }

    public boolean allowPurgeRequests()
    {
        return allowPurge;
    }

    public boolean isArchival()
    {
        return isArchival;
    }

    /**
     * @return the last event id the realm reported for the join, or -1
     */
    public long getLastEID()
    {
        return myLastEID;
    }

    /**
     * Takes the last event id the realm reported for the join and tells the observers.
     */
    public void update(long aLastEID)
    {
        myLastEID = aLastEID;
        setChanged();
        notifyObservers();
    }

    public boolean isRemoved()
    {
        return isRemoved;
    }

    public void setRemoved(boolean aRemoved)
    {
        isRemoved = aRemoved;
        setChanged();
        notifyObservers();
    }

    public String toString()
    {
        return (isSource ? "to " : "from ") + getFullChannelName() + "@" + getRealmName();
    }
}
