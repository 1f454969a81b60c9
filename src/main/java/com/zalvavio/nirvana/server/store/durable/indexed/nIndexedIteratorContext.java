/*
 * Delivers indexed durable events to a client that sent a channel-iterate request. Each call to
 * writeEvents works out a window size, then allocates up to that many events to the request's
 * session and collects them. It sends them together on a clone of the request as one write. If
 * that write throws, every event in the batch is rolled back and the connection is closed. close
 * writes the held request back on the connection to end the iteration.
 */
package com.zalvavio.nirvana.server.store.durable.indexed;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.store.fEventIndexManager;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.cStoreIteratorManager;
import com.zalvavio.nirvana.server.store.durable.nClusteredDurableEventAllocator;

import java.util.ArrayList;
import java.util.List;

public class nIndexedIteratorContext extends nBaseContext {
    private final nChannelIterate    myRequestEvent;
    private final boolean            isClustered;
    /**
     * Read once when the class loads. Only the text "true", in any case, switches on sizing from
     * the manager's free space.
     */
    private static boolean useGlobalIterator = fSystemConfiguration.getProperty("globalIndexedIteratorWindowSize", "false").equalsIgnoreCase("true");
    /**
     * Default batch size of one event per write when the global window is off.
     */
    private static final int indexedIteratorWindowSize = 1;

    public nIndexedIteratorContext(fBaseConnection c, nChannelIterate r, long id, String name, boolean autoAck, boolean isClustered) {
        super(c, id, name, autoAck, false);
        this.isClustered = isClustered;
        myRequestEvent = r;
    }

    @Override
    int writeEvents(cChannelList chnList, nIndexedDurableImpl impl, fEventIndexManager manager, nPublished nPublished) {
        fBaseConnection connToUse = getConnection();

        nChannelIterate currentIteratorRequest = (nChannelIterate) getRequestEvent();

        // The session id, not the connection id, is the key for the pending limit, free size,
        // allocation and rollback in this context.
        String inUseId = currentIteratorRequest.getSessionIdAsString();

        // Nothing is allocated or written while this session already has its maximum of pending
        // events.
        if (manager.atMaxPending(inUseId)) {
            return 0;
        }
        
        int windowSize = indexedIteratorWindowSize;
        if (useGlobalIterator) {
            // For example, free size 500 with sIteratorWindowSize 100 gives a window of 100. A
            // free size of 0 gives 0, so nothing is sent.
            windowSize = manager.getFreeEventSize(inUseId); 
            if (windowSize > cStoreIteratorManager.sIteratorWindowSize) {
              windowSize = cStoreIteratorManager.sIteratorWindowSize;
            }
        }
        
        if (windowSize > 0) {
            int depth = 0;
            java.util.Vector<nPublished> newEvents = new java.util.Vector<>(windowSize);
            // Stops at whichever comes first: the pending limit, no further event, or a used-up
            // window. With a window of 3 and five events available, three are collected and depth
            // ends at 3.
            while (!manager.atMaxPending(inUseId) && nPublished != null && windowSize > 0) {
                // A positive count from allocateEvent marks a redelivery. The event is replaced by
                // handleRedeliveredCount's result before it joins the batch.
                int count = (int) impl.allocateEvent(inUseId, nPublished.getKey());
                if (count > 0) {
                    nPublished = nIndexedDurableImpl.handleRedeliveredCount(count, nPublished);
                }
                newEvents.add(nPublished);
                windowSize--;
                nPublished = impl.getNextEvent();
                depth++;
            }
            
            if (newEvents.size() > 0) {
                // The batch is set on a clone, not on the request held by this context.
                nChannelIterate request1 = currentIteratorRequest.getClone();
                request1.setEvents(newEvents);
                
                    if (isClustered) {
                        // In a cluster, EIDs are allocated for the whole batch before the write,
                        // using the request's channel attributes id and name id.
                        nClusteredDurableEventAllocator.allocateEIDs(newEvents, request1.getChannelAttributesId(), request1.getNameId());
                    }

                    // If the write fails, the batch is rolled back, the connection is closed and
                    // 0 is returned, so the caller counts nothing as delivered.
                    try {
                        connToUse.write(request1);
                    } catch (Exception e) {
                        for (nPublished evt : newEvents) {
                            impl.rollbackEvent(inUseId, evt.getKey());
                        }
                        connToUse.close();
                        nConstants.logger.info(impl.getTypeString() + "> Error delivering Durable Event to " + connToUse.getID());
                        nConstants.logger.debug(e);
                        return 0;
                    }
                    // Only reached after a successful write. Depth equals the number of events in
                    // the batch.
                    return depth;
            }
        }
    
    
        // Reached when the window is zero or the pending limit is already hit.
        return 0;
    }

    public nEvent getRequestEvent() {
        return myRequestEvent;
    }

    public boolean isClientConnection() {
        return true;
    }

    public String getConsumerId() {
        // Same session id that writeEvents uses as its key.
        return myRequestEvent.getSessionIdAsString();
    }

    /**
     * Writes the original request, not a clone. If that fails, the connection is closed and the
     * error is logged, and nothing is rethrown.
     */
    public void close() {
        fBaseConnection conn = getConnection();
        try {
            conn.write(myRequestEvent);
        } catch (Exception e) {
            conn.close();
            nConstants.logger.info(" Error closing iterator request with id " + myRequestEvent.getSessionIdAsString() + " on connection " + conn.getID());
            nConstants.logger.debug(e);
        }
    }
}
