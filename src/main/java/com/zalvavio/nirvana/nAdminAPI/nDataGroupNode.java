/*
 * Mirrors a data group and its nested groups as a tree of admin nodes, holding the statistics each
 * group last reported. Construction walks the subgroups depth-first, building one child node per
 * subgroup, and registers every node with the realm node's data group listener. statusUpdate
 * stores the reported totals, derives per-second rates from their growth since the previous update
 * and notifies observers. The public getters sum a figure over this node and all descendant group
 * nodes, while the underscore variants return only this node's own value.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.nDataGroupStatus;
import com.zalvavio.nirvana.client.nDataGroup;
import com.zalvavio.nirvana.client.nDataGroupListener;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public class nDataGroupNode extends nContainer 
{
	
	private long myLastEID;	
	private long myTotalStreams;
	private long myCurrentStreams;
	private long myTotalConsumed;
	private long myTotalPublished;
	private long myFanoutLatency;	
	private float myConsumedRate;
	private float myPublishRate;

	/**
	 * Totals seen at the previous update; zero means no baseline yet, so the first non-zero total
	 * yields a rate of 0 instead of dividing the whole total by the time since start.
	 */
	private long myLastPub = 0;
	private long myLastCon = 0;
    /**
     * Time of the last non-null status in milliseconds; the rate getters treat the stored rates as
     * stale once an update interval plus a grace period has passed.
     */
    private long myLastUpdate;	
	/**
	 * Time of the last statusUpdate call of either kind, used to limit notifications on null
	 * statuses.
	 */
	private long myLastNullUpdate;	
	protected nDataGroup myGroup;     	
		
	protected  Vector myListeners = new Vector();

	/**
	 * Subgroups are built before this node registers with the listener, so children register
	 * first; any exception is printed and leaves the node partly built rather than thrown.
	 */
	protected nDataGroupNode(nDataGroup group, nDataGroupsContainer parent) 
	{
		super(group.getName(), parent);
		try {
			myGroup = group;
			Iterator it = group.getGroups();
			while (it.hasNext()) 
			{
				nDataGroup next = (nDataGroup) it.next();
				addNode(new nDataGroupNode(next, this));
			}
			nRealmNode root = getRealmNode();
			nPkgDataGroupListener listener = (nPkgDataGroupListener) root.getDataGroupListener();
			listener.addDataGroup(this);
		} catch (Exception e) {
			e.printStackTrace();
		}				
	}
	
	/**
	 * Same construction as above, for a group nested under another group node.
	 */
	protected nDataGroupNode(nDataGroup group, nDataGroupNode parent)
	{
		super(group.getName(), parent);
		try {
			myGroup = group;
			Iterator it = group.getGroups();
			while (it.hasNext()) 
			{
				nDataGroup next = (nDataGroup) it.next();
				addNode(new nDataGroupNode(next, this));
			}
			nRealmNode root = getRealmNode();
			nPkgDataGroupListener listener = (nPkgDataGroupListener) root.getDataGroupListener();
			listener.addDataGroup(this);
		} catch (Exception e) {
			e.printStackTrace();
		}				
	}
	
	public void addListener(nDataGroupListener nl)
	{
		myListeners.add(nl);
	}
	
	public void removeListener(nDataGroupListener nl)
	{
		myListeners.remove(nl);
	}
	
	/**
	 * Gets the {@link nDataGroup} instance wrapped by this node object
	 * 
	 * @return the {@link nDataGroup} object
	 */
	public nDataGroup getDataGroup()
	{
		return myGroup;
	}
	
	public long getLastEID() {
		return myLastEID;
	}
	
	/**
	 * Recursive sum: a group with 3 streams whose two subgroups report 2 and 4 returns 9; child
	 * nodes of other types are skipped.
	 */
	public long getTotalStreamCount() {
		long result = 0;
		Enumeration en = myNodes.elements();
		while (en.hasMoreElements()) {
			nNode next = (nNode) en.nextElement();
			if (next instanceof nDataGroupNode) {
				result += ((nDataGroupNode) next).getTotalStreamCount();
			}
		}
		return result + _getTotalStreamCount();
	}
	
	protected long _getTotalStreamCount() {
		return myTotalStreams;
	}	
	
	public long getStreamCount() {
		long result = 0;
		Enumeration en = myNodes.elements();
		while (en.hasMoreElements()) {
			nNode next = (nNode) en.nextElement();
			if (next instanceof nDataGroupNode) {
				result += ((nDataGroupNode) next).getStreamCount();
			}
		}
		return result + _getStreamCount();
	}
	
	protected long _getStreamCount() {
		return myCurrentStreams;
	}	
	
	public long getTotalConsumed() {
		long result = 0;
		Enumeration en = myNodes.elements();
		while (en.hasMoreElements()) {
			nNode next = (nNode) en.nextElement();
			if (next instanceof nDataGroupNode) {
				result += ((nDataGroupNode) next).getTotalConsumed();
			}
		}
		return result + _getTotalConsumed();
	}
	
	protected long _getTotalConsumed() {
		return myTotalConsumed;
	}	
	
	public long getTotalPublished() {
		long result = 0;
		Enumeration en = myNodes.elements();
		while (en.hasMoreElements()) {
			nNode next = (nNode) en.nextElement();
			if (next instanceof nDataGroupNode) {
				result += ((nDataGroupNode) next).getTotalPublished();
			}
		}
		return result + _getTotalPublished();
	}
	
	protected long _getTotalPublished() {
		return myTotalPublished;
	}	
	
	/**
	 * Returns 0, and clears the stored rate, once no status has arrived for updateInterval plus
	 * 2000 ms, so a silent group stops showing its last rate.
	 */
	protected float _getPublishRate() 
	{
		if (myLastUpdate + getRealmNode().updateInterval + 2000 < System.currentTimeMillis()) {
			myPublishRate = 0;
		}
		return myPublishRate;
	}	
	
	public float getPublishRate() 
	{
		float result = 0;
		Enumeration en = myNodes.elements();
		while (en.hasMoreElements()) {
			nNode next = (nNode) en.nextElement();
			if (next instanceof nDataGroupNode) {
				result += ((nDataGroupNode) next).getPublishRate();
			}
		}
		return result + _getPublishRate();
	}
	
	public float getFanoutTime() 
	{
		// Divides the stored latency by 10 as a float, so a reported 25 reads as 2.5.
		return (float) myFanoutLatency / 10;
	}
	
	public float getConsumedRate() {
		float result = 0;
		Enumeration en = myNodes.elements();
		while (en.hasMoreElements()) {
			nNode next = (nNode) en.nextElement();
			if (next instanceof nDataGroupNode) {
				result += ((nDataGroupNode) next).getConsumedRate();
			}
		}
		return result + _getConsumedRate();
	}
	
	/**
	 * Same staleness rule as the publish rate, but with a 1000 ms grace period.
	 */
	protected float _getConsumedRate() {
		if (myLastUpdate + getRealmNode().updateInterval + 1000 < System.currentTimeMillis()) {
			myConsumedRate = 0;
		}
		return myConsumedRate;
	}		

	protected void statusUpdate(nDataGroupStatus stat) 
	{
		if (stat != null) {
			myLastEID = stat.getLastEID();
			myFanoutLatency = stat.getFanoutLatency();
			// The rates use the totals carried by this stat, measured over the time since the
			// previous update.
			myTotalPublished = stat.getTotalPublished();
			myTotalConsumed = stat.getTotalConsumed();
			// myLastUpdate still holds the previous update's time here, so this is the interval
			// the growth is measured over.
			float seconds = (System.currentTimeMillis() - myLastUpdate) / 1000.0f;
			
			if (myTotalPublished != 0) {
				if (myLastPub == 0) {
					myPublishRate = 0;
				} else {
					// Example: totals of 1000 then 1500 five seconds apart give 100 per second.
					myPublishRate = (myTotalPublished - myLastPub) / seconds;
				}
				myLastPub = myTotalPublished;

				// A total lower than the previous one, such as after a counter reset, would give a
				// negative rate, so it is shown as 0.
				if (myPublishRate < 0) {
					myPublishRate = 0;
				}
			}
			// A zero total leaves both the consumed rate and its baseline unchanged.
			if (myTotalConsumed != 0) {
				if (myLastCon == 0) {
					myConsumedRate = 0;
				} else {
					myConsumedRate = (myTotalConsumed - myLastCon) / seconds;
				}
				myLastCon = myTotalConsumed;

				if (myConsumedRate < 0) {
					myConsumedRate = 0;
				}
			}			
			
			try {
				
				myTotalStreams = stat.getTotalNoOfConnections();
				myCurrentStreams = myGroup.size();
				
				myLastUpdate = System.currentTimeMillis();

				setChanged();
				notifyObservers();

			} catch (Throwable t) {
				fLogger.log.report(fLogger.sFailure, t);
			}			
			myLastNullUpdate = System.currentTimeMillis();
		} else {
			// A null status notifies observers only when more than one second has passed since the
			// previous call of either kind, which limits notifications when nulls arrive in a
			// burst.
			if (System.currentTimeMillis() - myLastNullUpdate > 1000) {
				setChanged();
				try {
					notifyObservers();
				} catch (Throwable t) {
					fLogger.log.report(fLogger.sFailure, t);
				}
			}
			myLastNullUpdate = System.currentTimeMillis();
		}
		
		

	}

	/**
	 * Looks for a direct child with this name first, then searches each child's subtree
	 * depth-first as a group node, returning the first match or null.
	 */
	public nNode findNode(String lname) 
	{
		nNode result = (nNode) myNodes.find(lname);
		if (result != null) {
			return result;
		}
		Enumeration en = myNodes.elements();
		while (en.hasMoreElements()) {
			nNode next = (nNode) en.nextElement();
			nNode tmp = ((nDataGroupNode) next).findNode(lname);
			if (tmp != null) {
				return tmp;
			}
		}
		return null;
	}	
	
	/**
	 * Orders by internal name against either a String or another node; an argument of any other
	 * type is compared against an empty string, and a node whose internal name is null makes this
	 * node sort before it.
	 */
	protected int compare(Object obj) 
	{
		String thisString = "";
		String otherString = "";

		thisString = getInternalName();
		if (obj instanceof String) {
			otherString = (String) obj;
		} else if (obj instanceof nNode) {
			otherString = ((nNode) obj).getInternalName();
		}

		if (otherString == null) {
			return -1;
		} else {
			return thisString.compareTo(otherString);
		}
	}


	
}
