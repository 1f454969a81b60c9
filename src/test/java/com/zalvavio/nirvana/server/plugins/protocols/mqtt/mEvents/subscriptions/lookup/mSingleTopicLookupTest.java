package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.lookup;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A literal topic under an excluded prefix, given as the factory hands it on: without its leading "/".
 */
public class mSingleTopicLookupTest
{
    @Test
    public void excludedTopicFindsNoStore() throws Exception
    {
        mTopicLookup lookup = new mTopicLookupFactory(null).getLookup("/com/softwareag/um/mqtt/session_status");
        assertEquals(0, lookup.findStores().length);
    }
}
