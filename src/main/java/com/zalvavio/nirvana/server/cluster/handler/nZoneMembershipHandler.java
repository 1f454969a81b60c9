/*
 * Routes zone membership commands by command type. Get commands are answered by the local handler
 * given to the constructor. Set and remove commands go to the cluster manager and return true. Any
 * other command falls to the base handler.
 */
package com.zalvavio.nirvana.server.cluster.handler;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.nAdmin.events.nZoneEvent;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.foundation.logger.fLogger;

public class nZoneMembershipHandler  extends nBaseClusterHandler{

	
	public nZoneMembershipHandler(nHandler handler) {
		this.myHandler = handler;
	}
	
	public boolean handleEvent(nRequestHandler hndlr, nEvent event,
            long requestId) {
		
		// Every event routed here must be an nZoneEvent; any other type throws ClassCastException.
		nZoneEvent zoneEvent = (nZoneEvent)event;		
		switch (zoneEvent.getCommand()) {
		case nZoneEvent.ZONE_GET:
			return myHandler.handleEvent(hndlr, event, requestId);
		case nZoneEvent.ZONE_SET:
		case nZoneEvent.ZONE_REMOVE:
			nClusterManager.getInstance().userRequest(hndlr, event, requestId, myHandler);
			return true;
		default:
			return super.handleEvent(hndlr, event, requestId);
		}
	}

	public void registerForEvents(nEventDispatcher eventD) {
		nClusterLogger.println(fLogger.sSuccess,"Registered ClusterWide remote interest handler");

	}

}
