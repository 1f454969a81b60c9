package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * A named realm together with the connection details used to reach it,
 * an optional mount point and an optional public key.
 *
 */
public class nRealm implements fExternalable, SortedObject
{
	/** Version String */
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.29 $";
	
	protected String name;
	protected String myMountPoint;
	protected byte[] myPublicKey;
	/**
	 * Main constructor
	 */
	public nRealm()
	{
		
	}
	
	/**
	 * Main constructor
	 * @param aName Name of the realm.
	 * @param connectionList connection strings for the realm
	 */
	public nRealm(String aName, String[] connectionList )
		throws fException
	{
		// A null connectionList, or a name rejected by validation, surfaces here as an fException
		// that carries only the original message.
		try
		{
			setName(aName);
			
			// Starting with no mount point makes writeExternal send the "no mount" flag.
			myMountPoint = null;
			setConnections(connectionList);
		}catch (Exception e){throw new fException(e.getMessage());}
	}
	
	/**
	 * Replaces the connection details; entries that are null or cannot be parsed are skipped.
	 */
	public void setConnections(String[] connectionList) {
		// Earlier connections are dropped first. Entries that are null or fail to parse are
		// skipped silently, so the list can end up empty.
		myConnections.removeAllElements();
		for (int i = 0; i < connectionList.length; i++) {
			String connectionStr = connectionList[i];
			if (connectionStr!=null){
				try {
					fConnectionDetails cDetails = new fConnectionDetails(connectionStr);
					myConnections.addElement(cDetails);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Main constructor
	 * @param aName Name of the realm.
	 * @param connectionArray connection details for the realm
	 */
	public nRealm(String aName, Vector connectionArray)
		throws fException
	{
		// The caller's vector is kept by reference, so the caller's later changes to it show up in
		// this realm.
		myConnections = connectionArray;
		try
		{
				setName(aName);				
				
				myMountPoint = null;
		}
		catch (Exception e)
		{
			throw new fException(e.getMessage());
		}
	}
	
	/**
	 * @return the host value. This is based on the first connection
	 */
	public String getHostVal()
	{
		// Needs at least one connection. The host comes from the first entry, whatever its type.
		return ((fConnectionDetails) myConnections.elementAt(0)).getHost();
	}
	
	/**
	 * @return the http port value of the first connection of type 1 or 3, or 0 if there is none
	 */
	public int getHTTPPortVal()
	{
		for(int i=0; i<myConnections.size(); i++)
		{
			fConnectionDetails conDet = (fConnectionDetails) myConnections.elementAt(i);
			if (conDet.getType()==fConnectionDetails.s_nhp||conDet.getType()==fConnectionDetails.s_nhps)
				return conDet.getPort();
		}
		
		return 0;
	}
	
	/**
	 * @return the base port value of the first connection of type 0 or 2, or 0 if there is none
	 */
	public int getPortVal() {
		for(int i=0; i<myConnections.size(); i++)
		{
			fConnectionDetails conDet = (fConnectionDetails) myConnections.elementAt(i);
			if (conDet.getType()==fConnectionDetails.s_nsp||conDet.getType()==fConnectionDetails.s_nsps)
				return conDet.getPort();
		}
		
		return 0;
	}
	
	/**
	 * Field initialisers run before any constructor body, so this vector already exists when the
	 * constructor calls setConnections.
	 */
	protected Vector myConnections = new Vector();

	/**
	 * Only assigned inside writeExternal, where it holds the connection currently being written.
	 */
	protected transient fConnectionDetails myConnectionDetails;

	/**
	 * Returns the connection details supplied with this instance.
	 * @return the connection details supplied with this instance.
	 */
	public Vector getConnections()
	{
		return myConnections;
	}
	
	/**
	 * Returns the name of the realm.
	 * @return the name of the realm
	 */
	public String getName()
	{
		return this.name;
	}
	
	/**
	 * Returns the remote mountPoint
	 * @return the remote mountPoint
	 */
	public String getMountPoint()
	{
		return myMountPoint;
	}
	
	public void setName(String name) throws Exception
	{
		this.name = nConstants.validate(name);
	}
	
	public byte[] getPublicKey(){
		return myPublicKey;
	}

	public void setPublicKey(byte[] publicKey) {
		this.myPublicKey = publicKey;
	}

	/**
	 * Sets the remote mountPoint
	 * @param pMountPoint the remote mountPoint
	 */
	public void setMountPoint(String pMountPoint)
		throws com.zalvavio.nirvana.client.nIllegalArgumentException
	{
		Throwable error;
		String buffer;

		// An empty string clears the mount point. A null does not; Java string concatenation turns
		// it into "/null" before validation.
		if (pMountPoint != null && pMountPoint.length() == 0)
		{
			this.myMountPoint = null;
			return;
		}

		buffer = pMountPoint;
		
		try
		{
			// A leading "/" is always prepended, so "a/b" is validated as "/a/b". The stored value
			// is whatever validation returns.
			buffer = nConstants.validateMountPoint("/" + buffer);
			this.myMountPoint = buffer;
			return;
		}
		catch (Throwable t)
		{
			error = t;
		}

		// Any Throwable from validation, including an Error, is rethrown with its message only.
		throw new com.zalvavio.nirvana.client.nIllegalArgumentException(error.getMessage());
	}

	public void readExternal(fEventInputStream input) throws IOException,ClassNotFoundException
	{
		// Read order must match writeExternal: name, mount flag (plus mount), connection count,
		// each connection, key flag (plus key).
		this.name = input.readString();
		boolean hasMount = input.readBoolean();
		if (hasMount)
		{
			// When the flag is false, any existing mount point is left as it was.
			this.myMountPoint = input.readString();
		}
		
		int i=0;
		int conSize = input.readInt();
		for (i=0;i<conSize;i++){
			fConnectionDetails cDetails = new fConnectionDetails();
			cDetails.readExternal(input);
			// Connections are appended, so reading into a realm that already has connections keeps
			// the old ones as well.
			myConnections.addElement(cDetails);
		}	
		if (input.readBoolean()){
			myPublicKey = input.readByteArray();
		}else{
			myPublicKey= null;
		}
	}

	public void writeExternal(fEventOutputStream output) throws IOException
	{
		output.writeString(this.name);
		if (this.myMountPoint == null)
		{
			output.writeBoolean(false);
		}
		else
		{
			output.writeBoolean(true);
			output.writeString(this.myMountPoint);
		}
		
		output.writeInt(myConnections.size());
		for (int i=0;i<myConnections.size();i++){
			myConnectionDetails = (fConnectionDetails) myConnections.elementAt(i);
			myConnectionDetails.writeExternal(output);
		}
		
		if(myPublicKey != null){
			output.writeBoolean(true);			
			output.writeByteArray(myPublicKey);
		}
		else
			output.writeBoolean(false);
	}
	
	public boolean lessThan(Object obj)
	{
		return (compare(obj) < 0);
	}

	public boolean lessThan(long time)
	{
		return false;
	}

	
	/**
	 * Equality and ordering use the name only. A String holding the same name also compares equal.
	 */
	@Override
	@Deprecated
	public boolean equals(Object obj)
	{
		return (compare(obj) == 0);
	}

	public boolean equals(long time)
	{
		return false;
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals between realms, since both use only the name. A null name throws
		// NullPointerException here.
		return this.name.hashCode();
	}
	
	private int compare(Object obj)
	{
		if (obj instanceof nRealm)
		{
			// The argument is compared against this realm, so lessThan(obj) holds when obj's name
			// sorts first. Example: this "b", obj "a" gives "a".compareTo("b") < 0, so lessThan is
			// true.
			return (((nRealm)obj).name.compareTo(this.name));
		}
		if (obj instanceof String)
		{
			return (((String)obj).compareTo(this.name));
		}
		// Any other type is never equal and never lessThan.
		return 1;
	}
}
