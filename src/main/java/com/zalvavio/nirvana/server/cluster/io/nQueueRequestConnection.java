/*
 * Presents a queue pop request that arrived from another realm as an fBaseConnection, so local
 * queue code can deliver to it and have the result relayed over the cluster. It wraps the
 * nConnection to the remote realm and keeps the requester's id, subject, delivery id and whether
 * the pop used a window; the id is also split into byte forms for subject and host. write routes
 * by event type: cluster events go straight to the remote realm, while pops and published events
 * become nClusterQueueEvents stamped with the delivery id. A pop that carries nothing is reported
 * back only to the requesting realm, whereas real deliveries are broadcast to all members.
 * Reconnection handlers are adapted into flow-resume callbacks on the wrapped connection.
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
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.events.nClusterQueueEvent;
import com.zalvavio.nirvana.server.io.nConnection;
import com.zalvavio.nirvana.server.io.nFlowResumeCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class nQueueRequestConnection implements fBaseConnection {

    /**
     * Adapts an fReconnectionHandler to the nConnection flow-resume callback, passing the outer
     * request connection, not the nConnection, to reconnect when flow resumes.
     */
    class nFlowResumeToReconnectMap implements nFlowResumeCallback {
        fReconnectionHandler myHandler = null;

        public nFlowResumeToReconnectMap(fReconnectionHandler h) {
            myHandler = h;
        }

        public void resume() {
            myHandler.reconnect(nQueueRequestConnection.this);
        }
    }

    private final nConnection myActualConnection;
    private final String myRemoteId;
    private byte[] myRemoteIdBytes;
    private byte[] myRemoteHostBytes;
    private fSubject myRemoteSubject;
    private boolean closeQueued = false;
    /**
     * True when the originating pop asked for a non-zero window; copied into every queue event
     * this connection sends.
     */
    private boolean hasWindow;
    /**
     * Delivery id of the originating pop, included in each nClusterQueueEvent built by write.
     */
    private long myDeliveryId = -1;

    public nQueueRequestConnection(nConnection connection, nPopQueue queue, String id, fSubject theirSubject) {
        myActualConnection = connection;
        myRemoteId = id;
        myRemoteSubject = theirSubject;
        // queue must be non-null; its window size and delivery id are read once here, and no
        // method changes them afterwards.
        hasWindow = queue.getWindowSize() != 0;
        myDeliveryId = queue.getDeliveryId();
        try {
            // The id is split on colons: the first part becomes the subject bytes, and parts two
            // and three, rejoined with a colon, become the host bytes. So u:h:1 gives u and h:1,
            // and any further part is ignored.
            String[] a = id.split(":");
            // split drops trailing empty strings, so an id made only of colons gives an empty
            // array and leaves both byte fields null.
            if (a.length > 0) {
                myRemoteIdBytes = fStringByteConverter.convert(a[0]);
            }
            // With fewer than three parts the host bytes stay null and the problem is only logged;
            // construction still succeeds.
            if (a.length > 2) {
                myRemoteHostBytes = fStringByteConverter.convert(a[1] + ":" + a[2]);
            } else {
                fLogger.println(fLogger.sFatal, "Unable to correctly extract remote host name " + id);
            }
        } catch (Throwable e) {
            fLogger.println(fLogger.sSuccess, e);
        }
    }

    public void setCloseQueued(boolean b) {
        closeQueued = b;
    }

    public boolean isCloseQueued() {
        return closeQueued;
    }

    @Override
    public void setUniqueId(long id)
    {
        
    }

    @Override
    public long getUniqueId()
    {
        return 0L;
    }
    
    public long getDeliveryId() {
        return myDeliveryId;
    }

    public nConnection getnConnection() {
        return this.myActualConnection;
    }

    @Override
    public InputStream getSockInputStream() throws fException {
        return null;
    }

    @Override
    public OutputStream getSockOutputStream() throws fException {
        return null;
    }

    @Override
    public fEventInputStream getInputStream() {
        return myActualConnection.getConnection().getInputStream();
    }

    @Override
    public fEventOutputStream getOutputStream() {
        return myActualConnection.getConnection().getOutputStream();
    }

    @Override
    public fSubject getSubject() {
        // Returns the subject of the link to the remote realm, not the requester's;
        // getRemoteSubject returns the latter.
        return myActualConnection.getSubject();
    }

    public byte[] getRemoteSubjectBytes() {
        return myRemoteIdBytes;
    }

    public byte[] getRemoteHostBytes() {
        return myRemoteHostBytes;
    }

    public fSubject getRemoteSubject() {
        return myRemoteSubject;
    }

    @Override
    public String getID() {
        // Realm name followed by the full requester id, so realm R and id u:h:1 give R:u:h:1;
        // getLocalID builds the same string.
        return myActualConnection.getRemoteRealm().getName() + ":" + myRemoteId;
    }

    @Override
    public String getLocalID() {
        return myActualConnection.getRemoteRealm().getName() + ":" + myRemoteId;
    }

    public String toString() {
        return "nQueueRequestConnection:" + getID();
    }

    @Override
    public void close() {
        // Leaves the wrapped nConnection open.
        return;
    }

    @Override
    public boolean isAlive() {
        return myActualConnection.isAlive();
    }

    @Override
    public boolean write(fBaseEvent nEvent) throws Exception {
        return write(nEvent, false);
    }

    public boolean write(fBaseEvent nEvent, boolean asyncTask, boolean remoteOnly) throws Exception {
        return write(nEvent, asyncTask);
    }

    public boolean write(fBaseEvent nEvent, boolean flush) throws Exception {
        fBaseEvent qEvent = nEvent;

        // A dead link fails every write with IOException before the event type is examined; the
        // flush flag is otherwise ignored.
        if (!myActualConnection.isAlive()) {
            throw new IOException("Remote node offline");
        }

        // Cluster events go to the remote realm unchanged, without conversion or broadcast.
        if (nEvent instanceof nClusterEvent) {
            myActualConnection.write((nEvent) nEvent);
            return true;
        }
        // Setup the popEvent for replication.
        if (nEvent instanceof nPopQueue) {
            nEvent event = ((nPopQueue) nEvent).getEvent();
            nPublished[] eids = ((nPopQueue) nEvent).getEvents();
            // An empty pop, logged as a pop timeout, is answered with EID -1 to the requesting
            // realm alone rather than broadcast.
            if (event == null && eids == null) {
                nClusterQueueEvent nClusterPopQueueEvent;
                if (cConstants.debug) {
                    fLogger.println(fLogger.sLog, "Broadcasting pop timeout  " + getID());
                }
                nClusterPopQueueEvent = new nClusterQueueEvent(((nPopQueue) nEvent).getChannelAttributesId(), myDeliveryId, -1L, hasWindow,
                        getID());
                nClusterEvent disEvent = new nClusterEvent(nClusterEvent.sPublish, nClusterPopQueueEvent);
                myActualConnection.write(disEvent);
                return true;

            } else if (event != null) {
                // A single event takes precedence over any list and must be an nPublished, or the
                // cast throws ClassCastException.
                nPublished publishedEvent = (nPublished) event;
                nClusterQueueEvent popQueueEvent;
                if (cConstants.debug) {
                    fLogger.println(fLogger.sLog, "Broadcasting pop EID:" + publishedEvent.getEID() + " "
                            + (publishedEvent.getDictionary() != null ? publishedEvent.getDictionary().toString() : "no Dictionary") + " "
                            + getID());
                }
                popQueueEvent = new nClusterQueueEvent(((nPopQueue) nEvent).getChannelAttributesId(), myDeliveryId, publishedEvent.getEID(),
                        hasWindow, getID());
                nClusterEvent disEvent = new nClusterEvent(nClusterEvent.sPublish, popQueueEvent);
                // Real deliveries are broadcast to every cluster member through the connection
                // manager, not only written to the requesting realm.
                nClusterManager.getInstance().getConnectionManager().broadcast(disEvent);

            } else {
                // The list path needs at least one entry. The first EID is passed negated with the
                // full sequence, so EIDs 5 and 6 give -5 and {5, 6}. Unlike
                // nQueueInterceptConnection, a one-entry list is still sent.
                long[] ids = new long[eids.length];
                for (int i = 0; i < eids.length; i++) {
                    ids[i] = eids[i].getEID();
                }
                nClusterQueueEvent nClusterPopQueueEvent = new nClusterQueueEvent(((nPopQueue) nEvent).getChannelAttributesId(), myDeliveryId,
                        ids[0] * -1l, hasWindow, getID());
                nClusterPopQueueEvent.setEIDSequence(ids);
                nClusterEvent disEvent = new nClusterEvent(nClusterEvent.sPublish, nClusterPopQueueEvent);
                nClusterManager.getInstance().getConnectionManager().broadcast(disEvent);
            }
            return true;
        }
        // A published event handed over without a pop wrapper is broadcast with its own EID and
        // the delivery id.
        if (qEvent instanceof nPublished) {
            nPublished pubEvent = (nPublished) qEvent;
            if (cConstants.debug) {
                fLogger.println(fLogger.sLog, "Broadcasting EID:" + pubEvent.getEID() + " " + pubEvent.getDictionary() + " " + getID());
            }
            nClusterQueueEvent popQ = new nClusterQueueEvent(pubEvent.getChannelAttributesId(), myDeliveryId, pubEvent.getEID(), hasWindow, getID());
            nClusterEvent disEvent = new nClusterEvent(nClusterEvent.sPublish, popQ);
            nClusterManager.getInstance().getConnectionManager().broadcast(disEvent);
            return true;
        }
        // Any other event type is not sent and is reported as false.
        return false;
    }

    @Override
    public fBaseEvent read() throws Exception {
        return null;
    }

    @Override
    public void addReconnectionHandler(fReconnectionHandler fReconnectionhandler) {
        // Each handler is wrapped in a new callback registered on the nConnection;
        // removeReconnectionHandler does nothing, so registered callbacks are not withdrawn
        // through this class.
        myActualConnection.addResumeCallback(new nFlowResumeToReconnectMap(fReconnectionhandler));
    }

    @Override
    public void removeReconnectionHandler(fReconnectionHandler fReconnectionhandler) {
    }

    @Override
    public Object getDisconnectedList(Object obj) {
        return null;
    }

    @Override
    public void reachedLWM() {
    }

    @Override
    public void reachedHWM() {
    }

    /**
     * Queue size, counters, times, timeouts and byte counts are fixed values rather than read from
     * the wrapped connection.
     */
    @Override
    public long getQueueSize() {
        return 0;
    }

    @Override
    public void processObject(Object obj, long size) {
    }

    @Override
    public boolean wouldBlock() {
        // Back-pressure is taken from the link to the remote realm.
        return this.myActualConnection.wouldBlock();
    }

    @Override
    public String getSelector() {
        return null;
    }

    @Override
    public long getEventTxCount() {
        return 0;
    }

    @Override
    public long getEventRxCount() {
        return 0;
    }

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

    @Override
    public long getLastOutputByteCount()
    {
        return 0L;
    }

    @Override
    public long getLastInputByteCount()
    {
        return 0L;
    }
    
    
    
    public void addConnectionQueueListener(fConnectionQueueListener __conListener) {
    }

    @Override
    public void addConnectionQueueListener(fConnectionQueueListener listener, boolean isDraining, boolean canDrive, boolean poll, boolean LWM, boolean HWM) {

    }

    @Override
    public void addCloseListener(fCloseListener l) {

    }

    @Override
    public void setBufferSize(int bufferSize) {

    }

    @Override
    public void writeExternal(fEventOutputStream out) throws IOException {
    }

    @Override
    public void readExternal(fEventInputStream in) throws IOException, ClassNotFoundException {
    }

}
