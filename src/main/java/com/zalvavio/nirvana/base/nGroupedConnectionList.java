/*
 * Keeps live connections in two indexes that put and remove keep in step. The first is a
 * copy-on-write array of nConnectionArray groups, with a default group at index 0 for plain
 * connections and one group per selector for filter connections. The second is a map from subject
 * byte keys to the connections of that user and of each extra principal. Mutating calls on
 * connections take a ticket from checkAndWait and release it in finally, so they run one at a time
 * in ticket order. Lookups read the current array snapshot without a ticket.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.collections.ByteArrayWrapper;
import com.zalvavio.foundation.concurrent.Sequence;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fFilterConnection;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class nGroupedConnectionList implements nConnectionCollection {
	private static final fBaseConnection[] EMPTY_ARRAY = new fBaseConnection[0];

	/**
	 * Replaced whole on each change through compareAndSet, so a reader holding an old array keeps
	 * a consistent view.
	 */
	protected final AtomicReference<nConnectionArray[]> myGroupedArrayRef;
	/**
	 * nextSequence hands out tickets and currentSequence records the last finished one. Together
	 * they order the writers.
	 */
	protected final Sequence nextSequence;
	protected final Sequence currentSequence;
	protected final LinkedHashMap<ByteArrayWrapper, nSubjectConnectionArray> mySubjectList;

	public nGroupedConnectionList() {
		super();
		myGroupedArrayRef = new AtomicReference<nConnectionArray[]>(new nConnectionArray[0]);
		nextSequence = new Sequence();
		currentSequence = new Sequence();
		// Runs before mySubjectList is assigned, which is only possible because putting a group
		// goes through addAtEnd and never touches the subject map.
		put(new nConnectionArray(null,false));
		mySubjectList = new LinkedHashMap<ByteArrayWrapper, nSubjectConnectionArray>();
	}

	public nConnectionCollection getInstance() {
		return this;
	}

	/**
	 * Takes the next ticket and spins until the previous holder has published its number. For
	 * example, with current at 4, callers holding 5 and 6 proceed in that order, and 6 waits until
	 * 5 sets current to 5. Calling this again while already holding a ticket would spin forever,
	 * because current cannot advance.
	 */
	public long checkAndWait() {
		long next = nextSequence.incrementAndGet();
		while ((next - currentSequence.get()) > 1) {
			Thread.yield();
		}
		return next;
	}

	public boolean put(fBaseConnection value) {
		long cur = checkAndWait();
		try {
			if (value instanceof fFilterConnection) {
				// Get the proper connection array
				nConnectionArray a = get(value.getSelector());
				if (a == null) {
					a = new nConnectionArray(value.getSelector(),false);
					put(a);
				}
				
				addToSubjectList(value);
				return a.put(value);

			} else {
				addToSubjectList(value);
				// Non-filter connections always go to the default group at index 0.
				return get(0).put(value);
			}
		} finally {
			currentSequence.setOrdered(cur);
		}
	}
	
	/**
	 * Takes no ticket and relies on the compareAndSet loop in addAtEnd, so it can be called from
	 * inside a ticketed method.
	 */
	public boolean put(nConnectionArray a) 
	{
	    return addAtEnd(a);
	}
	
	public void put(fBaseConnection[] value) {
		for (int lcv=0;lcv<value.length;lcv++) {
			put(value[lcv]);
		}
	}

	
	/**
	 * Removes the connection from its user entry and from each principal entry from index 1 up,
	 * and drops entries that become empty. mySubjectList is a plain LinkedHashMap: the mutators
	 * call this while holding a ticket, and getIterator reads it without one, so access to it is
	 * synchronized on this list.
	 */
	public synchronized void removeSubjectConnection(String sessionId, ByteArrayWrapper subject, fBaseConnection conn) {
		nSubjectConnectionArray array = mySubjectList.get(subject);
		if (array != null) {
			array.removeConnection(sessionId, subject, conn);
			if (array.size() == 0) {
				mySubjectList.remove(subject);
			}
		}
		if (conn.getSubject().getNumberOfPrincipals() > 1) {
			for (int lcv=1;lcv<conn.getSubject().getNumberOfPrincipals();lcv++) {
				nSubjectConnectionArray principalArray = mySubjectList.get(conn.getSubject().getPrincipalByteWrapper(lcv));
				if (principalArray == null) {
					continue;
				}
				principalArray.remove(conn);
				if (principalArray.size() == 0) {
					mySubjectList.remove(conn.getSubject().getPrincipalByteWrapper(lcv));
				}
			}
		}
	}
	
	/**
	 * A filter connection whose selector has no group returns false, and in that case its subject
	 * entries are left untouched.
	 */
	public boolean remove(fBaseConnection key) {

		long cur = checkAndWait();
		try {
			if (key instanceof fFilterConnection) {
				nConnectionArray a = get(key.getSelector());

				if (a != null) {

					boolean removed = a.remove(key);

					// A selector group is dropped as soon as its last connection leaves.
					if (a.size() == 0) {
						remove(a);
					}
					removeSubjectConnection(key.getID(), key.getSubject().getUserByteWrapper(), key);
					return removed;
				}
			} else {
				nConnectionArray a = get(0);
				
				removeSubjectConnection(key.getID(), key.getSubject().getUserByteWrapper(), key);
				return a.remove(key);
				
			}
		} finally {
			currentSequence.setOrdered(cur);
		}

		return false;
	}
	
	/**
	 * Rebuilds the array without the first identical instance and retries until compareAndSet wins
	 * against concurrent changes.
	 */
	public boolean remove(nConnectionArray key) 
	{
		nConnectionArray ll = null;
		nConnectionArray[] llnew;
		while (true) {
			ll = null;
			nConnectionArray llold[] = myGroupedArrayRef.get();
			int length = llold.length;
			llnew = new nConnectionArray[length - 1];
			int j = 0;
			for (int i = 0; i < length; i++) {
				nConnectionArray current = llold[i];
				// only the first matching entry is dropped
				if (key == current && ll == null) {
					ll = llold[i];
				} else {
					llnew[j++] = current;
				}
			}
			if (myGroupedArrayRef.compareAndSet(llold, llnew)) {
				break;
			}
		}
		return (ll != null);
	}

	/**
	 * Scans the groups in order and stops at the first that reports a removal. The subject map is
	 * only touched when name is non-null.
	 */
	public fBaseConnection removeConnection(String sessionId, ByteArrayWrapper name, fBaseConnection key) {
		long cur = checkAndWait();
		try {
			fBaseConnection removed = null;
			nConnectionArray[] filters = myGroupedArrayRef.get();
			for (int lcv=0;lcv<filters.length;lcv++) {
				removed = filters[lcv].removeConnection(sessionId, name, key);
				if (removed != null) {
					break;
				}
			}
			if (name != null) {
				removeSubjectConnection(sessionId, name, key);
			}
			return removed;
		} finally {
			currentSequence.setOrdered(cur);
		}
	}
	
	/**
	 * Matches by the key's equals against each group's filter. With a standard equals, the default
	 * group's null filter is never matched, and key itself must not be null.
	 */
	public final nConnectionArray get(Object key) {
		nConnectionArray[] filters = myGroupedArrayRef.get();
		for (int lcv=0;lcv<filters.length;lcv++) {
			if (key.equals(filters[lcv].getFilter())) {
				return filters[lcv];
			}
		}
		return null;
	}
	
	public final fBaseConnection getConnection(Object key) {
		nConnectionArray[] filters = myGroupedArrayRef.get();
		for (int lcv=0;lcv<filters.length;lcv++) {
			fBaseConnection conn = filters[lcv].get(key);
			if (conn != null) {
				return conn;
			}
		}
		return null;
	}
	
	/**
	 * An index past the end gives null.
	 */
	public final nConnectionArray get(int lcv) {
		nConnectionArray[] filters = myGroupedArrayRef.get();
		if (filters.length >= 0 && lcv < filters.length) {
			return filters[lcv];
		}
		return null;
	}

	public boolean contains(Object key) {
		nConnectionArray a = get(key);
		return (a != null);
	}

	public final boolean containsConnection(Object key) {
		fBaseConnection a = getConnection(key);
		return (a != null);
	}

	/**
	 * Returns only the default group's connections. Selector groups are excluded, unlike in
	 * size().
	 */
	public fBaseConnection[] getArray() {
		nConnectionArray a = get(0);
		if (a == null) {
			return EMPTY_ARRAY;
		} else {
			return a.getArray();
		}
	}

	/**
	 * Returns null, not an empty array, when the subject has no entry.
	 */
	public final synchronized fBaseConnection[] getIterator(ByteArrayWrapper subject) 
	{
		nSubjectConnectionArray a = mySubjectList.get(subject);
		if (a != null) {
			return a.getArray();
		} else {
			return null;
		}
	}
	
	/**
	 * Hands back the array held in the reference itself, not a copy.
	 */
	public nConnectionArray[] getConnectionArrays()
	{
		return myGroupedArrayRef.get();
	}
	

	/**
	 * Drops every array and puts a new empty default array at index 0, but leaves mySubjectList as
	 * it is.
	 */
	public void clear() {
		long cur = checkAndWait();
		try {
			nConnectionArray[] llnew;
			while (true) {
				llnew = new nConnectionArray[] { new nConnectionArray(null,false) };
				nConnectionArray[] llold = myGroupedArrayRef.get();
				if (myGroupedArrayRef.compareAndSet(llold, llnew)) {
					break;
				}
			}
		} finally {
			currentSequence.setOrdered(cur);
		}
	}

	public final int size() {
		int total = 0;
		nConnectionArray[] filters = myGroupedArrayRef.get();
		for (int lcv=0;lcv<filters.length;lcv++) {
			total += filters[lcv].size();
		}
		return total;
	}
	
	
	/**
	 * Refuses the value only if the same instance is already present, so two distinct groups with
	 * equal filters can both be added. For example, a two-entry array becomes a three-entry copy
	 * with llval at index 2.
	 */
	private final boolean addAtEnd(nConnectionArray llval) {
		nConnectionArray[] llold;
		nConnectionArray[] llnew;
		while (true) {
			llold = myGroupedArrayRef.get();
			int length = llold.length;
			llnew = new nConnectionArray[length + 1];
			for (int i = 0; i < llold.length; i++) {
				if (llold[i] == llval) {
					return false;
				} else
					llnew[i] = llold[i];
			}
			llnew[length] = llval;
			if (myGroupedArrayRef.compareAndSet(llold, llnew)) {
				break;
			}
		}
		return true;
	}
	
	/**
	 * Adds the connection under its user key and under each principal from index 1 upward. A
	 * subject with three principals therefore lands in the user entry plus the entries for
	 * principals 1 and 2. Synchronized with removeSubjectConnection and getIterator because the
	 * map is a plain LinkedHashMap.
	 */
	public synchronized void addToSubjectList(fBaseConnection value) {
		nSubjectConnectionArray array = mySubjectList.get(value.getSubject().getUserByteWrapper());
		if (array == null) {
			array = new nSubjectConnectionArray(value.getSubject().getUserByteWrapper(),false);
			mySubjectList.put(value.getSubject().getUserByteWrapper(), array);
		}
		array.put(value);
		if (value.getSubject().getNumberOfPrincipals() > 1) {
			for (int lcv=1;lcv<value.getSubject().getNumberOfPrincipals();lcv++) {
				nSubjectConnectionArray principalArray = mySubjectList.get(value.getSubject().getPrincipalByteWrapper(lcv));
				if (principalArray == null) {
					principalArray = new nSubjectConnectionArray(value.getSubject().getPrincipalByteWrapper(lcv),false);
					mySubjectList.put(value.getSubject().getPrincipalByteWrapper(lcv), principalArray);
				}
				principalArray.put(value);
			}
		}
	}
	
}
