/*
 * Durable subscriber whose events are held in a separate server channel, the shared queue, which
 * the subscribed channel feeds through a join. The queue is known by ID and name. getSharedQueue
 * re-resolves the cached channel from those on demand, and depth, status and connections are read
 * from the queue's commit managers. init finds or creates the queue, sets its ACL and attaches the
 * filter to the join. setFilter later pushes a new selector onto that join, purges queued events
 * that no longer match and warns the queue's other consumers. writeExternal and readExternal
 * persist the queue ID and name after the common durable fields, in the same order.
 */
package com.zalvavio.nirvana.server.store.durable;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.filters.ParseException;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.filters.fRuleOperation;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.foundation.security.fSecurityManager;
import com.zalvavio.foundation.store.index.fStoreIndexConnectionStatus;
import com.zalvavio.nirvana.base.events.nAddJoin;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nRealm;
import com.zalvavio.nirvana.nAdmin.nCommitManager;
import com.zalvavio.nirvana.nAdmin.nDurableStatus;
import com.zalvavio.nirvana.server.config.cDurableConfig;
import com.zalvavio.nirvana.server.config.cProtobufConfig;
import com.zalvavio.nirvana.server.fanout.nConnectionDelivery;
import com.zalvavio.nirvana.server.fanout.nQueueDelivery;
import com.zalvavio.nirvana.server.handler.channelIterator.SharedDurableQueueHandler;
import com.zalvavio.nirvana.server.handler.nChannelMgntEventHandler;
import com.zalvavio.nirvana.server.handler.nServerEventHandler;
import com.zalvavio.nirvana.server.join.nJoinHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.transaction.nQueueCommitManager;
import com.zalvavio.nirvana.server.tlr;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * mySharedQueue is only a cache; mySharedQueueID and mySharedQueueName are the identity that is
 * persisted and used to look the channel up again.
 */
public class nSharedDurableQueueImpl extends nDurableImpl {
	/**
	 * -1 means the queue ID is unknown; getSharedQueue then skips the ID lookup, and
	 * findJoinHandler and loadFilterFromJoin find nothing.
	 */
	private long mySharedQueueID;
	private String mySharedQueueName;
	private cChannelList mySharedQueue;
	/**
	 * Keeps setupACL from replacing the queue's ACL more than once per instance.
	 */
	private boolean hasSetupQueueACL = false;
	/**
	 * The first setFilter call always applies the filter, whatever it is compared with.
	 */
	private boolean hasFilterBeenSet = false;
	/**
	 * Created in init from myName; addSubscriberFilterRule appends it and isDurableNameRulePresent
	 * compares against it.
	 */
	private DurableSubscriberFilterRule mySubscriberFilterRule;

	public nSharedDurableQueueImpl() {
		mySharedQueueID = -1;
	}

	/**
	 * Unlike the no-argument constructor, this one installs a SharedDurableQueueHandler as the
	 * iterator handler.
	 */
	public nSharedDurableQueueImpl(String name, long id, long l, nCommitManager mgr, boolean persist, long lastAck, boolean clusterWide, long currentEid) {
		super(name, id, mgr, l, persist, lastAck, clusterWide, currentEid);
		mySharedQueueID = -1;
		myIteratorHandler = new SharedDurableQueueHandler(this);
	}

	@Override
	public void close() {
	}

	@Override
	public void delete() {
		// Resolves the queue through getSharedQueue, so a queue not yet cached is still found.
		if (getSharedQueue() == null) {
			nDurableConstants.log("SharedDurableQueued> Shared queue ID not found");
		} else nChannelMgntEventHandler.deleteServerChannel(mySharedQueueID);

	}

	@Override
	public void update(nDurableImpl imp) throws IOException {
		super.update(imp);
	}

	/**
	 * hashCode uses only the name, so objects that are equal here always share a hash code.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof nSharedDurableQueueImpl) {
			nSharedDurableQueueImpl imp = (nSharedDurableQueueImpl) o;
			return (imp.mySharedQueueID == mySharedQueueID) && (imp.mySharedQueueName.equals(mySharedQueueName)) && super.equals(o);
		} else return false;
	}

	@Override
	public int hashCode() {
		return mySharedQueueName.hashCode();
	}

	@Override
	public boolean isJoinedQueue() {
		return true;
	}

	/**
	 * The queue is locked while the connection list is cleared and rebuilt, one entry per commit
	 * manager that has a connection. If the queue cannot be resolved, the previous myStatus is
	 * returned unchanged.
	 */
	@Override
	public nDurableStatus getStatus() {
		if (getSharedQueue() != null) {
			synchronized (mySharedQueue) {
				super.getStatus();
				if (myStatus != null) {
					myStatus.setStoreSize(mySharedQueue.getStore().usedSpace());
					Iterator it = mySharedQueue.getAllCommitManagers().iterator();
					myStatus.clearConnections();
					while (it.hasNext()) {
						nQueueCommitManager man = (nQueueCommitManager) it.next();
						if (man.getConnection() != null) {
							fStoreIndexConnectionStatus status = myStatus.addConnection(man.getConnection().getID(), man.isAsync(), man.getWindowSize());
							status.setTransactionDepth(man.size());
							status.setLastAck(man.getLastAck());
							status.setEventsAcked(man.getTotalAcks());
							status.setEventsRolled(man.getTotalRollback());
						}
					}
				}

			}
		}
		return myStatus;
	}

	/**
	 * Returns 0 when the shared queue cannot be resolved.
	 */
	@Override
	public long getEventDepth() {
		if (getSharedQueue() != null) return mySharedQueue.getNumberOfEvents();
		return 0;
	}

	/**
	 * The channel argument is ignored; the length is always the shared queue's depth.
	 */
	@Override
	public long getLength(cChannelList ch) {
		return getEventDepth();
	}

	/**
	 * Sums the pending size of every commit manager on the queue, e.g. managers holding 3 and 5
	 * unacknowledged events give 8.
	 */
	@Override
	public long getUnAcknowledgeDepth() {
		long count = 0;
		if (getSharedQueue() != null) {
			Iterator<nQueueCommitManager> it = mySharedQueue.getAllCommitManagers().iterator();
			while (it.hasNext()) {
				nQueueCommitManager man = it.next();
				count += man.size();
			}
		}
		return count;
	}

	/**
	 * myLastACK and myCurrentEID only move forward, but the persisted value is l as passed. With
	 * myLastACK at 10 and l = 7, the field stays 10 while commitSubscriber receives 7.
	 */
	@Override
	public void setLastAck(long l) throws IOException {
		if (l > myLastACK) myLastACK = l;
		if (myCurrentEID < l) myCurrentEID = l;
		if (isPersistent) {
			if (myManager != null) myManager.commitSubscriber(myFilePos, l);
		}
		if (myStatus != null) {
			myStatus.setLastRead(fTimer.currentTimeMillis());
		}
	}

	/**
	 * Replaces the queue's ACL with a new list holding one entry for the everyone group.
	 */
	private void setupACL(cChannelList shared) {
		if (!hasSetupQueueACL) {
			fAclList acl = new fAclList();
			acl.add(new fAclEntry(fSecurityManager.getInstance().getEveryoneGroup(), 8L));
			shared.setACLReference(acl);
			hasSetupQueueACL = true;
		}
	}

	/**
	 * Returns false only when the shared queue was already resolvable. Finding it by name or
	 * creating it returns true, and so does a creation that threw.
	 */
	@Override
	public boolean init(cChannelList joined) {
		mySubscriberFilterRule = new DurableSubscriberFilterRule(myName);
		cChannelList shared = getSharedQueue();
		if (shared != null) {
			setupACL(shared);
			addSubscriberFilterRule(joined);
			return false;
		} else {
			nChannelAttributes attr = joined.getAttributes();
			// The queue name is the channel's shared-queue name with this subscriber's unique ID
			// appended, so each durable gets its own queue.
			String myQueueName = buildMySharedQueueName(attr.getName());
			cChannelList queue = tlr.getInstance().get_nChannel(myQueueName);
			nDurableConstants.log(fLogLevel.FATAL,"SharedDurableQueued> Unable to locate Shared Durable Queue=" + mySharedQueueID + ", Scanning via name=" + myQueueName);
			if (queue != null) {
				// Found by name, so the ID is taken from the queue; addSubscriberFilterRule needs
				// it to match the join.
				mySharedQueue = queue;
				setSharedQueueID(mySharedQueue.getAttributes().getUniqueId());
				setSharedQueueName(myQueueName);
				setupACL(mySharedQueue);
				addSubscriberFilterRule(joined);
				nDurableConstants.log(fLogLevel.FATAL,"SharedDurableQueued> Locate Shared Durable Queue=" + mySharedQueueID + ", Scanning via name=" + myQueueName);
			} else {
				nDurableConstants.log(fLogLevel.FATAL,"SharedDurableQueued> Unable to locate Shared Durable Queue=" + mySharedQueueID + ", name=" + myQueueName + " Creating underlying Queue and Join");
				int type = attr.getType();
				try {
					// The new queue takes the joined channel's type, protobuf descriptors, TTL,
					// max events and metadata, plus this durable's cluster-wide flag.
					nChannelAttributes queueAttr = new nChannelAttributes(myQueueName, 0, 0, type);
					queueAttr.setChannelMode(101);
					queueAttr.setClusterWide(isClusterWide);
					queueAttr.setProtobufDescriptors(attr.getProtobufDescriptors());
					queueAttr.setTTL(attr.getTTL());
					queueAttr.setMaxEvents(attr.getMaxEvents());
					queueAttr.setMetaData(attr.getMetaData());
					mySharedQueue = nChannelMgntEventHandler.createServerChannel(queueAttr);
					mySharedQueue.setNamedSubscriber(this);

					fAclList acl = new fAclList();
					acl.add(new fAclEntry(fSecurityManager.getInstance().getEveryoneGroup(), 8L));
					mySharedQueue.setACLReference(acl);
					hasSetupQueueACL = true;

					// The ID must be set before addSubscriberFilterRule, because findJoinHandler
					// matches the join by destination ID.
					mySharedQueueID = mySharedQueue.getAttributes().getUniqueId();
					setSharedQueueName(myQueueName);
					if (nConstants.sNamedPriorityDebug) nDurableConstants.log(fLogLevel.LOG,"SharedDurableQueued> created shared object queue attid=" + mySharedQueueID);
					// The join's destination carries a realm built from the local realm and its
					// node connections, and the join uses the current selector.
					nRealm allRealm = new nRealm(tlr.getInstance().getLocalRealm(), tlr.getInstance().getLocalRealmNode().getConnections());
					final nChannelAttributes to = new nChannelAttributes(mySharedQueue.getAttributes());
					to.setRealm(allRealm);
					nServerEventHandler.addJoin(null, new nAddJoin(attr, to, 1, false, getSelector(),false,false));
					addSubscriberFilterRule(joined);
				} catch (Exception e) {
					// Failures are only logged. mySharedQueue may already be assigned at this
					// point, depending on which step threw.
					nDurableConstants.log(fLogLevel.ERROR,e);
				}
			}

		}
		return true;
	}

	/**
	 * Only a first call, a missing filter, or a change in both filter and selector is applied. If
	 * compareTo returns true, or the selectors are equal, the call does nothing. For example, the
	 * same selector with a different filter is ignored.
	 */
	@Override
	public void setFilter(fFilter aFilter, String selector, cChannelList chan, fBaseConnection conn) {
		if (myFilter == null || !hasFilterBeenSet || (!myFilter.compareTo(aFilter) && !selectorsAreEqual(mySelector, selector))) {
			this.myFilter = aFilter;
			this.mySelector = selector;
			com.zalvavio.nirvana.server.nConstants.logger.log("SharedDurableQueued> ["+myName+"] - Setting filter on join to be '"+mySelector+"'");
			// updateFilterOnJoin also purges queued events that the new filter rejects.
			updateFilterOnJoin(chan);
			hasFilterBeenSet = true;

			// Without a resolvable queue there are no consumers to notify.
			if (getSharedQueue() == null) {
				return;
			}

			String message = "SharedNamedSubscriber ["+myName+"] - Filter has been changed, please reset your subscription as you may stop receiving events.";
			if (cDurableConfig.extendedException) message += " New filter is '"+selector+"'";

			// Notify the queue's consumers that the filter has changed
			synchronized (mySharedQueue) {
				com.zalvavio.nirvana.server.nConstants.logger.warn("SharedDurableQueued> ["+myName+"] - Notifying "+mySharedQueue.getQueueRequestsSize()+" connections that the filter has changed");
				// Async consumers are skipped if they are the calling connection, dead, closed, or
				// already using the new selector. Each remaining one gets exception event 13
				// carrying the message. A write failure is logged and the loop goes on.
				for (int x = 0; x < mySharedQueue.getQueueRequestsSize(); x++) {
					nConnectionDelivery del = mySharedQueue.getQueueDelivery(x);
					if (del instanceof nQueueDelivery) {
						nQueueDelivery delivery = (nQueueDelivery) del;
						fBaseConnection con = delivery.getConnection();
						if ((conn != null && con.getUniqueId() == conn.getUniqueId()) || !con.isAlive() || delivery.isClosed() || Objects.equals(con.getSelector(), mySelector)) {
							com.zalvavio.nirvana.server.nConstants.logger.warn("SharedDurableQueued> ["+myName+"] Unable to notify "+con.getID()+" that the filter has changed, notification is not sent.");
						} else {
							try {
								com.zalvavio.nirvana.server.nConstants.logger.warn("SharedDurableQueued> ["+myName+"] - Notifying Connection "+con.getID()+" that the filter has changed to "+mySelector);
								con.write(new nExceptionEvent(13,
										message, 0));
							} catch (Exception ex) {
								com.zalvavio.nirvana.server.nConstants.logger.error("SharedDurableQueued>  ["+myName+"] - (Exception) Could not send Async nNamedBound exception to connection " + con.getUniqueId() + " - "+ex.getMessage());
							}
						}
					} else if (del != null){
						com.zalvavio.nirvana.server.nConstants.logger.error("SharedDurableQueued> ["+myName+"] - Unexpected delivery object found in list, was expecting nQueueDelivery but found "+del.getClass().toString());
					}
				}
				// Handle sync connections
				Iterator it = mySharedQueue.getIteratorManager().getConnectionIterator();
				while (it.hasNext()) {
					fBaseConnection con = (fBaseConnection) it.next();
					if (conn == null || (con.getUniqueId() != conn.getUniqueId())) {
						try {
							con.write(new nExceptionEvent(13,message,0));
						} catch (Exception ex) {
							com.zalvavio.nirvana.server.nConstants.logger.error("SharedDurableQueued> ["+myName+"] - (Exception) Could not send Async nNamedBound exception to connection " + con.getUniqueId() + " - "+ex.getMessage());
						}
					}
				}
			}
		}
	}

	@Override
	public void setImplicitAcknowledge(long Ack_rtn_id) throws IOException {
	}

	@Override
	public String getTypeString() {
		return "Shared Durable Queue";
	}

	/**
	 * The type byte is 4 + 8, plus 1 when cluster-wide, so 12 or 13. readExternal reads only the
	 * low bit back. Field order must match readExternal.
	 */
	@Override
	public void writeExternal(fEventOutputStream os) throws IOException {
		writeCommon(os);
		int clusterOpt = 0;
		if (isClusterWide) clusterOpt = 1;
		byte type = (byte) (4 + 8 + clusterOpt);
		os.writeByte(type);
		os.writeLong(mySharedQueueID);
		os.writeString(mySharedQueueName);
	}

	@Override
	public void readExternal(fEventInputStream is) throws IOException, ClassNotFoundException {
		readCommon(is);
		isClusterWide = (is.readByte() & 1) != 0;
		mySharedQueueID = is.readLong();
		setSharedQueueName(is.readString());
	}

	/**
	 * When the queue is resolved, each commit manager is listed under its string key.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("Shared-Queue>" + super.toString()).append(" Durable Enabled: sharedQueueID:").append(mySharedQueueID).append(" QueueName:");
		builder.append(mySharedQueueName);
		if (mySharedQueue != null){
			builder.append("\n\t").append(mySharedQueue.getName());
			for (Map.Entry<String, nQueueCommitManager> entry :mySharedQueue.getCommitManager().entrySet()) {
				String uuidstr = entry.getKey();
				nQueueCommitManager man = entry.getValue();
				builder.append("\t\t").append(uuidstr).append("\t");
				builder.append(man.toString());
			}
		}else{
			builder.append("\n\tNo Queue Found");
		}
		return builder.toString();		
	}

	/**
	 * Returns null, not an empty array, when the queue cannot be resolved.
	 */
	@Override
	public fBaseConnection[] getConnections() {
		cChannelList chan = getSharedQueue();
		if ( chan == null ){
			return null;
		}else{
			return chan.getAsyncDeliveryQueueConnections();
		}
	}

	/**
	 * The cache is dropped only when both the name and the ID differ from the stored identity. The
	 * lookup then tries the ID first and the name second, and each hit fills in the other
	 * identifier. For example, with ID -1 and a known name, the name lookup sets the ID. Lookup
	 * exceptions are logged, and the cached field is returned as it stands.
	 */
	public cChannelList getSharedQueue() {
		if (this.mySharedQueue != null && (!this.mySharedQueue.getName().equals(this.mySharedQueueName) && this.mySharedQueue.getAttributes().getUniqueId() != this.mySharedQueueID)) {
			System.err.println("Resetting");
			this.mySharedQueue = null;
		}

		if (this.mySharedQueue == null) {
			try {
				if (this.mySharedQueueID != -1) {
					this.mySharedQueue = tlr.getInstance().get_nChannel(this.mySharedQueueID);
					if (this.mySharedQueue != null) {
						setSharedQueueName(this.mySharedQueue.getAttributes().getName());
					} else {
						if (com.zalvavio.nirvana.server.nConstants.logger.canLog(fLogLevel.WARN)) {
							com.zalvavio.nirvana.server.nConstants.logger.warn("Named Subscriber: Failed lookup of shared queue with ID " + this.mySharedQueueID);
						}
					}
				}
				if ((this.mySharedQueue == null) && (this.mySharedQueueName != null)) {
					this.mySharedQueue = tlr.getInstance().get_nChannel(this.mySharedQueueName);
					if (this.mySharedQueue != null) {
						this.mySharedQueueID = this.mySharedQueue.getAttributes().getUniqueId();
					} else {
						if (com.zalvavio.nirvana.server.nConstants.logger.canLog(fLogLevel.WARN)) {
							com.zalvavio.nirvana.server.nConstants.logger.warn("Named Subscriber: Failed lookup of shared queue with name " + this.mySharedQueueName);
						}
					}
				}
			} catch (Exception e) {
				nDurableConstants.log("SharedDurableQueued> exception while retrieving shared queue object: " + e.toString());
			}
		}
		return this.mySharedQueue;
	}

	/**
	 * Collapses doubled slashes in one left-to-right pass. "a//b" becomes "a/b", but "a///b"
	 * becomes "a//b".
	 */
	private static String validateSharedQueueName(String id) {
		if (id == null)
			return null;
		return id.replace("//", "/");
	}

	@Override
	public long getSharedQueueID() {
		return mySharedQueueID;
	}

	/**
	 * Fills in a missing name from the resolved queue.
	 */
	public String getSharedQueueName() {
		if (mySharedQueueName == null && getSharedQueue() != null) {
			setSharedQueueName(getSharedQueue().getName());
		}
		return mySharedQueueName;
	}

	public void setSharedQueueName(String sharedQueueName) {
		this.mySharedQueueName = validateSharedQueueName(sharedQueueName);
	}

	void setSharedQueueID(long id) {
		this.mySharedQueueID = id;
	}

	/**
	 * When no join to the queue is found, nothing changes and nothing is purged. Any exception,
	 * including a purge ParseException, is only logged.
	 */
	private void updateFilterOnJoin(cChannelList ch) {
		try {
			nJoinHandler join = findJoinHandler(ch);
			if (join != null) {
				join.setSelector(mySelector);
				addSubscriberFilterRule(join);
				tlr.getInstance().getJoinConfiguration().setHasChanged();
				purgeRedundantEvents();
			}
		} catch (Exception ex) {
			nDurableConstants.log(fLogLevel.ERROR,"SharedDurableQueued>  ["+myName+"] - (Exception) Could not set filter on join to '" +mySelector+ "' - " + ex.getMessage());
		}

	}

	/**
	 * Does nothing when no join to the shared queue ID exists on the channel.
	 */
	private void addSubscriberFilterRule(cChannelList ch) {
		nJoinHandler join = findJoinHandler(ch);
		if (join != null) addSubscriberFilterRule(join);
	}

	/**
	 * With durable name filtering on, the rule is appended to myFilter itself, or to a new filter
	 * if there is none. The join always receives f, which may be null when the option is off.
	 */
	private void addSubscriberFilterRule(nJoinHandler join) {
		fFilter f = myFilter;
		if (cDurableConfig.durableNameFiltering && !isDurableNameRulePresent(f)) {
			if (f == null) {
				f = new fFilter();
			}
			f.addRule(mySubscriberFilterRule);
		}
		join.setFilter(f);
	}

	/**
	 * Returns null while the ID is -1 or no join's destination matches it.
	 */
	private nJoinHandler findJoinHandler(cChannelList ch) {
		nJoinHandler join = null;
		if (mySharedQueueID != -1) {
			for (nJoinHandler h : ch.getJoins()) {
				if (h.getDestination().getUniqueId() == mySharedQueueID) {
					join = h;
					break;
				}
			}
		}
		return join;
	}

	/**
	 * A null filter has no rules, so it reports the rule as absent.
	 */
	private boolean isDurableNameRulePresent(fFilter f) {
		if (f != null) {
			for (fRuleOperation r : f.getRules()) {
				if (mySubscriberFilterRule.equals(r.getRule())) return true;
			}
		}
		return false;
	}

	/**
	 * Inverse of updateFilterOnJoin: copies the selector and filter from the join to the shared
	 * queue back into this durable. Errors are only logged.
	 */
	public void loadFilterFromJoin(cChannelList ch) {
		try {
			if (mySharedQueueID != -1) {
				for (nJoinHandler h : ch.getJoins()) {
					if (h.getDestination().getUniqueId() == mySharedQueueID) {
						mySelector = h.getSelector();
						myFilter = h.getFilter();
						break;
					}
				}
			}
		} catch (Exception ex) {
			nDurableConstants.log(fLogLevel.ERROR,"SharedDurableQueued>  ["+myName+"] - (Exception) Could not get filter from join to '" +mySelector+ "' - " + ex.getMessage());
		}
	}

	/**
	 * The anonymous filter negates the match, so purgeEvents removes the events that myFilter
	 * rejects, across EIDs 0 to the queue's last EID. Both branches of isMatch return the same
	 * negation.
	 */
	private void purgeRedundantEvents() throws ParseException {
		if (myFilter != null) {
			// Purge events from the shared queue that no longer match the filter
			fFilter iggy = new fFilter() {
				@Override
				public boolean isMatch(Object o) {
					if (o instanceof nPublished) {
						nPublished p = (nPublished) o;
						if (p.getHeader() != null && p.getHeader().getMessageType() == 6 && cProtobufConfig.enabled) {
							return !super.isMatch(o);
						}
					}
					return !super.isMatch(o);
				}
			};
			iggy.addRule(myFilter);
			cChannelList chan = getSharedQueue();
			chan.purgeEvents(0, chan.getLastEID(), iggy);
		}
	}

	/**
	 * Appends getUniqueId() to the channel's shared-queue name; init uses the result to look up or
	 * create the queue.
	 */
	private String buildMySharedQueueName(String channelName) {
		return com.zalvavio.nirvana.server.nConstants.buildSharedQueueName(channelName) + getUniqueId();
	}
	
	/**
	 * Null-safe equality: two nulls are equal, and a null never equals a non-null.
	 */
	private boolean selectorsAreEqual(String one, String two) {
		if (one == null) {
			if (two == null) {
				return true;
			} 
			return false;
		} else {
			return one.equals(two);
		}
	}

}
