package com.zalvavio.nirvana.server.recovery;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.nirvana.server.fanout.nConnectionDelivery;
import com.zalvavio.nirvana.server.store.cChannelList;

import java.util.concurrent.atomic.AtomicLong;

/**
 * State shared by a recovery task, the daemon and the blocked handler. Flags are volatile and the
 * EID is atomic because several threads read them.
 */
public final class nRecoveryData
{

	// The connection used for recovery
	public fBaseConnection con;
	public final nConnectionDelivery delivery;

	public final cChannelList channel;

	public fTask myActiveTask; // Active recovery task

	public volatile boolean isPaused; // A flag to say that recovery is paused

	public volatile boolean isScheduled; // RecoveryTask is scheduled to run

	public volatile boolean contRecovery; // A flag to say recovery should continue

	public volatile boolean isFinished; // A flag to say recovery has finished

	public volatile boolean isBlocked; // A flag to say the connection is blocked

	public volatile int maxQueueSize;

	private AtomicLong eid = new AtomicLong();

	private void init()
	{
		isPaused = false;
		isFinished = false;
		isBlocked = false;
		// A new recovery starts scheduled and set to continue.
		isScheduled = true;
		contRecovery = true;
	}

	public nRecoveryData(fBaseConnection connection, cChannelList aChannel, long first)
	{
		
		init();
		// The channel's registered connection with the same ID is used in preference to the one
		// passed in.
		fBaseConnection foundCon = aChannel.findConnection(connection.getID());
		con = foundCon == null ? connection : foundCon;
		// Connection-only recovery has no delivery. Queue recovery uses the other constructor.
		delivery = null;
		this.channel = aChannel;
		
		setEid(first);
	}

	public nRecoveryData(nConnectionDelivery delivery, cChannelList aChannel, long first)
	{
		init();
		fBaseConnection foundCon = aChannel.findConnection(delivery.getConnection().getID());
		con = foundCon == null ? delivery.getConnection() : foundCon;
		this.delivery = delivery;
		this.channel = aChannel;
		setEid(first);
	}

	public long getEid()
	{
		return eid.get();
	}

	public void setEid(long newEid)
	{
		eid.getAndSet(newEid);
	}

}
