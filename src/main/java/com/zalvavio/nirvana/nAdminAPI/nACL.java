package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.MergeManager;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.SortedVector;

import java.util.Enumeration;
import java.util.Observable;

/**
 * Sorted list of ACL entries, ordered and looked up by subject name. Merge changes reach observers
 * through the inner Merge callbacks.
 */
public class nACL extends Observable
{
    protected SortedVector<nACLEntry> myACL;
    protected Merge myManager;
    /**
     * Separate from Observable's own changed flag. It is raised by edits here and by entry edits
     * collected in changedShape, and lowered only by resetChange.
     */
    protected boolean hasChanged = false;

    protected nACL()
    {
        myACL = new SortedVector<nACLEntry>();
        myManager = new Merge();
    }

    private void checkNullSubject(String subject) throws nAdminIllegalArgumentException
    {
        if (subject == null)
        {
            throw new nAdminIllegalArgumentException("subject is null");
        }
    }

    /**
     * Only checks that an "@" is present. It returns the index of the first one, for example 4 for
     * "user@host".
     */
    private int checkMalformedSubject(String subject) throws nAdminIllegalArgumentException
    {
        int index = subject.indexOf("@");
        if (index == -1)
        {
            throw new nAdminIllegalArgumentException("malformed subject. Must be user@host");
        }

        return index;
    }


    /**
     * Find the entry for a specific user subject
     * 
     * @param subject
     * @return the nACLEntry associated with the user
     * @throws nACLEntryNotFoundException If the subject does not have an existing entry
     * @throws nAdminIllegalArgumentException If the subject is null
     */
    public nACLEntry find(String subject) throws nACLEntryNotFoundException, nAdminIllegalArgumentException
    {
        checkNullSubject(subject);
        // Matches the subject text exactly as given. Unlike remove(String), there is no
        // lowercasing here.
        nACLEntry e = (nACLEntry)myACL.get(subject);

        if (e == null)
        {
            throw new nACLEntryNotFoundException(subject);
        }
        return e;
    }

    /**
     * Query if the given subject has an entry within the ACL.
     *
     * @param subject The subject to query for.
     * @return true if the subject has an entry within the acl, or false if not.
     * @throws nAdminIllegalArgumentException If the subject is null
     */
    public boolean contains(String subject) throws nAdminIllegalArgumentException
    {
        checkNullSubject(subject);

        nACLEntry e = (nACLEntry)myACL.get(subject);

        if (e == null)
        {
            return false;
        }

        return true;
    }


    /**
     * Find the entry for a specific nACLEntry
     * 
     * @param al
     * @return the nACLEntry associated with the nACLEntry
     * @throws nACLEntryNotFoundException If the nACLEntry is not found
     * @throws nAdminIllegalArgumentException If the nACLEntry is null
     */
    public nACLEntry find(nACLEntry al) throws nACLEntryNotFoundException, nAdminIllegalArgumentException
    {
        if (al == null)
        {
            throw new nAdminIllegalArgumentException("acl entry is null");
        }
        nACLEntry e = (nACLEntry)myACL.get(al);
        if (e == null)
        {
            throw new nACLEntryNotFoundException(al.getSubject());
        }
        return e;
    }

    /**
     * Get an enumeration of all the nACLEntry objects in the nACL.
     * 
     * @return Enumeration of nACLEntry objects.
     */
    public Enumeration getEntries()
    {
        // Enumerates the backing list directly, the same as getCopyEntries(false).
        return myACL.elements();
    }

    /**
     * Get an enumeration of all the nACLEntry objects in the nACL.
     * 
     * @param deepCopy  If true the entries are first copied into a new collection, otherwise the live entries are enumerated
     * @return Enumeration of nACLEntry objects.
     */
    public Enumeration getCopyEntries(boolean deepCopy)
    {
        if (!deepCopy)
        {
            return myACL.elements();
        }

        // The new list holds the same nACLEntry objects, so edits to an entry still show through.
        // Only list membership is decoupled. An element whose add throws is skipped without
        // notice.
        SortedVector vc = new SortedVector();
        for (int x=0;x<myACL.size();x++)
        {
            try
            {
                vc.add(myACL.elementAt(x));
            }
            catch(Exception e)
            {
            }
        }
        return vc.elements();
    }


    /**
     * Get the nACLEntry at the specified index in the nACL.
     * 
     * @param index
     * @return nACLEntry object at the index.
     * @throws nAdminIllegalArgumentException if there is no entry at the specified index in the nACL
     */
    public nACLEntry get(int index) throws nAdminIllegalArgumentException
    {
        // Bounds are checked up front, so callers get nAdminIllegalArgumentException rather than
        // whatever elementAt throws.
        if (index < 0)
        {
            throw new nAdminIllegalArgumentException("Negative index value");
        }
        if (index >= myACL.size())
        {
            throw new nAdminIllegalArgumentException("Index value > ACL size");
        }

        return (nACLEntry)myACL.elementAt(index);
    }

    /**
     * Return the number of entries in the nACL.
     * 
     * @return number of entries in the nACL.
     */
    public int size()
    {
        return myACL.size();
    }

    /**
     * Remove a nACLEntry associated with the subject provided
     * 
     * @param subject
     * @throws nACLEntryNotFoundException If the subject does not have an existing entry
     * @throws nAdminIllegalArgumentException If the subject is null or malformed. A malformed subject is not in the format USER@HOST
     */
    public synchronized void remove(String subject) throws nACLEntryNotFoundException, nAdminIllegalArgumentException
    {
        checkNullSubject(subject);
        checkMalformedSubject(subject);
        // The subject is lowercased before lookup, so it only matches entries whose subject name
        // is stored in lowercase.
        nACLEntry e = (nACLEntry)myACL.get(subject.toLowerCase());

        if (e != null)
        {
            myACL.remove(e);
            hasChanged = true;
            // Marks the Observable as changed but does not notify. Observers hear of changes only
            // through sendToObservers.
            setChanged();
        }
        else
        {
            throw new nACLEntryNotFoundException(subject);
        }
    }


    /**
     * Remove the given nACLEntry.
     * 
     * @param al The nACLEntry to remove.
     * @throws nACLEntryNotFoundException If the subject does not have an existing entry
     * @throws nAdminIllegalArgumentException If the nACLEntry is null 
     */
    public synchronized void remove(nACLEntry al) throws nACLEntryNotFoundException, nAdminIllegalArgumentException
    {

        if (al == null)
        {
            throw new nAdminIllegalArgumentException("acl entry is null");
        }
        nACLEntry e = (nACLEntry)myACL.get(al);

        if (e != null)
        {
            myACL.remove(al);
            hasChanged = true;
            setChanged();
        }
        else
        {
            throw new nACLEntryNotFoundException(al.getSubject());
        }
    }


    /**
     * Copy the supplied nACL over the existing entries managed by this nACL.
     * What this means is that all existing entries known by this nACL will be removed and the entries of the
     * supplied nACL will be replace them.
     * 
     * @param a the nACL to use as a source for the copy
     */
    protected synchronized void copy(nACL a)
    {
        // Neither hasChanged nor observers are touched here. Both lists then share the same entry
        // objects, and an element whose add throws is silently dropped.
        myACL.removeAllElements();
        for (int x=0;x<a.size();x++)
        {
            try {
                myACL.add(a.myACL.elementAt(x));
            }
            catch(Exception e){}
        }
    }

    /**
     * Clear all the entries managed by this nACL
     */
    public synchronized void removeAll()
    {
        // Sets hasChanged but, unlike remove, does not call setChanged.
        hasChanged = true;
        myACL.removeAllElements();
    }

    /**
     * Replace an entry in this nACL, identified by the given nACLEntry, that is already managed by this nACL
     * 
     * @param newEntry the new nACLEntry to use 
     * @throws nACLEntryNotFoundException If the subject of the newEntry does not currently have an entry
     * @throws nAdminIllegalArgumentException If the supplied nACLEntry is null
     */
    public synchronized void replace(nACLEntry newEntry) throws nACLEntryNotFoundException, nAdminIllegalArgumentException
    {

        if (newEntry == null)
        {
            throw new nAdminIllegalArgumentException("acl entry is null");
        }
        nACLEntry oldEntry = (nACLEntry)myACL.get(newEntry);

        if (oldEntry != null)
        {
            // Takes newEntry's BitSet object itself, not a copy. Later edits to newEntry's bits
            // also alter the stored entry.
            oldEntry.myBitSet = newEntry.myBitSet;
            hasChanged = true;
            setChanged();
        }
        else
        {
            throw new nACLEntryNotFoundException(newEntry.getSubject());
        }
    }

    /**
     * Add a new entry to the nACL. This method will check to See if an entry already exists
     * with the Subject, if it does then a nDuplicateACLEntryException is thrown.
     * 
     * @param entry the new nACLEntry to add.
     * @throws nDuplicateACLEntryException If a nACLEntry already exists with the given subject
     * @throws nBaseAdminException If any other type of error occurs
     */
    public synchronized void add(nACLEntry entry) throws nBaseAdminException
    {
        if (entry == null)
        {
            throw new nAdminIllegalArgumentException("ACL Entry is null");
        }

        try
        {
            myACL.add(entry);
            hasChanged = true;
            setChanged();
        }
        catch(Exception e)
        {
            // Duplicate detection depends on SortedVector's exact exception messages. Any other
            // message becomes a generic nBaseAdminException.
            if (e.getMessage().equalsIgnoreCase("Elements not in order") ||
                    e.getMessage().equalsIgnoreCase("Duplicates not allowed"))
            {
                throw new nDuplicateACLEntryException(entry.getSubject());
            }
            else
            {
                throw new nBaseAdminException("Unknown exception thrown adding acl entry:" + entry.getSubject() + ":" + e.getMessage());
            }
        }
    }

    /**
     * Folds each entry's hasChanged into this list's flag and clears the entry flags. The list
     * flag stays true until resetChange.
     */
    protected synchronized boolean changedShape()
    {
        for (int x=0;x<myACL.size();x++)
        {
            nACLEntry e = (nACLEntry)myACL.elementAt(x);
            if (e.hasChanged)
            {
                e.hasChanged = false;
                hasChanged = true;
            }
        }
        return hasChanged;
    }
    protected synchronized void resetChange()
    {
        hasChanged = false;
    }
    /**
     * Merge callbacks notify observers for every added, deleted or changed entry. notify() needs
     * this object's monitor, which the synchronized modifier provides, and wakes one thread
     * waiting on it.
     */
    protected synchronized void merge(nACL l)
    {
        myACL.merge(l.myACL, myManager);
        notify();
    }

    protected void sendToObservers(Object o)
    {
        setChanged();
        notifyObservers(o);
    }

    /**
     * Wraps the given list directly without copying it.
     */
    protected nACL(SortedVector<nACLEntry> s)
    {
        myACL = s;
        myManager = new Merge();
    }

    class Merge implements MergeManager
    {
        public Merge()
        {
        }

        public void deleted(SortedObject o)
        {
            sendToObservers(o);
        }

        public void added(SortedObject o)
        {
            sendToObservers(o);
        }

        /**
         * When the permissions differ, o1 adopts o2's BitSet object and observers receive o1.
         * Equal bit sets produce no notification.
         */
        public void merge(SortedObject o1, SortedObject o2)
        {
            nACLEntry al1 = (nACLEntry)o1;
            nACLEntry al2 = (nACLEntry)o2;

            if (!al1.getBitSet().equals(al2.getBitSet()))
            {
                al1.myBitSet = al2.myBitSet;
                sendToObservers(al1);
            }
        }
    }
}
