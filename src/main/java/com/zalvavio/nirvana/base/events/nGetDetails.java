package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

/**
 * The System uses the GetDetails class when a client wishes
 * to recieve detailed information about a channel.
 */
public class nGetDetails extends nCachedChannelAttributes
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.8 $";
    private int myNoOfReaders;
    /**
     * Held as an int, so the stored event count cannot exceed Integer.MAX_VALUE, even though the
     * size total is a long.
     */
    private int myNoEvents;
    private long myFirstEventTime;
    private long myLastEventTime;
    private long myTotalSize;

    public nEvent createInstance()
    {
        return new nGetDetails();
    }

    /**
     * Leaves the base fields unset. createInstance uses this form, and performRead then fills the
     * fields in.
     */
    public nGetDetails()
    {
    }

    /**
     * Only the channel's unique id is taken from the attributes; no other attribute values are
     * kept here.
     */
    public nGetDetails(nChannelAttributes aChannelAttributes)
    {
        super(nEventFactory.QUEUE_DETAILS, 
            aChannelAttributes.getUniqueId());
    }

    /**
     * Returns the number of readers on this channel. 
     * 
     * @return the number of readers
     */
    public int getNoOfReaders()
    {
        return myNoOfReaders;
    }

    /**
     * Returns the number of events stored in the channel.
     * 
     * @return the number of stored events in the channel
     */
    public int getNoOfEvents()
    {
        return myNoEvents;
    }

    /**
     * Returns the total memory size of stored events.
     * 
     * @return the total stored event memory size
     */
    public long getTotalMemorySize()
    {
        return myTotalSize;
    }
    
    /**
     * Returns the time of the first stored event. 
     * 
     * @return the first stored event time
     */
    public long getFirstEventTime()
    {
        return myFirstEventTime;
    }

    /**
     * Returns the time of the last stored event.
     * 
     * @return the last stored event time
     */
    public long getLastEventTime()
    {
        return myLastEventTime;
    }

    /**
     * Sets the number of readers on this channel.
     *  
     * @param i the number of readers
     */
    public void setNoOfReaders(int i)
    {
        myNoOfReaders = i;
    }

    /**
     * Sets the number of stored events.
     * 
     * @param i the number of stored events
     */
    public void setNoOfEvents(int i)
    {
        myNoEvents = i;
    }

    /**
     * Sets the first stored event time
     * 
     * @param l the first stored event time
     */
    public void setFirstEventTime(long l)
    {
        myFirstEventTime = l;
    }

    /**
     * Sets the last stored event time
     * 
     * @param l the last stored event time
     */
    public void setLastEventTime(long l)
    {
        myLastEventTime = l;
    }

    /**
     * Sets the total stored event memory size.
     * 
     * @param l the total memory size
     */
    public void setTotalMemorySize(long l )
    {
        myTotalSize = l;
    }

    /**
     * After the base fields come the readers and event count as ints, then the first time, last
     * time and total size as longs. These five values are read in this fixed order.
     */
    protected void performRead( fEventInputStream anInput )
        throws IOException, ClassNotFoundException
    {
        super.performRead(anInput);
        setNoOfReaders(anInput.readInt());
        setNoOfEvents(anInput.readInt());
        setFirstEventTime(anInput.readLong());
        setLastEventTime(anInput.readLong());
        setTotalMemorySize(anInput.readLong());
    }

    /**
     * Must write the same five values in the same order as performRead, or every later field
     * shifts.
     */
    protected void performWrite( fEventOutputStream anOutput )
        throws IOException
    {
        super.performWrite(anOutput);
        anOutput.writeInt(getNoOfReaders());
        anOutput.writeInt(getNoOfEvents());
        anOutput.writeLong(getFirstEventTime());
        anOutput.writeLong(getLastEventTime());
        anOutput.writeLong(getTotalMemorySize());
    }
}
