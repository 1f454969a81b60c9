package com.zalvavio.nirvana.nJMS;

import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * A connection consumer (JMS application server facility): it consumes from a destination
 * through a client-acknowledge session of its own and hands each message to a ServerSession of
 * the pool. The server session's Session runs the message through its listener and then
 * acknowledges it (SessionImpl.run). close() waits for the messages handed out to be done.
 */
public class ConnectionConsumerImpl implements ConnectionConsumer, MessageListener
{
	private static final long sCloseWait = 60000;

	private final ConnectionImpl myConnection;
	private final ServerSessionPool myPool;
	private final SessionImpl mySession;
	private final MessageConsumer myConsumer;
	private final SessionCloseSynchronizer mySynchronizer = new SessionCloseSynchronizer();
	private volatile boolean isClosed = false;

	public ConnectionConsumerImpl(ConnectionImpl aConnection, Destination aDestination, String aSelector, ServerSessionPool aPool) throws javax.jms.JMSException
	{
		this(aConnection, aDestination, aSelector, aPool, null);
	}

	/**
	 * @param aSubscriptionName the durable subscription to consume from, or null for none
	 */
	public ConnectionConsumerImpl(ConnectionImpl aConnection, Destination aDestination, String aSelector, ServerSessionPool aPool, String aSubscriptionName) throws javax.jms.JMSException
	{
		if (aConnection.isClosed)
		{
			throw new IllegalStateException("Connection closed");
		}
		myConnection = aConnection;
		myPool = aPool;
		mySession = (SessionImpl) aConnection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
		if (aSubscriptionName != null)
		{
			myConsumer = mySession.createDurableSubscriber((Topic) aDestination, aSubscriptionName, aSelector, false);
		}
		else
		{
			myConsumer = mySession.createConsumer(aDestination, aSelector);
		}
		myConsumer.setMessageListener(this);
	}

	public ServerSessionPool getServerSessionPool() throws javax.jms.JMSException
	{
		if (isClosed)
		{
			throw new IllegalStateException("ConnectionConsumer closed");
		}
		return myPool;
	}

	/**
	 * Hands the message to a server session of the pool.
	 */
	public void onMessage(Message aMessage)
	{
		if (isClosed)
		{
			return;
		}
		try
		{
			ServerSession serverSession = myPool.getServerSession();
			SessionImpl session = (SessionImpl) serverSession.getSession();
			mySynchronizer.reserve();
			try
			{
				session.connectionConsumerSetMessage(aMessage, mySynchronizer);
				serverSession.start();
			}
			catch (Exception e)
			{
				mySynchronizer.releaseReservation();
				throw e;
			}
		}
		catch (Exception e)
		{
			Constants.logger.error("ConnectionConsumer failed to deliver a message: " + e);
		}
	}

	/**
	 * Stops consuming, waits up to a minute for the messages handed out, and closes the session.
	 */
	public void close() throws javax.jms.JMSException
	{
		if (isClosed)
		{
			return;
		}
		isClosed = true;
		myConsumer.close();
		mySynchronizer.waitForReleases(sCloseWait);
		if (!myConnection.isClosed)
		{
			mySession.close();
		}
	}

	/**
	 * Counts the messages handed to server sessions and not yet done, so close can wait for them.
	 */
	public static class SessionCloseSynchronizer
	{
		private int myReservations = 0;

		synchronized void reserve()
		{
			myReservations++;
		}

		public synchronized void releaseReservation()
		{
			if (myReservations > 0)
			{
				myReservations--;
			}
			notifyAll();
		}

		synchronized void waitForReleases(long aTimeout)
		{
			long end = System.currentTimeMillis() + aTimeout;
			while (myReservations > 0)
			{
				long left = end - System.currentTimeMillis();
				if (left <= 0)
				{
					break;
				}
				try
				{
					wait(left);
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
		}
	}
}
