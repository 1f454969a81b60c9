/*
 * Carries a list of nJoinInfo records as a synchronous GET_JOIN event, written after the base
 * event fields as a count and then each record. setJoinInfo replaces the list used for writing.
 * readExternal adds records to the current list in place, which is empty in a fresh instance.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.nAdmin.nJoinInfo;

import java.io.IOException;
import java.util.Vector;

public class nGetJoin extends nSynchronous
{
    public static String sClassVersion =
        "$Name: not supported by cvs2svn $ " +
        "- $Revision: 1.6 $";

    private Vector myJoinInfo;

    public nEvent createInstance()
    {
        return new nGetJoin();
    }

    public nGetJoin()
    {
        super(nEventFactory.GET_JOIN);
        myJoinInfo = new Vector();
    }

    /**
     * Elements must be nJoinInfo objects, because writeExternal casts each one.
     */
    public void setJoinInfo(Vector aInfo)
    {
        myJoinInfo = aInfo;
    }

    public Vector getJoinInfo()
    {
        return myJoinInfo;
    }

    public void readExternal(fEventInputStream aEventInputStream) throws IOException, ClassNotFoundException
    {
        super.readExternal(aEventInputStream);
        int count = aEventInputStream.readInt();
        nJoinInfo info;
        for (int i=0;i<count;i++){
            info = new nJoinInfo();
            info.readExternal(aEventInputStream);
            myJoinInfo.addElement(info);
        }        
    }

    public void writeExternal(fEventOutputStream aEventOutputStream) throws IOException
    {
        super.writeExternal(aEventOutputStream);
        // The size goes out before the records so the reader knows how many nJoinInfo objects to
        // read.
        aEventOutputStream.writeInt(myJoinInfo.size());        
        for (int i=0;i<myJoinInfo.size();i++){
            ((nJoinInfo)myJoinInfo.elementAt(i)).writeExternal(aEventOutputStream);
        }        
    }
}
