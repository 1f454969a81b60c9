/*
 * Writes indexed durable events one at a time to a subscriber's connection, keyed on the
 * connection id. Each event is allocated by its EID and marked as redelivered when the allocation
 * count is positive. In a cluster, its EID is also allocated before it is written, and then the
 * next event is fetched. The loop runs until the pending limit is hit or no event is left. If any
 * step throws, only the event in hand is rolled back, and the connection is closed.
 */
package com.zalvavio.nirvana.server.store.durable.indexed;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.store.fEventIndexManager;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.nClusteredDurableEventAllocator;

import java.util.ArrayList;
import java.util.List;

public class nIndexedSubscribeContext extends nBaseContext {
    protected final nEvent myRequestEvent;
    private final boolean isClustered;
    public nIndexedSubscribeContext(fBaseConnection c, nEvent request, long id, String name, boolean receivePublishedEvents, boolean isClustered) {
        super(c, id, name, receivePublishedEvents, true);
        this.isClustered = isClustered;
        myRequestEvent = request;
    }

    @Override
    int writeEvents(cChannelList list, nIndexedDurableImpl impl, fEventIndexManager manager, nPublished nPublished) {
        // Nothing is allocated while this connection already has its maximum of pending events.
        if (manager.atMaxPending(getConnection().getID())) {
            return 0;
        }
        fBaseConnection conn = getConnection();
        int depth = 0;
        // The pending limit is checked before each event, so one call may write many events, with
        // no window like the iterator context has.
        while (!manager.atMaxPending(getConnection().getID()) && nPublished != null) {
            try {
                long n = impl.allocateEvent(conn.getID(), nPublished.getEID());
                if (n > 0) {
                    nPublished = nIndexedDurableImpl.handleRedeliveredCount(((int) n), nPublished);
                }
                // In a cluster, the EID of each single event is allocated before it is written.
                if (isClustered) {
                    List<nPublished> events = new ArrayList<>(1);
                    events.add(nPublished);
                    nClusteredDurableEventAllocator.allocateEIDs(events, list.getAttributes().getUniqueId(), impl.getUniqueId());
                }
                conn.write(nPublished);
                nPublished = impl.getNextEvent();
                depth++;
            } catch (Exception e) {       
                impl.rollbackEvent(conn.getID(), nPublished.getEID());        
                conn.close();
                nConstants.logger.info(impl.getTypeString() + "> Error delivering Durable Event to " + conn.getID());
                nConstants.logger.debug(e);
                // Returns the count of events written before the failure. For example, a failure
                // on the third event returns 2.
                return depth;
            }
        }
        return depth;
    }

    public nEvent getRequestEvent() {
        return myRequestEvent;
    }

    public boolean isClientConnection() {
        return true;
    }
}
