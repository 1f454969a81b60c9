/*
 * Manages a named durable subscription whose events can be acknowledged, purged and browsed one by
 * one by event id. It keeps the unacknowledged-event managers its readers register; ack checks
 * each id against them, sends a sorted named ack to the server, then commits the ids in those
 * managers. Listeners are wrapped so each delivered event is recorded in its manager before the
 * user's listener sees it, which is what lets ack find it later. Purges and selector changes each
 * send one request through the channel's base channel and turn exception replies into client
 * exceptions. A nested viewer pages through stored events by asking for the batch after the last
 * id it returned.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nIndexedDurablePurgeEvent;
import com.zalvavio.nirvana.base.events.nIndexedDurableViewerEvent;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nExceptionEventProcessor;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nUnAckedEventManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public abstract class nIndexedDurable extends nDurable
{
    /**
     * One entry per registration; ack accepts an eid only if at least one entry holds it.
     */
    private final List<nUnAckedEventManager> unackedEventManagers = new ArrayList<>();

    nIndexedDurable(final nChannel myChannel, final String myName, final long myUniqueId, final long myInterval, final boolean myActiveFlag, final boolean isShared,
            final long myAckSize, final String mySelector)
    {
        super(myChannel, myName, myUniqueId, myInterval, myActiveFlag, isShared, myAckSize, mySelector);
    }

    /**
     * Returns true only when the server accepts a changed selector; null and "" are treated alike
     * and outer spaces are ignored, so an old " a " and a new "a" send nothing and return false.
     */
    public boolean rebuildSelector(String selector) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalArgumentException
    {
        String oldFilter = getSelector();
        if (selector == null)
        {
            selector = "";
        }
        if (oldFilter == null)
        {
            oldFilter = "";
        }
        selector = selector.trim();
        if (oldFilter.trim().equals(selector))
        {
            return false;
        }
        final nManageNamedSub evt = new nManageNamedSub(myChannel.getBaseAttributes().getUniqueId(), myUniqueId, selector);

        final nEvent n = myChannel.getBaseChannel().writeEvent(evt);
        if (n instanceof nManageNamedSub)
        {
            // The local selector changes only after the server echoes nManageNamedSub, so a
            // rejected change keeps the old one.
            mySelector = selector;
            return true;
        }
        // Any other reply goes to checkIllegalArgument; if that returns, the call reports false.
        nExceptionEventProcessor.checkIllegalArgument(n);
        return false;
    }

    protected void setSelector(String selector)
    {
        mySelector = selector;
    }

    @Override
    public long getOutstandingEvents()
    {
        return myLength;
    }

    @Override
    protected void registerUnackedEventManager(nUnAckedEventManager manager)
    {
        unackedEventManagers.add(manager);
    }

    @Override
    public nEventListener wrapEventListener(final nEventListener listener, nUnAckedEventManager unackedEventManager)
    {
        // Signed listeners keep their signed interface so signed delivery and error callbacks
        // still reach them.
        if (listener instanceof nSignedEventListener)
        {
            return new IndexDurableEventListenerSigned((nSignedEventListener)listener, unackedEventManager);
        }
        else
        {
            return new IndexDurableEventListener(listener, unackedEventManager);
        }
    }

    @Override
    protected void unregisterUnackedEventManager(nUnAckedEventManager manager)
    {
        // List.remove takes out only the first matching entry if a manager was registered twice.
        unackedEventManagers.remove(manager);
    }

    @Override
    protected List<nUnAckedEventManager> getUnackedEventManagers()
    {
        // Returns the live list, so callers see and can change registrations.
        return unackedEventManagers;
    }

    @Override
    public void ack(final long[] eids) throws nIllegalArgumentException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException
    {
        // The single-argument form always waits for the server response.
        ack(eids, true);
    }

    @Override
    public void ack(final long[] eids, final boolean waitForResponse) throws nIllegalArgumentException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
    {
        StringBuilder notFoundEvents = null;
        // Any unknown eid throws before sending, so every slot is filled when the ack goes out; an
        // empty input sends an empty array.
        long sortedEIDs[] = new long[eids.length];
        int index = 0;
        for (long eid : eids)
        {
            // Every unknown eid is collected so the exception names all of them, for example ":
            // 7,12,".
            if (isEIDUnackedOnThisConnection(eid))
                sortedEIDs[index++] = eid;
            else if (notFoundEvents == null)
                notFoundEvents = new StringBuilder("The following EIDs were not consumed by this connection : ").append(eid).append(",");
            else
                notFoundEvents.append(eid).append(",");
        }
        if (notFoundEvents != null)
        {
            throw new nIllegalArgumentException(notFoundEvents.toString());
        }
        // Input {9,4} held by this connection is sent as {4,9}; managers are committed only after
        // the send returns, so a failed send leaves them unchanged.
        Arrays.sort(sortedEIDs);
        myChannel.getBaseChannel().sendNamedAck(sortedEIDs, myUniqueId, waitForResponse, true);
        commitEIDs(sortedEIDs);
    }

    private boolean isEIDUnackedOnThisConnection(long eid)
    {
        boolean found = false;
        // Checks all managers without stopping early; the result is true if any one holds the eid.
        for (nUnAckedEventManager manager : unackedEventManagers)
        {
            if (manager.contains(eid))
            {
                found = true;
            }
        }
        return found;
    }

    private void commitEIDs(long[] eids)
    {
        for (nUnAckedEventManager unAckedEventManager : unackedEventManagers)
        {
            // Each manager gets the whole array, including ids it never held.
            unAckedEventManager.commit(eids);
        }
    }

    @Override
    public void remove(final long eid) throws nBaseClientException
    {
        // handleResponse throws only for an exception reply; any other reply is accepted.
        final nIndexedDurablePurgeEvent resp = new nIndexedDurablePurgeEvent(nIndexedDurablePurgeEvent.sRemoveEID, getChannelUniqueId(), getID());
        resp.setCurrentEID(eid);
        handleResponse(myChannel.getBaseChannel().writeEvent(resp), "Failed to call remove(long eid) on nSharedDurable with name: " + myName + " eid: " + eid + " on channel: " + myChannel.getName());
    }

    @Override
    public void remove(final long startEID, final long endEID) throws nBaseClientException
    {
        // Equal start and end is allowed and covers one eid.
        if (startEID > endEID)
        {
            throw new nIllegalArgumentException("Start ID is higher than End ID");
        }
        final nIndexedDurablePurgeEvent resp = new nIndexedDurablePurgeEvent(nIndexedDurablePurgeEvent.sRemoveRange, getChannelUniqueId(), getID());
        resp.setCurrentEID(startEID);
        resp.setEndEID(endEID);
        handleResponse(myChannel.getBaseChannel().writeEvent(resp), "Failed to call remove(long start, long end) on nSharedDurable with name: " + myName + " startEID: " + startEID + " endEID: " + endEID + " on channel: " + myChannel.getName());
    }

    @Override
    public void removeAll() throws nBaseClientException
    {
        final nIndexedDurablePurgeEvent resp = new nIndexedDurablePurgeEvent(nIndexedDurablePurgeEvent.sRemoveAll, getChannelUniqueId(), getID());
        handleResponse(myChannel.getBaseChannel().writeEvent(resp), "Failed to call removeAll() on nSharedDurable with name: " + myName + " on channel: " + myChannel.getName());
    }

    @Override
    public void remove(final String filter) throws nBaseClientException
    {
        final nIndexedDurablePurgeEvent resp = new nIndexedDurablePurgeEvent(nIndexedDurablePurgeEvent.sRemoveFilter, getChannelUniqueId(), getID());
        resp.setSelector(filter);
        // The range -1 to Long.MAX_VALUE covers every id, leaving the filter alone to choose
        // events.
        resp.setCurrentEID(-1);
        resp.setEndEID(Long.MAX_VALUE);
        handleResponse(myChannel.getBaseChannel().writeEvent(resp), "Failed to call remove(String filter) on nSharedDurable with name: " + myName + " filter: " + filter + " on channel: " + myChannel.getName());
    }

    protected long getChannelUniqueId()
    {
        return this.myChannel.getBaseAttributes().getUniqueId();
    }

    private void handleResponse(final nEvent resp, final String msg) throws nBaseClientException
    {
        if (resp instanceof nExceptionEvent)
        {
            final nExceptionEvent ee = (nExceptionEvent) resp;
            final nBaseClientException e = nExceptionFactory.getException(ee.getExceptionId(), ee.getMessage());
            // The caller's message is logged with the exception before it is rethrown.
            nConstants.logger.warn(msg, e);
            throw e;
        }
    }

    @Override
    public nDurableViewer createViewer() throws nBaseClientException
    {
        return new nIndexedDurableViewer(this);
    }

    private static class nIndexedDurableViewer extends nDurableViewer
    {
        private final long myTopicId;
        private final long myDurableId;
        /**
         * Last eid handed out, -1 before the first; each load asks for events after it.
         */
        private long myCurrentID;
        private List<nConsumeEvent> myList;
        private boolean isClosed = false;

        /**
         * Create a new viewer on an indexed durable
         *
         * @param durable nDurable instance to load data from.
         */
        private nIndexedDurableViewer(final nIndexedDurable durable) throws nBaseClientException
        {
            super(durable);
            myTopicId = myDurable.myChannel.getBaseAttributes().getUniqueId();
            myDurableId = myDurable.getID();
            // Registers the viewer with the durable; close removes it with viewerDeleted.
            myDurable.viewerAdded(this);
            myCurrentID = -1;
            myList = new LinkedList<nConsumeEvent>();
        }

        /**
         * Close this viewer and clean up connections
         */
        public synchronized void close() throws nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException
        {
            // Repeated close calls do nothing after the first.
            if (!this.isClosed)
            {
                this.isClosed = true;
                myDurable.viewerDeleted(this);
                myList.clear();
            }
        }

        /**
         * Get the next available event
         *
         * @throws nIllegalStateException if called after this viewer was closed
         */
        public synchronized nConsumeEvent next() throws nSecurityException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nChannelNotFoundException,
                nIllegalStateException
        {
            if (!this.isClosed)
            {
                // The server is asked only when the buffer is empty, so each batch costs one round
                // trip.
                if (myList.size() == 0)
                {
                    loadArray();
                }

                nConsumeEvent result = null;
                if (myList.size() > 0)
                {
                    // Returns the head and moves the cursor to it; null means the server had
                    // nothing more, not that the viewer closed.
                    result = myList.remove(0);
                    myCurrentID = result.getEventID();
                }

                return result;
            }
            throw (nIllegalStateException) nExceptionFactory.getException(nExceptionFactory.nIllegalState, "Durable Viewer was closed.");
        }

        private void loadArray() throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nChannelNotFoundException, nSecurityException
        {
            final nIndexedDurableViewerEvent order = new nIndexedDurableViewerEvent((byte) 1, myTopicId, myDurableId);
            order.setCurrentEID(myCurrentID);

            final nEvent response = myDurable.myChannel.getBaseChannel().writeEvent(order);
            if (response instanceof nIndexedDurableViewerEvent)
            {
                // A reply of another type, or a null or empty list, adds nothing, so next returns
                // null.
                final ArrayList<nPublished> list = ((nIndexedDurableViewerEvent) response).getEvents();
                if (list != null && list.size() > 0)
                {
                    for (nPublished event : list)
                    {
                        myList.add(nConsumeEventConverter.nPublishedTonConsumeEvent(event));
                    }
                }
            }

            // These checks run on the reply whatever its type, after any events were buffered.
            nExceptionEventProcessor.checkChannelNotFound(response);
            nExceptionEventProcessor.checkSecurityException(response);
        }
    }

    private static class IndexDurableEventListener implements nEventListener
    {
        final nEventListener eventListener;
        private final nUnAckedEventManager unacknowledgedEventManager;

        IndexDurableEventListener(nEventListener eventListener, nUnAckedEventManager unacknowledgedEventManager)
        {
            this.eventListener = eventListener;
            this.unacknowledgedEventManager = unacknowledgedEventManager;
        }

        public void go(nConsumeEvent evt) {
            // The event is recorded before the user's listener runs, so an ack made inside the
            // listener finds it.
            unacknowledgedEventManager.receivedEvent(evt);
            eventListener.go(evt);
        }
    }

    private static class IndexDurableEventListenerSigned extends IndexDurableEventListener implements nSignedEventListener
    {
        private final nSignedEventListener signedEventListener;

        IndexDurableEventListenerSigned(nSignedEventListener signedEventListener, nUnAckedEventManager unacknowledgedEventManager)
        {
            super(signedEventListener, unacknowledgedEventManager);
            this.signedEventListener = signedEventListener;
        }

        @Override
        public void go(nConsumeEvent nConsumeEvent, Object o)
        {
            // Signed delivery records the event the same way before forwarding.
            super.unacknowledgedEventManager.receivedEvent(nConsumeEvent);
            this.signedEventListener.go(nConsumeEvent, o);
        }

        @Override
        public void error(nConsumeEvent event, byte[] data, Exception exception)
        {
            // Errors are forwarded only; the event is not recorded in the manager.
            signedEventListener.error(event, data, exception);
        }
    }
}
