/*
 * Tracks non-transacted queue consumers by attributes id, pairing each with the queue name, stored
 * as its filter, and the proton Link it consumes on. Callers add, look up, remove or clear
 * entries, and they can walk all ids through the key set.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp.engine.mapping;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;

import org.apache.qpid.proton.engine.Link;

/**
 * Map for non-transacted queue consumers.
 */
public class NonTransactedQueueConsumersMapping {
    
    /**
     * Consumer map, key 'attributesId', value is QueueConsumerInfo
     */
    private final Long2ObjectOpenAddressingHashMap<QueueConsumerInfo> consumers = new Long2ObjectOpenAddressingHashMap<QueueConsumerInfo>();

    
    /**
     * A fresh info object is built on each call, so adding an existing id replaces its previous
     * queue and link.
     */
    public void add(final long attributesId, final String queue, final Link link) {
        final QueueConsumerInfo queueConsumerInfo = new QueueConsumerInfo();
        queueConsumerInfo.setFilter(queue);
        queueConsumerInfo.setLink(link);
        consumers.put(attributesId, queueConsumerInfo);
    }

    public void remove(long id) {
        consumers.remove(id);
    }
    
    public void empty(){
        consumers.clear();
    }

    public QueueConsumerInfo get(long id) {
        return consumers.get(id);
    }
    
    /**
     * Exposes the live key set of the map, so every registered consumer id can be visited.
     */
    public Long2ObjectOpenAddressingHashMap.KeySet getKeySet(){
        return consumers.keySet();
    }
    
    /**
     * Mutable holder for a consumer's queue name and Link; add fills both.
     */
    public static class QueueConsumerInfo {
        private String filter;
        private Link link;
        public String getFilter() {
            return filter;
        }
        public void setFilter(String filter) {
            this.filter = filter;
        }
        public Link getLink() {
            return link;
        }
        public void setLink(Link link) {
            this.link = link;
        }
    }
}
