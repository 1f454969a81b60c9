/*
 * Filters published events by durable subscription name, so an event passes unless its header
 * carries subscription names and none of them matches this rule's name. isMatch applies the check
 * only when cDurableConfig.durableNameFiltering is set, and appendTo adds the rule to a filter
 * under the same flag. filterDurableName turns the lowercased name into bytes, and matchByteArray
 * compares those bytes with each header name.
 */
package com.zalvavio.nirvana.server.store.durable;

import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.filters.fRule;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.events.nBasePublishEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.server.config.cDurableConfig;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * The Class DurableSubscriberFilterRule.
 */
public class DurableSubscriberFilterRule implements fRule{
    /**
     * May be null; compareTo treats two null names as equal.
     */
    private String durableName;

    /**
     * Instantiates a new durable subscriber filter rule.
     *
     * @param durableName the durable name
     */
    public DurableSubscriberFilterRule(String durableName)
    {
        this.durableName = durableName;
    }

    /**
     * @see com.zalvavio.foundation.filters.fRule#compareTo(com.zalvavio.foundation.filters.fRule)
     */
    public boolean compareTo(fRule aRule) {
        // A rule of any other type never compares equal; two rules of this type are equal when
        // both names are null or both names are equal strings.
        if ( aRule instanceof DurableSubscriberFilterRule )
        {
            DurableSubscriberFilterRule castRule = (DurableSubscriberFilterRule)aRule;
            if ( durableName == null && castRule.durableName == null ) return true;
            else
                if ( durableName != null && durableName.equals(castRule.durableName)) return true;
        }
        return false;
    }

    /**
     * @see com.zalvavio.foundation.filters.fRule#toString(int)
     */
    public String toString(int level) {
        return "Subscription '"+durableName;
    }

    /**
     * @see com.zalvavio.foundation.filters.fRule#isMatch(java.lang.Object)
     */
    public boolean isMatch(Object anEvent) {
        // With filtering off, or for any event that is not an nPublished, every event passes.
        if ( cDurableConfig.durableNameFiltering && anEvent instanceof nPublished ) return filterDurableName((nPublished)anEvent, durableName);  
        return true;
    }

    /**
     * Filter durable name.
     *
     * @param aEvent the a event
     * @param durableFilter the durable filter
     * @return true, if successful
     */
    public static boolean filterDurableName(nBasePublishEvent aEvent, String durableFilter)
    {
        nHeader header = aEvent.getHeader();
        // An event whose header has no subscription name passes every filter.
        if ( header.getSubName() != null )
        {
            if ( header.isSubNameArray() )
            {
                // The filter name is lowercased, but header names are compared as stored; one
                // matching name in the array is enough.
                byte[] byteName = fStringByteConverter.convert(durableFilter.toLowerCase());
                byte[][] targets = header.getSubNames();
                for ( byte[] target : targets )
                {
                    if ( matchByteArray(target, byteName)) return true;
                }
                return false;
            }
            else
            {
                byte[] byteName = durableFilter.toLowerCase().getBytes(Charset.forName("UTF-8"));
                byte[] target = header.getSubName();
                return matchByteArray(target, byteName);
            }
        }
        return true;
    }

    /**
     * Match byte array.
     *
     * @param byteName the byte name
     * @param target the target
     * @return true, if successful
     */
    private static boolean matchByteArray(byte[] byteName, byte[] target)
    {
        // Callers pass the header name first and the filter second, so a trailing '*' is read from
        // the header name. Header "orders*" against filter "orders-eu": the 6 leading bytes
        // "orders" match, so the result is true; against "ord", length 3 is below 6, so false.
        // Without a trailing '*' both arrays must be equal byte for byte.
        if ( byteName[byteName.length-1] == '*')
        {
            if ( target.length < byteName.length-1 ) return false;
            for ( int i=0;i<byteName.length-1;i++ ) if ( byteName[i] != target[i] ) return false;
            return true;
        }
        else
            return Arrays.equals(byteName, target);
    }

    /**
     * Append to.
     *
     * @param aFilter the a filter
     * @return the f filter
     */
    public fFilter appendTo(fFilter aFilter)
    {
        fFilter filter = aFilter;
        // With filtering off, the given filter is returned unchanged, even when it is null;
        // otherwise a null filter is replaced by a new one before this rule is added.
        if ( cDurableConfig.durableNameFiltering )
        {
            if ( filter == null ) filter = new fFilter();
            filter.addRule(this);
        }
        return filter;
    }
}
