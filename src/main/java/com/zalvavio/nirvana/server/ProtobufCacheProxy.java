/*
 * Routes dictionary allocation and release for a published event to the cache that
 * ProtobufCacheLookup returns for the event's channel id.
 */
package com.zalvavio.nirvana.server;

import com.zalvavio.nirvana.base.events.nPublished;

public class ProtobufCacheProxy
{

	public void allocateProtobufDict(nPublished event) {
		ProtobufCache cache = ProtobufCacheLookup.getCache(event.getChannelAttributesId());
		cache.allocateProtobufDict(event);
	}
	
	public void deallocateProtobufDict(nPublished event) {
		ProtobufCache cache = ProtobufCacheLookup.getCache(event.getChannelAttributesId());
		cache.deallocateProtobufDict(event);
	}
}
