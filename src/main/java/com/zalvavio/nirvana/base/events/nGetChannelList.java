/*
 * A synchronous request event of type USER_GET_CHANNEL_LIST that optionally names a folder and
 * carries a list of channel attributes. performWrite lets the superclass write first, then writes
 * a folder-present boolean, the folder if present, a channel count and each channel's own external
 * form. performRead consumes the same sequence after super.performRead.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

/**
 * The GetChannelList class encapsulates the client request to recieve a
 * list of existing channels.
 */
public class nGetChannelList extends nSynchronous
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.9 $";
    /**
     * Null means no folder; it is then sent as a single false, and the reader leaves the field
     * null.
     */
    private String folder = null;
    protected Vector<nChannelAttributes> myChannels;

    public nEvent createInstance()
    {
        return new nGetChannelList();
    }

    public nGetChannelList()
    {
        super(nEventFactory.USER_GET_CHANNEL_LIST);
    }

    public nGetChannelList(String folder)
    {
        super(nEventFactory.USER_GET_CHANNEL_LIST);
        this.folder = folder;
    }

    /**
     * Sets the Channel-List for this request.
     * 
     * @param theChannels
     *            A list of channel attributes
     */
    public void setChannelList(Vector<nChannelAttributes> theChannels)
    {
        myChannels = theChannels;
    }

    /**
     * Gets the current channel list
     * 
     * @return the channel list
     */
    public Vector<nChannelAttributes> getChannelList()
    {
        return myChannels;
    }
    
    /**
     * Gets the folder this operation will be against.
     * @return The folder for the operation
     */
    public String getFolder()
    {
        return folder;
    }

    protected void performRead( fEventInputStream anInput )
        throws IOException, ClassNotFoundException
    {
        super.performRead(anInput);
        
        if (anInput.readBoolean()) {
            folder = anInput.readString();
        }
        // A count of 0 or less skips the loop, so a list that was null stays null; an empty list
        // written by the sender therefore arrives as null.
        int i = anInput.readInt();
        for (int j = 0; j < i; j++)
        {
            nChannelAttributes attrs = new nChannelAttributes();
            attrs.readExternal(anInput);
            // The list is created lazily and appended to, so reading into an instance that already
            // holds channels adds to them rather than replacing them.
            if (myChannels == null)
            {
                myChannels = new Vector<nChannelAttributes>();
            }
            myChannels.add(attrs);
        }
    }

    protected void performWrite( fEventOutputStream anOutput )
        throws IOException
    {
        super.performWrite(anOutput);
        
        anOutput.writeBoolean(folder != null);
        if (folder != null) {
            anOutput.writeString(folder);
        }
        if (myChannels == null)
        {
            anOutput.writeInt(0);
        }
        else
        {
            anOutput.writeInt(myChannels.size());
            for (int j = 0; j < myChannels.size(); j++)
            {
                myChannels.elementAt(j).writeExternal(anOutput);
            }
        }
    }
}
