/*
 * Keeps the local zone in step with peer realms over the zone channel. When a realm connection
 * comes up, one side opens a zone connection depending on how the two realm names compare. Both
 * the accept path and the connect path register the connection and send it the current local zone,
 * or a no-zone event, through writeLocalState. Store listener callbacks for local changes resend
 * that state to every registered connection. Incoming zone events are decoded in process and
 * recorded in the shared store as remote zones keyed by the sending realm's name.
 */
package com.zalvavio.nirvana.server.interest.zones;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.nAdmin.events.nZoneEvent;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.io.nConnection;
import com.zalvavio.nirvana.server.io.nConnectionCallback;
import com.zalvavio.nirvana.server.io.nConnectionManager;
import com.zalvavio.nirvana.server.io.nGenericMonitorEngine;
import com.zalvavio.nirvana.server.io.nRegisteredChannels;
import com.zalvavio.nirvana.server.tlr;

import java.io.IOException;
import java.util.Iterator;

public class nRemoteZoneMonitor extends nGenericMonitorEngine implements nConnectionCallback, nServerZoneStoreListener {

	/**
	 * Single shared monitor, set once by createInstance; getInstance returns null until then.
	 */
	private static nRemoteZoneMonitor monitorInstance;
	private final nServerZoneStore zoneStore;
	
	/**
	 * Later calls return the existing monitor and ignore the store passed in.
	 */
	public static nRemoteZoneMonitor createInstance(nServerZoneStore zoneStore) {
		if (monitorInstance == null) {
			monitorInstance = new nRemoteZoneMonitor(zoneStore);
		}
		return monitorInstance;
	}
	
	public static nRemoteZoneMonitor getInstance() {
		return monitorInstance;
	}
	
	private nRemoteZoneMonitor(nServerZoneStore zoneStore) {
		super(nRegisteredChannels.Zones, "Remote Zone Management Engine", true);
		this.zoneStore = zoneStore;
	}

	/**
	 * The three-argument constructor marks the zone as not local and keeps realmName, so the
	 * stored zone carries the realm it came from.
	 */
	public void setRemoteZone(String realmName, String zoneName, String uniqueIdentifier) {
		nServerZone remoteZone = new nServerZone(realmName, zoneName, uniqueIdentifier);
		this.zoneStore.setRemoteServerZone(remoteZone);
	}

	public void removeRemoteZone(String realmName) {
		zoneStore.removeRemoteServerZone(realmName);
	}

	/**
	 * The zone argument is not read; every registered connection gets the state as currently held
	 * in the store.
	 */
	@Override
	public void localJoinZone(nServerZone zone) {
		Iterator iterator = this.getConnections().iterator();
		while (iterator.hasNext()) {
			this.writeLocalState((nConnection) iterator.next());
		}
	}

	@Override
	public void localRemoveZone(nServerZone zone) {
		Iterator iterator = this.getConnections().iterator();
		while (iterator.hasNext()) {
			this.writeLocalState((nConnection) iterator.next());
		}
	}

	@Override
	public void remoteJoinZone(nServerZone zone) {
	}

	@Override
	public void remoteRemoveZone(nServerZone zone) {
		
	}
	
	/**
	 * The store is read under its own monitor, the same one nServerZoneManager locks while
	 * changing the local zone, so the event reflects a single consistent state. The write happens
	 * after the lock is released. A failed write, including one on a closed connection, is only
	 * logged.
	 */
	public void writeLocalState(nConnection connection) {

		if (fLogger.canLog(fLogger.sInformative)) {
			fLogger.log.report(fLogger.sInformative, "nRemoteZoneMonitor: writing initial state to connection");
		}
		
		nZoneEvent event;
		synchronized (zoneStore) {
			nServerZone localZone = zoneStore.getLocalZone();
			if (localZone != null) {
				event = new nZoneEvent(1, localZone.getName(), localZone.getUniqueIdentifier());
			}
			else {
				event = new nZoneEvent(2);
			}
		}
			
		try {
			connection.write(event);
		} catch (Exception e) {
			if (fLogger.canLog(fLogger.sFatal)) {
				fLogger.log.report(fLogger.sFatal, String.format("nRemoteZoneMonitor: failed to write local state to %s", connection.getRemoteRealm().getName()));
				fLogger.log.report(fLogger.sFatal, e);
			}
		}
	}
	
	@Override
	public void accept(String channelName, String remote, nConnection connection) {
		
		if (fLogger.canLog(fLogger.sInformative)) {
			fLogger.log.report(fLogger.sInformative, String.format("nRemoteZoneMonitor: accepted connection from realm %s", channelName));
		}
		
		// Registering the connection first lets later local zone changes reach it as well as this
		// initial state.
		super.accept(channelName, remote, connection);
		this.writeLocalState(connection);
	}

	
	public void close() {
		
	}
	
	@Override
	public void connected(nSecureRealm realm, fSubject subject, String connectionId) {
		
		String realmName = realm.getName();
		// only the side with the greater realm name initiates the connection
		boolean realmWinsDirection = realmName.compareTo(tlr.getInstance().getLocalRealm()) > 0;
		
		// The local side connects when the remote name sorts after the local one. For local
		// "alpha" and remote "beta", "beta".compareTo("alpha") > 0, so this side connects while
		// the peer, comparing the other way, waits to accept. Equal names give 0 and neither side
		// connects.
		if (realmWinsDirection) {
			
			try {
				
				if (fLogger.canLog(fLogger.sAudit)) {
					fLogger.log.report(fLogger.sAudit, String.format("nRemoteZoneMonitor: initiating connection to realm %s", realmName));
				}
				
				nConnection connection = nConnectionManager.getInstance().connect(realmName, nRegisteredChannels.Zones);
				if (connection != null) {
					this.addConnection(connection);
					this.writeLocalState(connection);
				}
				else {
					if (fLogger.canLog(fLogger.sWarning)) {
						fLogger.log.report(fLogger.sWarning, String.format("nRemoteZoneMonitor: failed to initialise connection to realm %s, aborting", realmName));
					}
				}
				
			} catch (IOException e) {
                e.printStackTrace();
			}
			
		}
		else {
			if (fLogger.canLog(fLogger.sAudit)) {
				fLogger.log.report(fLogger.sAudit, String.format("nRemoteZoneMonitor: waiting for remote connection from realm %s", realmName));
			}
		}
	}

	@Override
	public void disconnected(nSecureRealm realm) {
		if (fLogger.canLog(fLogger.sAudit)) {
			fLogger.log.report(fLogger.sAudit, String.format("nRemoteZoneMonitor: connection to realm %s has closed", realm.getName()));
		}
		this.delConnection(realm.getName());
	}

	@Override
	public void process(nConnection connection, nEvent rawEvent) {
		
		// The cast to nZoneEvent below relies on this id check; any other event is logged and
		// dropped.
		if (rawEvent.getId() != 112) {
			if (fLogger.canLog(fLogger.sWarning)) {
				fLogger.log.report(fLogger.sWarning, String.format("nRemoteZoneMonitor: received an unexpected event of type %s from connection %s", rawEvent.getClass().toString(), connection.getRemoteRealm().getName()));
			}
			return;
		}
		
		nZoneEvent event = (nZoneEvent) rawEvent;
		// The realm is taken from the connection, not the event, so a peer can only set or remove
		// the zone recorded under its own name.
		String realmName = connection.getRemoteRealm().getName();
		
		if (fLogger.canLog(fLogger.sWarning)) {
			fLogger.log.report(fLogger.sWarning, String.format("nRemoteZoneMonitor: Received an event from connection %s (%d)", realmName, event.getCommand()));
		}
		
		switch (event.getCommand()) {
			case nZoneEvent.ZONE_SET:
				this.setRemoteZone(realmName, event.getZoneName(), event.getUniqueIdentifier());
				break;
				
			case nZoneEvent.ZONE_REMOVE:
				// Removal is keyed by realm name alone; the event's zone fields are not read.
				this.removeRemoteZone(realmName);
				break;
				
			default:
				if (fLogger.canLog(fLogger.sWarning)) {
					fLogger.log.report(fLogger.sWarning, String.format("nRemoteZoneMonitor: Received an unexpected event of type %d cannot process", event.getCommand()));
				}
				break;
		}
		
	}


}
