/*
 * Builds XA connections behind every create method: the plain queue and topic methods call the XA
 * queue and topic ones, which cast the result of createXAConnection. The one- and two-argument
 * createXAConnection both end in createXAConnectionImpl. That method needs a destination, applies
 * the key store, trust store, cipher suite and protocol settings, initialises the connection and
 * records its client id. getReference stores the realm name and the properties string, so that
 * XAConnectionFactoryFactory can rebuild the factory through JNDI.
 */
package com.zalvavio.nirvana.nJMS;

import javax.jms.JMSSecurityException;
import javax.jms.QueueConnection;
import javax.jms.TopicConnection;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
 * Connection factory for XA connections; every connection it creates is an XAConnectionImpl,
 * which serves the queue and topic forms too.
 */
public class XAConnectionFactoryImpl extends ConnectionFactoryImpl implements XAConnectionFactory, XAQueueConnectionFactory, XATopicConnectionFactory
{
	private static final long serialVersionUID = 1L;

	public XAConnectionFactoryImpl()
	{
		super();
		if (Constants.trace) Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
	}

	public XAConnectionFactoryImpl(String rname)
	{
		super(rname);
		if (Constants.trace) Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
	}

	public XAConnectionFactoryImpl(DestinationImpl d)
	{
		super(d);
		if (Constants.trace) Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
	}

	/**
	 * No credentials are passed, so the empty-string check of the two-argument form does not
	 * apply.
	 */
	public XAConnection createXAConnection() throws javax.jms.JMSException
	{
		return createXAConnectionImpl(null, null);
	}

	/**
	 * Null credentials mean none; empty ones are refused, as for the other factories.
	 */
	public XAConnection createXAConnection(String userName, String password) throws javax.jms.JMSException
	{
		// Examples: ("", "secret") is refused, (null, null) goes through like
		// createXAConnection(), and ("user", null) goes through.
		if ((userName != null && userName.length() == 0) || (password != null && password.length() == 0))
		{
			throw new JMSSecurityException("Invalid user / password, cannot be 0 length");
		}
		return createXAConnectionImpl(userName, password);
	}

	public XAQueueConnection createXAQueueConnection() throws javax.jms.JMSException
	{
		// The cast relies on XAConnectionImpl also being an XAQueueConnection; if it were not,
		// this would throw a ClassCastException.
		return (XAQueueConnection) createXAConnection();
	}

	public XAQueueConnection createXAQueueConnection(String userName, String password) throws javax.jms.JMSException
	{
		return (XAQueueConnection) createXAConnection(userName, password);
	}

	public XATopicConnection createXATopicConnection() throws javax.jms.JMSException
	{
		return (XATopicConnection) createXAConnection();
	}

	public XATopicConnection createXATopicConnection(String userName, String password) throws javax.jms.JMSException
	{
		return (XATopicConnection) createXAConnection(userName, password);
	}

	public QueueConnection createQueueConnection() throws javax.jms.JMSException
	{
		// A caller asking for a plain queue connection still gets an XA connection from this
		// factory.
		return createXAQueueConnection();
	}

	public QueueConnection createQueueConnection(String userName, String password) throws javax.jms.JMSException
	{
		return createXAQueueConnection(userName, password);
	}

	public TopicConnection createTopicConnection() throws javax.jms.JMSException
	{
		return createXATopicConnection();
	}

	public TopicConnection createTopicConnection(String userName, String password) throws javax.jms.JMSException
	{
		return createXATopicConnection(userName, password);
	}

	private XAConnectionImpl createXAConnectionImpl(String userName, String password) throws javax.jms.JMSException
	{
		// Checked before any connection object is built, so a factory with no destination fails
		// with a JMSException.
		if (myDestination == null)
		{
			throw new javax.jms.JMSException("XAConnectionFactory: Destination not set");
		}
		// The security settings are applied before init(), and the result is cast back to return
		// the concrete type.
		XAConnectionImpl conn = (XAConnectionImpl) applyCommonConnectionSettings(new XAConnectionImpl(userName, password, myDestination),
				keyStorePath, keyStorePass, keyStoreCert, trustStorePath, trustStorePass, cipherSuite, protocol);
		conn.init();
		// Every connection made here adds its client id to the inherited clientIDs collection.
		clientIDs.add(conn.getClientID());
		return conn;
	}

	@Override
	public Reference getReference() throws NamingException
	{
		// This is read outside the try, so anything it throws is not wrapped in the
		// NamingException below.
		String properties = getPropertiesString();
		try
		{
			// The realm name goes under the address type "XAConnectionFactory". A factory without
			// a destination fails here with a NullPointerException, which the catch turns into a
			// NamingException.
			return new Reference(XAConnectionFactory.class.getName(),
					new StringRefAddr("XAConnectionFactory", myDestination.getRNAME()),
					XAConnectionFactoryFactory.class.getName(), properties);
		}
		catch (Exception e)
		{
			NamingException ne = new NamingException("Error while creating reference object for XA connection factory.");
			// The root cause keeps the original failure visible to the JNDI caller.
			ne.setRootCause(e);
			throw ne;
		}
	}
}
