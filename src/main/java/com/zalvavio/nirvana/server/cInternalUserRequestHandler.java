/*
 * Dispatches events inside the server as if they came from a client connection, using one shared
 * request handler whose connection has no streams and discards writes. dispatchEvent locks that
 * handler, sets the subject on its connection, passes the event to nEventDispatcher and clears the
 * subject afterward. With no subject the connection reports the super user, so the one-argument
 * dispatchEvent runs with super-user rights. Calls are serialized on the handler, so one caller's
 * subject never applies to another caller's event.
 */
package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fCloseListener;
import com.zalvavio.foundation.io.fConnectionQueueListener;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fReconnectionHandler;
import com.zalvavio.foundation.security.fDefaultSecureObject;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//CHHECKSTYLE:OFF
public class cInternalUserRequestHandler {

    /**
     * Built at class load through the private constructor.
     */
    private static cInternalUserRequestHandler myInstance = new cInternalUserRequestHandler();

    private final sUserRequestHandler myRequestHandler;

    public static cInternalUserRequestHandler getInstance() {
        return myInstance;
    }

    public boolean dispatchEvent(final nEvent event) {
        // Passes a null subject, which the connection turns into the super user.
        return dispatchEvent(event, null);
    }

    public boolean dispatchEvent(final nEvent event, final fSubject subject) {
        // The lock keeps setting the subject, dispatching and clearing together; without it, two
        // threads could dispatch under each other's subject.
        synchronized (myRequestHandler) {
            myRequestHandler.setSubject(subject);
            try {
                // The handler, the event and 0 go to the dispatcher, and its boolean result is
                // returned after the finally block clears the subject.
                return nEventDispatcher.getInstance().dispachEvent(myRequestHandler, event, 0);
            } finally {
                //clear the subject again
                myRequestHandler.setSubject(null);
            }
        }
    }

    /**
     * Connection for the internal handler. Streams and reads give null, every write returns false,
     * it reports not alive with zero counters and timeouts of 1, and registering listeners or
     * handlers does nothing.
     */
    private static class dummyConnection implements fBaseConnection {

        /**
         * Subject for the current dispatch, set through sUserRequestHandler.setSubject and null
         * between dispatches.
         */
        fSubject mySubject = null;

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
            return null;
        }

        @Override
        public fEventOutputStream getOutputStream() {
            return null;
        }

        @Override
        public fSubject getSubject() {
          // A null subject falls back to the super user from fDefaultSecureObject.
          return (mySubject != null ? mySubject : fDefaultSecureObject.getSuperUser());
        }

        public void setSubject(final fSubject aSubject) {
           mySubject = aSubject;
        }
        
        @Override
        public String getID() {
            return null;
        }

        @Override
        public String getLocalID() {
            return null;
        }

        @Override
        public void close() {

        }

        @Override
        public boolean isAlive() {
            return false;
        }

        @Override
        public boolean write(final fBaseEvent event) throws Exception {
            return write(event, false, false);
        }

        @Override
        public boolean write(final fBaseEvent event, final boolean flush, final boolean blocking) throws Exception {
            return false;
        }

        @Override
        public boolean write(final fBaseEvent event, final boolean flush) throws Exception {
            // The flush flag is ignored; the call forwards to the three-argument write, which
            // returns false.
            return write(event, false, false);
        }

        @Override
        public fBaseEvent read() throws Exception {
            return null;
        }

        @Override
        public void addReconnectionHandler(final fReconnectionHandler handler) {

        }

        @Override
        public void removeReconnectionHandler(final fReconnectionHandler handler) {

        }

        @Override
        public Object getDisconnectedList(final Object handler) {
            return null;
        }

        @Override
        public long getQueueSize() {
            return 0;
        }

        @Override
        public boolean wouldBlock() {
            return false;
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
        public void setTxTimeOut(final long timeout) {

        }

        @Override
        public void setRxTimeOut(final long timeout) {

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
        public void addConnectionQueueListener(final fConnectionQueueListener listener) {

        }

        @Override
        public void addConnectionQueueListener(final fConnectionQueueListener listener, final boolean rxDisconnect, final boolean txDisconnect, final boolean rxReconnect, final boolean txReconnect, final boolean queueSize) {

        }

        @Override
        public void addCloseListener(final fCloseListener listener) {

        }

        @Override
        public void setBufferSize(final int bytes) {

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
        public void setUniqueId(final long uniqueId) {

        }

        @Override
        public long getUniqueId() {
            return 0;
        }

        @Override
        public void writeExternal(final fEventOutputStream out) throws IOException {

        }

        @Override
        public void readExternal(final fEventInputStream in) throws IOException, ClassNotFoundException {

        }

    }

    /**
     * Request handler whose subject can be switched for each dispatch; its protocol name comes
     * from the constructor argument.
     */
    public static class sUserRequestHandler extends nRequestHandler {
        public sUserRequestHandler(final fBaseConnection conn, final String name) {
            super(conn);
            myProtocol = name;
        }

        public void setSubject(final fSubject subject) {
            // The cast requires the handler's connection to be a dummyConnection; with any other
            // connection type it throws ClassCastException.
            final dummyConnection cc = (dummyConnection) myConnection;
            cc.setSubject(subject);
        }
    }

    private cInternalUserRequestHandler() {
        // The single handler used for every dispatch, created once with protocol name loop.
        myRequestHandler = new sUserRequestHandler(new dummyConnection(), "loop");
    }
}
//CHECKSTYLE:ON
