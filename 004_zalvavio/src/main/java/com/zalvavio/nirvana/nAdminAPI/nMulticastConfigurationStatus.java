package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.nAdmin.nMulticastStatus;

/**
 * What a realm last reported of one of its multicast instances. The realm reports the resource
 * (adapter) the instance is bound to and the clients connected; the packet figures stay 0 as the
 * realm sends none.
 */
public class nMulticastConfigurationStatus
{
    private final nMulticastConfiguration myConfiguration;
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
        return s == null ? myConfiguration.getAdapter() : s;
    }

    public int getCurrentClientCount()
    {
        return myStatus == null ? 0 : myStatus.getClientCount();
    }

    public int getBytesSent()
    {
        return 0;
    }

    public int getRetransmittedPackets()
    {
        return 0;
    }

    public int getResetsSent()
    {
        return 0;
    }

    public int getUnAckedPacketQueueSize()
    {
        return 0;
    }

    public int getTotalPacketsSent()
    {
        return 0;
    }
}
