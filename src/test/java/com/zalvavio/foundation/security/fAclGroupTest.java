/*
 * Checks how a named group of subjects, placed in an object's ACL through one entry, passes that
 * entry's mask to its members, including those of a nested group. It also checks that the group
 * stops granting once it is deregistered, a member is removed, or a member's time to live has
 * passed. Every check goes through allowed, which builds a subject from a user and a host and asks
 * the secure object. The last scenario writes an ACL out and reads it back, then shows that the
 * loaded group entry takes its members from the group an nSecurityGroupManager holds.
 */
package com.zalvavio.foundation.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.server.security.nSecurityGroupManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;

import org.junit.Test;

/**
 * A security group in an object's ACL, checked the way the server checks a subject's rights.
 */
public class fAclGroupTest
{
    /**
     * Wraps the user and host in a new fSubject so each assertion reads as one line; the two
     * trailing false arguments are the same in every check of these tests.
     */
    private static boolean allowed(fDefaultSecureObject anObject, String aUser, String aHost, long aPerm)
    {
        return anObject.check(new fSubject(aUser, aHost), aPerm, false, false);
    }

    @Test
    public void groupMembersGetTheGroupsRightsAndOthersAreRefused() throws Exception
    {
        fAclGroup traders = new fAclGroup("traders");
        traders.add(new fSubject("alice", "host1"));
        traders.add(new fSubject("*", "desk7"));
        fAclGroup auditors = new fAclGroup("auditors");
        auditors.add(new fSubject("carol", "*"));
        traders.add(auditors);

        fDefaultSecureObject channel = new fDefaultSecureObject(false, false);
        // One entry for the whole group with mask 1 | 4 = 5, so members hold bits 1 and 4 and
        // nothing else.
        channel.add(new fAclEntry(traders, 1 | 4));

        assertTrue(allowed(channel, "alice", "host1", 1));
        assertTrue(allowed(channel, "bob", "desk7", 4));
        assertTrue(allowed(channel, "carol", "anywhere", 1 | 4));
        assertFalse("a right the group lacks", allowed(channel, "alice", "host1", 2));
        assertFalse("a user outside the group", allowed(channel, "mallory", "host9", 1));
        // alice was added only as alice@host1, so the same user name on host2 matches no member.
        assertFalse("a member's name on another host", allowed(channel, "alice", "host2", 1));
    }

    @Test
    public void deregisteredGroupLeavesTheAcl() throws Exception
    {
        fAclGroup traders = new fAclGroup("traders");
        traders.add(new fSubject("alice", "host1"));
        fDefaultSecureObject channel = new fDefaultSecureObject(false, false);
        channel.add(new fAclEntry(traders, 1));
        assertTrue(allowed(channel, "alice", "host1", 1));

        // Deregistering the group also takes its entry out of every ACL that holds it, as the find
        // by the group's name below shows.
        traders.deregister();

        assertNull(channel.getACL().find("traders"));
        assertFalse(allowed(channel, "alice", "host1", 1));
    }

    @Test
    public void memberRemovedFromGroupIsRefused() throws Exception
    {
        fAclGroup traders = new fAclGroup("traders");
        fSubject alice = new fSubject("alice", "host1");
        traders.add(alice);
        fDefaultSecureObject channel = new fDefaultSecureObject(false, false);
        channel.add(new fAclEntry(traders, 1));

        // Removal from the group is seen by the channel at once, without touching the ACL entry.
        traders.remove(alice);

        assertFalse(allowed(channel, "alice", "host1", 1));
    }
    @Test
    public void removingAMemberLeavesTheWildcardMembersOfItsHostAndUser() throws Exception
    {
        fAclGroup traders = new fAclGroup("traders");
        traders.add(new fSubject("*", "desk7"));
        traders.add(new fSubject("carol", "*"));
        fSubject bob = new fSubject("bob", "desk7");
        fSubject carol = new fSubject("carol", "host3");
        traders.add(bob);
        traders.add(carol);
        fDefaultSecureObject channel = new fDefaultSecureObject(false, false);
        channel.add(new fAclEntry(traders, 1));

        // bob is removed by subject and carol by the string from getName; neither removal may take
        // the wildcard members *@desk7 or carol@* with it.
        traders.remove(bob);
        traders.remove(carol.getName());

        assertTrue(allowed(channel, "dave", "desk7", 1));
        assertTrue(allowed(channel, "carol", "anywhere", 1));
    }

    @Test
    public void aMemberWhoseTimeToLiveHasPassedLeavesTheGroup() throws Exception
    {
        fAclGroup traders = new fAclGroup("traders");
        fSubject alice = new fSubject("alice", "host1");
        traders.add(alice);
        fGroupTTLManager ttl = new fGroupTTLManager(traders);
        // The time given is 60000 ticks before the current tick count, so the member's time to
        // live has already passed when the store is maintained.
        ttl.add(alice, com.zalvavio.foundation.base.fTimer.getTicks() - 60000);

        // Expired members leave the group only when maintainStore runs; before this call alice
        // would still be found.
        ttl.maintainStore();

        assertNull(traders.get(alice));
    }

    @Test
    public void aGroupEntryReadFromStoreFollowsTheManagersGroup() throws Exception
    {
        nSecurityGroupManager manager = new nSecurityGroupManager();
        manager.addGroup(new fAclGroup("traders"));
        fDefaultSecureObject stored = new fDefaultSecureObject(false, false);
        // A second, empty group with the manager's name, so what is written is only the entry and
        // the group name, not the manager's instance.
        stored.add(new fAclEntry(new fAclGroup("traders"), 1));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        fEventOutputStream out = new fEventOutputStream(bytes);
        stored.writeExternal(out);
        out.flush();

        fDefaultSecureObject loaded = new fDefaultSecureObject(false, false);
        loaded.readExternal(new fEventInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // Members are added through the manager only after readExternal, so the check below passes
        // only if the loaded entry resolves to the manager's live group and not to a copy made
        // while reading.
        manager.addGroupMembers(new String[] { "traders" }, Collections.singletonList(new fSubject("alice", "host1")));

        assertTrue(allowed(loaded, "alice", "host1", 1));
    }
}
