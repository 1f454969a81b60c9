/*
 * Checks what nChannelAttributes keeps from its four-argument constructor: for the channel built
 * with last argument 5, the 5000 and 100 passed read back as TTL 0 and capacity 0, and one built
 * with 2 and no metadata reports auto maintain off.
 */
package com.zalvavio.nirvana.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Channel attributes as a client builds them to create a channel.
 */
public class nChannelAttributesTest
{
    @Test
    public void simpleChannelHoldsNoTTLOrCapacity() throws Exception
    {
        nChannelAttributes attrs = new nChannelAttributes("simple", 100, 5000L, 5);
        assertEquals(0L, attrs.getTTL());
        assertEquals(0, attrs.getMaxEvents());
    }

    @Test
    public void persistentChannelWithoutMetaDataIsNotAutoMaintained() throws Exception
    {
        assertFalse(new nChannelAttributes("persistent", 0, 0L, 2).isAutoMaintain());
    }
}
