package com.zalvavio.foundation.security;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Creates the ACL entries held by fAclList and keeps count of them: for every subject and
 * permission mask in use it records how many lists hold such an entry. The server's diagnostics
 * print this record ("Known ACL entries").
 * <p>
 * Each call to createEntry returns an entry of its own, since a holder may change the mask of its
 * entry (setPriv) without that reaching any other list.
 */
public class fAclEntryFactory
{
    private static final fAclEntryFactory sMyInstance = new fAclEntryFactory();

    /** Known entries keyed by subject name and mask; the usage count says how many are held */
    private final Map<String, fAclEntry> myKnownEntries;

    private fAclEntryFactory()
    {
        myKnownEntries = new TreeMap<String, fAclEntry>();
    }

    public static fAclEntryFactory getInstance()
    {
        return sMyInstance;
    }

    private static String getKey(fSubject aSubject, long aPriv)
    {
        return aSubject.getName() + " " + aPriv;
    }

    /**
     * Creates an entry for the subject with the given permission mask and counts it.
     *
     * @param aSubject the subject the permissions apply to
     * @param aPriv the permission mask
     * @return a new entry
     */
    public synchronized fAclEntry createEntry(fSubject aSubject, long aPriv)
    {
        String key = getKey(aSubject, aPriv);
        fAclEntry known = myKnownEntries.get(key);
        if (known == null)
        {
            myKnownEntries.put(key, new fAclEntry(aSubject, aPriv));
        }
        else
        {
            known.incrementUsageCount();
        }
        return new fAclEntry(aSubject, aPriv);
    }

    /**
     * Counts one entry for the subject with the given mask less; at zero it is forgotten.
     * Entries this factory never counted are ignored.
     *
     * @param aSubject the subject of the entry released
     * @param aPriv the permission mask of the entry released
     */
    public synchronized void delEntry(fSubject aSubject, long aPriv)
    {
        String key = getKey(aSubject, aPriv);
        fAclEntry known = myKnownEntries.get(key);
        if (known != null && known.decrementUsageCount() <= 0)
        {
            myKnownEntries.remove(key);
        }
    }

    public synchronized String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (Iterator<fAclEntry> it = myKnownEntries.values().iterator(); it.hasNext();)
        {
            sb.append(it.next().toString()).append("\n");
        }
        return sb.toString();
    }
}
