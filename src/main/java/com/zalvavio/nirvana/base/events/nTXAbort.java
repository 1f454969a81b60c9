package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Aborts a transaction
 */
public class nTXAbort extends nCachedChannelAttributes
{
    /** The class version */
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.9 $";

    /**
     * Automatically constructed instance of this class
     * @return  instance of this class
     */
    public nEvent createInstance()
    {
        return new nTXAbort();
    }
    
    protected long myTXId;
    protected long myTTL;
    
    /**
     * Creates an empty object
     */
    public nTXAbort()
    {        
    }
    
    /**
     * Creates a fully initialised object
     * @param uniqueID unique request id
     * @param txid transaction id 
     * @param ttl TTL time
     */
    public nTXAbort(long uniqueID, long txid, long ttl)
    {
        // Passes event type 15 and uniqueID up to nCachedChannelAttributes.
        super(nEventFactory.USER_TX_ABORT, uniqueID);
        myTXId = txid;
        myTTL = ttl;
    }

    public long getTXId()
    {
        return myTXId;
    }

    public long getTTL()
    {
        return myTTL;
    }

    public void setTTL(long myTTL)
    {
        this.myTTL = myTTL;
    }
    
    /**
     * @param str get the data from the stream
     * @throws IOException errr
     * @throws ClassNotFoundException error
     */
    protected void performRead(fEventInputStream str)
        throws IOException,
               ClassNotFoundException
    {
        // Parent fields come first, then the transaction id and TTL. This order must match
        // performWrite.
        super.performRead(str);
        
        myTXId = str.readLong();
        myTTL = str.readLong();
    }

    /**
     * @param str  write the object tothe stream
     * @throws IOException error
     */
    protected void performWrite(fEventOutputStream str)
        throws IOException
    {
        // Writes the parent fields before the transaction id and TTL, mirroring performRead.
        super.performWrite(str);
        
        str.writeLong(myTXId);
        str.writeLong(myTTL);
    }
}
