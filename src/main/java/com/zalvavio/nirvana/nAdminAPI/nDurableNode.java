/*
 * Tree node that mirrors a durable subscription. Its static properties are read through the held
 * nDurable, and its live figures and connection list are refreshed from status events.
 * updateStatus compares each figure with the stored value, notifies once with the node itself if
 * any changed, then merges the reported connections. Known IDs are updated, new ones are added and
 * notified one by one, and connections no longer reported are removed and notified. Observers can
 * tell these cases apart by the argument: the node, a connection node, or the nDurable passed to
 * update.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.store.index.fStoreIndexConnectionStatus;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.nAdmin.nDurableStatus;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class nDurableNode extends nNode {

	private nDurable myDurable;
	private long myDepth;
	private long myLastRead;
	private long myLastWrite;
	private long myLastEventId;
	private long myTransDepth;
	private long myStoreSize;

	/**
	 * Insertion order is kept, so getConnections and toString list connections in the order they
	 * first appeared in status events.
	 */
	private LinkedHashMap<String, nDurableConnectionNode> myConnections;

	/**
	 * A node without a durable, used by a queue node to hold the queue's figures and connections
	 * as the realm reports them. The methods that read the durable must not be called on it.
	 */
	protected nDurableNode() {
		super();
		myConnections = new LinkedHashMap<String, nDurableConnectionNode>();
	}

	protected nDurableNode(nDurable aDurable, nNode aParent) {
		super(aDurable.getName(), aParent);
		myDurable = aDurable;
		myDepth = 0;
		myTransDepth = 0;
		// The event id starts from the durable itself, while depth and transaction depth stay at
		// zero until the first status event arrives.
		myLastEventId = aDurable.getEID();
		myConnections = new LinkedHashMap<String, nDurableConnectionNode>();
	}

	public boolean isPersistent() {
		return myDurable.isPersistent();
	}

	public boolean isClusterWide() {
		return myDurable.isClusterWide();
	}

	public boolean isPriorityEnabled() {
		return myDurable.isPriorityEnabled();
	}

	public boolean isShared() {
		return myDurable.isShared();
	}

	public boolean isSerial() {
		return myDurable.isSerial();
	}

	public boolean isQueued() {
		return myDurable.isQueued();
	}

	public Long getUniqueId() {
		return myDurable.getID();
	}

	public long getDepth() {
		return myDepth;
	}

	public long getLastReadTime() {
		return myLastRead;
	}

	public long getLastWriteTime() {
		return myLastWrite;
	}

	public long getLastEventId() {
		return myLastEventId;
	}

	public long getTransactionDepth() {
		return myTransDepth;
	}

	public long getStoreSize() {
		return myStoreSize;
	}

	public nDurableConnectionNode findConnection(String aString) {
		return myConnections.get(aString);
	}

	public Iterator<nDurableConnectionNode> getConnections() {
		return myConnections.values().iterator();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalvavio.nirvana.nAdminAPI.nNode#toString()
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder("Durable:");
		sb.append(getName());
		sb.append(" Depth:").append(getDepth());
		sb.append(" Outstanding TX:").append(getTransactionDepth());
		// The store size is printed only when it is non-zero.
		if (getStoreSize() != 0) sb.append(" Store Size:").append(getStoreSize());
		sb.append(" LastEvent:").append(getLastEventId());
		// Read and write times are printed as ages against the current clock: a last read at 7,500
		// with the clock at 10,000 prints 2500, and a stored time of 0 prints the clock value
		// itself.
		sb.append(" LastRead:").append((System.currentTimeMillis() - getLastReadTime()));
		sb.append(" LastWrite:").append((System.currentTimeMillis() - getLastWriteTime()));
		sb.append(" Clustered:").append(isClusterWide());
		sb.append(" isShared:").append(isShared());
		sb.append(" isQueued:").append(isQueued());
		sb.append(" isSerial:").append(isSerial());
		sb.append(" isPersistent:").append(isPersistent());
		sb.append(" Priority:").append(isPriorityEnabled());
		sb.append(" Selector:").append(myDurable.getSelector()).append("\n");
		Iterator i = getConnections();
		while (i.hasNext()) {
			sb.append("\t").append(((nDurableConnectionNode) i.next()).toString()).append("\n");
		}
		return sb.toString();
	}

	public nDurable getDurable() {
		return myDurable;
	}

	protected void updateStatus(nDurableStatus anEvent) {
		if (myDepth != anEvent.getDepth()) {
			myDepth = anEvent.getDepth();
			setHasChanged(true);
		}
		if (myLastRead != anEvent.getLastRead()) {
			myLastRead = anEvent.getLastRead();
			setHasChanged(true);
		}
		if (myLastWrite != anEvent.getLastWrite()) {
			myLastWrite = anEvent.getLastWrite();
			setHasChanged(true);
		}
		if (myLastEventId != anEvent.getEventId()) {
			myLastEventId = anEvent.getEventId();
			setHasChanged(true);
		}
		if (myTransDepth != anEvent.getTransactionDepth()) {
			myTransDepth = anEvent.getTransactionDepth();
			setHasChanged(true);
		}
		if (myStoreSize != anEvent.getStoreSize()) {
			myStoreSize = anEvent.getStoreSize();
			setHasChanged(true);
		}
		// A single notification covers all the figure changes above.
		if (hasChanged()) notifyObservers(this);

		Iterator iter = anEvent.getConnectionIterator();
		while (iter.hasNext()) {
			fStoreIndexConnectionStatus status = (fStoreIndexConnectionStatus) iter.next();
			// Connections are matched by the status's unique ID, which is the same key that getId
			// returns for nodes stored below.
			nDurableConnectionNode node = myConnections.get(status.getUniqueID());
			if (node != null) {
				node.update(status);
			} else {
				// new connection
				nDurableConnectionNode newCon = new nDurableConnectionNode(status);
				myConnections.put(newCon.getId(), newCon);
				setHasChanged(true);
				notifyObservers(newCon);
			}
		}

		// drop connections no longer reported in the status
		iter = myConnections.values().iterator();
		while (iter.hasNext()) {
			nDurableConnectionNode node = (nDurableConnectionNode) iter.next();
			if (anEvent.getConnection(node.getId()) == null) {
				// Removing through the iterator lets the map shrink during the loop. Connections
				// added just above are in this event, so they are never dropped here.
				iter.remove();
				setHasChanged(true);
				notifyObservers(node);
			}

		}
	}

	protected void update(nDurable aDurable) {
		// The change flag and notification are raised even when the new durable equals the old
		// one.
		myDurable = aDurable;
		setHasChanged(true);
		notifyObservers(aDurable);
	}
}
