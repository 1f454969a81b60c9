/*
 * Holds a snapshot of one channel's name, event count, key range, type, TTL and capacity, built by
 * sRealm for each located channel. The protected constructor fills every field; the public
 * no-argument constructor leaves them null or zero, and there are no setters.
 */
package com.zalvavio.nirvana.server.plugins.modules.SOAP;

import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nConstants;

public class sChannelDetails {

    private String myName;
    private long eventCount;
    private long lastEid;
    private long firstEid;
    private long capacity;
    private long ttl;
    private String type;
    
    public sChannelDetails() {
        
    }

    /**
     * @return the myName
     */
    public String getName() {
        return myName;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @return the ttl
     */
    public long getTtl() {
        return ttl;
    }

    /**
     * @return the capacity
     */
    public long getCapacity() {
        return capacity;
    }

    /**
     * @return the eventCount
     */
    public long getEventCount() {
        return eventCount;
    }

    /**
     * @return the lastEid
     */
    public long getLastEid() {
        return lastEid;
    }

    /**
     * @return the firstEid
     */
    public long getFirstEid() {
        return firstEid;
    }

    /**
     * @param aChannelList
     * @param sRoot the channel root stripped from the channel name
     */
    protected sChannelDetails(nChannelList aChannelList, String sRoot) {
        // The name is shown relative to the access root. Roots begin with "/", so a name stored
        // without the leading slash is one character shorter: with root "/a", "a/b" is cut at 1
        // and "/a/b" at 2, both giving "/b".
        myName = aChannelList.getName();
        
        if (!myName.startsWith("/")) {
            myName = myName.substring(sRoot.length()-1);
        }
        else {
            myName = myName.substring(sRoot.length());
        }
        
        // Counts and keys are read once here and do not follow later changes to the channel.
        eventCount = aChannelList.getEventManager().getNoEvents();
        lastEid = aChannelList.getEventManager().getLastStoredKey();
        firstEid = aChannelList.getEventManager().getFirstStoredKey();
        
        // The numeric channel type indexes the CHAN_TYPES name table.
        type = nConstants.CHAN_TYPES[aChannelList.getAttributes().getType()];
        
        ttl = aChannelList.getAttributes().getTTL();
        capacity = aChannelList.getAttributes().getMaxEvents();
    }

    
}
