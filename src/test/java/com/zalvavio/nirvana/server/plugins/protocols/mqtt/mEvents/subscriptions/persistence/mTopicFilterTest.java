package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.persistence;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A stored "topic:QoS" entry whose topic holds a colon.
 */
public class mTopicFilterTest
{
    @Test
    public void topicWithColonKeepsItsWholeName()
    {
        mTopicFilter filter = new mTopicFilter("a:b/c:1");
        assertEquals("a:b/c", filter.getTopic());
        assertEquals(1, filter.getQoS());
    }
}
