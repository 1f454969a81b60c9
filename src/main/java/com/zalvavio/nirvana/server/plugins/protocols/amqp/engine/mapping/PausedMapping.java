/*
 * Records the channels whose sender ran low on credit, keyed by the channel's unique id.
 * UMEventWrite adds entries while writing. resume drops them all at once and asks each
 * disconnected handler on the engine's connection to reconnect.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp.engine.mapping;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.io.fReconnectionHandler;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.aConnection;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.engine.ProtonEngine;
import com.zalvavio.nirvana.server.store.cChannelList;

/**
 * Maps the channel IDs to the paused channels.
 */
public class PausedMapping {
    
    /**
     * cChannelList map objects, key is the channel unique id, value is the channel
     */
    private final Long2ObjectOpenAddressingHashMap<cChannelList> pausedTargets = new Long2ObjectOpenAddressingHashMap<cChannelList>();


    /**
     * True while at least one channel is paused.
     */
    public boolean isPaused(){
        return pausedTargets.size()!=0;
    }
    
    public boolean isPaused(final long channelAttrbutesId){
        return pausedTargets.containsKey(channelAttrbutesId);
    }
    
    /**
     * Keyed by the list's attribute unique id, which UMEventWrite checks against the event's
     * channel attributes id.
     */
    public void setPaused(final cChannelList l){
        pausedTargets.put(l.getAttributes().getUniqueId(), l);
    }
   
    /**
     * Clears all pauses first, then reconnects each handler from a copy of the disconnected list;
     * the engine's connection must be an aConnection.
     */
    public void resume(ProtonEngine engine){
        pausedTargets.clear();
        for (fReconnectionHandler h : ((aConnection)engine.getConnection()).getDisconnectedListCopy()){
            h.reconnect(engine.getConnection());
        }
    }
}
