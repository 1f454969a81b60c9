/*
 * Carries a join key and a replay event ID as a non-synchronous JOIN_RESTART event. Its body holds
 * only the ID followed by the key, and performRead reads them back in the same order.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;

import java.io.IOException;

public class nJoinRestart extends nEvent
{
    public static String sClassVersion =
        "$Name: not supported by cvs2svn $ " +
        "- $Revision: 1.2 $";

    private long myEID;
    private String myKey;

    public nEvent createInstance()
    {
        return new nJoinRestart();
    }

    /**
     * Used by createInstance; the EID is 0 and the key null until performRead fills them.
     */
    public nJoinRestart()
    {
        super();
    }

    /**
     * The ID is written as a long ahead of the key, so the key string always follows a fixed-width
     * field.
     */
    public nJoinRestart(String aJoinKey, long aReplayEID)
    {
        super(nEventFactory.JOIN_RESTART);
        myKey = aJoinKey;
        myEID = aReplayEID;
    }

    public boolean isSynchronous()
    {
        return false;
    }

    public long getEID()
    {
        return myEID;
    }

    public String getJoinKey()
    {
        return myKey;
    }

    protected void performRead(fEventInputStream aEventInputStream) throws IOException, ClassNotFoundException
    {
        myEID = aEventInputStream.readLong();
        myKey = aEventInputStream.readString();
    }

    protected void performWrite(fEventOutputStream aEventOutputStream) throws IOException
    {
        aEventOutputStream.writeLong(myEID);
        aEventOutputStream.writeString(myKey);
    }
}
