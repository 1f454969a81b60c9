package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nTXIsCommitted extends nSynchronous
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.13 $";

    /**
     * State codes for setState and getState. setState accepts any int, and both isCommitted and
     * isAborted return false for UNKNOWN or any other value.
     */
    public static int UNKNOWN = 1;

    public static int COMMITTED = 2;

    public static int ABORTED = 3;

    private long myTXId;

    private long myTTL;

    //Default state is unknown
    private int myState = UNKNOWN; 
    
    /**
     * Not serialized, so a received instance always reports true whatever the sender set.
     */
    private boolean isPersistant = true; //default

    @Override
    public nEvent createInstance()
    {
        return new nTXIsCommitted();
    }

    public nTXIsCommitted()
    {

    }

    public nTXIsCommitted(long txId)
    {
        super(nEventFactory.USER_TX_ISCOMMITTED);
        this.myTXId = txId;
    }
    
    /**
     * Check if this TX is committed
     *  
     * @return true if committed false otherwise
     */
    public boolean isCommitted()
    {
        return myState==COMMITTED;
    }
    
    /**
     * Check if this TX is aborted
     *  
     * @return true if Aborted false otherwise
     */
    public boolean isAborted()
    {
        return myState==ABORTED;
    }

    /**
     * Set the state of this commit, this can be set to UNKNOWN, COMMITTED, ABORTED 
     *  
     * @param state
     */
    public void setState(int state) {
        this.myState = state;
    }
    
    /**
     * The keyHash value for the event.
     * 
     * @param hash The value to use.
     */
    @Override
    public void setKey(long hash)
    {
        // The key and the TX id share one field, so setKey overwrites the TX id.
        this.myTXId = hash;
    }

    /**
     * Returns the keyHash value.
     * 
     * @return long keyHash hash.
     */
    @Override
    public long getKey()
    {
        return myTXId;
    }
    
    /**
     * Returns the TX id
     *
     * @return the TX id
     */
    public long getTXId()
    {
        return myTXId;
    }
    
    @Override
    public long getTTL() {
        return myTTL;
    }
    
    public int getState()
    {
        return myState;
    }
    
    @Override
    public void setTTL(long ttl) {
        myTTL = ttl;
    }
    
    public void setPersistant(boolean p) {
        isPersistant = p;
    }
    
    @Override
    public boolean isPersistant() {
        return isPersistant;
    }

    
    @Override
    protected void performRead(fEventInputStream in) throws IOException, ClassNotFoundException
    {
        // Wire order after the parent fields is TX id, TTL, then the state as an int.
        super.performRead(in);
        myTXId = in.readLong();
        myTTL = in.readLong();
        myState = in.readInt();
    }

    @Override
    protected void performWrite(fEventOutputStream out) throws IOException
    {
        super.performWrite(out);
        out.writeLong(myTXId);
        out.writeLong(myTTL);
        out.writeInt(myState);
    }

}
