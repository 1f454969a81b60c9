package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.security.fAclGroup;

import java.util.BitSet;

/**
 * nRealmACLEntry extends nACLEntry
 * Security entry for realm-wide permissions.
 */
public class nRealmACLEntry extends nACLEntry
{

	/**
	 * Bit positions in myBitSet. Changing a value changes which stored bit each permission reads
	 * and writes.
	 */
	public static final int REALM_ADMIN = 4;

	public static final int REALM_MANAGE_REALMS = 5;

	public static final int REALM_MANAGE_JOINS = 6;

	public static final int REALM_MANAGE_CHANNELS = 7;

	public static final int REALM_ALLOW_ACCESS = 8;

	public static final int REALM_OVERRIDE_CONNECTION_COUNT = 9;

	public static final int REALM_CONFIGURATION = 10;

	/**
	 * Construct a <B>nRealmACLEntry</B> using the given user name and password. User authenctication will be done with the password. Other permissions are set to false.
	 * 
	 * @param aUserName The name of the user
	 * @param aPassword The password of the user
	 * @exception nAdminIllegalArgumentException Thrown if the user name or password is invalid
	 */
	public nRealmACLEntry(String aUserName, String aPassword) throws nAdminIllegalArgumentException
	{
		super(aUserName, aPassword);
	}

	/**
	 * Construct a <B>nRealmACLEntry</B> using the given user name using host authentication. User authenctication will be done with the host. Other permissions are set to false.
	 * 
	 * @param aUserName
	 *           The name of the user
	 * @exception nAdminIllegalArgumentException
	 *               Thrown if the user name is invalid
	 */
	public nRealmACLEntry(String aUserName) throws nAdminIllegalArgumentException
	{
		super(aUserName);
	}

	/**
	 * Construct a <B>nRealmACLEntry</B> from an existing group entry. Permissions will be set to false.
	 * 
	 * @param aGroup
	 *           The security group to use to create the entry
	 * @exception nAdminIllegalArgumentException
	 *               Thrown if the user name is invalid
	 */
	public nRealmACLEntry(nSecurityGroup aGroup) throws nAdminIllegalArgumentException
	{
		super(aGroup);
	}

	/**
	 * Construct a <B>nRealmACLEntry</B> using the given user name from another acl entry. User authenctication will be done with the password. Other permissions will
	 * be set to the passed in nACLEntry.
	 * 
	 * @param aUserName
	 *           The name of the user
	 * @param anEntry
	 *           The ACL entry to get permissions from
	 * @exception nAdminIllegalArgumentException
	 *               Thrown if the user name is invalid
	 */
	public nRealmACLEntry(String aUserName, nACLEntry anEntry) throws nAdminIllegalArgumentException
	{
		// The bit set is copied from anEntry, so later permission changes on either entry do not
		// affect the other.
		super(aUserName);

		// Copy the permission bits of the given entry
		super.myBitSet = (BitSet) anEntry.myBitSet.clone();
	}

	/**
	 * Construct a <B>nRealmACLEntry</B> from an existing group entry. Permissions will be set to be the passed in nACLEntry.
	 * 
	 * @param aGroup
	 *           The security group to use to create the entry
	 * @param anEntry
	 *           The ACL entry to get permissions from
	 * @exception nAdminIllegalArgumentException
	 *               Thrown if the user name is invalid
	 */
	public nRealmACLEntry(nSecurityGroup aGroup, nACLEntry anEntry) throws nAdminIllegalArgumentException
	{
		// As above, permission changes on either entry are not seen by the other, because the
		// bit set is copied.
		super(aGroup);

		// Copy the permission bits of the given entry
		super.myBitSet = (BitSet) anEntry.myBitSet.clone();
	}

	/**
	 * Construct a <B>nRealmACLEntry</B> for the given group with a bitset representing the set permissions.
	 * 
	 * @param aGroup
	 *           The group to create the ACL entry for
	 * @param aPermissions
	 *           BitSet representing the permissions
	 */
	protected nRealmACLEntry(fAclGroup aGroup, BitSet aPermissions) throws nAdminIllegalArgumentException
	{
		super(aGroup, aPermissions);
	}

	/**
	 * Returns if the user can administer the database.
	 * 
	 * @return <B>True</B> if the user can admin the Realm
	 */
	public boolean canUseAdminAPI()
	{
		// Getters read the bits directly. A bit never set reads as false.
		return myBitSet.get(REALM_ADMIN);
	}

	/**
	 * Sets if the user can admin the database(include the <I>Enterprise Manager</I>&#153;).
	 * 
	 * @param aStatus
	 *           <B>True</B> if the user can admin the Realm.
	 */
	public void setUseAdminAPI(boolean aStatus)
	{
		set(REALM_ADMIN, aStatus);
		// Over-ride allow connection count aswell
		set(REALM_OVERRIDE_CONNECTION_COUNT, aStatus);
		// Granting or revoking admin also sets the connection count override. A later
		// setOverrideConnectionCount call can make the two differ.
		hasChanged = true;
	}

	/**
	 * Returns if the user can manage realms.
	 * 
	 * @return <B>True</B> if the user can manage realms.
	 */
	public boolean canManageRealm()
	{
		return myBitSet.get(REALM_MANAGE_REALMS);
	}

	/**
	 * Sets if the user can manage realms.
	 * 
	 * @param aStatus
	 *           <B>True</B> if the user can manage realms.
	 */
	public void setManageRealm(boolean aStatus)
	{
		set(REALM_MANAGE_REALMS, aStatus);
		hasChanged = true;
	}

	/**
	 * Returns if the user can manage the joins.
	 * 
	 * @return <B>True</B> if the user can manage the joins.
	 */
	public boolean canManageJoins()
	{
		return myBitSet.get(REALM_MANAGE_JOINS);
	}

	/**
	 * Sets if the user can manage the joins.
	 * 
	 * @param aStatus
	 *           <B>True</B> if the user can manage the joins.
	 */
	public void setManageJoins(boolean aStatus)
	{
		set(REALM_MANAGE_JOINS, aStatus);
		hasChanged = true;
	}

	/**
	 * Returns if the user can manage channels.
	 * 
	 * @return <B>True</B> if the user can manage channels.
	 */
	public boolean canManageChannels()
	{
		return myBitSet.get(REALM_MANAGE_CHANNELS);
	}

	/**
	 * Sets if the user can manage channels.
	 * 
	 * @param aStatus
	 *           <B>True</B> if the user can manage channels.
	 */
	public void setManageChannels(boolean aStatus)
	{
		set(REALM_MANAGE_CHANNELS, aStatus);
		// Over-ride join count aswell
		set(REALM_MANAGE_JOINS, aStatus);
		// Granting or revoking channel management sets join management to the same value.
		hasChanged = true;
	}

	/**
	 * Returns if the user can access the Realm.
	 * 
	 * @return <B>True</B> if the user can access the Realm.
	 */
	public boolean canAccessTheRealm()
	{
		return myBitSet.get(REALM_ALLOW_ACCESS);
	}

	/**
	 * Sets if the user can access the Realm.
	 * 
	 * @param aStatus
	 *           <B>True</B> if the user can access the Realm.
	 */
	public void setAccessTheRealm(boolean aStatus)
	{
		set(REALM_ALLOW_ACCESS, aStatus);
		hasChanged = true;
	}

	/**
	 * Returns if the user can override the connection count.
	 * 
	 * @return <B>True</B> if the user can override the connection count.
	 */
	public boolean canOverrideConnectionCount()
	{
		return myBitSet.get(REALM_OVERRIDE_CONNECTION_COUNT);
	}

	/**
	 * Sets if the user can override the connection count.
	 * 
	 * @param aStatus
	 *           <B>True</B> if the user can override the connection count.
	 */
	public void setOverrideConnectionCount(boolean aStatus)
	{
		set(REALM_OVERRIDE_CONNECTION_COUNT, aStatus);
		hasChanged = true;
	}

	/**
	 * Returns if the user can configure the Realm.
	 * 
	 * @return <B>True</B> if the user can configure the Realm.
	 */
	public boolean canConfigureRealm()
	{
		return myBitSet.get(REALM_CONFIGURATION);
	}

	/**
	 * Sets if the user can configure the Realm.
	 * 
	 * @param aStatus
	 *           <B>True</B> if the user can configure the Realm.
	 */
	public void setConfigureRealm(boolean aStatus)
	{
		set(REALM_CONFIGURATION, aStatus);
		hasChanged = true;
	}

	/**
	 * Clones this nRealmACLEntry object.
	 * 
	 * @return the cloned object
	 */
	public nRealmACLEntry clone()
	{
		nRealmACLEntry result = null;
		try
		{
			// Group subjects are rebuilt through the group constructor, and other subjects by
			// name.
			if (mySubject.getSubject().isGroup())
			{
				result = new nRealmACLEntry((nSecurityGroup) this.mySubject);
			}
			else
			{
				result = new nRealmACLEntry(this.getSubject());
			}
		}
		catch (nAdminIllegalArgumentException mcce)
		{
			// Rethrown unchecked because clone declares no checked exceptions.
			throw new IllegalArgumentException(mcce);
		}
		result.myName = myName;
		result.myHost = myHost;
		// Copied, so the clone's permissions are independent of this entry's.
		result.myBitSet = (BitSet) myBitSet.clone();
		result.hasChanged = hasChanged;
		return result;
	}

	/**
	 * Default Constructor
	 */
	protected nRealmACLEntry()
	{
	}

	/**
	 * Construct a <B>nRealmACLEntry</B> from two strings with a bitset representing the set permissions.
	 * 
	 * @param aName
	 *           The first string passed to the parent entry
	 * @param aHost
	 *           The second string passed to the parent entry
	 * @param aPermissions
	 *           BitSet representing the permissions of the user
	 */
	protected nRealmACLEntry(String aName, String aHost, BitSet aPermissions)
	{
		super(aName, aHost, aPermissions);
	}

	/**
	 * Construct a <B>nRealmACLEntry</B> using the given user name with a bitset representing the set permissions.
	 * 
	 * @param aHostname
	 *           The hostname of the user
	 * @param aPermissions
	 *           BitSet representing the permissions of the user
	 */
	protected nRealmACLEntry(String aHostname, BitSet aPermissions) throws nAdminIllegalArgumentException
	{
		super(aHostname, aPermissions);
	}

	/**
	 * Construct a nACLEntry using the given user name using host authentication with a bitset representing the set permissions. <B>Note:</B> Double check the values of
	 * the constants in this class before un/setting bits in the bitset.
	 * 
	 * @param aGroup
	 *           The Group to create the ACL entry for
	 * @param aPermissions
	 *           BitSet representing the permissions of the user
	 */
	public nRealmACLEntry(nSecurityGroup aGroup, BitSet aPermissions) throws nAdminIllegalArgumentException
	{
		super(aGroup, aPermissions);
	}
}
