/*
 * Remote join whose target lives in another cluster, where only the cluster master forwards
 * events. The handler listens for cluster state: stateChange makes it active when this node
 * becomes master (state 1) and inactive otherwise, emptying the pending queue. restart picks a
 * realm of the remote cluster that is not known to be disconnected, schedules the connection task,
 * and rebuilds queue, filter and keys from the cluster names. The connected and disconnected
 * callbacks keep the disconnected-realm set current and trigger reconnection or a switch to
 * another realm. write refuses events while inactive.
 */
package com.zalvavio.nirvana.server.join;

import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.events.nAddJoin;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nRealm;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.cluster.stateEngine.nClusterStateListener;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.io.nConnectionManager;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.util.Iterator;

public class nRemoteClusterJoinEventHandler extends nRemoteJoinEventHandler implements nClusterStateListener {

    /**
     * Makes plumbClusterCallbacks register the cluster listener only once per handler.
     */
    private boolean hasPlumbedInCluster;
    private boolean isStarted;
    private boolean isActive;
    private String remoteClusterName;
    private boolean initialised = false;
    /**
     * Set when restart finds no usable remote-cluster realm; the next accepted connected callback
     * retries restart.
     */
    private boolean waitingForRealm = false;

    public nRemoteClusterJoinEventHandler() {
        hasPlumbedInCluster = false;
    }

    public nRemoteClusterJoinEventHandler(final String joinKey, final long session, nChannelAttributes source, nChannelAttributes target, nAddJoin parameters) {
        super(joinKey, session, source, target, parameters, false);
        hasPlumbedInCluster = false;
        plumbClusterCallbacks();
    }

    private void plumbClusterCallbacks() {
        if (hasPlumbedInCluster) {
            return;
        }
        hasPlumbedInCluster = true;
        isStarted = false;
        // Only a started master activates immediately; other nodes wait for stateChange.
        if (nClusterManager.isStarted()) {
            if (nClusterManager.getInstance().isMaster()) {
                isStarted = true;
                restart();
                isActive = true;
            } else {
                isStarted = false;
                isActive = false;
            }
        } else {
            isStarted = false;
            isActive = false;
        }
        nClusterManager.getInstance().getEngine().addListener(this);
    }

    @Override
    public synchronized void connected(nSecureRealm rlm, fSubject sub, String hostAddr) {
        // Removed from the disconnected set first, so restart may select this realm again.
        myDisconnecteds.remove(rlm);
        // The callback is accepted when it is for the current realm, or for another realm of the
        // same remote cluster while no connection exists. Example: current "A" with no connection
        // and "B" in the same remote cluster is accepted; with a live connection it is ignored.
        if (!myRealm.getName().equals(rlm.getName()) && (myConnection != null || myRealm.getRemoteClusterName() == null || !myRealm.getRemoteClusterName().equals(rlm.getRemoteClusterName()))) {
            fLogger.log.report(fLogger.sSuccess,String.format("nRemoteClusterJoinEventHandler: received a connected callback for %s while local realm is %s ignoring this callback",rlm.getName(),myRealm.getName()));
            return;
        }
        fLogger.log.report(fLogger.sSuccess, "nRemoteClusterJoinEventHandler: received a connected callback for "
                + rlm.getName() + " local realm is " + myRealm.getName());
        if (waitingForRealm) {
            restart();
        }
        // Set the fConnectionTask to run
        if (!myConnectScheduled) {
            myConnectScheduled = true;
            myActivePool.addTask(myConnectionTask);
        }
    }

    @Override
    public void disconnected(nSecureRealm rlm) {
        if (!myDisconnecteds.contains(rlm)) {
            myDisconnecteds.add(rlm);
        }
        // Only the current realm's connection is closed; the reset flags let a later connected
        // callback schedule a new connection.
        if (myConnection != null && myRealm.getName().equals(rlm.getName())) {
            myConnection.close();
            myConnection = null;
            myConnectScheduled = false;
            hasConnected = false;
        }
        // Losing the current realm triggers restart, which looks for another realm of the remote
        // cluster that is not marked disconnected.
        if (rlm.getName().equals(myRealm.getName())) {
            restart();
        }
        // Any failure looking up or notifying the source channel is only logged.
        try {
            cChannelList ncl = tlr.getInstance().get_nChannel(getSource().getUniqueId());
            if (ncl != null) {
                ncl.testForInterest(false);
            }
        } catch (Exception e) {
            if (fLogger.canLog(fLogger.sFailure)) {
                fLogger.println(fLogger.sFailure, e);
            }
        }
    }

    @Override
    public void restart() {
        if (!nClusterManager.isStarted()) {
            return;
        }
        if (!nClusterManager.getInstance().isMaster()) {
            return;
        }
        plumbClusterCallbacks();
        try {
            myTlr = tlr.getInstance();
            // Cached from the destination realm's configuration, then read again below once the
            // source channel is found.
            if (remoteClusterName == null) {
                remoteClusterName = myTlr.get_nRealm(myDestination.getRealm().getName()).getRemoteClusterName();
            }

            // When initialConnection is true and there is no live connection, the first matching
            // realm not marked disconnected becomes myRealm; if none is found, the handler waits
            // and returns before building any other state.
            if (initialConnection == true) {
                if (myConnection == null || !myConnection.isAlive()) {
                    boolean found = false;
                    Iterator iter = myTlr.get_nRealms();
                    while (iter.hasNext()) {
                        nSecureRealm r = (nSecureRealm) iter.next();
                        if (r.getRemoteClusterName() != null && r.getRemoteClusterName().equals(remoteClusterName) && !myDisconnecteds.contains(r)) {
                            debugLog("Selecting new realm: " + r.getName()
                                    + " for inter-cluster join, key:" + myKey);
                            myRealm = r;
                            found = true;
                            waitingForRealm = false;
                            myConnectScheduled = true;
                            myActivePool.addTask(myConnectionTask);
                            break;
                        }
                    }
                    if (!found) {
                        waitingForRealm = true;
                        return;
                    }
                }
            }
            myMasterFlag = true;
            myNcl = myTlr.get_nChannel(mySource.getName());

            // If the source channel is missing, it returns before the queue, keys, connection task
            // and callbacks are set up.
            if (myNcl == null) {
                return;
            }
            nHandler.checkRestarted(myNcl);
            myQueue = new Queue();
            if (getSelector() != null) {
                MessageFilter m = new MessageFilter(getSelector());
                myFilter = m.createFilter();
            }
            String clusterName = nClusterManager.getInstance().getStateManager().getConfig().getName();
            remoteClusterName = myTlr.get_nRealm(myDestination.getRealm().getName()).getRemoteClusterName();

            myLocalRealm = clusterName;
            myLastEid = myNcl.getLastEID();
            myActiveTask = new ActiveTask();
            // Example: source "s", local cluster "c1", destination "d", remote cluster "c2" give
            // "s@c1", myRemoteKey "d@c2" and myDestKey "s@c1:d@c2".
            myJinfo = mySource.getName() + "@" + clusterName;
            myJinfoBytes = fStringByteConverter.convert(myJinfo);
            myRemoteKey = myDestination.getName() + "@" + remoteClusterName;
            myDestKey = mySource.getName() + "@" + clusterName + ":" + myDestination.getName() + "@" + remoteClusterName;
            // If reading the source realm throws, the local realm node and its mount point are
            // assigned instead.
            try {
                mySource.getRealm();
            } catch (Exception e) {
                nSecureRealm localRealm = myTlr.getLocalRealmNode();
                mySource.setRealm(new nRealm(localRealm.getName(), localRealm.getConnections()));
                mySource.getRealm().setMountPoint(localRealm.getMountPoint());
            }
        } catch (Exception e) {
            // Any failure above is logged and the method continues to create the connection task.
            fLogger.log.report(fLogger.sSuccess, e);
        }
        isReconnectQueued = true;
        myConnectionTask = new nConnectionTask();
        // Connection callbacks are registered once per handler, for every realm that belongs to
        // the remote cluster.
        if (!initialised) {
            // Add either a wan or local connection callback to the cluster
            // realm for an available connection
            Iterator iter = myTlr.get_nRealms();
            while (iter.hasNext()) {
                nSecureRealm r = (nSecureRealm) iter.next();
                if (r.getRemoteClusterName() != null && r.getRemoteClusterName().equals(remoteClusterName)) {
                    nConnectionManager.getInstance().addConnectionCallback(r.getName(), this);
                }
            }
            initialised = true;
        }
    }

    @Override
    public boolean isActive() {
        return isActive;
    }

    @Override
    public int write(nEvent e) {
        // If inactive, it retries plumbing, which does nothing after the first call; 0 means the
        // event was not taken.
        if (!isActive) {
            plumbClusterCallbacks();
            if (!isActive) {
                return 0;
            }
        }

        return super.write(e);

    }

    @Override
    public void stateChange(int topologyVersionId, int state) {
        // state 1 means this node became the cluster master
        if (state == 1) {
            // isStarted is set only by plumbClusterCallbacks, so restart runs here unless this
            // node was already master at plumbing time.
            if (!isStarted) {
                restart();
            }
            isActive = true;
        } else {
            isActive = false;
            // On losing mastership, queued events are discarded.
            while (myQueue != null && myQueue.size() != 0) {
                myQueue.pop();
            }
        }

    }
}
