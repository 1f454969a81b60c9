/*
 * Exercises the admin API's ACL classes without a realm. Realm and channel entries are built from
 * user@host subjects, groups or templates, and nACLEntry.getPermission turns their flags into the
 * realm's bit mask. An nACL keyed by subject adds, finds, replaces and removes entries, and throws
 * on duplicates, unknown subjects and malformed names. Security groups built from foundation ACL
 * groups must keep users and nested groups apart. An interface's conversion to a driver config
 * must fail on a via entry with an empty user.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.client.nSubject;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The admin API's ACL rules: entries built from subjects, their permissions as the realm reads
 * them, and ACL sets that match, refuse duplicates and report missing subjects.
 */
public class nACLEntryRulesTest
{
    /**
     * A realm entry's permissions reach the realm as a bit mask; each permission must land on the
     * bit the realm checks (nSecureRealm). Admin also grants the connection count override, and
     * channel management also grants join management.
     */
    @Test
    public void realmPermissionsUseTheRealmsBits() throws Exception
    {
        nRealmACLEntry entry = new nRealmACLEntry("Bob", "Host1");
        entry.setUseAdminAPI(true);
        entry.setManageChannels(true);
        entry.setAccessTheRealm(true);
        entry.setManageDataGroups(true);

        // Four setters are called, but the expected mask ORs six constants.
        long mask = nACLEntry.getPermission(entry);
        assertEquals(nSecureRealm.REALM_ADMIN | nSecureRealm.REALM_OVERRIDE_CONNECTION_COUNT | nSecureRealm.REALM_MANAGE_CHANNELS
            | nSecureRealm.REALM_MANAGE_JOINS | nSecureRealm.REALM_ALLOW_ACCESS | nSecureRealm.REALM_MANAGE_DATA_GROUPS, mask);

        // Clearing channel management must drop both its bit and the join bit while the admin flag
        // and its override bit stay, so the expected value is the earlier mask with exactly those
        // two bits cleared.
        entry.setManageChannels(false);
        assertFalse(entry.canManageChannels());
        assertTrue(entry.canUseAdminAPI());
        assertEquals(mask & ~(nSecureRealm.REALM_MANAGE_CHANNELS | nSecureRealm.REALM_MANAGE_JOINS), nACLEntry.getPermission(entry));
    }

    @Test
    public void modifyNeedsBothAddAndRemove()
    {
        nACLEntry entry = new nACLEntry();
        entry.setPermissions(1); // add only
        assertFalse(entry.canModify());
        entry.setPermissions(2); // and remove
        assertTrue(entry.canModify());
        entry.setList(true);
        // The expected 7 equals 1 | 2 | 4: the two values passed to setPermissions plus 4 once
        // listing is allowed.
        assertEquals(7, nACLEntry.getPermission(entry));
    }

    @Test
    public void subjectsMustBeUserAtHost() throws Exception
    {
        // A single-string subject is split at @ into name and host, and such an entry is a user,
        // not a group.
        nACLEntry entry = new nRealmACLEntry("bob@host1");
        assertEquals("bob", entry.getName());
        assertEquals("host1", entry.getHost());
        assertFalse(entry.isGroup());

        // "bob" lacks the @, "@host1" has an empty user and "bob@" an empty host; each must be
        // refused with nAdminIllegalArgumentException, so the empty catch is the passing path.
        for (String bad : new String[] {"bob", "@host1", "bob@"})
        {
            try
            {
                new nRealmACLEntry(bad);
                fail("accepted " + bad);
            }
            catch (nAdminIllegalArgumentException expected)
            {
            }
        }
        try
        {
            // The two-argument constructor refuses a null user with the same exception.
            new nRealmACLEntry(null, "host1");
            fail("accepted a null user");
        }
        catch (nAdminIllegalArgumentException expected)
        {
        }
    }

    @Test
    public void groupEntriesNameTheGroup() throws Exception
    {
        // Built from a security group, the entry's name is the group name alone, with no @host
        // part.
        nRealmACLEntry entry = new nRealmACLEntry(new nSecurityGroup("Admins"));
        assertTrue(entry.isGroup());
        assertEquals("Admins", entry.getName());
    }

    /**
     * A security group lists its subjects and, as groups, the groups nested in it.
     */
    @Test
    public void groupMembersKeepTheirKind()
    {
        // A foundation ACL group holding one user subject and one nested group; nSecurityGroup
        // wraps it and hands the members back as nSubject objects.
        fAclGroup ops = new fAclGroup("ops");
        ops.add(new fSubject("bob@host1"));
        ops.add(new fAclGroup("admins"));

        List<String> subjects = new ArrayList<String>();
        List<String> groups = new ArrayList<String>();
        // Members are sorted by runtime type, so a nested group returned as a plain subject would
        // land in the wrong list and break the counts below.
        for (nSubject member : new nSecurityGroup(ops).getMembers())
        {
            if (member instanceof nSecurityGroup)
            {
                groups.add(((nSecurityGroup) member).getName());
            }
            else
            {
                subjects.add(member.getName());
            }
        }
        assertEquals(1, subjects.size());
        assertEquals("bob@host1", subjects.get(0));
        assertEquals(1, groups.size());
        assertEquals("admins", groups.get(0));
    }

    @Test
    public void aclMatchesRefusesAndReportsMissing() throws Exception
    {
        nACL acl = new nACL();
        nRealmACLEntry bob = new nRealmACLEntry("bob", "host1");
        // Entries are keyed by their user@host subject, which find and contains take as a string.
        acl.add(bob);
        acl.add(new nRealmACLEntry("amy", "host2"));

        assertEquals(2, acl.size());
        // find returns the same instance that was added, not a copy.
        assertSame(bob, acl.find("bob@host1"));
        assertTrue(acl.contains("amy@host2"));

        try
        {
            // A new object with an equal subject counts as a duplicate, so the ACL compares
            // subjects, not object identity.
            acl.add(new nRealmACLEntry("bob", "host1"));
            fail("a second entry for the same subject was accepted");
        }
        catch (nDuplicateACLEntryException expected)
        {
        }
        try
        {
            // find throws rather than returning null for an unknown but well-formed subject.
            acl.find("carl@host3");
            fail("found a subject with no entry");
        }
        catch (nACLEntryNotFoundException expected)
        {
        }
        try
        {
            // A subject without @ is refused with the constructors' argument exception, not with a
            // not-found exception.
            acl.remove("carl");
            fail("removed by a malformed subject");
        }
        catch (nAdminIllegalArgumentException expected)
        {
        }

        // Removal by the entry object; the repeated removal below must throw not-found, so
        // removing a missing entry is an error, not a no-op.
        acl.remove(bob);
        assertEquals(1, acl.size());
        try
        {
            acl.remove(bob);
            fail("removed an entry twice");
        }
        catch (nACLEntryNotFoundException expected)
        {
        }
    }

    @Test
    public void replaceTakesTheNewPermissions() throws Exception
    {
        nACL acl = new nACL();
        acl.add(new nRealmACLEntry("bob", "host1"));
        nRealmACLEntry changed = new nRealmACLEntry("bob", "host1");
        changed.setConfigureRealm(true);
        // replace swaps in the entry with the same subject, so find then returns one carrying the
        // new configure-realm flag.
        acl.replace(changed);
        assertTrue(((nRealmACLEntry) acl.find("bob@host1")).canConfigureRealm());

        try
        {
            // replace does not add: a subject with no entry gives not-found.
            acl.replace(new nRealmACLEntry("amy", "host2"));
            fail("replaced an entry that is not there");
        }
        catch (nACLEntryNotFoundException expected)
        {
        }
    }

    /** An entry built from a template keeps its own permissions: changing it leaves the template alone. */
    @Test
    public void realmEntryFromTemplateHasItsOwnPermissions() throws Exception
    {
        nRealmACLEntry template = new nRealmACLEntry("bob", "host1");
        template.setUseAdminAPI(true);
        // Clearing the flag on the copy and then reading it on the template is what shows the two
        // do not share flag storage.
        nRealmACLEntry copy = new nRealmACLEntry("amy@host2", template);
        assertTrue(copy.canUseAdminAPI());
        copy.setUseAdminAPI(false);
        assertTrue(template.canUseAdminAPI());
    }

    @Test
    public void channelEntryFromTemplateHasItsOwnPermissions() throws Exception
    {
        // The same check for channel entries, using the purge flag.
        nChannelACLEntry template = new nChannelACLEntry("bob@host1");
        template.setPurge(true);
        nChannelACLEntry copy = new nChannelACLEntry("amy@host2", template);
        assertTrue(copy.canPurge());
        copy.setPurge(false);
        assertTrue(template.canPurge());
    }

    /**
     * An interface whose via list cannot be converted (here an entry with an empty user name)
     * gives no driver config, rather than one without its via entries that the realm would take.
     */
    @Test
    public void interfaceConfigIsNotMadeWithoutItsViaList() throws Exception
    {
        // One valid via entry and one with an empty user; the valid entry listed first shows that
        // one bad entry fails the whole conversion.
        nSocketInterface iface = new nSocketInterface("127.0.0.1", 9100);
        iface.getViaList().add(new nInterfaceViaEntry("bob", "host1"));
        iface.getViaList().add(new nInterfaceViaEntry("", "host2"));
        try
        {
            // convert reports the bad entry with IllegalStateException instead of returning a
            // partial config.
            iface.convert();
            fail("a config was made without the via entries");
        }
        catch (IllegalStateException expected)
        {
        }
    }
}
