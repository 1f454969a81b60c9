package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fConnectionDetails;

/**
 * The nRealm class contains the details required to connect to a Nirvana
 * Cluster.
 * 
 * 
 * The nRealm has a unique name for the realm and a collection of one or more
 * connections. Each realm connection is specified with a valid Nirvana Client
 * connection url.
 */
public class nRealm
{
	/**
	 * Every accessor delegates to this wrapped realm.
	 */
	private final com.zalvavio.nirvana.base.nRealm myRealm;

	/**
	 * Create an empty nRealm object.
	 */
	public nRealm()
	{
		myRealm = new com.zalvavio.nirvana.base.nRealm();
	}

	/**
	 * Constructs a new nRealm with the specified name and Nirvana connection urls.
	 * 
	 * @param aName the name of the nRealm
	 * @param aConnectionUrls the Nirvana connection urls
	 * @throws nIllegalArgumentException if the realm cannot be created from the arguments
	 */
	public nRealm(String aName, String[] aConnectionUrls) throws nIllegalArgumentException
	{
		try
		{
			myRealm = new com.zalvavio.nirvana.base.nRealm(aName, aConnectionUrls);
		}
		catch (Exception e)
		{
			// Any failure from the wrapped constructor becomes nIllegalArgumentException, carrying
			// only the message of the original exception.
			throw new nIllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * Constructs a new nRealm with the specified name and fConnectionDetails.
	 * 
	 * @param aName the name of the realm
	 * @param aConnections the nirvana Connection Details to connect.
	 * @throws nIllegalArgumentException if the realm cannot be created from the arguments
	 */
	public nRealm(String aName, Vector aConnections) throws nIllegalArgumentException
	{
		try
		{
			myRealm = new com.zalvavio.nirvana.base.nRealm(aName, aConnections);
		}
		catch (Exception e)
		{
			throw new nIllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * Unlike the public constructors, this one stores the given realm as is, which may be null.
	 */
	protected nRealm(com.zalvavio.nirvana.base.nRealm aRealm)
	{
		myRealm = aRealm;
	}

	protected com.zalvavio.nirvana.base.nRealm getRealm()
	{
		return myRealm;
	}

	/**
	 * All the connections for this realm.
	 *@return all connections for this realm
	 */
	public java.util.Vector getConnections()
	{
		// Builds a new vector holding the string form of each connection, so changing it leaves
		// the realm unchanged.
		java.util.Vector aConns = new java.util.Vector();

		Vector aTmp = myRealm.getConnections();
		for (int i = 0; i < aTmp.size(); i++)
			aConns.addElement(aTmp.elementAt(i).toString());
		return aConns;
	}

	/**
	 * Same as getName.
	 */
	public String getNameVal()
	{
		return getName();
	}

	public String getName()
	{
		// Only reachable through the protected constructor, which accepts a null realm.
		if (myRealm==null)
		{
			return null;
		}
		return myRealm.getName();
	}

	/**
	 * Same as setName.
	 */
	public void setNameVal(String aName) throws nIllegalArgumentException
	{
		try
		{
			myRealm.setName(aName);
		}
		catch (Exception e)
		{
			throw new nIllegalArgumentException(e.getMessage());
		}
	}

	public void setName(String aName) throws nIllegalArgumentException
	{
		try
		{
			myRealm.setName(aName);
		}
		catch (Exception e)
		{
			throw new nIllegalArgumentException(e.getMessage());
		}
	}

	public String getMountPoint()
	{
		return myRealm.getMountPoint();
	}

	public void setMountPoint(String aMountPoint) throws nIllegalArgumentException
	{
		// A null mount point is ignored and the current one is kept.
		if (aMountPoint==null) return;
		myRealm.setMountPoint(aMountPoint);
	}

	public String[] getProtocols()
	{
		Vector aTmp = myRealm.getConnections();
		// With no connections this returns null, not an empty array.
		if (aTmp.size() > 0)
		{
			String[] aConns = new String[aTmp.size()];
			for (int i = 0; i < aTmp.size(); i++)
				aConns[i] = ((fConnectionDetails) aTmp.elementAt(i)).toString();
			return aConns;
		}
		return null;
	}
}
