/*
 * Holds one realm-level access control entry as a BitSet of permission flags, indexed by the
 * public constants 4 through 14. Each getter reads one bit of the inherited myBitSet. Most setters
 * go through the inherited set() and then mark hasChanged. The constructors hand a host, name,
 * group or fAclGroup subject to nACLEntry, while the two copying constructors and clone give the
 * new entry its own copy of the bits.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.security.fAclGroup;

import java.util.BitSet;

public class nRealmACLEntry extends nACLEntry {

	protected nRealmACLEntry() {
	}

	protected nRealmACLEntry(String name, String host, BitSet bitSet) {
		super(name, host, bitSet);
	}

	protected nRealmACLEntry(String host, BitSet bitSet) throws nAdminIllegalArgumentException {
		super(host, bitSet);
	}

	public nRealmACLEntry(nSecurityGroup group, BitSet bitSet) throws nAdminIllegalArgumentException {
		super(group, bitSet);
	}

	public nRealmACLEntry(String host, String host1) throws nAdminIllegalArgumentException {
		super(host, host1);
	}

	public nRealmACLEntry(String host) throws nAdminIllegalArgumentException {
		super(host);
	}

	public nRealmACLEntry(nSecurityGroup group) throws nAdminIllegalArgumentException {
		super(group);
	}

	/**
	 * Only the permission bits are taken from otherEntry; the subject is built from host alone.
	 */
	public nRealmACLEntry(String host, nACLEntry otherEntry) throws nAdminIllegalArgumentException {
		super(host);
		// Copies the other entry's BitSet, so later bit changes made through either entry do not
		// reach the other.
		this.myBitSet = (BitSet) otherEntry.myBitSet.clone();

	}

	public nRealmACLEntry(nSecurityGroup group, nACLEntry otherEntry) throws nAdminIllegalArgumentException {
		super(group);
		// Copies the other entry's BitSet in the same way as the host constructor above.
		this.myBitSet = (BitSet) otherEntry.myBitSet.clone();

	}

	protected nRealmACLEntry(fAclGroup grp, BitSet bitSet) throws nAdminIllegalArgumentException {
		super(grp, bitSet);
	}

	/**
	 * Permission bit indices start at 4 here; 4 through 14 are all used by this class.
	 */
	static public final int REALM_ADMIN = 4;

	public boolean canUseAdminAPI() {
		return myBitSet.get(REALM_ADMIN);
	}

	/**
	 * Bit 9 always follows bit 4. So setUseAdminAPI(false) also clears a connection-count override
	 * that setOverrideConnectionCount(true) granted earlier.
	 */
	public void setUseAdminAPI(boolean state) {
		set(REALM_ADMIN, state);
		// Admin API access also grants overriding the connection count
		set(REALM_OVERRIDE_CONNECTION_COUNT, state);
		hasChanged = true;
	}

	static public final int REALM_MANAGE_REALMS = 5;

	public boolean canManageRealm() {
		return myBitSet.get(REALM_MANAGE_REALMS);
	}

	public void setManageRealm(boolean state) {
		set(REALM_MANAGE_REALMS, state);
		hasChanged = true;
	}

	static final public int REALM_MANAGE_JOINS = 6;

	public boolean canManageJoins() {
		return myBitSet.get(REALM_MANAGE_JOINS);
	}

	public void setManageJoins(boolean state) {
		set(REALM_MANAGE_JOINS, state);
		hasChanged = true;
	}

	static final public int REALM_MANAGE_P2P_SERVERS = 11;
	public boolean canManageP2PServices() {
		return myBitSet.get(REALM_MANAGE_P2P_SERVERS);
	}

	public void setManageP2PServices(boolean state) {
		set(REALM_MANAGE_P2P_SERVERS, state);
		hasChanged = true;
	}

	static final public int REALM_MANAGE_CHANNELS = 7;

	public boolean canManageChannels() {
		return myBitSet.get(REALM_MANAGE_CHANNELS);
	}

	/**
	 * Bit 6 (joins) is tied to bit 7 (channels). For example, calling setManageJoins(true) and
	 * then setManageChannels(false) leaves both bits cleared.
	 */
	public void setManageChannels(boolean state) {
		set(REALM_MANAGE_CHANNELS, state);
		set(REALM_MANAGE_JOINS, state);
		hasChanged = true;
	}

	static final public int REALM_ALLOW_ACCESS = 8;

	public boolean canAccessTheRealm() {
		return myBitSet.get(REALM_ALLOW_ACCESS);
	}

	public void setAccessTheRealm(boolean state) {
		set(REALM_ALLOW_ACCESS, state);
		hasChanged = true;
	}

	static final public int REALM_OVERRIDE_CONNECTION_COUNT = 9;

	public boolean canOverrideConnectionCount() {
		return myBitSet.get(REALM_OVERRIDE_CONNECTION_COUNT);
	}

	public void setOverrideConnectionCount(boolean state) {
		set(REALM_OVERRIDE_CONNECTION_COUNT, state);
		hasChanged = true;
	}

	static final public int REALM_CONFIGURATION = 10;

	public boolean canConfigureRealm() {
		return myBitSet.get(REALM_CONFIGURATION);
	}

	public void setConfigureRealm(boolean state) {
		set(REALM_CONFIGURATION, state);
		hasChanged = true;
	}

	/**
	 * The data group bits take 12 to 14, just after the P2P bit 11.
	 */
	static final public int REALM_MANAGE_DATA_GROUPS = 12;
	static final public int REALM_PUBLISH_GLOBAL_DATA_GROUPS = 13;
	static final public int REALM_TAKE_OWNERSHIP_DATA_GROUPS = 14;

	public boolean canManageDataGroups() {
		return myBitSet.get(REALM_MANAGE_DATA_GROUPS);
	}

	public boolean canPublishToGlobalDataGroup() {
		return myBitSet.get(REALM_PUBLISH_GLOBAL_DATA_GROUPS);
	}

	public boolean canTakeOwnershipOfDataGroup() {
		return myBitSet.get(REALM_TAKE_OWNERSHIP_DATA_GROUPS);		
	}
	
	/**
	 * This setter and the two below it write straight to myBitSet through BitSet.set rather than
	 * the inherited set().
	 */
	public void setManageDataGroups(boolean state) {
		myBitSet.set(REALM_MANAGE_DATA_GROUPS, state);
	}

	public void setPublishToGlobalDataGroup(boolean state) {
		myBitSet.set(REALM_PUBLISH_GLOBAL_DATA_GROUPS, state);
	}

	public void setTakeOwnershipOfDataGroup(boolean state) {
		myBitSet.set(REALM_TAKE_OWNERSHIP_DATA_GROUPS, state);		
	}
	
	@Override
	public nRealmACLEntry clone() {
		// The constructor is chosen by whether the subject is a group. The checked
		// nAdminIllegalArgumentException is rethrown as an unchecked IllegalArgumentException,
		// because clone() declares no checked exceptions.
		nRealmACLEntry cloneEntry = null;

		try {
			if (mySubject.getSubject().isGroup()) {
				cloneEntry = new nRealmACLEntry((nSecurityGroup) mySubject);
			} else {
				cloneEntry = new nRealmACLEntry(this.getSubject());
			}
		} catch (nAdminIllegalArgumentException e) {
			throw new IllegalArgumentException(e);
		}
		// These fields are overwritten after construction, so the copy matches this entry whatever
		// the chosen constructor stored. The BitSet is cloned so that later bit changes on either
		// entry stay separate.
		cloneEntry.myName = this.myName;
		cloneEntry.myHost = this.myHost;
		cloneEntry.myBitSet = (BitSet) this.myBitSet.clone();
		cloneEntry.hasChanged = this.hasChanged;

		return cloneEntry;
	}

}
