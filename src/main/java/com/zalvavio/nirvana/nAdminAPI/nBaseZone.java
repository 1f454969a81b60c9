/*
 * Holds a named zone whose identity is its unique identifier alone, so equality and hashing ignore
 * the name.
 */
package com.zalvavio.nirvana.nAdminAPI;

import java.util.UUID;

public class nBaseZone {
    protected final String zoneName;
    protected final String uniqueIdentifier;

    public nBaseZone(String zoneName) {
        this(zoneName, null);
    }

    public nBaseZone(String zoneName, String uniqueIdentifier) {
        this.zoneName = zoneName;
        // A null identifier gets a fresh random UUID, so two zones built from the same name
        // without one never compare equal.
        this.uniqueIdentifier = uniqueIdentifier == null ? UUID.randomUUID().toString() : uniqueIdentifier;
    }

    public String getName() {
        return zoneName;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof nBaseZone)) {
            return false;
        }
        nBaseZone other = (nBaseZone) obj;
        // Names are not compared, so zones with different names but one identifier are equal.
        return this.getUniqueIdentifier().equals(other.getUniqueIdentifier());
    }

    @Override
    public int hashCode() {
        return this.getUniqueIdentifier().hashCode();
    }

}
