package com.zalvavio.nirvana.server.initialisation;

import com.zalvavio.foundation.base.fApplicationControl;
import com.zalvavio.nirvana.server.handler.nRemoteInterestHandler;
import com.zalvavio.nirvana.server.interest.nRemoteInterestManager;
import com.zalvavio.nirvana.server.interest.zones.nServerZoneStore;
import com.zalvavio.nirvana.server.io.nConnectionManager;
import com.zalvavio.nirvana.server.storage.nInterestStorage;
import com.zalvavio.nirvana.server.tlr;

/**
 * Creates the remote interest manager and connects it to zone membership changes, connection
 * events and the request handler.
 */
public class nRemoteInterestTask implements fApplicationControl
{
	private nRemoteInterestManager manager;

	@Override
	public void start()
	{
		tlr l =tlr.getInstance();
		
		nInterestStorage global = l.getInterestManagerStore();
		nInterestStorage local = l.getInterestManagerStore();
		
		nServerZoneStore zoneStore = l.getServerZoneStore();
		
		// stop() relies on this field, so start() must have run before stop() is called.
		manager = nRemoteInterestManager.createInstance(local,global, zoneStore);
		
		// register interest manager as a listener of zone membership changes
		zoneStore.registerListener(manager);

		// register interest connection monitoring
		nConnectionManager.getInstance().addAcceptHandler(manager);
		nConnectionManager.getInstance().addConnectionCallback(manager);

		// The handler is initialised last, once the manager has been registered everywhere.
		nRemoteInterestHandler.initialise(manager);
		
	}

	/**
	 * The accept handler, the connection callback and the zone store listener are removed before
	 * the manager is closed.
	 */
	@Override
	public void stop()
	{
		// unregister interest connection monitoring
		nConnectionManager.getInstance().delAcceptHandler(manager);
		nConnectionManager.getInstance().delConnectionCallback(manager);

		// unregister interest manager from zone membership changes
		tlr.getInstance().getServerZoneStore().unregisterListener(manager);
		
		// shut the manager down
		manager.close();
		
	}

}
