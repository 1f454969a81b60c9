package com.zalvavio.nirvana.nAdminAPI;

import java.util.Observable;

/**
 * Contains the status informaion for a specific cluster node
 */
public class nClusterStatusEntry extends Observable 
{
	private String myRealmName;
	private boolean connectionState;
	/**
	 * -1 means no UID has been assigned. The two-argument constructor leaves it at -1.
	 */
	private byte UID=-1;
	private int myQueueSize;
	private int myClientRequestSize;
	private int myCommsQueueSize;
	private long myBroadcastTime;
	private long myResponseTime;

	/**
	 * Returns the realm name of the specific realm node
	 * @return The name of the realm node<br>
	 */
	public String getName()
	{
		return myRealmName;
	}
	
	/**
	 * Returns whether the node belonging to the lattice is online 
	 * @return True if the node is online<br>
	 * 		   False if the node is offline
	 */
	public boolean isOnline()
	{
		return connectionState;
	}

	/**
	 * Returns the assigned NodeUID for this node within the lattice 
	 * @return The node UID, or -1 if none has been assigned
	 */
	public byte getUID()
	{
		return UID;
	}

	
	/**
	 * @return the cluster requests queued at the realm, as last reported
	 */
	public int getQueueSize()
	{
		return myQueueSize;
	}

	/**
	 * @return the client requests waiting for the cluster at the realm, as last reported
	 */
	public int getClientRequestSize()
	{
		return myClientRequestSize;
	}

	/**
	 * @return the events queued for the other cluster members, as last reported
	 */
	public int getCommsQueueSize()
	{
		return myCommsQueueSize;
	}

	/**
	 * @return seconds since the realm's last cluster broadcast, as last reported
	 */
	public long getBroadcastTime()
	{
		return myBroadcastTime;
	}

	/**
	 * @return seconds since the realm's last cluster request, as last reported
	 */
	public long getResponseTime()
	{
		return myResponseTime;
	}

	/**
	 * Takes the cluster figures the realm reported and tells the observers.
	 */
	protected void update(int aQueueSize, int aClientRequestSize, int aCommsQueueSize, long aBroadcastTime, long aResponseTime)
	{
		myQueueSize = aQueueSize;
		myClientRequestSize = aClientRequestSize;
		myCommsQueueSize = aCommsQueueSize;
		myBroadcastTime = aBroadcastTime;
		myResponseTime = aResponseTime;
		setChanged();
		notifyObservers();
	}

	protected void setState(boolean isOnline,byte uid)
	{
		// Observers are notified only when the online state or the UID actually changes.
		if ((connectionState!=isOnline) || (UID!=uid))
		{
			connectionState=isOnline;
			UID=uid;
			setChanged();
			notifyObservers();
		}
	}
	
	protected nClusterStatusEntry(String name,boolean state)
	{
		myRealmName=name;
		connectionState=state;
	}
	
	protected nClusterStatusEntry(String name,boolean state,byte uid)
	{
		this(name,state);
		UID=uid;
	}
	
	
}
