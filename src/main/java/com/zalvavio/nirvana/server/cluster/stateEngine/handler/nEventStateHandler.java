/*
 * Declares the four entry points of a cluster state handler: requests from local users and
 * requests from peer realms, each in a master and a slave variant.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;

public interface nEventStateHandler {
	public void handleMasterUserRequest( nRequestHandler handler, nEvent res, long sessionId, nHandler channelManager, nEngine engine );
	public void handleMasterClusterRequest( String remoteRealm, nClusterEvent res, nEngine engine );
	
	/**
	 * Only the slave user path returns a value, which the handlers here use as a rollback flag.
	 */
	public boolean handleSlaveUserRequest( nRequestHandler handler, nEvent res, long sessionId, nHandler channelManager, nEngine engine );
	public void handleSlaveClusterRequest( String remoteRealm, nClusterEvent res, nEngine engine );
}
