/*
 * Tracks the ids of received events that are not yet acknowledged, in an array where -1 marks a
 * free slot. A parallel array holds ids marked no longer valid. Incoming events take the first
 * free slot, and both arrays double when they are full. Commit and rollback free slots either by
 * exact id or cumulatively against a bound, and the getEIDs variants compute which ids an ack or
 * rollback would cover.
 */
package com.zalvavio.nirvana.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class nUnAckedEventManager {
	private long myOutstandingEvents[];
	private long myNoLongerValidEvents[];

	private boolean hasInvalid = false;
	private static int sDefaultSize = 10;

	private int mySize;

	public nUnAckedEventManager(int size) {
		this.mySize = size;
		clear();
	}

	public nUnAckedEventManager() {
		mySize = sDefaultSize;
		clear();
	}

	/**
	 * Resets both arrays to all -1 at mySize. increaseSize never updates mySize, so clear returns
	 * to the capacity set at construction.
	 */
	public void clear() {
		myOutstandingEvents = new long[mySize];
		myNoLongerValidEvents = new long[mySize];
		for (int i = 0; i < myOutstandingEvents.length; i++) {
			myOutstandingEvents[i] = -1;
			myNoLongerValidEvents[i] = -1;
		}
	}

	/**
	 * @return true if eventID is held as unacknowledged; negative ids mark empty slots and are
	 *         never held
	 */
	public boolean contains(long eventID) {
		if (eventID < 0) {
			return false;
		}
		for (long v : myOutstandingEvents) {
			if (v == eventID) {
				return true;
			}
		}
		return false;
	}

	public void commit(long[] b) {
		for (long v : b) {
			commit(v, false);
		}
	}

	public void commit(long b) {
		commit(b, true);
	}

	/**
	 * Non-cumulative clears slots equal to b. Cumulative clears every slot at or below b, or every
	 * slot when b is negative; with {3,5,8}, commit(5) leaves {-1,-1,8}.
	 */
	public void commit(long b, boolean cumulative) {
		if (!(cumulative)) {
			for (int i = 0; i < myOutstandingEvents.length; i++) {
				if (myOutstandingEvents[i] == b) {
					myOutstandingEvents[i] = -1;
				}
			}
		} else {
			for (int i = 0; i < myOutstandingEvents.length; i++) {
				if ((b >= 0) && (myOutstandingEvents[i] > b)) {
					continue;
				}
				myOutstandingEvents[i] = -1;
			}
		}
	}

	/**
	 * Cumulative rollback clears slots at or above b, or every slot when b is 0 or less; with
	 * {3,5,8}, rollback(5, true) leaves {3,-1,-1}.
	 */
	public void rollback(long b, boolean cumulative) {
		if (!(cumulative)) {
			for (int i = 0; i < myOutstandingEvents.length; i++) {
				if (myOutstandingEvents[i] == b) {
					myOutstandingEvents[i] = -1;
				}
			}
		} else {
			for (int i = 0; i < myOutstandingEvents.length; i++) {
				if ((b > 0) && (myOutstandingEvents[i] < b)) {
					continue;
				}
				myOutstandingEvents[i] = -1;
			}
		}
	}

	/**
	 * Compares by position, b[i] against slot i, not by membership, so b must be no longer than
	 * the outstanding array.
	 */
	public void validate(long[] b) {
		for (int i = 0; i < b.length; i++) {
			if (b[i] == myOutstandingEvents[i]) {
				myNoLongerValidEvents[i] = b[i];
				hasInvalid = true;
			}
		}
	}

	/**
	 * Clears invalid marks at or below eid, or all of them when eid is negative. The summary flag
	 * is reset even if some marks remain.
	 */
	public void resetInvalid(long eid) {
		for (int i = 0; i < myNoLongerValidEvents.length; i++) {
			if ((eid >= 0) && (myNoLongerValidEvents[i] > eid))
				continue;
			myNoLongerValidEvents[i] = -1;
		}
		hasInvalid = false;
	}

	public long[] getEIDs() {
		return myOutstandingEvents;
	}

	/**
	 * Non-cumulative returns {l} whether or not it is held. Cumulative returns the held ids at or
	 * below l, in slot order and unsorted.
	 */
	public long[] getEIDs(long l, boolean cumulative) {
		if (!(cumulative)) {
			return new long[] { l };
		}
		ArrayList v = new ArrayList();
		for (long b : myOutstandingEvents) {
			if ((b == -1) || (b > l))
				continue;
			v.add(Long.valueOf(b));
		}
		long b[] = new long[v.size()];
		int i = 0;
		for (Iterator iterator = v.iterator(); iterator.hasNext();) {
			long eid = ((Long) iterator.next()).longValue();
			if ((eid != -1) && (eid <= l))
				b[(i++)] = eid;
		}
		return b;
	}

	public long[] getEIDsToRollback(long l, boolean cumulative) {
		if (!(cumulative)) {
			return new long[] { l };
		}

		// One pass over one array, so an event added meanwhile cannot overflow the result; the
		// result is then cut to the outstanding events at or after l.
		long[] events = myOutstandingEvents;
		long b[] = new long[events.length];
		int i = 0;
		for (int j = 0; j < events.length; j++) {
			if ((events[j] != -1)
					&& (events[j] >= l))
				b[(i++)] = events[j];
		}
		// The result is trimmed to the matches: with {3,5,8} and l=5 it gives {5,8}.
		return Arrays.copyOf(b, i);
	}

	public long[] getInvalidEids() {
		return myNoLongerValidEvents;
	}

	public boolean isInvalid() {
		return hasInvalid;
	}

	public boolean isInvalid(long l) {
		for (long l1 : myNoLongerValidEvents) {
			if (l == l1)
				return true;
		}
		return false;
	}

	public void receivedEvent(nConsumeEvent ev) {
		if (ev == null)
			return;
		// The manager is attached even to events whose id is negative and not tracked.
		ev.setUnAckedEventManager(this);

		if (ev.getEventID() < 0) {
			return;
		}
		addOutstanding(ev.getEventID());
	}

	/**
	 * Records an event received outside a consume event, for example in a channel iterator's
	 * window. Negative ids are not tracked.
	 */
	public void receivedEvent(com.zalvavio.nirvana.base.events.nPublished ev) {
		if (ev == null || ev.getEID() < 0) {
			return;
		}
		addOutstanding(ev.getEID());
	}

	/**
	 * Puts eventID in the first free slot.
	 */
	private void addOutstanding(long eventID) {
		for (int i = 0; i < myOutstandingEvents.length; i++) {
			if (myOutstandingEvents[i] != -1)
				continue;
			myOutstandingEvents[i] = eventID;
			return;
		}
		// When no slot is free both arrays double, say from 10 to 20, and the retry finds the
		// first new slot.
		increaseSize();
		addOutstanding(eventID);
	}

	private void increaseSize() {
		myOutstandingEvents = grow(myOutstandingEvents, myOutstandingEvents.length * 2);
		// The invalid array is grown to the new outstanding length so positions stay aligned for
		// validate.
		myNoLongerValidEvents = grow(myNoLongerValidEvents, myOutstandingEvents.length);
	}

	/**
	 * A copy of aOld of aLength entries, the new ones -1.
	 */
	private static long[] grow(long[] aOld, int aLength) {
		long[] tNew = new long[aLength];
		Arrays.fill(tNew, -1L);
		System.arraycopy(aOld, 0, tNew, 0, aOld.length);
		return tNew;
	}

}
