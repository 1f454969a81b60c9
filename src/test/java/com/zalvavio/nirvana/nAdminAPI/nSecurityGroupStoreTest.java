package com.zalvavio.nirvana.nAdminAPI;

import static org.junit.Assert.assertNotNull;

import com.zalvavio.foundation.security.fAclGroup;

import java.util.Arrays;

import org.junit.Test;

public class nSecurityGroupStoreTest
{
    /**
     * Deleting a group the store does not hold leaves the store as it was.
     */
    @Test
    public void deletingAGroupNotHeldKeepsTheOthers()
    {
        nSecurityGroupStore store = new nSecurityGroupStore(Arrays.asList(new fAclGroup("admins")));
        store.deleteGroup(new fAclGroup("guests"));
        assertNotNull(store.getGroup("admins"));
    }
}
