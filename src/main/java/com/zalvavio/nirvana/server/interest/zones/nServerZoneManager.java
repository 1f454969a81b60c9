/*
 * Singleton front for changing this server's local zone in a zone store. Each mutator runs its
 * check and its update inside one lock on the store, so a concurrent setZone, forceSetZone or
 * removeZone cannot slip in between reading the current zone and changing it. setZone only fills
 * an empty slot, forceSetZone replaces or clears whatever is there, and removeZone clears only a
 * matching zone. Each returns whether the stored zone changed.
 */
package com.zalvavio.nirvana.server.interest.zones;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.nAdminAPI.nBaseZone;

public class nServerZoneManager {

	private static nServerZoneManager managerInstance;
	private final nServerZoneStore zoneStore;
	
	/**
	 * Later calls return the existing manager and ignore the store passed in.
	 */
	public static nServerZoneManager createInstance(nServerZoneStore zoneStore) {
		if (managerInstance == null) {
			managerInstance = new nServerZoneManager(zoneStore);
		}
		return managerInstance;
	}
	
	public static nServerZoneManager getInstance() {
		return managerInstance;
	}
	
	private nServerZoneManager(nServerZoneStore zoneStore) {
		this.zoneStore = zoneStore;
	}

	public nServerZone getLocalZone() {
		return zoneStore.getLocalZone();
	}
	
	public boolean forceSetZone(String zoneName, String uniqueIdentifier) {
		
		if (fLogger.canLog(fLogger.sInformative)) {
			fLogger.log.report(fLogger.sInformative, String.format("nServerZoneManager: force set zone to %s [%s]", zoneName, uniqueIdentifier));
		}
		
		synchronized (zoneStore) {
			
			nServerZone localZone = zoneStore.getLocalZone();
			
			// Clearing when nothing is set is a no-op that returns false, so callers can treat a
			// true result as a real change.
			if (localZone == null && zoneName == null && uniqueIdentifier == null) {
				if (fLogger.canLog(fLogger.sInformative)) {
					fLogger.log.report(fLogger.sInformative, "nServerZoneManager: nothing to set, aborting operation");
				}
				return false;
			}
			
			// With both arguments null and a zone present, the zone is cleared. If only one
			// argument is null, the code goes on and stores a zone with that null part.
			if (zoneName == null && uniqueIdentifier == null) {
				zoneStore.clearLocalZone();
				if (fLogger.canLog(fLogger.sInformative)) {
					fLogger.log.report(fLogger.sInformative, "nServerZoneManager: force removed local zone");
				}
				return true;
			}
			
			// Reapplying the current zone returns false without touching the store.
			if (localZone != null && localZone.equals(new nBaseZone(zoneName, uniqueIdentifier))) {
				if (fLogger.canLog(fLogger.sInformative)) {
					fLogger.log.report(fLogger.sInformative, "nServerZoneManager: current zone is equal to new zone value, aborting operation");
				}
				return false;
			}
			
			nServerZone newZone = new nServerZone(zoneName, uniqueIdentifier);
			zoneStore.setLocalZone(newZone);
			
			if (fLogger.canLog(fLogger.sInformative)) {
				fLogger.log.report(fLogger.sInformative, "nServerZoneManager: zone value has been set, completed operation");
			}
			
			return true;
		}
		
	}
	
	public boolean removeZone(String zoneName, String uniqueIdentifier) {
		
		if (fLogger.canLog(fLogger.sInformative)) {
			fLogger.log.report(fLogger.sInformative, "nServerZoneManager: removing zone");
		}
		
		synchronized (zoneStore) {
			nServerZone currentZone = zoneStore.getLocalZone();
			
			// The zone to remove must be given in full and match the current one; any other pair
			// leaves the store unchanged and returns false.
			if (currentZone != null && currentZone.equals(new nServerZone(zoneName, uniqueIdentifier))) {
				zoneStore.clearLocalZone();
				
				if (fLogger.canLog(fLogger.sInformative)) {
					fLogger.log.report(fLogger.sInformative, "nServerZoneManager: removed local zone");
				}
				
				return true;
			}
			else {
				if (fLogger.canLog(fLogger.sInformative)) {
					fLogger.log.report(fLogger.sInformative, "nServerZoneManager: zone does not exist, or does not equal the current zone, aborting remove operation");
				}
				return false;
			}
		}
		
		
	}
	
	public boolean setZone(String zoneName, String uniqueIdentifier) {
		
		if (fLogger.canLog(fLogger.sInformative)) {
			fLogger.log.report(fLogger.sInformative, "nServerZoneManager: setting zone");
		}
		
		synchronized (zoneStore) {
			// Unlike forceSetZone, this never overwrites an existing zone; callers must remove it
			// first.
			if (zoneStore.getLocalZone() != null) {
				if (fLogger.canLog(fLogger.sInformative)) {
					fLogger.log.report(fLogger.sInformative, "nServerZoneManager: zone already exists, aborting operation");
				}
				return false;
			}
			else {
				nServerZone newZone = new nServerZone(zoneName, uniqueIdentifier);
				zoneStore.setLocalZone(newZone);
				
				if (fLogger.canLog(fLogger.sInformative)) {
					fLogger.log.report(fLogger.sInformative, String.format("nServerZoneManager: set zone to %s [%s]", zoneName, uniqueIdentifier));
				}
				
				return true;
			}
		}
	}
	
	public void close() {
		
	}
	
	
}
