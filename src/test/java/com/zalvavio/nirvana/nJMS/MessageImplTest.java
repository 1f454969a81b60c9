package com.zalvavio.nirvana.nJMS;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Message properties set through the generic object setter.
 */
public class MessageImplTest
{
	@Test
	public void groupIdSetAsAnObjectIsKept() throws Exception
	{
		TextMessageImpl m = new TextMessageImpl();
		m.setObjectProperty("JMSXGroupID", "orders-1");
		assertEquals("orders-1", m.getStringProperty("JMSXGroupID"));
	}
}
