package com.zalvavio.nirvana.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Store settings of a channel copied onto another one, as the admin tool does when it copies a
 * channel.
 */
public class nStorePropertiesTest
{
    @Test
    public void copyTakesTheEventsPerSpindle()
    {
        nStoreProperties source = new nChannelAttributes().getProperties();
        source.setMultiFileEventsPerSpindle(5000);
        nStoreProperties target = new nChannelAttributes().getProperties();
        target.copy(source);
        assertEquals(5000, target.getMultiFileEventsPerSpindle());
    }
}
