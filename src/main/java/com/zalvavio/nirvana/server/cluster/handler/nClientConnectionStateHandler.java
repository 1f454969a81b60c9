/*
 * Wraps the server handshake and disconnect handlers so any client state carried by those events
 * is also passed to the cluster manager before the wrapped handler runs.
 */
package com.zalvavio.nirvana.server.cluster.handler;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nRemoteClientStateEvent;
import com.zalvavio.nirvana.base.events.nServerDisconnect;
import com.zalvavio.nirvana.base.events.nServerHandshake;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.foundation.logger.fLogger;

public class nClientConnectionStateHandler extends nBaseClusterHandler
{
	nClientConnectionStateHandler(nHandler handler)
	{
		this.myHandler = handler;
	}
	
	@Override
	public void registerForEvents(nEventDispatcher dispatcher)
	{
		nClusterLogger.println(fLogger.sSuccess, "Registering to handle Server Disconnect events");
	}
	
	@Override
	public boolean handleEvent(nRequestHandler rh, nEvent ev, long rid)
	{
		if(ev instanceof nServerDisconnect)
		{
			nServerDisconnect sde = (nServerDisconnect)ev;
			
			nRemoteClientStateEvent cse = sde.getState();
			
			// A disconnect forwards its state without checking that the cluster is started, unlike
			// the handshake below.
			if(cse!=null)
				nClusterManager.getInstance().userRequest(rh, cse, rid,this.myHandler);
			
			return this.myHandler.handleEvent(rh, ev, rid);
		} else if(ev instanceof nServerHandshake)
		{
			nServerHandshake ssh = (nServerHandshake)ev;
			nRemoteClientStateEvent cse = ssh.getOptionalData();
			// The handshake forwards only when the event carries state and the cluster manager is
			// started.
			if(cse!=null&&nClusterManager.isStarted())
				nClusterManager.getInstance().userRequest(rh, cse, rid,this.myHandler);
			return this.myHandler.handleEvent(rh, ev, rid);
		}
		
		// Any other event type is not passed on and reports false.
		return false;
	}
}
