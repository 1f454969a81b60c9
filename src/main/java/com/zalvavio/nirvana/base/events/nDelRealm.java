package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Request to delete a realm by name. The wire form is the nSynchronous fields followed by the
 * realm name string.
 */
public class nDelRealm extends nSynchronous
{
	/**
	 * Defines the per class version string
	 */
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.7 $";

	private String myRealmName;

	public nEvent createInstance()
	{
		return new nDelRealm();
	}

	/**
	 * Creates an empty delete realm event
	 */
	public nDelRealm()
	{
	}

	/**
	 * Creates a delete realm event
	 * 
	 * @param aRealm
	 *            , the name of the Realm to delete
	 */
	public nDelRealm(String aRealm)
	{
		// Passes event id 31 up the chain. The no-argument form used by createInstance leaves the
		// name null until performRead sets it.
		super(nEventFactory.DEL_REALM);
		myRealmName = aRealm;
	}

	/**
	 * Returns the name of the realm to delete
	 * 
	 * @return the name of the realm to delete
	 */
	public String getName()
	{
		return myRealmName;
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
		super.performRead(aEventStream);
		// Must come after the base read and mirror the order in performWrite, or the name is taken
		// from the wrong bytes.
		myRealmName = aEventStream.readString();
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
		aEventStream.writeString(myRealmName);
	}
}
