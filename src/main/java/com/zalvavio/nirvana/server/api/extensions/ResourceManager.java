/*
 * Caches one Resource per channel, keyed by the channel's unique id, and creates a reliable
 * channel on the first lookup by name. Both lookups are synchronized on the class, so cache access
 * is serialized. The class also keeps the handler that ExtensionnHandler displaced.
 */
package com.zalvavio.nirvana.server.api.extensions;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.server.api.extensions.exceptions.ResourceNotFoundException;
import com.zalvavio.nirvana.server.api.protocol.ProtocolHelper;
import com.zalvavio.nirvana.server.handler.nHandler;

public final class ResourceManager {

	private static final Long2ObjectOpenAddressingHashMap<Resource> resourceHashMap = new Long2ObjectOpenAddressingHashMap<Resource>();
	private static nHandler extensionHandler;

	public synchronized static Resource lookup(String resource)
			throws ResourceNotFoundException {
		long id = ProtocolHelper.getStoreUniqueId(resource);
		Resource exResource = null;
		// getStoreUniqueId gives -1 when no channel has that name, so the cache is skipped and
		// creation is tried.
		if (id > 0) {
			exResource = resourceHashMap.get(id);
		}
		if (exResource == null) {
			try {
				exResource = new Resource(ProtocolHelper.findOrCreateChan(resource, true, 0, 0, ProtocolHelper.CHAN_RELIABLE, false, new fSubject()));
				resourceHashMap.put(ProtocolHelper.getStoreUniqueId(resource), exResource);
			} catch (nIllegalArgumentException e) {
				// On this failure the trace is printed and null is returned.
				e.printStackTrace();
			}
		}
		return exResource;
	}

	protected synchronized static Resource lookupByID(long id) {
		return resourceHashMap.get(id);
	}

	protected static void setOriginalHandler(nHandler h) {
		extensionHandler = h;
	}

	protected static nHandler getOriginalHandler() {
		return extensionHandler;
	}
}
