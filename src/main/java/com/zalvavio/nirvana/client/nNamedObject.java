package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nUnAckedEventManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;

/**
 * A named object on a channel (such as a msgid)
 */
public class nNamedObject
{
	protected String myName;
	protected long myEID;
	protected long myId;
	protected boolean isPersistent;
	protected boolean isClusterWide;
	protected boolean isPriorityEnabled;
	protected boolean isShared;
	protected long myChanID = -1;	//for a matching message id
	protected long myLength = 0;
	
	private final nUnAckedEventManager unackedEventManager;

	/**
	 * get the name of the object
	 * 
	 * @return the name of the object
	 */
	public String getName()
	{
		return myName;
	}
	
	/**
	 * get the unique id (per channel) of the object
	 * 
	 * @return the id of the object
	 */
	public long getID()
	{
		return myId;
	}
	
	/**
	 * Get the EID when msgid was created
	 * 
	 * @return the eid when this was created
	 */
	public long getEID()
	{
		return myEID;
	}
	
	/**
	 * Get a guide to the number of shared named objects in use
	 * 
	 * @return 
	 * 		<UL>
	 * 			<LI>Number of events matching queue<LI>
	 * 			<LI>-1 if not shared<LI>
	 * 		</UL>
	 */
	public long getSharedNamedObjectOutstandingEvents()
	{
		if (isShared() == false)
			return -1;
		return myLength;
	}
	
	/** Is this object persistent
	 @return
	 	true if persistent
	 	false if not
	 */
	public boolean isPersistent()
	{
		return isPersistent;
	}
	
	/**
	 * Is this object shared
	 * @return 
	 * 		true if shared
	 * 		false otherwise
	 */
	public boolean isShared()
	{
		return isShared;
	}
	
	/**
	 * @return true if the object's events are kept as a shared queue; false for a plain named
	 *         object
	 */
	public boolean isQueued()
	{
		return false;
	}

	/**
	 * @return true for a serial durable; false for a plain named object
	 */
	public boolean isSerial()
	{
		return false;
	}

	/** Is this object Cluster Wide
	 @return
	 	true if Cluster Wide
	 	false if not
	 */
	public boolean isClusterWide()
	{
		return isClusterWide;
	}
	
	/** Is this object PriorityEnabled
	 @return
	 	true if PriorityEnabled
	 	false if not
	 */
	public boolean isPriorityEnabled()
	{
		return isPriorityEnabled;
	}
	
	protected nNamedObject(String Name,
			long EID,
			long id,
			long length,
			boolean persistent,
			boolean clusterWide,
			boolean priorityEnabled,
			boolean shared,
			long chan)
	{
		myName = Name;
		myEID = EID;
		myId = id;
		myLength = length;
		isPersistent = persistent;
		isClusterWide = clusterWide;
		isPriorityEnabled = priorityEnabled;
		isShared = shared;
		myChanID = chan;
		if (isShared)
			unackedEventManager = new nUnAckedEventManager();
		else
			unackedEventManager = null;
	}
	
	protected nUnAckedEventManager getUnackedEventManager() {
		return unackedEventManager;
	}
	
	private nChannelImpl myChannel;
	protected void setChannel(nChannelImpl channel) {
		myChannel = channel;
	}
	
	public void ack(long[] eids) 
			throws 	nIllegalArgumentException, 		
					nSessionPausedException,
					nSessionNotConnectedException,
					nRequestTimedOutException {
		ack(eids, true);
	}
	
	public void ack(long[] eids, boolean handleExceptions) 
			throws 	nIllegalArgumentException, 		
					nSessionNotConnectedException,
					nSessionPausedException,
					nRequestTimedOutException {
		//if there are eids in the list, that we don't have
		//or that have already been commited do not commit anything
		Collection<Long> c = new ArrayList<Long>(eids.length);
		for (long l : eids) {
			c.add(l);
		}
		if (isShared == false) {
			throw new nIllegalArgumentException("Individual acknowledgement is not supported for non-shared durables");
		}
		
		long[] eidsFound = new long[c.size()];
		int counter = 0;
		for (long l : getUnackedEventManager().getEIDs()) {
			if (c.contains(l)) {
				eidsFound[counter++] = l;
			}
		}

		if (counter < c.size()) {
			Collection<Long> subset = new LinkedList<Long>();
			subset.addAll(c);
			for (long l : eidsFound) subset.remove(l);
			StringBuilder sb = new StringBuilder("The following EIDs were not consumed by this connection : ");
			for (Long l : subset)
				sb.append(l).append(",");
			throw new nIllegalArgumentException(sb.toString());
		}
		Arrays.sort(eidsFound);
		myChannel.sendNamedAck(-1, eidsFound, myId, handleExceptions, true);
		getUnackedEventManager().commit(eidsFound);
	}
}
