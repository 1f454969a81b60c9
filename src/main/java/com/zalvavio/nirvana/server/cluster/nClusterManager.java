/*
 * Coordinates this realm's membership in a cluster through one static instance that reads the
 * cluster configuration and, once a member exists, builds a connection manager, a state manager
 * and a periodic heartbeat broadcast. Administrative calls (create, join, add, delete, destroy)
 * change the configuration and feed the state manager. Incoming cluster events reach handleRequest
 * and are dispatched by command to the state manager's engine, and some of them are answered with
 * acknowledgements. Client and inter-cluster requests must pass the request flags, the closing
 * flag and the engine's master or slave state before the engine sees them. Each realm's channel
 * interest and store flags are merged into a per-channel override, and a background thread can
 * convert local channel stores into cluster-wide ones.
 */
package com.zalvavio.nirvana.server.cluster;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.persist.fEventModifier;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThread;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.base.events.nChangeAttributes;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nPublishedJoin;
import com.zalvavio.nirvana.base.events.nServerRedirect;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.nAdmin.events.nClusterRequest;
import com.zalvavio.nirvana.nAdmin.nClusterMember;
import com.zalvavio.nirvana.nAdmin.nLatticeMember;
import com.zalvavio.nirvana.server.cUserClusterManager;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.cluster.configuration.nClusterConfiguration;
import com.zalvavio.nirvana.server.cluster.handler.nBaseClusterHandler;
import com.zalvavio.nirvana.server.cluster.io.nClusterConnectionManager;
import com.zalvavio.nirvana.server.cluster.io.nRequestCompletionTask;
import com.zalvavio.nirvana.server.cluster.io.nRequestListener;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.cluster.stateEngine.nState;
import com.zalvavio.nirvana.server.cluster.stateEngine.nStateManager;
import com.zalvavio.nirvana.server.config.nClusterConfig;
import com.zalvavio.nirvana.server.events.nClusterTopicRegistration;
import com.zalvavio.nirvana.server.fanout.nJMSChannelEngine;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.io.nConnection;
import com.zalvavio.nirvana.server.io.nConnectionManager;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelInterestListener;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.cStoreHelper;
import com.zalvavio.nirvana.server.tlr;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 *
 * Cluster manager.
 *
 */
public final class nClusterManager implements nRequestListener, cChannelInterestListener {

    /**
     * Assigned only by startClusterManager, so getInstance returns null until that has run.
     */
    private static nClusterManager myInstance;
    private nClusterConfiguration myConfig;
    private nClusterConnectionManager myConnections;
    private nStateManager myStateManager;
    private ClusterHeartBeat myHeartBeatTask;
    /**
     * For each channel name, one cStoreState per realm that reported interest or store; a
     * channel's entry is removed when its last realm clears both flags.
     */
    private LinkedHashMap<String, Vector<cStoreState>> myStoreInterest;   //Key is channel name
    /**
     * Channels waiting to be converted to cluster-wide stores; createCluster fills it and
     * ClusterConverter takes entries from the front; null means no conversion was ever requested.
     */
    private Vector<cChannelList> myChannelConversions;
    /**
     * Name of the channel ClusterConverter is converting, or null when no conversion is running;
     * convertStatus reads it together with myChannelConversions.
     */
    private String myCurrentConversion;
    /**
     * Events passed through cStoreConverter for the current channel; reset to 0 when each channel
     * starts.
     */
    private long myConvCount;
    /**
     * Event count of the channel being converted, used as the progress total.
     */
    private long myConvTotal;
    /**
     * Set by close; once true, handleRequest answers nothing and user and inter-cluster requests
     * are refused.
     */
    private boolean closing;
    /**
     * Counter handed out by getNextUniqueId and reset to 1 by the constructor; being a byte, after
     * 127 the next value wraps to -128.
     */
    private static byte myUniqueRealmId;
    /**
     * While false, handleRequest, userRequest and interClusterJoinRequest return at once; setup
     * sets it true and disableClusterRequests sets it false.
     */
    private boolean enableClusterRequests;
    /**
     * While false, user and inter-cluster requests are held in 10 ms sleep loops; setup starts it
     * false, and enableClientRequests, disableClientRequests and sClientControl events change it.
     */
    private boolean enableUserRequests;

    /**
     * Static, so it describes the one running manager; setup sets it, destroy clears it, and the
     * heartbeat stops rescheduling when it is false.
     */
    private static boolean isStarted = false;

    public static boolean isStarted() {
        return isStarted;
    }

    /**
     * Get the single instance of the cluster manager, that is the object that
     * manages the cluster
     *
     * @return Cluster manager
     */
    public static nClusterManager getInstance() {
        return myInstance;
    }//getInstance()

    /**
     * Is the cluster manager active
     *
     * @return is the cluster manager active
     */
    public static boolean isClusterActive() {
        // The null check lets callers ask before startClusterManager has created the instance.
        return myInstance != null && myInstance.isActive();
    }//isClusterActive()

    public static void startClusterManager() {
        // Replaces any earlier instance; the constructor may leave the manager without connections
        // if no member is configured.
        myInstance = new nClusterManager();
        cUserClusterManager.getInstance().register();
    }

    private nClusterManager() {
        myConfig = tlr.getInstance().getClusterConfig();
        // Resets the shared counter so the first getNextUniqueId call returns 1.
        myUniqueRealmId = 1;

        // With an empty configuration there are no connections, state manager or heartbeat until
        // newMember calls setup.
        if (myConfig.size() != 0) {
            setup();
        } else {
            fLogger.println(fLogger.sLog, "Startup: Delaying cluster manager startup since no cluster defined on this realm");
        }
    }//nClusterManager()

    /**
     * Synchronized and guarded by isStarted, so only the first call builds anything; newMember
     * calls it for every member and later calls return at once.
     */
    private synchronized void setup() {

        if (isStarted) {
            return;
        }

        isStarted = true;
        closing = false;
        enableClusterRequests = true;
        // Client requests stay held until enableClientRequests or an sClientControl event turns
        // them on.
        enableUserRequests = false;

        nBaseClusterHandler.setupTable(cUserRequestHandler.getDispatcher().getHandlers());

        myConnections = new nClusterConnectionManager(myConfig, this);
        myStateManager = new nStateManager(myConnections, this);
        // The state manager must exist before it is registered as the connection callback, hence
        // the order of these three steps.
        myConnections.addConnectionCallback(myStateManager);

        myHeartBeatTask = new ClusterHeartBeat();
        // The heartbeat's later intervals come from its reSchedule method.
        fThreadScheduler.getInstance().addTask(myHeartBeatTask, nClusterConfig.getHeartBeatInterval());
        myStoreInterest = new LinkedHashMap<String, Vector<cStoreState>>();
    }

    /**
     * Is the cluster manager active
     *
     * @return is the cluster manager active
     */
    public boolean isActive() {
        // A cluster counts as active only after createCluster or joinCluster has set its name;
        // destroy sets the name back to null.
        return myConfig.getName() != null;
    }//isActive()

    /**
     * Get the state manager for the cluster
     *
     * @return State manager for the cluster
     */
    public nStateManager getStateManager() {
        return myStateManager;
    }//getStateManager()

    /**
     * Flag for the cluster manager no to accept any more cluster requests when
     * the next close is called
     */
    public void disableClusterRequests() {
        enableClusterRequests = false;
    }//disableClusterRequests

    /**
     * Close this cluster manager
     */
    public void close() {
        // Connections are drained and closed only if setup ran; the heartbeat task is removed in
        // both cases.
        if (isStarted) {
            closing = true;
            int count = 0;

            // Polls up to 100 times at 10 ms, about one second in all, for the outgoing comms
            // queue to empty, then closes regardless.
            while (myConnections.getCommsQueueSize() != 0 && count < 100) {
                count++;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }

            myConnections.closeAll();

            try {
                // Fixed one-second pause after closing all connections, before the heartbeat task
                // is removed.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
        fThreadScheduler.getInstance().delTask(myHeartBeatTask);
    }//close()

    /**
     * Handle a new member joining the cluster
     *
     * @param member the member
     * @param request request to broadcast to the cluster, may be null
     * @throws Exception on error
     */
    public synchronized void newMember(nClusterMember member, nClusterRequest request) throws Exception {
        // destroy removes the handler table, so it is installed again before a member is added to
        // a new cluster.
        if (!nBaseClusterHandler.isInitialised()) {
            nBaseClusterHandler.setupTable(cUserRequestHandler.getDispatcher().getHandlers());
        }

        // Adding the member before setup means that, for a first member, setup builds the
        // connection manager from a configuration already holding it.
        myConfig.add(member);

        try {
            setup();
            myStateManager.addMember(member);

            if (request != null) {
                myConnections.broadcast(new nClusterEvent(nClusterEvent.sStatus, request));
            }
        } catch (Exception e) {
            // Failures in setup, the state manager or the broadcast are logged at audit level and
            // not rethrown.
            nClusterLogger.println(fLogger.sAudit, e);

        }

        // Registration runs after every new member, whether or not the block above failed.
        cUserClusterManager.getInstance().register();

    }//newMember()

    /**
     * Send a command to the master of the cluster
     *
     * @param event cluster event to send
     * @throws Exception
     */
    public nClusterEvent sendToMaster(nClusterEvent event, nRequestCompletionTask task) throws Exception {
        // The target is whatever master name the state manager currently reports; the completion
        // task may be null, as interestHasChanged passes.
        return myConnections.request(myStateManager.getMaster(), event, task);
    }//sendToMaster(nClusterEvent)

    /**
     * Send an event to every other member of the cluster that is connected
     *
     * @param event cluster event to send
     * @return the number of members it was sent to
     */
    public int sendToCluster(nClusterEvent event) {
        return myConnections.broadcast(event);
    }//sendToCluster(nClusterEvent)

    /**
     * Is the cluster member online
     *
     * @param realmName Realm name
     * @return is the realm online
     */
    public boolean isOnline(String realmName) {
        return nClusterConnectionManager.isOnline(realmName);

    }//isOnline

    /**
     * Get the current size of the cluster
     *
     * @return size of the cluster
     */
    public int size() {
        return myConfig.size();
    }//size()

    /**
     * Answers a conversion status query on the given connection, reusing the query's request id:
     * when no conversion is running it replies with a request of command 1, otherwise with an
     * sConverting request whose remote realm name carries progress.
     */
    public void convertStatus(nClusterRequest request, fBaseConnection connection) throws Exception {
        // Both checks matter: the conversion list stays non-null after ClusterConverter finishes,
        // while the current channel name goes back to null.
        if (myChannelConversions == null || myCurrentConversion == null) {
            nClusterRequest request2 = new nClusterRequest(1, request.getClusterName());
            request2.setRequestId(request.getRequestId());
            connection.write(request2);
        } else {
            nClusterRequest request2 = new nClusterRequest(nClusterRequest.sConverting, request.getClusterName());
            request2.setRequestId(request.getRequestId());
            // Progress is sent as "channel:count:total:remaining". For example,
            // "orders:120:5000:3" means 120 events of the current channel have gone through
            // cStoreConverter, 5000 is the event count of the current channel, and 3
            // channels are still queued.
            request2.setRemoteRealmName(myCurrentConversion + ":" + myConvCount + ":" + myConvTotal + ":" + myChannelConversions.size());
            connection.write(request2);
        }
    }

    /**
     * Add this instance to a new cluster
     *
     * @throws Exception on error
     */
    public void createCluster(String clusterName, nClusterRequest request, fBaseConnection connection) throws Exception {
        // A realm can be in only one cluster; a non-null name means createCluster or joinCluster
        // already ran.
        if (myConfig.getName() != null) {
            throw new Exception("Cluster already configured on this realm, " + myConfig.getName() + " with " + myConfig.size() + " nodes");
        }

        nClusterLogger.println(fLogger.sAudit, "Creation of a new cluster has been requested.");
        nClusterLogger.println(fLogger.sAudit, "Name of the new cluster is " + request.getClusterName());

        myConfig.setName(clusterName);
        nClusterMember member = new nClusterMember(tlr.getInstance().getLocalRealm(), true);
        // The creating realm takes the next id, which is 1 on a freshly constructed manager.
        member.setUniqueRealmId(getNextUniqueId());
        // The local realm's name and id are registered with nClusterEvent before newMember
        // broadcasts the request.
        nClusterEvent.setUpId(tlr.getInstance().getLocalRealm(), member.getUniqueRealmId());

        try {
            // Any exception escaping newMember is dropped so creation carries on.
            newMember(member, request);
        } catch (Exception e) {
        }

        // Local stores are queued for conversion only when the request asks for it.
        if (request.getDeleteStore()) {
            nClusterLogger.println(fLogger.sAudit, "Cluster initialisation requires local stores to be converted to cluster stores");
            tlr instance = tlr.getInstance();
            myChannelConversions = new Vector<cChannelList>();

            try {
                // Channels are read under the channel lock's read access, released in finally even
                // if iteration throws.
                instance.getChannelLock().allocateReadAccess();
                Iterator channels = tlr.getInstance().getChannels();

                while (channels.hasNext()) {
                    cChannelList output = (cChannelList) channels.next();

                    // Hidden channels and channels whose attribute type is 4 are left out of the
                    // conversion.
                    if (!output.isHidden() && output.getAttributes().getType() != 4) {
                        myChannelConversions.add(output);
                    }
                }
            } finally {
                instance.getChannelLock().deallocateReadAccess();
            }

            // With nothing to convert, neither the sConverting reply nor the thread is started;
            // otherwise the caller is told a conversion is under way before the converter starts.
            if (myChannelConversions.size() > 0) {
                nClusterRequest request2 = new nClusterRequest(nClusterRequest.sConverting, request.getClusterName());
                request2.setRequestId(request.getRequestId());
                connection.write(request2);
                new ClusterConverter().start();
            }
        }

        // The request itself goes back as the final reply on every path that reaches here, while a
        // started conversion continues in the background.
        connection.write(request);
        nClusterLogger.println(fLogger.sAudit, "Cluster initialised for " + clusterName + " assuming master for this cluster");
    }//createCluster()

    /**
     * Add's a new member to the cluster
     *
     * @param request cluster request
     */
    public void addMember(nClusterRequest request, boolean broadcastRequest) {
        // A realm name already in the configuration makes the call a no-op, so repeated additions
        // are ignored.
        if (myConfig.find(request.getRemoteRealmName()) != null) {
            return;
        }

        nClusterLogger.println(fLogger.sAudit, "Addition of new member has been received.");
        nClusterLogger.println(fLogger.sAudit, "Name of the new member is " + request.getRemoteRealmName());

        nClusterMember member = new nClusterMember(request.getRemoteRealmName(), true);
        // An id is drawn on every call but is assigned to the member only when the request is to
        // be broadcast.
        byte nextId = getNextUniqueId();
        try {
            // handleRequest passes false for additions received from another member's status
            // event, so they are not broadcast again.
            if (broadcastRequest) {
                member.setUniqueRealmId(nextId);
                newMember(member, request);
            } else {
                newMember(member, null);
            }
        } catch (Exception e) {
            nClusterLogger.println(fLogger.sWarning, e);
        }

        nClusterLogger.println(fLogger.sAudit, "Member has been added successful, waiting for remote member to connect");
    }//addMember()

    /**
     * Construct and join a new cluster already configured elsewhere
     *
     * @param request cluster request
     */
    public void joinCluster(nClusterRequest request) throws Exception {
        // Same single-cluster rule as createCluster.
        if (myConfig.getName() != null) {
            throw new Exception("Already part of a cluster " + myConfig.getName());
        }

        nClusterLogger.println(fLogger.sAudit, "Request to join a remote cluster.");
        nClusterLogger.println(fLogger.sAudit, "Name of the new cluster is " + request.getClusterName());

        myConfig.setName(request.getClusterName());
        // The remote realm is added to the configuration before newMember runs for the local
        // realm, which triggers setup; the remote member's own newMember call then finds setup
        // already done.
        nClusterMember member = new nClusterMember(request.getRemoteRealmName(), true);
        myConfig.add(member);
        nClusterMember localMember = new nClusterMember(tlr.getInstance().getLocalRealm(), true);

        try {
            newMember(localMember, null);
            newMember(member, null);
        } catch (Exception e) {
            // Failures are logged at failure level, and the success message below is still
            // written.
            nClusterLogger.println(fLogger.sFailure, e);
        }

        nClusterLogger.println(fLogger.sAudit, "Creation of a new cluster has been successful.");
    }//joinCluster()

    /**
     * Return the connection manager
     *
     * @return the connection manager
     */
    public nClusterConnectionManager getConnectionManager() {
        return myConnections;
    }//getConnectionManager()

    /**
     * Deletes the new member to the cluster
     *
     * @param realmName cluster request
     */
    public void delMember(String realmName, nClusterRequest request) {
        // Unknown realm names are ignored, so deleting an absent member is a no-op.
        if (myConfig.find(realmName) == null) {
            return;
        }

        nClusterLogger.println(fLogger.sAudit, "Deletion of member has been received.");
        nClusterLogger.println(fLogger.sAudit, "Name of the member is " + realmName);

        nClusterMember member = myConfig.find(realmName);

        if (member != null) {
            // Order is configuration, state manager, broadcast of the request when one is given,
            // then the realm entry and its connection.
            myConfig.delete(member);
            myStateManager.delMember(member);

            if (request != null) {
                myConnections.broadcast(new nClusterEvent(nClusterEvent.sStatus, request));
            }

            tlr.getInstance().remove_nRealm(realmName);
            nConnectionManager.getInstance().del(realmName);
        }

        nClusterLogger.println(fLogger.sAudit, "Member has been deleted successful");
    }//delMember()

    /**
     * Destroy this cluster
     */
    public void destroy() {
        // Stopping the heartbeat and clearing isStarted first makes the heartbeat's execute and
        // reSchedule stop acting; the state manager is suspended before connections close.
        fThreadScheduler.getInstance().delTask(myHeartBeatTask);
        isStarted = false;
        cUserClusterManager.getInstance().deregister();
        nClusterLogger.println(fLogger.sAudit, "Requested cluster be disassembled");
        if (myStateManager != null) {
            myStateManager.suspend();
        }
        myConnections.closeAll();

        // Empties the configuration one member at a time; the local realm keeps its realm entry
        // and connection, and a failure on one member is logged without stopping the loop.
        while (myConfig.size() != 0) {
            nClusterMember member = myConfig.get(0);
            myConfig.delete(member);

            try {
                if (!member.getName().equalsIgnoreCase(tlr.getInstance().getLocalRealm())) {
                    nConnectionManager.getInstance().del(member.getName());
                    tlr.getInstance().remove_nRealm(member.getName());
                }
            } catch (Throwable t) {
                fLogger.println(fLogger.sAudit,t);
            }
        }

        fLogger.println(fLogger.sAudit, "Resetting any cluster stores as local channels");

        tlr instance = tlr.getInstance();
        try {
            instance.getChannelLock().allocateReadAccess();
            Iterator channels = tlr.getInstance().getChannels();

            while (channels.hasNext()) {
                cChannelList list = (cChannelList) channels.next();

                // Only cluster-wide channels in normal mode with an nJMSChannelEngine fanout lose
                // their interest listener; no channel's cluster-wide flag is changed here.
                if (list.getAttributes().isClusterWide() == true && list.getAttributes().getChannelMode() == nConstants.CHAN_MODE_NORMAL) {
                    if ((list.getFanoutEngine() instanceof nJMSChannelEngine)) {
                        list.deregisterInterestListener();
                    }
                }
            }
        } finally {
            instance.getChannelLock().deallocateReadAccess();
        }

        fLogger.println(fLogger.sAudit, "Finished resetting cluster stores as local channels");
        // Clearing the name makes isActive false.
        myConfig.setName(null);
        myConfig.deleteAll();
        // isStarted is already false here, so close skips draining and closing connections and
        // only removes the heartbeat task.
        close();

        if (myStateManager != null) {
            myStateManager.destroy();
        }

        // isMaster, isSlave and clientConnected check these for null; a later newMember runs setup
        // again because isStarted is false.
        myConnections = null;
        myStateManager = null;

        // Counterpart of setupTable; newMember installs the table again through its isInitialised
        // check.
        nBaseClusterHandler.removeTable(cUserRequestHandler.getDispatcher().getHandlers());
    }//destroy()

    /**
     * Get the name of the master
     *
     * @return realm name
     */
    public String getMasterName() {
        return myStateManager.getMaster();
    }//getMasterName()

    /**
     * Build a redirect listing the public connections of the master
     *
     * @return redirect to the master
     *
     */
    public nServerRedirect getMasterRedirect() {
        // Joins the master realm's public connections, each followed by a comma, so two
        // connections "a" and "b" give "a,b," and none give an empty string.
        com.zalvavio.foundation.collections.Vector publicConnections = tlr.getInstance().get_nRealm(getMasterName()).getPublicConnections();
        String rnames = "";

        for (int i = 0; i < publicConnections.size(); i++) {
            fConnectionDetails dets = (fConnectionDetails) publicConnections.get(i);
            rnames += dets.toString() + ",";
        }
        nServerRedirect r = new nServerRedirect();
        r.setRNAME(rnames);
        return r;
    }//getMasterRedirect()

    /**
     * Get the current state of the cluster
     *
     * @return current state
     */
    public nLatticeMember getStatus() {
        return myStateManager.getStatus();
    }//getStatus()

    /**
     * Is this realm the master
     *
     * @return is this realm the master
     */
    public boolean isMaster() {
        // False before setup and after destroy, when there is no state manager.
        return myStateManager != null && myStateManager.isMaster();
    }//isMaster()

    /**
     * Is this realm a slave
     *
     * @return is this realm a slave
     */
    public boolean isSlave() {
        return myStateManager != null && myStateManager.isSlave();
    }//isSlave()

    /**
     * A client has connected
     *
     * @param handler Handler for the client
     * @param isSynchronous is this client synchronous
     * @param debug is this a dubug mode client
     */
    public void clientConnected(nRequestHandler handler, boolean isSynchronous, boolean debug) {
        // Ignored until the cluster is named and the state manager exists.
        if (isActive() && myStateManager != null) {
            myStateManager.getEngine().clientConnected(handler, isSynchronous, debug);
        }
    }//clientConnected()

    /**
     * Holds a client until the engine reaches master or slave state, polling once a second until
     * the configured disconnect wait is used up or the handler's close is queued; with a wait of
     * 5000 the loop sleeps at most five times. It returns false only when not ready and configured
     * to disconnect, and any Throwable is logged and treated as ready.
     */
    public boolean waitForClusterState(nRequestHandler handler) {
        try {
            boolean stillConnected = true;
            if (handler instanceof cUserRequestHandler) {
                stillConnected = !((cUserRequestHandler) handler).isCloseQueued();
            }
            int currentState = this.getStatus().getState();
            long totalWaited = 0;
            // An interrupted sleep does not add 1000 to totalWaited, so it does not count toward
            // the wait.
            while (currentState != nState.sMasterState && currentState != nState.sSlaveState && totalWaited < nClusterConfig.getDisconnectWait() && stillConnected) {
                try {
                    Thread.sleep(1000);
                    totalWaited += 1000;
                } catch (InterruptedException e) {
                }
                currentState = this.getStatus().getState();
                if (handler instanceof cUserRequestHandler) {
                    stillConnected = !((cUserRequestHandler) handler).isCloseQueued();
                }
            }

            if (currentState != 1 && currentState != 2 && nClusterConfig.willDisconnectWhenNotReady()) {
                // The session is closed only for a non-null handler that is not already closing;
                // false is returned either way.
                if (stillConnected && handler != null) {
                    cUserRequestHandler.closeSession(handler.getConnection(), true);
                }
                return false;
            } else {
                return true;
            }
        } catch (Throwable t) {
            fLogger.println(t);
            return true;
        }

    }

    /**
     * A client has disconnected
     *
     * @param handler the client
     */
    public void clientClosed(nRequestHandler handler) {
        // Handlers without a stream id are not passed to the engine.
        if (isActive() && myStateManager != null && handler.getStreamId() != null) {
            myStateManager.getEngine().clientClosed(handler);
        }
    }//clientClosed()

    /**
     * Is the specified realm a member of this cluster
     *
     * @param realm Name of the realm to check
     * @return is the specified realm a member of this cluster
     */
    public boolean isMember(String realm) {
        // Membership is whatever the configuration's find returns for the name.
        return myConfig.find(realm) != null;
    }//isMember()

    public void disableClientRequests() {
        // Only stops new client requests; those already handed to the engine are unaffected.
        enableUserRequests = false;
    }

    public void enableClientRequests() {
        // Releases any userRequest or interClusterJoinRequest calls spinning on this flag.
        enableUserRequests = true;
    }

    /**
     * Timer task that sends out a cluster heart beat
     *
     *
     */
    public final class ClusterHeartBeat extends fScheduledTask {

        /**
         * The interval is read again on every run, and -1 is returned instead once destroy has
         * cleared isStarted.
         */
        @Override
        public long reSchedule() {
            if (isStarted == false) {
                return -1;
            }

            return nClusterConfig.getHeartBeatInterval();
        }

        @Override
        public String getName() {
            return "Cluster heart beat";
        }

        /**
         * Broadcasts a heartbeat with no payload event; failures are logged as warnings so the
         * task keeps its schedule.
         */
        public void execute() {
            if (isStarted == false) {
                return;
            }
            try {
                nClusterEvent slaveRequest = new nClusterEvent(nClusterEvent.sHeartBeat, (nEvent) null);
                myConnections.broadcast(slaveRequest);
            } catch (Exception e) {
                nClusterLogger.println(fLogger.sWarning, e);

            }
        }
    }

    /**
     * Dispatches an event from another member by command; vote, request-vote, lattice update and
     * master commands return a non-synchronous sAck wrapping the request, and every other case
     * returns null, as do disabled requests and closing.
     */
    public nClusterEvent handleRequest(String originRealm, nClusterEvent request) {
        if (!enableClusterRequests) {
            return null;
        }
        nClusterEvent e = null;
        if (closing) {
            return null;
        }

        switch (request.getCommand()) {
            case nClusterEvent.sPublish:
                this.myStateManager.getEngine().queueRequest(originRealm, request);
                break;
            case nClusterEvent.sData:
                this.myStateManager.getEngine().clusterRequest(originRealm, request);
                break;
            case nClusterEvent.sStatus: {
                nClusterRequest clusterRequest;
                // Only cluster requests with sAddMember are acted on, with broadcast off so the
                // addition is not echoed; other status events are ignored.
                switch (request.getEvent().getId()) {
                    case nEventFactory.CLUSTER_REQUEST:
                        clusterRequest = (nClusterRequest) request.getEvent();
                        switch (clusterRequest.getCommand()) {
                            case nClusterRequest.sAddMember:
                                addMember(clusterRequest, false);
                                break;
                            default:
                        }
                        break;
                    default:
                }
                break;
            }
            case nClusterEvent.sRequestVote: {
                // After recording the vote, the incoming event is reused to carry this realm's
                // current master name back in the ack.
                myStateManager.vote(request.getName());
                request.setName(myStateManager.getMaster());
                nClusterEvent reply = new nClusterEvent(nClusterEvent.sAck, request);
                reply.setSynchronous(false);
                e = reply;
            }
            break;
            case nClusterEvent.sVote: {
                myStateManager.masterVote(originRealm, request.getName());
                nClusterEvent reply = new nClusterEvent(nClusterEvent.sAck, request);
                reply.setSynchronous(false);
                e = reply;
            }
            break;
            case nClusterEvent.sLatticeUpdate: {
                nConnection connection = this.getConnectionManager().getConnection(originRealm);
                // Updates are applied only from realms with a live connection; the ack is returned
                // in both cases.
                if (connection != null && connection.isAlive()) {
                    myStateManager.updateRealm(request.getUpdate());
                } else {
                    fLogger.println(fLogger.sLog, "Cluster> Ignoring cluster lattice update from " + originRealm + " since it is currently offline");
                }
                nClusterEvent reply = new nClusterEvent(nClusterEvent.sAck, request);
                reply.setSynchronous(false);
                e = reply;
            }
            break;
            case nClusterEvent.sMaster: {
                myStateManager.handleMasterRequest(request);
                nClusterEvent reply = new nClusterEvent(nClusterEvent.sAck, request);
                reply.setSynchronous(false);
                e = reply;
            }
            break;
            case nClusterEvent.sRecovery:
                // Recovery events are processed only on the master; elsewhere they are dropped
                // with a null reply.
                if (myStateManager.isMaster()) {
                    myStateManager.getEngine().clusterRequest(originRealm, request);
                }
                break;
            case nClusterEvent.sClientControl:
                // The event's debug flag is used as the on or off switch for client requests.
                enableUserRequests = request.isDebug();
                break;
            default:
                break;
        }
        return e;
    }

    public nEngine getEngine() {
        return myStateManager.getEngine();
    }

    public boolean isClusterRunning() {
        // Ready means the same two states that waitForClusterState waits for.
        return myStateManager.getEngine().getState() == nState.sSlaveState || myStateManager.getEngine().getState() == nState.sMasterState;
    }

    public void deleteStore(cChannelList channel) {
        // Drops every realm's interest record for the channel, keyed by name.
        this.myStoreInterest.remove(channel.getName());
    }

    /**
     * Records one realm's interest and store flags for a channel, then sets the channel override
     * to the OR over all realms; with realm A (interest) and B (store) the override is interest
     * and store, and after A reports both false it is store only.
     */
    public void processInterestChange(String realmName, cChannelList channel, boolean interest, boolean store, long lastEid) {
        // The remote last event id is adopted only when it differs, is not the -1 that
        // interestHasChanged passes, and the channel is not recovered; an IOException is ignored.
        if (lastEid != channel.getLastEID() && lastEid != -1 && channel.isRecovered() == false) {
            try{channel.setLastEID(lastEid);}catch(IOException ioe){}
        }
        Vector<cStoreState> channelInterest = myStoreInterest.get(channel.getName());
        if (interest == false && store == false) {
            if (channelInterest != null) {
                synchronized (channelInterest) {
                    for (int i = 0; i < channelInterest.size(); i++) {
                        cStoreState state = channelInterest.elementAt(i);
                        // Names compare ignoring case, and setting i to the size ends the loop
                        // after the first match.
                        if (state.realmName.equalsIgnoreCase(realmName)) {
                            channelInterest.removeElementAt(i);
                            i = channelInterest.size();
                        }
                    }
                    // An emptied list is removed so no channel entry lingers.
                    if (channelInterest.size() == 0) {
                        myStoreInterest.remove(channel.getName());
                    }
                }
            }
        } else {
            boolean newEntry = false;
            if (channelInterest == null) {
                channelInterest = new Vector<cStoreState>();
                newEntry = true;
            }
            synchronized (channelInterest) {
                cStoreState ourState = null;
                for (int i = 0; i < channelInterest.size(); i++) {
                    cStoreState state = channelInterest.elementAt(i);
                    if (state.realmName.equalsIgnoreCase(realmName)) {
                        ourState = state;
                        i = channelInterest.size();
                    }
                }
                if (ourState == null) {
                    ourState = new cStoreState();
                    ourState.realmName = realmName;
                    ourState.interest = interest;
                    ourState.store = store;
                    channelInterest.add(ourState);
                } else {
                    ourState.interest = interest;
                    ourState.store = store;
                }
                // A new list enters the map only after its first state is added, inside the list's
                // lock.
                if (newEntry) {
                    myStoreInterest.put(channel.getName(), channelInterest);
                }
            }
        }

        boolean interest2 = false;
        boolean store2 = false;
        // Computed from the list after the update; with no list both flags stay false.
        if (channelInterest != null) {
            for (int i = 0; i < channelInterest.size(); i++) {
                cStoreState state = channelInterest.elementAt(i);
                if (state.interest) {
                    interest2 = true;
                }
                if (state.store) {
                    store2 = true;
                }

            }
        }
        // The realm's master role is passed to the channel together with the merged flags.
        channel.setClusterOverride(interest2, store2, isMaster());
    }

    public void interestHasChanged(cChannelList channel, boolean interest, boolean store) {
        // The master applies the change locally with -1 as last event id and broadcasts it; other
        // realms send it to the master, and failures there are dropped.
        if (isMaster()) {
            processInterestChange(tlr.getInstance().getLocalRealm(), channel, interest, store, -1);
            nClusterTopicRegistration reg = new nClusterTopicRegistration(channel.getAttributes().getUniqueId(), interest, store);
            this.myConnections.broadcast(new nClusterEvent(nClusterEvent.sData, reg));
        } else {
            nClusterTopicRegistration reg = new nClusterTopicRegistration(channel.getAttributes().getUniqueId(), interest, store);
            try {
                this.sendToMaster(new nClusterEvent(nClusterEvent.sData, reg), null);
            } catch (Exception e) {
            }
        }
    }

    public void interClusterJoinRequest(nPublishedJoin m, nConnection c) {
        interClusterJoinRequest(m, c, null);
    }

    /**
     * Enqueue the inter-cluster published JOIN event
     *
     * @param m the published JOIN event to queue
     * @param c the connection the event arrived on
     * @param nextHandler handler to pass the event on to
     */
    public void interClusterJoinRequest(nPublishedJoin m, nConnection c, nHandler nextHandler) {
        // Same request gates as userRequest, but without the sendOrFail escape.
        if (!enableClusterRequests) {
            return;
        }
        // No time limit: this waits in 10 ms steps until client requests are enabled.
        while (enableUserRequests == false) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }

        if (isActive()) {
            if (isClusterRunning() && !closing) {
                // Back-pressure: the caller is held while the comms queue is larger than
                // sRequestQueueSize.
                while (myConnections.getCommsQueueSize() > nClusterConfig.sRequestQueueSize) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                }
                myStateManager.getEngine().interClusterJoinEvent(m, nextHandler);
            } else {
                // When not ready or closing, an exception event is written and the connection is
                // closed after a 10 ms pause; failures are ignored.
                try {
                    c.getConnection().write(new nExceptionEvent(17, "Cluster has not been formed yet and no cluster bound requests can be processed", 0));
                } catch (Exception e) {
                }
                try {
                    Thread.sleep(10);
                    c.getConnection().close();
                } catch (Exception e) {
                }
            }
        } else {
            try {
                c.getConnection().write(new nExceptionEvent(17, "Cluster has not been formed yet and no cluster bound requests can be processed", 0));
            } catch (Exception e) {
            }
            try {
                Thread.sleep(10);
                c.getConnection().close();
            } catch (Exception e) {
                fLogger.log.report(fLogger.sFatal, e);
            }
        }
    }//interClusterJoinRequest()

    public boolean userRequest(nRequestHandler handler, nEvent event, long requestId, nHandler nextHandler) {
        // Same as the full form with vetoOption false.
        return userRequest(handler, event, requestId, nextHandler, false);
    }

    /**
     * Checks in order: cluster requests enabled, client requests enabled, cluster named, engine
     * ready and not closing, queue back-pressure, then the engine. A false result from the engine
     * is returned only with vetoOption and a synchronous event; otherwise the callback gets the
     * event itself and true is returned.
     */
    public boolean userRequest(nRequestHandler handler, nEvent event, long requestId, nHandler nextHandler, boolean vetoOption) {
        if (!enableClusterRequests) {
            return false;
        }

        while (enableUserRequests == false) {
            // While client requests are disabled, a null event or one with sendOrFail set returns
            // false at once instead of waiting.
            if (event == null || event.sendOrFail()) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }

        if (isActive()) {
            if (!isClusterRunning() || closing) {
                try {
                    nExceptionEvent ev = new nExceptionEvent(17, "Cluster has not been formed yet and no cluster bound requests can be processed", 0);
                    handler.getConnection().write(ev);
                    if (event != null && event.getCallback() != null) {
                        // The callback receives the exception event as its response.
                        event.getCallback().response(event, ev);
                    }
                } catch (Exception e) {
                    if (fLogger.canLog(fLogger.sInformative)) {
                        fLogger.println(fLogger.sInformative, "Event callback raised exception in cluster user request");
                        fLogger.println(fLogger.sInformative, e);
                    }
                }
                try {
                    Thread.sleep(10);
                    handler.getConnection().close();
                } catch (Exception e) {
                }
                return false;
            }
            while (myConnections.getCommsQueueSize() > nClusterConfig.sRequestQueueSize) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
            boolean result = myStateManager.getEngine().userRequest(handler, event, requestId, nextHandler);
            // With vetoOption and a synchronous event, a false from the engine writes an exception
            // and closes the connection as for an unready cluster.
            if ( result == false && vetoOption && event.isSynchronous() ) {
                try {
                    handler.getConnection().write(new nExceptionEvent(17, "Cluster has not been formed yet and no cluster bound requests can be processed", 0));
                } catch (Exception e) {
                }
                try {
                    Thread.sleep(10);
                    handler.getConnection().close();
                } catch (Exception e) {
                }
                return false;
            }
        } else {
            // With no cluster named, only nSynchronous events are refused, with their request id
            // in the exception; others fall through and are reported as handled.
            if (event instanceof nSynchronous) {
                try {
                    nExceptionEvent ev = new nExceptionEvent(17, "Cluster has not been formed yet and no cluster bound requests can be processed", ((nSynchronous) event).getRequestId());
                    handler.getConnection().write(ev);
                    if (event.getCallback() != null) {
                        event.getCallback().response(event, ev);
                    }
                } catch (Exception e) {
                    fLogger.log.report(fLogger.sFatal, e);
                }
                return false;
            }
        }
        try {
            // The callback receives the event itself as its response.
            if (event != null && event.getCallback() != null) {
                event.getCallback().response(event, event);
            }
        } catch (Exception e) {
            if (fLogger.canLog(fLogger.sInformative)) {
                fLogger.println(fLogger.sInformative, "Event callback raised exception in cluster user request");
                fLogger.println(fLogger.sInformative, e);
            }
        }
        return true;
    }

    /**
     * One realm's flags for one channel; the fields are written only by processInterestChange.
     */
    public static class cStoreState {

        String realmName;
        boolean interest;
        boolean store;
    }

    /**
     * Modifier passed to performMaintenance while a channel is rewritten; it stamps each
     * nPublished with the channel's new id and counts every event for progress.
     */
    public class cStoreConverter implements fEventModifier {

        private long uniqueId;

        public cStoreConverter(long uniqueId) {
            this.uniqueId = uniqueId;
        }

        public fBaseEvent modify(fBaseEvent event) {
            if (event instanceof nPublished) {
                ((nPublished) event).setChannelAttributesId(uniqueId);
            }
            // Every event is counted, not only nPublished ones, giving convertStatus its progress
            // count.
            myConvCount++;
            return event;
        }
    }

    /**
     * Takes channels from the front of the queue one by one; each is removed from the realm's
     * channel table, converted under its own monitor, then added back even when conversion fails.
     */
    public class ClusterConverter extends fThread {

        public ClusterConverter() {
            setName("ClusterStoreConverter");
        }

        @Override
        public void run() {
            tlr instance = tlr.getInstance();

            while (myChannelConversions.size() != 0) {
                cChannelList output = myChannelConversions.elementAt(0);
                myChannelConversions.remove(0);
                myCurrentConversion = output.getName();
                myConvCount = 0;
                myConvTotal = output.getNumberOfEvents();

                // The channel is out of the realm's table for the whole conversion.
                instance.remove_nChannel(output.getName());

                synchronized (output) {
                    try {
                        processConvertedChannel(output);
                    } catch (Throwable t) {
                        fLogger.println(fLogger.sFailure, "Cluster> Exception converting local store " + output.getName() + " to cluster wide");
                        fLogger.println(fLogger.sFailure, t);
                    }
                }
                // The total is set when the channel is taken and refreshed again after the
                // channel finishes.
                myConvTotal = output.getNumberOfEvents();
                instance.add_nChannel(output);

            }
            // Null tells convertStatus that no conversion is running.
            myCurrentConversion = null;
        }

        /**
         * Marks the channel cluster-wide, gives it a new id from cStoreHelper, rewrites its events
         * with cStoreConverter, and, if the id changed, queues an nChangeAttributes carrying
         * before and after attributes for the admin queue.
         */
        private void processConvertedChannel(cChannelList channel) throws Exception {
            fLogger.println(fLogger.sInformative, "Cluster> Changing state for " + channel.getName() + " from local channel to cluster wide");
            // The copy is taken before any change so the attribute change can carry both versions.
            nChannelAttributes before = new nChannelAttributes(channel.getAttributes());
            //Do all the time consuming data changes in the channel
            channel.getAttributes().setClusterWide(true);
            long oldId = channel.getAttributes().getUniqueId();
            long newId = cStoreHelper.generateUniqueId(channel.getAttributes());
            channel.getAttributes().setUniqueId(newId);
            fLogger.println(fLogger.sInformative, "Changing ID from " + oldId + " to " + newId);
            cStoreConverter changer = new cStoreConverter(channel.getAttributes().getUniqueId());
            // Events are rewritten only when there is an event manager and either events or free
            // space; otherwise myConvCount stays 0.
            if (channel.getEventManager() != null && (channel.getNumberOfEvents() > 0 || channel.getEventManager().getPercentFree() > 0)) {
                // The directory is the channel name followed by the hex id under the data
                // directory, so "orders" with id 255 gives "ordersff".
                String newDir = fEnvironment.getDataDir() + File.separator + channel.getAttributes().getName() + Long.toHexString(channel.getAttributes().getUniqueId());
                channel.getEventManager().performMaintenance(newDir, null, changer);
            }

            //Now push it out to the rest of the cluster
            if (oldId != newId) {
                // The change event is queued only when the id actually changed.
                nChangeAttributes changes = new nChangeAttributes(before, channel.getAttributes());
                nEventDispatcher.getInstance().addToAdminQueue(changes);
            }

            fLogger.println(fLogger.sInformative, "Cluster> Completed state change " + channel.getName());
        }

    }

    /**
     * Post-increment: returns the current value, then advances it, so a fresh manager hands out 1,
     * then 2.
     */
    public static byte getNextUniqueId() {
        return myUniqueRealmId++;
    }

}//nClusterManager
