/*
 * Zone value tagged either as this server's own zone, made by the two-argument constructor with no
 * realm, or as a remote realm's zone, made by the three-argument constructor with its realm name.
 */
package com.zalvavio.nirvana.server.interest.zones;

import com.zalvavio.nirvana.nAdminAPI.nBaseZone;

public class nServerZone extends nBaseZone {

	private final boolean isLocal;
	private final String realmName;
	
	public nServerZone(String zoneName, String uniqueIdentifier) {
		super(zoneName, uniqueIdentifier);
		this.isLocal = true;
		this.realmName = null;
	}
	
	public nServerZone(String realmName, String zoneName, String uniqueIdentifier) {
		super(zoneName, uniqueIdentifier);
		this.isLocal = false;
		this.realmName = realmName;
	}
	
	
	public boolean isLocal() {
		return this.isLocal;
	}
	
	public String getRealmName() {
		return realmName;
	}
}
