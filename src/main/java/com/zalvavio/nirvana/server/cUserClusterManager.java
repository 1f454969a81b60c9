/*
 * Holds back new client connections while the cluster changes state and, on certain state
 * transitions, queues pool tasks that act on connected clients according to options each client
 * set at logon. The single instance becomes a state listener through register(), which does
 * nothing unless the cluster is active. stateChange raises a shared volatile flag for its whole
 * run, and addClient polls that flag, so a caller arriving during a transition waits until the
 * flag drops. Leaving state 1 or 2 for any other state queues a disconnect scan; entering state 2
 * from a state other than 1 or 2 queues a redirect of follow-the-master clients.
 */
package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.base.fExceptionHandler;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.nirvana.base.events.nServerRedirect;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.cluster.stateEngine.nClusterStateListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.LockSupport;

public class cUserClusterManager implements nClusterStateListener {

    /**
     * Eager singleton; the constructor only logs and sets both flags false, and listener
     * registration happens separately in register().
     */
    private static final cUserClusterManager myInstance = new cUserClusterManager();
    /**
     * True for the whole body of stateChange, including its 5 second pause, and read by addClient
     * on other threads; volatile so the polling loop sees each change.
     */
    private volatile boolean clusterInStateChange;
    /**
     * Checked by register so the listener is not added again; it is set only when the cluster is
     * active.
     */
    private volatile boolean isRegistered;

    public static cUserClusterManager getInstance() {
        return myInstance;
    }

    private cUserClusterManager() {
        if (fLogger.canLog(fLogger.sSuccess)) {
            fLogger.println(fLogger.sSuccess, "Registering for cluster state change for client connection updates");
        }
        clusterInStateChange = false;
        isRegistered = false;
    }

    public void register() {
        if (isRegistered == false) {
            if (nClusterManager.isClusterActive()) {
                isRegistered = true;
                nClusterManager.getInstance().getStateManager().addListener(this);
            }
        }
    }

    public void deregister() {
        if (nClusterManager.isClusterActive()) {
            isRegistered = false;
            nClusterManager.getInstance().getStateManager().delListener(this);
        }
    }

    /**
     * Blocks the caller in 10 ms parks (10*1000*1000 ns) for as long as a state change is running
     * and returns at once otherwise; the flag is read again after every park, so a wake-up while
     * the flag is still set just parks again.
     */
    public void addClient() {
        if (clusterInStateChange == true) {
            fLogger.println(fLogger.sWarning, "UserClusterManager:> Delaying client connection while cluster state changing");
            while (clusterInStateChange == true) {
                LockSupport.parkNanos(10 * 1000 * 1000L);
            }
        }
    }


    /**
     * Equal states do nothing; the flag is cleared in finally so an exception while queuing a task
     * cannot leave addClient callers waiting for good.
     */
    public void stateChange(int oldState, int newState) {
        if (oldState != newState) {
            try {
                clusterInStateChange = true;
                // Example: 2 to 3 takes the disconnect path, 0 to 2 takes the redirect path, and 1
                // to 2 does neither.
                if (oldState == 1 || oldState == 2) {
                    if (newState != 1 && newState != 2) {
                        fThreadPool.getCommonThreadPool().addTask(new ClusterDisconnectScan());
                        // stagger the start of the next event processing by 5 seconds
                        try {
                            // The pause runs while the flag is still set, so addClient callers are
                            // held for these 5 seconds along with this listener thread; an
                            // interrupt ends it early and is only logged.
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            fLogger.println(e);
                        }
                    }
                } else {
                    if (newState == 2) {
                        fLogger.println(fLogger.sLog, "Scanning connections for Follow The Master connections");
                        fThreadPool.getCommonThreadPool().addTask(new FollowTheMaster());
                    }
                }
            } finally
            {
                clusterInStateChange = false;
            }
        }
    }

    /**
     * Pool task that closes every connection whose client asked at logon to be disconnected if the
     * cluster fails.
     */
    public static class ClusterDisconnectScan implements fTask{
        /**
         * Set only when the whole connection list was walked without an exception; reQueue returns
         * its inverse.
         */
        boolean hasFinished = false;

        public void execute() {
            Iterator<cUserRequestManager> conns;
            ArrayList<cUserRequestManager> disconnections = new ArrayList<cUserRequestManager>();
            conns = cUserRequestManager.getCurrentConnections();
            try {
                while (conns.hasNext()) {
                    cUserRequestManager ur = conns.next();
                    cUserRequestHandler ur2 = ur.getHandler();
                    if (ur2.disconnectIfClusterLost()) {
                        disconnections.add(ur);
                    }
                }
                hasFinished = true;
            } catch (Exception e) {
                fLogger.println(fLogger.sInformative, e);
            }
            for (cUserRequestManager c : disconnections) {
                fLogger.println(fLogger.sFatal, "Disconnecting client " + c.getHandler().myConnectionId + " due to cluster failure and client registered interest");
                fBaseConnection conn = c.getHandler().getConnection();
                // The attached exception gives logOffReport in cUserRequestHandler the reason it
                // prints when the session ends.
                if (conn instanceof fExceptionHandler){
                    ((fExceptionHandler) conn).setException(new Exception("Disconnecting client due to cluster failure and client registered interest"));
                }
                c.close();
            }
        }

        public boolean reQueue() {
            return !hasFinished;
        }
    }

    /**
     * Pool task that writes the cluster's master redirect event to each client that asked at logon
     * to follow the master; it records a reason on the connection but does not close it.
     */
    public static class FollowTheMaster implements fTask{
        boolean hasFinished = false;

        public void execute() {
            Iterator<cUserRequestManager> conns;
            Vector<cUserRequestManager> disconnections = new Vector<cUserRequestManager>();
            conns = cUserRequestManager.getCurrentConnections();
            try {
                while (conns.hasNext()) {
                    cUserRequestManager ur = conns.next();
                    cUserRequestHandler ur2 = ur.getHandler();
                    if (ur2.isFollowTheMaster()) {
                        disconnections.add(ur);
                    }
                }
                hasFinished = true;
            } catch (Exception e) {
                fLogger.println(fLogger.sInformative, e);
            }
            if (disconnections.size()>0){
                nServerRedirect masterRedirect;
                try{
                    // If the redirect cannot be obtained, hasFinished is reset so reQueue reports
                    // the task unfinished, and no client is touched.
                    masterRedirect = nClusterManager.getInstance().getMasterRedirect();
                }catch(Exception e){
                    hasFinished = false;
                    fLogger.println(fLogger.sFatal, "Attempted to redirect clients interested in followTheMaster however raised exception "+e.getMessage());
                    return;
                }
                for (int i = 0 ; i < disconnections.size() ; ++i){
                    cUserRequestManager c = disconnections.elementAt(i);
                   fLogger.println(fLogger.sFatal, "Redirecting client " + c.getHandler().myConnectionId + " based on connection configuration");
                   // A failing write for one client is logged and the loop moves on to the next.
                   try {
                        fBaseConnection conn = c.getHandler().getConnection();
                        conn.write(masterRedirect);
                        if (conn instanceof fExceptionHandler) {
                            ((fExceptionHandler) conn).setException(new Exception("Redirecting client based on connection configuration"));
                        }
                    } catch (Exception ex) {
                       fLogger.log.report(fLogger.sFatal, ex);
                    }

                }
            }
        }

        public boolean reQueue() {
            return !hasFinished;
        }
    }

}
