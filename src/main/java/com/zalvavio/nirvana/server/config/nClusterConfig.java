/*
 * Holds the realm's cluster settings as static fields, most with defaults assigned when the class
 * loads, and exposes them in two directions. getEntries builds a list of named entries from the
 * current values, some of them read from statics or getters of the engine, state, connection and
 * transaction classes. configure takes key/value items and writes each recognised key back to a
 * static field or setter. Because the values are static, every instance and every reader in the
 * process shares them, so a configure call changes what later getEntries calls report. The spin
 * strategy and park time are fixed once at class load from system properties.
 */
package com.zalvavio.nirvana.server.config;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.concurrent.threadedQueueExecutor.ThreadStrategy;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.configuration.fConfigurationListener;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.server.cluster.io.nClusterConnectionManager;
import com.zalvavio.nirvana.server.cluster.stateEngine.global.nEventBasedMasterSelection;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.cluster.stateEngine.nSlaveState;
import com.zalvavio.nirvana.server.cluster.stateEngine.nState;
import com.zalvavio.nirvana.server.cluster.stateEngine.nStateManager;
import com.zalvavio.nirvana.server.nConstants;
import com.zalvavio.nirvana.server.transactions.cTXHandler;

/**
 * The cluster configuration class. This class contains the cluster settings
 * of the realm.
 */

public class nClusterConfig extends cBaseConfig implements
		fConfigurationListener {
	/**
	 * Same text as the name passed to the superclass constructor and returned by getName.
	 */
	public static final String sName = "Cluster Config";
	public static final boolean sDebugTrace = false;
	public static final byte sMulticastStreamId = 1;
	/**
	 * Fixed at class load by the static initializer from the ClusterSpinStrategy system property,
	 * and configure has no key for it.
	 */
	public static final ThreadStrategy sClusterSpinStrategy;
	/**
	 * Park time from the ClusterSpinPark property, 1000000 when the property is absent or
	 * unparsable; like the strategy it is final and set only once.
	 */
	public static final long sClusterParkTime;
	/**
	 * Milliseconds, as the HeartBeatInterval entry text states; private, so other code reads it
	 * through getHeartBeatInterval.
	 */
	private static long sHeartBeatInterval;

	private static int sInitialConnectionTimeout;
	private static boolean sDisconnectWhenNotReady;
	private static long sDisconnectWait;
	/**
	 * The public mutable settings from here on are read directly by other classes and overwritten
	 * by configure.
	 */
	public static boolean sEnableMulticast;
	public static int sMaxClusterEvents;
	public static long sRequestQueueSize;
	public static int sClientQueueWindow;
	public static boolean sEnableFastSlaveMode;
	public static boolean sEnableRecoveryRetry;
	public static long sClientStateDelay;
	public static boolean sDisallowHTTPConnections;
	/**
	 * These three take their defaults at declaration rather than in the static block.
	 */
	public static boolean sForceNodeSync = false;
	public static boolean sEnableSites = false;
	private static boolean sSeperateLogFile = false;

	static {
		// Defaults for the non-final settings; configure may later replace any of them, e.g. the
		// heartbeat starts at 120000 ms, which is two minutes.
		sHeartBeatInterval = 120000L;
		sInitialConnectionTimeout = 30000;
		sDisconnectWhenNotReady = false;
		sDisconnectWait = 30000;
		sEnableMulticast = true;
		sMaxClusterEvents = 1000;
		sRequestQueueSize = 1000L;
		sClientQueueWindow = 10;
		sEnableFastSlaveMode = false;
		sEnableRecoveryRetry = true;
		sClientStateDelay = 5000;
		sDisallowHTTPConnections = true;
		// BLOCK is the fallback: a missing property, or any text other than spin, block or sleep
		// (matched case-insensitively), leaves it unchanged. For example "Sleep" gives MICRO_SLEEP
		// and "yield" gives BLOCK.
		ThreadStrategy strat = ThreadStrategy.BLOCK;
		String start = fSystemConfiguration
				.getProperty("ClusterSpinStrategy");
		// This starting value also serves as the default for the ClusterSpinPark lookup below.
		long parkTime = 1000000;
		if (start != null) {
			if (start.equalsIgnoreCase("spin"))
				strat = ThreadStrategy.SPIN;
			else if (start.equalsIgnoreCase("block"))
				strat = ThreadStrategy.BLOCK;
			else if (start.equalsIgnoreCase("sleep"))
				strat = ThreadStrategy.MICRO_SLEEP;
		}
		sClusterSpinStrategy = strat;
		// The default argument is the string form of parkTime, so an absent property yields
		// "1000000", which parses back to the same value.
		start = fSystemConfiguration.getProperty(
				"ClusterSpinPark", "" + parkTime);
		// Any parse failure, for example on "1ms", is swallowed and parkTime keeps 1000000, so a
		// bad property does not stop the class from loading.
		try {
			parkTime = Long.parseLong(start);
		} catch (Throwable t) {
		}
		sClusterParkTime = parkTime;
	}

	/**
	 * Creates a new instance of the cluster configuration, setting the config
	 * name and description.
	 */
	public nClusterConfig() {
		super("Cluster Config", "Cluster configuration", false, false);
	}

	@Override
	public String getName() {
		return sName;
	}

	public static long getHeartBeatInterval() {
		return sHeartBeatInterval;
	}

	public static int getInitialConnectionTimeout() {
		return sInitialConnectionTimeout;
	}

	/**
	 * The DisconnectWait entry text says that once that wait expires, this flag decides whether
	 * the client is disconnected or its request is queued.
	 */
	public static boolean willDisconnectWhenNotReady() {
		return sDisconnectWhenNotReady;
	}

	public static long getDisconnectWait() {
		return sDisconnectWait;
	}

	/**
	 * @return true when cluster logging goes to its own cluster.log
	 */
	public static boolean seperateLogFile() {
		return sSeperateLogFile;
	}

	/**
	 * Nothing is done here; the defaults are already assigned by the static initializer and the
	 * field declarations.
	 */
	@Override
	public void setInitialDefaults() {
	}

	/**
	 * Builds a fresh array on each call, so the values reflect the settings at call time. The key
	 * strings are the same ones configure matches. Twenty-one entries are always added and two
	 * more depend on runtime flags, so the array holds 21 to 23 entries.
	 */
	@Override
	public cConfigEntry[] getEntries() {
		Vector vt = new Vector();
		// The value comes from nEngine's pipeline depth getter rather than from a field here;
		// configure writes it back through the matching setter.
		vt.add(new cConfigEntry(
				"ClientQueueSize",
				String.valueOf(nEngine.getClientRequestPipeLineDepth()),
				"Size of the client request queue",
				"If this queue is small then the clients will wait longer and performance may drop, if too large then clients requests are queued but not processed",
				2, 10, 10000L, false));
		vt.add(new cConfigEntry(
				"ClientQueueWindow",
				String.valueOf(sClientQueueWindow),
				"The number of events sent to an async queue reader before the realm will commit",
				"A small number will reduce performance", 2, 1, 10000L, false));
		vt.add(new cConfigEntry(
				"ClientStateDelay",
				String.valueOf(sClientStateDelay),
				"The number of seconds to delay the cluster processing client requests when a cluster state change occurs",
				"A large number will delay client requests longer than required",
				2, 0L, 120000L, false));
		vt.add(new cConfigEntry("DisconnectWait", String
				.valueOf(sDisconnectWait),
				"Time to wait for the node to form in the cluster",
				"Once this time has expired the behaviour is defined by the DisconnectWhenNotReady flag",
				2, 1000L, 120000L, false));
		vt.add(new cConfigEntry(
				"DisconnectWhenNotReady",
				String.valueOf(sDisconnectWhenNotReady),
				"If the node has not formed in the cluster then disconnect the client",
				"If true then the client will receive a disconnect else the request will be queued",
				3, 0L, 0L, false));
		vt.add(new cConfigEntry(
				"DisableHTTPConnections",
				String.valueOf(sDisallowHTTPConnections),
				"Disable HTTP(s) connections between cluster nodes",
				"If true then the server will only use nsp(s) connections between realm nodes and any nhp(s) rnames will be switch to using nsp(s)",
				3, 0L, 0L, false));
		vt.add(new cConfigEntry(
				"EnableStoreRecoveryRetry",
				String.valueOf(sEnableRecoveryRetry),
				"Enables/Disables the ability for the slave to reattempt a recovery of a store if it detects changes to the store during recovery",
				"If true the slave will continue to attempt a cluster recovery of a store which maybe changing due to TTL or capacity on the store attributes",
				3, 0L, 0L, true));
		vt.add(new cConfigEntry(
				"HeartBeatInterval",
				Long.toString(sHeartBeatInterval),
				"Heart Beat interval in milliseconds.",
				"A small value here will cause excessive messages being generated between realms",
				2, 1000L, 120000L, false));
		vt.add(new cConfigEntry(
				"InitialConnectionTimeout",
				String.valueOf(sInitialConnectionTimeout),
				"The number of milliseconds that the server will wait while trying to establish a connection to a peer.",
				"A small number my reduce the chance of a connection in busy networks, while a large number may delay cluster formation",
				2, 5000L, 240000L, false));
		vt.add(new cConfigEntry(
				"MasterVoteDelay",
				String.valueOf(nStateManager.sMyInitialDelay),
				"When a node has requested to be master it will wait this timeout period in milliseconds for the peers to agree.",
				"If this number is too high the cluster formation may take some time",
				2, 1000L, 60000L, false));
		// Stored as a long in sRequestQueueSize, and configure reads it back with getValueAsLong.
		vt.add(new cConfigEntry(
				"QueueSize",
				String.valueOf(sRequestQueueSize),
				"Number of events outstanding to be processed by the clusters internal queue before sending flow control requests back",
				"Increased size increases the memory usage", 2, 100L, 1000L,
				false));
		vt.add(new cConfigEntry(
				"SyncPingSize",
				String.valueOf(sMaxClusterEvents),
				"Number of events sent before a cluster sync occurs",
				"a small number will effect overall performance, a large number may result in a cluster being to far out of sync",
				2, 100L, 10000L, true));
		// Reported through nState's getter, while configure sets it through setScanTimeout, so the
		// value is held in nState and not in this class.
		vt.add(new cConfigEntry(
				"StateChangeScan",
				String.valueOf(nState.getScanTimeout()),
				"When a realm loses master or slave state then after this timeout all cluster based connections will be disconnected. If the realm reenters the cluster then the disconnect timeout is aborted.",
				"If this value is too low all clients will be bounced while the cluster is forming",
				2, 10000L, Long.MAX_VALUE, false));
		vt.add(new cConfigEntry(
				"MasterWaitTimeout",
				String.valueOf(nEventBasedMasterSelection.sMyOffLineDelay),
				"When the master is lost from the cluster and the remaining peers detect that the master has the latest state they will wait for this time period for the master to reconnect. If the master fails to reconnect in this time period a new master is elected",
				"This timeout will sto a cluster from forming for this amount of time",
				2, 1000L, 600000L, false));
		vt.add(new cConfigEntry(
				"MasterRequestTimeout",
				String.valueOf(nClusterConnectionManager.sMasterRequestTimeout),
				"Specifies the amount of time in milliseconds that the master is going to wait for a slave to respond to a single request before disconnecting it.",
				"This timeout will prevent a slave from being reconnected if it fails to respond to a master request",
				1, 1000L, 900000L, false));
		vt.add(new cConfigEntry(
				"IsCommittedDelay",
				String.valueOf(cTXHandler.sMyTXDelay),
				"When a slave processes a IsCommitted request and it is still recovering the Transaction store, it will block the clients request for this timeout period.",
				"If a large value client may experience a substantial delay in response",
				2, 1000L, 30000L, true));
		vt.add(new cConfigEntry(
				"FormationTimeout",
				String.valueOf(nStateManager.sMyFormationDelay),
				"The time to wait for the state to move from recovery to slave or master",
				"If this value is too small then recovering a large number of events will result in the realms dropping out of the cluster",
				2, 60000L, 300000L, false));
		vt.add(new cConfigEntry(
				"PublishQueueEnabled",
				String.valueOf(nState.sEnableAsyncPublishing),
				"If enabled the slaves will queue publish requests prior to committing them to the cluster",
				"If enabled and a slave is killed any outstanding publish events will lost",
				3, 0L, 0L, true));

		vt.add(new cConfigEntry(
				"ForceNodeSync",
				String.valueOf(sForceNodeSync),
				"If enabled every client request is processed by the cluster as a state event, synchronously on all nodes",
				"If enabled cluster performance drops", 3, 0L, 0L, true));
		vt.add(new cConfigEntry(
				"EnableSites",
				String.valueOf(sEnableSites),
				"If enabled the members of the prime site get an additional vote when the cluster forms",
				"Only enable when the cluster is split over two sites", 3, 0L, 0L, true));
		vt.add(new cConfigEntry(
				"SeparateLogFile",
				String.valueOf(sSeperateLogFile),
				"If enabled cluster logging is written to cluster.log in the data directory",
				"If enabled cluster messages no longer appear in the realm log", 3, 0L, 0L, true));

		// Only offered when the runtime supports engine pipelining, although configure still
		// accepts the EnginePipelineSize key whatever this flag is.
		if (nRuntime.sSupportClusterEnginePipelining) {
			vt.add(new cConfigEntry(
					"EnginePipelineSize",
					String.valueOf(nEngine.getClientRequestPipeLineCount()),
					"Size of the number of concurrent pipeline threads running within the cluster engine",
					"If set to 1,then all requests are pipelined through one, else topics/queues are bound to specific pipelines.",
					5, 1, 32, true));
		}
		// Hidden when the runtime disables multicast; configure also ANDs any incoming value with
		// this same runtime flag.
		if (nRuntime.sEnableMulticast)
			vt.add(new cConfigEntry("EnableMulticast", String
					.valueOf(sEnableMulticast),
					"Enables multicast", "Enables multicast", 3,
					Long.MIN_VALUE, Long.MAX_VALUE, false));

		// Copies the foundation Vector into a typed array by index; elementAt does not return
		// cConfigEntry directly, hence the cast.
		cConfigEntry[] vtReturn = new cConfigEntry[vt.size()];
		for (int i = 0; i < vt.size(); i++) {
			vtReturn[i] = (cConfigEntry) vt.elementAt(i);
		}
		return vtReturn;
	}

	/**
	 * Walks every item once and compares its key case-insensitively against the known names. Keys
	 * that match none are ignored, and when a key repeats, the later item wins because it is
	 * simply assigned again. Each item is handled in its own try, so a value that fails to convert
	 * is logged as a warning, its field keeps its previous value, and the remaining items are
	 * still applied.
	 */
	@Override
	public void configure(fConfigObject objs) {
		java.util.List<fConfigObjectItem> items = objs.getObjects();
		for (fConfigObjectItem item : items) {
			try {
				if (item.getKey().equalsIgnoreCase("HeartBeatInterval")) {
					// Read as an int and widened into the long field.
					sHeartBeatInterval = item.getValueAsInt();
				} else if (item.getKey().equalsIgnoreCase("SyncPingSize")) {
					sMaxClusterEvents = item.getValueAsInt();
				} else if (item.getKey().equalsIgnoreCase("QueueSize")) {
					sRequestQueueSize = item.getValueAsLong();
				} else if (item.getKey().equalsIgnoreCase("ClientQueueWindow")) {
					sClientQueueWindow = item.getValueAsInt();
				} else if (item.getKey().equalsIgnoreCase(
						"InitialConnectionTimeout")) {
					sInitialConnectionTimeout = item.getValueAsInt();
				} else if (item.getKey().equalsIgnoreCase("StateChangeScan")) {
					nState.setScanTimeout(item.getValueAsLong());
				} else if (item.getKey().equalsIgnoreCase(
						"DisconnectWhenNotReady")) {
					sDisconnectWhenNotReady = item.getValueAsBoolean();
				} else if (item.getKey().equalsIgnoreCase("ClientQueueSize")) {
					// Goes through nEngine's setter rather than a field, as EnginePipelineSize
					// does further down.
					nEngine.setClientRequestPipeLineDepth(item.getValueAsInt());
				} else if (item.getKey().equalsIgnoreCase("DisconnectWait")) {
					sDisconnectWait = item.getValueAsLong();
				} else if (item.getKey().equalsIgnoreCase("MasterVoteDelay")) {
					// This key and the next four update static fields owned by other classes
					// directly, with no range check in this method.
					nStateManager.sMyInitialDelay = item.getValueAsInt();
				} else if (item.getKey().equalsIgnoreCase("MasterWaitTimeout")) {
					nEventBasedMasterSelection.sMyOffLineDelay = item
							.getValueAsLong();
				} else if (item.getKey().equalsIgnoreCase(
						"MasterRequestTimeout")) {
					nClusterConnectionManager.sMasterRequestTimeout = item
							.getValueAsInt();
				} else if (item.getKey().equalsIgnoreCase("IsCommittedDelay")) {
					cTXHandler.sMyTXDelay = item.getValueAsLong();
				} else if (item.getKey().equalsIgnoreCase("FormationTimeout")) {
					nStateManager.sMyFormationDelay = item.getValueAsLong();
				} else if (item.getKey().equalsIgnoreCase(
						"PublishQueueEnabled")) {
					nSlaveState.sEnableAsyncPublishing = item.getValueAsBoolean();
				} else if (item.getKey().equalsIgnoreCase("EnginePipelineSize")) {
					nEngine.setClientRequestPipeLineCount(item.getValueAsInt());
				} else if (item.getKey().equalsIgnoreCase(
						"DisableHTTPConnections")) {
					sDisallowHTTPConnections = item.getValueAsBoolean();
				} else if (item.getKey().equalsIgnoreCase("ClientStateDelay")) {
					sClientStateDelay = item.getValueAsLong();
				} else if (item.getKey().equalsIgnoreCase(
						"EnableStoreRecoveryRetry")) {
					sEnableRecoveryRetry = item.getValueAsBoolean();
				} else if (item.getKey().equalsIgnoreCase("ForceNodeSync")) {
					sForceNodeSync = item.getValueAsBoolean();
				} else if (item.getKey().equalsIgnoreCase("EnableSites")) {
					sEnableSites = item.getValueAsBoolean();
				} else if (item.getKey().equalsIgnoreCase("SeparateLogFile")) {
					sSeperateLogFile = item.getValueAsBoolean();
				} else if (item.getKey().equalsIgnoreCase("EnableMulticast")) {
					// Non-short-circuit AND with the runtime flag: a configured true becomes false
					// when nRuntime.sEnableMulticast is false (true & false gives false), and a
					// configured false stays false either way.
					sEnableMulticast = item.getValueAsBoolean()
							& nRuntime.sEnableMulticast;
				}
			} catch (Exception ex) {
				// The exception is logged and not rethrown, so one bad item does not stop the loop
				// over the rest.
				nConstants.logger.warn(ex);
			}
		}
	}
}
