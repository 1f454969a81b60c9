/*
 * A GET_LAST_STORED_EID event keyed by a channel's unique id whose only payload beyond the
 * superclass fields is one long EID, written by performWrite and read back by performRead in the
 * same position.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

public class nGetLastStoredEID extends nCachedChannelAttributes
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.1 $";
    private long myEID;

    public nEvent createInstance()
    {
        return new nGetLastStoredEID();
    }

    /**
     * The no-argument form, used by createInstance, leaves the EID at 0 until performRead or
     * setEID assigns it.
     */
    public nGetLastStoredEID()
    {
    }

    public nGetLastStoredEID(nChannelAttributes aChannelAttributes)
    {
        super(nEventFactory.GET_LAST_STORED_EID,aChannelAttributes.getUniqueId());
    }
    
    /**
     * Returns the EID of the last event stored on this channel.
     * 
     * @return the Event EID of the last event stored on this channel.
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
        // The superclass fields must be consumed first because performWrite emits them before the
        // EID.
        super.performRead(anInput);
        myEID = anInput.readLong();
    }

    protected void performWrite( fEventOutputStream anOutput )
        throws IOException
    {
        super.performWrite(anOutput);
        anOutput.writeLong(myEID);
    }
}
