/*
 * Asks for a connection, named by its ID, to be disconnected, with two yes/no options for redirect
 * and reset. It reports isSynchronous as false. Its body holds only the connection ID followed by
 * one byte that packs both options.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;

import java.io.IOException;

public class nDisconnectionRequestEvent extends nEvent
{
    public static String sClassVersion =
        "$Name: not supported by cvs2svn $ " +
        "- $Revision: 1.4 $";

    private String myConnectionID;
    private boolean sendRedirect;
    private boolean sendReset;

    public nEvent createInstance()
    {
        return new nDisconnectionRequestEvent();
    }

    /**
     * Used by createInstance; the ID is null and both options are off until performRead fills
     * them.
     */
    public nDisconnectionRequestEvent()
    {
        super(nEventFactory.DISCONNECT_USER);
        myConnectionID = null;
        sendRedirect = false;
        sendReset = false;
    }

    public nDisconnectionRequestEvent(String aConnectionID, boolean aSendRedirect, boolean aReset)
    {
        super(nEventFactory.DISCONNECT_USER);
        myConnectionID = aConnectionID;
        sendRedirect = aSendRedirect;
        sendReset = aReset;
    }

    public String getConnectionID()
    {
        return myConnectionID;
    }

    public boolean sendRedirection()
    {
        return sendRedirect;
    }
    
    public boolean sendReset()
    {
        return sendReset;
    }

    public boolean isSynchronous()
    {
        return false;
    }

    protected void performWrite(fEventOutputStream aEventOutputStream) throws IOException
    {
        aEventOutputStream.writeString(myConnectionID);
        // Bit 1 holds the redirect option and bit 2 the reset option. Both on gives 1 + 2 = 3, and
        // neither gives 0.
        byte bools = 0;
        if( sendRedirect )
            bools = (byte)(1);
        
        if( sendReset )
            bools = (byte)(bools+2);
        
        aEventOutputStream.writeByte(bools);
    }

    protected void performRead(fEventInputStream aEventInputStream) throws IOException, ClassNotFoundException
    {
        myConnectionID = aEventInputStream.readString();
        byte bools = aEventInputStream.readByte();
        // Each option is tested by its own bit, so any other bits in the byte are ignored.
        sendRedirect = (bools & 1) != 0;
        sendReset= (bools & 2) != 0;
    }
}
