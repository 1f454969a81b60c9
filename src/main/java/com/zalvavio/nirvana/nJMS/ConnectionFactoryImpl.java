/*
 * Holds the JMS client settings for one factory and turns them into ConnectionImpl instances. Each
 * setting field takes its default from Constants when the factory is built. Callers can change a
 * setting through its setter, through setProperties reading a Hashtable of keys, or at
 * construction through loadDurableType. Each createConnection overload checks the destination and
 * the credentials, then createConnectionImpl builds a ConnectionImpl, copies the settings onto it,
 * calls init and records its client ID in a list shared by all factories. For JNDI binding,
 * getReference puts the getProperties export, as JSON text, into a Reference that names
 * ConnectionFactoryFactory.
 */
package com.zalvavio.nirvana.nJMS;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.nirvana.base.json.JSONConverter;
import com.zalvavio.nirvana.client.nDurableAttributes;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

public class ConnectionFactoryImpl implements Referenceable, Serializable, ConnectionFactory {

    /**
     * Extra entries that getProperties writes after its fixed keys. In this class only the getter,
     * the setter and getProperties touch this table, so these entries never reach a created
     * connection.
     */
    private Hashtable<String, Object> dynamicProperties = new Hashtable<String, Object>();
    
	/**
	 * Returns the live table, not a copy, so a caller who adds entries to it changes what later
	 * getProperties and getReference calls export.
	 */
	public Hashtable<String, Object> getDynamicProperties() {
		return dynamicProperties;
	}
	
	public void setDynamicProperties(Hashtable<String, Object> dynamicProperties) {
		// As in every trace line here, the message is built only when Constants.trace is set, so
		// with tracing off each call costs one flag read. The given table is stored by reference,
		// and a null table makes getProperties throw when it walks the entries.
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName() + ".setDynamicProperties()");
		this.dynamicProperties = dynamicProperties;
	}

    /**
     * Being transient, this field is left out when the factory is serialized.
     */
    protected transient Context ctx = null;

    /**
     * Every Constants getter in these initializers runs once per factory instance. The value is
     * copied into a connection only when that connection is created, so changing a factory field
     * afterwards has no effect on connections that already exist.
     */
    protected boolean onlySendConxExceptionOnReconFail = Constants.getConxExceptionOnFailure();
    protected int maxReconAttempts = Constants.getMaxReconAttempts();

    protected boolean retryCommit = Constants.getRetryCommit();

    protected boolean enableSingleQueueAck = Constants.getEnabledSingleQueueAck();

    protected boolean enableSingleSharedDurableAck = Constants.getEnabledSingleSharedDurableAck();

    protected int syncBatchSize = Constants.getSyncBatchSize();

    protected int syncTime = Constants.getSyncTime();

    protected int storeCapacity = Constants.getGlobalStoreCapacity();

    protected int autoAckCount = Constants.getAutoAckCount();

    /**
     * The window size and the infinite-window flag are separate fields, and so are their setters.
     * Setting a size does not clear the flag, and both values are copied and exported on their
     * own.
     */
    protected int windowSize = Constants.getConfiguredWindowSize();
    protected boolean isInfiniteWindow = Constants.isInfiniteWindow();
    
    /**
     * Set by setMaxRedelivery and by the key nirvana.maxRedelivery, and exported under the key
     * RedliveredSize.
     */
    protected int redeliveredSize = Constants.getMaxRedeliveredSize();

    /**
     * Set by setMaxUnackedSize and by the key nirvana.maxUnackedSize, and exported under the key
     * UnAckedSize.
     */
    protected int unAckedSize = Constants.getMaxUnacknowledgedSize();

    protected int threadPoolSize = Constants.getMessageThreadPoolSize();

    protected int initialConnectionRetry = Constants.getInitialConnectionRetryCount();

    protected long connectionTimeout = Constants.getConnectionTimeout();
    protected int keepAlivesMissed = Constants.getPermittedKeepAlivesMissed();

    protected boolean autoReconnectAfterACL = Constants.attemptReconnectAfterAccessChange();

    protected boolean immediateReconnect = Constants.attemptReconnectImmediately();

    protected long reconnectInterval = Constants.getReconnectInterval();

    protected boolean multiplex = Constants.enableMultiplexing();

    protected boolean useJMSEngine = Constants.useJMSEngine();

    protected boolean syncWrites = Constants.getSyncWritesToDisc();

    protected boolean syncTopicAcks = Constants.getSyncTopicAcks();

    protected boolean syncQueueAcks = Constants.getSyncQueueAcks();

    protected boolean syncNamedTopicAcks = Constants.getSyncNamedTopicAcks();

    protected int adapterBuffer = Constants.getAdapterBuffer();

    protected int writeHandler = Constants.getWriteHandler();

    protected boolean randomiseRNames = Constants.getRandomizeRNames();

    protected boolean autoCreateResource = Constants.getEnabledAutoCreateResource();
    
    protected boolean enableAutoMaintenance = Constants.enableAutoMaintenance();

    protected boolean followTheMaster = Constants.isFollowTheMaster();
    
    /**
     * This field is private, unlike the others, and is read through a private getter. It is still
     * copied to each connection and exported by getProperties.
     */
    private int syncPrefetchSize = Constants.getConfiguredSyncPrefetchSize();

    // durable type by default is Named durable
    protected nDurableAttributes.nDurableType durableType = nDurableAttributes.nDurableType.Named;
    
    /**
     * These are the factory's TLS settings. Only the createConnection paths without TLS arguments
     * use them. The TLS overloads pass their own arguments straight through instead.
     */
    protected String keyStorePath = Constants.getKeyStorePath();
    protected String keyStorePass = Constants.getKeyStorePass();
    protected String keyStoreCert = Constants.getKeyStoreCert();
    protected String trustStorePath = Constants.getTrustStorePath();
    protected String trustStorePass = Constants.getTrustStorePass();
    /**
     * setProperties fills this array by splitting a comma-separated string.
     */
    protected String[] cipherSuite = Constants.getCipherSuite();
    protected String protocol = Constants.getProtocol();
    
    /**
     * Static, so one list serves every factory in the class loader. Each connection's client ID is
     * appended after its init succeeds, and duplicates are kept. Vector's synchronized methods let
     * concurrent createConnection calls append without extra locking.
     */
    protected static Vector<String> clientIDs = new Vector<String>();

    /**
     * Constructs a new ConnectionFactoryImpl instance with standard configuration properties and
     * no destination set; a destination must be set before createConnection is called.
     */
    public ConnectionFactoryImpl() {
	// The field initializers have already set durableType to Named when this line runs, so
	// loadDurableType can only change it to Serial or Shared.
	this.loadDurableType();
	if (Constants.trace) Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
    }

    protected DestinationImpl myDestination = null;

    /***
     * Constructs a new ConnectionFactoryImpl instance targeted at the indicated destination
     * and with defaults defined in the configuration.
     *
     * @param rname the name of the Destination to connect to
     */
    public ConnectionFactoryImpl(String rname) {
	this.loadDurableType();
	if (Constants.trace) Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
	// Wraps the name in a new DestinationImpl. Every connection this factory creates is handed
	// that same destination object.
	this.myDestination = new DestinationImpl(rname);
    }

    /***
     * Constructs a new ConnectionFactoryImpl instance targeted at the indicated destination
     * and with defaults defined in the configuration.
     *
     * @param myDestination - the Destination to connect to
     */
    public ConnectionFactoryImpl(DestinationImpl myDestination) {
	this.loadDurableType();
	if (Constants.trace) Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
	this.myDestination = myDestination;
    }
    

    /**
     * The two flags are checked in order, and each match overwrites the last. With both flags on
     * the result is Shared, and with neither it stays Named.
     */
    private void loadDurableType() {
        if (Constants.getEnableSerialDurable()) {
            this.setDurableType(nDurableAttributes.nDurableType.Serial);
        }

        if (Constants.getEnableSharedDurable()) {
            this.setDurableType(nDurableAttributes.nDurableType.Shared);
        }
    }

    public Connection createConnection() throws JMSException {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createConnection()");
	// The check comes first, so without a destination no ConnectionImpl is built and no client ID
	// is recorded.
	if (this.myDestination == null)
	{
	    throw new JMSException("ConnectionFactory: Destination not set");
	}
	// Null user and password mean no credentials. The two-argument createConnectionImpl then
	// supplies the factory's own TLS fields.
	return this.createConnectionImpl(null, null);	    
    }

    public Connection createConnection(String userName, String password) throws JMSException {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createConnection()");
	if (this.myDestination == null)
	{
	    throw new JMSException("ConnectionFactory: Destination not set");
	}
	// Null is accepted here, but an empty string is rejected. For example, ("user", "") throws
	// JMSSecurityException, while ("user", null) goes on to create the connection.
	if ((userName != null && userName.length() == 0) || 
		(password != null && password.length() == 0))
	{
	    throw new JMSSecurityException("Invalid user / password, cannot be 0 length");
	}

	return this.createConnectionImpl(userName, password);
    }
    
    public Connection createConnection(String keyStorePath, String keyStorePass, String keyStoreCert, String trustStorePath, String trustStorePass, String[] cipherSuite, String protocol) throws JMSException {
	// Passing null credentials lets the empty-string check in the nine-argument overload pass. The
	// TLS values given here are used in place of the factory's fields.
	return createConnection(null, null, keyStorePath, keyStorePass, keyStoreCert, trustStorePath, trustStorePass, cipherSuite, protocol);
    }
    
    public Connection createConnection(String userName, String password, String keyStorePath, String keyStorePass, String keyStoreCert, String trustStorePath, String trustStorePass, String[] cipherSuite, String protocol) throws JMSException {
    	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createConnection()");
		if(myDestination == null)
		{
			throw new JMSException("ConnectionFactory: Destination not set");
		}
		if ((userName != null && userName.length() == 0) || 
			(password != null && password.length() == 0))
		{
		    throw new JMSSecurityException("Invalid user / password, cannot be 0 length");
		}
    	// The TLS arguments apply to this one connection only. The factory's stored TLS fields are
    	// left unchanged.
    	return this.createConnectionImpl(userName, password, keyStorePath, keyStorePass, keyStoreCert, trustStorePath, trustStorePass, cipherSuite, protocol);
    }

    private ConnectionImpl createConnectionImpl(String userName, String password) throws JMSException
    {
        // Reads the TLS fields as they stand at call time. A setSSLStores or setProperties call
        // made before this point therefore applies to this connection.
        return createConnectionImpl(userName, password, keyStorePath, keyStorePass, keyStoreCert, trustStorePath, trustStorePass, cipherSuite, protocol);
    }
    
    private ConnectionImpl createConnectionImpl(String userName, String password, String keyStorePath, String keyStorePass,
			     String keyStoreCert, String trustStorePath, String trustStorePass, String[] cipherSuite,
			     String protocol) throws JMSException
    {
    	// Settings are copied onto the new instance before init() is called, so they are already
    	// in place when init runs.
    	ConnectionImpl impl = applyCommonConnectionSettings(
				    new ConnectionImpl(userName, password, this.myDestination),
				    keyStorePath, keyStorePass, keyStoreCert, trustStorePath,
				    trustStorePass, cipherSuite, protocol);
		
		// These three settings are copied here rather than in applyCommonConnectionSettings. Code
		// that calls only that protected method does not carry them to its connection.
		impl.enableAutoMaintenance = enableAutoMaintenance;
		impl.syncNamedTopicAcks = syncNamedTopicAcks;
		impl.adapterBuffer = adapterBuffer;
		// If init throws, the next line does not run, and the exception reaches the
		// createConnection caller with nothing recorded.
		impl.init();
		clientIDs.add(impl.getClientID());
		return impl;
    }
    
    /**
     * Copies each factory setting onto the given instance and returns the same instance so the
     * caller can chain. Values are assigned, so reassigning a factory field later does not change
     * the connection. The TLS values come from the parameters, not from the fields.
     */
    protected ConnectionImpl applyCommonConnectionSettings(ConnectionImpl impl, String keyStorePath, String keyStorePass,
					 String keyStoreCert, String trustStorePath, String trustStorePass,
					 String[] cipherSuite, String protocol) {
    	impl.onlySendConxExceptionOnReconFail = this.onlySendConxExceptionOnReconFail;
		impl.maxReconAttempts = this.maxReconAttempts;
		
		impl.retryCommit = this.retryCommit;
		// Going through the getter means a getDurableType trace line is logged here when tracing
		// is on.
		impl.setDurableType(this.getDurableType());
		impl.enableSingleQueueAck = this.enableSingleQueueAck;
		
		impl.enableSingleSharedDurableAck = this.enableSingleSharedDurableAck;
		impl.randomiseRNames = this.randomiseRNames;
		
		impl.syncWrites = this.syncWrites;
		impl.syncQueueAcks = this.syncQueueAcks;
		impl.syncTopicAcks = this.syncTopicAcks;
		
		impl.syncBatchSize = this.syncBatchSize;
		impl.syncTime = this.syncTime;
		
		impl.storeCapacity = this.storeCapacity;
		impl.autoAckCount = this.autoAckCount;
		
		impl.immediateReconnect = this.immediateReconnect;
		impl.initialConnectionRetry = this.initialConnectionRetry;
		impl.connectionTimeout = this.connectionTimeout;
		impl.keepAlivesMissed = this.keepAlivesMissed;
		
		impl.redeliveredSize = this.redeliveredSize;
		impl.threadPoolSize = this.threadPoolSize;
		impl.unAckedSize = this.unAckedSize;
		
		impl.useJMSEngine = this.useJMSEngine;
		impl.multiplex = this.multiplex;
		
		impl.autoReconnectAfterACL = this.autoReconnectAfterACL;
		impl.windowSize = this.windowSize;
		impl.isInfiniteWindow = this.isInfiniteWindow;
		
		impl.reconnectInterval = this.reconnectInterval;

		impl.writeHandler = this.writeHandler;
		impl.autoCreateResource = this.autoCreateResource;
		
		impl.followTheMaster = this.followTheMaster;
		impl.syncPrefetchSize = this.syncPrefetchSize;
		
		// These are the method's parameters. The two-argument path passes the factory's fields,
		// while the TLS overloads of createConnection pass their callers' values.
		impl.keyStorePath = keyStorePath;
	    impl.keyStorePass = keyStorePass;
	    impl.keyStoreCert = keyStoreCert;
	    impl.trustStorePath = trustStorePath;
	    impl.trustStorePass = trustStorePass;
	    impl.cipherSuite = cipherSuite;
	    impl.protocol = protocol;
    	return impl;
    }
    
    /**
     * Sets the follow the master flag for connections created by this factory.
     * @param followTheMaster - true/false
     */
    public void setFollowMaster(boolean followTheMaster)
    {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setFollowMaster(" + followTheMaster + ")");
	this.followTheMaster = followTheMaster;
    }

    /**
     * Sets the retry commit flag for connections created by this factory.
     *
     * @param retryCommit - true/false
     */
    public void setRetryCommit(boolean retryCommit) {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setRetryCommit()");
	this.retryCommit = retryCommit;
    }

    public void setEnableSingleQueueAck(boolean enableSingleQueueAck) {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".enableSingleQueueAck(" + enableSingleQueueAck + ")");
	this.enableSingleQueueAck = enableSingleQueueAck;
    }

    public void setEnableSingleSharedDurableAck(boolean enableSingleSharedDurableAck) {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".enableSingleSharedDurableAck(" + enableSingleSharedDurableAck + ")");
	this.enableSingleSharedDurableAck = enableSingleSharedDurableAck;
    }

    /**
     * Sets whether destinations are auto-created for connections created by this factory.
     * @param autoCreateResource
     */
    public void setAutoCreateResource(boolean autoCreateResource) {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setAutoCreateResource()");
	this.autoCreateResource = autoCreateResource;
    }

    /**
     * Sets whether session and durable names are randomised.
     * @param randomiseRNames true
     */
    public void setRandomiseRNames(boolean randomiseRNames) {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setRandomiseRNames()");
	this.randomiseRNames = randomiseRNames;
    }

    /**
     * Sets whether writes are synchronously forced to disc.
     * @param syncWrites
     */
    public void setSyncWrites(boolean syncWrites) {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setSyncWrites()");
	this.syncWrites = syncWrites;
    }

    /**
     * @deprecated This is now always set
     */
    @Deprecated
    public void setSyncSendPersistent(boolean enabled)
    {
	// This line logs on every call, not only when tracing is on. The value is discarded, and
	// getSyncSendPersistent returns true whatever was passed.
	Constants.logger.log("Calling " + this.getClass().getSimpleName() + ".setSyncSendPersistent() call ignored, value passed " + enabled );
    }

    /**
     * Connections always disconnect after a cluster failure, so the value is not kept;
     * getProperties exports the setting as true.
     */
    public void setDisconnectOnClusterFailure(boolean disconnect)
    {
	// Only a trace line is written. There is no field to change.
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setDisconnectOnClusterFailure() call ignored, value passed " + disconnect);
    }

    /**
     * Use in conjunction with Connection.setSyncWrites to ensure topic acks are synchronously forced to disc
     * @param syncTopicAcks  true/false
     */
    public void setSyncTopicAcks(boolean syncTopicAcks) {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setSynctopicAcks()");
	this.syncTopicAcks = syncTopicAcks;
    }

    /**
     * Use in conjunction with Connection.setSyncWrites to ensure NamedDurable topic acks are synchronously forced to disc
     * @param syncNamedTopicAcks  true/false
     */
    public void setSyncNamedTopicAcks(boolean syncNamedTopicAcks) {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setSyncNamedTopicAcks()");
	this.syncNamedTopicAcks = syncNamedTopicAcks;
    }
    
    public void setAdapterBuffer(int adapterBuffer) {
    	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setAdapterBuffer()");
    	// Zero and negative sizes are ignored with no error. For example, setAdapterBuffer(0)
    	// keeps the previous value.
    	if (adapterBuffer > 0) {
    		this.adapterBuffer = adapterBuffer;
    	}
    }
    
    public void setWriteHandler(int writeHandler) {
    	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setWriteHandler()");
    	// Only values 1 through 5 are accepted. For example, 0 or 6 leaves the previous value in
    	// place and reports nothing.
    	if(writeHandler > 0 && writeHandler <= 5) {
    		this.writeHandler = writeHandler;
    	}
    }

    /**
     * Use in conjunction with Connection.setSyncWrites to ensure queue acks are synchronously forced to disc
     * @param syncQueueAcks  true/false
     */
    public void setSyncQueueAcks(boolean syncQueueAcks) {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setSyncQueueAcks()");
	this.syncQueueAcks = syncQueueAcks;
    }

    public void setUseJMSEngine(boolean useJMSEngine) {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setUseJMSEngine()");
        this.useJMSEngine = useJMSEngine;
    }

    /**
     * Method to set if multiplexed connections are to be used.
     * 
     * @param multiplex - true/false
     */
    public void setEnableMultiplexedConnections(boolean multiplex) {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setEnableMultiplexedConnections()");
        this.multiplex = multiplex;
    }

    /**
     * Apart from setAdapterBuffer and setWriteHandler, none of the numeric setters in this class
     * check the range. A negative value is stored and copied to connections as given.
     */
    public void setInitialConnectionRetry(int initialConnectionRetry) {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setInitialConnectionRetry()");
        this.initialConnectionRetry = initialConnectionRetry;
    }

    public void setConnectionTimeout(long connectionTimeout) {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setConnectionTimeout()");
        this.connectionTimeout = connectionTimeout;
    }

    public void setKeepAlivesMissed(int keepAlivesMissed) {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setKeepAlivesMissed()");
       this.keepAlivesMissed = keepAlivesMissed;
    }

    public void setSyncBatchSize(int syncBatchSize) {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setSyncBatchSize()");
        this.syncBatchSize = syncBatchSize;
    }

    public void setSyncTime(int syncTime) {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setSyncTime()");
        this.syncTime = syncTime;
    }

    public void setGlobalStoreCapacity(int storeCapacity) {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setGlobalStoreCapacity()");
       this.storeCapacity = storeCapacity;
    }

    public void setAutoAckCount(int autoAckCount) {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setAutoAckCount()");
        this.autoAckCount = autoAckCount;
    }

    public void setMaxRedelivery(int redeliveredSize) {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setMaxRedelivery()");
        this.redeliveredSize = redeliveredSize;
    }

    public void setMessageThreadPoolSize(int threadPoolSize) {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setMessageThreadPoolSize()");
        this.threadPoolSize = threadPoolSize;
    }

    public void setMaxUnackedSize(int unAckedSize) {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setMaxUnackedSize()");
        this.unAckedSize = unAckedSize;
    }

    /**
     * Does not touch isInfiniteWindow, which is set separately through setIsInfiniteWindow or the
     * key nirvana.useInfiniteWindowSize.
     */
    public void setQueueWindowSize(int windowSize) {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setQueueWindowSize()");
        this.windowSize = windowSize;
    }

    public boolean getRetryCommit() {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getRetryCommit()");
        return retryCommit;
    }

    public nDurableAttributes.nDurableType getDurableType() {
    	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getDurableType()");
        return durableType;
    }
    
    /**
     * No null check is made. A null type is copied to connections as is, and getProperties then
     * exports both durable flags as false.
     */
    public void setDurableType(nDurableAttributes.nDurableType durableType) {
    	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setDurableType()");
        this.durableType = durableType;
    }

    public boolean getEnabledSingleQueueAck() {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getEnabledSingleQueueAck()");
        return enableSingleQueueAck;
    }

    public boolean getEnabledSingleSharedDurableAck() {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getEnabledSingleSharedDurableAck()");
        return enableSingleSharedDurableAck;
    }

    public boolean getRandomiseRNames() {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getRandomiseRNames()");
        return randomiseRNames;
    }

    public boolean isFollowMaster() {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".isFollowMaster()");
        return followTheMaster;
    }

    public boolean getAutoCreateResource() {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getAutoCreateResource()");
        return autoCreateResource;
    }

    /**
     * @deprecated Send persistent messages are now always synchronous
     */
    @Deprecated
    public boolean getSyncSendPersistent()
    {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getSyncSendPersistent()");

        // Always true, whatever was last passed to setSyncSendPersistent.
        return true;
    }

    public boolean getSyncWrites() {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getSyncWrites()");
        return syncWrites;
    }

    public boolean getSyncTopicAcks() {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getSyncTopicAcks()");
        return syncTopicAcks;
    }

    public boolean getSyncNamedTopicAcks() {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getSyncNamedTopicAcks()");
        return syncNamedTopicAcks;
    }
    
    public int getAdapterBuffer() {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getAdapterBuffer()");
        return adapterBuffer;
    }
    
    public int getWriteHandler() {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getWriteHandler()");
        return writeHandler;
    }


    public boolean getSyncQueueAcks() {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getSyncQueueAcks()");
        return syncQueueAcks;
    }

    public boolean getUseJMSEngine() {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getUseJMSEngine()");
        return useJMSEngine;
    }

    public boolean getEnableMultiplexedConnections() {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getEnableMultiplexedConnections()");
        return multiplex;
    }

    public int getInitialConnectionRetry() {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getInitialConnectionRetry()");
        return initialConnectionRetry;
    }

    public long getConnectionTimeout() {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getConnectionTimeout()");
        return connectionTimeout;
    }

    public int getPermittedKeepAlivesMissed() {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getPermittedKeepAlivesMissed()");
        return keepAlivesMissed;
    }

    public int getSyncBatchSize() {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getSyncBatchSize()");
        return syncBatchSize;
    }

    public int getSyncTime() {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getSyncTime()");
        return syncTime;
    }

    public int getGlobalStoreCapacity() {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getGlobalStoreCapacity()");
        return storeCapacity;
    }

    public int getAutoAckCount() {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getAutoAckCount()");
        return autoAckCount;
    }

    public int getMaxRedelivery() {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getMaxRedelivery()");
        return redeliveredSize;
    }

    public int getMessageThreadPoolSize() {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getMessageThreadPoolSize()");
        return threadPoolSize;
    }

    public int getMaxUnackedSize() {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getMaxUnackedSize()");
        return unAckedSize;
    }

    public int getQueueWindowSize() {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getQueueWindowSize()");
        return windowSize;
    }
    
    public boolean isInfiniteWindow() {
    	// Unlike the other getters, neither this one nor its setter writes a trace line.
    	return isInfiniteWindow;
    }
    
    public void setIsInfiniteWindow(boolean isInfiniteWindow) {
    	this.isInfiniteWindow = isInfiniteWindow;
    }

    public boolean getConxExceptionOnFailure() {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getConxExceptionOnFailure()");
        return onlySendConxExceptionOnReconFail;
    }

    public void setConxExceptionOnFailure(boolean onlySendConxExceptionOnReconFail) {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setConxExceptionOnFailure()");
        this.onlySendConxExceptionOnReconFail = onlySendConxExceptionOnReconFail;
    }

    public int getMaxReconAttempts() {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getMaxReconAttempts()");
        return maxReconAttempts;
    }

    public void setMaxReconAttempts(int maxReconAttempts) {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setMaxReconAttempts()");
        this.maxReconAttempts = maxReconAttempts;
    }

    public void setAutoReconnectAfterACL(boolean autoReconnectAfterACL) {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setAutoReconnectAfterACL()");
        this.autoReconnectAfterACL = autoReconnectAfterACL;
    }

    public boolean getAutoReconnectAfterACL() {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getAutoReconnectAfterACL()");
        return autoReconnectAfterACL;
    }

    public void setImmediateReconnect(boolean immediateReconnect) {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setImmediateReconnect()");
        this.immediateReconnect = immediateReconnect;
    }

    public boolean getReconnectImmediately() {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getReconnectImmediately()");
        return immediateReconnect;
    }

    public void setReconnectInterval(long reconnectInterval) {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setReconnectInterval()");
        this.reconnectInterval = reconnectInterval;
    }

    public long getReconnectInterval() {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getReconnectInterval()");
        return reconnectInterval;
    }

    /*
     * Applies the settings found in the given hashtable; missing or invalid entries are skipped
     * 
     * @param properties - hashtable of the settings
     */
    public void setProperties(Hashtable properties) {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setProperties()");
	// A null or empty table returns before any field is touched.
	if (properties == null || properties.size() <= 0)
	    return;

	try {
	    // Each key has its own try block, so a bad entry only loses its own field. Boolean values
	    // never fail to parse: any text other than "true" in any case yields false. For example,
	    // "yes" or "1" sets retryCommit to false instead of being skipped.
	    this.retryCommit = this.getBooleanValue("nirvana.retryCommit", properties);
	} catch (Exception ex) {
	}

	try {
	    // The Serial key is read first. If it is true, the type is Serial. If it is present but
	    // not true, the Shared key decides between Shared and Named. If the Serial key is absent,
	    // its lookup throws and the type stays as it was, whatever the Shared key says. The same
	    // happens when the Serial key is false and the Shared key is absent.
	    if(this.getBooleanValue("nirvana.enableSerialDurable", properties)) {
	    	this.setDurableType(nDurableAttributes.nDurableType.Serial);
	    } else if(this.getBooleanValue("nirvana.enableSharedDurable", properties)) {
	    	this.setDurableType(nDurableAttributes.nDurableType.Shared);
	    } else {
	    	this.setDurableType(nDurableAttributes.nDurableType.Named);
	    }
	} catch (Exception ex) {
	}

	try {
	    this.enableSingleQueueAck = this.getBooleanValue("nirvana.useSingleQueueAck", properties);
	} catch (Exception ex) {
	}

	try {
	    this.enableSingleSharedDurableAck = this.getBooleanValue("nirvana.useSingleSharedDurableAck", properties);
	} catch (Exception ex) {
	}

	try {
	    this.randomiseRNames = this.getBooleanValue("nirvana.randomiseRNames", properties);
	} catch (Exception ex) {
	}

	try {
	    this.syncWrites = this.getBooleanValue("nirvana.syncWrites", properties);
	} catch (Exception ex) {
	}

	try {
	    this.syncQueueAcks = this.getBooleanValue("nirvana.syncQueueAcks", properties);
	} catch (Exception ex) {
	}

	try {
	    this.syncTopicAcks = this.getBooleanValue("nirvana.syncTopicAcks", properties);
	} catch (Exception ex) {
	}

	try {
	    this.useJMSEngine = this.getBooleanValue("nirvana.useJMSEngine", properties);
	} catch (Exception ex) {
	}

	try {
	    this.multiplex = this.getBooleanValue("nirvana.enableMultiplexedConnections", properties);
	} catch (Exception ex) {
	}

	try {
	    // The entry's toString() is parsed, so an Integer 5 and the string "5" both work. Values
	    // such as "5.0" or " 5" throw NumberFormatException, and the field is kept.
	    this.initialConnectionRetry = this.getIntValue("nirvana.initialRetryCount", properties);
	} catch (Exception ex) {
	}

	try {
	    this.keepAlivesMissed = this.getIntValue("nirvana.PermittedKeepAlivesMissed", properties);
	} catch (Exception ex) {
	}

	try {
	    // Parsed as a long with Long.parseLong. The key is spelled with a capital C, unlike most
	    // keys here.
	    this.connectionTimeout = this.getLongValue("nirvana.ConnectionTimeout", properties);
	} catch (Exception ex) {
	}

	try {
	    this.syncBatchSize = this.getIntValue("nirvana.syncBatchSize", properties);
	} catch (Exception ex) {
	}

	try {
	    this.syncTime = this.getIntValue("nirvana.syncTime", properties);
	} catch (Exception ex) {
	}

	try {
	    this.storeCapacity = this.getIntValue("nirvana.globalStoreCapacity", properties);
	} catch (Exception ex) {
	}

	try {
	    this.autoAckCount = this.getIntValue("nirvana.autoAckCount", properties);
	} catch (Exception ex) {
	}

	try {
	    this.redeliveredSize = this.getIntValue("nirvana.maxRedelivery", properties);
	} catch (Exception ex) {
	}

	try {
	    this.threadPoolSize = this.getIntValue("nirvana.messageThreadPoolSize", properties);
	} catch (Exception ex) {
	}

	try {
	    this.unAckedSize = this.getIntValue("nirvana.maxUnackedSize", properties);
	} catch (Exception ex) {
	}
	
	try{
	    this.windowSize = this.getIntValue("nirvana.queueWindowSize", properties);
	} catch (Exception ex) {
	}

	try {
	    // The key is capitalised as MaxReconnectAttempts, and a lookup in a Hashtable matches case
	    // exactly.
	    this.maxReconAttempts = this.getIntValue("nirvana.MaxReconnectAttempts", properties);
	} catch (Exception ex) {
	}

	try {
	    this.onlySendConxExceptionOnReconFail = this
		    .getBooleanValue("nirvana.conxExceptionOnRetryFailure", properties);
	} catch (Exception e) {
	}
	
	try {
	    this.isInfiniteWindow = this.getBooleanValue("nirvana.useInfiniteWindowSize", properties);
	} catch (Exception ex) {
	}
	
	try {
	    this.autoCreateResource = this.getBooleanValue("nirvana.autoCreateResource", properties);
	} catch (Exception ex) {
	}
	
	try {
	    // This key has no "nirvana." prefix, unlike every other key this method reads.
	    this.followTheMaster = this.getBooleanValue("FollowTheMaster", properties);
	} catch (Exception ex) {
	}
	
	// As for the other keys, a missing SSL key or a non-String entry (ClassCastException) leaves
	// the field unchanged.
	try
	{
		// A Hashtable cannot hold null values, so when a key is present the cast yields a non-null
		// string. This path can never set a TLS field back to null.
		if (properties.containsKey("nirvana.ssl.keystore.path"))
			this.keyStorePath = (String) properties.get("nirvana.ssl.keystore.path");
	} catch (Exception ex) {
	}


	try
	{
		if (properties.containsKey("nirvana.ssl.keystore.pass"))
			this.keyStorePass = (String) properties.get("nirvana.ssl.keystore.pass");
	} catch (Exception ex) {
	}


	try
	{
		if (properties.containsKey("nirvana.ssl.keystore.cert"))
			this.keyStoreCert = (String) properties.get("nirvana.ssl.keystore.cert");
	} catch (Exception ex) {
	}


	try
	{
		if (properties.containsKey("nirvana.ssl.truststore.path"))
			this.trustStorePath = (String) properties.get("nirvana.ssl.truststore.path");
	} catch (Exception ex) {
	}

	
	try
	{
		if (properties.containsKey("nirvana.ssl.truststore.pass"))
			this.trustStorePass = (String) properties.get("nirvana.ssl.truststore.pass");
	} catch (Exception ex) {
	}

	
	try
	{
		// The value is read directly rather than checked first with containsKey, since a null
		// result already means the key is absent.
		String ciphers = (String) properties.get("nirvana.ssl.ciphersuite");
		if (ciphers != null)
		{
			// Commas split the string with no trimming, and trailing empty parts are dropped. For
			// example, "A, B" gives ["A", " B"], "A,B," gives ["A", "B"], and "" gives [""].
			this.cipherSuite = ciphers.split(",");
		}
	} catch (Exception ex) {
	}	
	
	try
	{
		if (properties.containsKey("nirvana.ssl.protocol"))
			this.protocol = (String) properties.get("nirvana.ssl.protocol");
	} catch (Exception ex) {
	}	
    }

    /**
     * A missing key throws a plain Exception, so the catch blocks in setProperties treat an absent
     * key the same way as a value that fails to parse.
     */
    public int getIntValue(String key, Hashtable properties) throws Exception {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getIntValue()");
	Object found = properties.get(key);

	if (found == null)
	    throw new Exception("Key not found");

	String value = found.toString();
	return Integer.parseInt(value);
    }

    public long getLongValue(String key, Hashtable properties) throws Exception {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getLongValue()");
	Object found = properties.get(key);

	if (found == null)
	    throw new Exception("Key not found");

	String value = found.toString();
	return Long.parseLong(value);
    }

    /**
     * Boolean.valueOf(String) returns true only for "true", ignoring case. For example, "TRUE"
     * gives true and "on" gives false. Once a value is found, this method never throws.
     */
    public boolean getBooleanValue(String key, Hashtable properties) throws Exception {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getBooleanValue()");
	Object found = properties.get(key);

	if (found == null)
	    throw new Exception("Key not found");

	String value = found.toString();
	return Boolean.valueOf(value);
    }
    
    /*
     * Returns the destination name this factory is bound to
     */
    public String getRNAME()
    {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getRNAME()");
	// With no destination set, as after the no-argument constructor with no setRNAME call yet,
	// this dereference throws NullPointerException.
	return this.myDestination.getRNAME();
    }
    
    /*
     * Sets the destination that connections created by this factory are bound to
     */
    public void setRNAME(String rname)
    {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setRNAME()");
	// Each call makes a new DestinationImpl. Connections created before the call keep the
	// destination object they were built with.
	this.myDestination = new DestinationImpl(rname);
    }
    
    /**
     * Allows stores to be set to enable TLS on the connection (null password allowed)
     * @param keyStorePath - path to the java key store
     * @param keyStorePass - password for java key store (null allowed)
     * @param trustStorePath - path to the trust store
     * @param trustStorePass - password for java trust store (null allowed)
     */
    public void setSSLStores(String keyStorePath, String keyStorePass, String trustStorePath, String trustStorePass)
    {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setSSLStores()");
	// Passes null for keyStoreCert, so this overload clears any cert set earlier.
	setSSLStores(keyStorePath, keyStorePass, null, trustStorePath, trustStorePass);
    }
    
    /**
     * Allows stores to be set to enable TLS on the connection (null password allowed)
     * @param keyStorePath - path to the java key store
     * @param keyStorePass - password for java key store (null allowed)
     * @param keyStoreCert - mapping to the keystore cert
     * @param trustStorePath - path to the trust store
     * @param trustStorePass - password for java trust store (null allowed)
     */
    public void setSSLStores(String keyStorePath, String keyStorePass, String keyStoreCert,  String trustStorePath, String trustStorePass)
    {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setSSLStores()");
	// The values are stored as given, with no checks. The cipher suite and protocol are left
	// untouched.
	this.keyStorePath = keyStorePath;
	this.keyStorePass = keyStorePass;
	this.keyStoreCert = keyStoreCert;
	this.trustStorePath = trustStorePath;
	this.trustStorePass = trustStorePass;

    }
    
    /**
     * Sets a list of cipher suites (provider specific names) for connections created by this factory
     * @param cipherSuite - use this as enabled cipher suite
     */
    public void setSSLEnabledCiphers(String[] cipherSuite)
    {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setSSLEnabledCiphers()");
	// The array is stored by reference, so if the caller changes its elements later, connections
	// created afterwards see the change.
	this.cipherSuite = cipherSuite;
    }
       
    /**
     * Sets the TLS protocol for connections created by this factory
     * @param protocol - TLS protocol to use
     */
    public void setSSLProtocol(String protocol)
    {
	if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setSSLProtocol()");
	this.protocol = protocol;
    }

    /**
     * Return the key store path for this factory
     */
    public String getKeyStorePath()
    {
        return keyStorePath;
    }

    /**
     * Returns the key store password for this factory
     */
    public String getKeyStorePass()
    {
        return keyStorePass;
    }

    /**
     * Returns the keystore cert for this factory
     */
    public String getKeyStoreCert()
    {
        return keyStoreCert;
    }

    /**
     * Returns the trust store path for this factory
     */
    public String getTrustStorePath()
    {
        return trustStorePath;
    }
    
    /**
     * Returns the trust store password for this factory
     */
    public String getTrustStorePass()
    {
        return trustStorePass;
    }

    /**
     * Returns the cipher suites for this factory
     */
    public String[] getEnabledCiphers()
    {
        return cipherSuite;
    }
    
    /**
     * Returns the TLS protocol for this factory
     */
    public String getSSLProtocol()
    {
        return protocol;
    }
    
	@Override
	public Reference getReference() throws NamingException {
		
		if (Constants.trace) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getReference()");
		// The properties are exported before the Reference is built. A failure there surfaces as
		// its own NamingException, not as the one built below.
		String str = getPropertiesString();
		try
		{
			// The Reference names javax.jms.ConnectionFactory as its class. Its one address has
			// type "ConnectionFactory" and holds the destination name, or null when none is set.
			// ConnectionFactoryFactory is named as the factory class. The JSON text goes in the
			// fourth argument, which the Reference keeps as its factory location.
			return new Reference(ConnectionFactory.class.getName(),
			new StringRefAddr("ConnectionFactory", myDestination != null ? myDestination.getRNAME() : null),
			ConnectionFactoryFactory.class.getName(),
			str);
		}
		catch (Exception ex)
		{
			NamingException e = new NamingException("Error while creating reference object for connection factory.");
			// The original exception is kept as the root cause so the caller can inspect it.
			e.setRootCause(ex);
			throw e;
		}
	}
	
	protected String getPropertiesString() throws NamingException
	{
		try {
			// Decoding with the charset name can throw the checked UnsupportedEncodingException,
			// which this catch block also wraps.
			byte[] bs = JSONConverter.toJSON(getProperties(), true);
			return new String(bs, "UTF-8");
		} catch (Exception ex) {
			NamingException e = new NamingException("Error while exporting connection factory properties.");
			e.setRootCause(ex);
			throw e;
		}
	}
	
	public fEventDictionary getProperties()
	{
		   // The keys written here are not the ones setProperties reads, so this export cannot be
		   // fed straight back into setProperties.
		   fEventDictionary d = new fEventDictionary();
		   
		   d.put("JMS_my-channels_EnableMultiplexedConnections", getEnableMultiplexedConnections());
		   d.put("JMS_my-channels_RandomRNames", getRandomiseRNames());
		   d.put("JMS_my-channels_RetryCommit", getRetryCommit());
		   d.put("JMS_my-channels_ConxExceptionOnRetryFailure", getConxExceptionOnFailure());
		   d.put("JMS_my-channels_MaxReconnectAttempts", getMaxReconAttempts());
		   // The durable type is exported as two flags. Named gives false for both, Shared sets
		   // only EnableSharedDurable, and Serial sets only EnableSerialDurable.
		   d.put("JMS_my-channels_EnableSharedDurable", getDurableType() == nDurableAttributes.nDurableType.Shared);
		   d.put("JMS_my-channels_EnableSerialDurable", getDurableType() == nDurableAttributes.nDurableType.Serial);
		   d.put("JMS_my-channels_EnableSingleSharedDurableAck", getEnabledSingleSharedDurableAck());
		   d.put("JMS_my-channels_EnableSingleQueueAck", getEnabledSingleQueueAck());
		   d.put("JMS_my-channels_SyncWritesToDisc", getSyncWrites());
		   // Always true, since getSyncSendPersistent returns a constant.
		   d.put("JMS_my-channels_SyncSendPersistent", getSyncSendPersistent());
		   d.put("JMS_my-channels_InitialConnectionRetryCount", getInitialConnectionRetry());
		   d.put("JMS_my-channels_SyncBatchSize", getSyncBatchSize());
		   d.put("JMS_my-channels_SyncTime", getSyncTime());
		   d.put("JMS_my-channels_GlobalStoreCapacity", getGlobalStoreCapacity());
		   d.put("JMS_my-channels_AutoAckCount", getAutoAckCount());
		   d.put("JMS_my-channels_WindowSize", getQueueWindowSize());
		   d.put("JMS_my-channels_useInfiniteWindowSize", isInfiniteWindow());
		   d.put("JMS_my-channels_UnAckedSize", getMaxUnackedSize());
		   d.put("JMS_my-channels_RedliveredSize", getMaxRedelivery());
		   d.put("JMS_my-channels_ThreadPoolSize", getMessageThreadPoolSize());
		   d.put("JMS_my-channels_AutoReconnectAfterACL", getAutoReconnectAfterACL());
		   d.put("JMS_my-channels_ImmediateReconnect", getReconnectImmediately());
		   d.put("JMS_my-channels_ReconnectInterval", getReconnectInterval());
		   d.put("JMS_my-channels_UseJMSEngine", getUseJMSEngine());
		   d.put("JMS_my-channels_DisconnectAfterClusterFailure", true);
		   d.put("JMS_my-channels_ConnectionTimeout", getConnectionTimeout());
		   d.put("JMS_my-channels_PermittedKeepAlivesMissed", getPermittedKeepAlivesMissed());
		   d.put("JMS_my-channels_SyncNamedTopicAcks", getSyncNamedTopicAcks());
		   d.put("JMS_my-channels_AdapterBuffer", getAdapterBuffer());
		   d.put("JMS_my-channels_WriteHandler", getWriteHandler());
		   d.put("JMS_my-channels_SyncQueueAcks", getSyncQueueAcks());
		   d.put("JMS_my-channels_SyncTopicAcks", getSyncTopicAcks());
		   d.put("JMS_my-channels_AutoCreateResource", getAutoCreateResource());
		   d.put("JMS_my-channels_FollowMaster", isFollowMaster());
		   // Read through the private getter, which writes no trace line.
		   d.put("JMS_my-channels_SyncPrefetchSize", this.getSyncPrefetchSize());
		   // Dynamic entries are written after all the fixed keys, and their keys and values are
		   // passed through unchanged.
		   for (Map.Entry<String, Object> e : dynamicProperties.entrySet()) {
			   		d.put(e.getKey(), e.getValue());
		   }
		   return d;
	}

	    /**
     * Returns the size to use for synchronous message fetching for this factory
     * @return the size to use for prefetching
     */
	private int getSyncPrefetchSize() {
		return syncPrefetchSize;
	}

	
	/**
     * Sets the size to use for synchronous message prefetching for connections created by this factory.
     *
     * @param syncPrefetchSize
     */
	public void setSyncPrefetchSize(int syncPrefetchSize)
	{
		// No range check is made and no trace line is written. The value reaches only connections
		// created after this call.
		this.syncPrefetchSize = syncPrefetchSize;
	}
	
}
