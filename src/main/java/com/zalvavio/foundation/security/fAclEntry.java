package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fBaseTransportObject;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

/**
 * This class defines an Access Control List Entry that details who has what
 * access to a given named object on the nirvana server. The object holds a
 * subject and its associated priviledges to that subject.
 */
public class fAclEntry extends fBaseTransportObject
{

    /** The subject */
    private fSubject mySubject;

    /** The bit mask of priviledges */
    private long myPriv;

    /** The Usage Count */
    private int myUsageCount;

    /**
     * Creates a new fAclEntry
     * 
     * @param subject the subject
     * @param priv the priviledes associated with the subject
     */
    public fAclEntry(fSubject subject, long priv)
    {
        mySubject = subject;
        myPriv = priv;
        // The usage count starts at 1 for the creating holder. It is never serialised:
        // readExternal leaves it as it is, and neither write method sends it.
        myUsageCount = 1;
    }

    /**
     * Creates a new fAclEntry with priviledges set to full control
     */
    public fAclEntry()
    {
        // -1 sets all 64 bits of the mask. mySubject stays null until readExternal runs, and
        // getSize, toString and both write methods dereference it.
        myPriv = -1;
        myUsageCount = 1;
    }

    /**
     * @return Returns the usage count
     */
    public int getUsageCount()
    {
        return myUsageCount;
    }

    /**
     * @param usageCount The usage Count to set.
     */
    public void setUsageCount(int usageCount)
    {
        myUsageCount = usageCount;
    }

    /**
     * Increments the usage count
     * @return After increment
     */
    public int incrementUsageCount()
    {
        return ++myUsageCount;
    }
    /**
     * Decrements the usage count
     * @return After decrement
     */
    public int decrementUsageCount()
    {
        // No lower bound is applied, so the count can reach zero or go below it. Acting on that is
        // up to the caller.
        return --myUsageCount;
    }

    /**
     * Read an ACL from an event stream
     * 
     * @param stream the stream to read from
     */
    public void readExternal(fEventInputStream stream) throws java.io.IOException, ClassNotFoundException
    {
        // Reads the subject and then the mask, the same order both write methods use.
        mySubject = fSubject.parseFromExternal(stream);
        myPriv = stream.readLong();
    }

    /**
     * Write an ACL to the event stream
     * 
     * @param stream the stream to write to
     */
    public void writeExternalCompatible(fEventOutputStream stream) throws java.io.IOException
    {
        // Differs from writeExternal only in how the subject is written. The mask is written the
        // same way in both.
        mySubject.writeExternalCompatible(stream);
        stream.writeLong(myPriv);
    }

    /**
     * Write an ACL to the event stream
     * 
     * @param stream the stream to write to
     */
    public void writeExternal(fEventOutputStream stream) throws java.io.IOException
    {
        mySubject.writeExternal(stream);
        stream.writeLong(myPriv);
    }

    /**
     * Returns the size of the fAclEntry object in memory
     * 
     * @return the memory usage of the object
     */
    public int getSize()
    {
        // The 8 is the size of the long mask. The usage count is not included.
        return mySubject.getSize() + 8;
    }

    /**
     * Returns an AclEntry's Subject
     * 
     * @return the subject
     */
    public fSubject getSubject()
    {
        return mySubject;
    }

    /**
     * Returns the bit mask representing the priviledes set on this entry
     * @return priviledge bitset
     */
    public long getPriv()
    {
        return myPriv;
    }

    /**
     * Sets the priviledge mask for this ACL
     * @param priv
     */
    public void setPriv(long priv) 
    {
        myPriv=priv;
    }
    
    public String toString()
    {
        return mySubject.toString() + " Priv:" + myPriv+ " Usage Count:"+myUsageCount;
    }
}
