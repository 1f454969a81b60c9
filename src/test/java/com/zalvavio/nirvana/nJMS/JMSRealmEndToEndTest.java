/*
 * Runs real JMS traffic against a realm started inside this JVM. startRealm runs once: it starts
 * the realm on a free loopback port under a temporary directory, binds three connection factories
 * and three destinations into the realm's JNDI context, and creates those destinations through a
 * session, since a binding only names one. Every test shares sServer, sRname, sContext and
 * sFactory, and each opens its own connection and closes it in finally. sendAll and checkAll send
 * five message kinds in a fixed order and read them back in that order. stopRealm closes the
 * context and then, even if that fails, stops the server and deletes the directory.
 */
package com.zalvavio.nirvana.nJMS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.nirvana.client.nTransaction;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.j2ee.jboss.adapter.NirvanaJNDIProviderAdapter;
import com.zalvavio.nirvana.nJMSApps.QBytesMessagePublisher;
import com.zalvavio.nirvana.nSpace.nSerializableObjectSample;
import com.zalvavio.nirvana.server.Server;
import com.zalvavio.nirvana.server.RealmTestSupport;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.jms.XASession;
import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts a realm in this JVM on a loopback port and uses it as a JMS client does: the connection
 * factories and destinations are bound in the realm's JNDI context and looked up from there.
 * The two samples that build AWT components run only where a display is present (xvfb-run).
 */
public class JMSRealmEndToEndTest
{
	/**
	 * Milliseconds a receive waits for a message that must arrive; checks for no message use a
	 * shorter 500 ms receive so a null comes quickly.
	 */
	private static final long WAIT = 5000;

	/**
	 * Set once by startRealm and read by every test; the null checks in stopRealm cover a
	 * startRealm that failed partway.
	 */
	private static Server sServer;
	private static File sRoot;
	private static String sRname;
	private static Context sContext;
	private static ConnectionFactory sFactory;

	@BeforeClass
	public static void startRealm() throws Exception
	{
		// The realm's data lives under the temporary root, so deleting sRoot in stopRealm removes
		// the whole store.
		sRoot = Files.createTempDirectory("j2realm").toFile();
		File data = new File(sRoot, "server/j2realm/data");
		int port = RealmTestSupport.freePort();
		sServer = RealmTestSupport.startRealm(data, "j2realm", port);
		// Built from the port the realm listens on; context() reads it, so it must be set before
		// sContext is created.
		sRname = "nsp://127.0.0.1:" + port;
		sContext = context();
		sContext.bind("cf", new ConnectionFactoryImpl(sRname));
		sContext.bind("qcf", new QueueConnectionFactoryImpl(sRname));
		sContext.bind("xacf", new XAConnectionFactoryImpl(sRname));
		sContext.bind("topic", new TopicImpl("j2topic"));
		sContext.bind("queue", new QueueImpl("j2queue"));
		sContext.bind("bytesq", new QueueImpl("j2bytesq"));
		// Tests connect through the factory the context gives back on lookup, not through the
		// instance passed to bind.
		sFactory = (ConnectionFactory) sContext.lookup("cf");
		// binding names a destination only; the administrator creates it, here by auto-creation
		Connection conn = sFactory.createConnection();
		Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// Only the three bound names are created here; the other queues and topics are created by
		// the tests that use them.
		session.createTopic("j2topic");
		session.createQueue("j2queue");
		session.createQueue("j2bytesq");
		conn.close();
	}

	@AfterClass
	public static void stopRealm() throws Exception
	{
		try
		{
			if (sContext != null)
				sContext.close();
		}
		finally
		{
			if (sServer != null)
				sServer.stopServer();
			if (sRoot != null)
				RealmTestSupport.delete(sRoot);
		}
	}

	private static Context context() throws Exception
	{
		Hashtable<String, String> env = new Hashtable<String, String>();
		// Every call returns a new context on the realm at sRname; the caller must close it.
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.zalvavio.nirvana.nSpace.NirvanaContextFactory");
		env.put(Context.PROVIDER_URL, sRname);
		return new InitialContext(env);
	}

	/**
	 * Sends text, bytes, map, object and stream messages in that order through one producer and
	 * returns them in the same order.
	 */
	private static List<Message> sendAll(Session aSession, Destination aDest) throws Exception
	{
		List<Message> out = new ArrayList<Message>();
		out.add(aSession.createTextMessage("hello"));
		BytesMessage bytes = aSession.createBytesMessage();
		bytes.writeBytes(new byte[] {1, 2, 3});
		out.add(bytes);
		MapMessage map = aSession.createMapMessage();
		map.setInt("n", 7);
		map.setString("s", "seven");
		out.add(map);
		// The list is a serializable ArrayList copy; checkAll compares it with a singleton list,
		// which List.equals allows since both hold the one element "obj".
		out.add(aSession.createObjectMessage(new ArrayList<String>(Collections.singletonList("obj"))));
		StreamMessage stream = aSession.createStreamMessage();
		stream.writeLong(42L);
		stream.writeString("str");
		out.add(stream);
		MessageProducer producer = aSession.createProducer(aDest);
		for (Message m : out)
			producer.send(m);
		return out;
	}

	/**
	 * Each receive waits up to WAIT, and the casts expect the sending order; a missing message
	 * comes back null and fails with a NullPointerException on first use.
	 */
	private static void checkAll(MessageConsumer aConsumer) throws Exception
	{
		assertEquals("hello", ((TextMessage) aConsumer.receive(WAIT)).getText());
		BytesMessage bytes = (BytesMessage) aConsumer.receive(WAIT);
		byte[] b = new byte[3];
		// readBytes fills at most b.length bytes and returns how many it read, so 3 means all
		// three bytes came back.
		assertEquals(3, bytes.readBytes(b));
		assertArrayEquals(new byte[] {1, 2, 3}, b);
		MapMessage map = (MapMessage) aConsumer.receive(WAIT);
		assertEquals(7, map.getInt("n"));
		assertEquals("seven", map.getString("s"));
		assertEquals(Collections.singletonList("obj"), ((ObjectMessage) aConsumer.receive(WAIT)).getObject());
		StreamMessage stream = (StreamMessage) aConsumer.receive(WAIT);
		assertEquals(42L, stream.readLong());
		assertEquals("str", stream.readString());
	}

	@Test(timeout = 30000)
	public void jndiLookupsGiveBoundObjects() throws Exception
	{
		// A context of its own rather than sContext, closed in finally.
		Context ctx = context();
		try
		{
			assertTrue(ctx.lookup("cf") instanceof ConnectionFactory);
			assertTrue(ctx.lookup("xacf") instanceof XAConnectionFactory);
			assertEquals("j2topic", ((Topic) ctx.lookup("topic")).getTopicName());
			assertEquals("j2queue", ((Queue) ctx.lookup("queue")).getQueueName());
		}
		finally
		{
			ctx.close();
		}
	}

	/**
	 * A string bound in the realm's JNDI context is listed with its binding holding the string.
	 */
	@Test(timeout = 30000)
	public void listedBindingOfAStringHoldsTheString() throws Exception
	{
		// The binding is made on the shared context and stays there for the rest of the class.
		sContext.bind("greeting", "hello");
		NamingEnumeration<Binding> all = sContext.listBindings("");
		Object found = null;
		// Every binding at the root is scanned; found stays null if "greeting" is missing, which
		// fails the comparison with "hello".
		while (all.hasMore())
		{
			Binding b = all.next();
			if (b.getName().equals("greeting"))
				found = b.getObject();
		}
		assertEquals("hello", found);
	}

	/**
	 * An object the realm's JNDI context can neither reference nor serialize is refused.
	 */
	@Test(timeout = 30000)
	public void objectThatCannotBeStoredIsNotBound() throws Exception
	{
		try
		{
			// fail is reached only if bind returns normally; the expected outcome is the
			// NamingException caught below.
			sContext.bind("thing", new Object());
			fail("a plain Object can be neither referenced nor serialized");
		}
		catch (NamingException expected)
		{
		}
	}

	/**
	 * The adapter JBoss asks for the provider's naming context gives the context of its configured
	 * provider URL.
	 */
	@Test(timeout = 60000)
	public void contextComesFromTheConfiguredProviderUrl() throws Exception
	{
		// the realm's administrator binds the name, as in a deployment
		Context admin = context();
		// admin is closed before the adapter opens its context, so the value has to come back
		// through a second context on the realm.
		admin.bind("t30name", "t30value");
		admin.close();
		// The adapter is given only the realm URL.
		NirvanaJNDIProviderAdapter adapter = new NirvanaJNDIProviderAdapter();
		adapter.setProviderUrl(sRname);
		Context ctx = adapter.getInitialContext();
		try
		{
			assertEquals("t30value", ctx.lookup("t30name"));
		}
		finally
		{
			ctx.close();
		}
	}

	@Test(timeout = 30000)
	public void allMessageTypesOnTopic() throws Exception
	{
		Connection conn = sFactory.createConnection();
		try
		{
			conn.start();
			Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Topic topic = (Topic) sContext.lookup("topic");
			// The consumer exists before sendAll, because a non-durable topic subscriber gets only
			// messages published after it is created.
			MessageConsumer consumer = session.createConsumer(topic);
			sendAll(session, topic);
			checkAll(consumer);
		}
		finally
		{
			conn.close();
		}
	}

	@Test(timeout = 30000)
	public void allMessageTypesOnQueue() throws Exception
	{
		Connection conn = sFactory.createConnection();
		try
		{
			conn.start();
			Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// A queue keeps messages for a later consumer, so here the consumer is created after
			// the send.
			Queue queue = session.createQueue("j2types");
			sendAll(session, queue);
			checkAll(session.createConsumer(queue));
		}
		finally
		{
			conn.close();
		}
	}

	@Test(timeout = 30000)
	public void durableSubscriberGetsWhatWasSentWhileAway() throws Exception
	{
		Connection conn = sFactory.createConnection();
		try
		{
			// The client ID is set before the connection is used for anything else, as JMS
			// requires for durable subscriptions.
			conn.setClientID("j2client");
			conn.start();
			Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Topic topic = session.createTopic("j2durable");
			// The subscription is created and closed at once, so the message below is sent while
			// no subscriber is active.
			session.createDurableSubscriber(topic, "j2sub").close();
			session.createProducer(topic).send(session.createTextMessage("while away"));
			TopicSubscriber sub = session.createDurableSubscriber(topic, "j2sub");
			assertEquals("while away", ((TextMessage) sub.receive(WAIT)).getText());
			sub.close();
			// The subscriber is closed first, since JMS refuses to unsubscribe a durable
			// subscription that is still in use.
			session.unsubscribe("j2sub");
		}
		finally
		{
			conn.close();
		}
	}

	@Test(timeout = 30000)
	public void selectorPassesOnlyMatchingMessages() throws Exception
	{
		Connection conn = sFactory.createConnection();
		try
		{
			conn.start();
			Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Queue queue = session.createQueue("j2selector");
			MessageConsumer consumer = session.createConsumer(queue, "colour = 'red' AND size > 1");
			MessageProducer producer = session.createProducer(queue);
			// i from 0 to 3: even i is red, odd i is blue, and size is i; m2 is the one red
			// message with size above 1.
			for (int i = 0; i < 4; i++)
			{
				TextMessage m = session.createTextMessage("m" + i);
				m.setStringProperty("colour", i % 2 == 0 ? "red" : "blue");
				m.setIntProperty("size", i);
				producer.send(m);
			}
			// m0 is red but too small, m1 and m3 are blue: only m2 matches
			assertEquals("m2", ((TextMessage) consumer.receive(WAIT)).getText());
			// A null within 500 ms shows no other message passed the selector.
			assertNull(consumer.receive(500));
		}
		finally
		{
			conn.close();
		}
	}

	@Test(timeout = 30000)
	public void listenerMaySendFromOnMessage() throws Exception
	{
		Connection conn = sFactory.createConnection();
		try
		{
			// The listener uses its own session, and the producer made on it is used only inside
			// onMessage, on that session's delivery thread.
			final Session listening = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			final Queue replies = listening.createQueue("j2replies");
			final MessageProducer replier = listening.createProducer(replies);
			Topic topic = listening.createTopic("j2listened");
			listening.createConsumer(topic).setMessageListener(new javax.jms.MessageListener()
			{
				public void onMessage(Message aMessage)
				{
					try
					{
						replier.send(listening.createTextMessage("re:" + ((TextMessage) aMessage).getText()));
					}
					catch (Exception e)
					{
						// onMessage cannot throw a checked exception, so a failed send is wrapped.
						throw new RuntimeException(e);
					}
				}
			});
			// The connection starts only after the listener is set, so the first delivery already
			// finds it in place.
			conn.start();
			Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// The reply consumer exists before ping is sent, so the reply cannot be missed.
			MessageConsumer consumer = session.createConsumer(replies);
			session.createProducer(topic).send(session.createTextMessage("ping"));
			assertEquals("re:ping", ((TextMessage) consumer.receive(WAIT)).getText());
		}
		finally
		{
			conn.close();
		}
	}

	/**
	 * The expected exception is thrown by createConsumer; the finally block still closes the
	 * connection.
	 */
	@Test(timeout = 30000, expected = javax.jms.InvalidSelectorException.class)
	public void invalidSelectorIsRefused() throws Exception
	{
		Connection conn = sFactory.createConnection();
		try
		{
			Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			session.createConsumer(session.createQueue("j2badselector"), "colour = = 'red'");
		}
		finally
		{
			conn.close();
		}
	}

	@Test(timeout = 30000)
	public void transactedSessionSendsOnCommitAndRedeliversOnRollback() throws Exception
	{
		Connection conn = sFactory.createConnection();
		try
		{
			conn.start();
			// For a transacted session the acknowledge mode argument plays no part.
			Session tx = conn.createSession(true, Session.SESSION_TRANSACTED);
			Queue queue = tx.createQueue("j2tx");
			MessageConsumer consumer = tx.createConsumer(queue);
			tx.createProducer(queue).send(tx.createTextMessage("tx"));
			// The send is held until commit, so nothing arrives within 500 ms.
			assertNull(consumer.receive(500));
			tx.commit();
			assertEquals("tx", ((TextMessage) consumer.receive(WAIT)).getText());
			// Rolling back returns the received message, which must come again with JMSRedelivered
			// set.
			tx.rollback();
			Message again = consumer.receive(WAIT);
			assertEquals("tx", ((TextMessage) again).getText());
			assertTrue(again.getJMSRedelivered());
			// This commit consumes the redelivered message, so the last receive gets nothing.
			tx.commit();
			assertNull(consumer.receive(500));
		}
		finally
		{
			conn.close();
		}
	}

	/**
	 * A message sent again by a producer with message IDs disabled carries the text and property
	 * it was given after the first send.
	 */
	@Test(timeout = 30000)
	public void messageSentAgainCarriesItsChangedBodyAndProperties() throws Exception
	{
		Connection conn = sFactory.createConnection();
		try
		{
			conn.start();
			Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Queue queue = session.createQueue("j2resend");
			MessageConsumer consumer = session.createConsumer(queue);
			MessageProducer producer = session.createProducer(queue);
			// Message IDs disabled and non-persistent delivery; the same object is sent twice, and
			// the first arrival must still read "one" after the text was changed.
			producer.setDisableMessageID(true);
			producer.setDeliveryMode(javax.jms.DeliveryMode.NON_PERSISTENT);
			TextMessage m = session.createTextMessage("one");
			producer.send(m);
			m.setText("two");
			m.setIntProperty("n", 2);
			producer.send(m);
			assertEquals("one", ((TextMessage) consumer.receive(WAIT)).getText());
			TextMessage again = (TextMessage) consumer.receive(WAIT);
			assertEquals("two", again.getText());
			assertEquals(2, again.getIntProperty("n"));
		}
		finally
		{
			conn.close();
		}
	}

	/**
	 * A commit of sends to two queues fails when one queue's commit gets an unexpected response
	 * other than a full channel (as a clustered realm gives while its store recovers).
	 */
	@Test(timeout = 30000)
	public void commitFailsWhenOneOfTwoQueuesAnswersUnexpectedly() throws Exception
	{
		Connection conn = sFactory.createConnection();
		try
		{
			Session tx = conn.createSession(true, Session.SESSION_TRANSACTED);
			// A producer without a destination, so each send names its queue.
			MessageProducer producer = tx.createProducer(null);
			QueueImpl recovering = (QueueImpl) tx.createQueue("j2txb");
			producer.send(tx.createQueue("j2txa"), tx.createTextMessage("a"));
			producer.send(recovering, tx.createTextMessage("b"));
			// The producer's private helpers map is keyed by the destination's attributes id; the
			// send to j2txb above is what gave that queue a helper to find here.
			ChannelHelper helper = (ChannelHelper) ((Long2ObjectOpenAddressingHashMap<?>) field(MessageProducerImpl.class, producer, "helpers")).get(recovering.getAttributesId());
			java.lang.reflect.Field current = ChannelHelper.class.getDeclaredField("currentTx");
			current.setAccessible(true);
			// Swaps in a transaction on the same attributes whose commit throws an unexpected
			// response other than a full channel, and which never reports itself committed.
			current.set(helper, new nTransaction(helper.getCurrentTx().getAttributes())
			{
				public void commit() throws nUnexpectedResponseException
				{
					throw new nUnexpectedResponseException("Problem : Store has not recovered, operation not permitted");
				}

				public boolean isCommitted(boolean aSendServer)
				{
					return false;
				}
			});
			try
			{
				// The commit must end in a JMSException; fail runs only if it returns normally.
				tx.commit();
				fail("the commit of j2txb did not go through");
			}
			catch (javax.jms.JMSException expected)
			{
			}
		}
		finally
		{
			conn.close();
		}
	}

	@Test(timeout = 30000)
	public void clientAcknowledgeRedeliversUnacknowledgedOnRecover() throws Exception
	{
		Connection conn = sFactory.createConnection();
		try
		{
			conn.start();
			// With client acknowledge, recover before acknowledge redelivers the message with the
			// redelivered flag; after acknowledge, a second recover has nothing to give back.
			Session session = conn.createSession(false, Session.CLIENT_ACKNOWLEDGE);
			Queue queue = session.createQueue("j2ack");
			MessageConsumer consumer = session.createConsumer(queue);
			session.createProducer(queue).send(session.createTextMessage("ack"));
			assertEquals("ack", ((TextMessage) consumer.receive(WAIT)).getText());
			session.recover();
			Message again = consumer.receive(WAIT);
			assertTrue(again.getJMSRedelivered());
			again.acknowledge();
			session.recover();
			assertNull(consumer.receive(500));
		}
		finally
		{
			conn.close();
		}
	}

	@Test(timeout = 30000)
	public void queueBrowserSeesWithoutConsuming() throws Exception
	{
		Connection conn = sFactory.createConnection();
		try
		{
			conn.start();
			Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// The queue comes from JNDI; the list assertion expects j2queue to hold exactly these
			// two messages at this point.
			Queue queue = (Queue) sContext.lookup("queue");
			MessageProducer producer = session.createProducer(queue);
			producer.send(session.createTextMessage("b1"));
			producer.send(session.createTextMessage("b2"));
			QueueBrowser browser = session.createBrowser(queue);
			List<String> seen = new ArrayList<String>();
			for (Enumeration<?> e = browser.getEnumeration(); e.hasMoreElements();)
				seen.add(((TextMessage) e.nextElement()).getText());
			browser.close();
			assertEquals(java.util.Arrays.asList("b1", "b2"), seen);
			// The consumer still gets b1 and b2 in order after browsing, so the browser took
			// nothing off the queue.
			MessageConsumer consumer = session.createConsumer(queue);
			assertEquals("b1", ((TextMessage) consumer.receive(WAIT)).getText());
			assertEquals("b2", ((TextMessage) consumer.receive(WAIT)).getText());
		}
		finally
		{
			conn.close();
		}
	}

	@Test(timeout = 30000)
	public void deletingAGoneTemporaryQueueLeavesAPausedSessionPaused() throws Exception
	{
		// Cast to ConnectionImpl to reach its nSession for pause, resume and isPaused.
		ConnectionImpl conn = (ConnectionImpl) sFactory.createConnection();
		try
		{
			javax.jms.TemporaryQueue temp = conn.createSession(false, Session.AUTO_ACKNOWLEDGE).createTemporaryQueue();
			temp.delete();
			conn.getNSession().pause(false);
			// The second delete runs while the session is paused, and it must leave the session
			// paused.
			temp.delete(); // the queue is already gone; delete ignores that
			assertTrue(conn.getNSession().isPaused());
		}
		finally
		{
			// Resumed before close so the connection is not closed while paused.
			conn.getNSession().resume();
			conn.close();
		}
	}

	@Test(timeout = 30000)
	public void xaSessionSendsOnCommit() throws Exception
	{
		XAConnectionFactory xaf = (XAConnectionFactory) sContext.lookup("xacf");
		XAConnection xaConn = xaf.createXAConnection();
		// A plain connection reads the queue from outside the XA transaction.
		Connection conn = sFactory.createConnection();
		try
		{
			xaConn.start();
			conn.start();
			XASession xa = xaConn.createXASession();
			XAResource res = xa.getXAResource();
			Xid xid = new TestXid(1);
			Queue queue = xa.createQueue("j2xa");
			MessageConsumer consumer = conn.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(queue);
			res.start(xid, XAResource.TMNOFLAGS);
			xa.getSession().createProducer(queue).send(xa.createTextMessage("xa"));
			// Between start and end the send belongs to the branch; before prepare and commit
			// nothing reaches the outside consumer.
			res.end(xid, XAResource.TMSUCCESS);
			assertNull(consumer.receive(500));
			assertEquals(XAResource.XA_OK, res.prepare(xid));
			// false asks for two-phase commit, the step after the prepare above.
			res.commit(xid, false);
			assertEquals("xa", ((TextMessage) consumer.receive(WAIT)).getText());
		}
		finally
		{
			conn.close();
			xaConn.close();
		}
	}

	@Test(timeout = 30000)
	public void bytesPublisherProgramFillsTheQueue() throws Exception
	{
		// The system property RNAME is set to this realm before the program runs.
		System.setProperty("RNAME", sRname);
		QBytesMessagePublisher.main(new String[] {"qcf", "bytesq", "3", "false"});
		Connection conn = sFactory.createConnection();
		try
		{
			conn.start();
			Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = session.createConsumer(session.createQueue("j2bytesq"));
			for (int i = 0; i < 3; i++)
			{
				BytesMessage m = (BytesMessage) consumer.receive(WAIT);
				// Messages arrive numbered 0, 1, 2 in order, each with a body naming its number.
				assertEquals(i, m.getIntProperty("MessageNumber"));
				// The buffer is sized from the body length, so readBytes fills it whole.
				byte[] b = new byte[(int) m.getBodyLength()];
				m.readBytes(b);
				assertEquals("Message Number(" + i + ")", new String(b));
			}
			assertNull(consumer.receive(500));
		}
		finally
		{
			conn.close();
		}
	}

	@Test(timeout = 30000)
	public void serializableObjectSampleBindsAndLooksUpAButton() throws Exception
	{
		// Skipped where no display is present.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// System.out is captured during the sample's run and restored in finally, even if main
		// throws.
		System.setOut(new PrintStream(out, true));
		try
		{
			nSerializableObjectSample.main(new String[] {sRname, "j2button", "Press"});
		}
		finally
		{
			System.setOut(old);
		}
		assertTrue(out.toString(), out.toString().contains("Button label is : Press"));
	}

	@Test(timeout = 30000)
	public void queueBrowserWindowListsTheQueue() throws Exception
	{
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		Connection conn = sFactory.createConnection();
		java.awt.Frame frame = null;
		try
		{
			Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			session.createProducer(session.createQueue("j2window")).send(session.createTextMessage("w"));
			// The frame class is loaded by name and its private fields and handlers reached
			// through reflection.
			Class<?> c = Class.forName("com.zalvavio.nirvana.nJMSApps.QueueBrowserFrame");
			frame = (java.awt.Frame) c.getConstructor().newInstance();
			((javax.swing.JTextField) field(c, frame, "rname")).setText(sRname);
			((javax.swing.JTextField) field(c, frame, "qname")).setText("j2window");
			// Both handlers take a MouseEvent and are called with null.
			invoke(c, frame, "conBtn_mouseClicked");
			invoke(c, frame, "browseBtn_mouseClicked");
			// One item for the one message sent to j2window.
			assertEquals(1, ((java.awt.List) field(c, frame, "eventList")).getItemCount());
		}
		finally
		{
			// frame stays null if construction failed, so only a built frame is disposed.
			if (frame != null)
				frame.dispose();
			conn.close();
		}
	}

	/**
	 * Reads a field declared on aClass itself, with access checks turned off.
	 */
	private static Object field(Class<?> aClass, Object anObject, String aName) throws Exception
	{
		java.lang.reflect.Field f = aClass.getDeclaredField(aName);
		f.setAccessible(true);
		return f.get(anObject);
	}

	/**
	 * Calls a method declared on aClass that takes one MouseEvent, passing null.
	 */
	private static void invoke(Class<?> aClass, Object anObject, String aName) throws Exception
	{
		java.lang.reflect.Method m = aClass.getDeclaredMethod(aName, java.awt.event.MouseEvent.class);
		m.setAccessible(true);
		m.invoke(anObject, (Object) null);
	}

	/**
	 * Gives format 1 and returns the same one-byte array as both the global transaction id and the
	 * branch qualifier.
	 */
	private static class TestXid implements Xid
	{
		private final byte[] myId;

		TestXid(int anId)
		{
			// Only the low 8 bits of anId are kept: 1 gives {1}, and 257 would also give {1}.
			myId = new byte[] {(byte) anId};
		}

		public int getFormatId()
		{
			return 1;
		}

		public byte[] getGlobalTransactionId()
		{
			return myId;
		}

		public byte[] getBranchQualifier()
		{
			return myId;
		}
	}
}
