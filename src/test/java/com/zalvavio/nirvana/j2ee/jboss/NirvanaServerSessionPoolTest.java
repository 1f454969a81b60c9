/*
 * Tests drive the server session pool the way a container would, with dynamic proxies playing the
 * JMS connection and sessions, the JNDI context and the transaction manager. Each proxied call
 * other than toString, hashCode and equals is logged as "Type.method" in a shared list, and the
 * tests check that list for run, close, commit and rollback. For the whole class, JNDI is pointed
 * at the nested context factory, so the server sessions reach the proxied transaction manager. A
 * shared transaction status and an optional latch are kept across calls, and the log and latch are
 * reset before each test.
 */
package com.zalvavio.nirvana.j2ee.jboss;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSession;
import javax.jms.Session;
import javax.jms.XASession;
import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server session pool as a container drives it, with the JMS connection, the JNDI context and
 * the transaction manager played by recording stand-ins (no realm, no application server).
 */
public class NirvanaServerSessionPoolTest
{
	/**
	 * Gives the result of a proxied call from the method name and arguments alone.
	 */
	interface Answer
	{
		Object answer(String aMethod, Object[] aArgs) throws Throwable;
	}

	/**
	 * A copy-on-write list, because entries are added from threads other than the test thread
	 * while the test reads them.
	 */
	static final List<String> calls = new CopyOnWriteArrayList<String>();
	/**
	 * Written only by the proxies: begin sets it active and setRollbackOnly marks it for rollback;
	 * getStatus reads it back.
	 */
	static volatile int txStatus = Status.STATUS_NO_TRANSACTION;
	/**
	 * While set, every QueueSession.run blocks on it until it is counted down, which keeps that
	 * session in use; null lets run return at once.
	 */
	static volatile CountDownLatch runGate = null;
	private static String savedFactory;

	/**
	 * The three Object methods are answered here without logging, so proxies can be printed,
	 * hashed and compared without filling the call log.
	 */
	static <T> T proxy(final Class<T> aType, final Answer aAnswer)
	{
		return aType.cast(Proxy.newProxyInstance(NirvanaServerSessionPoolTest.class.getClassLoader(), new Class<?>[] {aType},
			(p, m, a) ->
			{
				switch (m.getName())
				{
					case "toString": return aType.getSimpleName();
					// An identity hash, to agree with the identity test that equals uses.
					case "hashCode": return System.identityHashCode(p);
					case "equals": return p == a[0];
					default:
						calls.add(aType.getSimpleName() + "." + m.getName());
						return aAnswer.answer(m.getName(), a);
				}
			}));
	}

	/**
	 * enlistResource answers true, getStatus answers the shared status, and every other method
	 * answers null.
	 */
	static final Transaction tx = proxy(Transaction.class, (m, a) ->
	{
		if (m.equals("getStatus")) return txStatus;
		if (m.equals("setRollbackOnly")) txStatus = Status.STATUS_MARKED_ROLLBACK;
		return m.equals("enlistResource") ? Boolean.TRUE : null;
	});

	/**
	 * getTransaction always hands back the single tx proxy; commit and rollback are only logged.
	 */
	static final TransactionManager tm = proxy(TransactionManager.class, (m, a) ->
	{
		if (m.equals("begin")) txStatus = Status.STATUS_ACTIVE;
		return m.equals("getTransaction") ? tx : null;
	});

	/** The JNDI provider the server sessions find the transaction manager through. */
	public static final class Jndi implements InitialContextFactory
	{
		public Context getInitialContext(Hashtable<?, ?> aEnv)
		{
			// The lookup answers the transaction manager whatever name is asked for.
			return proxy(Context.class, (m, a) -> m.equals("lookup") ? tm : null);
		}
	}

	/**
	 * Each createQueueSession makes a new session proxy; every other connection call answers null.
	 */
	static final QueueConnection connection = proxy(QueueConnection.class, (m, a) ->
		m.equals("createQueueSession") ? proxy(QueueSession.class, (m2, a2) ->
		{
			// The latch is read once, so a reset to null between the check and the await cannot
			// leave a null to wait on.
			CountDownLatch gate = runGate;
			if (m2.equals("run") && gate != null) gate.await();
			return null;
		}) : null);

	@BeforeClass
	public static void useTestJndi()
	{
		// setProperty returns the earlier value, or null if there was none, for restoreJndi to put
		// back.
		savedFactory = System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
	}

	@AfterClass
	public static void restoreJndi()
	{
		// System.setProperty rejects a null value, so an absent earlier value is cleared instead.
		if (savedFactory == null) System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		else System.setProperty(Context.INITIAL_CONTEXT_FACTORY, savedFactory);
	}

	@Before
	public void reset()
	{
		calls.clear();
		runGate = null;
	}

	private static NirvanaServerSessionPool pool(MessageListener aListener) throws JMSException
	{
		// Cast to the concrete pool so the tests can call clear().
		return (NirvanaServerSessionPool)new NirvanaServerSessionPoolFactory().getServerSessionPool(null, connection,
			1, 1, 60000L, false, Session.AUTO_ACKNOWLEDGE, false, aListener);
	}

	/** A started session runs its messages on the pool's thread and then goes to the next caller. */
	@Test(timeout = 10000)
	public void startedSessionRunsAndReturnsToTheWaitingCaller() throws Exception
	{
		NirvanaServerSessionPool pool = pool(m -> {});
		ServerSession s = pool.getServerSession();
		FutureTask<ServerSession> next = new FutureTask<ServerSession>(pool::getServerSession);
		new Thread(next).start();
		// Gives the second caller time to block: with one session in the pool, it cannot finish
		// before s is started.
		Thread.sleep(200);
		assertFalse("only one session in the pool", next.isDone());
		s.start();
		assertSame(s, next.get(5, TimeUnit.SECONDS));
		assertTrue(calls.contains("QueueSession.run"));
		// The helper thread now holds s, so starting it again returns it; clear waits for sessions
		// in use.
		s.start();
		pool.clear();
	}

	/** clear() waits for a session still running, closes it when it comes back, then refuses. */
	@Test(timeout = 10000)
	public void clearWaitsForSessionsInUseThenRefuses() throws Exception
	{
		NirvanaServerSessionPool pool = pool(m -> {});
		// Set before start, so run blocks and the session stays in use while clear runs.
		runGate = new CountDownLatch(1);
		pool.getServerSession().start();
		Thread clearing = new Thread(pool::clear);
		clearing.start();
		Thread.sleep(200);
		assertTrue("clear must wait for the running session", clearing.isAlive());
		runGate.countDown();
		// A bounded join, so a clear that never ends shows up as a failed assertion rather than a
		// timeout.
		clearing.join(5000);
		assertFalse(clearing.isAlive());
		assertTrue(calls.contains("QueueSession.close"));
		try
		{
			pool.getServerSession();
			fail("a cleared pool hands out no session");
		}
		catch (JMSException expected)
		{
		}
	}

	/** A pool whose second session cannot be made closes the one it made before it fails. */
	@Test(timeout = 10000)
	public void poolThatCannotBeFilledClosesTheSessionsItMade() throws Exception
	{
		AtomicInteger made = new AtomicInteger();
		QueueConnection failing = proxy(QueueConnection.class, (m, a) ->
		{
			// Counts every call on this connection, whatever its method: the first gets a session
			// and each later call throws.
			if (made.incrementAndGet() > 1) throw new JMSException("connection dropped");
			return proxy(QueueSession.class, (m2, a2) -> null);
		});
		try
		{
			new NirvanaServerSessionPoolFactory().getServerSessionPool(null, failing, 2, 2, 60000L, false, Session.AUTO_ACKNOWLEDGE, false, m -> {});
			fail("the pool could not be filled");
		}
		catch (JMSException expected)
		{
		}
		// A close can only come from the single session that was made.
		assertTrue(calls.contains("QueueSession.close"));
	}

	/** A server session made with an XA session only, which its constructor accepts, runs when started. */
	@Test(timeout = 10000)
	public void serverSessionWithOnlyAnXASessionRunsWhenStarted() throws Exception
	{
		MessageListener listener = m -> {};
		NirvanaServerSessionPool pool = pool(listener);
		CountDownLatch ran = new CountDownLatch(1);
		XASession xa = proxy(XASession.class, (m, a) ->
		{
			if (m.equals("run")) ran.countDown();
			return null;
		});
		// Only the XA session is given; the latch shows that run reached it.
		new NirvanaServerSession(pool, null, xa, listener, false, null).start();
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		pool.clear();
	}

	/** Each message runs in a container transaction: committed if the bean returns, rolled back if it throws. */
	@Test(timeout = 10000)
	public void messageTransactionCommitsOrRollsBack() throws Exception
	{
		Message bad = proxy(Message.class, (m, a) -> null);
		NirvanaServerSessionPool pool = pool(m -> { if (m == bad) throw new IllegalStateException("bean failed"); });
		// The pool's server session is also a message listener, so onMessage is called directly,
		// without start.
		MessageListener s = (MessageListener)pool.getServerSession();
		s.onMessage(proxy(Message.class, (m, a) -> null));
		assertTrue(calls.contains("TransactionManager.commit"));
		assertFalse(calls.contains("TransactionManager.rollback"));
		// Cleared so that the next checks see only the calls made for the failing message.
		calls.clear();
		s.onMessage(bad);
		assertTrue(calls.contains("TransactionManager.rollback"));
		assertFalse(calls.contains("TransactionManager.commit"));
	}
}
