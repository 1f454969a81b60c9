package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

/**
 * nChangeAttributes is a fEvent sent to the server to perform update
 */
public class nChangeAttributes extends nCachedChannelAttributes
{
    /** version string */
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.4 $";

    /** The new channel attributes to apply */
    private nChannelAttributes myNewAttrib;
    /** status channel type */
    public static int STATUSCHAN = 0;

    /** transaction channel type */
    public static int TXCHAN = 1;

    /** user channel type */
    public static int USERCHAN = 2;

    /** Channel type, default is user channel */
    private int myChanType = 2;

    /**
     * creates an instance of fEvent
     * 
     * @return new fEvent
     */
    public nEvent createInstance()
    {
        // Returns an empty instance for the event factory. performRead fills in its fields later,
        // including the new attributes.
        return new nChangeAttributes();
    }

    /**
     * Creates an empty instance
     */
    public nChangeAttributes()
    {
        super();
    }

    /**
     * gets the channel type
     * 
     * @return chanType
     */
    public int getChanType()
    {
        return myChanType;
    }

    /**
     * constructor for nChangeAttribute object
     * 
     * @param aId
     *        attributes of the channel
     * @param aNewAttrib
     *        new channel attributes
     */
    public nChangeAttributes(nChannelAttributes aId, nChannelAttributes aNewAttrib)
    {
        // This form leaves the channel type at its default of 2, the same value as USERCHAN. The
        // new attributes are stored by reference.
        super(nEventFactory.MOD_CHANNEL, aId.getUniqueId());
        myNewAttrib = aNewAttrib;
    }

    /**
     * constructor for nChangeAttribute object
     * 
     * @param aId
     *        attributes of the channel
     * @param aNewAttrib
     *        new channel attributes
     * @param aChanType
     *        channel type
     */
    public nChangeAttributes(nChannelAttributes aId, nChannelAttributes aNewAttrib, int aChanType)
    {
        super(nEventFactory.MOD_CHANNEL, aId.getUniqueId());
        myChanType = aChanType;
        myNewAttrib = aNewAttrib;
    }
    
    /**
     * gets the new attributes
     * 
     * @return nChannelAttributes new attributes
     */
    public nChannelAttributes getNewAttributes()
    {
        return myNewAttrib;
    }

    /** fEvent abstract override */
    protected void performRead(fEventInputStream aStream) throws IOException, ClassNotFoundException
    {
        super.performRead(aStream);
        // The channel type is read before the attributes, as performWrite sends them. Changing the
        // order on one side alone breaks decoding on the other.
        myChanType = aStream.readInt();
        myNewAttrib = new nChannelAttributes();
        myNewAttrib.readExternal(aStream);
    }

    /** fEvent abstract override */
    protected void performWrite(fEventOutputStream aStream) throws IOException
    {
        super.performWrite(aStream);
        aStream.writeInt(myChanType);
        // myNewAttrib must be set before writing. An instance from the empty constructor therefore
        // has to be read before it is written.
        myNewAttrib.writeExternal(aStream);
    }

}
