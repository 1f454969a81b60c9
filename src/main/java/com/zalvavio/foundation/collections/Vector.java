package com.zalvavio.foundation.collections;

/**
 * The Vector class implements a growable array of objects. Like an array, it
 * contains components that can be accessed using an integer index. However, the
 * size of a Vector can grow or shrink as needed to accommodate adding and
 * removing items after the Vector has been created. Each vector tries to
 * optimize storage management by maintaining a capacity and a
 * capacityIncrement.The capacity can always be increased if necessary to
 * accommodate growth in the vector but the client can then attempt to minimize
 * reallocating the vector.
 * <p>
 * 
 */
public class Vector<E> extends java.util.Vector<E> implements fVector<E>   {
	/**
	 * This returns the current class version
	 */
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.16 $";

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs an empty vector.
	 */
	public Vector() {
		super();
	}

	/**
	 * Constructs an empty vector with the given initial capacity.
	 * 
	 * @param initialCapacity
	 *            the value to initialize the vector capacity variable
	 */
	public Vector(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * The constructor takes an existing Vector and uses it to prime the contents
	 * of the populate the new vector
	 * 
	 * @param aVector
	 *            the parameter to setup and populate the new vector.
	 */
	public Vector(java.util.Vector<E> aVector) {
		super();
		// Filled one element at a time through addElement.
		for (int i = 0; i < aVector.size(); i++) {
			addElement(aVector.elementAt(i));
		}
	}

	/**
	 * This method is used to remove the given block of entries from the Vector,
	 * removes all entries from Vector index to Vector index inclusive
	 * 
	 * @param fromIndex
	 *            the index within the vector to remove the elements from
	 * 
	 * @param toIndex
	 *            the index within the vector to remove the elements to
	 */

	public void removeBlock(int fromIndex, int toIndex) {
		// Both indexes must lie in [0, size), both inclusive. Otherwise nothing is removed.
		if ((fromIndex >= 0) && (fromIndex < size())) {
			if ((toIndex >= 0) && (toIndex < size())) {
				// blocksize counts the elements after toIndex. With size 10, from 2 and to 4: 5
				// elements move to index 2 and the size becomes 7.
				int blocksize = (elementCount - (toIndex + 1));
				System.arraycopy(elementData, toIndex + 1, elementData,
						fromIndex, blocksize);
				elementCount = blocksize + fromIndex;
				// The freed tail slots are cleared so the removed elements can be collected.
				for (int i = blocksize + fromIndex; i < elementData.length; i++)
					elementData[i] = null;
				elementCount = blocksize + fromIndex;
			}
		}
	}

	/**
	 * Removes elements from vector into an Object[]
	 * 
	 * @param fromIndex
	 *            the index within the vector to remove the elements from
	 * 
	 * @param toIndex
	 *            the index within the vector to remove the elements to
	 * 
	 * @return the object[] containing the removed elements.
	 */

	public Object[] extractBlock(int fromIndex, int toIndex) {
		// null is returned when either index is out of range.
		Object[] result = null;
		if ((fromIndex >= 0) && (fromIndex < size())) {
			if ((toIndex >= 0) && (toIndex < size())) {
				// Inclusive range: indexes 2..4 give 3 elements. If fromIndex is greater than
				// toIndex, the length is negative and array creation throws.
				result = new Object[(toIndex - fromIndex) + 1];
				System.arraycopy(elementData, fromIndex, result, 0,
						result.length);
				removeBlock(fromIndex, toIndex);
			}
		}
		return result;
	}

}
