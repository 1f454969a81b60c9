/*
 * Tests property conversions and name rules on a text message, then the mapping between a JMS
 * message and the client event. In that mapping, send has a producer convert a message into an
 * nConsumeEvent, and receive has a queue consumer turn the event back into a message. Both helpers
 * are package-level so the other message tests can reuse them, and both use a session whose
 * connection is never started. The selector test matches a sent event as the realm does, against
 * its properties with the header behind them.
 */
package com.zalvavio.nirvana.nJMS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.nirvana.client.nConsumeEvent;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.Queue;
import javax.jms.TextMessage;

import org.junit.Test;

/**
 * Message properties and headers: the conversions JMS allows and refuses, and the mapping of a
 * message to the client API's event and back, which is what travels through the realm.
 */
public class MessageMappingTest
{
	/** A session of a connection that was never started: enough to convert messages. */
	static SessionImpl session()
	{
		return new SessionImpl(new ConnectionImpl(null, null));
	}

	/** The event a producer sends for the message. */
	static nConsumeEvent send(MessageImpl aMessage, SessionImpl aSession) throws JMSException
	{
		aMessage.setSession(aSession);
		// The message gets a session and a producer before convert is called on it.
		aMessage.setProducer(new MessageProducerImpl(aSession));
		return aMessage.convert();
	}

	/** The message a queue consumer makes of the event. */
	static MessageImpl receive(nConsumeEvent anEvent, SessionImpl aSession) throws JMSException
	{
		MessageConsumerImpl consumer = new QueueReceiverImpl(aSession);
		// These fields are set directly because the consumer is never attached to a destination;
		// myDest is what the received message reports as its JMSDestination, which is why the trip
		// test expects "orders".
		consumer.isQueueBased = true;
		consumer.myDest = new QueueImpl("orders");
		return consumer.convertEvent(anEvent);
	}

	@Test
	public void propertyConversionsAllowedByJMS() throws Exception
	{
		TextMessageImpl m = new TextMessageImpl();
		m.setIntProperty("count", 5);
		m.setStringProperty("text", "12");
		m.setFloatProperty("ratio", 1.5f);
		m.setByteProperty("small", (byte) 3);

		// An int property reads as its decimal text, widens to long, and comes back from
		// getObjectProperty as an Integer.
		assertEquals("5", m.getStringProperty("count"));
		assertEquals(5L, m.getLongProperty("count"));
		assertEquals(Integer.valueOf(5), m.getObjectProperty("count"));
		// The string "12" is parsed to the int 12; a missing property read as a string gives null
		// rather than an error.
		assertEquals(12, m.getIntProperty("text"));
		assertEquals(1.5d, m.getDoubleProperty("ratio"), 0d);
		assertEquals((short) 3, m.getShortProperty("small"));
		assertNull(m.getStringProperty("missing"));
		assertTrue(m.propertyExists("count"));
		// JMSMessageID is a header field, not a property, so propertyExists reports false for it.
		assertFalse(m.propertyExists("JMSMessageID"));
	}

	@Test
	public void propertyConversionsRefusedByJMS() throws Exception
	{
		TextMessageImpl m = new TextMessageImpl();
		m.setIntProperty("count", 5);
		m.setDoubleProperty("price", 2.5d);
		try
		{
			m.getBooleanProperty("count");
			fail("int read as boolean");
		}
		catch (MessageFormatException expected)
		{
		}
		try
		{
			// JMS allows only widening between numeric property types, so int to short and double
			// to float are both refused.
			m.getShortProperty("count");
			fail("int read as short");
		}
		catch (MessageFormatException expected)
		{
		}
		try
		{
			m.getFloatProperty("price");
			fail("double read as float");
		}
		catch (MessageFormatException expected)
		{
		}
		try
		{
			// A missing property read as an int raises NumberFormatException, as parsing a null
			// string does, not MessageFormatException.
			m.getIntProperty("missing");
			fail("missing property read as int");
		}
		catch (NumberFormatException expected)
		{
		}
		try
		{
			m.setObjectProperty("object", new StringBuilder("x"));
			fail("object property of a type JMS does not allow");
		}
		catch (MessageFormatException expected)
		{
		}
	}

	@Test
	public void invalidPropertyNamesAreRefused() throws Exception
	{
		TextMessageImpl m = new TextMessageImpl();
		// A dot is not an identifier character, AND and NULL are selector keywords, an identifier
		// cannot begin with a digit, and JMSXUserID is a JMSX property the provider sets; the test
		// expects a JMSException for each.
		for (String name : new String[] {"a.b", "AND", "null", "123", "JMSXUserID"})
		{
			try
			{
				m.setStringProperty(name, "v");
				fail("name accepted: " + name);
			}
			catch (JMSException expected)
			{
			}
		}
		try
		{
			// An empty name is refused with IllegalArgumentException instead of a JMSException.
			m.setStringProperty("", "v");
			fail("empty name accepted");
		}
		catch (IllegalArgumentException expected)
		{
		}
		try
		{
			// JMS group sequence numbers start at 1, so 0 is refused.
			m.setIntProperty("JMSXGroupSeq", 0);
			fail("group sequence 0 accepted");
		}
		catch (JMSException expected)
		{
		}
	}

	@Test
	public void messageSurvivesTheTripThroughAnEvent() throws Exception
	{
		SessionImpl session = session();
		TextMessageImpl sent = new TextMessageImpl();
		sent.setText("héllo");
		sent.setJMSType("order");
		sent.setJMSCorrelationID("corr-1");
		sent.setJMSReplyTo(new QueueImpl("replies"));
		sent.setJMSPriority(7);
		sent.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
		sent.setIntProperty("qty", 7);
		sent.setStringProperty("colour", "red");

		nConsumeEvent event = send(sent, session);
		// The NON_PERSISTENT delivery mode carries over into a non-persistent event.
		assertFalse(event.isPersistant());
		Message received = receive(event, session);

		assertTrue(received instanceof TextMessage);
		assertEquals("héllo", ((TextMessage) received).getText());
		assertEquals("order", received.getJMSType());
		assertEquals("corr-1", received.getJMSCorrelationID());
		assertEquals(7, received.getJMSPriority());
		assertEquals(DeliveryMode.NON_PERSISTENT, received.getJMSDeliveryMode());
		assertTrue(received.getJMSReplyTo() instanceof Queue);
		assertEquals("replies", ((Queue) received.getJMSReplyTo()).getQueueName());
		assertEquals("orders", ((Queue) received.getJMSDestination()).getQueueName());
		assertEquals(7, received.getIntProperty("qty"));
		assertEquals("red", received.getStringProperty("colour"));
		// The first delivery of a message counts as delivery 1.
		assertEquals(1, received.getIntProperty("JMSXDeliveryCount"));

		// A received message is read-only until its properties and body are cleared.
		try
		{
			received.setIntProperty("qty", 8);
			fail("received properties are writable");
		}
		catch (MessageNotWriteableException expected)
		{
		}
		try
		{
			((TextMessage) received).setText("changed");
			fail("received body is writable");
		}
		catch (MessageNotWriteableException expected)
		{
		}
		// Clearing the properties makes them writable again and removes the old ones; clearBody
		// does the same for the text.
		received.clearProperties();
		assertFalse(received.propertyExists("qty"));
		received.setIntProperty("qty", 8);
		received.clearBody();
		((TextMessage) received).setText("changed");
		assertEquals("changed", ((TextMessage) received).getText());
	}

	@Test
	public void selectorMatchesTheSentEvent() throws Exception
	{
		SessionImpl session = session();
		// qty 7 lies in 5..10 and "red" matches 'r%', so the first message matches; the second
		// differs only in qty 11, which falls outside the range.
		String selector = "JMSType = 'order' AND qty BETWEEN 5 AND 10 AND colour LIKE 'r%'";
		TextMessageImpl m = new TextMessageImpl();
		m.setJMSType("order");
		m.setIntProperty("qty", 7);
		m.setStringProperty("colour", "red");
		assertTrue(matches(selector, send(m, session)));

		TextMessageImpl other = new TextMessageImpl();
		other.setJMSType("order");
		other.setIntProperty("qty", 11);
		other.setStringProperty("colour", "red");
		assertFalse(matches(selector, send(other, session)));
	}

	/** The realm matches a selector against the event's properties, with its header behind them. */
	private static boolean matches(String aSelector, nConsumeEvent anEvent) throws Exception
	{
		// The dictionary is built from the event's properties; JMSType is not set as a property,
		// so the selector finds it through the header installed as the missing-key handler.
		fEventDictionary dict = new nJmsEventProperties(anEvent.getProperties(), false).getLowerDictionary();
		dict.setMissingKeyHandler(anEvent.getHeader());
		return new MessageFilter(aSelector).createFilter().isMatch(dict);
	}
}
