package com.zalvavio.nirvana.server.interest.zones;

/**
 * Provides a place for storing the main local zone and related
 * zone information such as unique identifiers.
 */
public interface nServerZoneStore {
	
	/**
	 * Returns null when no local zone is set. Callers synchronize on the store for check-then-act
	 * sequences.
	 */
	public nServerZone getLocalZone();
	
	public void setLocalZone(nServerZone zone);
	
	public void clearLocalZone();
	
	/**
	 * Remote zones are looked up and removed by realm name.
	 */
	public nServerZone getRemoteServerZone(String realm);
	
	public void setRemoteServerZone(nServerZone zone);
	
	public void removeRemoteServerZone(String realm);
	
	public void clearRemoteZones();
	
	public void registerListener(nServerZoneStoreListener listener);

	public void unregisterListener(nServerZoneStoreListener listener);
	
}
