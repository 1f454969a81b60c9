/*
 * Asks for a join by key on a channel, carrying the key and a last event ID after the fields of
 * the nBaseUser base. performWrite sends the ID first and then the key, and performRead reads them
 * in that order.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nBaseUser;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

public class nJoinFind extends nBaseUser
{
    public static String sClassVersion =
        "$Name: not supported by cvs2svn $ " +
        "- $Revision: 1.2 $";

    private long myLastEID;
    private String myKey;

    public nEvent createInstance()
    {
        return new nJoinFind();
    }

    /**
     * Used by createInstance; the key stays null and the last EID 0 until performRead fills them.
     */
    public nJoinFind()
    {
        super();
    }

    public nJoinFind(nChannelAttributes aCN, String aJoinKey)
    {
        super(nEventFactory.JOIN_FIND, aCN);
        myKey = aJoinKey;
    }

    public String getJoinKey()
    {
        return myKey;
    }

    /**
     * Neither constructor sets the last EID, so it is 0 unless this is called.
     */
    public void setLastEID(long aEID)
    {
        myLastEID = aEID;
    }

    public long getLastEID()
    {
        return myLastEID;
    }

    protected void performRead(fEventInputStream aEventInputStream) throws IOException, ClassNotFoundException
    {
        super.performRead(aEventInputStream);
        myLastEID = aEventInputStream.readLong();
        myKey = aEventInputStream.readString();
    }

    protected void performWrite(fEventOutputStream aEventOutputStream) throws IOException
    {
        super.performWrite(aEventOutputStream);
        aEventOutputStream.writeLong(myLastEID);
        aEventOutputStream.writeString(myKey);
    }
}
