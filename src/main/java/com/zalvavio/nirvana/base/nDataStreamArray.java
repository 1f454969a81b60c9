/*
 * Keeps a set of streams as a copy-on-write array of nMappedStream in an AtomicReference. Writers
 * copy the current array, build a new one and compareAndSet it, retrying if another writer got in
 * first. Readers and iterators work on whichever snapshot they fetched. The traversal type fixes
 * where adds go: 0 at the end, 1 round-robin, anything else at the start. Adding a stream already
 * present raises its map count instead of duplicating it. del and remove take an entry out only
 * when its decremented count allows.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

public class nDataStreamArray
{
  /**
   * Held arrays are never written in place; every change stores a new array, so a fetched snapshot
   * stays fixed.
   */
  private final AtomicReference<nMappedStream[]> myArrayRef = new AtomicReference(new nMappedStream[0]);
  private String myName;
  private final int myTraversalType;

  public nDataStreamArray(int aTraversalType)
  {
    this.myTraversalType = aTraversalType;
  }

  public nDataStreamArray(nDataStreamArray copyThis) {
    // Both objects start from the same array instance; later writes on either side store new
    // arrays, so they diverge.
    this.myArrayRef.lazySet(copyThis.myArrayRef.get());
    this.myTraversalType = copyThis.myTraversalType;
    this.myName = copyThis.myName;
  }

  public void clear() {
    this.myArrayRef.lazySet(new nMappedStream[0]);
  }

  public void setName(String string) {
    this.myName = string;
  }

  public boolean add(nDataStream item) {
    if (this.myTraversalType == 0)
      return addAtEnd(item);
    if (this.myTraversalType == 1) {
      return addRoundRobin(item);
    }
    return addAtStart(item);
  }

  public void add(nDataStream[] items) {
    for (nDataStream nds : items)
    {
      add(nds);
    }
  }

  public void del(nDataStream[] items) {
    for (nDataStream nds : items)
    {
      del(nds);
    }
  }

  public boolean del(nDataStream item)
  {
    if ((item instanceof nMappedStream)) {
      item = ((nMappedStream)item).getStream();
    }
    // Remembers the entry already decremented so a lost compareAndSet retry does not decrement it
    // twice.
    nMappedStream released = null;

    while (true)
    {
      nMappedStream[] oldArray = this.myArrayRef.get();
      if (oldArray.length == 0) {
        return false;
      }

      nMappedStream[] newArray = new nMappedStream[oldArray.length - 1];
      nMappedStream remove = null;

      int j = 0;
      int i = 0;
      while (i < oldArray.length)
      {
        nMappedStream x = oldArray[i];

        nDataStream s = x.getStream();
        if (!item.getName().equals(s.getName())) {
          // The guard stops an overflow when no entry matches, since newArray is one shorter than
          // the old array.
          if (j < newArray.length) newArray[(j++)] = x;
          i++;
        }
        else {
          // A nonzero count after decrementing keeps the entry and reports false; only a count of
          // zero removes it.
          if (x != released && x.decrementMapCount() != 0) {
            return false;
          }

          remove = x;
          released = x;

          // Copies the tail after the match, so only the first entry with that name is removed.
          System.arraycopy(oldArray, i + 1, newArray, j, newArray.length - j);
          break;
        }

      }

      if (remove == null) {
        return false;
      }

      if (this.myArrayRef.compareAndSet(oldArray, newArray)) {
        return true;
      }
    }
  }

  public nDataStream remove(String searchName)
  {
    nMappedStream released = null;
    while (true)
    {
      nMappedStream[] oldArray = this.myArrayRef.get();
      if (oldArray.length == 0) {
        return null;
      }

      nMappedStream[] newArray = new nMappedStream[oldArray.length - 1];
      nMappedStream remove = null;

      int i = 0;
      int j = 0;
      while (i < oldArray.length)
      {
        nMappedStream x = oldArray[i];
        if (!x.getStream().getName().equals(searchName)) {
          if (j < newArray.length) newArray[(j++)] = x;
          i++;
        }
        else {
          // Keeps the entry and returns null while its count is still positive; a count of zero or
          // less lets it go.
          if (x != released && x.decrementMapCount() > 0) {
            return null;
          }

          remove = x;
          released = x;

          System.arraycopy(oldArray, i + 1, newArray, j, newArray.length - j);
          break;
        }
      }

      if (remove == null) {
        return null;
      }

      if (this.myArrayRef.compareAndSet(oldArray, newArray)) {
        return remove.getStream();
      }
    }
  }

  /**
   * Installs the given table whatever is current; the loop repeats only on contention and always
   * ends by returning true.
   */
  public boolean replace(nMappedStream[] newTable)
  {
    while (true)
    {
      nMappedStream[] oldTable;
      oldTable = this.myArrayRef.get();

      if (!this.myArrayRef.compareAndSet(oldTable, newTable))
        continue;
      return true;
    }
  }

  public nDataStream find(String name)
  {
    // Scans one snapshot, matching on the mapped entry's name.
    nMappedStream[] array = this.myArrayRef.get();
    for (nMappedStream x : array) {
      if (name.equals(x.getName()))
        return x.getStream();
    }

    return null;
  }

  public boolean contains(String name) {
    return find(name) != null;
  }

  public nMappedStream[] getArray() {
    return this.myArrayRef.get();
  }

  public Iterator<nDataStream> iterator() {
    return new nDataStreamIterator(getArray());
  }

  public int size()
  {
    nMappedStream[] local = this.myArrayRef.get();
    if (local != null) {
      return local.length;
    }
    return 0;
  }

  public void writeExternal(fEventOutputStream str)
    throws IOException
  {
    nMappedStream[] lst = getArray();
    for (nMappedStream s : lst)
    {
      // Each entry is preceded by a flag telling whether its stream is an nDataGroup; no entry
      // count is written.
      str.writeBoolean(s.getStream() instanceof nDataGroup);
      s.writeExternal(str);
    }
  }

  private boolean addAtEnd(nDataStream value)
  {
    while (true)
    {
      nMappedStream[] oldstrings = this.myArrayRef.get();
      int len = oldstrings.length;

      nMappedStream[] newstrings = new nMappedStream[len + 1];

      for (int i = 0; i < oldstrings.length; i++) {
        // Duplicates are detected by identity, whereas del and remove match by name; the count is
        // raised on the entry shared with the current array.
        if (oldstrings[i].getStream() == value) {
          oldstrings[i].incrementMapCount();
          return false;
        }
        newstrings[i] = oldstrings[i];
      }
      newstrings[len] = new nMappedStream(value);

      if (this.myArrayRef.compareAndSet(oldstrings, newstrings)) {
        return true;
      }
    }
  }

  private boolean addAtStart(nDataStream aStream)
  {
    while (true)
    {
      nMappedStream[] oldstrings = this.myArrayRef.get();

      nMappedStream[] newstrings = new nMappedStream[oldstrings.length + 1];

      for (int i = 0; i < oldstrings.length; i++) {
        if (oldstrings[i].getStream() == aStream) {
          oldstrings[i].incrementMapCount();
          return false;
        }
        newstrings[(i + 1)] = oldstrings[i];
      }
      newstrings[0] = new nMappedStream(aStream);

      if (this.myArrayRef.compareAndSet(oldstrings, newstrings)) {
        return true;
      }
    }
  }

  /**
   * Rotates while inserting: elements 1..len-1 move to the front, the new stream follows, and the
   * old first element goes last, so adding D to [A,B,C] gives [B,C,D,A], and to an empty array
   * gives [D].
   */
  private boolean addRoundRobin(nDataStream value)
  {
    while (true)
    {
      nMappedStream[] oldstrings = this.myArrayRef.get();
      int len = oldstrings.length;

      nMappedStream[] newstrings = new nMappedStream[len + 1];

      for (int i = 0; i < len; i++) {
        if (oldstrings[i].getStream() == value) {
          oldstrings[i].incrementMapCount();
          return false;
        }
        if (i + 1 < len) newstrings[i] = oldstrings[(i + 1)];
      }

      newstrings[Math.max(len - 1, 0)] = new nMappedStream(value);
      if (len > 0) newstrings[len] = oldstrings[0];
      if (this.myArrayRef.compareAndSet(oldstrings, newstrings))
        return true;
    }
  }

  /**
   * Walks a fixed snapshot, so later changes to the array are not seen; remove does nothing and
   * next past the end throws ArrayIndexOutOfBoundsException.
   */
  public static final class nDataStreamIterator
    implements Iterator<nDataStream>
  {
    private nMappedStream[] array;
    private int idx;

    public nDataStreamIterator(nMappedStream[] arr)
    {
      this.array = arr;
      this.idx = 0;
    }

    public boolean hasNext()
    {
      return this.idx < this.array.length;
    }

    public nDataStream next()
    {
      return this.array[(this.idx++)].getStream();
    }

    public void remove()
    {
    }
  }
}
