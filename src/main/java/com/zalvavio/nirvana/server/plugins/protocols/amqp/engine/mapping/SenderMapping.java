/*
 * Maps channel attributes ids to the proton Sender that delivers that channel's events.
 * UMEventWrite looks up senders here when writing.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp.engine.mapping;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;

import org.apache.qpid.proton.engine.Sender;

/**
 * Map for proton senders.
 */
public class SenderMapping {
    
    /**
     * Sender map objects, key 'attributesId', value is Sender
     */
    private final Long2ObjectOpenAddressingHashMap<Sender> senderHash = new Long2ObjectOpenAddressingHashMap<Sender>();


    public void add(final long attributesId, Sender sender) {
        senderHash.put(attributesId, sender);
    }
    
    public void remove(long id) {
        senderHash.remove(id);
    }
    
    /**
     * Returns null for an unknown id, which UMEventWrite treats as a reason to drop the event.
     */
    public Sender get(long id){
        return senderHash.get(id);
    }
}
