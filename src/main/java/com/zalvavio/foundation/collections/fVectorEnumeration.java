package com.zalvavio.foundation.collections;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * This class is the iterator for the fVector collection class
 * @param <E> The Objects type
 */
public class fVectorEnumeration<E> implements Enumeration<E> {
    private final fVector<E> myVector;
    /**
     * Index of the next element to return.
     */
    private int count = 0;

    /**
     * Creates an emunerator from a fVector interface
     * @param v The vector to iterate over
     */
    public fVectorEnumeration(fVector<E> v)
    {
       myVector = v;
    }
    
    /* (non-Javadoc)
     * @see java.util.Enumeration#hasMoreElements()
     */
    public boolean hasMoreElements() {
        return count < myVector.size();
    }

    /* (non-Javadoc)
     * @see java.util.Enumeration#nextElement()
     */
    public E nextElement() {
        // Locks the vector so the size check and the fetch see the same contents for code that
        // also locks it. hasMoreElements does not lock, so its answer can be stale and this may
        // still throw.
        synchronized (myVector) {
            if (count < myVector.size()) {
                E o = myVector.elementAt(count);
                count ++;
                return o;
            }
        }
        throw new NoSuchElementException("Vector Enumeration");
    }
}
