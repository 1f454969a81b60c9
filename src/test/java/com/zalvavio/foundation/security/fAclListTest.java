/*
 * Checks how ACL entries and their permission masks decide a subject's rights on a secure object:
 * exact subjects, wildcard users and hosts, the everyone subject, and the admin mask. It also
 * checks that granting or removing a single bit changes only the bits and the object named, and
 * that fAclEntryFactory keeps an entry listed while any ACL still holds it. Checks go through
 * allowed, which builds a subject and asks the secure object with both trailing flags false.
 */
package com.zalvavio.foundation.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * ACL entries and permission masks, checked the way the server checks a subject's rights.
 */
public class fAclListTest
{
    /**
     * Builds a subject from user and host and asks the object; the two false arguments are held
     * fixed for every check here.
     */
    private static boolean allowed(fDefaultSecureObject anObject, String aUser, String aHost, long aPerm)
    {
        return anObject.check(new fSubject(aUser, aHost), aPerm, false, false);
    }

    @Test
    public void maskGrantsOnlyItsBitsAndFullPrivilegesGrantAll() throws Exception
    {
        fDefaultSecureObject channel = new fDefaultSecureObject(false, false);
        channel.add(new fAclEntry(new fSubject("alice", "host1"), 1 | 4));
        channel.add(new fAclEntry(new fSubject("admin", "host1"), fDefaultSecureObject.ACL_ADMIN));

        assertTrue(allowed(channel, "alice", "host1", 4));
        assertTrue(allowed(channel, "alice", "host1", 1 | 4));
        assertFalse(allowed(channel, "alice", "host1", 2));
        // A request is granted only when every bit in it is held; alice holds 5, so asking for 3
        // fails on bit 2.
        assertFalse("all bits asked must be held", allowed(channel, "alice", "host1", 1 | 2));
        assertTrue(allowed(channel, "admin", "host1", 1 | 2 | 1024));
        assertFalse("no entry", allowed(channel, "bob", "host1", 1));
    }

    @Test
    public void wildcardEntriesMatchByUserByHostOrEveryone() throws Exception
    {
        fDefaultSecureObject channel = new fDefaultSecureObject(false, false);
        channel.add(new fAclEntry(new fSubject("alice", "*"), 1));
        channel.add(new fAclEntry(new fSubject("*", "desk7"), 2));

        assertTrue(allowed(channel, "alice", "anyhost", 1));
        assertTrue(allowed(channel, "bob", "desk7", 2));
        // The wildcard user entry matches only its own host, so desk8 gets nothing.
        assertFalse(allowed(channel, "bob", "desk8", 2));
        assertFalse(allowed(channel, "bob", "desk7", 1));

        // The single-string form *@* names every user on every host.
        channel.add(new fAclEntry(new fSubject("*@*"), 4));
        assertTrue(allowed(channel, "anyone", "anywhere", 4));
        // Without strict authentication a subject with its own entry still gets what the everyone
        // entry grants, here bit 4 that alice's own mask lacks.
        assertTrue("alice falls back to the everyone entry", allowed(channel, "alice", "anyhost", 4));
        // With the third argument true only alice's own entry counts, and its mask of 1 does not
        // hold bit 4.
        assertFalse("with strict authentication alice's own entry decides",
                    channel.getACL().checkPerms(new fSubject("alice", "anyhost"), 4, true));
    }

    @Test
    public void removingRightsFromOneObjectLeavesAnotherObjectsEntry() throws Exception
    {
        fSubject admin = new fSubject("admin", "host1");
        fSubject alice = new fSubject("alice", "host1");
        fDefaultSecureObject first = new fDefaultSecureObject(false, false);
        fDefaultSecureObject second = new fDefaultSecureObject(false, false);
        for (fDefaultSecureObject o : new fDefaultSecureObject[] { first, second })
        {
            o.add(new fAclEntry(admin, fDefaultSecureObject.ACL_ADMIN));
            o.add(new fAclEntry(alice, 1 | 2 | 4));
        }

        // admin acts on alice's entry in first only; alice keeps bits 1 and 4 there, and second
        // keeps all of 1 | 2 | 4.
        assertTrue(first.remove(admin, alice, 2));

        assertFalse(allowed(first, "alice", "host1", 2));
        assertTrue(allowed(first, "alice", "host1", 1 | 4));
        assertTrue(allowed(second, "alice", "host1", 1 | 2 | 4));
    }

    @Test
    public void grantingARightKeepsTheRightsAlreadyHeld() throws Exception
    {
        fSubject admin = new fSubject("admin", "host1");
        fDefaultSecureObject channel = new fDefaultSecureObject(false, false);
        channel.add(new fAclEntry(admin, fDefaultSecureObject.ACL_ADMIN));
        channel.add(new fAclEntry(new fSubject("alice", "host1"), 1 | 4));

        // The granted bit is merged into the existing mask, 5 | 2 = 7, not put in its place.
        assertTrue(channel.add(admin, new fSubject("alice", "host1"), 2));

        assertTrue(allowed(channel, "alice", "host1", 1 | 2 | 4));
    }

    @Test
    public void knownEntriesAreCountedUntilTheLastHolderLetsGo() throws Exception
    {
        // A name no other test uses, so the text searched for in the factory's listing can only
        // come from this test.
        fSubject dave = new fSubject("dave-f6", "counted");
        fAclList first = new fAclList();
        fAclList second = new fAclList();
        first.add(dave, 5);
        second.add(dave, 5);

        first.remove(dave);
        assertTrue(fAclEntryFactory.getInstance().toString().contains("dave-f6@counted"));

        second.remove(dave);
        assertFalse(fAclEntryFactory.getInstance().toString().contains("dave-f6@counted"));
    }
}
