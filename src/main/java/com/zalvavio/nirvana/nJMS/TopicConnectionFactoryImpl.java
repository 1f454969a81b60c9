/*
 * Creates JMS topic connections and a JNDI reference for a factory bound to one destination. Every
 * connection method first requires the destination set in the base factory and rejects empty, but
 * not null, user names and passwords. All of them end in the private createTopicConnectionImpl,
 * which builds a TopicConnectionImpl on that destination, applies the base factory's common
 * settings and then initialises it. Calls without SSL arguments take the key store, trust store,
 * cipher suite and protocol from the factory's own fields.
 */
package com.zalvavio.nirvana.nJMS;

import javax.jms.Connection;
import javax.jms.JMSSecurityException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
 * Implements the TopicConnectionFactory interface.
 */
public class TopicConnectionFactoryImpl extends ConnectionFactoryImpl implements TopicConnectionFactory
{
    /**
     * Constructor
     */
    public TopicConnectionFactoryImpl()
    {
        super();
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
        }
    }

    /**
     * Constructor
     * 
     * @param d
     *            - the topic to reference
     */
    public TopicConnectionFactoryImpl(DestinationImpl d)
    {
        // The argument goes unchanged to the base factory, and the trace line is logged only when
        // Constants.trace is set.
        super(d);
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
        }
    }

    
    /**
     * Constructor
     * 
     * @param protocolWithHosts - the protocol with hosts
     */
    public TopicConnectionFactoryImpl(String protocolWithHosts)
    {
        super(protocolWithHosts);
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
        }
    }

    
    /**
     * Creates a topic connection
     * 
     * @return a topic connection
     * @throws javax.jms.JMSException
     */
    public TopicConnection createTopicConnection() throws javax.jms.JMSException
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createTopicConnection()");
        }
        // The overload called below checks the destination again, but it passes null credentials,
        // which skip the empty-string check. So this check is the only one here that can fail.
        if (myDestination == null)
        {
            throw new JMSException("TopicConnectionFactory: Destination not set");
        }
        return createTopicConnection(null, null);
    }

    @Override
    public Connection createConnection() throws javax.jms.JMSException
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createConnection()");
        }

        // Both untyped connection methods return the TopicConnection built by the topic methods,
        // typed as a plain Connection.
        return createTopicConnection();
    }

    @Override
    public Connection createConnection(String userName, String password) throws javax.jms.JMSException
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".creatConnection()");
        }

        return createTopicConnection(userName, password);
    }

    /**
     * Creates a topic connection with the given credentials.
     * 
     * @param userName
     *            - the username
     * @param password
     *            - the password
     * @return a topic connection
     * @throws javax.jms.JMSException
     */
    public TopicConnection createTopicConnection(String userName, String password) throws javax.jms.JMSException, JMSSecurityException
    {
        if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createTopicConnection()");
        }
        // Null means no credential, but an empty string is refused. For example, user "" with a
        // null password throws JMSSecurityException before the destination is examined.
        if ((userName != null && userName.length() == 0) || (password != null && password.length() == 0))
        {
            throw new JMSSecurityException("Invalid user / password, cannot be 0 length");
        }
        if (myDestination == null)
        {
            throw new JMSException("TopicConnectionFactory: Destination not set");
        }
        // This path supplies no SSL arguments, so the factory's stored SSL settings are used.
        return createTopicConnectionImpl(userName, password);
    }

    @Override
    public TopicConnection createConnection(String keyStorePath, String keyStorePass, String keyStoreCert, 
            String trustStorePath, String trustStorePass, String[] cipherSuite,
            String sslProtocol) 
            throws javax.jms.JMSException
    {
        // Null credentials pass the empty-string check, so only the given SSL settings shape the
        // connection.
        return createConnection(null, null, keyStorePath, keyStorePass, keyStoreCert, 
                                   trustStorePath, trustStorePass, 
                                   cipherSuite, sslProtocol);
    }

    @Override
    public TopicConnection createConnection(String userName, String password, String keyStorePath,
            String keyStorePass, String keyStoreCert, String trustStorePath,
            String trustStorePass, String[] cipherSuite, String sslProtocol)
            throws javax.jms.JMSException
    {
        if(Constants.trace) {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createConnection()");
        }
        // The checks run in the reverse order from createTopicConnection. With no destination and
        // an empty user name, the caller gets JMSException here, not JMSSecurityException.
        if(myDestination == null) {
            throw new javax.jms.JMSException("ConnectionFactory: Destination not set");
        }
        if ((userName != null && userName.length() == 0) || (password != null && password.length() == 0))
        {
            throw new JMSSecurityException("Invalid user / password, cannot be 0 length");
        }
        return createTopicConnectionImpl(userName, password, keyStorePath, keyStorePass, keyStoreCert, trustStorePath, trustStorePass, cipherSuite, sslProtocol);
    }


    private TopicConnectionImpl createTopicConnectionImpl(String userName, String password) throws javax.jms.JMSException {
        // The SSL arguments are read from the factory's fields, including protocol, so any SSL
        // setup on the factory still applies to credential-only connections.
        return createTopicConnectionImpl(userName, password, keyStorePath, keyStorePass, keyStoreCert, 
                trustStorePath, trustStorePass, cipherSuite, protocol);
    }

    private TopicConnectionImpl createTopicConnectionImpl(String userName, 
            String password, 
            String keyStorePath,
            String keyStorePass, 
            String keyStoreCert, 
            String trustStorePath, 
            String trustStorePass,
            String[] cipherSuite,
            String protocol)
    throws javax.jms.JMSException {
        // applyCommonConnectionSettings returns the connection it was given, and it is cast back
        // to the topic type.
        TopicConnectionImpl conn = (TopicConnectionImpl)applyCommonConnectionSettings(
                new TopicConnectionImpl(userName, password, myDestination), keyStorePath,
                keyStorePass, keyStoreCert, trustStorePath, trustStorePass, cipherSuite,
                protocol);
        // init runs only after the common and SSL settings are applied, so the connection starts
        // with them in place.
        conn.init();
        return conn;
    }

    @Override
    public Reference getReference() throws NamingException
    {
        if (Constants.trace)
           Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getReference()");

        // This call is outside the try, so a failure here is thrown as it is, not wrapped in
        // NamingException.
        String properties = getPropertiesString();

        try
        {
            // The reference names TopicConnectionFactory as its class and holds the destination's
            // RNAME under the address type "TopicConnectionFactory". The properties string goes in
            // the factory location argument. If myDestination is null, the getRNAME call throws
            // NullPointerException, which the catch below wraps.
            Reference reference = new Reference(TopicConnectionFactory.class.getName(),
                    new StringRefAddr("TopicConnectionFactory", myDestination.getRNAME()),
                    TopicConnectionFactoryFactory.class.getName(), properties);

            return reference;
        }
        catch (Exception e)
        {
            // Any failure while building the reference is reported as one NamingException, with
            // the original exception kept as its root cause.
            NamingException ne = new NamingException("Error while creating reference object for Topic connection factory.");
            ne.setRootCause(e);
            throw ne;
        }
    }
}
