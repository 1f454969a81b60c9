package com.zalvavio.nirvana.nAdmin.events;

import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * Request ids of cluster events.
 */
public class nClusterEventTest
{
    /**
     * 127 is the highest unique realm id a cluster member can be given.
     */
    @Test
    public void realmId127GivesEachRequestItsOwnId()
    {
        nClusterEvent.setUpId("realm1", (byte) 127);
        nClusterEvent first = new nClusterEvent(1, "realm1");
        nClusterEvent second = new nClusterEvent(1, "realm1");
        assertNotEquals(first.getRequestId(), second.getRequestId());
    }
}
