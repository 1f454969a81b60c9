/*
 * Defines the three delivery entry points and a shared helper that writes one event to one
 * stream's client connection.
 */
package com.zalvavio.nirvana.server.fanout.Datagroup;

import com.zalvavio.foundation.collections.fCircularQueue;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nDataGroup;
import com.zalvavio.nirvana.base.nDataStream;
import com.zalvavio.nirvana.server.cUserRequestHandler;

public abstract class nStreamWriting {

    public abstract void sendEvents(final nDataStream[] streams, final nPublished[] events , final boolean async);
    public abstract void sendEvents(final nDataGroup group, final nPublished[] events);
    public abstract void sendEvents(nDataGroup group, nPublished event);


    /**
     * A null stream is skipped, and an in-sync stream only records the event ID as its last
     * message. Otherwise only a handler registered for stream data gets the write, and if the
     * connection then would block, the stream goes on the back-pressure queue when one is given. A
     * failed write is logged, and the last message ID still advances.
     */
    protected static void sendToStream(final nDataStream stream, final nPublished event, final fCircularQueue backPressureQueue) {
        if (stream == null) {
            return;
        }
        if (stream.isInSync()) {
            stream.setLastMsg(event.getEID());
            return;
        }
        final cUserRequestHandler cuser = (cUserRequestHandler) stream.getUserObject();
        if (cuser != null && cuser.isRegisteredForStreamData()) {
            final fBaseConnection aConnection = cuser.getConnection();
            try {
                event.allocateCache(); // this triggers event caching
                aConnection.write(event);
                if (aConnection.wouldBlock() && backPressureQueue != null) {
                    backPressureQueue.put(stream);
                }
            } catch (final Exception e) {
                fLogger.println(e);
            }
            stream.setLastMsg(event.getEID());
        }
    }
}
