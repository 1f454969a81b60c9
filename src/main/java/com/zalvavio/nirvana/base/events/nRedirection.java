package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nRealm;

import java.io.IOException;

/**
* A class for the redirection event, carrying a realm and a normalized name.
*/

public class nRedirection extends nSynchronous
{
	/**
	* CVS Version Info
	*/
	public static String sClassVersion =  "$Name: not supported by cvs2svn $ - $Revision: 1.9 $";

	private nRealm myRealm;
	private String myNormalizedName;

	/**
	* coz this is used to instantiate the event.
	*/
	public nEvent createInstance()
	{
		return new nRedirection();
	}

	/**
	* for externalise/internalise
	*/
	public nRedirection()
	{
	}

	/**
	* A constructor with the realm to redirect to
	*/
	public nRedirection(nRealm realm, int uniqueId, String crit)  throws fException
	{
		// crit is stored as the normalized name returned by getNormalizedName.
		super(nEventFactory.REDIRECTION, uniqueId);
		myRealm = realm;
		myNormalizedName = crit;
	}

	public nRealm getRealm()
	{
		return myRealm;
	}
	
	public String getNormalizedName()
	{
		return myNormalizedName;
	}
	
	/**
	* internalize read method
	*/
	protected void performRead(fEventInputStream eis) throws IOException, ClassNotFoundException
	{
		super.performRead(eis);
		// A fresh realm is filled from the stream before the name string, matching the write
		// order.
		myRealm = new nRealm();
		myRealm.readExternal(eis);
		myNormalizedName = eis.readString();
	}

	/**
	* externalize write method
	*/
	protected void performWrite(fEventOutputStream eos) throws IOException
	{
		super.performWrite(eos);
		// myRealm must be set before writing. The no-arg constructor leaves it null, so writing
		// then throws NullPointerException.
		myRealm.writeExternal(eos);
		eos.writeString(myNormalizedName);
		
	}


}
