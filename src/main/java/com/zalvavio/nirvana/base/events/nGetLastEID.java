/*
 * A GET_LAST_EID event keyed by a channel's unique id that carries an EID and an event count.
 * After the superclass fields it writes the EID as a long and the count as an int, and performRead
 * reads them back in that order.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

public class nGetLastEID extends nCachedChannelAttributes
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.7 $";
    /**
     * Both values start at 0 on a fresh instance and are filled by the setters or by performRead.
     */
    private long myEID;
    private int  mySize;

    public nEvent createInstance()
    {
        return new nGetLastEID();
    }

    public nGetLastEID()
    {
    }

    public nGetLastEID(nChannelAttributes aChannelAttributes)
    {
        super(nEventFactory.GET_LAST_EID, 
            aChannelAttributes.getUniqueId());
    }
    
    /**
     * Returns mySize, the int that travels after the EID on the stream.
     */
    public int getEventCount()
    {
        return mySize;
    }

    public void setEventCount(final int aSize)
    {
        mySize = aSize;
    }

    /**
     * Returns the EID of the last event published to this channel.
     * 
     * @return the Event EID of the last event published to this channel.
     */
    public long getEID()
    {
        return myEID;
    }

    public void setEID(final long anEID)
    {
        myEID = anEID;
    }

    protected void performRead( fEventInputStream anInput )
        throws IOException, ClassNotFoundException
    {
        super.performRead(anInput);
        myEID = anInput.readLong();
        mySize = anInput.readInt();
    }

    protected void performWrite( fEventOutputStream anOutput )
        throws IOException
    {
        super.performWrite(anOutput);
        anOutput.writeLong(myEID);
        anOutput.writeInt(mySize);
    }
}
