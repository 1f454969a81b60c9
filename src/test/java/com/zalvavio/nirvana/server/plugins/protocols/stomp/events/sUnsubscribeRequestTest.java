/*
 * Checks that UNSUBSCRIBE with id "3", which the factory does not hold for "/q", returns an nPing.
 * The ids "1" and "2" already registered for that destination must stay untouched.
 */
package com.zalvavio.nirvana.server.plugins.protocols.stomp.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPing;
import com.zalvavio.nirvana.server.plugins.protocols.stomp.StompEventFactory;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * UNSUBSCRIBE with an id not held for a destination that other subscription ids still use.
 */
public class sUnsubscribeRequestTest
{
    @Test
    public void unknownIdLeavesTheOtherSubscriptionsInPlace() throws IOException
    {
        StompEventFactory factory = new StompEventFactory(null);
        // The test keeps its own reference to the vector it stores, so the final check inspects
        // exactly that object.
        Vector<String> ids = new Vector<String>(Arrays.asList("1", "2"));
        factory.getSubscriptions().put("/q", ids);
        sEventRequest unsubscribe = StompEventFactory.readFrame(new DataInputStream(new ByteArrayInputStream(
                "UNSUBSCRIBE\ndestination:/q\nid:3\n\n\0".getBytes(StandardCharsets.UTF_8))));
        nEvent event = unsubscribe.process(null, factory);
        assertTrue(String.valueOf(event), event instanceof nPing);
        // Both ids remain, in their original order.
        assertEquals(Arrays.asList("1", "2"), ids);
    }
}
