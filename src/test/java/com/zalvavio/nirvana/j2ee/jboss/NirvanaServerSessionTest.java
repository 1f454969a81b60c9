package com.zalvavio.nirvana.j2ee.jboss;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.XASession;
import javax.naming.Context;

import org.junit.Test;

/**
 * A server session made with an XA session only, which its constructor accepts.
 */
public class NirvanaServerSessionTest
{
	@Test(timeout = 10000)
	public void serverSessionWithOnlyAnXASessionRunsWhenStarted() throws Exception
	{
		String saved = System.setProperty(Context.INITIAL_CONTEXT_FACTORY, NirvanaServerSessionPoolTest.Jndi.class.getName());
		try
		{
			MessageListener listener = m -> {};
			NirvanaServerSessionPool pool = new NirvanaServerSessionPool(NirvanaServerSessionPoolTest.connection, false,
				Session.AUTO_ACKNOWLEDGE, false, listener, 1, 1, 60000L, null);
			CountDownLatch ran = new CountDownLatch(1);
			XASession xa = NirvanaServerSessionPoolTest.proxy(XASession.class, (m, a) ->
			{
				if (m.equals("run")) ran.countDown();
				return null;
			});
			new NirvanaServerSession(pool, null, xa, listener, false, null).start();
			assertTrue(ran.await(5, TimeUnit.SECONDS));
			pool.clear();
		}
		finally
		{
			if (saved == null) System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
			else System.setProperty(Context.INITIAL_CONTEXT_FACTORY, saved);
		}
	}
}
