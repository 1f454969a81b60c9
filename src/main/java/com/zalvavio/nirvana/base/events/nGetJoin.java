/*
 * A USER_GET_JOIN event keyed by a channel's unique id that carries an optional array of
 * nJoinInformation. After the superclass fields, performWrite sends a presence boolean and, when
 * present, a count followed for each join by a name string, hop count, selector, a flag byte and
 * the last EID. performRead rebuilds the array from the same sequence.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.client.nJoinInformation;

import java.io.IOException;
import java.util.ArrayList;

public class nGetJoin extends nCachedChannelAttributes
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.8 $";
    private nJoinInformation[] myInfo;

    public nEvent createInstance()
    {
        return new nGetJoin();
    }

    public nGetJoin()
    {
    }

    public nGetJoin(nChannelAttributes aChannelAttributes)
    {
        super(nEventFactory.USER_GET_JOIN, 
              aChannelAttributes.getUniqueId());
    }
    
    /**
     * Returns an array of Active Joins
     * @return A list of active joins
     */
    public nJoinInformation[] getInfo() 
    {
        return myInfo;
    }
    
    /**
     * Sets the list of joins
     * @param info An array of joins
     */
    public void setInfo(nJoinInformation[] info) 
    {
        myInfo = info;
    }

    protected void performRead(fEventInputStream anInput) throws IOException,ClassNotFoundException
    {
        super.performRead(anInput);
        
        // When the presence flag is false myInfo is left untouched, so a fresh instance keeps
        // null; an empty array on the sender arrives as a zero-length array, not null.
        if( anInput.readBoolean() )
        {
            int i = anInput.readInt();
            // A negative count is rejected as an IOException before any entry is read, rather than
            // silently producing an empty array.
            if (i < 0)
            {
                throw new IOException("Invalid join count: " + i);
            }
            ArrayList<nJoinInformation> infoList = new ArrayList<nJoinInformation>();
            for (int j = 0; j < i; j++)
           {
                String source = anInput.readString();
                int hc = anInput.readInt();
                String selector = anInput.readString();
                byte flags = anInput.readByte();
                long lastID = anInput.readLong();
                // flag bits: 1 = source, 2 = allow purge, 4 = archival
                infoList.add(new nJoinInformation( source, hc, selector, (flags & 1) != 0, lastID, (flags & 2) != 0, (flags & 4) != 0));
            }
            myInfo = infoList.toArray(new nJoinInformation[infoList.size()]);
            
        }
    }

    protected void performWrite(fEventOutputStream anOutput) throws IOException
    {
        super.performWrite(anOutput);
       
        if( myInfo == null )
            anOutput.writeBoolean(false);
        else
        {
            anOutput.writeBoolean(true);
            anOutput.writeInt(myInfo.length);
            for (int j = 0; j < myInfo.length; j++)
            {
                // Bits combine by addition: a source join that is also archival gets 1 + 4 = 5,
                // which the reader decodes with the masks 1, 2 and 4.
                byte flag = 0;
                if( myInfo[j].isSource() )
                    flag += 1;
                if( myInfo[j].allowPurgeRequests() )
                    flag += 2;
                if( myInfo[j].isArchival() )
                    flag += 4;
                
                // For a source join the destination is written in the name slot; the reader passes
                // that slot as the first constructor argument with the source bit set.
                if( myInfo[j].isSource() )
                    anOutput.writeString(myInfo[j].getDestination());
                else
                    anOutput.writeString(myInfo[j].getSource());
                anOutput.writeInt(myInfo[j].getHopCount());
                anOutput.writeString(myInfo[j].getSelector());
                anOutput.writeByte(flag);
                anOutput.writeLong(myInfo[j].getLastEID());
            }
        }
    }
    
}
