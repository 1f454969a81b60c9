package com.zalvavio.nirvana.server.store;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.nirvana.base.nChannelList;

/**
 * Channels a client has registered interest in, keyed by channel unique id.
 */
public class nClientStoreMapping
{
    /** The channels with registered interest, keyed by unique id for fast lookups*/
    private final Long2ObjectOpenAddressingHashMap<nChannelList> mySet;
    
    /**
     * Creates a new instance of nClientStoreMapping
     */
    public nClientStoreMapping()
    {
        mySet = new Long2ObjectOpenAddressingHashMap<nChannelList>();
    }
    
    /**
     * Register interest in a channel
     * @param aChannelList The channel list mapping
     */
    public synchronized void registerInterest(nChannelList aChannelList)
    {
        // The first channel registered under an id is kept, and a later one with the same id does
        // not replace it.
        if(!mySet.containsKey(aChannelList.getAttributes().getUniqueId()))
        {
            mySet.put(aChannelList.getAttributes().getUniqueId(), aChannelList);
        }
    }
    
    /**
     * Remove interest in a channel
     * @param aChannelList The channel list mapping
     */
    public synchronized void removeInterest(nChannelList aChannelList)
    {
        // Removal is by id, so any channel with the same unique id removes the stored entry.
        mySet.remove(aChannelList.getAttributes().getUniqueId());
    }
    
    public synchronized boolean hasInterest(nChannelList aChannelList)
    {
        return mySet.containsKey(aChannelList.getAttributes().getUniqueId());
    }    
}
