package com.zalvavio.nirvana.server.interest.zones;

/**
 * Local zone whose equality and hash are based on the zone name only.
 */
public class nDefaultZone extends nServerZone {

	public nDefaultZone(String zoneName, String uniqueIdentifier) {
		super(zoneName, uniqueIdentifier);
	}

	@Override
    public boolean equals(Object o) {
		// Equality ignores the unique identifier, so two zones with the same name are equal even
		// when their identifiers differ.
		return o instanceof nDefaultZone && this.zoneName.equals(((nDefaultZone)o).zoneName);
	}

	@Override
    public int hashCode() {
		return this.zoneName.hashCode();
	}
	
}
