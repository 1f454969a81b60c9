package com.zalvavio.foundation.collections;

import com.zalvavio.foundation.logger.fLogger;

import java.util.Enumeration;

/**
 * The SortedVector will maintain an internal data structure (Vector) that is
 * ordered. All additions to the vector are place in the most correct ordered
 * position. Insertion is done using a binary search to locate the most correct
 * item position in the Vector. This implementation is offered in order to reuse
 * the Vector and all of its good points vs. a Linked List. Synchronization is
 * used to ensure thread safety and is done at a class level for the mutator
 * operations.
 * <p>
 * The type parameter names what callers keep in the list; the methods take and return SortedObject.
 */
public class SortedVector<T extends SortedObject> {
	/**
	 * This returns the current class version
	 */
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.30 $";

	/**
	 * Invariant: elements are in ascending lessThan order. An equal element is never stored twice;
	 * it is rejected or merged.
	 */
	private final fVector<SortedObject> myVector;
	private fDuplicateHandler myDuplicateHandler = null;

	/**
	 * This constructor will instantiate the internal Vector.
	 */
	public SortedVector() {
		myVector = new Vector<SortedObject>();
	}

	/**
	 * This constructor will instantiate the internal Vector.
	 * <p>
	 * 
	 * @param initialCapacity
	 *            the size to create the Vector with.
	 */
	public SortedVector(int initialCapacity) {
		// This constructor uses an fPageArray instead of a Vector.
		myVector = new fPageArray(initialCapacity);
	}

	/**
	 * This constructor will instantiate the internal Vector.
	 * <p>
	 * 
	 * @param initialVector
	 *            use the supplied Vector as the internal.
	 */
	public SortedVector(fVector<SortedObject> initialVector) {
		myVector = initialVector;
	}

	/**
	 * This returns the current Duplicate Handler for objects in the vector.
	 * 
	 * @return fDuplicateHandler
	 */
	public fDuplicateHandler getDuplicateHandler() {
		return myDuplicateHandler;
	}

	/**
	 * Sets the Duplicate Handler for objects in the vector.
	 * 
	 * @param aHandler
	 *            interface for duplicate checking
	 */
	public void setDuplicateHandler(fDuplicateHandler aHandler) {
		myDuplicateHandler = aHandler;
	}

	/**
	 * Convert the Sorted Vector Objects into Enumeration.
	 * <p>
	 * 
	 * @return Enumeration of vector list
	 */
	public Enumeration<SortedObject> elements() {
		return new fVectorEnumeration<SortedObject>(myVector);
	}

	/**
	 * Since it uses binary searches internally you will need to be careful with
	 * the indexOf function
	 */
	public int indexOf(Object o) {
		// Delegates to the underlying list, so it uses equals(Object) and does not use the sort
		// order.
		return myVector.indexOf(o);
	}

	/**
	 * Ensures that the number of element don't use any more than needed.
	 */
	public synchronized void trimToSize() {
		myVector.trimToSize();
	}

	/**
	 * Method to add object to the SortedVector
	 * 
	 * @param aObject
	 * @throws Exception
	 */
	public synchronized void add(SortedObject aObject) throws Exception {
		
		// A quick check of both ends before searching. Both tests are strict, so an equal value
		// falls through to the duplicate check in insertIndex.
		if(size()>0) {
			//First do a peak scan, often the data added is quite sequential so can speed
			//up the items by direct access to start or end and avoid the binary sort search
			//some time/cpu benefit with little work.
			if(myVector.lastElement().lessThan(aObject)){
				insertAtEnd(aObject);
				return;
			}
			if(aObject.lessThan(elementAt(0))){
				myVector.insertElementAt(aObject, 0);
				return;
			}
			//Continue on to do the work to find it
		}
		int ix = insertIndex(aObject);
		// -1 means the duplicate handler merged the object into an existing element, so nothing is
		// inserted.
		if (ix >= 0)
			myVector.insertElementAt(aObject, ix);
	}

	/**
	 * Inserts at the end of the list - This method is useful if you think the
	 * objects will come in more then less in order.
	 */
	public synchronized void insertAtEnd(SortedObject aObject) throws Exception {
		insertAtEnd(aObject,true);
	}

	/**
	 * Inserts at the end of the list - This method is useful if you think the
	 * objects will come in more then less in order.
	 */
	public synchronized void insertAtEnd(SortedObject aObject,boolean oCheck) throws Exception {
		// With oCheck false, the object is appended unchecked, and the caller must keep the order.
		if(oCheck&&myVector.size()!=0){
			if(myVector.lastElement().lessThan(aObject)){
				myVector.addElement(aObject);
			}else{
				throw new Exception("Elements not in order");
			}
		}else{
			myVector.addElement(aObject);
		}
	}

	/**
	 * A sortedVector supports removing blocks of elements in the returned vector
	 * 
	 * @param from
	 *            index of start position to remove
	 * @param to
	 *            index of end position to remove
	 */
	synchronized public void removeBlock(int from, int to) {
		myVector.removeBlock(from, to);
	}

	/**
	 * Find an object, If it is not there, return null.
	 */
	synchronized public SortedObject find(Object aObject) {
		return get(aObject);
	}

	/**
	 * Find an object, If it is not there, return null.
	 */
	synchronized public SortedObject find(long aObject) {
		return get(aObject);
	}

	/**
	 * Find an objects, index by the key object within the internal list. If it
	 * is not there, return -1.
	 * 
	 * @param aObject
	 * @return index of object in the Vector
	 */
	synchronized public int findIdx(long aObject) {
		return findIndex(aObject);
	}

	/**
	 * Find an objects, index by the key object within the internal list. If it
	 * is not there, return -1.
	 * 
	 * @param aObject
	 * @return index of object in the Vector
	 */
	synchronized public int findIdx(Object aObject) {
		return findIndex(aObject);
	}

	/**
	 * Find an object, If it is not there, return null.
	 */
	synchronized public SortedObject get(Object aObject) {
		int ix = findIndex(aObject);
		if (ix != -1) {
			return  myVector.elementAt(ix);
		} else {
			return null;
		}
	}

	/**
	 * Find an object, If it is not there, return null.
	 */
	synchronized public SortedObject get(long aObject) {
		int ix = findIndex(aObject);
		if (ix != -1) {
			return  myVector.elementAt(ix);
		} else {
			return null;
		}
	}

	/**
	 * Removes an object by index
	 */
	synchronized public SortedObject remove(int anIndex) {
		return myVector.remove(anIndex);
	}

	/**
	 * Removes an object by reference
	 */
	synchronized public SortedObject remove(Object aObject) {
		int ix = findIndex(aObject);
		if (ix != -1) {
			return remove(ix);
		} else {
			return null;
		}
	}

	/**
	 * Removes an object by reference
	 */
	synchronized public SortedObject remove(long aObject) {
		int ix = findIndex(aObject);
		if (ix != -1) {
			return remove(ix);
		} else {
			return null;
		}
	}

	/**
	 * removes all objects from list
	 */
	synchronized public void removeAllElements() {
		myVector.removeAllElements();
	}

	/**
	 * find an object using index & return the object.
	 */
	synchronized public SortedObject elementAt(int anIndex) {
		return  myVector.elementAt(anIndex);
	}

	/**
	 * Return the order list size of objects
	 */
	synchronized public int size() {
		return myVector.size();
	}

	/**
	 * A sortedVector supports extracting blocks of elements in the returned
	 * Object[]
	 * 
	 * @param fromIndex
	 *            index of start position to remove
	 * @param toIndex
	 *            index of end position to remove
	 */
	synchronized public Object[] extractBlock(int fromIndex, int toIndex) {
		return myVector.extractBlock(fromIndex, toIndex);
	}

	/**
	 * Empty gives index 0. One element is compared directly. Larger lists use a search over [0,
	 * size).
	 */
	private int insertIndex(SortedObject aObject) throws Exception {
		// if the vector is empty
		if (myVector.size() > 1) {
			return indexLookup(aObject, 0, myVector.size());
		} else if (myVector.size() == 1) {
			SortedObject other = myVector.elementAt(0);
			if (compare(other, aObject) == 0) {
				if (myDuplicateHandler != null) {
					myDuplicateHandler.merge(other, aObject);
					// The new object is merged into the existing one and not stored. Without a
					// handler, a duplicate throws.
					return -1;
				} else {
					throw new Exception("Duplicates not allowed");
				}
			} else
				return 0;
		}
		return 0;
	}

	/**
	 * Find the index of the next element from the given key
	 */
	public int findNextNearest(long aKey) throws Exception {
		// Returns the index of the first element not less than aKey, or size if all are less. With
		// one or no element it returns 0 without comparing.
		if (myVector.size() > 1) {
			return nearestNextLookup(aKey, 0, myVector.size());
		}
		return 0;
	}

	private int nearestNextLookup(long aKey, int from, int to) throws Exception {
		// Ranges shorter than 5 are scanned linearly. Larger half-open ranges [from, to) are
		// halved.
		if ((to - from) < 5) {
			// linear search
			for (int i = from; i < to; i++) {
				if (compare(myVector.elementAt(i), aKey) != -1) {
					return i;
				}
			}
			return to;
		} else {
			
			// Written as from + (to-from)/2, e.g. from 10, to 20 gives 15.
			int mid = ((to - from) / 2) + from;
			int c = compare(myVector.elementAt(mid), aKey);
			switch (c) {
				case -1 : {
					return nearestNextLookup(aKey, mid, to);
				}
				case 0 : {
					return mid;
				}
				default : {
					return nearestNextLookup(aKey, from, mid);
				}
			}
		}
	}

	/**
	 * Method that will merge two list together, smart merge, the supplied list
	 * should not be used after this operation
	 */
	public void merge(SortedVector other) {
		merge(other, null);
	}

	/**
	 * Method that will merge two list together, smart merge, the supplied list
	 * should not be used after this operation, will call back to the mergemanager
	 * to manage the added, deleted, merged elements of the two list
	 */
	public void merge(SortedVector other, MergeManager mm) {
		// Both lists are walked in order. Elements only here are removed, elements only in other
		// are added, and equal pairs are reported to mm.
		int me = 0;
		int them = 0;

		while (me < size() && them < other.size()) {
			// so here we check the next items between the two lists
			SortedObject myObject = elementAt(me);
			SortedObject theirObject = other.elementAt(them);

			// Matching uses equals(Object), not the ordering used for insertion.
			if (myObject.equals(theirObject)) {
				// if it is the same remove from the mine, use theirs
				if (mm != null) {
					mm.merge(myObject, theirObject);
				}
				
				// The element in this list stays in place; only mm is told about the pair.
				me++;
				them++;
			} else if (myObject.lessThan(theirObject)) {
				
				// if theirs is greater left the remove result...
				remove(me);
				
				// me is not advanced, because remove shifts the next element into index me.
				if (mm != null)
					mm.deleted(myObject);
			} else {
				// item in their list and not our list
				try {
					// them is not advanced. The added element sorts before myObject and lands at
					// index me, so the next pass matches it and advances both.
					add(theirObject);
					if (mm != null)
						mm.added(theirObject);
				} catch (Exception e) {
					// Duplicates should not appear here...
					fLogger.log.report(fLogger.sFatal, e);
				}
			}
		}
		// Anything left here has no counterpart in other.
		while (size() > me) {
			
			SortedObject myObject = remove(me);
			
			if (mm != null) {
				mm.deleted(myObject);
			}
		}
		while (other.size() > them) {
			SortedObject theirObject = other.elementAt(them);
			them++;
			try {
				add(theirObject);
				if (mm != null)
					mm.added(theirObject);
			} catch (Exception e) {
				// Duplicates should not appear here...
				fLogger.log.report(fLogger.sFatal, e);
			}
		}
	}

	/**
	 * Find the previous element of the given key - Or -1
	 */
	public int findPreviousNearest(long aKey) throws Exception {
		// Returns the index just before aKey's position, or -1 when nothing precedes it. With one
		// or no element it returns 0.
		if (myVector.size() > 1) {
			return nearestPreviousLookup(aKey, 0, myVector.size());
		}
		return 0;
	}

	private int nearestPreviousLookup(long aKey, int from, int to)
			throws Exception {
		if ((to - from) < 5) {
			// linear search
			for (int i = from; i < to; i++) {
				int c = compare(myVector.elementAt(i), aKey);
				if (c >= 0) {
					return i - 1;
				}
			}
			return to - 1;
		} else {
			int mid = ((to - from) / 2) + from;
			int c = compare(myVector.elementAt(mid), aKey);
			switch (c) {
				case -1 : {
					return nearestPreviousLookup(aKey, mid, to);
				}
				case 0 : {
					// An exact match returns the index before it.
					return mid - 1;
				}
				default : {
					return nearestPreviousLookup(aKey, from, mid);
				}
			}
		}
	}

	private int indexLookup(SortedObject aKey, int from, int to)
			throws Exception {
		if ((to - from) < 5) {
			// linear search
			for (int i = from; i < to; i++) {
				SortedObject other = myVector.elementAt(i);
				switch (compare(other, aKey)) {
					case 1 : {
						return i;
					}
					case 0 : {
						if (myDuplicateHandler != null) {
							myDuplicateHandler.merge(other, aKey);
							return -1;
						} else {
							throw new Exception("Duplicates not allowed");
						}
					}
				}
			}
			return to;
		} else {
			int mid = ((to - from) / 2) + from;
			SortedObject other = myVector.elementAt(mid);
			switch (compare(other, aKey)) {
				case -1 : {
					return indexLookup(aKey, mid, to);
				}
				case 0 : {
					if (myDuplicateHandler != null) {
						myDuplicateHandler.merge(other, aKey);
						return -1;
					} else {
						throw new Exception("Duplicates not allowed");
					}
				}
				default : {
					return indexLookup(aKey, from, mid);
				}
			}
		}
	}

	private int findIndex(Object aKey) {
		// not often active, usually used to check when unknown elements appear
		// The order of work should be activity weighted, in a 'most common
		// item' order.
		if (myVector.size() > 10) {
			if (compare(myVector.elementAt(0), aKey) == 0) {
				return 0;
			}
			if (compare(myVector.elementAt(myVector.size() - 1), aKey) == 0) {
				return myVector.size() - 1;
			}
		}
		return binaryLookup(aKey, 0, myVector.size());
	}

	private int findIndex(long aKey) {
		// not often active, usually used to check when unknown elements appear
		// The order of work should be activity weighted, in a 'most common
		// item' order.
		if (myVector.size() > 10) {
			if (compare(myVector.elementAt(0), aKey) == 0) {
				return 0;
			}
			if (compare(myVector.elementAt(myVector.size() - 1), aKey) == 0) {
				return myVector.size() - 1;
			}
		}
		return binaryLookup(aKey, 0, myVector.size());
	}

	private int binaryLookup(Object aKey, int from, int to) {
		if ((to - from) < 5) {
			// linear search
			for (int i = from; i < to; i++) {
				switch (compare(myVector.elementAt(i), aKey)) {
					case 0 : {
						return i;
					}
					case 1 : {
						// The list is sorted, so reaching a larger element means the key is
						// absent.
						return -1;
					}
				}
			}
			return -1;
		} else {
			int mid = ((to - from) / 2) + from;
			int c = compare(myVector.elementAt(mid), aKey);
			switch (c) {
				case -1 : {
					return binaryLookup(aKey, mid, to);
				}
				case 0 : {
					return mid;
				}
				default : {
					return binaryLookup(aKey, from, mid);
				}
			}
		}
	}

	private int binaryLookup(long aKey, int from, int to) {
		if ((to - from) < 5) {
			// linear search
			for (int i = from; i < to; i++) {
				switch (compare(myVector.elementAt(i), aKey)) {
					case 0 : {
						return i;
					}
					case 1 : {
						return -1;
					}
				}
			}
			return -1;
		} else {
			int mid = ((to - from) / 2) + from;
			int c = compare(myVector.elementAt(mid), aKey);
			switch (c) {
				case -1 : {
					return binaryLookup(aKey, mid, to);
				}
				case 0 : {
					return mid;
				}
				default : {
					return binaryLookup(aKey, from, mid);
				}
			}
		}
	}

	
	/**
	 * Returns exactly -1, 0 or 1. The searches switch on these values, so other results would
	 * break them.
	 */
	private int compare(SortedObject e, Object aKey) {
		if (e.lessThan(aKey)) {
			return -1;
		} else if(e.equals(aKey)) {
			return 0;
		}else {
			return 1;
		}
		
	}

	private int compare(SortedObject e, long aKey) {
		if (e.lessThan(aKey)) {
			return -1;
		} else if (e.equals(aKey)) {
			return 0;
		} else {
			return 1;
		}
	}
}
