/*
 * Checks which lookup mTopicLookupFactory returns: mPlusTopicLookup for filters holding "+", and
 * mHashTopicLookup or mSingleTopicLookup otherwise. It also checks the regex built from a "+"
 * filter. Each "+" spans one level and may be empty, a trailing "#" also matches the parent level,
 * and other characters are matched literally. String.matches requires the whole topic name to
 * match.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.lookup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * MQTT topic filters with "+" and "#" against topic names, through the lookup the factory picks.
 */
public class mTopicLookupFactoryTest
{
    /**
     * Fails unless the factory picked the "+" lookup. The regex is then built from the topic that
     * lookup holds.
     */
    private static String regexFor(String aFilter)
    {
        mTopicLookup lookup = new mTopicLookupFactory(null).getLookup(aFilter);
        assertTrue(lookup instanceof mPlusTopicLookup);
        return ((mPlusTopicLookup) lookup).regexBuilder(lookup.getTopic());
    }

    @Test
    public void plusMatchesExactlyOneLevel()
    {
        // The filter "/a/+/c" matches "a/b/c", so its leading "/" does not show up in the names it
        // matches.
        String regex = regexFor("/a/+/c");
        assertTrue("a/b/c".matches(regex));
        // An empty level between two slashes still fills a "+".
        assertTrue("a//c".matches(regex));
        assertFalse("a/b/x/c".matches(regex));
        // "cd" fails where "c" is expected, so the last literal level must match whole.
        assertFalse("a/b/cd".matches(regex));
        assertFalse("a/a/b".matches(regexFor("a/+")));
        assertTrue("x/y".matches(regexFor("+/+")));
        assertFalse("x".matches(regexFor("+/+")));
    }

    @Test
    public void trailingHashAfterPlusMatchesAnyDepthAndTheParent()
    {
        String regex = regexFor("a/+/#");
        // "a/b" has no level for "#", yet it matches: a trailing "#" also covers its parent.
        assertTrue("a/b".matches(regex));
        assertTrue("a/b/c/d".matches(regex));
        assertFalse("x/b/c".matches(regex));
    }

    @Test
    public void filtersWithoutPlusUseTheOtherLookups()
    {
        assertTrue(new mTopicLookupFactory(null).getLookup("a/#") instanceof mHashTopicLookup);
        assertTrue(new mTopicLookupFactory(null).getLookup("a/b") instanceof mSingleTopicLookup);
    }

    @Test
    public void literalLevelsAreNotRegex()
    {
        // "." in a filter level is a literal dot, not the regex any-character.
        assertFalse("aXb/c".matches(regexFor("a.b/+")));
        assertTrue("a.b/c".matches(regexFor("a.b/+")));
    }
}
