package com.zalvavio.nirvana.client;

/**
 * An nJoinInformation will be available from an active
 * nIJoinSubscription once start() is called.
 */
public class nJoinInformation
{
    /**
     * Holds the far end of the join; which end it is depends on isSource.
     */
    private String myChannel;
    private String mySelector;
    private int myHopCount;
    private long myLastEID;
    /**
     * Picks which of getDestination or getSource returns the channel.
     */
    private boolean isSource;
    private boolean isArchival;
    private boolean allowPurgeRequests;

    
    /**
     * Argument order differs from field order: allowPurge comes before isArchival, and both are
     * booleans, so swapping them still compiles.
     */
    public nJoinInformation(String channel, int hopCount, String selector, boolean isSource, long lastEID, boolean allowPurge, boolean isArchival)
    {
        myChannel = channel;
        myHopCount = hopCount;
        mySelector = selector;
        this.isSource = isSource;
        myLastEID=lastEID;
        this.isArchival = isArchival;
        this.allowPurgeRequests = allowPurge;
    }

    /**
     * Returns the destination the source is connected to or null If the 
     * execution site is not the source
     * 
     * @return source channel or null
     */
    public String getDestination()
    {
        // One channel field serves both roles, so of getDestination and getSource the one not
        // chosen by isSource always returns null.
        return isSource ? myChannel : null;
    }

    /**
     * Returns the source the destination is connected to or null If the 
     * execution site is not the destination
     *
     * @return destination channel or null
     */
    public String getSource()
    {
        return isSource ? null : myChannel;
    }

    /**
     * Returns the selector applied to this join or null if none
     * This only returns a non-null value when the site contains destinations
     * directly attached to a source otherwise it's expected that downstream hops 
     * have the selectors applied.
     * 
     * @return the selector
     */
    public String getSelector()
    {
        return mySelector;
    }
    
    /**
     * Return the hop count where 0 means a direct join and anything more is 
     * indirect.
     *
     * @return hop count
     */
    public int getHopCount()
    {
        return myHopCount;
    }
    
    /**
     * Returns the last EID synced during "start()" or 0 if a # join
     * 
     * @return last EID
     */
    public long getLastEID()
    {
        return myLastEID;
    }
    
    /**
     * Returns if this is the current source or the destination
     * 
     * @return is source of connection
     */
    public boolean isSource()
    {
        return isSource;
    }
    
    /**
     * Returns whether source allows sending of purge requests (for selective join).
     *
     * @return true if purge requests are allowed
     */
    public boolean allowPurgeRequests()
    {
        return allowPurgeRequests;
    }

    /**
     * Returns whether the attached channel is archival.
     *
     * @return true if the channel is archival
     */
    public boolean isArchival()
    {
        return isArchival;
    }
}
