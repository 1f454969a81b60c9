/*
 * Handles client flow-control events for a channel: the event's channel id is looked up and the
 * flow flag chooses the on or off path. Flow off takes a live subscriber out of the channel and
 * starts a paused recovery for it, or pauses a recovery already running, or flags its reconnection
 * handler. Flow on first waits for the fanout executor to catch up, then resumes recovery or
 * clears that flag. Both paths change connection state only while holding the channel's monitor.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nFlowControl;
import com.zalvavio.nirvana.server.fanout.nGenericFanoutExecutor;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.recovery.cRecoveryDaemon;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.cClientReconnectionHandler;
import com.zalvavio.nirvana.server.tlr;

/**
 * This is the handler for Client Flow Control requests
 *
 */
public class nClientFlowControl extends nHandler{

	public void registerForEvents(nEventDispatcher d) {
		com.zalvavio.nirvana.base.nConstants.logger.debug("Registering User flow control handler");
		d.addEventHandler(nEventFactory.USER_FLOW_CONTROL, this,"Client Flow control request");
	}

	public boolean handleEvent(nRequestHandler sdr, nEvent evt, long stamp) {
		fBaseConnection con = sdr.getConnection();
		nFlowControl fc = (nFlowControl)evt;
		cChannelList ch = tlr.getInstance().get_nChannel(fc.getChannelId());
		if (ch!=null) {
				if(fc.isFlowOn()) {
					handleFlowOn(con, ch);
				} else {
					handleFlowOff(con, ch);
				}
		}
		// False is returned on every path, and an unknown channel id is ignored without logging.
		return false;
	}
	private static void handleFlowOff(fBaseConnection con,cChannelList ch) {
		synchronized(ch){
			// Channel mode 101 is left untouched
			if(ch.getAttributes().getChannelMode()==101)return;
			fBaseConnection orig=ch.findConnection(con.getID());
			if(orig!=null){
				// The connection is saved for recovery before deletion, so the recovery daemon can
				// still reach it.
				ch.putRecoveryConnection(orig);
				ch.deleteConnection(orig,true,true);
				long lastEID = ch.getLastEID();
				// Recovery starts after the last stored event; with a last EID of 41 it starts at
				// 42.
				lastEID++;
				cRecoveryDaemon.getDaemon().startPausedRecovery(lastEID, orig, ch);
			} else {
				// When a recovery for this connection was running and is now paused, nothing else
				// is needed.
				if(cRecoveryDaemon.getDaemon().pauseRecovery(con,ch)) return;
				cClientReconnectionHandler clh = (cClientReconnectionHandler)con.getDisconnectedList(ch);
				if(clh!=null) {
					clh.setFlowCtl(true);
				} else {
					com.zalvavio.nirvana.base.nConstants.logger.error(
							"FlowControl-Off command received for channel not subscribed to : "+
							ch.getName()+" ID :"+con.getID());
				}
			}
		}
	}
	private static void handleFlowOn(fBaseConnection con,cChannelList ch) {
		nGenericFanoutExecutor fo = nGenericFanoutExecutor.getInstance();
		long current = fo.getCurrentPosition();
		// Wait for the fanout executor to catch up with the current position
		if(current!=fo.getUnprocessedPosition()){
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Polls every millisecond until the processed point reaches the snapshot taken above;
			// an interrupt keeps the interrupt flag set and drops the request.
			while(current>fo.getUnprocessedPosition()){
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}			
			}
		}
		synchronized(ch){
			if(ch.getAttributes().getChannelMode()!=101){
				// Only a connection that is not live on the channel, or is still recovering, has a
				// recovery to resume.
				if(!ch.containsConnection(con)||ch.inRecovery(con)){	
					if(cRecoveryDaemon.getDaemon().resumeRecovery(con,ch))return;
				} else {
					com.zalvavio.nirvana.base.nConstants.logger.error(
							"FlowControl-On request to start, yet we are already up to date");
					return;
				}
			}
			// Mode 101 channels come straight here and only have the flag cleared.
			cClientReconnectionHandler clh = (cClientReconnectionHandler)con.getDisconnectedList(ch);
			if(clh!=null) {
				clh.setFlowCtl(false);
			} else {
				com.zalvavio.nirvana.base.nConstants.logger.error(
						"FlowControl-On command received for channel not subscribed to : "+
						ch.getName()+" ID :"+con.getID());
			}}
	}
}
