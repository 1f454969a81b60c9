/*
 * Pairs one multicast configuration with the latest status snapshot the manager handed to it.
 * update swaps in the whole snapshot rather than merging it, and every getter reads that snapshot
 * or falls back to 0 or to the configuration when there is none.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.nAdmin.nMulticastStatus;

/**
 * What a realm last reported of one of its multicast instances: the resource (adapter) the
 * instance is bound to, the clients connected and the packets it has sent; 0 until it reports.
 */
public class nMulticastConfigurationStatus
{
    private final nMulticastConfiguration myConfiguration;
    /**
     * Null until the first update; each getter tests for it.
     */
    private nMulticastStatus myStatus;

    nMulticastConfigurationStatus(nMulticastConfiguration aConfiguration)
    {
        myConfiguration = aConfiguration;
    }

    void update(nMulticastStatus aStatus)
    {
        myStatus = aStatus;
    }

    public nMulticastConfiguration getConfiguration()
    {
        return myConfiguration;
    }

    public String getMulticastName()
    {
        return myConfiguration.getName();
    }

    public String getResourceName()
    {
        String s = myStatus == null ? null : myStatus.getResourceName();
        // Falls back to the configured adapter both before any report and when a report carries no
        // resource name.
        return s == null ? myConfiguration.getAdapter() : s;
    }

    public int getCurrentClientCount()
    {
        return myStatus == null ? 0 : myStatus.getClientCount();
    }

    public int getBytesSent()
    {
        return myStatus == null ? 0 : myStatus.getBytesSent();
    }

    public int getRetransmittedPackets()
    {
        return myStatus == null ? 0 : myStatus.getRetransmittedPackets();
    }

    public int getResetsSent()
    {
        return myStatus == null ? 0 : myStatus.getResetsSent();
    }

    public int getUnAckedPacketQueueSize()
    {
        return myStatus == null ? 0 : myStatus.getUnAckedPacketQueueSize();
    }

    public int getTotalPacketsSent()
    {
        return myStatus == null ? 0 : myStatus.getTotalPacketsSent();
    }
}
