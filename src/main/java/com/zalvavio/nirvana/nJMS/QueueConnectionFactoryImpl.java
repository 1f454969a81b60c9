package com.zalvavio.nirvana.nJMS;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

/*
 * JMS QueueConnectionFactory implementation
 */
public class QueueConnectionFactoryImpl extends ConnectionFactoryImpl implements QueueConnectionFactory
{

	public QueueConnectionFactoryImpl()
	{
		if(Constants.trace)
			Constants.logger.info("[TRACE] Constructing " + getClass().getSimpleName());
	}

	/*
	 * Instantiates a QueueConnection factory with a DestinationImpl to use
	 */
	public QueueConnectionFactoryImpl(DestinationImpl d)
	{
		super(d);
		if(Constants.trace)
			Constants.logger.info("[TRACE] Constructing " + getClass().getSimpleName());
	}

	public QueueConnectionFactoryImpl(String connectionURL)
	{
		super(connectionURL);
		if(Constants.trace)
			Constants.logger.info("[TRACE] Constructing " + getClass().getSimpleName());
	}
	/**
	 * Created the JMS QueueConnection
	 * 
	 * @exception JMSException
	 * @exception JMSSecurityException
	 * @return QueueConnection
	 */
	public QueueConnection createQueueConnection() throws JMSException, JMSSecurityException
	{
		if(Constants.trace)
			Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName()+".createQueueConnection()");
		// A connection is always built against the factory's destination, so a factory with none
		// set fails here before any connection object exists.
		if (myDestination == null)
		{
			throw new JMSException("QueueConnectionFactory: Destination not set");
		}
		return createQueueConnectionImpl(null, null);
	}

	@Override
	public Connection createConnection() throws JMSException
	{
		if(Constants.trace)
			Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName()+".createConnection()");
		// This delegates to the queue variant so the generic JMS entry point gets the same
		// destination check.
		return createQueueConnection();
	}

	@Override
	public Connection createConnection(String aUsername, String aPassword) throws JMSException
	{
		if(Constants.trace)
			Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName()+".createConnection()");
		return createQueueConnection(aUsername, aPassword);
	}

	/**
	 * Created the JMS QueueConnection with the supplied username and password
	 * 
	 * @exception JMSException
	 * @exception JMSSecurityException
	 * @return QueueConnection
	 */
	public QueueConnection createQueueConnection(String aUsername, String aPassword) throws JMSException, JMSSecurityException
	{
		if(Constants.trace)
			Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName()+".createQueueConnection()");
		if (myDestination == null)
		{
			throw new JMSException("QueueConnectionFactory: Destination not set");
		}
		// A null user or password is allowed and passed on as is. An empty string is rejected, so
		// "" cannot stand in for "no credentials".
		if ( (aUsername != null && aUsername.length() == 0) || (aPassword != null && aPassword.length() == 0))
		{
			throw new JMSSecurityException("Invalid user / password, cannot be 0 length");
		}
		return createQueueConnectionImpl(aUsername, aPassword);
	}
	/**
	 * Creates the JMS QueueConnection without username and password, using the supplied
	 * keystore path & pass, truststore path & pass and cipher suite. This call is only appropriate if
	 * the client is mutually authenticated over an SSL connection
	 * 
	 * @param aKeyStorePath the keystore path
	 * @param aKeyStorePass the keystore pass
	 * @param aPrivateKeyPass the private key pass
	 * @param aTruststorePath the truststore path
	 * @param aTruststorePass the truststore pass
	 * @param aCipherSuites a list of cipher suites to use
	 * @param aProtocol the protocol
	 *  
	 * @exception JMSException
	 * @return QueueConnection
	 */
	@Override
	public QueueConnection createConnection(String aKeyStorePath, String aKeyStorePass, String aPrivateKeyPass,
			String aTruststorePath, String aTruststorePass, String[] aCipherSuites, String aProtocol) throws JMSException
	{	
		// Null credentials mean the connection relies only on the supplied key and trust stores.
		// The overload it calls still applies the destination check.
		return createConnection(null, null, aKeyStorePath, aKeyStorePass, aPrivateKeyPass, aTruststorePath, aTruststorePass, aCipherSuites, aProtocol);
	}

	/**
	 * Creates the JMS QueueConnection with the supplied username, password, 
	 * keystore path & pass, truststore path, pass and cipher suite. This call is only appropriate if
	 * the client is mutually authenticated over an SSL connection
	 * @param aUsername the username
	 * @param aPassword the password
	 * @param aKeyStorePath the keystore path
	 * @param aKeyStorePass the keystore pass
	 * @param aPrivateKeyPass the private key pass
	 * @param aTruststorePath the truststore path
	 * @param aTruststorePass the truststore pass
	 * @param aCipherSuites a list of cipher suites to use
	 * @param aProtocol the protocol
	 *
	 * @exception JMSException
	 * @exception JMSSecurityException
	 * @return QueueConnection
	 */
	@Override
	public QueueConnection createConnection(String aUsername, String aPassword, String aKeyStorePath,
			String aKeyStorePass, String aPrivateKeyPass, String aTruststorePath, String aTruststorePass,
			String[] aCipherSuites, String aProtocol) throws JMSException {
		if(Constants.trace)
			Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName()+".createConnection()");
		if (myDestination == null)
		{
			// This repeats the checks of the two-argument variant so that SSL callers get the same
			// rules, in the same order: destination first, then credentials.
			throw new JMSException("ConnectionFactory: Destination not set");
		}
		if ( (aUsername != null && aUsername.length() == 0) || (aPassword != null && aPassword.length() == 0))
		{
			throw new JMSSecurityException("Invalid user / password, cannot be 0 length");
		}
		return createQueueConnectionImpl(aUsername, aPassword,
				aKeyStorePath, aKeyStorePass, aPrivateKeyPass,
				aTruststorePath, aTruststorePass, aCipherSuites, aProtocol);
	}
	
	/**
	 * The plain-credential paths take their SSL settings from the factory's own fields rather than
	 * from the caller.
	 */
	private QueueConnectionImpl createQueueConnectionImpl(String aUsername, String aPassword) throws JMSException
	{
		return createQueueConnectionImpl(aUsername, aPassword,
				keyStorePath, keyStorePass, keyStoreCert, trustStorePath, trustStorePass, cipherSuite, protocol);
	}

	/**
	 * Creates the connection, applies the common connection settings to it and initialises it
	 * 
	 * @throws JMSException
	 */
	private QueueConnectionImpl createQueueConnectionImpl(String aUsername, String aPassword,
			String aKeyStorePath, String aKeyStorePass, String aPrivateKeyPass,
			String aTruststorePath, String aTruststorePass,
			String[] aCipherSuites, String aProtocol) throws JMSException
	{
		// Settings must be applied before init(). The cast assumes applyCommonConnectionSettings
		// returns a QueueConnectionImpl.
		QueueConnectionImpl mc = new QueueConnectionImpl(aUsername, aPassword,myDestination);
		mc = (QueueConnectionImpl) applyCommonConnectionSettings(mc, aKeyStorePath, aKeyStorePass, aPrivateKeyPass,
				aTruststorePath, aTruststorePass,
				aCipherSuites, aProtocol);
		mc.init();
		return mc;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.naming.Referenceable#getReference()
	 */
	@Override
	public Reference getReference() throws NamingException
	{
		if(Constants.trace)
			Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName()+".getReference()");
		String encodedProps = getPropertiesString();
		
		try {
		// The reference records the destination's RNAME and the encoded properties, with
		// QueueConnectionFactoryFactory as the object factory. Any failure here, including a null
		// destination, reaches the caller as a NamingException carrying the cause.
		Reference ref = new Reference(QueueConnectionFactory.class.getName(),
				new StringRefAddr("QueueConnectionFactory", myDestination.getRNAME()),
				QueueConnectionFactoryFactory.class.getName(), encodedProps);
		return ref;
		}catch(Exception e) 
		{
			NamingException nmex = new NamingException("Error while creating reference object for Queue connection factory.");
			nmex.setRootCause(e);
			throw nmex;
		}		
		}
	
}
