package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nRealm;

import java.io.IOException;

/**
* Object to be sent to a realm, instructing that realm to add a specified remote realm.
* A remote realm is one it's side of a network connection, "Realm A" will have
* "Realm A server" as a local realm and "Realm B server" as a remote realm.
*/
public class nAddRealm extends nSynchronous
{
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.10 $";

	private com.zalvavio.nirvana.base.nRealm myRealm;
	private String mySrcRealm;

	@Override
	public nEvent createInstance()
	{
	    return new nAddRealm();
	}
	
	public nAddRealm()
	{
		super();
	}
	/**
	* Constructor requires a remote realm to be associated wit the AddRealm request
	* @param nr - The remote realm
	*/
	public nAddRealm( com.zalvavio.nirvana.base.nRealm nr )
	{
		super(nEventFactory.ADD_REALM);
		try
		{
			myRealm = nr;
			// The source realm starts null and is set only through setSourceRealm.
			mySrcRealm = null;
		}
		catch ( Exception ex )
		{
		}
	}

	public String getSourceRealm()
	{
		return mySrcRealm;
	}
	public void setSourceRealm(String srcName)
	{
		mySrcRealm = srcName;
	}

	/**
	* Get The remote to add to the local realm
	* @return - Remote realm to add
	*/
	public com.zalvavio.nirvana.base.nRealm getRealm()
	{
		return myRealm;
	}
	/**
	 * Reads the remote realm into a new nRealm, then the source realm string, in the order
	 * performWrite writes them.
	 */
	protected void performRead( fEventInputStream stm )
		throws IOException, java.lang.ClassNotFoundException
	{
		super.performRead(stm);
		myRealm = new nRealm();
		myRealm.readExternal(stm);
		mySrcRealm = stm.readString();
	}
	protected void performWrite( fEventOutputStream stm )
		throws IOException
	{
		super.performWrite(stm);
		// myRealm must be non-null here. The no-argument constructor leaves it unset until
		// performRead.
		myRealm.writeExternal(stm);
		stm.writeString(mySrcRealm);
	}
}
