/*
 * Implements nEventProcessor for a session that is spread over several client connections.
 * writeEvent checks the session state, lets EventProcessor split the event into per-connection
 * outgoing events, and sends each one through the matching connection's own processor. It then
 * waits on the multiplex wrapper and either throws or merges the responses with
 * processEventInbound. Requests that carry an id are kept in outstandingEvents, so that
 * unblockThread and releaseRequests can end their waits by clearing or pausing the wrapper. Every
 * access to that map is synchronized on the map itself.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers.EventHandlerInitialiser;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers.EventProcessor;
import com.zalvavio.nirvana.base.clientimpl.nEventProcessor;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;

import java.util.Iterator;
import java.util.List;

class nEventProcessorImpl implements nEventProcessor {
    private final EventProcessor eventProcessor;
    private final List<ClientConnectionManager> clientConnectionsManagers;
    /**
     * Keyed by request id, and holds only requests whose id is not -1.
     */
    private final Long2ObjectOpenAddressingHashMap<OutgoingEventMultiplexWrapper> outstandingEvents;
    private final ClientConnectionManagerImpl connectionManager;

    nEventProcessorImpl(ClientConnectionManagerImpl connectionManagerImpl,
            List<ClientConnectionManager> clientConnectionsManagers) {
        this.connectionManager = connectionManagerImpl;
        this.clientConnectionsManagers = clientConnectionsManagers;
        eventProcessor =
                new EventProcessor(115, nRuntime.sDevelopersBuild, clientConnectionsManagers);
        outstandingEvents = new Long2ObjectOpenAddressingHashMap<>();
    }

    @Override
    public void close() {
    }

    public void initialise() {
        EventHandlerInitialiser eventHandlerInitialiser = new EventHandlerInitialiser();
        // Registers the event handlers on the shared EventProcessor, using the connection list and
        // the store manager.
        eventHandlerInitialiser.initialiseEventHandlers(eventProcessor, clientConnectionsManagers,
                connectionManager.getStoreManager());

    }

    @Override
    public nEvent writeEvent(nEvent event) throws nSessionNotConnectedException,
            nRequestTimedOutException, nSessionPausedException {
        // Uses the default wait from nConstants.getEVENTWAIT().
        return writeEvent(event, nConstants.getEVENTWAIT());
    }

    @Override
    public nEvent writeEvent(nEvent event, long timeout) throws nSessionNotConnectedException,
            nRequestTimedOutException, nSessionPausedException {
        if (!connectionManager.isAlive())
            throw new nSessionNotConnectedException("Session has been closed");
        // event id 36 is still allowed through while the session is paused
        if (connectionManager.isPaused() && (event.getId() != nEventFactory.CLIENT_CANCEL_REQUESTS))
            throw new nSessionPausedException("Session is paused");
        long tempTimeout, timeoutTime;
        // A timeout of -1 or less means no limit: the deadline becomes Long.MAX_VALUE and can
        // never pass. Otherwise a timeout of 5000 at tick 1000 gives a deadline of 6000.
        if (timeout <= -1) {
            tempTimeout = timeoutTime = Long.MAX_VALUE;
        } else {
            tempTimeout = timeout;
            timeoutTime = fTimer.getTicks() + timeout;
        }
        OutgoingEventMultiplexWrapper wrapper = eventProcessor.processEventOutbound(event);
        // The request is registered before any part is sent, so a release that happens during
        // sending still reaches it; untracked requests cannot be released that way.
        boolean trackRequest = wrapper.getRequestId() != -1;
        if (trackRequest) {
            synchronized (outstandingEvents) {
                outstandingEvents.put(wrapper.getRequestId(), wrapper);
            }
        }
        // Slot i of the outgoing array goes to connection i of clientConnectionsManagers; a null
        // slot means that connection takes no part.
        for (int i = 0; i < wrapper.getOutgoingEventWrappers().length; i++) {
            try {
                if (wrapper.getOutgoingEventWrappers()[i] != null)
                    clientConnectionsManagers.get(i).getEventProcessor()
                            .writeEvent(wrapper.getOutgoingEventWrappers()[i], tempTimeout);
            } catch (nSessionNotConnectedException | nRequestTimedOutException
                    | nSessionPausedException e) {
                // A send failure on one connection is only logged; the wait and the checks below
                // decide the outcome.
                Constants.logger.trace("Failed to send event to connection "
                        + clientConnectionsManagers.get(i)
                        .getServerProvidedRealmName(), e);
            }
        }
        boolean interrupted = false;
        try {
            // An interrupt ends the wait early. The interrupt flag is restored and the request is
            // reported as not completed unless an earlier check decides the result.
            wrapper.waitForComplete(tempTimeout);
        } catch (InterruptedException e) {
            interrupted = true;
            Thread.currentThread().interrupt();
        }
        // The deadline is checked after the wait, so the time spent sending counts toward the
        // timeout.
        boolean timeoutOccurred = (timeoutTime < fTimer.getTicks());
        if (trackRequest) {
            synchronized (outstandingEvents) {
                // The entry is removed whether or not the request completed.
                outstandingEvents.remove(wrapper.getRequestId());
            }
        }
        // The checks run in this order, so a closed session takes precedence over a pause, a pause
        // over a cleared wrapper, and a cleared wrapper over a timeout.
        if (!connectionManager.isAlive())
            throw new nSessionNotConnectedException("Session has been closed via another thread");
        if ((event.getId() != nEventFactory.CLIENT_CANCEL_REQUESTS)
                && (connectionManager.isPaused() || wrapper.wasPaused()))
            throw new nSessionPausedException("Session is paused");
        if (wrapper.isClear())
            throw new nSessionNotConnectedException("Session with the Realm has been disconnected");
        if (timeoutOccurred || interrupted)
            throw new nRequestTimedOutException("" + nConstants.getEVENTWAIT() + " last ID = "
                    + wrapper.getRequestId() + " " + wrapper.getOriginalEvent().getClass()
                    .toString());
        // Responses are merged only when every check above has passed.
        return eventProcessor.processEventInbound(wrapper);
    }

    /**
     * Each tracked request whose waiting thread has the given name is cleared and dropped, so its
     * writeEvent reports a disconnected session once its wait ends.
     */
    void unblockThread(String threadName) {
        synchronized (outstandingEvents) {
            Iterator<OutgoingEventMultiplexWrapper> iterator =
                    outstandingEvents.iterator();
            while (iterator.hasNext()) {
                OutgoingEventMultiplexWrapper wrapper = iterator.next();
                if (wrapper.getThread().getName().equals(threadName)) {
                    wrapper.clear();
                    iterator.remove();
                }
            }
        }
    }

    /**
     * The session state at release time decides the outcome: while paused, wrappers are marked
     * paused so their callers get nSessionPausedException; otherwise they are cleared and report
     * disconnection. The map is emptied afterwards in both cases.
     */
    void releaseRequests() {
        synchronized (outstandingEvents) {
            for (OutgoingEventMultiplexWrapper wrapper : outstandingEvents.values()) {
                if (connectionManager.isPaused()) {
                    wrapper.paused();
                } else {
                    wrapper.clear();
                }
            }
            outstandingEvents.clear();
        }
    }
}
