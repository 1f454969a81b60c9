/*
 * Checks that setting an object after reading it replaces what the next read returns. It also
 * checks that a message received from an event and sent again still carries its object, using
 * MessageMappingTest's send and receive helpers.
 */
package com.zalvavio.nirvana.nJMS;

import static org.junit.Assert.assertEquals;

import javax.jms.ObjectMessage;

import org.junit.Test;

/**
 * The body of an object message: set and read again, and sent on after it was received.
 */
public class ObjectMessageImplTest
{
	@Test
	public void objectSetAgainAfterAReadIsTheOneReadNext() throws Exception
	{
		ObjectMessageImpl m = new ObjectMessageImpl();
		m.setObject("first");
		assertEquals("first", m.getObject());
		m.setObject("second");
		assertEquals("second", m.getObject());
	}

	@Test
	public void receivedObjectMessageSentOnKeepsItsObject() throws Exception
	{
		SessionImpl session = MessageMappingTest.session();
		ObjectMessageImpl sent = new ObjectMessageImpl();
		sent.setObject("order 7");
		MessageImpl received = MessageMappingTest.receive(MessageMappingTest.send(sent, session), session);
		// The received message itself is sent again, so its object has to survive a second convert
		// and receive.
		ObjectMessage forwarded = (ObjectMessage) MessageMappingTest.receive(MessageMappingTest.send(received, session), session);
		assertEquals("order 7", forwarded.getObject());
	}
}
