/*
 * Extends nChannelIterator so that the multi-connection consumer builds the iterate requests and
 * feeds back their responses, instead of the iterator making its own round trip. getNextWrapped
 * creates the next forward request from currentIdx. processResponse hands the response to the base
 * handler, then drains myWindow, moving currentIdx to each event's id and either recording the
 * event for manual acknowledgement or checking it for auto-ack. storeEventMappings is only carried
 * here for the caller to pass on when allocating events.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.events.nAckEvent;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelIterator;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nNamedObject;
import com.zalvavio.nirvana.client.nRealmNotFoundException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

public class nChannelIteratorWrapper extends nChannelIterator {
    private final boolean storeEventMappings;
    private final nStoreManagerHelper storeManagerHelper;

    public nChannelIteratorWrapper(nStoreManagerImpl storeManager, nChannel channel,
            long channelUniqueId, String selector, nNamedObject namedObject,
            boolean applyAutoAck, int windowSize, boolean storeEventMappings) {
        super(channel, channelUniqueId, selector, namedObject, applyAutoAck, windowSize);
        this.storeManagerHelper = storeManager.getStoreManagerHelper();
        this.storeEventMappings = storeEventMappings;
    }


    /**
     * Gets the next set of events from this iterator.
     * 
     * @param timeout timeout for the server to wait on this request
     * @return set of events from server
     */
    public nChannelIterate getNextWrapped(long timeout)
    {
        // A null result is what requestIterateEvent treats as "send nothing on this connection".
        if (!myChannel.getSession().isConnected())
            return null;

        nChannelIterate iterate;

        // The request fields and the window handling are read and changed under the iterator's own
        // lock.
        synchronized (this)
        {
            if (firstReq)
            {
                // firstReq is only cleared here; the request that follows is built the same way
                // either way.
                firstReq = false;
            }
            // sNext is the iteration direction
            iterate = new nChannelIterate(myChannelUniqueIdentifier, currentIdx, timeout,
                    nChannelIterate.sNext, mySelector, myNamedId, myUniqueId, autoAck);
            handleWindowSize(iterate);
        }
        return iterate;
    }

    public void processResponse(nChannelIterate inboundEvent) {
        try {
            super.handleResponse(inboundEvent);
        } catch (nSecurityException | nUnexpectedResponseException | nSelectorParserException
                | nChannelNotFoundException | nRealmNotFoundException e) {
        }

        // Handle the response
        while (!myWindow.isEmpty()) {
            if (myWindow.size() > 0) {
                nPublished evt = myWindow.remove(0);
                // After the loop, currentIdx is the EID of the last windowed event, so the next
                // getNextWrapped continues from there.
                currentIdx = evt.getEID();
                // Events go to the unacked-event manager only when auto-ack is off and a manager
                // exists; in every other case the auto-ack check runs.
                if (!autoAck && myUnackedEventManager != null) {
                    myUnackedEventManager.receivedEvent(evt);
                } else {
                    try {
                        checkForAutoAck(evt);
                    } catch (nSessionNotConnectedException | nSessionPausedException
                            | nRequestTimedOutException e) {
                        // processResponse declares no checked exceptions, so session failures
                        // during an ack are rethrown unchecked.
                        throw new UnsupportedOperationException(e);
                    }
                }
            }
        }
    }

    /**
     * Checks to see if this event needs to be auto acknowledged
     * 
     * @param evt event to be acked
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nRequestTimedOutException
     */
    protected void checkForAutoAck(nPublished evt)
            throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException {
        if (isAutoAck()) {
            // Check if a shared ack
            if ((myNamedObject != null) && ((myNamedObject.isShared()) || (myNamedObject.isSerial()))
                    && (!myNamedObject.isQueued())) {
                long[] eids = new long[1];
                eids[0] = evt.getEID();
                // Acknowledges just this one event id for the iterator's named object.
                nAckEvent ack = new nAckEvent(myChannelUniqueIdentifier, -1, myNamedId, eids, true, true);
                storeManagerHelper.getBaseChannel(myChannel).writeEvent(ack);
            }
        }
    }

    public boolean isStoreEventMappings() {
        return storeEventMappings;
    }
}
