package com.zalvavio.nirvana.nAdminAPI;

/**
 * The details of a connection subscribed to a channel or queue: the connection's details plus
 * the name it subscribes under, its selector and the channel's path.
 */
public class nChannelConnectionDetails extends nConnectionDetails
{
    private final String myNamedSubscriber;
    private final String mySelector;
    private final String myChannelName;

    /**
     * @param aData the connection's data, shared with its other details
     * @param aSelector the connection's selector, or null
     * @param aNamedSubscriber the name the connection subscribes under
     * @param aChannelName the channel's or queue's absolute path
     */
    protected nChannelConnectionDetails(nConnectionDataContainer aData, String aSelector, String aNamedSubscriber, String aChannelName)
    {
        super(aData);
        myNamedSubscriber = aNamedSubscriber;
        mySelector = aSelector;
        myChannelName = aChannelName;
    }

    public String getNamedSubscriber()
    {
        return myNamedSubscriber;
    }

    public String getSelector()
    {
        return mySelector;
    }

    public String getChannelName()
    {
        return myChannelName;
    }
}
