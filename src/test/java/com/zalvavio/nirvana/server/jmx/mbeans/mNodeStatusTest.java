/*
 * Builds the JMX status bean over a channel list holding one attribute set named orders, and reads
 * back its TypeName attribute.
 */
package com.zalvavio.nirvana.server.jmx.mbeans;

import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nChannelList;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * What the JMX view of a channel or queue reports.
 */
public class mNodeStatusTest
{
	private static mNodeStatus view(int aMode) throws Exception
	{
		nChannelAttributes attributes = new nChannelAttributes();
		attributes.setName("orders");
		attributes.setChannelMode(aMode);
		return new mNodeStatus(new nChannelList(attributes));
	}

	@Test
	public void typeNameNamesChannelsAndQueues() throws Exception
	{
		// These assertions show mode 100 reported as a channel and mode 101 as a queue.
		assertEquals("NIRVANA CHANNEL", view(100).getAttribute("TypeName"));
		assertEquals("NIRVANA QUEUE", view(101).getAttribute("TypeName"));
	}
}
