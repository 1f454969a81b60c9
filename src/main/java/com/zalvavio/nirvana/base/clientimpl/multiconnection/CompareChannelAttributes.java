package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.nChannelAttributes;

/**
 * Decides whether the stores two connections report under one name are the same store: the
 * unique ids differ from realm to realm, everything that shapes the store must match.
 */
final class CompareChannelAttributes
{
    private CompareChannelAttributes()
    {
    }

    static boolean areChannelAttributesValid(nChannelAttributes first, nChannelAttributes second)
    {
        if (first == null || second == null)
        {
            return first == second;
        }
        return equal(first.getName(), second.getName())
                && first.getChannelMode() == second.getChannelMode()
                && first.getType() == second.getType()
                && first.getMaxEvents() == second.getMaxEvents()
                && first.getTTL() == second.getTTL()
                && first.isDurable() == second.isDurable()
                && first.isUseJMSEngine() == second.isUseJMSEngine()
                && first.isEventUpdateEngine() == second.isEventUpdateEngine();
    }

    private static boolean equal(String a, String b)
    {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
