package com.zalvavio.nirvana.nJMS;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSSecurityException;
import javax.jms.Queue;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.XAConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

/**
 * Implements the XAConnection, XATopicConnection and XAQueueConnection
 * interfaces.
 */
public class XAConnectionImpl extends ConnectionImpl implements XAConnection, XATopicConnection, XAQueueConnection
{
	/**
	 * Constructor
	 * 
	 * @param username - the username to use
	 * @param password - the password to use
	 * @throws JMSSecurityException
	 */
	protected XAConnectionImpl(String username, String password) throws JMSSecurityException
	{
		super(username, password);
		// Replaces the resource manager set by ConnectionImpl, so every session of this connection
		// uses the XA resource manager.
		super.myResourceMgr = new XAResourceManagerImpl(this);
	}

	/**
	 * Constructor
	 * 
	 * @param username - the username to use
	 * @param password - the password to use
	 * @param dest - the topic to use
	 * @throws JMSSecurityException
	 */
	protected XAConnectionImpl(String username, String password, DestinationImpl dest) throws JMSSecurityException
	{
		super(username, password, dest);
		// Same replacement as the two-argument constructor.
		super.myResourceMgr = new XAResourceManagerImpl(this);
	}

	/**
	 *  Creates a generic XASession
	 *
	 * @return the new XASession
	 * @exception javax.jms.JMSException
	 *                if unable to create the session.
	 */
	public XASession createXASession() throws javax.jms.JMSException
	{
		// The closed check and the session registration happen under the same read lock. Several
		// creators may hold it at once.
		sessionsLock.readLock().lock();
		try
		{
			if (isClosed)
			{
				throw new javax.jms.IllegalStateException("The connection is closed");
			}
			XASessionImpl session = new XASessionImpl(this);
			// Once a session exists, the client ID can no longer be set, as JMS requires.
			canSetClientID = false;
			addSession(session);
			return session;
		}
		finally
		{
			sessionsLock.readLock().unlock();
		}

	}

	/**
	 * transacted and acknowledgeMode are ignored: this always returns an XASession. Unlike the
	 * topic and queue variants, it also requires the underlying session to be connected.
	 */
	@Override
	public Session createSession(boolean transacted, int acknowledgeMode) throws javax.jms.JMSException
	{
		if (Constants.trace)
		{
			Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createSession()");
		}
		if (isClosed)
		{
			throw new javax.jms.IllegalStateException("Connection closed");
		}

		if (!myNsession.isConnected())
		{
			throw new javax.jms.IllegalStateException("Not connected - cannot create a new session");
		}
		try
		{
			// Any failure, including the closed-connection IllegalStateException, is rethrown as a
			// plain JMSException with the cause linked.
			return createXASession();
		}
		catch (Exception e)
		{
			javax.jms.JMSException jmse = new javax.jms.JMSException(e.toString());
			jmse.setLinkedException(e);
			e.fillInStackTrace();
			throw jmse;
		}
	}

	@Override
	public TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws javax.jms.JMSException
	{
		if (Constants.trace)
		{
			Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createTopicSession()");
		}
		if (isClosed)
		{
			throw new javax.jms.IllegalStateException("Connection Closed");
		}
		if (isClosed)
		{
			throw new javax.jms.IllegalStateException("Connection closed");
		}
		try
		{
			// The arguments are ignored. The caller gets the TopicSession view of a new
			// XATopicSession. On failure only the message is kept; the cause is not linked.
			return createXATopicSession().getTopicSession();
		}
		catch (Exception e)
		{
			throw new JMSException(e.getMessage());
		}
	}

	/**
	 *  Creates a generic XATopicSession
	 *
	 * @return the new XATopicSession
	 * @exception javax.jms.JMSException
	 *                if unable to create the topic session.
	 */
	public XATopicSession createXATopicSession() throws javax.jms.JMSException
	{
		sessionsLock.readLock().lock();
		try
		{
			if (isClosed)
			{
				throw new javax.jms.IllegalStateException("The connection is closed");
			}
			XATopicSessionImpl session = new XATopicSessionImpl(this);
			canSetClientID = false;
			addSession(session);
			return session;
		}
		finally
		{
			sessionsLock.readLock().unlock();
		}
	}

	@Override
	public QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws javax.jms.JMSException
	{
		if (Constants.trace)
		{
			Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createQueueSession()");
		}
		if (isClosed)
		{
			throw new javax.jms.IllegalStateException("Connection Closed");
		}
		if (isClosed)
		{
			throw new javax.jms.IllegalStateException("Connection closed");
		}
		try
		{
			// The arguments are ignored. The caller gets the QueueSession view of a new
			// XAQueueSession. On failure only the message is kept.
			return createXAQueueSession().getQueueSession();
		}
		catch (Exception e)
		{
			throw new JMSException(e.getMessage());
		}
	}

	/**
	 *  Creates a generic XAQueueSession
	 *
	 * @return the new XAQueueSession
	 * @exception javax.jms.JMSException
	 *              if unable to create the queue session.
	 */
	public XAQueueSession createXAQueueSession() throws javax.jms.JMSException
	{
		sessionsLock.readLock().lock();
		try
		{
			if (isClosed)
			{
				throw new javax.jms.IllegalStateException("The connection is closed");
			}
			XAQueueSessionImpl session = new XAQueueSessionImpl(this);
			canSetClientID = false;
			addSession(session);
			return session;
		}
		finally
		{
			sessionsLock.readLock().unlock();
		}
	}

	/**
	 *create a consumer for topic messages
	 *
	 * @param topic a valid topic
	 * @param msgSel the selector for the topic
	 * @param sessionPool the pool to be used for the sessions
	 * @param maxMessages the queue depth to be used.
	 * @exception javax.jms.JMSException
	 *               if unable to create the consumer.
	 * @return the new ConnectionConsumer
	 */
	@Override
	public ConnectionConsumer createConnectionConsumer(Topic topic, String msgSel, ServerSessionPool sessionPool, int maxMessages) throws javax.jms.JMSException
	{
		// Only the closed flag is checked here, not whether the underlying session is connected.
		if (isClosed)
		{
			throw new javax.jms.IllegalStateException("Connection closed");
		}
		return new ConnectionConsumerImpl(this, topic, msgSel, sessionPool);
	}

	/**
	 * {@inheritDoc}
	 * @param queue
	 * @param msgSel
	 * @param sessionPool
	 * @param maxMessages
	 * @return ConnectionConsumer created
	 * @throws javax.jms.JMSException
	 */
	@Override
	public ConnectionConsumer createConnectionConsumer(Queue queue, String msgSel, ServerSessionPool sessionPool, int maxMessages) throws javax.jms.JMSException
	{
		if (isClosed)
		{
			throw new javax.jms.IllegalStateException("Connection closed");
		}
		return new ConnectionConsumerImpl(this, queue, msgSel, sessionPool);
	}
}
