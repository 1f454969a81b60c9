package com.zalvavio.nirvana.server.api.extensions;

import com.zalvavio.nirvana.server.store.cChannelList;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A channel seen by server extensions: ResourceManager hands one out per channel, and
 * ExtensionnHandler passes each event published on that channel to its listeners.
 */
public class Resource {

	/**
	 * Receives the events published on a Resource.
	 */
	public interface ResourceListener {
		void onEvent(String tag, byte[] data, Map<String, Object> properties);
	}

	private final cChannelList channel;
	private final CopyOnWriteArrayList<ResourceListener> listeners = new CopyOnWriteArrayList<ResourceListener>();

	public Resource(cChannelList channel) {
		this.channel = channel;
	}

	public cChannelList getChannel() {
		return channel;
	}

	public void addListener(ResourceListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeListener(ResourceListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Publishes an event on the channel through the handler ExtensionnHandler displaced.
	 */
	public void publish(String tag, byte[] data, Map<String, Object> properties) {
		com.zalvavio.nirvana.server.api.protocol.ProtocolHelper.publishEventToList(null, ResourceManager.getOriginalHandler(), channel, tag, data, properties);
	}

	/**
	 * Passes an event published on the channel to every listener; properties may be null.
	 */
	public void sendToListeners(String tag, byte[] data, Map<String, Object> properties) {
		for (ResourceListener listener : listeners) {
			listener.onEvent(tag, data, properties);
		}
	}
}
