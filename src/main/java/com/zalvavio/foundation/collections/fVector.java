/*
 * Generic vector-style list contract: positional insert, lookup and removal by index, plus block
 * operations that remove or copy a run given a start index and length.
 */
package com.zalvavio.foundation.collections;

public interface fVector<E>
{
    abstract void insertElementAt(E data, int offset);
    
    abstract int indexOf(final Object length);
    
    abstract E lastElement();
    
    abstract int size();
    
    abstract void addElement(E element);
    
    abstract void removeBlock(int start, int length);

    abstract E elementAt(int index);

    abstract void removeElementAt(int index);

    abstract void removeAllElements();

    abstract Object[] extractBlock(int start, int length);
    
    abstract E remove(int index);
    
    abstract void trimToSize();
}
