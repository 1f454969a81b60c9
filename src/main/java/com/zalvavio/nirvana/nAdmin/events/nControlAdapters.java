package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSynchronous;

import java.io.IOException;

/**
 * Represents an administration control for adapters.
 */
public class nControlAdapters extends nSynchronous
{

	/**
	 * Wire order is name then command, in both readExternal and writeExternal.
	 */
	private String myName;
	private int myCommand;

	/**
	 * Stop the named adapter.
	 */
	public static final int STOP = 0;

	/**
	 * Start the named adapter.
	 */
	public static final int START = 1;

	/**
	 * Pause the publishing from the named adapter.
	 */
	public static final int PAUSE = 2;

	/**
	 * Resume the publishing from the named adapter.
	 */
	public static final int RESUME = 3;

	/**
	 * Error the named adapter.
	 */
	public static final int ERROR = 4;

	/**
	 * @see com.zalvavio.nirvana.base.events.nEvent#createInstance()
	 */
	public nEvent createInstance()
	{
		return new nControlAdapters();
	}

	/**
	 * Creates a new adapter control event.
	 */
	public nControlAdapters()
	{
		super(nEventFactory.CONTROL_ADAPTER);
	}

	/**
	 * aCommand is expected to be one of STOP to ERROR, but it is not checked here.
	 */
	public nControlAdapters(String aName, int aCommand)
	{
		super(nEventFactory.CONTROL_ADAPTER);
		myName = aName;
		myCommand = aCommand;
	}

	public String getName()
	{
		return myName;
	}

	public int getCommand()
	{
		return myCommand;
	}

	public void setCommand(int aCommand)
	{
		myCommand = aCommand;
	}

	/**
	 * @see com.zalvavio.nirvana.base.events.nEvent#readExternal(com.zalvavio.foundation.io.fEventInputStream)
	 */
	public void readExternal(fEventInputStream aStream) throws IOException, ClassNotFoundException
	{
		super.readExternal(aStream);
		// Must read in the same order that writeExternal writes.
		myName = aStream.readString();
		myCommand = aStream.readInt();
	}

	/**
	 * @see com.zalvavio.nirvana.base.events.nEvent#writeExternal(com.zalvavio.foundation.io.fEventOutputStream)
	 */
	public void writeExternal(fEventOutputStream aStream) throws IOException
	{
		super.writeExternal(aStream);
		aStream.writeString(myName);
		aStream.writeInt(myCommand);
	}
}
