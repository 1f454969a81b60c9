/*
 * Pairs one public channel with its per-connection hidden channels and translates event ids
 * between them. Every event consumed from or published to a hidden channel gets a fresh public id
 * from a shared counter, written into the event. When mapping is requested, that id is also stored
 * with an EventGrouping holding the hidden id, channel, durable id and connection index. Mappings
 * are released singly through getAndReleaseEvent or restoreEvent, or cumulatively through
 * getAndReleaseEventEqualAndLesser, always under the outStandingEvents lock.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nConsumeEventHelper;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nConsumeEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class StoreGroup {

    private final nAbstractChannel publicStore;
    private final nAbstractChannel[] hiddenStoreList;
    private final nDurableManagerImpl durableManager;
    private final AtomicLong eventIdentifier;
    private final Long2ObjectOpenAddressingHashMap<EventGrouping> outStandingEvents;
    private final nStoreManagerHelper storeManagerHelper;
    private final SynchronousEventConsumerManager synchronousEventConsumerManager;
    /**
     * This class never reads or writes this map; callers get it directly through getHiddenIndexes,
     * and any locking is up to them.
     */
    private final Map<Long, int[]> hiddenIndexesMap;
    private int nextPublishRequestLocation;

    StoreGroup(nAbstractChannel publicStore, nAbstractChannel[] hiddenStoreList,
            nStoreManagerHelper storeManagerHelper) {
        this.publicStore = publicStore;
        this.hiddenStoreList = hiddenStoreList;
        this.durableManager = new nDurableManagerImpl();
        // Starts at -1 so the first incrementAndGet hands out 0.
        this.eventIdentifier = new AtomicLong(-1);
        this.outStandingEvents = new Long2ObjectOpenAddressingHashMap<EventGrouping>();
        this.storeManagerHelper = storeManagerHelper;
        this.synchronousEventConsumerManager = new SynchronousEventConsumerManager(this, storeManagerHelper);
        this.nextPublishRequestLocation = 0;
        this.hiddenIndexesMap = new HashMap<Long, int[]>();
    }

    public nAbstractChannel getPublicStore() {
        return this.publicStore;
    }

    public nAbstractChannel[] getHiddenStoreList() {
        return this.hiddenStoreList;
    }

    public nDurableManagerImpl getDurableManager() {
        return this.durableManager;
    }
    
    public Map<Long, int[]> getHiddenIndexes() {
        return this.hiddenIndexesMap;
    }

    public synchronized int allocateNextPublishRequestLocation() {
        // Round-robin over the hidden stores. With 3 stores and the counter at 0, calls return 1,
        // 2, 0, 1, so index 0 comes only after a full cycle. An empty store list makes the modulo
        // throw ArithmeticException.
        this.nextPublishRequestLocation = (this.nextPublishRequestLocation + 1) % this.hiddenStoreList.length;
        return this.nextPublishRequestLocation;
    }

    private long allocateEventIdentifier() {
        return this.eventIdentifier.incrementAndGet();
    }

    public void allocateEvent(nConsumeEvent nConsumeEvent, int connectionLocation, boolean storeEventMapping) {
        long identifier = allocateEventIdentifier();
        if (storeEventMapping) {
            // The hidden id is read here, before the id is overwritten below; swapping the two
            // steps would record the public id as the hidden one.
            EventGrouping eventGrouping = new EventGrouping(identifier, nConsumeEvent.getEventID(),
                    nConsumeEventHelper.getEventChannel(nConsumeEvent),
                    nConsumeEventHelper.getDurableIdentifier(nConsumeEvent), connectionLocation);
            synchronized (this.outStandingEvents) {
                this.outStandingEvents.put(identifier, eventGrouping);
            }
        }
        nConsumeEvent.setEventID(identifier);
    }

    public void allocateEvent(nPublished nPublished, int connectionLocation, long durableIdentifier,
            boolean storeEventMapping) {
        // A null publish result returns early without using up an identifier.
        if (nPublished == null) {
            return;
        }
        long identifier = allocateEventIdentifier();
        if (storeEventMapping) {
            // The channel comes from hiddenStoreList at connectionLocation, so that index must be
            // valid for the store array.
            EventGrouping eventGrouping = new EventGrouping(identifier, nPublished.getEID(),
                    this.storeManagerHelper.getBaseChannel(this.hiddenStoreList[connectionLocation]),
                    durableIdentifier, connectionLocation);
            synchronized (this.outStandingEvents) {
                this.outStandingEvents.put(identifier, eventGrouping);
            }
        }
        nPublished.setEID(identifier);
    }

    public void clearEventMappings() {
        synchronized (this.outStandingEvents) {
            this.outStandingEvents.clear();
        }
    }

    public EventGrouping getAndReleaseEvent(long publicEventIdentifier) {
        synchronized (this.outStandingEvents) {

            // The mapping is removed as it is returned, so each public id is released once unless
            // restoreEvent puts it back.
            return this.outStandingEvents.remove(publicEventIdentifier);
        }
    }

    /**
     * Puts back a mapping taken by getAndReleaseEvent, so the event can still be acked or rolled
     * back by its public id.
     */
    public void restoreEvent(EventGrouping eventGrouping) {
        synchronized (this.outStandingEvents) {
            this.outStandingEvents.put(eventGrouping.getPublicEventIdentifier(), eventGrouping);
        }
    }

    public EventGrouping[] getAndReleaseEventEqualAndLesser(long publicEventIdentifier) {
        // One slot per hidden store, indexed by connectionLocation; a slot stays null when that
        // connection had nothing to release.
        EventGrouping[] eventGrouping = new EventGrouping[this.hiddenStoreList.length];
        synchronized (this.outStandingEvents) {

            for (Iterator<EventGrouping> iterator = this.outStandingEvents.iterator(); iterator.hasNext();) {
                EventGrouping eventGrouped = iterator.next();
                // Example: mappings for public 3 (connection 0, hidden 10), 5 (connection 0,
                // hidden 12) and 6 (connection 1, hidden 4), released up to 5. Slot 0 gets the
                // hidden-12 grouping and slot 1 stays null. Public 3 and 5 are both removed and 6
                // is kept.
                if (eventGrouped.getPublicEventIdentifier() <= publicEventIdentifier) {

                    EventGrouping currentEventGrouping = eventGrouping[eventGrouped.connectionLocation];
                    if (currentEventGrouping == null) {
                        eventGrouping[eventGrouped.connectionLocation] = eventGrouped;
                    } else {
                        if (currentEventGrouping.getHiddenEventIdentifier() < eventGrouped
                                .getHiddenEventIdentifier()) {
                            eventGrouping[eventGrouped.connectionLocation] = eventGrouped;
                        }
                    }
                    // Every matching entry is removed, including those that were not the highest
                    // for their connection.
                    iterator.remove();
                }
            }
        }
        return eventGrouping;
    }

    public long getCurrentEventIdentifier() {
        return this.eventIdentifier.get();
    }

    public SynchronousEventConsumerManager getSynchronousEventConsumerManager() {
        return this.synchronousEventConsumerManager;
    }

    /**
     * The constructor is private, so only StoreGroup creates these groupings.
     */
    public static class EventGrouping {

        private final long publicEventIdentifier;
        private final long hiddenEventIdentifier;
        private final nChannelImpl eventChannel;
        private final long durableIdentifier;
        private final int connectionLocation;

        private EventGrouping(long publicEventIdentifier, long hiddenEventIdentifier, nChannelImpl eventChannel,
                long durableIdentifier, int connectionLocation) {
            this.publicEventIdentifier = publicEventIdentifier;
            this.hiddenEventIdentifier = hiddenEventIdentifier;
            this.eventChannel = eventChannel;
            this.durableIdentifier = durableIdentifier;
            this.connectionLocation = connectionLocation;
        }

        /**
         * Package-private; restoreEvent uses it as the key when putting a grouping back.
         */
        long getPublicEventIdentifier() {
            return this.publicEventIdentifier;
        }

        public long getHiddenEventIdentifier() {
            return this.hiddenEventIdentifier;
        }

        public nChannelImpl getEventChannel() {
            return this.eventChannel;
        }

        public long getDurableIdentifier() {
            return this.durableIdentifier;
        }

    }

}
