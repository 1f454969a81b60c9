/*
 * Handles client heartbeats: the handler registers itself with the dispatcher for the heartbeat
 * id, and each heartbeat received is logged and, when the connection is an fConnection, its
 * reported latency is stored as that connection's current response time.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nHeartBeat;
import com.zalvavio.nirvana.server.nRequestHandler;

/**
 *
 * Keep Alive event handler.
 *
 */
final public class nKeepAliveEventHandler extends nHandler {
	public static final String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.16 $";

	public nKeepAliveEventHandler() {}

	public void registerForEvents(nEventDispatcher aDispatcher) {
		fLogger.log.report(fLogger.sSuccess, "Registering KeepAlive event handler");
		aDispatcher.addEventHandler(nEventFactory.HEARTBEAT, this, "KeepAlive");
	}

	public boolean handleEvent(nRequestHandler aSession, nEvent aEvent, long aDispatchTime) {

		fBaseConnection cs = aSession.getConnection();

		switch (aEvent.getId()) {

			// heartbeat event
			case nEventFactory.HEARTBEAT : {
				nHeartBeat hb = (nHeartBeat) aEvent;
				if (fLogger.canLog(fLogger.sSuccess)) {
					fLogger.println(fLogger.sSuccess, "Received keep alive from " + cs.getID());
				}
				// The latency is recorded only when the connection is an fConnection; any other
				// connection type gets the log line alone.
				if (cs instanceof fConnection){				
					fConnection fcs = (fConnection) cs;
					fcs.setCurrentResponseTime( hb.getLatency() );
				}
				break;
			}
		}
		// No reply is written and false is returned for every event, heartbeat or not.
		return false;
	}

}
