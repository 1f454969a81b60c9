/*
 * Holds a list of nDriverStatus records as a synchronous GET_ADAPTER event, serialized as a count
 * followed by each record. readExternal appends what it reads to the list already held. An
 * instance from createInstance starts with an empty list, so it ends up with exactly the records
 * on the stream.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.nAdmin.nDriverStatus;

import java.io.IOException;
import java.util.Vector;

public class nGetAdapters extends nSynchronous
{
    private Vector myData;

    public nEvent createInstance()
    {
        return new nGetAdapters();
    }

    public nGetAdapters()
    {
        super(nEventFactory.GET_ADAPTER);
        myData = new Vector();
    }

    public Vector getAdapters()
    {
        return myData;
    }

    /**
     * Every element must be an nDriverStatus, because writeExternal casts each one.
     */
    public void setAdapters(Vector aData)
    {
        myData = aData;
    }

    public void readExternal(fEventInputStream aEventInputStream) throws IOException, ClassNotFoundException
    {
        super.readExternal(aEventInputStream);
        // A count of zero or less reads no records.
        int size = aEventInputStream.readInt();
        for( int i = 0; i < size; i++)
        {
            nDriverStatus s = new nDriverStatus();
            s.readExternal(aEventInputStream);
            myData.addElement(s);
        }
    }

    public void writeExternal(fEventOutputStream aEventOutputStream) throws IOException
    {
        super.writeExternal(aEventOutputStream);
        aEventOutputStream.writeInt(myData.size());
        
        for( int i = 0; i < myData.size(); i++)
        {
            ((nDriverStatus)myData.elementAt(i)).writeExternal(aEventOutputStream);
        }
    }
}
