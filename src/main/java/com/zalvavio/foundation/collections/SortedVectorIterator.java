/*
 * Walks a SortedVector by index through elementAt, keeping one cursor; remove steps the cursor
 * back before deleting, so the element that shifts into that slot is returned by the next call to
 * next.
 */
package com.zalvavio.foundation.collections;

import java.util.Iterator;

public class SortedVectorIterator implements Iterator<SortedObject>{
    private final SortedVector myVector;
    private int myIndex = 0;

    public SortedVectorIterator(SortedVector aVector) {
        this.myVector = aVector;
    }
    public boolean hasNext() {
        // Size is read on every call, so elements added or removed elsewhere move the end point.
        return myIndex < myVector.size();
    }

    public SortedObject next() {
        SortedObject rtn = this.myVector.elementAt(this.myIndex);
        this.myIndex++;
        return rtn;
    }

    public void remove() {
        // removes the element last returned by next()
        if (this.myIndex > 0) {
            this.myIndex--;
            this.myVector.remove(this.myIndex);
        }
    }

}
