package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

/**
 * The MakeChannel class carries a request to create a channel with the
 * given attributes, initial EID and mask.
 */

public class nMakeChannel extends nBaseUser
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.12 $";
    protected long myStartEID;
    /**
     * -1 is the default for both mask and start EID under every constructor, unless the caller
     * passes other values.
     */
    protected long myMask = -1;

    public nEvent createInstance()
    {
        return new nMakeChannel();
    }

    /**
     * Creates a new MakeChannel object.
     */
    public nMakeChannel()
    {
        // Matches the -1 values the one-argument constructor passes, so a bare instance and a
        // default request agree until performRead overwrites them.
        myStartEID = -1;
    }

    /**
     * Creates a new MakeChannel object with the specified channel attributes
     * to allow a channel to be created.
     * 
     * @param anAttributes the channel attributes
     */
    public nMakeChannel( nChannelAttributes anAttributes )
    {
        this(anAttributes, -1, -1);
    }

    /**
     * Creates a new MakeChannel object with the specified channel attributes
     * and an initial EID to allow a channel to be created.
     * 
     * @param anAttributes the channel attributes
     * @param anEID the initial EID
     */
    public nMakeChannel( nChannelAttributes anAttributes, long anEID )
    {
        this(anAttributes, anEID, -1);
    }

    /**
     * Creates a new MakeChannel object with the specified channel attributes
     * and an initial EID to allow a channel to be created.
     * 
     * @param anAttributes the channel attributes
     * @param anEID the initial EID
     * @param theMask the mask value
     */
    public nMakeChannel( nChannelAttributes anAttributes, long anEID, long theMask )
    {
        super(1, anAttributes);
        myStartEID = anEID;
        myMask = theMask;
    }

    /**
     * Returns the Initial EID for the channel being created.
     * 
     * @return the channel's initial EID.
     */
    public long getInitialEID()
    {
        return myStartEID;
    }
    
    /**
     * Returns the mask.
     * 
     * @return the mask value
     */
    public long getMask()
    {
        return myMask;
    }

    /**
     * After the base fields come the start EID, then the mask, both as longs. performWrite must
     * use the same order.
     */
    protected void performRead( fEventInputStream anInput )
        throws IOException, ClassNotFoundException
    {
        super.performRead(anInput);
        myStartEID = anInput.readLong();
        myMask = anInput.readLong();
    }

    protected void performWrite( fEventOutputStream anOutput )
        throws IOException
    {
        super.performWrite(anOutput);
        anOutput.writeLong(myStartEID);
        anOutput.writeLong(myMask);
    }
}
