/*
 * Records one channel name with send, receive, dynamic and interest flags, and serializes it as
 * the name followed by a long bit mask that packState builds and readState decodes. Identity rests
 * on the channel name alone, because equals and hashCode ignore every flag. readEntry pairs the
 * protected no-argument constructor with readExternal to rebuild an entry from a stream.
 */
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * 
 * INTERNAL
 * 
 * Remote Interest entries maintain the information needed to restrict and permit specific channel interests.
 * 
 * The flags are packed into a long when the entry is externalized.
 *
 */
public class nRemoteInterestEntry implements fExternalable
{
    private String channelName;
    private boolean canSend;
    private boolean canReceive;
    private boolean isDynamic;

    /**
     * No public constructor sets this flag; it is carried over only by the copy constructor and by
     * bit 8 of the serialized mask.
     */
    protected boolean hasInterest = false;
    
    /**
     * Creates an instance.
     */
    protected nRemoteInterestEntry()
    {
    }
    
    /**
     * Creates an instance.
     */    
    public nRemoteInterestEntry(String channelName, boolean canSend, boolean canReceive)
    {
        this(channelName, canSend, canReceive, false);
    }
  
    
    /**
     * Creates an instance.
     */
    public nRemoteInterestEntry(String channelName, boolean canSend, boolean canReceive, boolean isDynamic)
    {
        // The name must be non-null because hashCode and equals dereference it.
        if (channelName == null)
        {
            throw new NullPointerException("Remote Interest Entries cannot have a null channel name");
        }
        
        this.channelName = channelName;
        this.canSend = canSend;
        this.canReceive = canReceive;
        this.isDynamic = isDynamic;
    }
    
    protected nRemoteInterestEntry(nRemoteInterestEntry aEntry)
    {
        this(aEntry.channelName, aEntry.canSend(), aEntry.canReceive(), aEntry.isDynamic());
        this.hasInterest = aEntry.hasInterest;
    }
     
    public String getChannelName()
    {
        return channelName;
    }
    
    public boolean canSend()
    {
        return canSend;
    }
    
    public boolean canReceive()
    {
        return canReceive;
    }
    
    public boolean isDynamic()
    {
        return isDynamic;
    }
    
    public int hashCode()
    {
        return channelName.hashCode();
    }
    
    public boolean equals(Object obj)
    {
        // Two entries for the same channel are equal even when their permissions differ.
        return obj != null && obj instanceof nRemoteInterestEntry && channelName.equals(((nRemoteInterestEntry)obj).getChannelName());
    }
    
    public void setCanSend(boolean send)
    {
        canSend = send;
    }
    
    public void setCanReceive(boolean recv)
    {
        canReceive = recv;
    }
    
    /**
     * The write order must stay name then mask, which readExternal reads back in the same order.
     */
    public void writeExternal(fEventOutputStream aOut) throws IOException
    {
        aOut.writeString(getChannelName());
        aOut.writeLong(packState());
    }

    public void readExternal(fEventInputStream aIn) throws IOException
    {
        this.channelName = aIn.readString();
        readState(aIn.readLong());
    }
    
    private void readState(long aState)
    {
        // Bits 1, 2, 4 and 8 map to send, receive, dynamic and interest; any higher bits are
        // ignored.
        canSend = (aState & 1) != 0;
        canReceive = (aState & 2) != 0;
        isDynamic = (aState & 4) != 0;
        hasInterest = (aState & 8) != 0;
    }
    
    private long packState()
    {
        // Each set flag adds its own bit; for example, send plus dynamic gives 1 + 4 = 5.
        long aState = 0;
        if (canSend())
        {
            aState += 1;
        }
        if (canReceive())
        {
            aState += 2;
        }
        if (isDynamic())
        {
            aState += 4;
        }      
        if (hasInterest)
        {
            aState += 8;
        }      
        return aState;
    }
    
    /**
     * Reads an instance
     * @param in the inputstream
     * @return the read un-marshalled instance
     * @throws IOException thrown in case of errors
     */
    public static nRemoteInterestEntry readEntry(fEventInputStream in) throws IOException
    {
        // This instance has a null name until readExternal fills it in.
        nRemoteInterestEntry re = new nRemoteInterestEntry();
        re.readExternal(in);
        return re;
    }
}
