package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

/**
 * Request to delete one channel described by its attributes. It adds no fields, so its wire form
 * is exactly that of nBaseUser.
 */
public class nDeleteChannel extends nBaseUser
{
	/**
	 * Defines the per class version string
	 */
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.9 $";

	public nEvent createInstance()
	{
		return new nDeleteChannel();
	}
	/** Create an empty nDeleteChannel, used internally **/
	public nDeleteChannel()
	{
		// Id 2 with null attributes. This blank is what createInstance and nDeleteChannels build
		// before reading into it.
		super(nEventFactory.DEL_CHANNEL,null);
	}
	/**
	 * Creates an instance of request for deleting a channel
	 * 
	 * @param aChann, the channel attributes for the channel defining properties
	 */
	public nDeleteChannel(nChannelAttributes aChann)
	{
		super(nEventFactory.DEL_CHANNEL,aChann);
	}


	/**
	 * Performs the actual read within the event
	 * 
	 * @param aEventStream
	 *            the stream to read from
	 * @exception IOException
	 *                Thrown if an IO exception occurs.
	 * @exception ClassNotFoundException
	 *                Thrown if a class resolution problem occurs.
	 */
	protected void performRead(fEventInputStream aEventStream) throws IOException, ClassNotFoundException
	{
		// Only the base fields are read here. The V2 and V4 subclasses replace this with their own
		// layout and do not call it.
		super.performRead(aEventStream);
	}

	/**
	 * Performs the actual write within the event
	 * 
	 * @param aEventStream
	 *            the stream to write to
	 * @exception IOException
	 *                Thrown if an IO exception occurs.
	 */
	protected void performWrite(fEventOutputStream aEventStream) throws IOException
	{
		super.performWrite(aEventStream);
	}
}
