package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.base.events.nPublished;

import java.util.Collection;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Tracks the IDs of events received but not yet committed or rolled back. The set is sorted, so
 * range operations follow ID order, and an ID added twice is kept once.
 */
public class nUnAckedEventManager {
    private final ConcurrentSkipListSet<Long> outstandingEvents = new ConcurrentSkipListSet<>();
    
    /**
     * Remove all the unacknowledged events being tracked.
     */
    public void clear() {
        outstandingEvents.clear();
    }
    
    /**
     * Adds an event to the list of received events.
     * 
     * @param connectionEvent The event to add.
     */
    public void receivedEvent(nConsumeEvent connectionEvent) {
        if (connectionEvent == null) {
            return;
        }
        // Every non-null consume event gets this manager, even one whose negative ID is then left
        // untracked.
        connectionEvent.setUnAckedEventManager(this);
        // Negative IDs are never tracked.
        if (connectionEvent.getEventID() < 0L) {
            return;
        }
        outstandingEvents.add(connectionEvent.getEventID());
    }

    /**
     * Adds an event to the list of received events.
     * 
     * @param publishedEvent The event to add.
     */
    public void receivedEvent(nPublished publishedEvent) {
        if (publishedEvent == null) {
            return;
        }
        // Negative IDs are never tracked.
        if (publishedEvent.getEID() < 0L) {
            return;
        }
        outstandingEvents.add(publishedEvent.getEID());
    }

    /**
     * Checks whether the given event ID is currently being tracked.
     * 
     * @param eventID the EID to check
     * @return true if we are currently tracking that eventID
     */
    public boolean contains(long eventID) {
        return outstandingEvents.contains(eventID);
    }
    
    /**
     * Commit an array of events, each one individually.
     * 
     * @param eventIDs The events that are to be committed.
     */
    public void commit(long[] eventIDs) {
        // IDs that are not tracked are ignored; a null array throws NullPointerException.
        for (long myEvent : eventIDs) {
            outstandingEvents.remove(myEvent);
        }
    }

    /**
     * Commit the specified event. This is an upward cumulative commit,
     * so all events below this will also be committed.
     * 
     * @param eventID This is the upper events that will be committed.
     */
    public void commit(long eventID) {
        commit(eventID, true);
    }

    /**
     * Commit the specified event/s. There is an option as to whether
     * only this event is committed or if the particular events below 
     * this event are also committed.
     * 
     * @param eventID This is the event or upper event in the range.
     * @param upward If this is true, then all events below this will
     *          be committed as well.
     */
    public void commit(long eventID, boolean upward) {
        // A non-upward commit removes only this ID. An upward commit removes every tracked ID from
        // 0 through eventID inclusive.
        if (!upward) {
            outstandingEvents.remove(eventID);
        } else {
            removeEvents(eventID, false);
        }
    }

    /**
     * Rollback the specified event/s. There is an option as to whether
     * only this event is rolled back or if the particular events above 
     * this event are also rolled back.
     * 
     * @param eventID This is the event or lower event in the range.
     * @param upward If this is true, then all events above this will
     *          be rolled back as well.
     */
    public void rollback(long eventID, boolean upward) {
        // A non-upward rollback removes only this ID. An upward rollback removes every tracked ID
        // from eventID through Long.MAX_VALUE inclusive.
        if (!upward) {
            outstandingEvents.remove(eventID);
        } else {
            removeEvents(eventID, true);
        }
    }
    
    private void removeEvents(long eventID, boolean rollback) {
        // A negative ID empties the set for both an upward commit and an upward rollback.
        if (eventID < 0) {
            /*
             * No point in iterating all events...
             */
            outstandingEvents.clear();
        } else {
            Collection<Long> fromTo = getEIDsCollection(eventID, rollback);
            if (fromTo != null) {
                outstandingEvents.removeAll(fromTo);
            }
        }
    }
    
    /**
     * Ask for the specific list of event IDs for that are
     * being tracked with for the commit.
     * 
     * @param eventID This is the event or upper event in the range.
     * @param upward If this is true, then all events below this will
     *          be committed as well.
     * @return the eids to commit
     */
    public long[] getEIDs(long eventID, boolean upward) {
        return getEIDs(eventID, upward, false);
    }

    /**
     * Ask for the specific list of event IDs for that are
     * being tracked with for the rollback.
     * 
     * @param eventID This is the event or lower event in the range.
     * @param upward If this is true, then all events above this will
     *          be rolled back as well.
     * @return the eids to rollback
     */
    public long[] getEIDsToRollback(long eventID, boolean upward) {
        return getEIDs(eventID, upward, true);
    }
    
    private long[] getEIDs(long eventID, boolean upward, boolean rollback) {
        if (!upward) {
            // Returned as given, whether or not the ID is tracked.
            return new long[]{eventID};
        } else {
            Collection<Long> fromTo = getEIDsCollection(eventID, rollback);
            if (fromTo != null) {
                return toArray(fromTo);
            } else {
                return new long[]{};
            }
        }
    }

    /**
     * The flag picks the range, both ends inclusive: true gives eventID up to Long.MAX_VALUE,
     * false gives 0 up to eventID. With {3, 5, 9} tracked and eventID 5, true yields {5, 9} and
     * false yields {3, 5}. For a negative eventID, true yields the whole set and false yields
     * null. The results are live views of the set, not copies.
     */
    private Collection<Long> getEIDsCollection(long eventID, boolean upward) {
        Collection<Long> fromTo = null;
        if (eventID >= 0) {
            if (upward) {
                fromTo = this.outstandingEvents.subSet(eventID, true, Long.MAX_VALUE, true);
            } else {
                fromTo = this.outstandingEvents.subSet(0L, true, eventID, true);
            }
        } else if (upward) {
            fromTo = this.outstandingEvents;
        }
        return fromTo;
    }
    
    /**
     * Copies the IDs in ascending order.
     */
    private long[] toArray(Collection<Long> fromTo) {
        Long[] snapshot = fromTo.toArray(new Long[0]);
        long[] eids = new long[snapshot.length];
        int count = 0;
        for (Long i : snapshot) {
            eids[count++] = i;
        }
        return eids;
    }
}
