/*
 * Checks how nSecurityGroupManager.updateFromGroup follows the list of groups sent by the cluster
 * master. A local group missing from the list is removed, while one the list names in a different
 * letter case is kept. Both lists include the security manager's everyone group.
 */
package com.zalvavio.nirvana.server.security;

import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.foundation.security.fSecurityManager;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * Keeping the realm's security groups in line with the groups sent by the cluster master.
 */
public class nSecurityGroupManagerTest
{
	@Test
	public void aGroupMissingFromTheUpdateIsRemovedWhateverItsCase()
	{
		nSecurityGroupManager manager = new nSecurityGroupManager();
		manager.addGroup(new fAclGroup("Traders"));
		manager.updateFromGroup(Collections.singletonList(fSecurityManager.getInstance().getEveryoneGroup()));
		// "Traders" is not in the update, so looking it up afterwards must give null.
		assertNull("a group the master no longer has stayed", manager.getGroup("Traders"));
	}

	@Test
	public void aGroupTheMasterHasInAnotherCaseStays()
	{
		nSecurityGroupManager manager = new nSecurityGroupManager();
		manager.addGroup(new fAclGroup("Traders"));
		// The master's "traders" differs only in case from the local "Traders" and counts as the
		// same group.
		manager.updateFromGroup(Arrays.asList(fSecurityManager.getInstance().getEveryoneGroup(), new fAclGroup("traders")));
		assertNotNull("a group the master has under another case was removed", manager.getGroup("Traders"));
	}
}
