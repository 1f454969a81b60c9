package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nIllegalArgumentException;
import com.zalvavio.nirvana.base.nStorePermission;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
    /**
     * Permissions to apply to the store when it is created; null or empty applies none.
     */
    protected nStorePermission[] storePermissions;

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
        super(nEventFactory.ADD_CHANNEL, anAttributes);
        myStartEID = anEID;
        myMask = theMask;
    }

    /**
     * Like nMakeChannel(anAttributes, anEID, theMask), with permissions to apply to the store as
     * it is created.
     */
    public nMakeChannel( nChannelAttributes anAttributes, long anEID, long theMask, nStorePermission[] thePermissions )
    {
        this(anAttributes, anEID, theMask);
        storePermissions = thePermissions;
    }

    public nStorePermission[] getPermissions()
    {
        return storePermissions;
    }

    public boolean isPermissionSetAvailable()
    {
        return (storePermissions != null) && (storePermissions.length > 0);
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
        // The permissions follow as a count and then subject, mask and group flag for each. A
        // permission the reader refuses is left out.
        int size = anInput.readInt();
        storePermissions = null;
        if (size > 0)
        {
            List<nStorePermission> permList = new ArrayList<nStorePermission>();
            for (int x = 0; x < size; x++)
            {
                String sub = anInput.readString();
                long perms = anInput.readLong();
                boolean isGroup = anInput.readBoolean();
                try
                {
                    permList.add(new nStorePermission(sub, perms, isGroup, false));
                }
                catch (nIllegalArgumentException e)
                {
                }
            }
            storePermissions = permList.toArray(new nStorePermission[permList.size()]);
        }
    }

    protected void performWrite( fEventOutputStream anOutput )
        throws IOException
    {
        super.performWrite(anOutput);
        anOutput.writeLong(myStartEID);
        anOutput.writeLong(myMask);
        int size = (storePermissions == null) ? 0 : storePermissions.length;
        anOutput.writeInt(size);
        for (int x = 0; x < size; x++)
        {
            anOutput.writeString(storePermissions[x].getSubject());
            anOutput.writeLong(storePermissions[x].getPermissions());
            anOutput.writeBoolean(storePermissions[x].isGroup());
        }
    }
}
