/*
 * Maps channel ids to their protobuf caches. A per-channel cache is built from the channel's
 * descriptors on first request, while channels without descriptors share one default cache. When
 * channel-level caching is off, every request goes to the global ProtobufCache instance. The
 * static map and the default cache are guarded by locking on the map.
 */
package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.server.config.cProtobufConfig;

import java.util.HashMap;
import java.util.Map;

public class ProtobufCacheLookup {

    /**
     * Guarded by synchronizing on itself; channels without descriptors map to defaultMap.
     */
    private static final Map<Long, ChannelLevelProtobufCache> protoBufLookup = new HashMap<Long, ChannelLevelProtobufCache>();
    protected static ChannelLevelProtobufCache defaultMap;

    /**
     * Returns the channel's cache, the default cache when none could be created, or the global
     * instance when channel-level caching is off. An unknown channel is not recorded, so each
     * later request retries creation.
     */
    public static ProtobufCache getCache(long id) {
        if (cProtobufConfig.useChannelLevelProtobufCache) {
            synchronized (protoBufLookup) {
            ChannelLevelProtobufCache map = protoBufLookup.get(id);
            if (map == null) {
                map = createCache(id, null);
            }
            if (defaultMap == null) {
                try {
                    defaultMap = new ChannelLevelProtobufCache("", null);
                } catch (Exception e) {
                    fLogger.log.report(fLogger.sLog, "Could not initialise default protobuf cache.");
                }

            }

            if (map == null) {
                map = defaultMap;
            }
            return map;
            }
        } else {
            fLogger.log.report(fLogger.sInformative, "Using global protobuf cache");
            return ProtobufCache.getInstance();
        }
    }

    /**
     * Builds a cache from the channel's attributes and records it. Returns the new cache, or the
     * map argument unchanged when the channel is missing or construction fails. For channels whose
     * descriptors are null, the shared default cache is recorded but the map argument is still
     * returned.
     */
    private static ChannelLevelProtobufCache createCache(long id, ChannelLevelProtobufCache map) {
        synchronized (protoBufLookup) {
            fLogger.log.report(fLogger.sInformative, "Initialising protobuf cache for " + id);
            nChannelList channel = tlr.getInstance().get_nChannel(id);
            if (channel == null) {
                fLogger.log.report(fLogger.sInformative, "Could not find channel for id: " + id); //$NON-NLS-1$
            } else {
            	nChannelAttributes attrs = channel.getAttributes();

                try {
					if (attrs.getProtobufDescriptors() != null) {
					    try {
					
					        map = new ChannelLevelProtobufCache(attrs.getProtobufType(), attrs.getProtobufDescriptors());
					        fLogger.log.report(fLogger.sInformative, "Initialised protobuf cache for " + attrs.getFullName() + " id: " + id);
					        protoBufLookup.put(id, map);
					    } catch (Exception e) {
					        fLogger.log.report(fLogger.sLog, "Could not initialise protobuf cache for " + attrs.getName() + ". Message: " + e.getMessage());
					
					    }
					} else {
					    try {
					        if (defaultMap == null) {
					            defaultMap = new ChannelLevelProtobufCache("", null);
					        }
					        protoBufLookup.put(id, defaultMap);
					    } catch (Exception e) {
					        fLogger.log.report(fLogger.sLog, "Could not initialise default protobuf cache. Message :" + e.getMessage());
					
					    }
					}
				} catch (nIllegalArgumentException e) {
					fLogger.log.report(fLogger.sLog, "Could not initialise default protobuf cache. Message :" + e.getMessage());

				}
            }
        }
        return map;
    }

    /**
     * Only forgets the mapping; the cache object and defaultMap are left as they are.
     */
    public static boolean removeCache(long id) {
        synchronized (protoBufLookup) {
        ProtobufCache cache = protoBufLookup.get(id);
        if (cache != null) {
            protoBufLookup.remove(id);
            fLogger.log.report(fLogger.sInformative, "removing protobuf cache for " + id);
            return true;
        }
        return false;
        }
    }
    
    public static ProtobufCache getCache(nChannelList c) {
        if (c.getAttributes() != null) {
            return ProtobufCacheLookup.getCache(c.getAttributes().getUniqueId());
        } else {
            return null;
        }
    }

    /**
     * Replaces an existing channel's cache with one built from its current attributes. Ids with no
     * cache are ignored, and if construction fails the old cache stays registered.
     */
    public static void rebuild(long channelId) {   
        synchronized (protoBufLookup) {
        ChannelLevelProtobufCache map = protoBufLookup.get(channelId);
        if (map != null)
            createCache(channelId, map);  
        }
    }

    


}
