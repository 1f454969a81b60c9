/*
 * Keeps an admin-side model of one messaging realm server and the realms it can reach. A public
 * constructor calls create(), which runs connectToRealm: that opens an admin session, loads
 * configuration groups, registers root-mounted realms in the static registries, builds the tree of
 * channel and queue leaf nodes and child realm nodes, then starts the session listeners.
 * Statistics getters read fields kept elsewhere in the class. ACL and channel or queue changes
 * hold myNamespaceLock and wait on it for a bounded time, so namespace events from the server can
 * update the tree before the new or changed node is looked up. myRealmLists, myRealmString and
 * myUserConnectedRealmNodes are static and shared by every instance, so a node for a realm already
 * connected can be reused instead of created again. close() tears the node down, and repeated
 * calls do nothing.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.foundation.security.fPrincipal;
import com.zalvavio.nirvana.base.nException;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAlreadyExistsException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nJoinInformation;
import com.zalvavio.nirvana.client.nNameSpaceConflictException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nRealm;
import com.zalvavio.nirvana.client.nRealmAlreadyBoundException;
import com.zalvavio.nirvana.client.nRealmNotFoundException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.client.nUnknownRemoteRealmException;
import com.zalvavio.nirvana.nAdmin.events.ThreadPoolStatusEvent;
import com.zalvavio.nirvana.nAdmin.events.nClusterRequest;
import com.zalvavio.nirvana.nAdmin.nAdminSession;
import com.zalvavio.nirvana.nAdmin.nAdminSessionFactory;
import com.zalvavio.nirvana.nAdmin.nSecureChannel;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.datatype.DatatypeConfigurationException;

public class nRealmNode extends nContainer implements nRemovable {

	/**
	 * Milliseconds the realm ACL methods wait on myNamespaceLock after sending a request (10
	 * seconds); the wait ends sooner only if something notifies that lock.
	 */
	protected static final long myACLWaitDelay = 10000L;
	/**
	 * Shared by every instance and guarded by synchronizing on it; holds realm nodes whose realm
	 * has no mount point or is mounted at "/", and is searched either by node or by realm name.
	 */
	protected static final SortedVector myRealmLists = new SortedVector();
	/**
	 * Shared record of realms whose node creation has been scheduled; connectToRealm removes the
	 * name once the node registers, so a second discovery in the meantime goes to waitingOnRealms
	 * instead of starting another creation thread.
	 */
	protected static final SortedVector myRealmString = new SortedVector();
	/**
	 * Connection details keyed by connection id; getConnectionDetails reads it and cleanup clears
	 * it.
	 */
	protected Hashtable<String, nConnectionDetails> myConnections;
	protected nRealm myRealm;
	protected nAdminSession mySession;
	protected nACL myACLs;
	/**
	 * Index of channel and queue leaf nodes keyed by server unique id; it is final because
	 * countChannels and removeLocalGroupReferences also use it as a lock.
	 */
	protected final SortedVector myLeafNodeIndex;
	protected nInterfaceManager myInterfaceManager;
	protected nRemoteInterestManager myRemoteInterestManager;
	protected nZoneManager myZoneManager;
	/**
	 * Size of myRealmNodes plus one for this realm, recomputed by loadRealms and updateRealms.
	 */
	protected int myNoOfRealms;
	protected nSecureRealm myBaseRealm;
	protected nPkgListenerMapper myListener;
	private nPkgReconnectHandler myReconnectHandler;
	protected final Vector<nAuditListener> myAuditListeners;
	protected SortedVector myConfigObjects;
	protected String myUsername;
	private final String myPassword;
	/**
	 * Other realm nodes reachable from this one; isMemberOfRealmList scans it by name,
	 * case-insensitively.
	 */
	protected final SortedVector<nRealmNode> myRealmNodes;
	protected final SortedVector<nLinkNode> myLinkNodes;
	/**
	 * Shared map from realm name to every node that finished connectToRealm for that realm; close
	 * removes the node and drops the key once its set is empty.
	 */
	protected static final HashMap<String, HashSet> myUserConnectedRealmNodes = new HashMap<String, HashSet>();
	/**
	 * Starts true; set false when session init fails with a security error or configuration
	 * loading fails, after which connectToRealm returns at once without opening a session.
	 */
	private boolean isAuthorised = true;
	/**
	 * Set true when createNameSpace ends, even if loading failed, or when configuration loading
	 * fails; waitForNameSpace loops on it.
	 */
	private boolean isNamespaceComplete = false;
	private boolean isEmbedded = false;
	protected boolean isPausedPublishing = false;
	protected int myNoThreads;
	protected long myTotalSubscribed;
	protected long myTotalPublished;
	protected long myTotalConnection;
	protected long myCurrentConnections;
	protected long gc_count;
	protected long gc_time;
	protected double cpuUsage;
	protected long myTotalDirectMemory;
	protected long myFreeDirectMemory;
	protected long myUsedEventMemory;
	protected long myMaxCacheMemory;
	protected long physicalMemory;
	protected long myTotalMemory;
	protected long myFreeMemory;
	protected Date myStartTime;
	protected Date myServerTime;
	private final nPkgGetJoins getJoins;
	private final nPkgGetDurable getDurables;
	/**
	 * Monitor that waitForNameSpace waits on; this class never notifies it, so wake-ups come from
	 * other code or from the timeout.
	 */
	protected final Object myCompletedObject;
	protected nSessionAttributes myAttr;
	private nPkgLogListener myLogListener;
	private nPkgLogListener myAccessListener;
	private nPkgLogListener myErrorListener;
	private nPkgLogListener myPluginListener;
	private nPkgAuditListener myAuditListener;
	private nPkgConfigListener myCfgListener;
	private nPkgIncompleteJoinQueue incompleteJoins;
	/**
	 * Status update interval in milliseconds; starts at 1000 and is replaced by the
	 * StatusBroadcast entry of the "Global Values" group if that group exists.
	 */
	protected long updateInterval;
	/**
	 * Held by every ACL, channel and queue change; those methods wait on it for a bounded time
	 * after sending the server request.
	 */
	protected final Object myNamespaceLock;
	/**
	 * Serialises updateRealms so that adding and pruning realm and link nodes never overlap.
	 */
	protected final Object myUpdateRealmsLock;
	protected nClusterMemberConfiguration myClusterCfg;
	protected nClusterNode myClusterNode;
	protected ThreadPoolStatusEvent myThreadDetails;
	private final Vector<nPkgCloseListener> closeListeners;
	/**
	 * Static flag read only inside connectToRealm; when false, configuration groups and the
	 * configuration listener are not loaded and myConfigObjects stays null.
	 */
	private static boolean sMyEnableUpdates = true;
	/**
	 * Volatile so that the isClosed check in doClose sees a close made by another thread.
	 */
	protected volatile boolean isClosed;
	private nSecurityGroupManager securityGroupManager;
	/**
	 * Names of realms found while another node's creation for the same realm was pending;
	 * checkWaitingRealms moves them into myRealmNodes once their node is registered.
	 */
	private final ArrayList<String> waitingOnRealms;
	/**
	 * Serialises connectToRealm and doClose, so the session is never replaced while it is being
	 * torn down.
	 */
	private final Object sessionInitLck = new Object();

	/**
	 * Pending realm creation entries; synchronized because they are added during realm scans and
	 * removed by other threads, and doClose polls its size.
	 */
	private final List<nPkgThreadUpdate> realmCreationThreads = Collections
			.synchronizedList(new ArrayList<nPkgThreadUpdate>());

	/**
	 * Only nodes that connect after this call see the new value, because the flag is read during
	 * connectToRealm.
	 */
	public static void setAsyncUpdateFlag(boolean enableUpdates) {
		sMyEnableUpdates = enableUpdates;
	}

	public static boolean getAsyncUpdateFlag() {
		return sMyEnableUpdates;
	}

	/**
	 * Returns the same static flag as getAsyncUpdateFlag.
	 */
	public static boolean enabledUpdates() {
		return sMyEnableUpdates;
	}

	/**
	 * Connects with no user name or password by delegating down to the three-argument constructor,
	 * which opens the session.
	 */
	public nRealmNode(nSessionAttributes sAttrs) throws nBaseAdminException {
		this(sAttrs, (String) null);
	}

	public nRealmNode(nSessionAttributes sAttrs, String username) throws nBaseAdminException {
		this(sAttrs, username, null);
	}

	/**
	 * Unlike the package-level constructor this one connects at once through create(); a
	 * connection failure reaches the caller as nBaseAdminException.
	 */
	public nRealmNode(nSessionAttributes sAttrs, String username, String password) throws nBaseAdminException {
		this(sAttrs, null, username, password);
		create();
	}

	@Deprecated
	nRealmNode(nSessionAttributes sAttrs, nNode parent, String username, String password) {
		super();

		isClosed = false;
		myACLs = null;

		myLeafNodeIndex = new SortedVector();

		myUpdateRealmsLock = new Object();
		myNamespaceLock = new Object();
		myCompletedObject = new Object();

		myCfgListener = null;
		myAuditListeners = new Vector();
		myConnections = new Hashtable();
		myRealmNodes = new SortedVector<nRealmNode>();
		myLinkNodes = new SortedVector<nLinkNode>();
		myClusterNode = null;
		myStartTime = null;
		myServerTime = null;
		myThreadDetails = null;
		getJoins = new nPkgGetJoins();
		incompleteJoins = new nPkgIncompleteJoinQueue();
		getDurables = new nPkgGetDurable();
		myListener = null;
		myReconnectHandler = null;
		updateInterval = 1000;
		closeListeners = new Vector();
		myParent = parent;
		myAttr = sAttrs;
		myUsername = username;
		myPassword = password;
		waitingOnRealms = new ArrayList<String>();
	}

	/**
	 * Connects, then rereads the realm name and builds the security group manager; any exception
	 * from these two later steps is swallowed, leaving securityGroupManager null until
	 * getSecurityGroupManager creates it.
	 */
	private void create() throws nBaseAdminException {
		connectToRealm();
		try {
			myName = mySession.getServerRealmName();
			securityGroupManager = new nSecurityGroupManager(this);

		} catch (Exception e) {

		}
	}

	/**
	 * Any failure inside doClose is only logged; removeUserNode runs in every case, so the shared
	 * user map never keeps a closed node.
	 */
	public void close() {

		try {
			doClose();
		} catch (Throwable e) {
			nConstants.logger.info("Realm close failed - " + e);
		}
		removeUserNode(this);
	}

	/**
	 * isClosed makes a second call a no-op. Teardown order: close the session, close child realm
	 * nodes, remove and close link nodes, notify close listeners, wait for pending realm creation,
	 * unregister from the shared registries and the cluster, then clear local state.
	 */
	private void doClose() {
		if (isClosed)
			return;
		isClosed = true;
		synchronized (sessionInitLck) {
			try {
				if (mySession != null) {
					if (mySession.isConnected()) {
						try {
							// A final getServerStats call on a connected session before it is
							// closed; a client error here is ignored so the close continues.
							mySession.getServerStats();
						} catch (nBaseClientException e) {
						}
					}

					nAdminSessionFactory.close(mySession);
				}
			} catch (Exception e) {
				nConstants.logger.info("Realm close failed - " + e);
			}
			// Child realm nodes anywhere in the tree are closed recursively before this node's own
			// link nodes are detached.
			closeRemoteSessions(getNodes());
			while (myLinkNodes.size() != 0) {
				// Each link node leaves both myLinkNodes and myNodes before it is closed, so the
				// loop ends when the list is empty.
				nLinkNode tempNode = (nLinkNode) myLinkNodes.remove(0);

				myNodes.remove(tempNode);
				tempNode.close();
			}

			// Listeners are copied first, so a listener that unregisters itself from closed() does
			// not disturb the loop.
			ArrayList<nPkgCloseListener> list = new ArrayList<nPkgCloseListener>();
			list.addAll(closeListeners);
			for (nPkgCloseListener listener : list) {
				listener.closed(this);
			}

			// Waits up to ten one-second sleeps, about 10 seconds, for pending realm creation
			// entries to drain; interruption only shortens one sleep.
			for (int k = 0; realmCreationThreads.size() > 0 && k < 10; k++) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}

			closeListeners.removeAllElements();

			myLinkNodes.removeAllElements();
			synchronized (myRealmLists) {
				// The shared entry is removed only if it is this very instance; another live node
				// registered under the same realm name is left in place.
				nRealmNode narrowRealm = ((nRealmNode) myRealmLists.get(this));
				if (narrowRealm == this) {
					myRealmLists.remove(this);
					if (myRealm != null) {
						// Uses the realm object's name when known, otherwise the node name, to
						// clear the pending-creation record.
						myRealmString.remove(myRealm.getName());
					} else {
						myRealmString.remove(getName());
					}
				}
			}
			if (myClusterNode != null) {
				try {
					myClusterNode.delNode(this);
				} catch (nBaseAdminException e) {
				}
			}
			// The session field is cleared only after the cluster has dropped this node.
			mySession = null;
			if (myClusterCfg != null) {
				// The field is cleared before tCfg.close(), so code reached from close sees no
				// configuration.
				nClusterMemberConfiguration tCfg = myClusterCfg;
				myClusterCfg = null;
				tCfg.close();
			}
			if (myConfigObjects != null)
				myConfigObjects.removeAllElements();
			cleanup();
			myParent = null;
		}
	}

	/**
	 * Drops references to managers, realm objects and indexes and closes the join and durable
	 * fetchers; myNodes itself is not cleared here.
	 */
	private void cleanup() {
		myLeafNodeIndex.removeAllElements();
		myAuditListeners.removeAllElements();
		myClusterNode = null;
		myConnections.clear();
		myRealmNodes.removeAllElements();
		myRealm = null;
		myBaseRealm = null;
		closeListeners.removeAllElements();
		myInterfaceManager = null;
		myRemoteInterestManager = null;
		myZoneManager = null;
		myClusterCfg = null;
		if (incompleteJoins != null)
			incompleteJoins = null;
		getJoins.close();
		getDurables.close();
	}

	/**
	 * A listener already present is not added twice.
	 */
	protected void addCloseListener(nPkgCloseListener listener) {
		if (!closeListeners.contains(listener))
			closeListeners.add(listener);
	}

	/**
	 * A listener that is also a pending realm creation entry leaves that list too, which lets the
	 * wait loop in doClose finish sooner.
	 */
	protected void delCloseListener(nPkgCloseListener listener) {
		closeListeners.remove(listener);
		realmCreationThreads.remove(listener);
	}

	/**
	 * Returns null for an unknown id.
	 */
	public nConnectionDetails getConnectionDetails(String connectionId) {
		return (nConnectionDetails) myConnections.get(connectionId);
	}

	public long getFreeMemory() {
		return myFreeMemory;
	}

	public long getFreeDirectMemory() {
		return myFreeDirectMemory;
	}

	public long getTotalDirectMemory() {
		return myTotalDirectMemory;
	}

	public long getUsedEventMemory() {
		return myUsedEventMemory;
	}

	public long getMaxHeapMemory() {
		return myMaxCacheMemory;
	}

	public long getPhysicalMemory() {
		return physicalMemory;
	}

	/**
	 * Used event memory as a percentage of the maximum; 0.0 while the maximum is zero. Example:
	 * 256 used of 1024 gives 25.0.
	 */
	public double getHeapPercentage() {
		double per = 0.0D;
		if (myMaxCacheMemory != 0L)
			per = (double) myUsedEventMemory / myMaxCacheMemory * 100.0D;
		return per;
	}

	public int getNoOfChannels() {
		return countChannels(false);
	}

	public int getNoOfQueues() {
		return countChannels(true);
	}

	/**
	 * Counts index entries under the index lock; with reportQueues true it counts entries that are
	 * not channels. Example: 3 channels and 2 queues give 3 for false and 2 for true.
	 */
	private int countChannels(boolean reportQueues) {
		int count = 0;
		synchronized (myLeafNodeIndex) {
			int size = myLeafNodeIndex.size();
			for (int i = 0; i < size; i++) {
				nPkgLeafNodeIndex entry = (nPkgLeafNodeIndex) myLeafNodeIndex.elementAt(i);
				if (reportQueues) {
					if (!entry.myNode.isChannel())
						count++;
				} else if (entry.myNode.isChannel())
					count++;
			}
		}

		return count;
	}

	/**
	 * Counts the configuration groups loaded at connect time.
	 */
	public int getConfigGroupsLength() {
		return myConfigObjects.size();
	}

	public long getNoOfThreads() {
		return myNoThreads;
	}

	/**
	 * Builds a new nThreadPool for each status in the latest thread status event; the vector is
	 * empty until such an event has been stored.
	 */
	public Vector<nThreadPool> getThreadPoolDetails() {
		Vector vec = new Vector();
		if (myThreadDetails != null) {
			Iterator i = myThreadDetails.getThreadPoolStatuses();
			while (i.hasNext()) {
				ThreadPoolStatusEvent.ThreadPoolStatus stats = (ThreadPoolStatusEvent.ThreadPoolStatus) i.next();
				nThreadPool aPool = new nThreadPool(stats.getName(), stats.getSize(), stats.getIdleThreadCount(),
						stats.getQueuedTasks(), stats.getTotalAddedTasks());
				vec.add(aPool);
			}
		}
		return vec;
	}

	/**
	 * This and the following thread and buffer getters return zero until a thread status event has
	 * been stored in myThreadDetails.
	 */
	public long getInternalSchedulerSize() {
		if (myThreadDetails != null) {
			return myThreadDetails.getScheduledTasks();
		}
		return 0L;
	}

	public long getFanoutBacklog() {
		if (myThreadDetails != null) {
			return myThreadDetails.getQueuedFanoutTasks();
		}
		return 0L;
	}

	public long getReUsedThreads() {
		if (myThreadDetails != null) {
			return myThreadDetails.getReusedThreads();
		}
		return 0L;
	}

	public long getVendedThreads() {
		if (myThreadDetails != null) {
			return myThreadDetails.getVendedThreads();
		}
		return 0L;
	}

	public int getQueuedThreads() {
		if (myThreadDetails != null) {
			return myThreadDetails.getQueuedThreads();
		}
		return 0;
	}

	public long getBuffersCreated() {
		if (myThreadDetails != null) {
			return myThreadDetails.getBuffersCreated();
		}
		return 0L;
	}

	/**
	 * True once processCluster or setCluster has stored a cluster node.
	 */
	public boolean isClustered() {
		return myClusterNode != null;
	}

	public long getBuffersReused() {
		if (myThreadDetails != null) {
			return myThreadDetails.getBuffersReused();
		}
		return 0L;
	}

	public Date getStartTime() {
		return myStartTime;
	}

	public Date getServerTime() {
		return myServerTime;
	}

	public long getTotalConnections() {
		return myTotalConnection;
	}

	public long getTotalMemory() {
		return myTotalMemory;
	}

	public long getTotalGCCount() {
		return gc_count;
	}

	public double getCPUUsage() {
		return cpuUsage;
	}

	public long getTotalGCTime() {
		return gc_time;
	}

	public long getTotalPublished() {
		return myTotalPublished;
	}

	public long getTotalSubscribed() {
		return myTotalSubscribed;
	}

	public boolean isServerPausedPublishing() {
		return isPausedPublishing;
	}

	public boolean isAnEmbeddedServer() {
		return isEmbedded;
	}

	/**
	 * Converts every entry, sends them in one request, then waits up to myACLWaitDelay on
	 * myNamespaceLock; any Throwable, interruption included, is wrapped in nBaseAdminException.
	 */
	public void addRealmACLEntries(nACL acl)
			throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException {
		try {
			synchronized (myNamespaceLock) {
				fAclEntry[] b = new fAclEntry[acl.size()];
				for (int i = 0; i < b.length; i++) {
					b[i] = convertTofAclList(acl.get(i));
				}

				mySession.addRealmACL(b);
				myNamespaceLock.wait(myACLWaitDelay);
			}
		} catch (Throwable e) {
			throw new nBaseAdminException("Failed to perform the ACL request", e);
		}
	}

	public void addACLEntry(nACLEntry e)
			throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException {
		addACLEntry(true, e, false, false);
	}

	public void removeACLEntry(nACLEntry e)
			throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException {
		removeACLEntry(true, e, false, false);
	}

	public void modACLEntry(nACLEntry e) throws nBaseAdminException {
		modACLEntry(true, e, false, false);
	}

	/**
	 * Same pattern as addRealmACLEntries but sends the entries through delRealmACL.
	 */
	public void removeRealmACLEntries(nACL aclList)
			throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException {
		try {
			synchronized (myNamespaceLock) {
				fAclEntry[] b = new fAclEntry[aclList.size()];
				for (int i = 0; i < b.length; i++) {
					b[i] = convertTofAclList(aclList.get(i));
				}

				mySession.delRealmACL(b);
				myNamespaceLock.wait(myACLWaitDelay);
			}
		} catch (Throwable e) {
			throw new nBaseAdminException("Failed to perform the ACL request", e);
		}
	}

	/**
	 * Sends the converted entries through the same addRealmACL request that addRealmACLEntries
	 * uses, then waits the same bounded time.
	 */
	public void modRealmACLEntries(nACL aclList)
			throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException {
		try {
			synchronized (myNamespaceLock) {
				fAclEntry[] b = new fAclEntry[aclList.size()];
				for (int i = 0; i < b.length; i++) {
					b[i] = convertTofAclList(aclList.get(i));
				}

				mySession.addRealmACL(b);
				myNamespaceLock.wait(myACLWaitDelay);
			}
		} catch (Throwable e) {
			throw new nBaseAdminException("Failed to perform the ACL request", e);
		}
	}

	/**
	 * The lock is taken on the current myACLs, so it must already be loaded, for example by
	 * getACLs. Passing a different list swaps it in and marks it changed.
	 */
	public void setACLs(nACL aclList)
			throws nInsufficientPrivilegesException, nBaseAdminException {
		synchronized (myACLs) {
			if (myACLs != aclList) {
				myACLs = aclList;
				myACLs.hasChanged = true;
			}

			// Only when the shape changed is the base realm ACL cleared, refilled from myACLs and
			// sent whole; the change flags are reset only after the server accepts it.
			if (myACLs.changedShape()) {
				try {
					myBaseRealm.clear();
					convertTofAclList(myACLs, myBaseRealm.getACL());
				} catch (Throwable e) {
					throw new nBaseAdminException("Failed to convert ACL request", e);
				}
				try {
					mySession.setRealmACL(myBaseRealm);
					myACLs.resetChange();
				} catch (Exception e) {
					String msg = e.getMessage();
					// A failure whose message contains "SECURITY" becomes
					// nInsufficientPrivilegesException; any other failure becomes
					// nBaseAdminException.
					if ((msg != null) && (msg.contains("SECURITY")))
						throw new nInsufficientPrivilegesException("Realm:" + getName() + " Exception : " + e);
					throw new nBaseAdminException("Realm:" + getName() + " Exception", e);
				}
			}
		}
	}

	/**
	 * Returns null when configuration groups were not loaded, which happens when async updates
	 * were disabled at connect time.
	 */
	public nConfigGroup findConfigGroup(String name) {
		if (myConfigObjects != null) {
			return (nConfigGroup) myConfigObjects.get(name);
		}
		return null;
	}

	public nNode findNode(String name) throws nAdminIllegalArgumentException {
		return findNode(name, false);
	}

	/**
	 * With waitForNode set, retries the lookup after each wait of up to 100 ms, at most 50 times,
	 * so about 5 seconds; interruption ends the retries and returns what was found, possibly null.
	 */
	public nNode findNode(String name, boolean waitForNode) throws nAdminIllegalArgumentException {
		nNode node = super.findNode(name);
		if ((node == null) && (waitForNode))
			synchronized (myNamespaceLock) {
				int t = 0;
				try {
					while ((node == null) && (t < 50)) {
						myNamespaceLock.wait(100L);

						node = super.findNode(name);
						t++;
					}
				} catch (InterruptedException e) {
				}
			}

		return node;
	}

	public Enumeration<SortedObject> getConfigGroups() {
		return myConfigObjects.elements();
	}

	public nConfigGroup getConfigGroup(String name) {
		return (nConfigGroup) myConfigObjects.get(name);
	}

	/**
	 * A read-only group is rejected before anything is sent; otherwise its base object is sent
	 * alone, and client and security failures become nConfigurationException.
	 */
	public void commitConfig(nConfigGroup group) throws nConfigurationException {
		Vector config = new Vector();
		if (group.isReadOnly())
			throw new nConfigurationException("Config group is read only " + group.getName());
		config.addElement(group.getBaseConfigObject());
		try {
			mySession.setConfiguration(config);
		} catch (nSecurityException e) {
			throw new nConfigurationException(e.toString());
		} catch (nException e) {
			throw new nConfigurationException(e.toString());
		}
	}

	/**
	 * Creates the channel on the server, waits up to the client EVENTWAIT time for the namespace
	 * event, then registerChannel returns the indexed node or builds one; registration failures
	 * are logged and null is returned.
	 */
	public nLeafNode createChannel(nChannelAttributes cAttrs) throws nUnknownRemoteRealmException, nSecurityException,
			nChannelAlreadyExistsException, nSessionPausedException, nSessionNotConnectedException,
			nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException {
		nLeafNode node = null;
		synchronized (myNamespaceLock) {
			nChannel channel = mySession.createChannel(cAttrs);
			try {
				myNamespaceLock.wait(com.zalvavio.nirvana.client.nConstants.getEVENTWAIT());
			} catch (InterruptedException e) {
			}
			try {
				node = registerChannel(this, channel);
			} catch (nBaseAdminException e) {
				nConstants.logger.fatal(e);
			} catch (nBaseClientException e) {
				nConstants.logger.fatal(e);
			}
		}
		return node;
	}

	/**
	 * The dead-event handler is set on the attributes before the create request, so the server
	 * receives it with the channel.
	 */
	public nLeafNode createChannel(nChannelAttributes cAttrs, nLeafNode dead)
			throws nUnknownRemoteRealmException, nSecurityException, nChannelAlreadyExistsException,
			nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException,
			nRequestTimedOutException, nIllegalArgumentException {
		nLeafNode node = null;
		synchronized (myNamespaceLock) {
			if (dead != null) {
				cAttrs.setDeadEventHandler(dead.getBase());
			}
			nChannel channel = mySession.createChannel(cAttrs);
			try {
				myNamespaceLock.wait(com.zalvavio.nirvana.client.nConstants.getEVENTWAIT());
				node = registerChannel(this, channel);
			} catch (Exception e) {
				nConstants.logger.fatal(e);
			}
		}
		return node;
	}

	/**
	 * Creates with a caller-chosen unique id; any failure during the wait or registration is
	 * logged and null is returned.
	 */
	public nLeafNode createChannel(nChannelAttributes cAttrs, long uniqueid)
			throws nUnknownRemoteRealmException, nSecurityException, nChannelAlreadyExistsException,
			nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException,
			nRequestTimedOutException, nIllegalArgumentException {
		nLeafNode node = null;
		synchronized (myNamespaceLock) {
			nChannel channel = mySession.createChannel(cAttrs, uniqueid);
			try {
				myNamespaceLock.wait(com.zalvavio.nirvana.client.nConstants.getEVENTWAIT());
				node = registerChannel(this, channel);
			} catch (Exception e) {
				nConstants.logger.error(e);
			}
		}
		return node;
	}

	public nLeafNode createChannel(nChannelAttributes cAttrs, long uniqueid, nLeafNode dead)
			throws nUnknownRemoteRealmException, nSecurityException, nChannelAlreadyExistsException,
			nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException,
			nRequestTimedOutException, nIllegalArgumentException {
		nLeafNode node = null;
		synchronized (myNamespaceLock) {
			if (dead != null) {
				cAttrs.setDeadEventHandler(dead.getBase());
			}
			nChannel channel = mySession.createChannel(cAttrs, uniqueid);
			try {
				myNamespaceLock.wait(com.zalvavio.nirvana.client.nConstants.getEVENTWAIT());
				node = registerChannel(this, channel);
			} catch (Exception e) {
				nConstants.logger.error(e);
			}
		}
		return node;
	}

	/**
	 * The ACL is applied after registration; if applying it fails the failure is logged and the
	 * registered node is still returned.
	 */
	public nLeafNode createChannel(nChannelAttributes cAttrs, long uniqueid, nACL acl)
			throws nUnknownRemoteRealmException, nSessionPausedException, nSecurityException,
			nChannelAlreadyExistsException, nSessionNotConnectedException, nUnexpectedResponseException,
			nRequestTimedOutException, nIllegalArgumentException {
		nLeafNode node = null;
		synchronized (myNamespaceLock) {
			nChannel channel = mySession.createChannel(cAttrs, uniqueid);
			try {
				myNamespaceLock.wait(com.zalvavio.nirvana.client.nConstants.getEVENTWAIT());

				node = registerChannel(this, channel);
				if (acl != null)
					node.setACLs(acl);
			} catch (Exception e) {
				nConstants.logger.error(e);
			}
		}
		return node;
	}

	public nLeafNode createChannel(nChannelAttributes cAttrs, long uniqueid, nACL acl,
			nLeafNode dead)
			throws nUnknownRemoteRealmException, nSessionPausedException, nSecurityException,
			nChannelAlreadyExistsException, nSessionNotConnectedException, nUnexpectedResponseException,
			nRequestTimedOutException, nIllegalArgumentException {
		nLeafNode node = null;
		synchronized (myNamespaceLock) {
			if (dead != null) {
				cAttrs.setDeadEventHandler(dead.getBase());
			}
			nChannel channel = mySession.createChannel(cAttrs, uniqueid);
			try {
				myNamespaceLock.wait(com.zalvavio.nirvana.client.nConstants.getEVENTWAIT());

				node = registerChannel(this, channel);
				if (acl != null)
					node.setACLs(acl);
			} catch (Exception e) {
				nConstants.logger.error(e);
			}
		}
		return node;
	}

	/**
	 * After registration the client queue is attached as the node's base object, so later calls on
	 * the node use this queue.
	 */
	public nLeafNode createQueue(nChannelAttributes cAttrs) throws nUnknownRemoteRealmException, nSecurityException,
			nChannelAlreadyExistsException, nSessionPausedException, nSessionNotConnectedException,
			nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException {
		nLeafNode node = null;
		synchronized (myNamespaceLock) {
			nQueue channel = mySession.createQueue(cAttrs);
			try {
				myNamespaceLock.wait(com.zalvavio.nirvana.client.nConstants.getEVENTWAIT());
				node = registerQueue(this, channel);
				node.setBase(channel);
			} catch (Exception e) {
				nConstants.logger.error(e);
			}
		}
		return node;
	}

	public nLeafNode createQueue(nChannelAttributes cAttrs, nACL acl)
			throws nUnknownRemoteRealmException, nSecurityException, nChannelAlreadyExistsException,
			nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException,
			nRequestTimedOutException, nIllegalArgumentException {
		nLeafNode node = null;
		synchronized (myNamespaceLock) {
			nQueue channel = mySession.createQueue(cAttrs);
			try {
				myNamespaceLock.wait(com.zalvavio.nirvana.client.nConstants.getEVENTWAIT());
				node = registerQueue(this, channel);
				if (acl != null)
					node.setACLs(acl);
				node.setBase(channel);
			} catch (Exception e) {
				nConstants.logger.error(e);
			}
		}
		return node;
	}

	/**
	 * Order matters: check the node is indexed, delete outbound joins, delete inbound joins at
	 * their source channels, delete the channel or queue, then wait for the namespace event.
	 */
	public void delLeafNode(nLeafNode node)
			throws nUnknownRemoteRealmException, nSecurityException, nChannelNotFoundException,
			nSessionNotConnectedException, nUnexpectedResponseException, nSessionPausedException,
			nRequestTimedOutException, nIllegalArgumentException {
		if (node == null) {
			throw new nIllegalArgumentException(
					"Non-existing node can not be deleted. Provide a valid non null nLeafNode instance.");
		}
		synchronized (myNamespaceLock) {
			// Only nodes present in this realm's index are accepted; a node from another realm
			// fails here.
			boolean foundInIndex = ((nPkgLeafNodeIndex) myLeafNodeIndex.get(node.getAttributes().getUniqueId())) != null;
			if (!foundInIndex) {
				throw new nIllegalArgumentException("The node specified is unknown");
			}
			Enumeration joins = node.getOutboundJoins();
			while (joins.hasMoreElements()) {
				nJoinDetails det = (nJoinDetails) joins.nextElement();
				nLeafNode rnode = det.getRemoteNode();
				// Outbound joins are deleted through this node's own base channel, choosing the
				// channel or queue overload by the remote node's kind; a missing remote realm is
				// ignored.
				nTopicNode tn = (nTopicNode) node;
				try {
					if (rnode.isChannel()) {
						((nChannel) tn.getBase()).deleteJoin((nChannel) rnode.getBase());
					} else
						((nChannel) tn.getBase()).deleteJoin((nQueue) rnode.getBase());
				} catch (nRealmNotFoundException e) {
				}
			}
			joins = node.getInboundJoins();
			while (joins.hasMoreElements()) {
				nJoinDetails det = (nJoinDetails) joins.nextElement();
				// Inbound joins are deleted at the source channel found by realm and channel name;
				// if either cannot be found nothing is sent for that join.
				nRealmNode remoteRealm = findRealm(det.getRealmName());
				nLeafNode remoteChannel = null;

				try {
					if (remoteRealm != null) {
						remoteChannel = (nLeafNode) remoteRealm.findNode(det.getFullChannelName());
					}
				} catch (nAdminIllegalArgumentException e) {
					throw new nIllegalArgumentException("Found join details which has an nLeafNode instance with a null name!");
				}

				try {
					if (remoteChannel != null) {
						if (node.isQueue()) {
							((nChannel) remoteChannel.getBase()).deleteJoin((nQueue) node.getBase());
						} else
							((nChannel) remoteChannel.getBase()).deleteJoin((nChannel) node.getBase());
					}
				} catch (nRealmNotFoundException | nSessionNotConnectedException e) {
				}
			}
			if (node.isChannel()) {
				mySession.deleteChannel(node.getAttributes());
			} else if (node.isQueue()) {
				mySession.deleteQueue(node.getAttributes());
			}
			try {
				myNamespaceLock.wait(com.zalvavio.nirvana.client.nConstants.getEVENTWAIT());
			} catch (InterruptedException e) {
			}
			// The node is also dropped as a close listener once its server object is deleted.
			closeListeners.remove(node);
		}
	}

	public nLeafNode createQueue(nChannelAttributes cAttrs, nLeafNode dead)
			throws nUnknownRemoteRealmException, nSecurityException, nChannelAlreadyExistsException,
			nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException,
			nRequestTimedOutException, nIllegalArgumentException {
		nLeafNode node = null;
		synchronized (myNamespaceLock) {
			// A dead-event handler is set only when dead is a channel or a queue.
			if ((dead != null) && (dead.isChannel()))
				cAttrs.setDeadEventHandler(dead.getBase());
			else if ((dead != null) && (dead.isQueue())) {
				cAttrs.setDeadEventHandler(dead.getBase());
			}
			nQueue channel = mySession.createQueue(cAttrs);
			try {
				myNamespaceLock.wait(com.zalvavio.nirvana.client.nConstants.getEVENTWAIT());
				node = registerQueue(this, channel);
				node.setBase(channel);
			} catch (Exception e) {
				nConstants.logger.error(e);
			}
		}
		return node;
	}

	public nLeafNode createQueue(nChannelAttributes cAttrs, nACL acl, nLeafNode dead)
			throws nUnknownRemoteRealmException, nSecurityException, nChannelAlreadyExistsException,
			nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException,
			nRequestTimedOutException, nIllegalArgumentException {
		nLeafNode node = null;
		synchronized (myNamespaceLock) {
			if ((dead != null) && (dead.isChannel()))
				cAttrs.setDeadEventHandler(dead.getBase());
			else if ((dead != null) && (dead.isQueue())) {
				cAttrs.setDeadEventHandler(dead.getBase());
			}
			nQueue channel = mySession.createQueue(cAttrs);
			try {
				myNamespaceLock.wait(com.zalvavio.nirvana.client.nConstants.getEVENTWAIT());
				node = registerQueue(this, channel);
				if (acl != null)
					node.setACLs(acl);
				node.setBase(channel);
			} catch (Exception e) {
				nConstants.logger.error(e);
			}
		}
		return node;
	}

	/**
	 * Converts the base realm ACL on first call and caches it; before the namespace has loaded the
	 * base realm is null and the call throws.
	 */
	public nACL getACLs() throws nBaseAdminException {
		synchronized (this) {
			if (myACLs == null) {
				if (myBaseRealm == null) {
					throw new nAdminIllegalStateException(
							"Admin node object is not initialised. Can't getACLs: " + getName());
				}

				myACLs = convertToAdminAPI(myBaseRealm.getACL());
			}
		}
		return myACLs;
	}

	/**
	 * Returns null on a client error instead of throwing.
	 */
	public Collection<fAclGroup> getACLGroups() throws nBaseAdminException {
		synchronized (this) {
			try {
				if (mySession == null) {
					throw new nAdminIllegalStateException(
							"The session is not initialised. Can't getACLGroups: " + getName());
				}
				return (mySession.getSecurityGroups());
			} catch (nBaseClientException e) {
				return null;
			}
		}
	}

	/**
	 * One nPkgListenerMapper is registered with the session on the first add and fans events out
	 * to every listener added later; if session registration fails the mapper stays set but
	 * unregistered.
	 */
	public synchronized void addConnectionListener(nConnectionListener l) throws nBaseAdminException {
		if (myListener == null) {
			myListener = new nPkgListenerMapper(this);
			myListener.addListener(l);
			try {
				mySession.addConnectionListener(myListener);
			} catch (nBaseClientException e) {
				throw new nBaseAdminException("Unknown exception : adding connection listener to realm: " + getName(),
						e);
			}

		} else {
			myListener.addListener(l);
		}
	}

	/**
	 * Walks nested containers recursively and adds the listener to every leaf node found; the
	 * first failure stops the walk.
	 */
	public void addConnectionListenerToAllLeafNodes(nConnectionListener l) throws nBaseAdminException {
		addConnectionListenersToLeafNodes(getNodes(), l);
	}

	private void addConnectionListenersToLeafNodes(Enumeration en, nConnectionListener l) throws nBaseAdminException {
		while (en.hasMoreElements()) {
			Object nextElement = en.nextElement();
			if ((nextElement instanceof nLeafNode)) {
				try {
					((nLeafNode) nextElement).addListener(l);
				} catch (nBaseAdminException e) {
					throw new nBaseAdminException("Unknown exception : adding connection listener to leaf node: "
							+ getName(), e);
				}
			} else if ((nextElement instanceof nContainer)) {
				addConnectionListenersToLeafNodes(((nContainer) nextElement).getNodes(), l);
			}
		}
	}

	public boolean hasConnectionListener() {
		return myListener != null;
	}

	public void removeConnection(String connectionId) throws nBaseAdminException {
		removeConnection(connectionId, false);
	}

	/**
	 * Passes force through and false as the third argument; a failure that is already
	 * nBaseAdminException is rethrown as is, others are wrapped.
	 */
	public void removeConnection(String connectionId, boolean force) throws nBaseAdminException {
		try {
			mySession.disconnectConnection(connectionId, force, false);
		} catch (Exception e) {
			if ((e instanceof nBaseAdminException)) {
				throw ((nBaseAdminException) e);
			}
			throw new nBaseAdminException(e);
		}
	}

	/**
	 * The log, access, error and plugin listener adders share one pattern: a single adapter is
	 * registered with the session on the first add and collects later listeners.
	 */
	public synchronized void addLogListener(nLogListener l) {
		if (myLogListener == null) {
			myLogListener = new nPkgLogListener();
			myLogListener.addListener(l);
			mySession.addLogListener(myLogListener);
		} else {
			myLogListener.addListener(l);
		}
	}

	public synchronized void addPluginAccessListener(nLogListener l) {
		if (myAccessListener == null) {
			myAccessListener = new nPkgLogListener();
			myAccessListener.addListener(l);
			mySession.addAccessListener(myAccessListener);
		} else {
			myAccessListener.addListener(l);
		}
	}

	public synchronized void addPluginErrorListener(nLogListener l) {
		if (myErrorListener == null) {
			myErrorListener = new nPkgLogListener();
			myErrorListener.addListener(l);
			mySession.addErrorListener(myErrorListener);
		} else {
			myErrorListener.addListener(l);
		}
	}

	public synchronized void addPluginLogListener(nLogListener l) {
		if (myPluginListener == null) {
			myPluginListener = new nPkgLogListener();
			myPluginListener.addListener(l);
			mySession.addPluginListener(myPluginListener);
		} else {
			myPluginListener.addListener(l);
		}
	}

	/**
	 * Every listener is stored in myAuditListeners; the single nPkgAuditListener adapter is
	 * registered once, with flush false.
	 */
	public synchronized void addAuditListener(nAuditListener l) {
		myAuditListeners.addElement(l);
		if (myAuditListener == null) {
			myAuditListener = new nPkgAuditListener(this);
			mySession.addAuditListener(myAuditListener, false);
		}
	}

	/**
	 * With flush set, the adapter is registered again even if already registered, passing the
	 * flush flag to the session.
	 */
	public synchronized void addAuditListener(nAuditListener l, boolean flush) {
		myAuditListeners.addElement(l);
		if (myAuditListener == null) {
			myAuditListener = new nPkgAuditListener(this);
			mySession.addAuditListener(myAuditListener, flush);
		} else if (flush) {
			mySession.addAuditListener(myAuditListener, flush);
		}
	}

	public void rollAuditFile() throws nBaseAdminException {
		try {
			mySession.rollAuditLog();
		} catch (Exception e) {
			if ((e instanceof nBaseAdminException)) {
				throw ((nBaseAdminException) e);
			}
			throw new nBaseAdminException(e);
		}
	}

	/**
	 * The session listener is removed and the adapter dropped only when its last listener leaves;
	 * this variant also checks that the session is still set.
	 */
	public synchronized void delLogListener(nLogListener l) {
		myLogListener.delListener(l);

		if ((mySession != null) && (myLogListener.size() == 0)) {
			mySession.delLogListener();
			myLogListener = null;
		}
	}

	public synchronized void delPluginAccessListener(nLogListener l) {
		myAccessListener.delListener(l);

		if (myAccessListener.size() == 0) {
			mySession.delAccessListener();
			myAccessListener = null;
		}
	}

	public synchronized void delPluginErrorListener(nLogListener l) {
		myErrorListener.delListener(l);

		if (myErrorListener.size() == 0) {
			mySession.delErrorListener();
			myErrorListener = null;
		}
	}

	public synchronized void delPluginLogListener(nLogListener l) {
		myPluginListener.delListener(l);

		if (myPluginListener.size() == 0) {
			mySession.delPluginListener();
			myPluginListener = null;
		}
	}

	/**
	 * When the last audit listener leaves, the adapter is unregistered and cleared, so the next
	 * add registers a new one.
	 */
	public synchronized void delAuditListener(nAuditListener l) {
		myAuditListeners.removeElement(l);

		if (myAuditListeners.size() == 0) {
			mySession.delAuditListener(myAuditListener);
			myAuditListener = null;
		}
	}

	/**
	 * Client errors from unregistering are wrapped in nBaseAdminException.
	 */
	public synchronized void delConnectionListener(nConnectionListener l) throws nBaseAdminException {
		try {
			myListener.delListener(l);
			if (myListener.size() == 0) {
				mySession.delConnectionListener(myListener);
				myListener = null;
			}
		} catch (nBaseClientException e) {
			throw new nBaseAdminException(e);
		}
	}

	public boolean isNamespaceComplete() {
		return isNamespaceComplete;
	}

	public boolean isAuthorised() {
		return isAuthorised;
	}

	/**
	 * A timeout of -1 waits until the namespace is complete; any other value waits once for up to
	 * timeout ms and returns even if incomplete. A timeout of 0 waits for one notification with no
	 * time limit.
	 */
	public void waitForNameSpace(long timeout) throws Exception {
		synchronized (myCompletedObject) {
			while (!isNamespaceComplete()) {
				if (timeout != -1L) {
					myCompletedObject.wait(timeout);
					break;
				}
				myCompletedObject.wait();
			}
		}
	}

	public void waitForNameSpace() {
		try {
			waitForNameSpace(-1L);
		} catch (Exception e) {
		}
	}

	/**
	 * Recurses only into direct child realm nodes and stops at the first incomplete one.
	 */
	public boolean isEntireNamespaceComplete() {
		boolean complete = isNamespaceComplete();
		Enumeration en = getNodes();
		while ((complete) && (en.hasMoreElements())) {
			Object nextElement = en.nextElement();
			if ((nextElement instanceof nRealmNode)) {
				complete = ((nRealmNode) nextElement).isEntireNamespaceComplete();
			}
		}
		return complete;
	}

	/**
	 * Waits for this namespace, then each child realm's, each with the full timeout, then polls
	 * nPkgThreadUpdate.haveAllCompleted every 100 ms with the time left.
	 */
	public void waitForEntireNameSpace(long timeout) throws Exception {
		long start = System.currentTimeMillis();

		waitForNameSpace(timeout);
		scanChildren(getNodes(), timeout);
		long now = System.currentTimeMillis() - start;
		// Example: timeout 5000 with 1200 ms already spent leaves 3800, so at most 38 polls; -1
		// maps to Long.MAX_VALUE and the polling has no practical limit.
		long remainingTimeout = timeout == -1L ? 9223372036854775807L : timeout - now;

		// Returns without polling when the time already spent exceeds the timeout by more than 1
		// ms.
		if (remainingTimeout < -1L) {
			return;
		}

		while (!nPkgThreadUpdate.haveAllCompleted()) {
			if (remainingTimeout <= 0L) {
				break;
			}
			Thread.sleep(100L);
			remainingTimeout -= 100L;
		}
	}

	public void waitForEntireNameSpace() {
		try {
			waitForEntireNameSpace(-1L);
		} catch (Exception e) {
		}
	}

	/**
	 * Polls every 500 ms until every indexed leaf node has join information; once more than
	 * timeout ms have passed it throws. Example: timeout 2000 throws after roughly five checks.
	 */
	public void waitForJoinInformation(long timeout) throws Exception {
		long start = System.currentTimeMillis();
		boolean ok = false;
		while (!ok) {
			ok = nPkgGetJoins.nodesAllHaveJoinInformation(myLeafNodeIndex);
			if (!ok) {
				if (System.currentTimeMillis() - start > timeout) {
					throw new Exception("Timeout reached");
				}
				try {
					Thread.sleep(500L);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Long.MAX_VALUE means it never times out in practice; any exception is swallowed.
	 */
	public void waitForJoinInformation() {
		try {
			waitForJoinInformation(9223372036854775807L);
		} catch (Exception e) {
		}
	}

	/**
	 * Same polling as waitForJoinInformation, but checks durable information.
	 */
	public void waitForDurableInformation(long timeout) throws Exception {
		long start = System.currentTimeMillis();
		boolean ok = false;
		while (!ok) {
			ok = nPkgGetDurable.nodesAllHaveDurable(myLeafNodeIndex);
			if (!ok) {
				if (System.currentTimeMillis() - start > timeout) {
					throw new Exception("Timeout reached");
				}
				try {
					Thread.sleep(500L);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public void waitForDurableInformation() {
		try {
			waitForDurableInformation(9223372036854775807L);
		} catch (Exception e) {
		}
	}

	/**
	 * False after close, because the session field is null.
	 */
	public boolean isConnected() {
		return (mySession != null) && (mySession.isConnected());
	}

	/**
	 * Sends diagnostic request 10 and returns the server's string; null on a client error.
	 */
	public String requestThreadDump() {
		String data = null;

		try {
			data = mySession.diagnosticRequest(10);
		} catch (nBaseClientException e) {
			nConstants.logger.error("Error occurred while generating thread dump", e);
		}
		return data;
	}

	/**
	 * Diagnostic request 12 is sent and its result and errors ignored; rollLogFile does the same
	 * with 16.
	 */
	public void releaseCachedMemory() {
		try {
			mySession.diagnosticRequest(12);
		} catch (nBaseClientException e) {
		}
	}

	public void rollLogFile() {
		try {
			mySession.diagnosticRequest(16);
		} catch (nBaseClientException e) {
		}
	}

	/**
	 * Parses the reply of diagnostic request 11 as newline-ended lines of "name,count". Lines
	 * without a comma or with a non-integer count are skipped. Example: "poolA,4\npoolB,x\n"
	 * yields one entry, poolA with 4.
	 */
	public nThreadEntry[] getRealmScheduledThreadList() {
		Vector data = new Vector();
		try {
			String data2 = mySession.diagnosticRequest(11);
			while (data2.length() > 0) {
				int idx = data2.indexOf("\n");

				String val = data2.substring(0, idx);
				data2 = data2.substring(val.length() + 1);

				if (val.length() > 0) {
					int pos = val.indexOf(",");
					if (pos != -1) {
						nThreadEntry temp = null;
						try {
							temp = new nThreadEntry(val.substring(0, pos),
									Integer.parseInt(val.substring(pos + 1).trim()));
							data.add(temp);
						} catch (NumberFormatException e) {
						}
					}
				}
			}
		} catch (nBaseClientException e) {
		}

		// Copies into an array of the collected size; client errors leave it empty.
		nThreadEntry[] mData = new nThreadEntry[data.size()];
		for (int x = 0; x < data.size(); x++) {
			mData[x] = ((nThreadEntry) data.elementAt(x));
		}
		return mData;
	}

	/**
	 * A root node cannot be removed. With delChildren, each removable child is removed recursively
	 * first; then the parent realm's session deletes this realm, so the parent must be a realm
	 * node.
	 */
	public void remove(boolean delChildren) throws nUnsupportedRemoveException, nNodeException {
		if (myParent == null) {
			throw new nUnsupportedRemoveException(
					getName() + " cannot be removed, it is the namespace root");
		}

		if ((delChildren) && (myNodes.size() > 0)) {
			searchNodes(myNodes.elements());
		}
		nRealmNode parent = (nRealmNode) myParent;
		try {
			parent.getSession().deleteRealm(getRealm());
		} catch (nBaseClientException e) {
			throw new nNodeException(e.toString());
		}
	}

	/**
	 * The long counter is narrowed to int.
	 */
	public int getCurrentConnections() {
		return (int) myCurrentConnections;
	}

	public nInterfaceManager getInterfaceManager() {
		return myInterfaceManager;
	}

	public nMulticastManager getMulticastManager() {
		return myInterfaceManager.getMulticastManager();
	}

	public nRealm getRealm() {
		return myRealm;
	}

	/**
	 * Insertion sort by name into a new vector; each node goes before the first one with a greater
	 * name, and equal names keep their order. Example: C, A, B gives A, B, C.
	 */
	public Vector<nRealmNode> getRealmList() {
		Vector tempList = new Vector();
		for (int i = 0; i < myRealmNodes.size(); i++) {
			boolean done = false;
			nRealmNode me = (nRealmNode) myRealmNodes.elementAt(i);

			for (int j = 0; j < tempList.size(); j++) {
				if (((nRealmNode) tempList.elementAt(j))
						.getName().compareTo(me.getName()) > 0) {
					tempList.insertElementAt(me, j);
					done = true;
					break;
				}
			}
			if (!done) {
				tempList.addElement(me);
			}
		}
		return tempList;
	}

	public nSession getSession() {
		return mySession;
	}

	public long getUpdateInterval() {
		return updateInterval;
	}

	/**
	 * Returns null when no leaf node has that unique id.
	 */
	protected nLeafNode findNodeById(long id) {
		nPkgLeafNodeIndex pIdx = (nPkgLeafNodeIndex) myLeafNodeIndex.get(id);
		if (pIdx != null) {
			return pIdx.myNode;
		}
		return null;
	}

	private nAdminSession createSession() throws Exception {
		return nAdminSessionFactory.createAdmin(myAttr, myReconnectHandler, myUsername, myPassword);
	}

	/**
	 * Opens, or reopens, the admin session and builds the whole model under sessionInitLck. Every
	 * failure closes the listeners and the session before the exception leaves, except the early
	 * returns for an unauthorised node or a configuration failure.
	 */
	protected void connectToRealm() throws nBaseAdminException {
		synchronized (sessionInitLck) {
			nPkgStatusListener statusListener = null;
			nPkgAdminListener adminListener = null;
			try {
				// An existing session is closed first; if the factory rejects it, the field is
				// cleared.
				if (mySession != null) {
					try {
						nAdminSessionFactory.close(mySession);
					} catch (nIllegalArgumentException e) {
						mySession = null;
					}
				}

				// Once a security failure has marked the node unauthorised, later reconnects end
				// here without error.
				if (!isAuthorised) {
					return;
				}

				myReconnectHandler = new nPkgReconnectHandler(this);
				statusListener = new nPkgStatusListener(this);

				try {
					mySession = createSession();
				} catch (Exception e) {
					if ((e instanceof nBaseAdminException)) {
						throw ((nBaseAdminException) e);
					}
					throw new nBaseAdminException(e);
				}

				mySession.enableThreading(2);

				adminListener = new nPkgAdminListener(this);
				try {
					// A security failure marks the node unauthorised so later reconnects stop; any
					// other init failure leaves it authorised so a later call can retry.
					mySession.init(statusListener, adminListener);
				} catch (nSecurityException e) {
					myReconnectHandler.closed(this);
					adminListener.closed(this);
					statusListener.closed(this);
					isAuthorised = false;

					nSessionFactory.close(mySession);
					mySession = null;
					nAdminSecurityException nae = new nAdminSecurityException(e.toString());
					nae.initCause(e);
					throw nae;
				} catch (Throwable e) {
					myReconnectHandler.closed(this);
					adminListener.closed(this);
					statusListener.closed(this);
					nSessionFactory.close(mySession);
					mySession = null;
					throw new nBaseAdminException("Unable to establish RealmNode connection with " + myAttr, e);
				}

				String realmName = mySession.getServerRealmName();
				myName = realmName;
				// The realm object is fetched only once and kept across reconnects.
				if (myRealm == null) {
					myRealm = mySession.getRealm(realmName);
				}

				// An alias "name (host)" is set when no alias exists and the realm is known, or
				// when the alias equals the realm name; memory-mapped connections and failed
				// lookups leave it unchanged.
				if (((aliasName == null) && (myRealm != null))
						|| ((aliasName != null) && (aliasName.equalsIgnoreCase(myName)))) {
					try {
						String remoteConnection = mySession.getRemoteId();
						if (!isConnectionSHM(remoteConnection)) {
							String connectionHost = resolveHost(remoteConnection);
							if (connectionHost != null)
								aliasName = (myName + " (" + connectionHost + ")");
						}
					} catch (Exception e) {
						nConstants.logger.warn("Exception occurred during getting connection Details" + e);
					}
				}

				try {
					// A group that fails to build is skipped alone. In the EnvironmentConfig
					// group, the Embedded entry sets isEmbedded.
					if (sMyEnableUpdates) {
						myConfigObjects = new SortedVector();
						Vector configList = mySession.getConfiguration();
						for (int i = 0; i < configList.size(); i++) {
							try {
								nConfigGroup tempG = new nConfigGroup(
										(fConfigObject) configList.elementAt(i));
								if (tempG.getName().equalsIgnoreCase("EnvironmentConfig")) {
									nConfigEntry ent = tempG.find("Embedded");
									if (ent != null) {
										isEmbedded = Boolean.valueOf(ent.getValue());
									}
								}
								myConfigObjects.add(tempG);
							} catch (Exception e) {
							}
						}

						myCfgListener = new nPkgConfigListener(this);
						mySession.addConfigListener(myCfgListener);
					}

					// Root-mounted realms register in the shared registry; a closed node already
					// there is replaced. A new registration also clears the pending-creation name
					// and rechecks every registered node's waiting list.
					if ((myRealm.getMountPoint() == null) ||
							(myRealm.getMountPoint().equalsIgnoreCase("/"))) {
						synchronized (myRealmLists) {
							try {
								nRealmNode amINarrowRealm = (nRealmNode) myRealmLists.get(this);
								if (amINarrowRealm == null) {
									myRealmLists.add(this);
									myRealmString.remove(getName());
									updateWaitingRealms();
								} else if (amINarrowRealm.isClosed) {
									myRealmLists.remove(amINarrowRealm);
									myRealmLists.add(this);
								}
							} catch (Exception e) {
							}
						}
					}
				} catch (nSecurityException e) {
					myReconnectHandler.closed(this);
					adminListener.closed(this);
					statusListener.closed(this);
					throw e;
				} catch (Exception e) {
					nConstants.logger.fatal(e);
					myReconnectHandler.closed(this);
					adminListener.closed(this);
					statusListener.closed(this);
					isAuthorised = false;
					isNamespaceComplete = true;
					if (mySession.isConnected()) {
						nAdminSessionFactory.close(mySession);
						mySession = null;
					}
					triggerUpdates(this, false);
					return;
				}

				try {
					myInterfaceManager = new nInterfaceManager(this);
				} catch (Exception e) {
					nConstants.logger.fatal(e);
				}
				createNameSpace();

				// The StatusBroadcast entry sets updateInterval and observes configuration
				// changes; an unparsable value throws and the outer handler wraps it.
				nConfigGroup confGroup = findConfigGroup("Global Values");

				if (confGroup != null) {
					nConfigEntry ent = confGroup.find("StatusBroadcast");
					ent.addObserver(myCfgListener);
					updateInterval = Long.parseLong(ent.getValue());
				}
				try {
					// Cluster state is read only when clustering is enabled at runtime; a failure
					// is logged and the connection still completes.
					if (nRuntime.sEnableClustering) {
						processCluster();
					}
				} catch (Exception e) {
					if ((e instanceof RuntimeException)) {
						nConstants.logger.log(e);
					} else {
						nConstants.logger.info("Could not use process cluster:" + e);
					}

				}

				myRemoteInterestManager = new nRemoteInterestManager(this);
				myZoneManager = new nZoneManager(this);

				// The reconnect, admin and status listeners are started only at the end, after the
				// namespace, cluster data and managers are built.
				myReconnectHandler.start();
				adminListener.start();
				statusListener.start();
				triggerUpdates(this, false);
			} catch (Throwable e) {
				if (adminListener != null) {
					adminListener.closed(this);
				}
				if (statusListener != null) {
					statusListener.closed(this);
				}
				if (myReconnectHandler != null) {
					myReconnectHandler.closed(this);
				}
				if (mySession != null) {
					try {
						nAdminSessionFactory.close(mySession);
					} catch (nIllegalArgumentException f) {
						nConstants.logger.error(f);
					}
					mySession = null;
				}
				if ((e instanceof nSecurityException)) {
					throw new nAdminSecurityException(e);
				}
				if ((e instanceof nBaseAdminException)) {
					throw ((nBaseAdminException) e);
				}
				throw new nBaseAdminException(e);
			}

			// Reached only when the whole connect succeeds; both early returns skip this
			// registration.
			addUserNode(this);
		}
	}

	/**
	 * Called while holding myRealmLists, so every registered node rechecks its waiting list
	 * against a stable registry.
	 */
	private void updateWaitingRealms() {
		for (int i = 0; i < myRealmLists.size(); i++) {
			((nRealmNode) myRealmLists.elementAt(i)).checkWaitingRealms();
		}
	}

	/**
	 * When a waiting name is now registered, its node joins myRealmNodes once and the name is
	 * dropped; i-- keeps the index on the element that shifted down.
	 */
	private void checkWaitingRealms() {
		for (int i = 0; i < waitingOnRealms.size(); i++) {
			String name = (String) waitingOnRealms.get(i);
			if (myRealmLists.get(name) != null) {
				try {
					nRealmNode aRealmNode = (nRealmNode) myRealmLists
							.get(name);
					if (myRealmNodes.get(aRealmNode) == null) {
						myRealmNodes.add(aRealmNode);
					}
					waitingOnRealms.remove(i);
					i--;
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * A remote id naming the memory-map transport is treated as shared memory, and no host lookup
	 * is made for it.
	 */
	private boolean isConnectionSHM(String remoteConnection) {
		return remoteConnection.contains("NirvanaMemoryMap");
	}

	public nClusterNode getCluster() {
		return myClusterNode;
	}

	/**
	 * Finds the cluster by name or registers it from the request, adds this node, notifies
	 * observers, applies the status and builds the member configuration; returns false when the
	 * status names no cluster.
	 */
	protected boolean processCluster() throws nBaseClientException, nBaseAdminException {
		nClusterRequest request = mySession.getClusterStatus();
		String cluster = request.getClusterName();
		if (cluster != null) {
			nConstants.logger.info("Received cluster status from remote realm: " +
					mySession.getServerRealmName() + ", connection: " +
					mySession.getId() + ", status: " + request);

			myClusterNode = nClusterNode.find(cluster);
			if (myClusterNode == null) {
				nConstants.logger.info("Registering new cluster status for cluster: " +
						cluster);
				myClusterNode = nClusterNode.registerCluster(request);
			}
			myClusterNode.addNode(this);
			setHasChanged(true);
			notifyObservers(myClusterNode);
			myClusterNode.statusUpdate(request.getStatus());
			myClusterCfg = new nClusterMemberConfiguration(this, request.getStatus().canBeMaster());
			return true;
		}
		nConstants.logger.debug("The received cluster status event does not contain cluster name.");
		return false;
	}

	/**
	 * Observers receive the new cluster node, which may be null.
	 */
	protected void setCluster(nClusterNode cn) {
		myClusterNode = cn;
		triggerUpdates(myClusterNode, false);
	}

	/**
	 * The createACLEntry overloads all build realm-level entries from a principal name, security
	 * group or ACL group plus a rights bit set.
	 */
	protected nACLEntry createACLEntry(String principal, BitSet rights) throws nAdminIllegalArgumentException {
		return new nRealmACLEntry(principal, rights);
	}

	protected static nACLEntry createACLEntry(fPrincipal principal, BitSet rights) throws nAdminIllegalArgumentException {
		return new nRealmACLEntry(principal.getName(), rights);
	}

	protected static nACLEntry createACLEntryStatic(nSecurityGroup principal, BitSet rights) throws nAdminIllegalArgumentException {
		return new nRealmACLEntry(principal, rights);
	}

	protected nACLEntry createACLEntry(nSecurityGroup price, BitSet rights) throws nAdminIllegalArgumentException {
		return new nRealmACLEntry(price, rights);
	}

	protected nACLEntry createACLEntry(fAclGroup price, BitSet rights) throws nAdminIllegalArgumentException {
		return new nRealmACLEntry(price, rights);
	}

	public static nACL createACL() {
		return new nACL();
	}

	/**
	 * Errors whose message is "Elements not in order" or "Duplicates not allowed" become
	 * nNodeException; all others become nBaseAdminException.
	 */
	protected void delNode(nNode node) throws nBaseAdminException, nNodeException {
		try {
			myNodes.remove(node);
			triggerUpdates(node, true);
		} catch (Exception e) {
			String msg = e.getMessage();
			if ((msg != null) && (msg.equalsIgnoreCase("Elements not in order") ||
					msg.equalsIgnoreCase("Duplicates not allowed"))) {
				throw new nNodeException(node.getName() + " - " + e);
			}
			throw new nBaseAdminException("Unknown exception thrown constructing the realm: " + node.getName(), e);
		}
	}

	/**
	 * Marks the node changed and notifies observers with o, or with no argument when o is null;
	 * observer failures are logged, not thrown.
	 */
	protected void triggerUpdates(Object o, boolean duplicate) {
		setChanged();
		try {
			if (o != null)
				notifyObservers(o);
			else
				notifyObservers();
		} catch (Throwable e) {
			nConstants.logger.error(e);
		}
	}

	/**
	 * Does nothing after cleanup has cleared incompleteJoins.
	 */
	protected void addJoin(nJoinInformation join, nLeafNode leafNode) {
		if (incompleteJoins != null) {
			incompleteJoins.addJoin(join, leafNode);
		}
	}

	/**
	 * Queues join retrieval for every leaf node and durable retrieval only for channels;
	 * loadChannels runs both batches.
	 */
	protected void addGetJoin(nLeafNode leafNode) {
		getJoins.getJoins(leafNode);
		if (leafNode.isChannel()) {
			getDurables.getDurable((nTopicNode) leafNode);
		}
	}

	/**
	 * Compares names case-insensitively; returns this node on a match, otherwise searches the
	 * tree.
	 */
	protected nRealmNode findRealm(String realmName) {
		if (getName().equalsIgnoreCase(realmName)) {
			return this;
		}

		return scanForRealm(this, realmName);
	}

	/**
	 * Search order: the realm behind a link node, then children depth-first, then the nearest
	 * realm-node ancestor of this node, which may search upward again; null if nothing matches.
	 */
	private nRealmNode scanForRealm(nContainer node, String realmName) {
		if ((node instanceof nLinkNode)) {
			nRealmNode aNode = node.getRealmNode();
			if ((aNode != null)
					&& (aNode.myRealm != null) &&
					(aNode.myRealm.getName().equalsIgnoreCase(realmName))) {
				return aNode;
			}
		}

		for (int i = 0; i < node.myNodes.size(); i++) {
			if ((node.myNodes.elementAt(i) instanceof nRealmNode)) {
				nRealmNode aNode = (nRealmNode) node.myNodes.elementAt(i);

				if (aNode.myRealm.getName().equalsIgnoreCase(realmName)) {
					return aNode;
				}

				aNode = aNode.scanForRealm(aNode, realmName);
				if (aNode != null) {
					return aNode;
				}
			} else if ((node.myNodes
					.elementAt(i) instanceof nContainer)) {
				nRealmNode aNode = scanForRealm(
						(nContainer) node.myNodes.elementAt(i), realmName);
				if (aNode != null) {
					return aNode;
				}
			}
		}

		// The climb starts from this node's parent, not from the container being scanned.
		nContainer parent = (nContainer) getParent();
		if (parent != null) {
			while (!(parent instanceof nRealmNode))
				parent = (nContainer) parent.getParent();
		}
		if (parent != null) {
			nRealmNode aNode = ((nRealmNode) parent).findRealm(realmName);
			if (aNode != null) {
				return aNode;
			}
		}

		return null;
	}

	/**
	 * Load failures are only logged; the namespace is marked complete either way, so waiters are
	 * released.
	 */
	private void createNameSpace() {
		try {
			loadRealms();
			loadChannels();
		} catch (Exception e) {
			nConstants.logger.fatal(e);
		}
		isNamespaceComplete = true;
	}

	/**
	 * For each realm other than this one and not already linked: reorder its connections, then
	 * reuse a registered root-mounted node, schedule its creation once, or queue its name in
	 * waitingOnRealms. Non-root realms always get a creation entry.
	 */
	private void loadRealms() throws Exception {
		nSecureRealm aRealm = null;
		Vector realmList = mySession.getRealmStats();
		if (realmList == null) {
			return;
		}
		synchronized (myRealmLists) {
			for (int i = 0; i < realmList.size(); i++) {
				aRealm = (nSecureRealm) realmList.elementAt(i);
				if ((!aRealm.getName().equalsIgnoreCase(getName())) &&
						(!isMemberOfRealmList(aRealm.getName()))) {
					shuffleConnectionList(aRealm);
					if ((aRealm.getMountPoint() == null)
							|| (aRealm.getMountPoint().equalsIgnoreCase("/"))) {
						nRealmNode aNarrowRealm = nNodeUtilities.findRealmNode(aRealm.getName());
						if (aNarrowRealm == null) {
							synchronized (myRealmString) {
								if (myRealmString.get(aRealm) == null) {
									myRealmString.add(aRealm);
									realmCreationThreads.add(new nPkgThreadUpdate(this, aRealm,
											myUsername, myPassword));
								} else {
									waitingOnRealms.add(aRealm.getName());
								}
							}
						} else
							try {
								if (myRealmNodes.get(aNarrowRealm) == null) {
									myRealmNodes.add(aNarrowRealm);
								}
							} catch (Exception e) {
							}
					}
					else {
						realmCreationThreads.add(new nPkgThreadUpdate(this, aRealm, myUsername, myPassword));
					}
				}
			}
			// Counts linked realms plus this one.
			myNoOfRealms = (myRealmNodes.size() + 1);
		}
	}

	// Moves the realm connection whose port matches the current connection to the front of the list
	private void shuffleConnectionList(nSecureRealm aRealm) throws nSessionNotConnectedException {
		// The port is the text after the second colon of the remote id; for example
		// "proto:host:9000" gives 9000. Parse failures leave the connection list unchanged.
		String cId = mySession.getRemoteId();
		if (cId != null) {
			try {
				int port = Integer.parseInt(cId.substring(
						cId.indexOf(":", cId.indexOf(":") + 1) + 1));
				Vector connections = aRealm.getConnections();
				for (int i = 0; i < connections.size(); i++) {
					fConnectionDetails connection = (fConnectionDetails) connections.elementAt(i);
					// A matching connection that is already first stays where it is.
					if ((connection.getPort() == port) && (i != 0)) {
						connections.removeElementAt(i);
						connections.insertElementAt(connection, 0);
						break;
					}
				}
			} catch (Throwable e) {
			}
		}
	}

	private void loadChannels() throws Exception {
		// The base realm stats are stored first, and getACLs and setACLs later depend on them.
		myBaseRealm = mySession.getRealmStats(myName);

		nSecureChannel aChannel = null;
		Vector channelList = mySession.getChannelStats();
		if (channelList != null) {
			for (int i = 0; i < channelList.size(); i++) {
				aChannel = (nSecureChannel) channelList.elementAt(i);
				try {
					// Each channel is parsed into the tree and indexed by unique id; one bad
					// channel is logged and the rest still load.
					nLeafNode aLeafNode = (nLeafNode) parseName(aChannel.getName(), aChannel, true);
					if (aLeafNode != null) {
						myLeafNodeIndex.add(new nPkgLeafNodeIndex(aChannel.getAttributes().getUniqueId(), aLeafNode));
					}

				} catch (Exception e) {
					nConstants.logger.fatal(e);
				}
			}
			// Join and durable retrieval start after every leaf node has been queued.
			getJoins.execute();
			getDurables.execute();
		}
	}

	protected boolean isMemberOfRealmList(String name) {
		for (int i = 0; i < myRealmNodes.size(); i++) {
			if (((nRealmNode) myRealmNodes.elementAt(i)).getName().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rereads realm stats and, under myUpdateRealmsLock, adds new realms, then removes stale link
	 * and realm nodes; errors are logged and the realm count is recomputed anyway.
	 */
	protected void updateRealms() {
		if (mySession != null) {
			try {
				Vector realmList = mySession.getRealmStats();
				if (realmList == null) {
					return;
				}

				synchronized (myUpdateRealmsLock) {
					addRealmNodes(realmList);
					removeUnusedLinkNodes(realmList);
					removeUnusedRealmNodes(realmList);
				}
			} catch (Exception e) {
				if ((e instanceof nSessionNotConnectedException))
					nConstants.logger.error("updateRealms failed - " + e);
				else {
					nConstants.logger.error(e);
				}
			}
			myNoOfRealms = (myRealmNodes.size() + 1);
		}
	}

	/**
	 * A link node is kept if it points at this realm's own name or its realm is still listed; the
	 * rest are removed.
	 */
	private void removeUnusedLinkNodes(Vector realmList) throws nBaseAdminException {
		Vector delList = new Vector();
		for (int i = 0; i < myLinkNodes.size(); i++) {
			nLinkNode tempNode = (nLinkNode) myLinkNodes.elementAt(i);
			if (!tempNode.getRealmNode().getName().equalsIgnoreCase(getName())) {
				boolean foundLink = false;
				for (int j = 0; j < realmList.size(); j++) {
					if (((nSecureRealm) realmList.elementAt(j))
							.getName()
							.equalsIgnoreCase(
									tempNode.getRealmNode().myRealm.getName())) {
						foundLink = true;
						break;
					}
				}
				if (!foundLink)
					delList.add(tempNode);
			}
		}
		nLinkNode tempNode;
		// The loop's update clause notifies observers after each removal, once delNode has run.
		for (Iterator i = delList.iterator(); i.hasNext(); triggerUpdates(tempNode, false)) {
			tempNode = (nLinkNode) i.next();
			myLinkNodes.remove(tempNode);
			delNode(tempNode);
		}
	}

	/**
	 * Realm nodes absent from the new list leave myRealmNodes; only those not in the shared
	 * registry are also removed from the tree, emptied and closed.
	 */
	private void removeUnusedRealmNodes(Vector realmList) throws Exception {
		Vector delList = new Vector();
		for (int i = 0; i < myRealmNodes.size(); i++) {
			nRealmNode tempNode = (nRealmNode) myRealmNodes.elementAt(i);
			if (!tempNode.getName().equalsIgnoreCase(getName())) {
				boolean foundRealm = false;
				for (Object entry : realmList) {
					nSecureRealm realm = (nSecureRealm) entry;
					if (realm.getName().equalsIgnoreCase(tempNode.getName())) {
						foundRealm = true;
						break;
					}
				}
				if (!foundRealm)
					delList.add(tempNode);
			}
		}
		nRealmNode tempNode;
		for (Iterator i = delList.iterator(); i.hasNext(); triggerUpdates(tempNode, false)) {
			tempNode = (nRealmNode) i.next();
			myRealmNodes.remove(tempNode);
			if (myRealmLists.get(tempNode) == null) {
				removeRealm(tempNode.getName(), this);
				tempNode.myNodes.removeAllElements();
				tempNode.close();
			}
		}
	}

	/**
	 * Like loadRealms but without reordering connections or queueing waiting names, and it
	 * notifies observers when an existing node is linked.
	 */
	private void addRealmNodes(Vector realmList) throws Exception {
		for (int i = 0; i < realmList.size(); i++) {
			nSecureRealm aRealm = (nSecureRealm) realmList.elementAt(i);
			String realmName = aRealm.getName();
			if ((!realmName.equalsIgnoreCase(getName())) &&
					(!isMemberOfRealmList(realmName))) {
				if ((aRealm.getMountPoint() == null)
						|| (aRealm.getMountPoint().equalsIgnoreCase("/"))) {
					nRealmNode aNarrowRealm = nNodeUtilities.findRealmNode(aRealm
							.getName());
					if (aNarrowRealm == null) {
						synchronized (myRealmString) {
							if (myRealmString.get(aRealm) == null) {
								myRealmString.add(aRealm);
								realmCreationThreads.add(new nPkgThreadUpdate(this, aRealm,
										myUsername, myPassword));
							}
						}
					} else {
						try {
							if (myRealmNodes.get(aNarrowRealm) == null) {
								myRealmNodes.add(aNarrowRealm);
								triggerUpdates(aNarrowRealm, false);
							}
						} catch (Exception e) {
						}
					}
				} else {
					realmCreationThreads.add(new nPkgThreadUpdate(this, aRealm, myUsername, myPassword));
				}
			}
		}
	}

	public void createPkgThreadUpdate(nSecureRealm aRealm) {
		realmCreationThreads.add(new nPkgThreadUpdate(this, aRealm, myUsername, myPassword));
	}

	/**
	 * Calls remove(true) on every removable child, so each one clears its own children before
	 * being deleted.
	 */
	private void searchNodes(Enumeration e) throws nUnsupportedRemoveException, nNodeException {
		while (e.hasMoreElements()) {
			Object tempObj = e.nextElement();
			if ((tempObj instanceof nRemovable)) {
				nRemovable tempRemovable = (nRemovable) tempObj;
				tempRemovable.remove(true);
			}
		}
	}

	/**
	 * Closes every realm node found anywhere in the tree and then still descends into its child
	 * nodes.
	 */
	private void closeRemoteSessions(Enumeration e) {
		while (e.hasMoreElements()) {
			Object nextElement = e.nextElement();
			if ((nextElement instanceof nRealmNode)) {
				((nRealmNode) nextElement).close();
				closeRemoteSessions(((nRealmNode) nextElement).getNodes());
			} else if ((nextElement instanceof nContainer)) {
				closeRemoteSessions(((nContainer) nextElement).getNodes());
			}
		}
	}

	/**
	 * If the channel belongs to another session, the realm behind the matching link node is used
	 * instead, and the last match wins. The node indexed under the channel's unique id is
	 * returned, or a new one is parsed and indexed; null if no name matches exactly.
	 */
	private nLeafNode registerChannel(nRealmNode pRealm, nChannel myChannel) throws nNodeException, nBaseAdminException, nBaseClientException {
		nLeafNode node = null;
		nSecureChannel aChannel = null;

		if (myChannel.getSession() != pRealm.mySession) {
			for (int i = 0; i < myLinkNodes.size(); i++) {
				nRealmNode temp = ((nLinkNode) myLinkNodes.elementAt(i)).getRealmNode();
				if (temp.mySession.getServerRealmName().equalsIgnoreCase(myChannel.getSession().getServerRealmName())) {
					pRealm = temp;
				}
			}
		}
		Vector channelList = pRealm.mySession.getChannelStats(myChannel.getName());
		for (int i = 0; i < channelList.size(); i++) {
			aChannel = (nSecureChannel) channelList.elementAt(i);

			if (aChannel.getName().equals(myChannel.getName())) {
				nPkgLeafNodeIndex pIdx = (nPkgLeafNodeIndex) pRealm.myLeafNodeIndex.get(aChannel.getAttributes().getUniqueId());
				if (pIdx == null) {
					node = (nLeafNode) pRealm.parseName(aChannel.getName(), aChannel);
					try {
						pRealm.myLeafNodeIndex.add(new nPkgLeafNodeIndex(aChannel.getAttributes().getUniqueId(), node));
					} catch (Exception e) {
						nConstants.logger.fatal(e);
					}
				} else {
					node = pIdx.myNode;
				}
			}
		}
		return node;
	}

	/**
	 * A redirected queue is looked up in the shared registry by server realm name and throws if
	 * absent; the first exact-name match returns the indexed node or a newly parsed one.
	 */
	private nLeafNode registerQueue(nRealmNode pRealm, nQueue myChannel) throws Exception, nNodeException, nBaseClientException {
		nLeafNode node = null;
		nSecureChannel aChannel = null;

		if (myChannel.getSession() != pRealm.mySession) {
			pRealm = (nRealmNode) myRealmLists.get(myChannel.getSession().getServerRealmName());
			if (pRealm == null) {
				throw new Exception("Unable to locate redirected realm");
			}

		}

		Vector channelList = pRealm.mySession.getChannelStats(myChannel.getName());
		for (int i = 0; i < channelList.size(); i++) {
			aChannel = (nSecureChannel) channelList.elementAt(i);

			if (aChannel.getName().equals(myChannel.getName())) {
				if (pRealm.myLeafNodeIndex.get(aChannel.getAttributes().getUniqueId()) == null) {
					node = (nLeafNode) pRealm.parseName(aChannel.getName(), aChannel);

					pRealm.myLeafNodeIndex.add(new nPkgLeafNodeIndex(aChannel.getAttributes().getUniqueId(), node));

					return node;
				}

				return ((nPkgLeafNodeIndex) pRealm.myLeafNodeIndex.get(aChannel.getAttributes().getUniqueId())).myNode;
			}
		}

		return node;
	}

	/**
	 * Waits on every realm reachable through child realm nodes, link nodes and nested containers,
	 * each with the full timeout.
	 */
	private void scanChildren(Enumeration en, long timeout) throws Exception {
		while (en.hasMoreElements()) {
			Object nextElement = en.nextElement();
			if ((nextElement instanceof nRealmNode)) {
				((nRealmNode) nextElement).waitForEntireNameSpace(timeout);
			} else if ((nextElement instanceof nLinkNode)) {
				((nLinkNode) nextElement).getRealmNode()
						.waitForEntireNameSpace(timeout);
			} else if ((nextElement instanceof nContainer)) {
				scanChildren(((nContainer) nextElement).getNodes(), timeout);
			}
		}
	}

	/**
	 * In each container, the first realm or link node with the name is removed from its parent and
	 * the walk of that container stops; a realm node is also removed from both shared registries.
	 */
	private void removeRealm(String realmName, nContainer p) throws Exception {
		Enumeration nList = p.getNodes();
		while (nList.hasMoreElements()) {
			Object nextElement = nList.nextElement();
			if ((nextElement instanceof nRealmNode)) {
				nRealmNode realm = (nRealmNode) nextElement;
				if (realm.getName().equalsIgnoreCase(realmName)) {
					nContainer tempContainer = (nContainer) realm.myParent;
					tempContainer.delNode(realm);
					myRealmLists.remove(realm);
					myRealmString.remove(realm.myRealm.getName());
					break;
				}
			} else if ((nextElement instanceof nLinkNode)) {
				nLinkNode realm = (nLinkNode) nextElement;
				if (realmName.equalsIgnoreCase(realm.getName())) {
					nContainer tempContainer = (nContainer) realm.myParent;
					tempContainer.delNode(realm);
					break;
				}
			} else if ((nextElement instanceof nContainer)) {
				removeRealm(realmName, (nContainer) nextElement);
			}
		}
	}

	/**
	 * A mount point longer than "/" takes precedence over the realm name. Example: realm "east"
	 * mounted at "/east/sub" gives "/east/sub"; mounted at "/" it gives "east".
	 */
	protected String getInternalName() {
		String name = super.myName;
		if (myRealm != null) {
			name = myRealm.getName();
			if ((myRealm.getMountPoint() != null) &&
					(myRealm.getMountPoint().length() > 1)) {
				name = myRealm.getMountPoint();
			}
		}
		return name;
	}

	public void onMessage(nConsumeEvent event) {
	}

	/**
	 * Delegates to this node's session, which adds the realm to the server using the given session
	 * and credentials.
	 */
	protected void addClusterRealm(nRealm aRealm, nAdminSession session, String username, String password) throws nSecurityException, nNameSpaceConflictException, nRequestTimedOutException, nSessionPausedException, nRealmUnreachableException, nIllegalArgumentException, nSessionNotConnectedException, nRealmNotFoundException, nUnexpectedResponseException, nRealmAlreadyBoundException {
		mySession.addRealm(aRealm, session, username, password);
	}

	/**
	 * Created lazily, because create() may have failed before building it.
	 */
	public nSecurityGroupManager getSecurityGroupManager() {
		if (securityGroupManager == null) {
			securityGroupManager = new nSecurityGroupManager(this);
		}
		return securityGroupManager;
	}

	/**
	 * For each deleted group, an entry with empty rights is removed from every indexed leaf node's
	 * ACL and from this realm's ACL, and observers are told. Failures are ignored per node and per
	 * group.
	 */
	protected void removeLocalGroupReferences(String[] deletedGroups) {
		for (String deletedGroup : deletedGroups) {
			try {
				nACLEntry entry = createACLEntry(new nSecurityGroup(deletedGroup), new BitSet(0));

				synchronized (myLeafNodeIndex) {
					int size = myLeafNodeIndex.size();
					for (int i1 = 0; i1 < size; i1++)
						try {
							nACL acl = ((nPkgLeafNodeIndex) myLeafNodeIndex.elementAt(i1)).myNode.getACLs();

							synchronized (acl) {
								acl.remove(entry);
								acl.sendToObservers(entry);
							}
						} catch (Exception e) {
						}
				}
				try {
					synchronized (myACLs) {
						myACLs.remove(entry);
						// Wakes one thread that is waiting on the realm ACL object.
						myACLs.notify();
						myACLs.notifyObservers(entry);
					}
				} catch (Exception e) {
				}
			} catch (Exception e) {
			}
		}
	}

	public nRemoteInterestManager getRemoteInterestManager() {
		return myRemoteInterestManager;
	}

	public nZoneManager getZoneManager() {
		return myZoneManager;
	}

	/**
	 * Looks the host up by address. A host name with more than two dot-separated parts whose first
	 * part is not all digits gives its first part; otherwise the IP is kept. Example:
	 * "broker1.site.net" and port 9000 give "broker1:9000" plus the file part.
	 */
	private static String resolveHost(String remoteConnection) {
		String connectionHost = null;

		try {
			fConnectionDetails connectionDetails = new fConnectionDetails(remoteConnection);
			int port = connectionDetails.getPort();
			String hostIP = connectionDetails.getHost();
			InetAddress connectionAddress = InetAddress.getByName(hostIP);
			String cHostname = connectionAddress.getHostName();
			String[] aHostName = cHostname.split("\\.");
			if ((aHostName.length > 2) && (!aHostName[0].matches("\\d+")))
				connectionHost = aHostName[0] + ":" + port + connectionDetails.getFile();
			else {
				connectionHost = hostIP + ":" + port + connectionDetails.getFile();
			}
		} catch (Exception ex) {
			nConstants.logger.info("Realm close failed - " + ex);
		}
		return connectionHost;
	}

	/**
	 * Export and import each build a one-shot worker around this node and the parameters.
	 */
	public NirvanaRealm exportConfiguration(ImportExportParametersBuilder parameters)
			throws DatatypeConfigurationException, nBaseClientException, nBaseAdminException {
		return new nRealmXMLExport(this, parameters).doExport();
	}

	public void importConfiguration(NirvanaRealm realmToImport, ImportExportParametersBuilder parameters) throws nBaseAdminException, nBaseClientException {
		new nRealmXMLImport(this, parameters, realmToImport).doImport();
	}

	/**
	 * Creates the set for a realm name on first use.
	 */
	private void addUserNode(nRealmNode realmNode) {
		synchronized (myUserConnectedRealmNodes) {
			HashSet entries = myUserConnectedRealmNodes.get(realmNode.getName());
			if (entries != null) {
				entries.add(realmNode);
			} else {
				entries = new HashSet();
				entries.add(realmNode);
				myUserConnectedRealmNodes.put(realmNode.getName(), entries);
			}
		}
	}

	/**
	 * The map key is removed once its last node leaves, so closed realms do not accumulate.
	 */
	private void removeUserNode(nRealmNode realmNode) {
		synchronized (myUserConnectedRealmNodes) {
			HashSet entries = myUserConnectedRealmNodes.get(realmNode.getName());
			boolean isEmptyAfterRemoval = false;
			if (entries != null) {
				entries.remove(realmNode);
				isEmptyAfterRemoval = entries.isEmpty();
			}
			if (isEmptyAfterRemoval)
				myUserConnectedRealmNodes.remove(realmNode.getName());
		}
	}
}
