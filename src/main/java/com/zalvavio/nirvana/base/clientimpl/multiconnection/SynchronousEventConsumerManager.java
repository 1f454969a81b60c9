/*
 * Coordinates one pending synchronous request per hidden store connection of a store group, for
 * both queue pops and channel iterations. requestQueueEvents and requestIterateEvent fill the free
 * slots of eventCallbackWrappers with new wrapped requests and attach a shared CountDownLatch.
 * hasEventReady and getInboundEvent then scan the slots round-robin from connectionLocation and
 * pass the events of the first non-empty response to storeGroup.allocateEvent, tagged with that
 * connection index. Every method except getChannelIterators is synchronized on the instance, so
 * the slot arrays and connectionLocation are only changed under that lock.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.client.nAbstractChannel;

import java.util.concurrent.CountDownLatch;

public class SynchronousEventConsumerManager {
    private final StoreGroup storeGroup;
    private final nStoreManagerHelper storeManagerHelper;
    /**
     * One outstanding request wrapper per connection index; a null slot means that connection can
     * be sent a new request.
     */
    private final nSynchronousCallbackWrapper[] eventCallbackWrappers;
    private final int numberOfConnections;
    /**
     * Index where the next scan starts; it is always reduced modulo numberOfConnections before
     * use.
     */
    private int connectionLocation = 0;
    private final nChannelIteratorWrapper[] channelIterators;

    SynchronousEventConsumerManager(StoreGroup storeGroup, nStoreManagerHelper storeManagerHelper) {
        this.storeGroup = storeGroup;
        this.storeManagerHelper = storeManagerHelper;
        // Both arrays are sized once from the hidden store list length, so any storeIndex passed
        // in must be below that count.
        numberOfConnections = storeGroup.getHiddenStoreList().length;
        eventCallbackWrappers = new nSynchronousCallbackWrapper[numberOfConnections];
        channelIterators = new nChannelIteratorWrapper[numberOfConnections];
    }

    public synchronized void setChannelIterator(nChannelIteratorWrapper channelIterator,
            int storeIndex) {
        channelIterators[storeIndex] = channelIterator;
        // Freeing the slot lets the next requestIterateEvent send a fresh request built by the new
        // iterator.
        eventCallbackWrappers[storeIndex] = null;
    }
    public synchronized boolean hasEventReady() {
        for (int i=0; i < numberOfConnections; i++) {
            // With 3 connections and connectionLocation 2, the scan visits slots 2, 0, 1.
            int connectionLocationTemp = (i + connectionLocation) % numberOfConnections;
            nSynchronousCallbackWrapper wrapper = eventCallbackWrappers[connectionLocationTemp];
            if (wrapper != null && wrapper.getInboundEvent() != null) {
                // Only QUEUE_POP and CHANNEL_ITERATE responses can mark a slot ready; any other id
                // leaves eventExists false and the scan moves on.
                boolean eventExists = false;
                // 33: queue pop response, 89: channel iterate response
                if (wrapper.getInboundEvent().getId() == nEventFactory.QUEUE_POP) {
                    nPopQueue event = (nPopQueue) wrapper.getInboundEvent();
                    // For a pop, a non-null event list counts even if it is empty, whereas a
                    // channel iterate needs a non-empty list.
                    if (event.getEvents() != null || event.getEvent() != null) {
                        eventExists = true;
                    }
                } else if (wrapper.getInboundEvent().getId() == nEventFactory.CHANNEL_ITERATE) {
                    nChannelIterate event = (nChannelIterate) wrapper.getInboundEvent();
                    if ((event.getEvents() != null && !event.getEvents().isEmpty())
                            || event.getEvent() != null) {
                        eventExists = true;
                    }
                }
                if (eventExists) {
                    // Remembering the ready slot makes the next getInboundEvent start its scan at
                    // that same slot.
                    connectionLocation = connectionLocationTemp;
                    return true;
                }
            }
        }
        return false;
    }
    public synchronized nEvent getInboundEvent() {
        for (int i=0; i < numberOfConnections; i++) {
            int connectionLocationTemp = (i + connectionLocation) % numberOfConnections;
            nSynchronousCallbackWrapper wrapper = eventCallbackWrappers[connectionLocationTemp];
            if (wrapper != null && wrapper.getInboundEvent() != null) {
                // The slot is freed before its content is checked, so an empty response is dropped
                // here and that connection can be asked again.
                eventCallbackWrappers[connectionLocationTemp] = null;
                nEvent returnEvent = wrapper.getInboundEvent();
                if (returnEvent.getId() == nEventFactory.QUEUE_POP) {
                    nPopQueue event = (nPopQueue) returnEvent;
                    if (event.getEvents() == null && event.getEvent() == null) {
                        continue;
                    }
                    // Store event mappings are turned on for popped events only when the request
                    // used a positive window size.
                    boolean enableStoreEventMappings = event.getWindowSize() > 0;
                    if (event.getEvent() != null) {
                        // A single event takes precedence over the list; -1 is passed as the name
                        // id for queue events, whereas iterate results pass their getNameId.
                        storeGroup.allocateEvent(event.getEvent(), connectionLocationTemp, -1,
                                enableStoreEventMappings);
                    } else if (event.getEvents() != null) {
                        for (nPublished inboundEvent : event.getEvents()) {
                            storeGroup.allocateEvent(inboundEvent, connectionLocationTemp, -1,
                                    enableStoreEventMappings);
                        }
                    }
                } else if (returnEvent.getId() == nEventFactory.CHANNEL_ITERATE) {
                    nChannelIterate event = (nChannelIterate) returnEvent;
                    if (((event.getEvents() == null)
                            || ((event.getEvents() != null) && event.getEvents().isEmpty()))
                            && (event.getEvent() == null)) {
                        continue;
                    }
                    nChannelIteratorWrapper channelIteratorWrapper = channelIterators[connectionLocationTemp];
                    // The iterator consumes the response first, updating its position and
                    // acknowledgement handling before the events are allocated.
                    channelIteratorWrapper.processResponse(event);
                    // A non-null list takes precedence over the single event in this branch.
                    if (event.getEvents() != null) {
                        for (nPublished inboundEvent : event.getEvents()) {
                            storeGroup.allocateEvent(inboundEvent, connectionLocationTemp,
                                    ((nChannelIterate) returnEvent).getNameId(), channelIteratorWrapper.isStoreEventMappings());
                        }
                    } else {
                        storeGroup.allocateEvent(event.getEvent(), connectionLocationTemp,
                                ((nChannelIterate) returnEvent).getNameId(), channelIteratorWrapper.isStoreEventMappings());
                    }
                }
                // Starting the next scan one past the served slot gives the other connections a
                // turn; with 3 connections and slot 2 served this is 3, and (0 + 3) % 3 brings the
                // scan back to slot 0.
                connectionLocation = connectionLocationTemp + 1;
                return returnEvent;
            }
        }
        // Null means no slot held a usable response; empty ones met on the way have already been
        // removed.
        return null;
    }

    public synchronized nSynchronousCallbackWrapper[] requestQueueEvents(nPopQueue event,
            CountDownLatch countDownLatch) {
        // The returned array holds only the wrappers created by this call; slots that were already
        // busy stay null in it.
        nSynchronousCallbackWrapper[] callbackWrapperArray =
                new nSynchronousCallbackWrapper[numberOfConnections];
        for (int i = 0; i < numberOfConnections; i++) {
            if (eventCallbackWrappers[i] == null) {
                nAbstractChannel eventChannel = storeGroup.getHiddenStoreList()[i];
                if (eventChannel != null) {
                    // Each pop keeps the template's selector, timeout, window and batch settings
                    // but is addressed with the unique id of that hidden store.
                    nPopQueue outboundEvent = new nPopQueue(
                            storeManagerHelper.getAttributes(eventChannel).getUniqueId(),
                            event.getSelector());
                    outboundEvent.setTimeout(event.getTimeout());
                    outboundEvent.setWindowSize(event.getWindowSize());
                    outboundEvent.setIsInfiniteWindow(event.isInfiniteWindow());
                    outboundEvent.setBatchSize(event.getBatchSize());
                    nSynchronousCallbackWrapper eventCallbackWrapper =
                            new nSynchronousCallbackWrapper(outboundEvent);
                    eventCallbackWrappers[i] = eventCallbackWrapper;
                    callbackWrapperArray[i] = eventCallbackWrapper;
                }
            }
        }
        // The latch is attached to every outstanding wrapper, including those left over from
        // earlier calls.
        setCountDownLatchOnOutstanding(countDownLatch);
        return callbackWrapperArray;
    }
    public synchronized nSynchronousCallbackWrapper[] requestIterateEvent(nChannelIterate event,
            CountDownLatch countDownLatch) {
        nSynchronousCallbackWrapper[] callbackWrapperArray =
                new nSynchronousCallbackWrapper[numberOfConnections];
        for (int i = 0; i < numberOfConnections; i++) {
            if (eventCallbackWrappers[i] == null && channelIterators[i] != null) {
                // The iterator returns null when its session is not connected, and then the slot
                // stays free.
                nChannelIterate outboundEvent = channelIterators[i].getNextWrapped(event.getTimeout());
                if (outboundEvent != null) {
                    nSynchronousCallbackWrapper eventCallbackWrapper =
                            new nSynchronousCallbackWrapper(outboundEvent, countDownLatch);
                    eventCallbackWrappers[i] = eventCallbackWrapper;
                    callbackWrapperArray[i] = eventCallbackWrapper;
                }
            }
        }
        setCountDownLatchOnOutstanding(countDownLatch);
        return callbackWrapperArray;
    }

    /**
     * This method is used to set the counter so that the blocking thread in the
     * client request can be released
     * 
     * @param countDownLatch
     */
    private void setCountDownLatchOnOutstanding(CountDownLatch countDownLatch) {
        boolean anyOutstanding = false;
        for (nSynchronousCallbackWrapper wrapper : eventCallbackWrappers) {
            if (wrapper != null) {
                anyOutstanding = true;
                wrapper.setCountDownLatch(countDownLatch);
            }
        }
        // When no slot is busy nothing would ever count the latch down, so it is drained to zero
        // here to release the waiting thread.
        if (!anyOutstanding) {
            while (countDownLatch.getCount() > 0) {
                countDownLatch.countDown();
            }
        }
    }

    /**
     * Returns the live array rather than a copy, and without taking the instance lock.
     */
    public nChannelIteratorWrapper[] getChannelIterators() {
        return channelIterators;
    }
}
