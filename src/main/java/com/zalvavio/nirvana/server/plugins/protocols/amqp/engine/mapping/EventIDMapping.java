/*
 * Remembers, per channel attributes id, the id of the last event written to the peer. Each new
 * write overwrites the previous value.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp.engine.mapping;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;

/**
 * Maps channel attribute IDs to the last event ID sent
 */
public class EventIDMapping {
    
    
    private final Long2ObjectOpenAddressingHashMap<Long> EIDHash = new Long2ObjectOpenAddressingHashMap<Long>();

    
    public void setLastEventSent(long channelAttributesId, long eid) {
        EIDHash.put(channelAttributesId, eid);
    }

    public void clearLastEventSent(long channelAttributesId) {
        EIDHash.remove(channelAttributesId);
    }
    /**
     * Returns -1 when nothing was recorded for the channel or the entry was cleared.
     */
    public long getLastEventSent(long channelAttributesId) {
        Long eid = EIDHash.get(channelAttributesId);
        if (eid == null) {
            eid = -1L;
        }
        return eid;
    }

}
