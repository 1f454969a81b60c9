package com.zalvavio.nirvana.server.io;

import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nSource;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;

import java.io.IOException;

/**
 * Provides access to a low level connection. It is used as the source for events sent over,
 * or processed by, the cluster.
 */
public final class nConnection implements nSource {
    /**
     * Buffers events that arrive before a handler is set. setHandler drains them in arrival order.
     */
    private final Queue<nEvent> myQueue;
    private final nConnectionMultiplexor myMultiplexor;
    private final String myServiceName;// channel name.
    private final boolean isClient;
    private nEventHandler myHandler;
    /**
     * Counts reset requests, not completed resets.
     */
    private long resetCount = 0;
    private long mySessionId;
    private boolean isClosed = false;
    private boolean inSync = false;
    private boolean connectFinished;

    nConnection(long sessionId, nConnectionMultiplexor multiplexor, String name, boolean isClient) {
        this.mySessionId = sessionId;
        this.myMultiplexor = multiplexor;
        this.myServiceName = name;
        this.isClient = isClient;
        this.myQueue = new Queue<nEvent>();
    }

    public boolean isClient() {
        return isClient;
    }

    /**
     * Closes the connection.
     */
    public void close() {
        myMultiplexor.disconnect(this);
        // From here on, write throws IOException.
        isClosed = true;
    }

    /**
     * Reset the underlying connection.
     */
    public void reset() {
        // The counter goes up before the reset runs. The reset itself happens later on the common
        // thread pool.
        resetCount++;
        fThreadPool.getCommonThreadPool().addTask(new nResetTask(this));
    }

    /**
     * Get the underlying connection associated with the transport.
     */
    public fBaseConnection getConnection() {
        return myMultiplexor.getConnection();
    }

    /**
     * Are the transports still alive.
     * 
     * @return true if the transports are alive otherwise false.
     */
    public boolean isAlive() {
        return myMultiplexor.isOnline();
    }

    /**
     * Write an event to a remote realm.
     * 
     * @throws Exception
     *        if the connection is closed or the write fails
     */
    public void write(nEvent e) throws Exception {
        // Writes after close fail with IOException before reaching the multiplexor.
        if (isClosed)
            throw new IOException("Connection Closed");
        myMultiplexor.write(this, e);
    }

    public fSubject getSubject() {
        return myMultiplexor.getSubject();
    }

    public String getId() {
        return myMultiplexor.getConnectionId();
    }

    public nSecureRealm getRemoteRealm() {
        return myMultiplexor.getRemoteRealm();
    }

    public int available() {
        synchronized (myQueue) {
            return myQueue.size();
        }
    }

    public void updateRealmConfig(nSecureRealm realm) {
        myMultiplexor.updateRealmConfig(realm);
    }

    /**
     * Process the incoming event
     * 
     * @param event
     *        the incoming event
     */
    synchronized void handleData(final nEvent event) {
        // Every event records this connection as its source, whether it is dispatched now or
        // buffered.
        event.setEventSource(this);
        // This method and setHandler share the object lock, so no new event can run ahead of the
        // buffered ones while they are drained.
        if (myHandler != null) {
            myHandler.execute(event);
        } else {
            synchronized (myQueue) {
                myQueue.put(event);
                if (myQueue.size() > 0) {
                    myQueue.notify();
                }
            }
        }
    }

    public synchronized void setHandler(nEventHandler handler) {
        // Only the first handler is kept. A later call just drains any buffered events into the
        // existing handler.
        if (myHandler == null)
            myHandler = handler;

        if (myHandler != null) {
            synchronized (myQueue) {
                while (myQueue.size() != 0) {
                    myHandler.execute(myQueue.pop());
                }
            }
        }
    }

    public int getQueueSize() {
        // Returns 0 when no handler is set, even if events are buffered. available() reports
        // those.
        if (myHandler == null)
            return 0;
        return myHandler.getQueueSize();
    }

    /**
     * @return the events received over the physical link to the remote realm, 0 when none is open
     */
    public long getEventRxCount() {
        fBaseConnection c = getConnection();
        return c == null ? 0 : c.getEventRxCount();
    }

    /**
     * @return the events sent over the physical link to the remote realm, 0 when none is open
     */
    public long getEventTxCount() {
        fBaseConnection c = getConnection();
        return c == null ? 0 : c.getEventTxCount();
    }

    /**
     * @return the events waiting to be written on the physical link, 0 when none is open
     */
    public long getOutboundQueueSize() {
        fBaseConnection c = getConnection();
        return c == null ? 0 : c.getQueueSize();
    }

    public long getSessionId() {
        return mySessionId;
    }

    /**
     * Clears the in-sync flag and reports whether the connection has been closed.
     */
    public boolean closed() {
        // Checking for closure also clears inSync, so callers that only poll this still reset the
        // sync state.
        inSync = false;
        return isClosed;
    }

    /**
     * Sets the sessionId of the remote for this connection
     * 
     * @param id
     */
    public void setSessionId(long id) {
        mySessionId = id;
    }

    public boolean wouldBlock() {
        return myMultiplexor.wouldBlock();
    }

    public void addResumeCallback(nFlowResumeCallback cb) {
        myMultiplexor.addResumeCallback(cb);
    }

    public long getResetCount() {
        return resetCount;
    }

    public String getName() {
        return myServiceName;
    }

    public boolean isInSync() {
        return inSync;
    }

    public void setInSync(boolean b) {
        inSync = b;

    }

    public void setConnectFinished(boolean connectFinished) {
        this.connectFinished = connectFinished;
    }

    public boolean isConnectFinished() {
        return this.connectFinished;
    }

    /**
     * Runs one multiplexor reset off the caller's thread.
     */
    public static final class nResetTask implements fTask {
        private nConnection myConnection;

        public nResetTask(final nConnection connection) {
            this.myConnection = connection;
        }

        public void execute() {
            myConnection.myMultiplexor.reset();

        }

        public boolean reQueue() {
            return false;
        }

    }
}
