package com.zalvavio.nirvana.server.handler.utilities;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.nirvana.server.recovery.cRecoveryDaemon;
import com.zalvavio.nirvana.server.store.cChannelList;

/**
 * This deamon will start snapshot events republisher task when new reader has to be filled with snapshot events
 */
public class nSnapshotEventRepublisherDeamon {
	/**
	 * Created lazily under the class lock in getDaemon.
	 */
	private static nSnapshotEventRepublisherDeamon sMyDaemon = null;
	
	/**
	 * Returns singleton instance of nSnapshotEventRepublisherDeamon
	 * @return daemon
	 */
	public static synchronized nSnapshotEventRepublisherDeamon getDaemon(){
		if (sMyDaemon==null){
			sMyDaemon = new nSnapshotEventRepublisherDeamon();
		}
		return sMyDaemon;
	}
	
	/**
	 * Adds snapshot republisher task to deamons queue
	 * @param cl the channel
	 * @param con connection where snapsots should be send
	 */
	public void addTask(cChannelList cl, fBaseConnection con){
		// Tasks run on the recovery daemon's active queue and share its threads with recoveries.
		cRecoveryDaemon.getDaemon().getActiveQueue().addTask(new nSnapshotEventsRepublisherTask(cl, con));
	}
}
