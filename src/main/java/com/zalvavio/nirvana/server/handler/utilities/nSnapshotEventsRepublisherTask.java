package com.zalvavio.nirvana.server.handler.utilities;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.fanout.nUpdateChannelEngine;
import com.zalvavio.nirvana.server.handler.nConstants;
import com.zalvavio.nirvana.server.store.cChannelList;

/**
 * This is a task which republishes snapshot events to particular connection
 */
public class nSnapshotEventsRepublisherTask implements fTask {
	final cChannelList channel;
	final fBaseConnection conn;
	
	/**
	 * @param c channel
	 * @param con connection where snapshots should be published
	 */
	public nSnapshotEventsRepublisherTask(cChannelList c, fBaseConnection con){
		this.channel = c;
		this.conn = con;
	}

	@Override
	public boolean reQueue() {
		// Runs once; it is never requeued.
		return false;
	}

	@Override
	public void execute() {
		if (cConstants.debug) {
			nConstants.logger.info("Snapshot events republisher task started for channel: " + channel.getName());	
		}
		try{
			if(channel != null && channel.getFanoutEngine() instanceof nUpdateChannelEngine){
				((nUpdateChannelEngine)channel.getFanoutEngine()).republishSnapshots(conn);
			}else{
				// Nothing is republished here, but the finally block still returns the connection.
				nConstants.logger.warn("Snapshot events Republisher can not be started with engine different than nUpdateChannelEngine");
			}
		}catch(Exception e){
			nConstants.logger.log(e);
		}finally{
			//put Connection back to channel so it can be treated as regular connection
			synchronized (channel) {
				channel.addConnection(conn);
			}
		}
	}
}
