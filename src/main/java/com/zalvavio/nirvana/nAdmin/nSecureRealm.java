/*
 * Represents a realm as a secure object carrying permission bits, a name, a list of connection
 * details, and an optional mount point and cluster name. The realm rights are bits 0x10 through
 * 0x4000. The name and description arrays extend the base class's first four entries with one
 * entry per realm right. Serialization writes the base state, the name, a tag byte marking which
 * optional strings follow, the mount point, the connection list and then the cluster name. Sorting
 * and equality compare by name, against another realm or a bare String.
 */
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fDefaultSecureObject;
import com.zalvavio.foundation.security.fSecurityGroupManager;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.nConstants;

import java.io.IOException;

public class nSecureRealm extends fDefaultSecureObject implements fExternalable, SortedObject
{
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.4 $";
	/**
	 * allows/prevents admin api access
	 */
	public static final long REALM_ADMIN = 0x10;
	/**
	 * allows/prevents Manage remote realms
	 */
	public static final long REALM_MANAGE_REALMS = 0x20;
	/**
	 * allows/Prevents managing remote interests
	 */
	public static final long REALM_MANAGE_JOINS = 0x40;
	/**
	 * allows/prevents managing channels
	 */
	public static final long REALM_MANAGE_CHANNELS = 0x80;
	/**
	 * allows/prevents access to this realm
	 */
	public static final long REALM_ALLOW_ACCESS = 0x100;
	/**
	 * allows/prevents somebody from overriding the connection count
	 */
	public static final long REALM_OVERRIDE_CONNECTION_COUNT = 0x200;
	/**
	 * allows/prevents somebody from changing configuratation
	 */
	public static final long REALM_CONFIGURATION = 0x400;
	/**
	 * allows/prevents control over P2P services
	 */
	public static final long REALM_MANAGE_P2P_SERVICES = 0x800;
	/**
	 * allows/prevents control over data groups
	 */
	public static final long REALM_MANAGE_DATA_GROUPS = 0x1000;
	/**
	 * allows/prevents publish to the global data group
	 */
	public static final long REALM_PUBLISH_GLOBAL_DATA_GROUPS = 0x2000;
	/**
	 * allows/prevents take ownership of any data group
	 */
	public static final long REALM_TAKE_OWNERSHIP_DATA_GROUPS = 0x4000;
	
	
	/**
	 * One bit above the highest right. REALM_ALL is computed once at class load as 0x8000 - 1 =
	 * 0x7FFF, which sets every bit below it. Reassigning this non-final field later does not
	 * change REALM_ALL.
	 */
	public static long MAX_LEVEL = 0x8000;
	/**
	 * All possible rights
	 */
	public static final long REALM_ALL = MAX_LEVEL-1;
	/**
	 * After the four inherited entries, the realm entries follow the same order as the constants
	 * above, from REALM_ADMIN up to REALM_TAKE_OWNERSHIP_DATA_GROUPS.
	 */
	protected static String[] ACL_NAMES =
	{ fDefaultSecureObject.ACL_NAMES[0],
			fDefaultSecureObject.ACL_NAMES[1],
			fDefaultSecureObject.ACL_NAMES[2],
			fDefaultSecureObject.ACL_NAMES[3], "Use AdminAPI",
			"Manage Realms", "Manage Joins","Manage Channels","Allowed Access to Realm",
			"Override Connection count","Manage Server Configuration", "Manage P2P Services", "Manage Data Groups", 
			"Publish to Global Data Group", "Take ownership of Data Groups"};

	/**
	 * Parallel to ACL_NAMES index for index, so both arrays must keep the same length and order.
	 */
	protected static String[] ACL_DESCRIPTIONS =
	{
			fDefaultSecureObject.ACL_DESCRIPTIONS[0],
			fDefaultSecureObject.ACL_DESCRIPTIONS[1],
			fDefaultSecureObject.ACL_DESCRIPTIONS[2],
			fDefaultSecureObject.ACL_DESCRIPTIONS[3],
			"Allowed to use the Admin API functions",
			"Allowed to add or remove remote realms",
			"Allowed to add or remove joins to this realm",
			"Allowed to add or remove channels from this realm",
			"Allowed to access this realm",
			"Allowed to override connection count",
			"Allowed to change the server configuration",
			"Allowed to add or remove P2P services on this realm",
			"Allowed to add, delete and modify Data Groups",
			"Allowed to publish to the global Data Group",
			"Allowed to take ownership of any DataGroup", };
	/**
	 * Every element is an fConnectionDetails. The port and host getters and writeExternal cast
	 * elements to that type.
	 */
	protected Vector myConnections;
	protected String name;
	protected String myMountPoint;
	protected String myClusterName;

	/**
	 * Starts with an empty connection list so that readExternal can append the decoded connections
	 * to it.
	 */
	public nSecureRealm()
	{
		super(false,false);
		myConnections = new Vector();
	}

	public nSecureRealm(String name, String[] conns)
	{
		super(true);
		this.myConnections = new Vector();
		setName(name);
		setConnections(conns);
	}

	public nSecureRealm(String name, fConnectionDetails[] connDetails)
	{
		super(true);
		this.myConnections = new Vector();
		setName(name);
		setConnectionsDetails(connDetails);
	}

	public nSecureRealm(fSecurityGroupManager secgm)
	{
		super(true);
		securityManager = secgm;
		myConnections = new Vector();
	}

	/**
	 * Clears the list, then parses each non-null string. A string whose parse throws is dropped
	 * silently, so the list can end up shorter than the input.
	 */
	public void setConnections(String[] conn)
	{
		myConnections.removeAllElements();
		for (String element : conn)
		{
			if (element != null)
			{
				try
				{
					fConnectionDetails details = new fConnectionDetails(element);
					myConnections.addElement(details);
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	public void setConnectionsDetails(fConnectionDetails[] connDetails)
	{
		myConnections.removeAllElements();
		for (fConnectionDetails connDetail : connDetails)
		{
			myConnections.addElement(connDetail);
		}
	}

	/**
	 * Keeps the caller's Vector itself rather than a copy, so later changes on either side are
	 * seen by both.
	 */
	public nSecureRealm(String name, Vector conns)
	{
		super(true);
		this.myConnections = conns;
		setName(name);
	}

	@Override
  public void init()
	{
	}

	/**
	 * Takes the host of the first connection, so the list must not be empty.
	 */
	public String getHostVal()
	{
		return ((fConnectionDetails) myConnections.elementAt(0)).getHost();
	}

	/**
	 * Returns the port of the first nhp or nhps connection in list order, or 0 when there is none.
	 */
	public int getHTTPPortVal()
	{
		for (int x = 0; x < myConnections.size(); x++)
		{
			fConnectionDetails det = (fConnectionDetails) myConnections
					.elementAt(x);
			if ((det.getType() == fConnectionDetails.s_nhp)
					|| (det.getType() == fConnectionDetails.s_nhps))
			{
				return det.getPort();
			}
		}
		return 0;
	}

	/**
	 * Works like getHTTPPortVal but matches nsp or nsps connections.
	 */
	public int getPortVal()
	{
		for (int x = 0; x < myConnections.size(); x++)
		{
			fConnectionDetails det = (fConnectionDetails) myConnections
					.elementAt(x);
			if ((det.getType() == fConnectionDetails.s_nsp)
					|| (det.getType() == fConnectionDetails.s_nsps))
			{
				return det.getPort();
			}
		}
		return 0;
	}

	public Vector getConnections()
	{
		return myConnections;
	}

	/**
	 * Builds a new Vector holding only the connections flagged both to advertise and to allow
	 * client connections. myConnections itself is left unchanged.
	 */
	public Vector getPublicConnections()
	{
		Vector ret = new Vector();

		for (int i = 0; i < myConnections.size(); i++)
		{
			fConnectionDetails conn = (fConnectionDetails) myConnections.elementAt(i);

			if (conn.getAdvertise() && conn.getClientConnectFlag())
			{
				ret.add(conn);
			}
		}

		return ret;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setRemoteClusterName(String label)
	{
		this.myClusterName = label;
	}

	public String getRemoteClusterName()
	{
		return myClusterName;
	}

	public String getMountPoint()
	{
		return myMountPoint;
	}

	/**
	 * A null argument keeps the current value. Otherwise a leading slash is added before
	 * validation; for example, "east" is validated as "/east". If validation throws, the previous
	 * mount point is kept.
	 */
	public void setMountPoint(String mountPoint)
	{
		if (mountPoint == null)
		{
			return;
		}
		try
		{
			myMountPoint = nConstants.validateMountPoint("/" + mountPoint);
		}
		catch (Exception e)
		{
			;
		}
	}

	/**
	 * Decoded connections are appended to the existing list without clearing it, so this expects a
	 * freshly constructed realm.
	 */
	@Override
  public void readExternal(fEventInputStream inputStream)
			throws IOException, ClassNotFoundException
	{
		super.readExternal(inputStream);
		name = inputStream.readString();

		// Bit 1 means a mount point follows, before the connections. Bit 2 means a cluster name
		// follows, after them. This mirrors the layout writeExternal produces.
		byte tags = inputStream.readByte();

		if ((tags & 1) != 0)
		{
			myMountPoint = inputStream.readString();
		}

		int size = inputStream.readInt();
		fConnectionDetails details = null;

		for (int i = 0; i < size; i++)
		{
			details = new fConnectionDetails();
			details.readExternal(inputStream);
			myConnections.addElement(details);
		}

		if ((tags & 2) != 0)
		{
			myClusterName = inputStream.readString();
		}
	}

	@Override
  public void writeExternal(fEventOutputStream outputStream) throws IOException
	{
		super.writeExternal(outputStream);
		outputStream.writeString(name);
		// Example: a realm with a mount point and no cluster name writes tags 1; with both it
		// writes 3.
		byte tags = 0;

		if (myMountPoint != null)
		{
			tags += 1;
		}

		if (myClusterName != null)
		{
			tags += 2;
		}

		outputStream.writeByte(tags);

		if (myMountPoint != null)
		{
			outputStream.writeString(myMountPoint);
		}

		outputStream.writeInt(myConnections.size());
		for (int x = 0; x < myConnections.size(); x++)
		{
			((fConnectionDetails) myConnections.elementAt(x))
					.writeExternal(outputStream);
		}

		if (myClusterName != null)
		{
			outputStream.writeString(myClusterName);
		}
	}

	@Override
  public String[] getACLNames()
	{
		return ACL_NAMES;
	}

	@Override
  public String[] getACLDescriptions()
	{
		return ACL_DESCRIPTIONS;
	}

  /**
   * The two-argument form always passes recurse as true.
   */
  public boolean check(fSubject subject, long checkFor)
	{
		return check(subject, checkFor, true);
	}

	@Override
  public synchronized boolean check(fSubject subject, long checkFor,
			boolean recurse)
	{
		return super.check(subject, checkFor, recurse);
	}

	@Override
  public boolean lessThan(Object o)
	{
		return compare(o) < 0;
	}

	@Override
  public boolean isMatch(Object o)
	{
		return compare(o) == 0;
	}

	/**
	 * Compares the argument's name against this realm's name, so the result is negative when the
	 * argument sorts first. With this name "b" and the argument "a", "a".compareTo("b") is
	 * negative, so lessThan returns true. Any other type yields 1, so it is neither less than nor
	 * a match.
	 */
	private int compare(Object o)
	{
		if (o instanceof nSecureRealm)
		{
			return ((nSecureRealm) o).name.compareTo(name);
		}
		else if (o instanceof String)
		{
			return ((String) o).compareTo(name);
		}
		else
		{
			return 1;
		}
	}

	/**
	 * Numeric ids play no part in matching or ordering realms; both id overloads return false.
	 */
	@Override
  public boolean equals(long id)
	{
		return false;
	}

	@Override
  public boolean lessThan(long id)
	{
		return false;
	}

	/**
	 * Delegates to isMatch, so a realm also equals a String holding its name. hashCode hashes the
	 * same name, and a null name hashes to 0.
	 */
	@Override
  @Deprecated
  public boolean equals(Object oo)
	{
		return isMatch(oo);
	}

	@Override
  public int hashCode()
	{
		return name == null ? 0 : name.hashCode();
	}

	/**
	 * Writes one line per field and leaves out the mount point and cluster lines when they are
	 * null. Connections are numbered from 0.
	 */
	@Override
  public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Name").append(": ").append(name).append("\n");

		if (myMountPoint != null)
		{
			sb.append("Mount Point").append(": ").append(myMountPoint).append(
					"\n");
		}

		if (myClusterName != null)
		{
			sb.append("Cluster Name").append(": ").append(myClusterName).append(
					"\n");
		}

		for (int x = 0; x < myConnections.size(); x++)
		{
			sb.append("Connection").append(" : ").append(x).append(") ").append(
					myConnections.elementAt(x)
							.toString()).append("\n");
		}

		return sb.toString();
	}
}
