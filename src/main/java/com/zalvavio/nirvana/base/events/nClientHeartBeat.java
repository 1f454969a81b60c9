package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Heartbeat event carrying the server time and the server side queue size.
 */
public class nClientHeartBeat extends nSynchronous
{
    /**
     * Both values stay 0 until set, and 0 is what goes on the wire if they never are.
     */
    private long myServerTime=0;
    private int myServerQueueSize=0;
    
    /**
     * Require by fEvent factory 
     * @return an instance of this event
     */
    public nEvent createInstance()
    {
        return new nClientHeartBeat();
    }
    /**
     * Create a new instance
     */
    public nClientHeartBeat()
    {
        // Passes 67 to nSynchronous for every instance, including those made by createInstance.
        super(nEventFactory.CLIENTHEARTBEAT);
    }
    /**
     * Get the size of the clients server side queue
     * @return the size of the internal queue 
     */
    public int getServerQueueSize()
    {
        return myServerQueueSize;
    }
    
    /**
     * Sets the size of the clients internal server side queue.
     * @param theSize size to assign
     */
    public void setServerQueueSize(int theSize)
    {        
        myServerQueueSize = theSize;
    }
    
    /**
     * Gets the server time.
     * @return the server time
     */
    public long getServerTime()
    {
        return myServerTime;
    }
    
    /**
     * Sets the server time.
     * @param theTime time to set
     */
    public void setServerTime(long theTime)
    {
        myServerTime = theTime;
    }

    /**
     * Override superclass
     * 
     * @param aStream stream to read from
     * @throws IOException if a IO error occurs 
     * @throws ClassNotFoundException If a class name error occurs
     */
    protected void performRead(fEventInputStream aStream) throws IOException, ClassNotFoundException
    {
        super.performRead(aStream);
        // Server time is a long read before the int queue size. performWrite keeps the same order
        // after the superclass fields.
        myServerTime = aStream.readLong();
        myServerQueueSize=aStream.readInt();
    }
    /**
     * Override superclass
     * 
     * @param aStream stream to write to
     * @throws IOException if a IO error occurs
     */
    protected void performWrite(fEventOutputStream aStream) throws IOException
    {
        super.performWrite(aStream);
        aStream.writeLong(myServerTime);
        aStream.writeInt(myServerQueueSize);
    }

}
