/*
 * Holds topic prefixes to skip and reports whether a topic starts with any of them, by plain
 * string prefix.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.lookup;

/**
 * MQTT Lookup Helper util Class
 *
 */
public class mLookupHelper {

	public static final String[] topicExclusions = {"/-p2p/", "/com/softwareag/um/mqtt"};

	public static boolean isExcluded(String aTopic) {
		for(String exclude: topicExclusions) {
			if (aTopic.startsWith(exclude)) {
				return true;
			}
		}
		return false;
	}
	
}
