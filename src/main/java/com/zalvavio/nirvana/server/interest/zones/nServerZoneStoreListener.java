package com.zalvavio.nirvana.server.interest.zones;

/**
 * Listens for changes on both the local and remote zones.
 */
public interface nServerZoneStoreListener {
	/**
	 * Local callbacks cover this realm's zone. Remote callbacks cover zones reported by peers.
	 */
	void localJoinZone(nServerZone zone);
	void localRemoveZone(nServerZone zone);
	void remoteJoinZone(nServerZone zone);
	void remoteRemoveZone(nServerZone zone);
}
