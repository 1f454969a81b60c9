/*
 * Records one receiving connection with its callback and registration time. It also keeps volatile
 * readiness, sync and acknowledgement state, which the server updates and other threads read
 * without locking.
 */
package com.zalvavio.foundation.drivers.multicast.server;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.io.fBaseConnection;

/**
 * The state a multicast server keeps about one receiving connection.
 */
public class fConnectionInfo
{
	private final fBaseConnection myConnection;
	private final fClientInSync myCallback;
	private final long myRegistered;
	private volatile boolean isReady = false;
	private volatile boolean isInSync = false;
	/**
	 * -1 until setReady gives the starting id.
	 */
	private volatile long myAckedId = -1;

	public fConnectionInfo(fBaseConnection aConnection, fClientInSync aCallback)
	{
		myConnection = aConnection;
		myCallback = aCallback;
		myRegistered = fTimer.currentTimeMillis();
	}

	public fBaseConnection getConnection()
	{
		return myConnection;
	}

	public fClientInSync getCallback()
	{
		return myCallback;
	}

	public long getRegisteredTime()
	{
		return myRegistered;
	}

	public boolean isReady()
	{
		return isReady;
	}

	void setReady(long aStartId)
	{
		isReady = true;
		myAckedId = aStartId;
	}

	public boolean isInSync()
	{
		return isInSync;
	}

	void setInSync()
	{
		isInSync = true;
	}

	/**
	 * @return the id before which the receiver has every packet
	 */
	public long getAckedId()
	{
		return myAckedId;
	}

	/**
	 * Only moves forward, so a stale or reordered acknowledgement cannot lower it: with 50 held,
	 * an ack of 40 leaves 50 and an ack of 60 sets 60.
	 */
	void setAckedId(long anId)
	{
		if (anId > myAckedId)
			myAckedId = anId;
	}
}
