package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
* Event carrying a security message.
*/

public class nSecurity extends nSynchronous
{
	/**
	* CVS Version Info
	*/
	public static String sClassVersion =  "$Name: not supported by cvs2svn $ - $Revision: 1.6 $";

	private String myMessage;

	/**
	* coz this is used to instantiate the event.
	*/
	public nEvent createInstance()
	{
		return new nSecurity();
	}

	/**
	* for externalise/internalise
	*/
	public nSecurity()
	{
	}

	/**
	* A constructor taking the message and the request id.
	*/
	public nSecurity(String st, int i)
	{
		// i is the request id passed to the parent.
		super(nEventFactory.SECURITY_EXCEPTION, i);
		myMessage = st;
	}

	/**
	* This returns the String in the event
	*/
	public String getMessage()
	{
		return myMessage;
	}

	/**
	* internalise read method
	*/
	protected void performRead(fEventInputStream eis) throws IOException, ClassNotFoundException
	{
		super.performRead(eis);
		// The message follows the parent fields and must stay in step with performWrite.
		myMessage = eis.readString();
	}

	/**
	* externalise write method
	*/
	protected void performWrite(fEventOutputStream eos) throws IOException
	{
		super.performWrite(eos);
		// This must mirror performRead: the parent fields first, then the message string.
		eos.writeString(myMessage);
	}


}
