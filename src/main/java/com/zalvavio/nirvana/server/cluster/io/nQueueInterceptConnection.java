/*
 * Decorates a physical fBaseConnection so that queue deliveries written through it are also
 * replicated across the cluster when this node is master. Identity, stream, liveness and
 * event-counter calls go straight to the wrapped connection, while watermark, listener, timeout
 * and byte-count methods are local no-ops or constants. The core path is write(event, flush): the
 * event is first handed to the physical connection. Then, on the master, a published event, or a
 * batch of published events taken from an nPopQueue, is turned into an nClusterQueueEvent and
 * broadcast through the cluster connection manager. A full physical queue is remembered and
 * rethrown only if no replication broadcast returned first.
 */
package com.zalvavio.nirvana.server.cluster.io;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fCloseListener;
import com.zalvavio.foundation.io.fConnectionQueueListener;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fReconnectionHandler;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fQueueFullException;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.events.nClusterQueueEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class nQueueInterceptConnection implements fBaseConnection {

    /**
     * Copied into every nClusterQueueEvent this connection broadcasts.
     */
    private boolean hasWindow;
    private final fBaseConnection myPhysical;

    /**
     * Held for callers; nothing in this class reads it.
     */
    private boolean closeQueued = false;

    public nQueueInterceptConnection(fBaseConnection connection, boolean hasWindow) {
        myPhysical = connection;
        this.hasWindow = hasWindow;
    }

    public void setCloseQueued(boolean b) {
        closeQueued = b;
    }

    public boolean isCloseQueued() {
        return closeQueued;
    }

    @Override
    public InputStream getSockInputStream() throws fException {
        return myPhysical.getSockInputStream();
    }

    @Override
    public OutputStream getSockOutputStream() throws fException {
        return myPhysical.getSockOutputStream();
    }

    @Override
    public fEventInputStream getInputStream() {
        return myPhysical.getInputStream();
    }

    @Override
    public fEventOutputStream getOutputStream() {
        return myPhysical.getOutputStream();
    }

    public fBaseConnection getConnection() {
        return this.myPhysical;
    }


    @Override
    public void setUniqueId(long id)
    {
        myPhysical.setUniqueId(id);
    }

    @Override
    public long getUniqueId()
    {
        return myPhysical.getUniqueId();
    }

    @Override
    public fSubject getSubject() {
        return myPhysical.getSubject();
    }

    @Override
    public String getID() {
        return myPhysical.getID();
    }

    @Override
    public String getLocalID() {
        return myPhysical.getLocalID();
    }

    public String toString() {
        // Queries the physical connection twice, so the alive flag and queue size reflect the
        // moment of the call.
        return "nQueueInterceptConnection:" + getID() + " IsAlive:" + myPhysical.isAlive() + " QSize" + myPhysical.getQueueSize();
    }

    @Override
    public void close() {
        myPhysical.close();
    }

    @Override
    public boolean isAlive() {
        return myPhysical.isAlive();
    }

    @Override
    public boolean write(fBaseEvent nEvent) throws Exception {
        return write(nEvent, false);
    }

    public boolean write(fBaseEvent nEvent, boolean asyncTask, boolean remoteOnly) throws Exception {
        // remoteOnly is ignored and asyncTask is passed on as the flush flag.
        return write(nEvent, asyncTask);
    }

    public boolean write(fBaseEvent nEvent, boolean flush) throws Exception {
        boolean q = false;
        // The physical write happens first on every node; a full queue is recorded instead of
        // thrown so that replication can still run.
        try {
            myPhysical.write(nEvent, flush);
        } catch (fQueueFullException e) {
            q = true;
        }
        // the master replicates the event to the other cluster members
        if (nClusterManager.getInstance().isMaster()) {
            // The cast requires every event written on the master to be an nEvent; any other
            // fBaseEvent raises ClassCastException here.
            nEvent replicationEvent = (nEvent) nEvent;
            nPublished[] eids = null;
            // A pop carries a single event, a list, or both; the single event replaces the pop
            // itself for the checks below.
            if (nEvent instanceof nPopQueue) {
                nPopQueue popEvent = (nPopQueue) nEvent;
                replicationEvent = popEvent.getEvent();
                eids = popEvent.getEvents();
            }

            // can only send queue events to other realms if they are published
            // events
            if (replicationEvent != null && replicationEvent instanceof nPublished) {
                nPublished event = (nPublished) replicationEvent;
                if (cConstants.debug) {
                    fLogger.println(fLogger.sLog, "Broadcasting EID:" + event.getEID() + " " + event.getDictionary() + " " + getID());
                }
                // The -1 sits where nQueueRequestConnection passes its delivery id; the EID,
                // window flag and this connection's ID complete the event.
                nClusterQueueEvent popQ = new nClusterQueueEvent(event.getChannelAttributesId(), -1l, event.getEID(), this.hasWindow, getID());
                nClusterEvent disEvent = new nClusterEvent(nClusterEvent.sPublish, popQ);
                nClusterManager.getInstance().getConnectionManager().broadcast(disEvent);
                // Returning here skips the queue-full check below, so on the master a replicated
                // event does not raise fQueueFullException even when the physical write hit a full
                // queue.
                return true;
            } else if (eids != null && eids.length > 1) {
                long eid[] = new long[eids.length];
                for (int i = 0; i < eid.length; i++) {
                    eid[i] = eids[i].getEID();
                }
                // The first EID is passed negated alongside the full sequence; for EIDs 10, 11 and
                // 12 the event carries -10 and the sequence {10, 11, 12}.
                nClusterQueueEvent popQ = new nClusterQueueEvent(eids[0].getChannelAttributesId(), -1l, eids[0].getEID() * -1l, this.hasWindow, getID());
                popQ.setEIDSequence(eid);
                nClusterEvent disEvent = new nClusterEvent(nClusterEvent.sPublish, popQ);
                nClusterManager.getInstance().getConnectionManager().broadcast(disEvent);
                return true;
            }
        }
        // Reached on non-master nodes, and on the master when nothing was replicated; only then
        // does a full physical queue surface to the caller.
        if (q) {
            if (cConstants.debug) {
                fLogger.println(fLogger.sLog, "Queue full for " + getID());
            }
            throw new fQueueFullException("Full Queue");
        }
        return true;
    }

    public fBaseEvent read() throws Exception {
        return myPhysical.read();
    }

    @Override
    public void addReconnectionHandler(fReconnectionHandler fReconnectionhandler) {
        myPhysical.addReconnectionHandler(fReconnectionhandler);
    }

    @Override
    public void removeReconnectionHandler(fReconnectionHandler fReconnectionhandler) {
        myPhysical.removeReconnectionHandler(fReconnectionhandler);
    }

    @Override
    public Object getDisconnectedList(Object obj) {
        return myPhysical.getDisconnectedList(obj);
    }

    /**
     * Watermark callbacks and processObject are ignored rather than forwarded.
     */
    @Override
    public void reachedLWM() {
    }

    @Override
    public void reachedHWM() {
    }

    @Override
    public long getQueueSize() {
        return myPhysical.getQueueSize();
    }

    @Override
    public void processObject(Object obj, long size) {
    }

    @Override
    public boolean wouldBlock() {
        return myPhysical.wouldBlock();
    }

    @Override
    public String getSelector() {
        return myPhysical.getSelector();
    }

    @Override
    public long getEventTxCount() {
        return myPhysical.getEventTxCount();
    }

    @Override
    public long getEventRxCount() {
        return myPhysical.getEventRxCount();
    }

    /**
     * Unlike the event counters above, times, timeouts, event ids and byte counts are fixed
     * values, not read from the physical connection.
     */
    @Override
    public long getLastTxTime() {
        return 0;
    }

    @Override
    public long getLastRxTime() {
        return 0;
    }

    @Override
    public long getTxTimeOut() {
        return 1;
    }

    @Override
    public long getRxTimeOut() {
        return 1;
    }

    @Override
    public void setTxTimeOut(long timeout) {
    }

    @Override
    public void setRxTimeOut(long timeout) {
    }
    
    @Override
    public int getLastTxEventId() {
        return 0;
    }
    
    @Override
    public int getLastRxEventId() {
        return 0;
    }

    @Override
    public long getOutputByteCount() {
        return 0;
    }

    @Override
    public long getInputByteCount() {
        return 0;
    }

    public void addConnectionQueueListener(fConnectionQueueListener __conListener) {
    }

    @Override
    public void addConnectionQueueListener(fConnectionQueueListener listener, boolean isDraining, boolean canDrive, boolean poll, boolean LWM, boolean HWM) {
    }

    /**
     * Close listeners are not passed on to the physical connection.
     */
    @Override
    public void addCloseListener(fCloseListener l) {
    }

    @Override
    public void setBufferSize(int bufferSize) {
    }

    @Override
    public long getLastOutputByteCount() {
        return 0;
    }

    @Override
    public long getLastInputByteCount() {
        return 0;
    }

    @Override
    public void writeExternal(fEventOutputStream out) throws IOException {

    }

    @Override
    public void readExternal(fEventInputStream in) throws IOException, ClassNotFoundException {

    }
}
