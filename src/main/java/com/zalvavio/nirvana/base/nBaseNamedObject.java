package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.client.nNamedObject;

/**
 * A named object (durable subscription) as the server describes it in an nManageNamedSub reply:
 * besides the nNamedObject details, whether it is a queued (shared queue) or serial durable, the
 * id of the shared queue it joins and its selector.
 */
public class nBaseNamedObject extends nNamedObject
{
	private final boolean isQueued;
	private final boolean isSerial;
	private final long mySharedQueueId;
	private final String mySelector;

	/**
	 * @param aName the name of the durable
	 * @param anEID the event id it was created at, or its last acknowledged event
	 * @param anId its unique id on the channel
	 * @param aLength the number of events outstanding for a shared durable
	 * @param aPersistent whether it is kept across restarts
	 * @param aClusterWide whether it is cluster wide
	 * @param aPriorityEnabled whether it has priority enabled
	 * @param aShared whether it is shared
	 * @param aQueued whether it joins a shared queue
	 * @param aSharedQueueId the id of that queue, or -1
	 * @param aSelector its selector, or null or "" for none
	 * @param aSerial whether it is a serial durable
	 */
	public nBaseNamedObject(String aName, long anEID, long anId, long aLength, boolean aPersistent, boolean aClusterWide,
			boolean aPriorityEnabled, boolean aShared, boolean aQueued, long aSharedQueueId, String aSelector, boolean aSerial)
	{
		super(aName, anEID, anId, aLength, aPersistent, aClusterWide, aPriorityEnabled, aShared, -1);
		isQueued = aQueued;
		isSerial = aSerial;
		mySharedQueueId = aSharedQueueId;
		mySelector = aSelector;
	}

	/**
	 * The nNamedObject form: not queued, not serial, no selector.
	 */
	protected nBaseNamedObject(String aName, long anEID, long anId, long aLength, boolean aPersistent, boolean aClusterWide,
			boolean aPriorityEnabled, boolean aShared, long aChannelId)
	{
		super(aName, anEID, anId, aLength, aPersistent, aClusterWide, aPriorityEnabled, aShared, aChannelId);
		isQueued = false;
		isSerial = false;
		mySharedQueueId = -1;
		mySelector = null;
	}

	public long getId()
	{
		return myId;
	}

	/**
	 * @return the number of events outstanding for a shared durable
	 */
	public long getLength()
	{
		return myLength;
	}

	public boolean isQueued()
	{
		return isQueued;
	}

	public boolean isSerial()
	{
		return isSerial;
	}

	public long getSharedQueueId()
	{
		return mySharedQueueId;
	}

	public String getSelector()
	{
		return mySelector;
	}
}
