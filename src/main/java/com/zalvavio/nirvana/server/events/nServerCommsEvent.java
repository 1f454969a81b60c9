/*
 * Event with id 107 carrying a command byte and a session id between servers. connectReq adds a
 * name and data adds a nested event; other commands carry only the command and session. The nested
 * event is written as its id followed by its own body, and performRead uses that id with
 * nClusterEvent.myFactory to create the right type before reading the body.
 */
package com.zalvavio.nirvana.server.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;

import java.io.IOException;

public class nServerCommsEvent extends nEvent 
{
    public static final byte connectReq = 10;
    public static final byte connectAck = 12;
    public static final byte connectNak = 14;
    public static final byte connectClose = 16;
    public static final byte data = 20;
	
	public nServerCommsEvent()
	{
		super(107);
	}

    private byte myCommand;
    private long mySessionId;
    private String myName;
    private nEvent myEvent;
	
	public nServerCommsEvent(byte command, long connectionsId)
	{
		super(107);
		myCommand = command;
		mySessionId = connectionsId;
		myEvent = null;
	}

	/**
	 * Builds a data command wrapping the given event for the given session.
	 */
	public nServerCommsEvent(long connectionsId, nEvent event)
	{
		super(107);
		myCommand = data;
		myEvent = event;
		mySessionId = connectionsId;
	}

	@Override
	public nEvent createInstance() 
	{
		return new nServerCommsEvent();
	}

    public byte getCommand()
    {
        return myCommand;
    }

    public long getSessionId()
    {
        return mySessionId;
    }

    public void setSessionId(long theSessionId)
    {
        mySessionId = theSessionId;
    }

    public String getName()
    {
        return myName;
    }
    
    public void setName(String theName)
    {
        myName = theName;
    }

    public nEvent getEvent()
    {
        return myEvent;
    }
    
    public void setEvent(nEvent theEvent)
    {
        myEvent = theEvent;
    }
    
    /**
     * Reports the nested event's setting; without a nested event it is false.
     */
    public boolean isSynchronous()
    {
        if (myEvent!=null)
            return myEvent.isSynchronous();
        else
            return false;
    }
	    	
	public void performWrite(fEventOutputStream theStream) throws IOException
	{
		theStream.writeByte(myCommand);
		theStream.writeLong(mySessionId);
		if (myCommand == nServerCommsEvent.connectReq)
		{
			theStream.writeString(myName);
		} else if (myCommand == nServerCommsEvent.data)
		{
			// The id goes first so the reader can create an instance of the right type before its
			// body arrives.
			theStream.writeInt(myEvent.getId());
			myEvent.writeExternal(theStream);	
		}
	} // performWrite

	protected void performRead(fEventInputStream theStream) throws IOException, ClassNotFoundException
	{
		myCommand = theStream.readByte();
		mySessionId = theStream.readLong();
		if (myCommand == nServerCommsEvent.connectReq)
		{
			myName = theStream.readString();
		} else if (myCommand == nServerCommsEvent.data)
		{
			int eventId = theStream.readInt();
			// The factory creates an instance for the received id, and that instance then reads
			// its own body from the stream.
			myEvent = (nEvent) nClusterEvent.myFactory.getEvent(eventId);
			myEvent.readExternal(theStream);
		}
	} // performRead
	
    /**
     * Shows the command byte, plus the nested event when one is present.
     */
    public String toString()
    {
        String message = "Server Comms";
        message+="\n SC myCommand " + myCommand;
        if (myEvent!=null)
        {
            message+="\n SC myEvent " + myEvent.toString();
        }
        return message;
    }
}
