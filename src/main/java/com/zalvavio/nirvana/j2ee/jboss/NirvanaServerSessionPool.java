package com.zalvavio.nirvana.j2ee.jboss;

import EDU.oswego.cs.dl.util.concurrent.Executor;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;
import EDU.oswego.cs.dl.util.concurrent.ThreadFactory;

import com.zalvavio.foundation.logger.fLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.QueueConnection;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

import org.jboss.tm.XidFactoryMBean;

// JMS server session pool backed by Nirvana sessions.
public class NirvanaServerSessionPool implements ServerSessionPool {
	// Minimum pool size.
	private int myMininumPoolSize;

	// Pool Size.
	private int myPoolSize;

	// Keep alive time.
	private long myKeepAliveTime;

	// Message Acknowledge mode.
	private int myMessageAckMode;

	// Do we wish to use local transactions?
	private boolean myUseLocalTXFlag;

	// Are we using transactions?
	private boolean myTransactedFlag;

	// The connection ensuring we can create sessions.
	private Connection myConnection;

	// listener.
	private MessageListener myMessageListener;

	// Pool of server sessions.
	private List mySessionPool;

	// Executor.
	private PooledExecutor myExecutor;

	// This shall prevent the pool from being called after it has been closed.
	private boolean myClosingFlag = false;

	// Server sessions created and not yet closed, pooled or in use.
	private int myServerSessionCount = 0;

	// JBOSS XID factory.
	private XidFactoryMBean myTXIDFactory;

	// Standard pooling thread group.
	private static ThreadGroup myThreadGroup = new ThreadGroup(
			"Nirvana Session Pool Threads");

	/**
	 * Access to the logging code.
	 */
	static fLogger myLogger = fLogger.log;

	// Constructor.
	public NirvanaServerSessionPool(Connection aConnection,
			boolean aTransactedFlag, int aMessageAckMode,
			boolean aUseLocalTXFlag, MessageListener aMessageListener,
			int aMinimumPoolSize, int aPoolSize, long aKeepAliveTime,
			XidFactoryMBean aTXIDFactory) throws JMSException {
		// Store properties.
		myConnection = aConnection;
		myMessageAckMode = aMessageAckMode;
		myMessageListener = aMessageListener;
		myTransactedFlag = aTransactedFlag;
		myMininumPoolSize = aMinimumPoolSize;
		myPoolSize = aPoolSize;
		myKeepAliveTime = aKeepAliveTime;
		mySessionPool = new ArrayList(aPoolSize);
		myUseLocalTXFlag = aUseLocalTXFlag;
		myTXIDFactory = aTXIDFactory;

		// Create the pool of worker threads.
		myExecutor = new ExamplePooledExecutor(myPoolSize);
		myExecutor.setMinimumPoolSize(myMininumPoolSize);
		myExecutor.setKeepAliveTime(aKeepAliveTime);
		// With waitWhenBlocked, a caller of execute waits while every worker is busy, instead of
		// the task being run in the caller's thread or dropped.
		myExecutor.waitWhenBlocked();
		myExecutor.setThreadFactory(new ExampleThreadFactory());

		// Create the pool of sessions.
		try {
			create();
		} catch (JMSException e) {
			clear();
			throw e;
		}
		myLogger.report(1, "Server Session pool created");
	}

	/**
	 * Retrieve the threadpool executor for this session pool.
	 * @return Executor - the thread pool executor.
	 */
	Executor getExecutor() {
		return myExecutor;
	}

	/**
	 * @return True if transactions should be used. False otherwise.
	 */
	boolean isTransacted() {
		return myTransactedFlag;
	}

	/**
	 * Retrieve a server session from the pool for use by J2EE code. This will
	 * be a NirvanaServerSession which encapsulates an associated nirvana
	 * session.
	 * @throws JMSException An internal error occurred resulting in the throw of
	 *             this Exception.
	 */
	public ServerSession getServerSession() throws JMSException {
		myLogger.report(1, "Obtaining session");
		ServerSession myServerSession = null;
		try {
			// Loops until a session is free or the pool is closed. The closed check runs again
			// after every wake-up, so callers blocked here when clear() runs will throw instead of
			// waiting forever.
			for (;;) {
				synchronized (mySessionPool) {
					if (myClosingFlag) {
						// This exception is caught by the handler below and rethrown wrapped, so
						// callers see the "Failed to obtain" message with this one inside it.
						throw new JMSException(
								"Unable to obtain session from a closed pool.");
					}
					if (mySessionPool.size() > 0) {
						myServerSession = (ServerSession) mySessionPool
								.remove(0);
						break;
					}
					try {
						// Releases the pool monitor until recycle() returns a session or clear()
						// wakes all waiters. An interrupt is swallowed, and the loop checks again.
						mySessionPool.wait();
					} catch (InterruptedException intex) {
					}
				}
			}
		} catch (Exception e) {
			throw new JMSException("Failed to obtain a session: " + e);
		}
		myLogger.report(1,
				"Obtained session: " + myServerSession);
		return myServerSession;
	}

	/**
	 * Close all associated server sessions and their JMS connections.
	 */
	public void clear() {
		synchronized (mySessionPool) {
			// Set under the lock before closing anything, so a concurrent recycle() closes its
			// session instead of adding it back to a pool being emptied.
			myClosingFlag = true;
			myLogger.report(1, "Clearing "
					+ mySessionPool.size() + " sessions from pool");
			for (Iterator i=mySessionPool.iterator();i.hasNext();) {
				NirvanaServerSession s = (NirvanaServerSession)i.next();
				s.close();
				--myServerSessionCount;
			}
			mySessionPool.clear();
			// Wakes callers blocked in getServerSession so they see the closing flag and throw.
			mySessionPool.notifyAll();
		}
		// Called outside the lock, so running tasks can still enter recycle() while the executor
		// winds down.
		myExecutor.shutdownAfterProcessingCurrentlyQueuedTasks();

		// Wait for all the server session to be recovered.
		synchronized (mySessionPool) {
			// Blocks until recycle() brings the count to zero. Interrupts are ignored, so clear()
			// does not return early.
			while (myServerSessionCount > 0) {
				try {
					mySessionPool.wait();
				} catch (InterruptedException intex) {
				}
			}
		}
	}

	/**
	 * Return a server session to the pool. If the pool is being cleared close
	 * the session.
	 * @param aSession the NirvanaServerSession to be returned.
	 */
	void recycle(NirvanaServerSession aSession) {
		synchronized (mySessionPool) {
			// After clear() has started, returned sessions are closed rather than pooled. Only the
			// one that brings the count to zero wakes clear().
			if (myClosingFlag) {
				aSession.close();
				--myServerSessionCount;
				if (myServerSessionCount == 0) {
					mySessionPool.notifyAll();
				}
			} else {
				mySessionPool.add(aSession);
				// Wakes a caller blocked in getServerSession waiting for a free session.
				mySessionPool.notifyAll();
				myLogger.report(1, "Recycled session: "
						+ aSession);
			}
		}
	}

	/**
	 * Initial creation of job queue sessions. This method is called once and
	 * once only at startup.
	 * @throws JMSException - An internal processing error occurred.
	 */
	private void create() throws JMSException {
		// Runs once per pool slot, so the pool starts full with myPoolSize sessions before any
		// caller can take one.
		for (int i = 0; i < myPoolSize; ++i) {
			Session myNonXASession = null;
			XASession myXASession = null;

			// Use the appropriate session according the the ToPic or Queue
			// parameters.
			myLogger.report(1,
					"Creating session pool using connection: " + myConnection);
			// The XA checks must come first. XATopicConnection and XAQueueConnection also extend
			// TopicConnection and QueueConnection, so testing the plain types first would never
			// reach the XA branches. The XA branches do not pass myTransactedFlag or
			// myMessageAckMode.
			if (myConnection instanceof XATopicConnection) {
				myXASession = ((XATopicConnection) myConnection)
						.createXATopicSession();
				myNonXASession = ((XATopicSession) myXASession)
						.getTopicSession();
			} else if (myConnection instanceof XAQueueConnection) {
				myXASession = ((XAQueueConnection) myConnection)
						.createXAQueueSession();
				myNonXASession = ((XAQueueSession) myXASession)
						.getQueueSession();
			} else if (myConnection instanceof TopicConnection) {
				myNonXASession = ((TopicConnection) myConnection)
						.createTopicSession(myTransactedFlag, myMessageAckMode);
				myLogger
						.report(1,
								"Non-XA TopicConnection specified. Global UOW participation disabled");
			} else if (myConnection instanceof QueueConnection) {
				myNonXASession = ((QueueConnection) myConnection)
						.createQueueSession(myTransactedFlag, myMessageAckMode);
				myLogger
						.report(1,
								"Non-XA QueueConnection specified. Global UOW participation disabled");
			} else {
				myLogger.report(1,
						"Unrecognized connection type: " + myConnection);
				throw new JMSException("Unrecognized connection type: "
						+ myConnection);
			}
			// Wrap them up and add to pool.
			NirvanaServerSession myServerSession = new NirvanaServerSession(
					this, myNonXASession, myXASession, myMessageListener,
					myUseLocalTXFlag, myTXIDFactory);
			mySessionPool.add(myServerSession);
			++myServerSessionCount;
			myLogger.report(1, "Session added to session pool: " + myServerSession);
		}
	}

	// ------------------------------------------------------------------------
	// Inner class - an internal pooling thread factory.
	// ------------------------------------------------------------------------
	private static class ExampleThreadFactory implements
			ThreadFactory {

		// Number of threads that we have created so far.
		private static int myThreadCount = 0;

		// Create a new thread for the pool.
		public Thread newThread(Runnable aRunnable) {
			// The counter is static, so worker numbers start at 0 and keep rising across all pools
			// in the JVM.
			String myName = "Example JMS SessionPool Worker-"
					+ nextCount();
			// Every worker from every pool goes into the one static thread group.
			return new Thread(myThreadGroup, aRunnable, myName);
		}

		// Based on a simple counter, provide a suffix for the threads we create.
		private synchronized static int nextCount() {
			// Synchronized on the class so pools creating threads at the same time never get the
			// same suffix.
			return myThreadCount++;
		}
	}

	// ------------------------------------------------------------------------
	// Inner class - an internal pooling thread Executor.
	// ------------------------------------------------------------------------
	private static class ExamplePooledExecutor extends PooledExecutor {
		public ExamplePooledExecutor(int aPoolSize) {
			super(aPoolSize);
		}

		/** 
         * Get a task from the thread pool from the worker.
         */
		protected Runnable getTask() throws InterruptedException {
			Runnable task = null;
			// super.getTask() returns null when the keep-alive wait expires. Retrying while
			// keepRunning() is true stops workers at or below the minimum count from exiting when
			// idle.
			while ((task = super.getTask()) == null) {
				if (!keepRunning())
					break;
			}
			return task;
		}

		/**
		 * Determine whether workers should continue running.
		 * Can be called on every iteration by executor threads that
		 * otherwise block waiting for tasks, to detect interruption
		 * of the entire pool.
		 * @return true If workers should continue running.
		 */
		protected synchronized boolean keepRunning() {
			// Reads PooledExecutor's protected fields while holding its monitor. Example: with a
			// minimum of 2, poolSize_ 2 keeps the worker waiting and poolSize_ 3 lets it exit.
			if (shutdown_)
				return false;
			else
				return poolSize_ <= minimumPoolSize_;
		}
	}
}
