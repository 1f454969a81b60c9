/*
 * Holds this server's local zone and a map of remote servers' zones keyed by realm name, and
 * notifies registered listeners when either changes. Each mutation updates state under the
 * instance lock, then calls listeners under the listener-list lock, outside the state lock. Only
 * the local zone's name and identifier are persisted. A shared default zone marks a cleared local
 * zone, and getLocalZone reports it as null.
 */
package com.zalvavio.nirvana.server.storage;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.server.interest.zones.nDefaultZone;
import com.zalvavio.nirvana.server.interest.zones.nServerZone;
import com.zalvavio.nirvana.server.interest.zones.nServerZoneStore;
import com.zalvavio.nirvana.server.interest.zones.nServerZoneStoreListener;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class nZoneStorage extends nStorage implements nServerZoneStore
{
	private static final String sRevision = "Version:7";
	private static final String sFile = "zones.nst";
	private static final nServerZone defaultLocalZone = new nDefaultZone("default", "0");

	private nServerZone localZone;
	private final Map<String, nServerZone> remoteServerZones;
	private final Collection<nServerZoneStoreListener> zoneStoreListeners;

	public nZoneStorage(String storeDir) {
		super(storeDir + sFile);
		remoteServerZones = Collections.synchronizedMap(new HashMap<String, nServerZone>());
		zoneStoreListeners = new LinkedList<nServerZoneStoreListener>();
	}

	public nServerZone getLocalZone()
	{
		// Both the initial null and the cleared-zone sentinel are returned as null.
		return localZone == defaultLocalZone? null : localZone;
	}

	public void setLocalZone(nServerZone localZone)
	{
		boolean triggerListeners;
		synchronized (this){
			// Listeners fire when no zone was set before or when the new zone differs by equals,
			// so the argument must be non-null. Setting an equal zone leaves the changed flag as
			// it was.
			triggerListeners = (this.localZone == null || !localZone.equals(this.localZone));
			this.localZone = localZone;
			if (this.hasChanged() || triggerListeners) {
				setHasChanged();
			}				
		}
		synchronized (zoneStoreListeners)
		{
			if (triggerListeners) {
				for (nServerZoneStoreListener x : zoneStoreListeners) {
					x.localJoinZone(localZone);
				}				
			}
		}
	}

	public void clearLocalZone()
	{
		boolean triggerListeners;
		nServerZone oldLocalZone;
		synchronized (this){
			oldLocalZone = localZone;
			// If the local zone is unset or already the sentinel, nothing is announced and no
			// remote zones are dropped.
			triggerListeners = (oldLocalZone != null && oldLocalZone != defaultLocalZone);
			if (triggerListeners) {
				Set<String> realmNames = remoteServerZones.keySet();
				// The keys are copied to an array first because removeRemoteServerZone modifies
				// the map.
				String[] keys = realmNames.toArray(new String[realmNames.size()]);
				for (String key : keys) {
					removeRemoteServerZone(key);
				}				
			}
			this.localZone = defaultLocalZone;
			if (this.hasChanged() || triggerListeners) {
				setHasChanged();
			}				
		}
		synchronized (zoneStoreListeners)
		{
			if (triggerListeners) {
				for (nServerZoneStoreListener x : zoneStoreListeners) {
					x.localRemoveZone(oldLocalZone);
				}				
			}
		}
	}

	public nServerZone getRemoteServerZone(String realmName) {
		return remoteServerZones.get(realmName);
	}

	public void setRemoteServerZone(nServerZone zone) {
		boolean triggerListeners;
		synchronized (this) {
			nServerZone oldZone = remoteServerZones.put(zone.getRealmName(), zone);
			// Remote zone updates do not mark the storage changed; saveState writes only the local
			// zone.
			triggerListeners = (oldZone == null || !zone.equals(oldZone));
		}
		synchronized (zoneStoreListeners)
		{
			if (triggerListeners) {
				for (nServerZoneStoreListener x : zoneStoreListeners) {
					x.remoteJoinZone(zone);
				}				
			}
		}
	}

	public void removeRemoteServerZone(String realmName)
	{
		boolean triggerListeners;
		nServerZone oldZone;
		synchronized (this) {
			oldZone = remoteServerZones.remove(realmName);
			// Listeners hear of a removal only when the removed zone equals the current local
			// zone.
			triggerListeners = (oldZone != null && oldZone.equals(localZone));
		}
		synchronized (zoneStoreListeners)
		{
			if (triggerListeners) {
				for (nServerZoneStoreListener x : zoneStoreListeners) {
					x.remoteRemoveZone(oldZone);
				}				
			}
		}		
	}

	public void clearRemoteZones() {
		remoteServerZones.clear();
	}	

	public void registerListener(nServerZoneStoreListener x) {
		synchronized (zoneStoreListeners) {
			zoneStoreListeners.add(x);
		}
	}	

	public void unregisterListener(nServerZoneStoreListener x) {
		synchronized (zoneStoreListeners) {
			zoneStoreListeners.remove(x);
		}
	}

	@Override
	public void saveState(fEventOutputStream stream) throws IOException {
		// Layout: the revision string, then an int flag of 1 followed by the name and identifier,
		// or 0 when no real local zone is set.
		stream.writeString(sRevision);
		nServerZone localZone = getLocalZone();
		if (localZone != null) {
			stream.writeInt(1);
			stream.writeString(localZone.getName());
			stream.writeString(localZone.getUniqueIdentifier());
		} else {
			stream.writeInt(0);
		}
	}

	@Override
	public void loadState(fEventInputStream stream) throws IOException, ClassNotFoundException {
		stream.readString(); // Revision

		int size = stream.readInt();
		if (size>0) {
			String name = stream.readString();
			String id = stream.readString();
			// The revision is read but not checked. Going through setLocalZone notifies listeners
			// and marks the storage changed, since the initial zone is null.
			setLocalZone(new nServerZone(name, id));
		}
	}

	@Override
	public void clear() {
		clearLocalZone();
		clearRemoteZones();
	}

	@Override
	public void reset() {
		clear();
	}

	@Override
	public void close() {
		// Listeners are dropped before clear, so clearing the local zone during close notifies
		// nobody.
		zoneStoreListeners.clear();
		clear();		
	}


}
