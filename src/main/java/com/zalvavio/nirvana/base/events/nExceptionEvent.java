/*
 * Event carrying an error number and a message, sent under the EXCEPTION id together with the
 * request id that the nSynchronous constructor receives. The factory keeps one as a prototype and
 * copies it through createInstance. Its payload follows the fields that nSynchronous reads and
 * writes.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nExceptionEvent extends nSynchronous
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.7 $";

    private String myMessage;
    private int myExceptionId;
    

    public nEvent createInstance()
    {
        return new nExceptionEvent();
    }


    public nExceptionEvent()
    {
    }


    public nExceptionEvent(int aWhat, String anErrMsg, int aUniqueId)
    {
        super(nEventFactory.EXCEPTION, aUniqueId);
        myMessage = anErrMsg;
        myExceptionId = aWhat;
    }

    public String getMessage()
    {
        return myMessage;
    }

    public int getExceptionId()
    {
        return myExceptionId;
    }

    protected void performRead(fEventInputStream fEvIn) throws IOException,
            ClassNotFoundException
    {
        // Fields are read in the order performWrite writes them: the superclass part, then the
        // exception id, then the message. Changing one side means changing the other.
        super.performRead(fEvIn);
        myExceptionId = fEvIn.readInt();
        myMessage = fEvIn.readString();
    }

    protected void performWrite(fEventOutputStream fEvOut) throws IOException
    {
        super.performWrite(fEvOut);
        fEvOut.writeInt(myExceptionId);
        fEvOut.writeString(myMessage);
    }


    public String toString()
    {        
        // For message Timed out, exception id 3 and myUniqueRequestId 42, this gives Timed out :
        // [3] class com.zalvavio.nirvana.base.events.nExceptionEvent RequestID:42.
        return new String(myMessage + " : [" + myExceptionId + "] " + this.getClass().toString() + " RequestID:" + myUniqueRequestId);
    }    
}
