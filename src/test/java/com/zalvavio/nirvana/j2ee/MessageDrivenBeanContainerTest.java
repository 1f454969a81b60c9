/*
 * Starts a realm in this JVM and plays the EJB container around two message-driven beans. A
 * transaction manager built from dynamic proxies, reached through a JNDI factory installed as the
 * JVM default, counts commits. The queue bean is fed through the pool from
 * NirvanaServerSessionPoolFactory and a connection consumer, and the topic bean is set as a
 * subscriber's listener. System.out is captured so that the beans' printed lines can be counted as
 * proof of delivery. A second test looks up a bound factory through the JBoss JNDI adapter, which
 * works only when the realm got port 9000.
 */
package com.zalvavio.nirvana.j2ee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvavio.nirvana.j2ee.ejb.queueListenerBean;
import com.zalvavio.nirvana.j2ee.ejb.topicSubscriberBean;
import com.zalvavio.nirvana.j2ee.jboss.NirvanaServerSessionPoolFactory;
import com.zalvavio.nirvana.j2ee.jboss.adapter.NirvanaJNDIProviderAdapter;
import com.zalvavio.nirvana.nJMS.QueueConnectionFactoryImpl;
import com.zalvavio.nirvana.nJMS.TopicConnectionFactoryImpl;
import com.zalvavio.nirvana.server.RealmTestSupport;
import com.zalvavio.nirvana.server.Server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.jms.ConnectionConsumer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The message-driven beans on the JMS provider, with this test doing the container's part: it
 * creates each bean as a container does, asks the server-session pool for sessions as the JBoss
 * JMS layer does (through a connection consumer of the provider), and lets the realm deliver.
 */
public class MessageDrivenBeanContainerTest
{
	private static Server sServer;
	private static String sRname;
	/**
	 * Raised by the transaction-manager proxy on each commit and read by the test thread at the
	 * end.
	 */
	static volatile int sCommits;

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> aType, java.util.function.BiFunction<String, Object[], Object> aAnswer)
	{
		// equals compares by identity and hashCode uses the identity hash; every other method goes
		// to aAnswer with its name and arguments.
		return (T) Proxy.newProxyInstance(aType.getClassLoader(), new Class<?>[] {aType}, (p, m, a) ->
			m.getName().equals("equals") ? Boolean.valueOf(p == a[0]) : m.getName().equals("hashCode") ? Integer.valueOf(System.identityHashCode(p))
				: aAnswer.apply(m.getName(), a));
	}

	/**
	 * getStatus reports an active transaction; every other method returns null.
	 */
	static final Transaction TX = proxy(Transaction.class, (m, a) -> m.equals("getStatus") ? Integer.valueOf(Status.STATUS_ACTIVE) : null);

	/**
	 * getTransaction hands out TX and each commit adds one to sCommits; other methods return null.
	 */
	static final TransactionManager TM = proxy(TransactionManager.class, (m, a) ->
	{
		if (m.equals("commit"))
			sCommits++;
		return m.equals("getTransaction") ? TX : null;
	});

	/** The container's naming service, where the server sessions find its transaction manager. */
	public static final class ContainerJndi implements InitialContextFactory
	{
		public Context getInitialContext(Hashtable<?, ?> aEnv)
		{
			// Every lookup returns TM, whatever name is asked for.
			return proxy(Context.class, (m, a) -> m.equals("lookup") ? TM : null);
		}
	}

	@BeforeClass
	public static void startRealm() throws Exception
	{
		File data = new File(Files.createTempDirectory("t3j2ee").toFile(), "server/t3j2ee/data");
		// the JNDI adapter names nsp://localhost:9000, so the realm takes that port when it is free
		int port;
		// Binds 9000 on loopback only to test that it is free; try-with-resources closes the
		// socket so the realm can take it, and a busy port falls back to freePort.
		try (ServerSocket s = new ServerSocket(9000, 50, java.net.InetAddress.getByName("127.0.0.1")))
		{
			port = s.getLocalPort();
		}
		catch (java.io.IOException busy)
		{
			port = RealmTestSupport.freePort();
		}
		// Makes ContainerJndi the default for any InitialContext built without its own factory;
		// stopRealm clears it.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, ContainerJndi.class.getName());
		sServer = RealmTestSupport.startRealm(data, "t3j2ee", port);
		sRname = "nsp://127.0.0.1:" + port;
		Hashtable<String, String> env = new Hashtable<String, String>();
		// The explicit factory here overrides the system property, so the binding goes to the
		// provider's namespace.
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.zalvavio.nirvana.nSpace.NirvanaContextFactory");
		env.put(Context.PROVIDER_URL, sRname);
		Context admin = new javax.naming.InitialContext(env);
		// Binds t3qcf for jndiAdapterGivesTheProvidersNamespace to look up.
		admin.rebind("t3qcf", new QueueConnectionFactoryImpl(sRname));
		admin.close();
	}

	/** JBoss's JMS layer finds the provider's factories through the adapter's context. */
	@Test(timeout = 30000)
	public void jndiAdapterGivesTheProvidersNamespace() throws Exception
	{
		// Skips rather than fails when the realm could not take port 9000.
		org.junit.Assume.assumeTrue("port 9000 was busy", sRname.endsWith(":9000"));
		Context ctx = new NirvanaJNDIProviderAdapter().getInitialContext();
		try
		{
			Object factory = ctx.lookup("t3qcf");
			assertTrue(String.valueOf(factory), factory instanceof javax.jms.QueueConnectionFactory);
			((javax.jms.QueueConnectionFactory) factory).createQueueConnection().close();
		}
		finally
		{
			ctx.close();
		}
	}

	@AfterClass
	public static void stopRealm()
	{
		System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		if (sServer != null)
			sServer.stopServer();
	}

	private static int count(ByteArrayOutputStream aOut, String aText)
	{
		// aText is a regular expression; with limit -1 a match at the end still counts, e.g. "a X
		// b X" split on "X" gives three pieces, so 2.
		return aOut.toString().split(aText, -1).length - 1;
	}

	private static void waitFor(ByteArrayOutputStream aOut, String aText, int aCount) throws InterruptedException
	{
		// Polls for up to 10 s and returns without failing; the assertions afterwards catch any
		// shortfall.
		long end = System.currentTimeMillis() + 10000;
		while (count(aOut, aText) < aCount && System.currentTimeMillis() < end)
			Thread.sleep(50);
	}

	@Test(timeout = 30000)
	public void containerDeliversQueueAndTopicMessagesToTheBeans() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Autoflush so each printed line reaches bos at once.
		System.setOut(new PrintStream(bos, true));
		try
		{
			// queue bean: created, then fed through the JBoss session pool
			queueListenerBean queueBean = new queueListenerBean();
			queueBean.setMessageDrivenContext(null);
			queueBean.ejbCreate();
			QueueConnection qc = new QueueConnectionFactoryImpl(sRname).createQueueConnection();
			QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			Queue queue = qs.createQueue("t3mdbqueue");
			ServerSessionPool pool = new NirvanaServerSessionPoolFactory().getServerSessionPool(queue, qc, 1, 2, 60000L, false,
				Session.AUTO_ACKNOWLEDGE, false, queueBean);
			// The consumer takes messages from the queue and hands them to sessions from the pool,
			// which passes them to queueBean.
			ConnectionConsumer consumer = qc.createConnectionConsumer(queue, null, pool, 1);
			// Delivery starts only once the connection is started.
			qc.start();
			for (int i = 0; i < 3; i++)
				qs.createSender(queue).send(qs.createTextMessage("order " + i));
			waitFor(bos, "MDB queueListenerBean got message", 3);
			consumer.close();
			queueBean.ejbRemove();
			qc.close();

			// topic bean: created, then given what a subscriber receives
			topicSubscriberBean topicBean = new topicSubscriberBean();
			topicBean.setMessageDrivenContext(null);
			topicBean.ejbCreate();
			TopicConnection tc = new TopicConnectionFactoryImpl(sRname).createTopicConnection();
			TopicSession ts = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			Topic topic = ts.createTopic("t3mdbtopic");
			// The topic bean is the subscriber's listener directly, with no pool.
			ts.createSubscriber(topic).setMessageListener(topicBean);
			tc.start();
			ts.createPublisher(topic).publish(ts.createTextMessage("price"));
			waitFor(bos, "MDB topicSubscriberBean got message", 1);
			topicBean.ejbRemove();
			tc.close();
		}
		finally
		{
			// Restored in finally so a failure does not leave System.out captured.
			System.setOut(out);
		}
		String said = bos.toString();
		assertTrue(said, said.contains("Creating Message Driven Bean queueListenerBean"));
		// Exactly three lines, one per order sent.
		assertEquals(said, 3, count(bos, "MDB queueListenerBean got message"));
		// each message ran inside a transaction of the container's manager, committed after it
		assertEquals(3, sCommits);
		assertTrue(said, said.contains("Creating Message Driven Bean topicSubscriberBean"));
		assertEquals(said, 1, count(bos, "MDB topicSubscriberBean got message"));
	}
}
