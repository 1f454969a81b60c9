/*
 * Delivers a data group's events over multicast to the client connections that support it, through
 * one nMulticastClientServer named after the group. Streams are registered as clients with a
 * PostRegisterConnection callback. Once a client catches up, its stream is swapped in the group
 * for an in-sync placeholder, so the direct-write paths skip it. sendEvents sends on the caller's
 * thread and does nothing while the server has no connections; resourceDeleted unregisters every
 * connection and stops the server.
 */
package com.zalvavio.nirvana.server.fanout.Datagroup;

import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.drivers.multicast.server.fClientInSync;
import com.zalvavio.foundation.drivers.multicast.server.fConnectionInfo;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nDataGroup;
import com.zalvavio.nirvana.base.nDataStream;
import com.zalvavio.nirvana.base.nDataStreamPlaceholder;
import com.zalvavio.nirvana.base.nMulticastStateListener;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.fanout.nMulticastClientServer;

import java.io.IOException;
import java.util.Iterator;

public class nMulticastStreamEngine extends nStreamWriting implements nMulticastStateListener {

    protected final nMulticastClientServer myServer;

    /**
     * Its ID keys every register, remove, timeout and in-sync call made on the server.
     */
    private final nDataGroup myDataGroup;

    public nMulticastStreamEngine(final nDataGroup group, final fMulticastConfig config) throws Exception {
        this.myDataGroup = group;
        myServer = new nMulticastClientServer(config, "D:" + group.getName());
    }

    @Override
    public void sendEvents(nDataStream[] streams, nPublished[] publisheds, boolean async) {

    }

    @Override
    public void sendEvents(nDataGroup group, nPublished event) {
        if (myServer.getSize() == 0) {
            return;
        }
        try {
            send(event);
        } catch (final IOException e) {
            fLogger.println(e);
        }
    }

    @Override
    public void sendEvents(nDataGroup group, nPublished[] events) {
        if (myServer.getSize() == 0) {
            return;
        }
        try {
            send(events);
        } catch (final IOException e) {
            fLogger.println(e);
        }
    }

    /**
     * nDataGroupTask calls these directly when it runs an engine job; the threaded subclass has
     * already checked the server size by then.
     */
    protected void send(final nPublished event) throws IOException {
        myServer.send(event);
    }

    protected void send(final nPublished[] events) throws IOException {
        myServer.send(events);
    }

    /**
     * A group with no stream array registers nothing; for each stream, addClient decides from its
     * user object whether it joins.
     */
    public void register(final nDataGroup group) {
        final nDataStream[] streams = group.getAllStreams();
        if (streams == null) {
            return;
        }
        for (final nDataStream aStream : streams) {
            addClient(aStream, aStream.getUserObject());
        }
    }

    public void addClient(final Object topicStream, final Object obj) {
        // Only request handlers qualify, so any other user object and a null one are ignored. A
        // handler is also skipped when its connection factory lacks multicast or the handler
        // itself does not support it.
        if (obj == null || !(obj instanceof cUserRequestHandler)) {
            return;
        }

        final cUserRequestHandler aHandler = ((cUserRequestHandler) obj);
        final fConnection aConnection = (fConnection) aHandler.getConnection();
        if (aConnection.getFactory().isMulticastEnabled() && aHandler.isMulticastSupported()) {
            myServer.registerConnection(aConnection, new PostRegisterConnection((nDataStream) topicStream), myDataGroup.getID());
        }
    }

    public void delClient(final Object obj) {
        if (obj == null || !(obj instanceof cUserRequestHandler)) {
            return;
        }
        final cUserRequestHandler aHandler = ((cUserRequestHandler) obj);
        final fConnection aConnection = (fConnection) aHandler.getConnection();
        myServer.removeConnection(aConnection, myDataGroup.getID());
    }

    public void resourceDeleted() {
        final Iterator iter = myServer.getConnections();
        while (iter.hasNext()) {
            final fConnectionInfo info = (fConnectionInfo) iter.next();
            myServer.removeConnection(info.getConnection(), myDataGroup.getID());
        }
        myServer.stop();
    }

    public class PostRegisterConnection extends fClientInSync {

        private nDataStream myStream;

        public PostRegisterConnection(final nDataStream stream) {
            this.myStream = stream;
        }

        @Override
        public void timedOut() {
            // Finds the connection through the stream's user object, which must still be a
            // cUserRequestHandler at this point.
            myServer.clientTimedOut(((cUserRequestHandler) myStream.getUserObject()).getConnection(), myDataGroup.getID());
        }

        @Override
        public void inSync(final fBaseConnection connection) {
            // The placeholder replaces the live stream in the group under the group's lock before
            // the server is told. From then on, group fan-out sees isInSync and stops writing to
            // this stream directly.
            myStream = new nDataStreamPlaceholder(myStream);
            myStream.setInSync(true);
            synchronized (myDataGroup) {
                myDataGroup.replaceStream(myStream);
            }
            myServer.clientInSync(connection, myDataGroup.getID());
        }
    }
}
