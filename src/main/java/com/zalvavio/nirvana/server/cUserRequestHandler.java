/*
 * Handles one client connection on the server: it gives the session an identifier, registers
 * itself for the connection's read events, validates and dispatches each event, and records the
 * options the client sent at logon. Events arrive through readEventHandler and are filtered in
 * eventHandler. Once the owning cUserRequestManager has validated the client, they are passed to
 * nEventDispatcher with the session ID. Teardown goes through close(boolean), whose main cleanup
 * runs once per handler, detaching it from logs, channels and stores and shutting down the
 * manager. Static helpers and two single-purpose pools let a close be requested by connection or
 * session ID and run off the caller's thread.
 */
package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fExceptionHandler;
import com.zalvavio.foundation.base.fStatsManager;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fConnectionAsyncSpinLockReadHandler;
import com.zalvavio.foundation.io.fConnectionHandler;
import com.zalvavio.foundation.io.fFilterConnection;
import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.base.events.nConnectionUpdate;
import com.zalvavio.nirvana.base.events.nEmptyEvent;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nServerHandshake;
import com.zalvavio.nirvana.base.events.nTXPublishCommit;
import com.zalvavio.nirvana.base.events.nTXPublishRequest;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.server.cluster.io.nQueueInterceptConnection;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.config.cConnectionConfig;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.plugins.nPluginManager;
import com.zalvavio.nirvana.server.recovery.cRecoveryDaemon;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.cStoreHelper;
import com.zalvavio.nirvana.server.store.nClientStoreMapping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * This is intended to handle all the incoming events from a user
 */

public class cUserRequestHandler extends nRequestHandler implements fConnectionHandler {
    /**
     * Runs ClientSessionClose tasks, the full teardown through closeUserHandler, away from the
     * thread that requested it.
     */
    protected static final fThreadPool myUserClosePool = setup("Client session closer");
    /**
     * Runs OldSessionClose tasks, which only close a raw connection; used when no handler is found
     * or a handler's connection still needs closing.
     */
    protected static final fThreadPool myClosePool = setup("Orphaned session closer");

    /**
     * Seeded from the timer; supplies the random byte mixed into each session ID in the
     * constructor.
     */
    private static final Random rnd = new Random(fTimer.getTicks());
    /**
     * Read by eventHandler for every publish-type event; static, so the setter switches throttling
     * for all handlers at once.
     */
    private static boolean throttlePublishing = nRuntime.sEnableThrottlingOnMemoryThreshold;

    final private static fThreadPool setup(String threadname) {
        return new fThreadPool(threadname, 1, 10, 500, 0, 4);
    }

    public static boolean isPublisherThrottlingEnabled() {
        return throttlePublishing;
    }

    public static void setPublisherThrottlingEnabled(boolean throttle) {
        throttlePublishing = throttle;
    }


    public static Iterator<cUserRequestManager> getActiveConnections() {
        return cUserRequestManager.getCurrentConnections();
    }

    public static nEventDispatcher getDispatcher() {
        return nEventDispatcher.getInstance();
    }

    /**
     * Applies the size to the connection of each handler cUserRequestManager currently lists;
     * connections added later are not touched by this call.
     */
    public static void setBufferSize(int size) {
        Iterator<cUserRequestManager> activeConnections = cUserRequestHandler.getActiveConnections();
        while (activeConnections.hasNext()) {
            activeConnections.next().getHandler().myConnection.setBufferSize(size);
        }
    }

    private final cUserRequestManager myManager;
    protected long myStartTime;
    private long mySessionId = 0;
    private long myEstablishedTime;
    /**
     * Guarded by this handler's monitor; the first close(boolean) to set it does the teardown, and
     * later calls return early.
     */
    private boolean isClosed = false;
    /**
     * This flag and followTheMaster are copied from the logon handshake in logOnReport and read by
     * the cluster-state tasks in cUserClusterManager.
     */
    private boolean disconnectIfClusterLost = false;
    private boolean followTheMaster = false;
    /**
     * Set under the handler's monitor by closeSession, so that method queues or closes a handler
     * only once however often it is called for the same connection.
     */
    private boolean isQueued = false;
    /* set when the client has logged on, from its handshake */
    private boolean isLoggedIn = false;
    private boolean isAdminConnection = false;
    private final nClientStoreMapping myStoreInterest = new nClientStoreMapping();

    /**
     * Closes synchronously on the caller's thread; an unknown session ID does nothing.
     */
    public static void closeOldSession(long sessionID) {
        cUserRequestHandler rh = cUserRequestManager.findHandler(sessionID);
        if (rh != null) {
            closeUserHandler(rh);
        }
    }

    public static void closeSession(fBaseConnection conn)
    {
        closeSession(conn, false);
    }

    public static void closeSession(fBaseConnection conn, boolean dispatch)
    {
        // Only one wrapper layer is removed, so the handler lookup uses the connection directly
        // beneath a filter or queue-intercept wrapper.
        if (conn instanceof fFilterConnection)
            conn = ((fFilterConnection) conn).getConnection();
        else if (conn instanceof nQueueInterceptConnection)
            conn = ((nQueueInterceptConnection) conn).getConnection();
        cUserRequestHandler rh = cUserRequestManager.findHandler(conn);
        if (rh != null)
        {
            // This method can be called loads of times for the same connection
            // this only needs to be processed once
            synchronized(rh)
            {
                if (rh.isQueued)
                    return;
                else
                    rh.isQueued = true;
            }


            if (dispatch)
            {
                myUserClosePool.addTask(new ClientSessionClose(rh));
            }
            else
                closeUserHandler(rh);
            return;
        }
        // With no handler found, a live connection is still closed on the orphan pool; a dead one
        // is left alone.
        if (conn.isAlive())
            myClosePool.addTask(new OldSessionClose(conn));
    }

    /**
     * Unlike closeSession, this neither checks nor sets isQueued, so each call queues another
     * teardown.
     */
    public static void dispatchClose(cUserRequestHandler rh) {
        myUserClosePool.addTask(new ClientSessionClose(rh));
        fLogger.println(fLogger.sFailure,"RealmRequest> " + Long.toHexString(rh.mySessionId) + " Scheduling closure of connection");
    }

    /**
     * Clearing closeConnection first makes close(boolean) skip closing the socket on this thread.
     * The list removals, channel scan and listener notification are repeated here so they still
     * run when close() returned early, as it does on a fan-out worker or after an earlier close.
     * An exception is logged and the socket close is still considered below.
     */
    public static void closeUserHandler(cUserRequestHandler rh) {
        try {
            rh.closeConnection=false;
            rh.close();
            rh.removeFromStandardLists();
            rh.scanChannelLists();
            rh.notifyConnectionListeners(rh, false);
        } catch (Exception e) {
            fLogger.println(fLogger.sAudit, e);
        }
        // closeConnection was cleared above, so unless close() set it back this condition holds
        // and the socket close goes to myClosePool.
        if (rh.myConnection.isAlive() || !rh.closeConnection) {
            myClosePool.addTask(new OldSessionClose(rh.myConnection));
            fLogger.println(fLogger.sFailure,"UserRequest>  " + Long.toHexString(rh.mySessionId) + " Scheduling closure of connection");
        }
    }

    public static Vector getRegisteredConfigUpdates() {
        return myConfigUpdates;
    }


    public cUserRequestHandler(fBaseConnection conn, long sessionID, String protocol, cUserRequestManager manager) {
        this(conn, sessionID, protocol, manager, "", "", "" , "", "");
    }

    public cUserRequestHandler(fBaseConnection conn, long sessionID, String protocol, cUserRequestManager manager,
                               String myJavaVersion, String myOSVersion, String myOSName, String myBuildName, String myBuildDate) {
        super(conn);
        long rand = rnd.nextInt();
        this.myEstablishedTime = fTimer.getTicks();
        // Session ID is sessionID shifted left 8 bits plus a random byte (0 to 255) placed at bits
        // 32 to 39. Example: sessionID 5 and byte 0x3A give 0x500 + 0x3A00000000 = 0x3A00000500.
        // Bits of sessionID from bit 24 upward also reach bit 32 and above, where they add onto
        // the random byte.
        this.mySessionId = ((sessionID << 8) + ((rand &0xff) << 32));
        // The unique ID is the upper 32 bits of the session ID, 0x3A in the example above.
        conn.setUniqueId(this.mySessionId >> 32);
        this.myProtocol = protocol;

        this.myJavaVersion = myJavaVersion;
        this.myOSVersion = myOSVersion;
        this.myOSName = myOSName;
        this.myBuildName = myBuildName;
        this.myBuildDate = myBuildDate;

        this.myStartTime = fTimer.getTicks();
        this.myManager = manager;
        this.myConnectionId = myConnection.getID();
        // Added to the client monitor here and removed again in close(boolean).
        nClientMonitor.getInstance().addClientHandler(this);
        // A null protocol leaves isJavascript at its inherited value.
        if (protocol!=null) {
            isJavascript = manager.isComet();
        }
    }

    public static int getActiveConnectionCount() {
        return cUserRequestManager.getCurrentConnectionSize();
    }

    public String getName() {
        if (myConnection.getSubject() == null)
            return "User Thread for " + myConnectionId;
        else
            return "User Thread for " + myConnection.getSubject().toString();
    }

    public nClientStoreMapping getClientStoreMapping()
    {
        return myStoreInterest;
    }

    public boolean isCloseQueued()
    {
        return isQueued;
    }

    /**
     * When the timeout channel exists, its recovery for this connection starts before the handler
     * is registered; a connection that is not an fConnection gets no read callbacks registered
     * here, and a registration error is only logged.
     */
    public void registerForEvents(boolean callHandlers) {
        cChannelList timeoutList = tlr.getInstance().get_nChannel("/RealmSpecific/NirvanaTimeoutChannel");
        if (timeoutList != null) {
            cRecoveryDaemon.getDaemon().startRecovery(0, myConnection, timeoutList);
        }

        myConnectionId = myConnection.getID();
        try {
            if ((myConnection instanceof fConnection))
                ((fConnection) myConnection).registerHandler(this, callHandlers);
        } catch (Exception e) {
            fLogger.println(e);
        }
    }


    /**
     * @return the ticks (fTimer) at which this handler was created
     */
    public long getStartTime() {
        return myStartTime;
    }

    /**
     * @return true once the client has logged on
     */
    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    /**
     * @return true when the client logged on as an admin connection
     */
    public boolean isAdminConnection() {
        return isAdminConnection;
    }

    public boolean disconnectIfClusterLost(){
        return disconnectIfClusterLost;
    }

    public boolean isFollowTheMaster(){
        return followTheMaster;
    }

    /**
     * Called with the client's logon handshake: marks the session logged in and copies its admin,
     * cluster-loss, priority-read and follow-the-master options before writing the security log
     * line.
     */
    public void logOnReport(nServerHandshake v) {
        fSubject subject = myConnection.getSubject();

            isAdminConnection = v.isAdmin();
            isLoggedIn = true;
            disconnectIfClusterLost = v.getDisconnectIfClusterFails();
            requestedHighPriorityRead = v.isRequestPriorityConnection();
            followTheMaster = v.isFollowTheMaster();
            if (requestedHighPriorityRead)
            {
                // A priority read thread is requested only when sPriorityReadingType is non-zero
                // and fewer spin-lock read handlers exist than sMaxSpinLockClients, passing true
                // only when the type is 2; when refused, the flag is cleared on the handshake
                // object itself.
                if ((cConnectionConfig.sPriorityReadingType != 0) && (fConnectionAsyncSpinLockReadHandler.InstanceCount.get() < cConnectionConfig.sMaxSpinLockClients))
                {
                    try {
                        ((fConnection) myConnection).requestPriorityReadThread(cConnectionConfig.sPriorityReadingType == 2);
                    } catch (Exception e) {
                        fLogger.println(e);
                    }
                }
                else
                {
                    fLogger.log.report(fLogger.sSecurity, "UserManager: User " + subject.toString() + " Requested High Priority Read but count has been exceeded, request denied");
                    v.setRequestPriorityConnection(false);
                }
            }

            fLogger.log.report(fLogger.sSecurity, "UserManager: User " + subject.toString() + " Logged In using " + myManager.myDriver.getType() +
                    " ( DataStreamListener:" + v.isEnableDataStream() + " Admin:" + v.isAdmin() + " OS:" + v.getOSName() + " Version:" + v.getOSVersion() + ", " + v.getJavaVersion() + " Client Build : " + v.getBuildName() + "  Build Date : " + v.getBuildDate() + " ) " +
                    "Session Id = " + Long.toHexString(mySessionId) + " ID: " + myConnection.getID());
    }

    /**
     * The reason comes from the exception attached to the connection, such as those the
     * cluster-state tasks set, and is otherwise reported as unknown. Duration is the tick
     * difference divided by 1000 with truncation, so 90500 gives 90. The whole body sits in catch
     * Throwable so a logging failure never propagates.
     */
    public void logOffReport() {
        try {

        fSubject subject = myConnection.getSubject();
        if (subject == null) {
            // Placeholder subject lets the report run for a connection that closed before being
            // authorised.
            subject = new fSubject("JavascriptClientNotYetAuthorised@host");
        }

        if ((myConnection instanceof fExceptionHandler) && (((fExceptionHandler) myConnection).getException() != null )){
            if (fEnvironment.isDebugEnabled("mqtt")) {
                ((fExceptionHandler) myConnection).getException().printStackTrace();
            }
            fLogger.println(fLogger.sSecurity, "UserManager: User " + subject.toString() +
                " Logged Out using " + myProtocol +
                ", Reason : " + ((fExceptionHandler) myConnection).getException().getClass().getName() + " " + ((fExceptionHandler) myConnection).getException().getMessage() +
                ", session established for " + (fTimer.getTicks() - myEstablishedTime) / 1000 +
                " seconds, Session Id = " + Long.toHexString(mySessionId) + " ID: " + myConnection.getID());
        }
        else {
            fLogger.println(fLogger.sSecurity, "UserManager: User " + subject.toString() +
                " Logged Out using " + myProtocol +
                ", Reason : unknown, session established for " + (fTimer.getTicks() - myEstablishedTime) / 1000 +
                " seconds, Session Id = " + Long.toHexString(mySessionId) + " ID: " + myConnection.getID());
        }

        } catch (Throwable t) {
            fLogger.println(t);
        }
    }

    public void registerLoopForEvents() {
        notifyConnectionListeners(this, true);
    }

    @Override
    public void close() {
        close(false);
        super.close();
    }

    @Override
    public void close(boolean clientClosedEvent) {
        // Fan-out worker threads hand the cleanup over to the close pool
        if (Thread.currentThread().getName().startsWith("fan-out-worker")) {
            myUserClosePool.addTask(new ClientSessionClose(this));
            return;
        }

        try {
            super.close();
            // clientClosed only moves from false to true: once a client-initiated close is
            // recorded, a later close(false) keeps it.
            if (!clientClosed) {
                clientClosed = clientClosedEvent;
            }
            nClientMonitor.getInstance().delClientHandler(this);
        } catch (Throwable t) {
            fLogger.println(t);
        }

        // Steps above this block run on every call; everything after it runs only for the first
        // caller.
        synchronized (this) {
            if (isClosed)
                return;
            isClosed = true;
        }
        // closeHandler calls close() again, which re-enters this method and stops at the isClosed
        // check, then shuts down the owning manager.
        closeHandler();

        try {
            // closeUserHandler clears closeConnection so the socket is closed later on myClosePool
            // rather than here.
            if (closeConnection)
                myConnection.close();
        } catch (Throwable t) {
            fLogger.println(t);
        }

        removeFromStandardLists();
        scanChannelLists();
        notifyConnectionListeners(this, false);
        if ( nClusterManager.isClusterActive())
            nClusterManager.getInstance().clientClosed(this);


    }

    private void removeFromStandardLists() {
        deregisterForConfigUpdates();
        fAudit.log.delListener(this);
        fLogger.log.delListener(this);
        if (nPluginManager.getAccessLog() != null) {
            nPluginManager.getAccessLog().delListener(this);
        }
        if (nPluginManager.getPluginLog() != null) {
            nPluginManager.getPluginLog().delListener(this);
        }
        if (nPluginManager.getErrorLog() != null) {
            nPluginManager.getErrorLog().delListener(this);
        }
        myConnectionListener.remove(this);
    }

    /**
     * Detaches this connection from every channel and removes the client from each store it is
     * attached to, in two phases: collection while holding channel read access, then removals
     * after that access is released.
     */
    private void scanChannelLists() {
        if (fLogger.canLog(fLogger.sInformative))
            fLogger.log.report(fLogger.sInformative, Long.toHexString(mySessionId) + ": scanning channel lists for dangling links");
        try {
            // Look in the timeout channel
            cChannelList timeoutList = tlr.getInstance().get_nChannel("/RealmSpecific/NirvanaTimeoutChannel");
            if (timeoutList != null) {
                // The timeout channel's own monitor is held while the connection is deleted from
                // it.
                synchronized (timeoutList) {
                    timeoutList.deleteConnection(myConnection);
                }
            }
        } catch (Throwable t) {
            fLogger.println(t);
        }

        // The finally below releases the read access even if iteration throws.
        tlr.getInstance().getChannelLock().allocateReadAccess();
        List<cChannelList> list = new ArrayList<cChannelList>();
        try {
            Iterator<cChannelList> channels = tlr.getInstance().getChannels();
            while (channels.hasNext()) {
                cChannelList ccl = channels.next();
                if (ccl != null) {
                    try {
                        ccl.delConnectionListener(myConnection);
                    } catch (Throwable t) {
                        fLogger.println(t);
                    }
                    // A channel is collected when the client holds store interest in it or the
                    // channel still lists the connection.
                    if (myStoreInterest.hasInterest(ccl) || ccl.containsConnection(myConnection)){
                        list.add(ccl);
                    }
                }
            }
        } finally {
            tlr.getInstance().getChannelLock().deallocateReadAccess();
        }

        Iterator<cChannelList> attached = list.iterator();
        while (attached.hasNext()) {
            cChannelList ccl = attached.next();

            try {
                // Counts are decremented and listeners notified only when removal reports true;
                // each channel connection listener gets its own update carrying the connection ID
                // and clientClosed, and a listener whose write throws is closed.
                if (cStoreHelper.removeUserFromStore(ccl, this)) {
                    ccl.decrementCounts();
                    // Notify any connection listeners
                    fBaseConnection[] listeners = ccl.getConnectionListeners();
                    for (int i = 0; i < listeners.length; i++) {
                        nConnectionUpdate upd = ((nEventFactory) nEventFactory.getDefault()).getConnectionUpdate(ccl.getAttributes(), myConnection.getID(), clientClosed);
                        try {
                            listeners[i].write(upd);
                        } catch (Throwable t) {
                            listeners[i].close();
                        }
                    }
                }else {
                    // When removal returned false but the channel has named subscribers, removal
                    // is tried once more with its result ignored.
                    if (ccl.hasNamedSubscribers()){
                        if (cConstants.sNamedPriorityDebug)
                        {
                            fLogger.println(fLogger.sLog, "NMDSUB > ScanChannelList(" + myConnection.getID() + ", " + ccl.getName() + ") Forcing through removeFromStore");
                        }
                        cStoreHelper.removeUserFromStore(ccl, this );
                    }
                }
            }catch (Exception e){
                // A failure on one channel is logged and the remaining channels are still
                // processed.
                fLogger.println(fLogger.sInformative, "Error while removing queue subscriber "+e.getMessage());
            }
        }
    }

    /**
     * myManager is final, so the synchronized copy is null only if the constructor was given null.
     */
    public void closeHandler() {
        close();
        cUserRequestManager manager = null;
        synchronized (this) {
            if (myManager != null)
                manager = myManager;
        }
        if (manager != null)
            manager.shutdown();
    }

    /**
     * With stats on, the time eventHandler takes in nanoseconds is logged and passed to
     * fStatsManager under 3; event handling is the same either way.
     */
    public void readEventHandler(fBaseEvent evt) {
        if (fStatsManager.useStats) {
            long n1 = System.nanoTime();
            eventHandler(evt);
            long n2 = System.nanoTime();
            long delta = n2 - n1;
            if (fLogger.canLog(fLogger.sSuccess))
                fLogger.log.report(fLogger.sSuccess, Long.toHexString(mySessionId) + ": Dispatched request in " + delta + " ns");
            fStatsManager.update(3, delta);
        }
        else
            eventHandler(evt);
    }

    private void eventHandler(fBaseEvent evt) {

        // After disableClientRequests, every event on every handler is dropped without reply.
        if (!requestsEnabled) {
            return;
        }
        try {
            // An event that is not an nEvent throws here and, through the Exception handler below,
            // closes the connection.
            nEvent e = (nEvent) evt;

            if (e.getId() == nEventFactory.OOB_PLACEHOLDER) {
                return;
            }

            if (e instanceof nEmptyEvent) {
                fLogger.println(fLogger.sFailure, "UserRequest> Unsupported version request");
                // An nEmptyEvent is logged as an unsupported version and the connection is closed
                // after a 1 second pause on this reading thread.
                Thread.sleep(1000);
                myConnection.close();
                return;
            }

            if (throttlePublishing && (e instanceof nPublished || e instanceof nTXPublishCommit || e instanceof nTXPublishRequest))
            {
                // Publish-type events hold this reading thread in myPublishDelay sleeps for as
                // long as the memory manager reports its threshold reached; other events are not
                // delayed.
                while (fMemoryManager.getInstance().hasReachedThreshold())
                {
                    Thread.sleep(cConstants.myPublishDelay);
                }
            }

            // hasValidated short-circuits, so validateClientCanConnect runs only until the manager
            // reports validation; a refused client's connection is closed and the event dropped.
            if (myManager.hasValidated() || myManager.validateClientCanConnect() == true) {
                if (!isClosed) {
                    nEventDispatcher.getInstance().dispachEvent( this, e, mySessionId);
                }
                if (myManager.hasValidated()) {
                    // Listeners are told of the connection only after the handshake event has been
                    // dispatched and validation holds.
                    if (evt instanceof nServerHandshake) {
                        notifyConnectionListeners(this, true);

                    }
                }
            } else {
                myConnection.close();
            }
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError is reported to the application and the memory manager before the
            // connection is closed; any other exception closes it without logging.
            fBaseApplication.getApplication().memoryError(Long.toHexString(mySessionId) + ": Request Handler raised an OutOfMemoryError");
            fMemoryManager.getInstance().handleOutOfMemoryException(e);
            fLogger.log.report(fLogger.sWarning, Long.toHexString(mySessionId) + ": Closing connection due to Out Of Memory Error");
            myConnection.close();
        } catch (Exception e) {
            myConnection.close();
        }
    }

    /**
     * Static and shared by all handlers; nothing here sets it back to true.
     */
    private static boolean requestsEnabled = true;

    public static void disableClientRequests() {
        requestsEnabled = false;
        fLogger.println(fLogger.sFailure, "Shutdown: Disabling client requests");
    }

    public long getSessionId() {
        return mySessionId;
    }

    public void setJavaVer(String ver) {

        this.myJavaVersion = ver;
    }

    public void setOSVer(String ver) {
        this.myOSVersion = ver;

    }

    public void setOSName(String name) {
        this.myOSName = name;

    }

    public void setBuildName(String name) {
        this.myBuildName = name;

    }

    public void setBuildDate(String date) {
        this.myBuildDate = date;

    }

    /**
     * Closes a bare connection once; reQueue returning false means the task is not run again.
     */
    static final public class OldSessionClose implements fTask {
        fBaseConnection myConnection;

        public OldSessionClose(fBaseConnection conn) {
            myConnection = conn;
        }

        public void execute() {
            myConnection.close();
        }

        public boolean reQueue() {
            return false;
        }
    }

    /**
     * Runs the full closeUserHandler teardown on whichever pool thread picks it up.
     */
    static final public class ClientSessionClose implements fTask {
        cUserRequestHandler myConnection;

        public ClientSessionClose(cUserRequestHandler conn) {
            myConnection = conn;
        }

        public void execute() {
            cUserRequestHandler.closeUserHandler(myConnection);
        }

        public boolean reQueue() {
            return false;
        }
    }


}
