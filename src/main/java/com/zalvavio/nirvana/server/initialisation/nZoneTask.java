package com.zalvavio.nirvana.server.initialisation;

import com.zalvavio.foundation.base.fApplicationControl;
import com.zalvavio.nirvana.server.handler.nZoneMembershipHandler;
import com.zalvavio.nirvana.server.interest.zones.nRemoteZoneMonitor;
import com.zalvavio.nirvana.server.interest.zones.nServerZoneManager;
import com.zalvavio.nirvana.server.interest.zones.nServerZoneStore;
import com.zalvavio.nirvana.server.io.nConnectionManager;
import com.zalvavio.nirvana.server.tlr;

/**
 * Sets up zone management and monitors connections and zone store changes for membership updates.
 */
public class nZoneTask implements fApplicationControl
{
	private nServerZoneStore serverZoneStore;
	private nServerZoneManager zoneManager;
	private nRemoteZoneMonitor zoneMonitor;

	@Override
	public void start()
	{
		// This is the same server zone store from tlr that nRemoteInterestTask registers with.
		serverZoneStore = tlr.getInstance().getServerZoneStore();
		zoneManager = nServerZoneManager.createInstance(serverZoneStore);
		zoneMonitor = nRemoteZoneMonitor.createInstance(serverZoneStore);
		// The membership handler is initialised before the monitor receives any connections.
		nZoneMembershipHandler.initialise(zoneManager);

		//Start monitoring incoming client connections
		nConnectionManager.getInstance().addAcceptHandler(zoneMonitor);
		nConnectionManager.getInstance().addConnectionCallback(zoneMonitor);
		// The monitor listens to both connection events and zone store changes.
		serverZoneStore.registerListener(zoneMonitor);
	}

	@Override
	public void stop()
	{
		// unregister zone connection monitoring
		nConnectionManager.getInstance().delAcceptHandler(zoneMonitor);
		// Connection monitoring and the zone store listener are removed before the monitor is closed.
		nConnectionManager.getInstance().delConnectionCallback(zoneMonitor);
		serverZoneStore.unregisterListener(zoneMonitor);

		// stop any associated zone monitors
		zoneMonitor.close();

		//Stop the zone manager
		zoneManager.close();

	}

}
