/*
 * Channel-list request whose stream format bypasses the superclass read and write entirely. It
 * writes the unique request id, then the channel count and the channels, with no folder field, so
 * a folder set on the sender is not carried.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

public class nGetChannelListV2 extends nGetChannelList
{

    @Override
    public nGetChannelListV2 createInstance()
    {
        return new nGetChannelListV2();
    }

    protected void performRead( fEventInputStream anInput )
        throws IOException, ClassNotFoundException
    {
        // Reads the request id directly because super.performRead is not called here; the order
        // must mirror performWrite.
        myUniqueRequestId = anInput.readInt();
        int i = anInput.readInt();
        for (int j = 0; j < i; j++)
        {
            nChannelAttributes attrs = new nChannelAttributes();
            attrs.readExternal(anInput);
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
        anOutput.writeInt(myUniqueRequestId);
        // A null list is written as count 0 and returns early; the reader then leaves its list
        // null.
        if (myChannels == null)
        {
            anOutput.writeInt(0);
            return;
        }
        anOutput.writeInt(myChannels.size());
        for (int j = 0; j < myChannels.size(); j++)
        {
            myChannels.elementAt(j).writeExternal(anOutput);
        }
    }

}
