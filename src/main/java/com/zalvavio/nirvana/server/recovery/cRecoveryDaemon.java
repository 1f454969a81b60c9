/*
 * Tracks and drives the replay of stored events to connections that join a channel late. A single
 * daemon, created lazily by getDaemon, owns a thread pool and a store of recovery records keyed by
 * channel name and then connection ID. Each start method first clamps the start event ID to the
 * oldest stored key. It then builds an nRecoveryData whose task depends on the channel mode or on
 * cluster stores, and registers it while holding the channel lock and then the store lock. When
 * the channel store is empty, the connection is attached directly instead. Pause, resume, stop and
 * remove work on those same records, and a task is queued only while its record is not marked
 * scheduled.
 */
package com.zalvavio.nirvana.server.recovery;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.configuration.fConfigException;
import com.zalvavio.foundation.configuration.fConfigManager;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.configuration.fConfigurationListener;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fFilterConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.server.cluster.io.nConnectionTofConnectionBridge;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.fanout.nChannelEngine;
import com.zalvavio.nirvana.server.fanout.nConnectionDelivery;
import com.zalvavio.nirvana.server.store.cChannelList;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class cRecoveryDaemon implements fConfigurationListener {
    public static final String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.45 $";

    public static final String sName = "RecoveryDaemon";

    // number of threads used for client recovery
    private static int sMyRecoveryPoolSize;

    // number of events sent in one recovery block
    private static int sMyBlockSize;

    /**
     * Lazily created singleton; it is read and written only inside getDaemon, under that method's
     * class lock.
     */
    private static cRecoveryDaemon sMyDaemon = null;

    /**
     * Pool that runs recovery tasks. It stays null for the instance returned by
     * setupConfiguration, because only the pool-taking constructor sets it.
     */
    private fThreadPool myActiveQueue;

    /**
     * Record store whose own monitor serves as the store lock. The start and stop entry points
     * take the channel lock before it.
     */
    private final RecoveryStore myRecoveryStore = new RecoveryStore(this);

    /**
     * Registers the config group with the current static sizes, which are still 0 if getDaemon has
     * not yet run. It returns a daemon without a pool, and that constructor repeats the same
     * registration, logging any fConfigException.
     */
    public static cRecoveryDaemon setupConfiguration() throws fConfigException {
        fConfigManager.createGroup(sName, "Client Recovery", false, false);
        fConfigManager.addGroupConfig(sName, "ThreadPool", Integer.toString(sMyRecoveryPoolSize), "Number of threads to use for client recovery", "", 1, 1, Long.MAX_VALUE);
        fConfigManager.addGroupConfig(sName, "EventsPerBlock", Integer.toString(sMyBlockSize), "The number of events to send in one block", "", 1, 1, Long.MAX_VALUE);

        return new cRecoveryDaemon();
    }

    public static int getBlockSize() {
        return sMyBlockSize;
    }

    /**
     * Chooses sizes by memory model. Model 0 gives 1 thread and 120 events per block on the shared
     * common pool. Model 1 gives 2 and 250 on a dedicated pool with a 10 ms execute delay. Any
     * other model gives 4 and 500 on a dedicated pool with no execute delay.
     */
    public static synchronized cRecoveryDaemon getDaemon() {
        if (sMyDaemon == null) {
            fThreadPool pool = null;
            if (fMemoryManager.getInstance().getMemoryModel() == 0) {
                sMyRecoveryPoolSize = 1;
                sMyBlockSize = 120;
                // The delays are set on the common pool object itself, not on a copy owned by
                // recovery.
                pool = fThreadPool.getCommonThreadPool();
                pool.setExecuteDelay(10);
                pool.setInterTaskDelay(0);
            } else if (fMemoryManager.getInstance().getMemoryModel() == 1) {
                sMyRecoveryPoolSize = 2;
                sMyBlockSize = 250;
                pool = new fThreadPool("Recovery Pool", sMyRecoveryPoolSize);
                pool.setExecuteDelay(10);
                pool.setInterTaskDelay(0);
            } else {
                sMyRecoveryPoolSize = 4;
                sMyBlockSize = 500;
                pool = new fThreadPool("Recovery Pool", sMyRecoveryPoolSize);
                pool.setExecuteDelay(0);
                pool.setInterTaskDelay(0);
            }
            // Applies to every model, including the shared common pool.
            pool.setIdleDelay(1000);
            // The constructor runs configure on the group, so stored ThreadPool or EventsPerBlock
            // values can replace the defaults chosen above and resize the pool.
            sMyDaemon = new cRecoveryDaemon(pool);
        }
        return sMyDaemon;
    }

    public fThreadPool getActiveQueue() {
        return myActiveQueue;
    }

    @Override
    public String toString() {
        return myRecoveryStore.toString();
    }

    /**
     * Starts a paused recovery for the connection, or adds it directly as a
     * subscribed connection when the channel store is empty
     */
    public void startPausedRecovery(long aEid, fBaseConnection con, cChannelList channel) {
        // A null connection is reported by creating an exception only for its stack trace and
        // logging it as fatal, when the logger has an output. Nothing is registered.
        if (con == null) {
            try {
                if (fLogger.getOut() != null) {
                    throw new Exception("Recovery: Attempting to start " + "recovery for a null connection. Please see log " + "for more details");
                }
            } catch (Throwable t) {
                fLogger.println(fLogger.sFatal, t);
            }
            return;
        }
        // With no stored events and no JMS engine there is nothing to replay, so the connection
        // becomes a live subscriber and leaves the channel's recovery set.
        if (channel.getEventManager().size() == 0 && !channel.getAttributes().isUseJMSEngine()) {
            channel.addConnection(con);
            channel.removeRecoveryConnection(con);
            return;
        }

        // Clamp example: a request from EID 5 when the oldest stored key is 100 starts at 100.
        long firstEid = channel.getEventManager().getFirstStoredKey();
        if (aEid < firstEid) {
            aEid = firstEid;
        }

        nRecoveryData data = new nRecoveryData(con, channel, aEid);
        // Queue-mode channels get a queue task; every other mode gets a channel task.
        if (channel.getAttributes().getChannelMode() == nConstants.CHAN_MODE_QUEUE) {
            data.myActiveTask = new nQueueRecoveryTask(data);
        } else {
            data.myActiveTask = new nChannelRecoveryTask(data);
        }

        // findRecovery takes the store lock inside this block, keeping the channel-then-store
        // order.
        synchronized (channel) {
            final nRecoveryData recovery = findRecovery(con, channel);
        if (recovery == null) {
            // addRecovery keys by connection ID, so an existing entry under the same ID is
            // overwritten.
            myRecoveryStore.addRecovery(data);
            } else {
                // A finished record no longer blocks a new one; the new record replaces it.
                if (recovery.isFinished) {
                    // the previous recovery has already finished, add the new one
                    fLogger.log.report(fLogger.sFailure, "Recovery: Anti-blocking patch enabled...");
                    myRecoveryStore.addRecovery(data);
                } else {
                    fLogger.log.report(fLogger.sFailure, "Recovery: Connection already in recovery...1");
                    // Returns without registering, so the new record and its task are discarded.
                    return;
                }
            }
            // The task is not queued here. resumeRecovery queues it once it sees the record
            // unscheduled.
            data.isPaused = true;
            data.isScheduled = false;
        }
        if (!channel.isHidden()) {
            fLogger.log.report(fLogger.sInformative, "Recovery-1: Started recovery from EID " + aEid + " on channel " + channel.getName() + " for subject " + (con.getSubject() != null ? con.getSubject().toString() : "Unknown"));
        }
    }

    /**
     * Starts recovery for a queue delivery wrapper. With cluster stores it uses a cluster store
     * task; otherwise it uses a queue task. Unlike startPausedRecovery, the task is queued
     * straight away.
     */
    public void startRecovery(long aEid, nConnectionDelivery con, cChannelList channel, Vector clusterStores) {
        if (con.getConnection() == null) {
            try {
                if (fLogger.getOut() != null) {
                    throw new Exception("Recovery: Attempting to start " + "recovery for a null connection. Please see log " + "for more details");
                }
            } catch (Throwable t) {
                fLogger.println(fLogger.sFatal, t);
            }
            return;
        }
        // Only the cluster case short-circuits on an empty store. Without cluster stores, a queue
        // task is still built and queued.
        if (channel.getEventManager().size() == 0 && clusterStores != null) {
                channel.addQueueDelivery(con);
        // Increment the subscribed count
                channel.incrementSubscribedCount();
                return;
        }

        long firstEid = channel.getEventManager().getFirstStoredKey();
        if (aEid < firstEid) {
            aEid = firstEid;
        }

        nRecoveryData data = new nRecoveryData(con, channel, aEid);

        if (clusterStores != null) {
            if (fLogger.canLog(fLogger.sInformative)) {
                fLogger.println(fLogger.sInformative, "[Recovery] Starting cluster recovery for " + channel.getName());
            }
            data.myActiveTask = new nClusterStoreRecoveryTask(data, clusterStores);
        } else {
            data.myActiveTask = new nQueueRecoveryTask(data);
        }

        // Channel lock then store lock, the same order stopRecovery uses, so a stop cannot run
        // between the duplicate check and registration.
        synchronized (channel) {
            synchronized (myRecoveryStore) {
        // A connection already in recovery keeps its existing record, and this one is dropped.
        if (inRecovery(data.con, channel)) {
            fLogger.log.report(fLogger.sFailure, "Recovery: Connection already in recovery...2");
            return;
        }

                // Channel recovery set, store entry and pool task are all updated while both locks
                // are held.
                channel.putRecoveryConnection(con);

                myRecoveryStore.addRecovery(data);

                myActiveQueue.addTask(data.myActiveTask);
            }
        }
        String str = "Unknown";
        // A broken connection may throw while reporting its subject; the log then shows "Unknown".
        try {
            if (data.con.getSubject() != null) {
                str = data.con.getSubject().toString();
            }
        } catch (Throwable e) {/* Protection against bad connections */
        }

        if (str != null) {
            if (!channel.isHidden()) {
                if (fLogger.canLog(fLogger.sInformative)) {
                    fLogger.log.report(fLogger.sInformative, "Recovery-2: Started Queue recovery from EID " + aEid + " on channel " + channel.getName() + " for subject " + str);
                }
            }
        }
    }

    /**
     * Plain channel recovery: no cluster stores.
     */
    public void startRecovery(long aEid, fBaseConnection con, cChannelList channel) {
        startRecovery(aEid, con, channel, null);
    }

    /**
     * Starts recovery for a plain connection, or for cluster stores when clusterStores is
     * non-null. An empty store either attaches the connection or only signals store completion,
     * and neither case creates a record.
     */
    public void startRecovery(long aEid, fBaseConnection con, cChannelList channel, Vector clusterStores) {
        if (con == null) {
            try {
                if (fLogger.getOut() != null) {
                    throw new Exception("Recovery: Attempting to start " + "recovery for a null connection. Please see log " + "for more details");
                }
            } catch (Throwable t) {
                fLogger.println(fLogger.sFatal, t);
            }
            return;
        }
        // Nothing is registered here, so a later call must start recovery once the connection has
        // a subject.
        if(con.getSubject()==null && clusterStores==null){
            //If websocket has not been auth then we will leave
            if (fLogger.getOut() != null) {
                fLogger.println(fLogger.sInformative, "Delaying recovery for websocket connection");
            }
            return;
        }
        if (channel.getEventManager().size() == 0 && clusterStores == null) {
            synchronized (channel) {
                // A connection not yet attached is attached. One already attached is only touched
                // if it is still marked in recovery, which clears that mark. Otherwise nothing
                // changes.
                if (!channel.containsConnection(con)) {
            channel.addConnection(con);
                    channel.removeRecoveryConnection(con);
                } else {
                    if (channel.inRecovery(con)) {
                        channel.addConnection(con);
                        channel.removeRecoveryConnection(con);
                    }
                }
            }
        }else if (channel.getEventManager().size() == 0 && clusterStores != null) {
            // This record is never added to the store or queued; it exists only so the cluster
            // task can send its store-complete signal.
            nRecoveryData data = new nRecoveryData(con, channel, aEid);
            //Created the recovery to send storeComplete event even when store is empty
            data.myActiveTask = new nClusterStoreRecoveryTask(data, clusterStores);
            try {
                if (cConstants.debug) {
                    fLogger.println(fLogger.sLog, "Sending Store complete for cluster store " + channel.getName());
                }
                ((nClusterStoreRecoveryTask) data.myActiveTask).sendStoreComplete();
            } catch (Exception e) {
                fLogger.println(fLogger.sInformative, e);
            }
        } else {

            long firstEid = channel.getEventManager().getFirstStoredKey();
            if (aEid < firstEid) {
                aEid = firstEid;
            }

            nRecoveryData data = new nRecoveryData(con, channel, aEid);

            // The channel mode is not checked here, so queue-mode channels also get a channel task
            // on this path.
            if (clusterStores != null) {
                data.myActiveTask = new nClusterStoreRecoveryTask(data, clusterStores);
            } else {
                data.myActiveTask = new nChannelRecoveryTask(data);
            }

            synchronized (channel) {
                synchronized (myRecoveryStore) {
        // This return leaves the whole method, so neither "Started" log line below is written for
        // a duplicate.
        if (inRecovery(con, channel)) {
            fLogger.log.report(fLogger.sFailure, "Recovery: Connection already in recovery...2");
            return;
        }

        channel.putRecoveryConnection(con);

                    myRecoveryStore.addRecovery(data);

        // Marking the record scheduled before queueing stops resumeRecovery and the
        // blocked-connection handler from queueing the same task again.
        data.isScheduled = true;
        myActiveQueue.addTask(data.myActiveTask);
    }
            }

            String str = "Unknown";
            if (con.getSubject() != null) {
                str = con.getSubject().toString();
            }

            if (!channel.isHidden()) {
                fLogger.log.report(fLogger.sInformative, "Recovery-2: Started recovery from EID " + aEid + " on channel " + channel.getName() + " for subject " + str);
            }
        }
        // Runs on every path that did not return, including the two empty-store branches, so those
        // also log "Started Channel recovery".
        String str = "Unknown";
        if (con.getSubject() != null) {
            str = con.getSubject().toString();
        }
        if (str != null) {
            if (!channel.isHidden()) {
                if (fLogger.canLog(fLogger.sInformative)) {
                    fLogger.log.report(fLogger.sInformative, "Recovery-2: Started Channel recovery from EID " + aEid + " on channel " + channel.getName() + " for subject " + str);
                }
            }
        }
    }

    /**
     * Determined if a given connection is in recovery against a particular
     * channel
     * 
     * @param con
     *            connection to check
     * @param channel
     *            channel to check
     * @return true if connection in recovery
     */
    public boolean inRecovery(fBaseConnection con, nChannelList channel) {
        // findRecovery also locks the store; the monitor is reentrant. Matching uses the same
        // bridge-ID rule as findRecovery.
        synchronized (myRecoveryStore) {
            final nRecoveryData recovery = findRecovery(con, channel);
            return recovery != null;
        }
    }

    /**
     * Sets the paused flag under the record's own monitor. Returns true whenever a record exists,
     * even if it was already paused. The lookup itself is not done under the channel lock.
     */
    public boolean pauseRecovery(fBaseConnection con, nChannelList channel) {
        if (fLogger.canLog(fLogger.sInformative)) {
            fLogger.log.report(fLogger.sInformative, "Recovery: Pausing recovery for channel " + channel.getName() + " connection " + con.getID());
        }
        boolean rtn = false;
        nRecoveryData data = findRecovery(con, channel);
        if (data != null) {
            synchronized (data) {
        if (data.isPaused == false) {
            data.isPaused = true;
        }
    }
            rtn = true;
        }
        return rtn;
    }

    /**
     * Clears the paused flag and queues the task only if the record is not already scheduled.
     * Returns true whenever a record exists, whether or not a task was queued.
     */
    public boolean resumeRecovery(fBaseConnection con, nChannelList channel) {
        if (fLogger.canLog(fLogger.sInformative)) {
            fLogger.log.report(fLogger.sInformative, "Recovery: Resuming recovery for channel " + channel.getName() + " connection " + con.getID());
        }
        boolean rtn = false;
        nRecoveryData data = findRecovery(con, channel);
        if (data != null) {
            synchronized (data) {
        data.isPaused = false;
        if (data.isScheduled == false) {
            data.isScheduled = true;
           
            if(data.myActiveTask instanceof nQueueRecoveryTask){
                // Example: a queue recovery paused at EID 500 on a channel whose first EID is 100
                // restarts at 100, not 500.
                data.setEid(channel.getFirstEID()); //Reset EID to the oldest on the channel
            }
            myActiveQueue.addTask(data.myActiveTask);
        }
                    }
            rtn = true;
        }
        return rtn;
    }

    public void removeRecovery(nRecoveryData data) {
        myRecoveryStore.remove(data);
    }

    public nRecoveryData findRecovery(fBaseConnection con, nChannelList channel) {
        return myRecoveryStore.findRecovery(con, channel);
    }

    /**
     * Holds the channel lock before the store's synchronized stopRecovery, matching the start
     * methods' lock order.
     */
    public boolean stopRecovery(fBaseConnection con, cChannelList channel) {
        synchronized (channel) {
            return myRecoveryStore.stopRecovery(con, channel);
        }
    }

    /**
     * Swaps the connection on the record without any lock. The map key is unchanged and stays the
     * ID used when the record was added.
     */
    public void replaceRecoveryConnection(fBaseConnection con, cChannelList channel) {
        nRecoveryData recovery = findRecovery(con, channel);
        if (recovery != null) {
            recovery.con = con;
        }
    }

    /**
     * Reads the store's map directly, so it takes the store lock to match the store's synchronized
     * methods. The result has one line per record on the channel, or is empty if the channel has
     * none.
     */
    public synchronized String getConnections(cChannelList channel) {
        StringBuilder sb = new StringBuilder();
        synchronized (myRecoveryStore) {
        LinkedHashMap table = myRecoveryStore.myCurrentRecovery.get(channel.getName());
        if (table != null) {
            Collection recoveryData = table.values();
            Iterator it = recoveryData.iterator();
        while (it.hasNext()) {
                nRecoveryData data = (nRecoveryData) it.next();
                fBaseConnection con = data.con;
            sb.append("\tConnection ").append(con.getID()).append(" EID:").append(data.getEid()).append(" Blocked:").append(data.isBlocked).append(" Paused:").append(data.isPaused).append("\n");
        }
        }
        }
        return sb.toString();
    }

    /**
     * Registers the config group with the current static sizes, then listens for updates and
     * applies the group's current values. The two steps fail separately, so listener registration
     * is still tried after a group error.
     */
    private void defaultInitialisation() {
        try {
            fConfigManager.createGroup(sName, "Client Recovery", false, false);
            fConfigManager.addGroupConfig(sName, "ThreadPool", Integer.toString(sMyRecoveryPoolSize), "Number of threads to use for client recovery", "", 1, 1, Long.MAX_VALUE);
            fConfigManager.addGroupConfig(sName, "EventsPerBlock", Integer.toString(sMyBlockSize), "The number of events to send in one block", "", 1, 1, Long.MAX_VALUE);
        } catch (fConfigException e) {
            fLogger.log.report(fLogger.sFailure, e);
        }

        // Register for config updates
        try {
            fConfigManager.addConfigListener(sName, this);
            configure(fConfigManager.getGroup(sName));
        } catch (fConfigException e) {
            fLogger.log.report(fLogger.sFailure, e);
        }
    }

    /**
     * Leaves myActiveQueue null; configure then skips resizing.
     */
    private cRecoveryDaemon() {
        defaultInitialisation();
    }

    private cRecoveryDaemon(fThreadPool pool) {
        // The pool is set before defaultInitialisation so that configure can apply the configured
        // size to it.
        myActiveQueue = pool;
        defaultInitialisation();
    }

    /**
     * Two-level map: channel name to connection ID to record. Insertion order is kept for scans
     * and dumps. Its synchronized methods all lock this store object.
     */
    private static final class RecoveryStore {
        // current recovery transactions indexed by
        // [channel name, [connection ID, recovery data]]
        private final LinkedHashMap<String, LinkedHashMap<String, nRecoveryData>> myCurrentRecovery = new LinkedHashMap<String, LinkedHashMap<String, nRecoveryData>>();
        /**
         * Back-reference used by stopRecovery to reach the daemon's pool.
         */
        private final cRecoveryDaemon recoveryInstance;

        RecoveryStore(cRecoveryDaemon recoveryInstance) {
            this.recoveryInstance = recoveryInstance;
        }

        /**
         * Counts channels with records, not connections.
         */
        protected int size() {
            return myCurrentRecovery.size();
        }

        synchronized void addRecovery(nRecoveryData data) {
            // The inner map for a channel is created on its first record.
            LinkedHashMap table = myCurrentRecovery.get(data.channel.getName());
            if (table == null) {
                table = new LinkedHashMap<String, nRecoveryData>();
                myCurrentRecovery.put(data.channel.getName(), table);
            }

            table.put(data.con.getID(), data);
        }

        synchronized nRecoveryData findRecovery(fBaseConnection con, nChannelList channel) {
            LinkedHashMap table = myCurrentRecovery.get(channel.getName());
            if (table != null) {
                // Bridge connections are matched by the ID of the wrapped connection, scanning
                // every record; the first match wins. If none matches, this falls back to the key
                // lookup by getID.
                if (con instanceof nConnectionTofConnectionBridge) {
                    Collection recoveryData = table.values();
                    Iterator it = recoveryData.iterator();
                    while (it.hasNext()) {
                        nRecoveryData data = (nRecoveryData) it.next();
                        if (data.con instanceof nConnectionTofConnectionBridge) {
                            if (((nConnectionTofConnectionBridge) data.con).getnConnection().getId().equals(((nConnectionTofConnectionBridge) con).getnConnection().getId())) {
                                return data;
                            }
                        }
                    }
                }
                return (nRecoveryData) table.get(con.getID());
            }
            // No inner map means the channel has no records.
            return null;
        }

        /**
        * Stops on going recovery task against a particular channel
        * 
        * @param con
        *        stop recovery task associated with con
        * @param channel
        *        stop recovery task associated with channel
        * @return true if recovery task stopped.
        */

        synchronized boolean stopRecovery(fBaseConnection con, cChannelList channel) {
            // The caller holds the channel lock, so locks go channel then store, as in
            // startRecovery. The connection is matched by equality
            // or by ID, and the scan stops at the first match. Entries with null data or a null
            // connection are dropped along the way.
            synchronized (channel) {
                LinkedHashMap table;
                table = myCurrentRecovery.get(channel.getName());
        // When the channel has an inner map, the method returns from inside this branch, so the
        // active-task scan further down runs only when the channel has no records at all.
        if (table != null) {
                    Collection recoveryData = table.values();
                    Iterator it = recoveryData.iterator();
        while (it.hasNext()) {
                        nRecoveryData data = (nRecoveryData) it.next();
            if (data != null) {
                            fBaseConnection myCon = data.con;
                            if (myCon != null) {
                                // Only the stored connection is unwrapped from its filter before
                                // comparing; con is compared as given.
                                if (myCon instanceof fFilterConnection) {
                                    myCon = ((fFilterConnection) myCon).getConnection();
                                }
                                if (myCon != null) {
                    if (myCon.equals(con) || myCon.getID().equals(con.getID())) {
                                        // A cleared continue flag makes the blocked-connection
                                        // handler return without rescheduling.
                                        data.contRecovery = false;
                                        try {
                                            fLogger.log.report(fLogger.sInformative, "Recovery: Removing recovery for " + data.con.getID() + " at eid = " + data.getEid() + " on channel= " + data.channel.getName());
                                        } catch (Throwable t) {
                                            // catches concurrent stop/start
                                        }

                        it.remove();
                        
                                        channel.removeRecoveryConnection(con);

                                        // Channel tasks also drop the connection from the async
                                        // engine's disconnected list and detach their
                                        // blocked-connection reconnection handler.
                                        if (data.myActiveTask instanceof nChannelRecoveryTask) {
                                            if (channel.getFanoutEngine() instanceof nChannelEngine) {
                                                ((nChannelEngine) channel.getFanoutEngine()).getAsyncEngine().removeDisconnectedConnection(con);
                                            }
                                            con.removeReconnectionHandler(((nChannelRecoveryTask) data.myActiveTask).getBlockedHandler());
                                        }

                                        return true;
                                    }
                    } else {
                                    fLogger.println(fLogger.sInformative, "Recovery: Removing recovery dead reacovery object from recovery list");
                                    it.remove();
                    }
                            } else {
                                fLogger.println(fLogger.sInformative, "Recovery: Removing recovery dead reacovery object from recovery list");
                                it.remove();
                            }
                        } else {
                            fLogger.println(fLogger.sInformative, "Recovery: Removing recovery dead reacovery object from recovery list");
                            it.remove();
                        }
                }
                return false;
            }
                // Fallback when the store has no entry for the channel: search the pool's active
                // tasks for a channel task on this channel and connection, and mark it stopped and
                // finished.
                fThreadPool queue = recoveryInstance.getActiveQueue();
                Vector ref = queue.getActiveTasks();
                for (int x = 0; x < ref.size(); x++) {
                    synchronized (queue) {
                        fTask t = (fTask) ref.elementAt(x);
                        if (t instanceof nChannelRecoveryTask) {
                            nChannelRecoveryTask rec = (nChannelRecoveryTask) t;
                            fBaseConnection myCon = rec.myData.con;
                            if (con != null && rec.myData.channel.equals(channel) && myCon != null && (myCon.equals(con) || myCon.getID().equals(con.getID()))) {
                                // The record's channel equals the one passed in, so this lock is
                                // normally already held by the caller.
                                synchronized (rec.myData.channel) {
                rec.myData.contRecovery = false;
                rec.myData.isFinished = true;
                                    rec.myData.channel.removeRecoveryConnection(con);
                                    channel.removeRecoveryConnection(con);
            }
                                return true;
                            }
                        }
                    }
                }

            return false;
            }
        }

        /**
         * Remove a recovery ttransaction from the controller
         */
        protected synchronized void remove(nRecoveryData data) {
            // First tries a direct removal by the record's connection ID.
            LinkedHashMap table = myCurrentRecovery.get(data.channel.getName());
            if (table != null) {
                nRecoveryData tData = (nRecoveryData) table.remove(data.con.getID());
                // If no entry sits under that key, the whole table is scanned. Records with dead
                // connections are dropped, and IDs are compared ignoring case, so "ABC" removes an
                // entry keyed "abc".
                if (tData == null) {
                    Collection recoveryData = table.values();
                    Iterator it = recoveryData.iterator();
                    while (it.hasNext()) {
                        nRecoveryData rData = (nRecoveryData) it.next();
                        if (rData.con.isAlive() == false) {
                            it.remove();
                            continue;
                        }
                        if (rData.con.getID().equalsIgnoreCase(data.con.getID())) {
                            it.remove();
                        }
                    }
                }
                // An empty inner map is removed so the channel no longer counts in size().
                if (table.size() == 0) {
                    myCurrentRecovery.remove(data.channel.getName());
                }
            }
        }

        /**
         * Lists the channel count, then for each channel its connection count and every record's
         * flags. The element number runs across all channels rather than restarting per channel.
         */
        public synchronized String toString() {
            Iterator iterator = myCurrentRecovery.entrySet().iterator();
            int i = 0;
            String ans = "";

            ans = ans + "Channels in recovery : " + myCurrentRecovery.size() + "\n";
            while (iterator.hasNext()) {
                Map.Entry innerTable = (Map.Entry) iterator.next();
                LinkedHashMap childTable = (LinkedHashMap) innerTable.getValue();

                ans = ans + "Connections in recovery : " + childTable.size() + "\n";
                Iterator it = childTable.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry data = (Map.Entry) it.next();
                    nRecoveryData info = (nRecoveryData) data.getValue();
                    ans = ans + "\n" + "Element number " + i + "\n";
                    ans = ans + "\tKey           = " + data.getKey() + "\n";
                    ans = ans + "\tConnection Id = " + info.con.getID() + "\n";
                    ans = ans + "\tChannel Name  = " + info.channel.getName() + "\n";
                    ans = ans + "\t\tIs blocked   = " + info.isBlocked + "\n";
                    ans = ans + "\t\tIs finished  = " + info.isFinished + "\n";
                    ans = ans + "\t\tIs Paused    = " + info.isPaused + "\n";
                    ans = ans + "\t\tIs Scheduled = " + info.isScheduled + "\n";
                    ans = ans + "\t\tIs Continue  = " + info.contRecovery + "\n";
                    i++;
                }
            }
            return ans;
        }

    }

    /**
     * Name under which this listener and its config group are registered.
     */
    public String getName() {
        return sName;
    }

    /**
     * Callback handler for configuration updates
     */
    public void configure(fConfigObject cfg) {
        // Keys are matched ignoring case, and unknown keys are ignored. ThreadPool updates the
        // static size and, if a pool exists, its maximum. EventsPerBlock updates the value that
        // getBlockSize returns.
        String name;
        java.util.List<fConfigObjectItem> items = cfg.getObjects();
        int i;
        for (i = 0; i < items.size(); i++) {
            // Errors are swallowed per item, so a bad value keeps the old setting and later items
            // are still applied.
            try {
                name = items.get(i).getKey();
                if (name.equalsIgnoreCase("ThreadPool")) {
                    sMyRecoveryPoolSize = items.get(i).getValueAsInt();
                    if (myActiveQueue != null) {
                        myActiveQueue.setMaxSize(sMyRecoveryPoolSize);
                    }
                } else if (name.equalsIgnoreCase("EventsPerBlock")) {
                    sMyBlockSize = items.get(i).getValueAsInt();
                }
            } catch (Exception e) {
            }
        }
    }
}
