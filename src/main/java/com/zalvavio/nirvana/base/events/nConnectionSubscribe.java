package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

/**
 * nConnectionSubscribe class is used as a subscribe task
 */
public class nConnectionSubscribe extends nCachedChannelAttributes
{
    /** version string */
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.9 $";

    /** store the update flag as a boolean */
    private boolean myUpdateFlag;

    /**
     * creates a new nEvent
     * 
     * @return Returns the event
     */
    public nEvent createInstance()
    {
        return new nConnectionSubscribe();
    }

    /**
     * Creates an empty instance
     */
    public nConnectionSubscribe()
    {
        super();
    }

    /**
     * constructor that initialise the values
     * 
     * @param aId
     *            the attributes to subscribe to
     * @param aUpdateFlag
     *            the update flags
     */
    public nConnectionSubscribe(nChannelAttributes aId, boolean aUpdateFlag)
    {
        super(nEventFactory.USER_CONNECTION_REQUEST, aId.getUniqueId());
        myUpdateFlag = aUpdateFlag;
        // Cleared after the superclass constructor, so this subscribe is not synchronous unless
        // setSynchronous is called later. The empty constructor leaves isSync as the superclass
        // set it.
        isSync = false;
    }

    /**
     * gets the update flags
     * 
     * @return boolean
     */
    public boolean getUpdateFlag()
    {
        return myUpdateFlag;
    }

    /**
     * override superclass
     */
    public void setSynchronous(boolean aSyncFlag)
    {
        isSync = aSyncFlag;
    }

    /**
     * read in the boolean flag update value
     * 
     * @param aStream
     *            - <tt>fEventInputStream</tt> containing an event
     * @exception java.io.IOException
     *                Propagated from fEvent
     * @exception java.lang.ClassNotFoundException
     *                Propagated from fEvent
     */
    protected void performRead(fEventInputStream aStream) throws IOException, ClassNotFoundException
    {
        super.performRead(aStream);
        // Only the update flag follows the superclass fields. isSync is not read or written by
        // this class.
        myUpdateFlag = aStream.readBoolean();
    }

    /**
     * write the boolean flag update value
     * 
     * @param aStream
     *            - <tt>fEventOutputStream</tt> to place the event on
     * @exception java.io.IOException
     *                Propagated from fEvent
     */
    protected void performWrite(fEventOutputStream aStream) throws IOException
    {
        super.performWrite(aStream);
        aStream.writeBoolean(myUpdateFlag);
    }
}
