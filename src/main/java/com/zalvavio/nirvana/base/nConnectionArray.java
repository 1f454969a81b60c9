/*
 * Keeps a set of connections in an array that is replaced as a whole through an atomic reference.
 * Each add or remove builds a new array from the current snapshot and installs it with
 * compareAndSet, retrying if another thread got there first. Readers such as size, get, iterator
 * and getArray read one snapshot, so they never see an array that is only partly built. Whether
 * put inserts at the front or the back is fixed at construction. The key and subject methods
 * return null or do nothing.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.collections.ByteArrayWrapper;
import com.zalvavio.foundation.io.fBaseConnection;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

public class nConnectionArray implements nConnectionCollection
{
    /**
     * Starts as an empty array, not null, so size and the loops work before any put. The writers
     * in this class replace the stored array rather than editing it.
     */
    protected final AtomicReference<fBaseConnection[]> myArrayRef = new AtomicReference<fBaseConnection[]>(new fBaseConnection[0]);

    protected final boolean isReversed;
    protected final String myFilter;

    public nConnectionArray( String aFilter, boolean aReverseAdd )
    {
        isReversed = aReverseAdd;
        myFilter = aFilter;
    }

    public nConnectionArray( nConnectionArray mySource )
    {
        // Shares the source's current array. Because writers swap in new arrays, a later add or
        // remove on either collection is not seen by the other.
        myArrayRef.lazySet(mySource.myArrayRef.get());
        isReversed=mySource.isReversed;
        myFilter = mySource.myFilter;
    }

    /**
     * Returns this same object, not a copy.
     */
    @Override
    public final nConnectionCollection getInstance()
    {
        return this;
    }

    @Override
    public String getFilter()
    {
        return myFilter;
    }

    @Override
    public final Iterator<fBaseConnection> iterator()
    {
        return new fConnectionIterator(getArray());
    }

    @Override
    public final fBaseConnection[] getIterator(ByteArrayWrapper aKey)
    {
        return null;
    }

    @Override
    public final void removeSubjectConnection(String anExactFilter, ByteArrayWrapper aKey, fBaseConnection aConnection)
    {
    }

    @Override
    public final void addToSubjectList(fBaseConnection conEvent)
    {
    }

    @Override
    public final int size()
    {
        return myArrayRef.get().length;
    }

    @Override
    public boolean put(fBaseConnection mytempBaseConnection)
    {
        // When the reverse flag is set, the newest connection comes first, so iteration runs from
        // newest to oldest.
        if (isReversed)
        {
            return addAtStart(mytempBaseConnection);
        }
        else
        {
            return addAtEnd(mytempBaseConnection);
        }
    } 

    @Override
    public void put(fBaseConnection[] aArray)
    {
        // Each element goes through its own compareAndSet, so the batch is not atomic. Other
        // threads may see only part of it, and entries from concurrent puts can fall between its
        // elements.
        for (int i = 0; i < aArray.length; i++)
        {
            put(aArray[i]);
        }
    } 

    @Override
    public boolean remove(fBaseConnection mybaseConnection)
    {
        // The connection is matched by identity (==), and only its first occurrence is removed.
        // For example, removing b from [a,b,c] installs [a,c].
        while(true)
        {
            fBaseConnection[] myOldArray = myArrayRef.get();
            if (myOldArray.length==0)
            {
                return false;
            }
            int myLength = myOldArray.length;
            fBaseConnection[] aTmp = new fBaseConnection[myLength-1];
            int myCounter=0;
            boolean isRemoved = false;
            for (int i=0;i<myLength;i++)
            {
                fBaseConnection baseListeningConnection = myOldArray[i];
                if (mybaseConnection==baseListeningConnection && !isRemoved)
                {
                    isRemoved = true;
                }
                else
                {
                    // When there is no match, all length entries would be copied into a length-1
                    // array. This bound stops the overflow, and that array is thrown away anyway.
                    if (myCounter<aTmp.length)
                    {
                        aTmp[myCounter]=baseListeningConnection;
                        myCounter++;
                    }
                }
            }
            if (isRemoved)
            {
                // If another writer changed the array since the snapshot, the loop rebuilds from
                // the fresh array.
                if (myArrayRef.compareAndSet(myOldArray, aTmp))
                {
                    return true;
                }
            }
            else
            {
                return false;
            }
        }
    } 

    @Override
    public fBaseConnection removeConnection(String aNamedPriorityChannelID, ByteArrayWrapper aKey, fBaseConnection aConnection)
    {
        fBaseConnection myFoundConnection = null;
        while(true)
        {
            fBaseConnection[] myOldArray = myArrayRef.get();
            if (myOldArray.length==0)
            {
                return null;
            }
            int myLength = myOldArray.length;
            fBaseConnection[] aTmp = new fBaseConnection[myLength-1];
            int myCounter=0;
            myFoundConnection = null;
            for (int i=0;i<myLength;i++)
            {
                fBaseConnection baseListeningConnection = myOldArray[i];
                // Matching is by ID prefix, and only the first match is taken. For example, a
                // prefix "chan" matches the ID "chan/1".
                if (baseListeningConnection.getID().startsWith(aNamedPriorityChannelID) &&  myFoundConnection== null)
                {
                    myFoundConnection = myOldArray[i];
                }
                else
                {
                    if (myCounter<aTmp.length)
                    {
                        aTmp[myCounter]=baseListeningConnection;
                        myCounter++;
                    }
                }
            }
            
            if (myFoundConnection==null)
            {
                return null;
            }
            // A failed swap repeats the whole scan, so the connection returned always comes from
            // the array that was actually replaced.
            if (myArrayRef.compareAndSet(myOldArray, aTmp))
            {
            	return myFoundConnection;
            }
        }
    } 

    @Override
    public fBaseConnection get(Object baseTempConnection)
    {
        fBaseConnection[] myTmp = myArrayRef.get();
        for (int i=0;i<myTmp.length;i++)
        {
            // A connection argument is matched by its ID. Any other argument, such as an ID
            // string, is compared with equals against each connection's ID.
            if (baseTempConnection instanceof fBaseConnection)
            {
                if (((fBaseConnection)baseTempConnection).getID().equals(myTmp[i].getID()))
                {
                    return myTmp[i];
                }
            }
            else if (baseTempConnection.equals(myTmp[i].getID()))
            {
                return myTmp[i];
            }
        }
        return null;
    }

    @Override
    public fBaseConnection getConnection(Object baseTempConnection)
    {
        return get(baseTempConnection);
    }

    @Override
    public final boolean containsConnection(Object baseTempConnection)
    {
        return(getConnection(baseTempConnection)!=null);
    }

    @Override
    public boolean contains(Object baseTempConnection) {
        return (get(baseTempConnection)!=null);
    }

    @Override
    public fBaseConnection[] getArray()
    {
        // Returns the live snapshot itself, which iterator also walks.
        return myArrayRef.get();
    }

    @Override
    public nConnectionArray[] getConnectionArrays()
    {
        return null;
    }

    @Override
    public void clear()
    {
        fBaseConnection[] emptyArray = new fBaseConnection[0];
        // Replaces the array outright rather than through compareAndSet.
        myArrayRef.lazySet(emptyArray);
    }

    private final boolean addAtEnd(fBaseConnection baseTempConnection)
    {
        fBaseConnection[] myArray = null;
        while(true)
        {
            myArray = myArrayRef.get();
            // Copies the snapshot into an array one slot longer and puts the new connection in the
            // last slot. A lost race repeats this with the fresh array, so the method always
            // returns true.
            fBaseConnection[] newArray = new fBaseConnection[myArray.length+1];
            System.arraycopy(myArray, 0, newArray, 0, myArray.length);
            newArray[myArray.length] = baseTempConnection;
            if (myArrayRef.compareAndSet(myArray, newArray))
            {
                break;
            }
        }
        return true;
    }

    private final boolean addAtStart(fBaseConnection baseTempConnection)
    {
        while(true)
        {
            fBaseConnection[] myTmp = myArrayRef.get();
            fBaseConnection[] aTmp = new fBaseConnection[myTmp.length + 1];
            // shift the existing entries up one slot to make room at the front
            System.arraycopy(myTmp, 0, aTmp, 1, myTmp.length);
            aTmp[0] = baseTempConnection;
            // On failure, the shift is redone against the newer array, so no concurrent insert is
            // lost.
            if (myArrayRef.compareAndSet(myTmp, aTmp))
            {
                break;
            }
        }
        return true;
    }

    /**
     * Walks the fixed array it was given, so adds and removes made after creation are not seen.
     * Calling next past the end throws ArrayIndexOutOfBoundsException, and remove has no effect.
     */
    public static final class fConnectionIterator implements Iterator<fBaseConnection>
    {
        private fBaseConnection[] array;
        private int idx;
        public fConnectionIterator(fBaseConnection[] connectionArray)
        {
            array = connectionArray;
            idx = 0;
        }

        public boolean hasNext()
        {
            return (idx<array.length);
        }

        public fBaseConnection next()
        {
            return array[idx++];
        }

        public void remove()
        {
        }
    }
}
