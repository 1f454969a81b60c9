package com.zalvavio.nirvana.server.store.tempChannels;

import java.util.ArrayList;

/**
 * Implemented by nClusterTempChannelsManager, which only marks the change and polls on its next
 * scheduled check.
 */
public interface nSlaveTempChannelListener
{
    /**
     * The realms list has changed and local realm list should be sent to master
     * @param realmName the realm that has changed
     */
    void tempChannelInfoChanged(String realmName);

    /**
     * Get the list of temp channels that are ready to delete on local machine
     * @return the unique IDs of the channels ready to delete
     */
    ArrayList<Long> getDelReadyChannels();
    
}
