/*
 * Carries a text message and one boolean flag as a LOG_MESSAGE event; the flag is exposed through
 * addListener. Each constructor sets at most one of the two. The body is the message followed by
 * the flag.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;

import java.io.IOException;

public class nLogEvent extends nEvent
{
    public static String sClassVersion =
        "$Name: not supported by cvs2svn $ " +
        "- $Revision: 1.2 $";

    private String myMessage;
    private boolean request;

    public nEvent createInstance()
    {
        return new nLogEvent();
    }

    public nLogEvent()
    {
        super(nEventFactory.LOG_MESSAGE);
    }

    /**
     * Sets only the flag; the message stays null.
     */
    public nLogEvent(boolean request)
    {
        super(nEventFactory.LOG_MESSAGE);
        this.request = request;
    }
    
    public nLogEvent(String aMessage)
    {
        super(nEventFactory.LOG_MESSAGE);
        myMessage = aMessage;
    }

    public String getMessage()
    {
        return myMessage;
    }
    
    /**
     * Returns the flag given to the boolean constructor or read from the stream; it is false after
     * the other constructors.
     */
    public boolean addListener()
    {
        return request;
    }

    public void performRead(fEventInputStream aEventInputStream) throws IOException, ClassNotFoundException
    {
        myMessage = aEventInputStream.readString();
        request = aEventInputStream.readBoolean();
    }

    public void performWrite(fEventOutputStream aEventOutputStream) throws IOException
    {
        aEventOutputStream.writeString(myMessage);
        aEventOutputStream.writeBoolean(request);
    }
}
