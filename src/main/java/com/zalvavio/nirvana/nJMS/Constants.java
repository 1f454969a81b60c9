package com.zalvavio.nirvana.nJMS;

import com.zalvavio.foundation.logger.fLoggerUtils;
import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zalvavio.nirvana.client.nConstants;

import java.io.Serializable;
import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

public class Constants
{
	/**
	 * These fields are read from system configuration once, in declaration order, when the class
	 * loads. The setters below change them for the whole JVM afterwards. Unless a setter says
	 * otherwise, it stores its argument without the lower bounds the loaders apply.
	 */
	private static int sWindowSize = loadWindowSize();
	private static boolean sInfiniteWindow = loadInfiniteWindow();
	private static int sSyncPrefetchSize = loadSyncPrefetchSize();
	private static int sThreadPoolSize = loadThreadPoolSize();
	private static int sMaxUnAckedSize = loadMaxUnacknowledgedSize();
	private static int sMaxRedeliveredSize = loadMaxRedeliveredMapSize();
	private static int sAutoAckCount = loadAutoAckCount();
	private static int sGlobalCapacity = loadGlobalCapacity();
	private static boolean useJMSEng = loadJMSEngine();
	
	private static boolean sessionMultiplexing = loadEnableMultiplexing();
	private static boolean syncWrites = loadSyncWrites();
	
	private static int syncTime = loadSyncTime();
	private static int syncBatchSize = loadSyncBatchSize();
	
	private static boolean syncTopicAcks = loadSyncTopicAcks();
	private static boolean syncNamedTopicAcks = loadSyncNamedTopicAcks();
	
	private static int adapterBuffer = loadAdapterBuffer();
	private static int writeHandler = loadWriteHandler();

	
	private static boolean syncQueueAcks = loadSyncQueueAcks();
	
	private static int InitialRetryCount = loadInitialRetry();
	/**
	 * This is loaded through the int helper, so the configured timeout is limited to the int range
	 * even though the field is long.
	 */
	private static long ConnectionTimeout = loadConnectionTimeout();
	private static int PermittedKeepAlivesMissed = loadPermittedKeepAlivesMissed();
	
	private static boolean randomizeRNAMEList = loadRNameListBehavior();
	private static boolean enableSharedDurable = loadEnableSharedDurable();
	private static boolean enableSerialDurable = loadEnableSerialDurable();
	private static boolean enableSingleQueueAck = loadEnableSingleQueueAck();
	private static boolean enableSingleSharedDurableAck = loadEnableSingleSharedDurableAck();
	private static boolean enableAutoCreateResource = loadEnableAutoCreateResource();
	private static boolean enableCommitRetry = loadCommitRetry();
	private static boolean onlySendConxExceptionOnReconFail = loadSendConxOnRetryFailure();
	private static int MaxReconAttempts = loadMaxReconAttempts();
	
	private static boolean enableAutoMaintenance = loadEnableAutoMaintenance();
	
	private static boolean enableContextCaching = loadEnableContextCaching();
	
	private static boolean followTheMaster = loadFollowTheMaster();
	
	private static String keyStorePath =  loadKeyStorePath();
	private static String keyStorePass =  loadKeyStorePass();
	private static String keyStoreCert =  loadKeyStoreCert();

	private static String trustStorePath =  loadTrustStorePath();
	private static String trustStorePass =  loadTrustStorePass();

	private static String[] cipherSuite  =  loadCipherSuite();

	private static String protocol  =  loadProtocol();
	
	public final static int JMSMajorVersion = 1; // JMS major version
	public final static int JMSMinorVersion = 1; // JMS minor version
	public final static String JMSVersion = "1.1"; 
	public final static String JMSProviderName = "my-channels";
	public final static String JMSProviderNameReportedName = "Universal Messaging";
	public final static int ProviderMajorVersion = 10;
	public final static int ProviderMinorVersion = 15;
	public final static int ProviderServicePack = 0;
	public final static String ProviderVersion = "10.15.0 Build 10.15.0.2.526 October 21 2022"; // JMS provider version.  Include anything you like, but make sure major, minor, servicePack match other values


	/**
	 * returns weather we should ask for the list of RNames in a random order
	 * @return bool
	 */
	public static boolean getRandomizeRNames()
	{
		return randomizeRNAMEList;
	}

	/**
	 * set weather we should ask for the list of RNames in a random order
	 * @param random
	 */
	public static void setRandmizeRNames(boolean random)
	{
		randomizeRNAMEList = random;
	}
	
	public static boolean useJMSEngine()
	{
		return useJMSEng;
	}
	
	public static void setJMSEngine(boolean flag)
	{
		useJMSEng = flag;
	}
	
	public static boolean enableAutoMaintenance()
	{
		return enableAutoMaintenance;
	}
	
	public static boolean isFollowTheMaster()
	{
		return followTheMaster;
	}
	
	public static void setFollowTheMaster(boolean value)
	{
		followTheMaster = value;
	}
	
	public static void setEnableAutoMaintenance(boolean enabled)
	{
		enableAutoMaintenance = enabled;
	}
	
	/**
	 * Constants provides an interface to setting system nirvana configuration
	 * parameters in a type safe way.  Each setting provide a get and set method
	 * for its value. 
	 */
		
	/**
	 * Allows a client to turn on/off session multiplexing
	 * 
	 */
	public static boolean enableMultiplexing()
	{
		return sessionMultiplexing;
	}
	/**
	 * Allows a client to turn on/off session multiplexing
	 * 
	 */
	public static void setEnableMultiplexing(boolean enable)
	{
		sessionMultiplexing = enable;
	}
	
	// SYNCWRITES
	public static boolean getSyncWritesToDisc()
	{
		return syncWrites;
	}
	
	// SYNCSENDPERSISTENT READ Only
	/**
	 * @deprecated
	 */
	public static boolean getSyncSendPersistent()
	{
		// This always reports true, and its setter below does nothing, so the value cannot be
		// changed.
		return true;
	}
	
	// SYNCTOPICACKS
	public static boolean getSyncTopicAcks()
	{
		return syncTopicAcks;
	}
		
	// SYNCNAMEDTOPICACKS
	public static boolean getSyncNamedTopicAcks()
	{
		return syncNamedTopicAcks;
	}
	
	// NIRVANA.ADAPTERBUFFER GET and SET
	public static int getAdapterBuffer()
	{
		return adapterBuffer;
	}
	// NIRVANA.WRITEHANDLER GET and SET
	public static int getWriteHandler()
	{
		return writeHandler;
	}
	
	public static void setAdapterBuffer(int value)
	{
		// Zero or negative sizes are ignored and the current value is kept.
		if(value > 0)
			adapterBuffer = value;
	}
	public static void setWriteHandler(int value)
	{
		// Only 1 to 5 is accepted, the same range the loader enforces. Other values are ignored
		// without notice.
		if(value > 0 && value <= 5)
			writeHandler = value;
	}
	
	
	// SYNCNAMEDTOPICACKS SET
	public static void setSyncNamedTopicAcks(boolean enabled)
	{
		syncNamedTopicAcks = enabled;
	}
	
	// SYNCQUEUEACKS GET and SET
	public static boolean getSyncQueueAcks()
	{
		return syncQueueAcks;
	}
	public static void setSyncQueueAcks(boolean enabled)
	{
		syncQueueAcks = enabled;
	}
	
	// SYNCTOPICACKS SET
	
	public static void setSyncTopicAcks(boolean enabled)
	{
		syncTopicAcks = enabled;
	}
	
	// SYNCWRITES SET
	public static void setSyncWritesToDisc(boolean enabled)
	{
		syncWrites = enabled;
	}
	
	// SYNCSENDPERSISTENT SET
	/**
	 * @deprecated
	 */
	public static void setSyncSendPersistent(boolean enabled)
	{
	}
	
	public static boolean getEnableSharedDurable()
	{
		return enableSharedDurable;
	}

	public static boolean getEnableSerialDurable()
	{
		return enableSerialDurable;
	}
	
	public static boolean getEnabledAutoCreateResource()
	{
		return enableAutoCreateResource;
	}
	
	public static boolean getRetryCommit()
	{
		return enableCommitRetry;
	}
	
	public static void setRetryCommit(boolean enabled)
	{
		enableCommitRetry = enabled;
	}
	
	public static boolean getConxExceptionOnFailure()
	{
		return onlySendConxExceptionOnReconFail;
	}
	
	public static void setConxExceptionOnFailure(boolean enabled)
	{
		onlySendConxExceptionOnReconFail = enabled;
	}
	
	public static void setEnableSingleQueueAck(boolean enabled)
	{
		enableSingleQueueAck = enabled;
	}
	
	public static void setEnableSingleSharedDurableAck(boolean enabled)
	{
		enableSingleSharedDurableAck = enabled;
	}
	
	public static void setEnableSharedDurable(boolean enabled)
	{
		enableSharedDurable = enabled;
	}

	public static void setEnableSerialDurable(boolean enabled)
	{
		enableSerialDurable = enabled;
	}
	
	public static void setEnabledAutoCreateResource(boolean enabled)
	{
		enableAutoCreateResource = enabled;
	}
	
	public static boolean getEnabledSingleQueueAck()
	{
		return enableSingleQueueAck;
	}
	
	public static boolean getEnabledSingleSharedDurableAck()
	{
		return enableSingleSharedDurableAck;
	}
	/**
	 * The clientside PubQueue window size to be used by this client, set on a perAOP basis
	 * 
	 */
	public static int getConfiguredWindowSize()
	{
		return sWindowSize;
	}
	/**
	 * The clientside PubQueue window size to be used by this client, set on a perAOP basis
	 * @param windowSize
	 */
	public static void setConfiguredWindowSize(int windowSize)
	{
		// Any value is stored here, including 0 or less, which the loader would have replaced with
		// 100.
		sWindowSize = windowSize;
	}
	
	/**
	 * The number of events to fetch from the server when performing a sync call to the server, like fetchAndSubscribe on a QUEUE 
	 * 
	 */
	public static int getConfiguredSyncPrefetchSize()
	{
		return sSyncPrefetchSize;
	}
	/**
	 * The number of events to fetch from the server when performing a sync call to the server, like fetchAndSubscribe on a QUEUE  
	 * 
	 */
	public static void setSyncPrefetchSize(int prefetchSize)
	{
		sSyncPrefetchSize = prefetchSize;		
	}
	/**
	 * Should there be an infinite consume window
	 */
	public static boolean isInfiniteWindow()
	{
		return sInfiniteWindow;
	}
	/**
	 * Should there be an infinite consume window
	 * @param infiniteWindow
	 */
	public static void setIsInfiniteWindow(boolean infiniteWindow)
	{
		sInfiniteWindow = infiniteWindow;		
	}
	
	/**
	 * The number of messages queued before a Session is created
	 * 
	 */
	public static int getMessageThreadPoolSize()
	{
		return sThreadPoolSize;
	}
	
	/**
	 * The number of messages queued before a Session is created
	 * @param poolSize
	 */
	public static void setMessagThreadPoolSize(int poolSize)
	{
		sThreadPoolSize = poolSize;
	}

	/**
	 * The maximum size of the Consumers Recovery queue
	 * 
	 */
	public static int getMaxUnacknowledgedSize()
	{
		return sMaxUnAckedSize;
	}
	
	/**
	 * The maximum size of the Consumers Recovery queue
	 * @param nSize
	 */
	public static void setMaxUnacknowledgedSize(int nSize)
	{
		sMaxUnAckedSize = nSize;
	}
	
	/**
	 * The maximum number of messages that can be redelivered with no acknowledgement
	 * 
	 */
	public static int getMaxRedeliveredSize()
	{
		return sMaxRedeliveredSize;
	}
	
	/**
	 * The maximum number of messages that can be redelivered with no acknowledgement
	 * @param nSize
	 */
	public static void setMaxRedeliveredSize(int nSize)
	{
		sMaxRedeliveredSize = nSize;
	}
	
	/**
	 *  The maximum number of messages that will be explicitly acknowledged back to the Server if no other call is made back to the server.
	 *  
	 * @return a int representing the message count
	 */
	public static int getAutoAckCount()
	{
		return sAutoAckCount;
	}
	
	/**
	 *  The maximum number of messages that will be explicitly acknowledged back to the Server if no other call is made back to the server.
	 */
	public static void setAutoAckCount(int count)
	{
		sAutoAckCount = count;
	}
	
	/**
	 * Get the estimated number of remaining spaces left in the ASECServer's Global Store configured on the client connection paramteters configured in C&C
	 * or on the ASECServer 
	 * @return a int representing the remaining space in the Global Store
	 */
	public static int getGlobalStoreCapacity()
	{
		return sGlobalCapacity;
	}
	/**
	 * Set the estimated number of remaining spaces left in the ASECServer's Global Store
	 * 
	 * This should only be used to set the max store size when infinite global stores are enabled on the ASECServer.
	 * This can only take effect once infinite global stores are enabled the server
	 * 
	 * @param nSpace the remaining space in the Global Store
	 */
	public void setGlobalStoreCapacity(int nSpace)
	{
		// This is an instance method, yet it writes a static field, so a change made through any
		// instance applies to every user of the class.
		sGlobalCapacity = nSpace;
	}
	
	/**
	 * The maximum number of events that can be queued on the client when using syncWrites
	 * @return a int representing the count
	 */
	public static int getSyncBatchSize()
	{
		return syncBatchSize;
	}
	
	/**
	 * The maximum number of events that can be queued on the client when using syncWrites
	 */
	public static void setSyncBatchSize(int count)
	{
		syncBatchSize = count;
	}
	
	/**
	 * The maximum time that can elapse before an event is submitted to the server to avoid buffer timeouts
	 * 
	 * @return a int representing the time delay
	 */
	public static int getSyncTime()
	{
		return syncTime;
	}
	
	/**
	 * The maximum time that can elapse before an event is submitted to the server to avoid buffer timeouts
	 */
	public static void setSyncTime(int delay)
	{
		syncTime = delay;
	}
	
	/**
	 * Allows the ProducerSession to cache a nJMSContext
	 * @param enable
	 */
	public static void setEnableContextCaching(boolean enable)
	{
		enableContextCaching = enable;
	}
	/**
	 * Allows the ProducerSession to cache a nJMSContext
	 */
	public static boolean getEnableContextCaching()
	{
		return enableContextCaching;
	}
	
	public static void setKeyStorePath(String path)
	{
		keyStorePath = path;
	}

	public static void setKeyStorePass(String pass)
	{
		keyStorePass = pass;
	}

	public static void setKeyStoreCert(String cert)
	{
		keyStoreCert = cert;
	}

	public static void setTrustStorePath(String path)
	{
		trustStorePath = path;
	}

	public static void setTrustStorePass(String pass)
	{
		trustStorePass = pass;
	}

	public static void setCipherSuite(String[] suites)
	{
		cipherSuite = suites;
	}

	public static void setProtocol(String value)
	{
		protocol = value;
	}

	public static String getKeyStorePath()
	{
		return keyStorePath;
	}

	public static String getKeyStorePass()
	{
		return keyStorePass;
	}

	public static String getKeyStoreCert()
	{
		return keyStoreCert;
	}

	public static String getTrustStorePath()
	{
		return trustStorePath;
	}

	public static String getTrustStorePass()
	{
		return trustStorePass;
	}

	public static String[] getCipherSuite()
	{
		// The stored array itself is returned, so changes the caller makes to it are seen by every
		// later caller.
		return cipherSuite;
	}

	public static String getProtocol()
	{
		return protocol;
	}
	
	private static boolean loadRNameListBehavior()
	{
		return fSystemConfiguration.getBoolean("nirvana.randomiseRNames", false);
	}
	
	private static boolean loadJMSEngine()
	{
		return fSystemConfiguration.getBoolean("nirvana.useJMSEngine", true);
	}
	
	private static boolean loadEnableAutoMaintenance()
	{
		return fSystemConfiguration.getBoolean("nirvana.enableAutoMaintenance", true);
	}
	
	private static boolean loadEnableContextCaching()
	{
		return fSystemConfiguration.getBoolean("nirvana.enableContextCaching", true);
	}
	
	private static boolean loadFollowTheMaster()
	{
		return fSystemConfiguration.getBoolean("FollowTheMaster", false);
	}
	
	private static boolean loadEnableMultiplexing()
	{
		return fSystemConfiguration.getBoolean("nirvana.enableMultiplexedConnections", true);
	}
	
	
	private static boolean loadSyncWrites()
	{
		return fSystemConfiguration.getBoolean("nirvana.syncWrites",false);
	}	

	private static boolean loadSyncTopicAcks()
	{
		return fSystemConfiguration.getBoolean("nirvana.syncTopicAcks", true);
	}
	
	
	private static boolean loadSyncNamedTopicAcks()
	{
		boolean config = true;
        String res = fSystemConfiguration.getProperty("nirvana.syncNamedTopicAcks",config + "");
        if(res!=null)
        {
        	// Only the exact lowercase string "false" turns this off. "FALSE", "no" or "0" leave
        	// it true.
        	boolean result = res.equals("false");
        	if(result == true)
        	{
        		config = false;
        	}
        }
		return config;
	}
	
	
	private static int loadAdapterBuffer()
	{
		// The default is the socket receive buffer size. A non-numeric value or a value of 0 or
		// less falls back to it.
		int config = nConstants.getSocketReceiveBufferSize();
		try
		{
			String res = fSystemConfiguration.getProperty("nirvana.adapterBuffer",config + "");
			if(res!=null)
			{
				int result  = Integer.parseInt(res);
				if(result > 0)
				{
					config = result;
				}
			}
		}catch(NumberFormatException e){}
		return config;
	}
	
	private static int loadWriteHandler()
	{
		int config = fSystemConfiguration.getInt("nirvana.writeHandler", 3);
		// Valid values are 1 to 5. Anything else, for example 0 or 9, gives 3.
		if(config <= 0 || config > 5)
			config = 3;
		return config;
	}
		
	
	private static boolean loadSyncQueueAcks()
	{
		return fSystemConfiguration.getBoolean("nirvana.syncQueueAcks", true);
	}
	
	private static boolean loadEnableSharedDurable()
	{
		return fSystemConfiguration.getBoolean("nirvana.enableSharedDurable", false);
	}
	
	private static boolean loadEnableSerialDurable()
	{
		return fSystemConfiguration.getBoolean("nirvana.enableSerialDurable", false);
	}
	
	private static boolean loadEnableAutoCreateResource()
	{
		return fSystemConfiguration.getBoolean("nirvana.autoCreateResource", true);
	}
	
	private static boolean loadEnableSingleQueueAck()
	{
		return fSystemConfiguration.getBoolean("nirvana.useSingleQueueAck", false);
	}
	
	private static boolean loadEnableSingleSharedDurableAck()
	{
		return fSystemConfiguration.getBoolean("nirvana.useSingleSharedDurableAck", false);
	}
	
	private static boolean loadCommitRetry()
	{
		return fSystemConfiguration.getBoolean("nirvana.retryCommit", false);
	}
	
	
	private static boolean loadSendConxOnRetryFailure()
	{
		return fSystemConfiguration.getBoolean("nirvana.conxExceptionOnRetryFailure", false);
	}
	
	private static int loadInitialRetry()
	{
		return getIntProperty("nirvana.initialRetryCount", 2, 0);
	}
	
	private static long loadConnectionTimeout()
	{
		return getIntProperty("nirvana.ConnectionTimeout", 10000, 1000);
	}
	
	private static int loadPermittedKeepAlivesMissed()
	{
		return getIntProperty("nirvana.PermittedKeepAlivesMissed", 2, 0);
	}
	
	private static int loadMaxReconAttempts()
	{
		return getIntProperty("nirvana.MaxReconnectAttempts", -1, 0);
	}
	
	
	
	private static int loadWindowSize()
	{
		return getIntProperty("nirvana.queueWindowSize", 100, 0);
	}
	
	private static int loadSyncPrefetchSize()
	{
		int config = 1;
		try
		{
			// There is no default passed here, so an unset key gives null and keeps 1. Parse
			// failures and values below 1 also keep 1.
			String res = fSystemConfiguration.getProperty("nirvana.syncPrefetchSize");	
			if(res!=null)
			{
				int result  = Integer.parseInt(res);
				if(result > 0)
				{
					config = result;
				}
			}
		}catch(Throwable e){}
		
		return config;
	}
	
	private static boolean loadInfiniteWindow()
	{
		return fSystemConfiguration.getBoolean("nirvana.useInfiniteWindowSize",false);
	}
	
	private static int loadSyncBatchSize()
	{
		return getIntProperty("nirvana.syncBatchSize", 50, 0);
	}
	
	private static int loadSyncTime()
	{
		return getIntProperty("nirvana.syncTime", 20, 0);
	}
	
	private static int loadThreadPoolSize()
	{
		return getIntProperty("nirvana.messageThreadPoolSize",DefaultPoolSize, 0);
	}
	
	private static int loadMaxRedeliveredMapSize()
	{
		return getIntProperty("nirvana.maxRedelivery", DefaultMaxRedeliveryMapSize, 0);	
	}
	
	private static int loadMaxUnacknowledgedSize()
	{
		return getIntProperty("nirvana.maxUnackedSize", DefaultMaxUnackedSize, 0);
	}

	private static int loadAutoAckCount()
	{
		return getIntProperty("nirvana.autoAckCount", DefaultAutoAckCount, 0);
	}
	
	private static int loadGlobalCapacity()
	{
		return getIntProperty("nirvana.globalStoreCapacity", 0, 0);
	}
	
	private static String loadKeyStorePath()
	{
		return fSystemConfiguration.getProperty("nirvana.ssl.keystore.path");
	}

	private static String loadKeyStorePass()
	{
		return fSystemConfiguration.getProperty("nirvana.ssl.keystore.pass");
	}

	private static String loadKeyStoreCert()
	{
		return fSystemConfiguration.getProperty("nirvana.ssl.keystore.cert");
	}
	
	private static String loadTrustStorePath()
	{
		return fSystemConfiguration.getProperty("nirvana.ssl.truststore.path");
	}

	private static String loadTrustStorePass()
	{
		return fSystemConfiguration.getProperty("nirvana.ssl.truststore.pass");
	}
	
	private static String[] loadCipherSuite()
	{
		String tmp = fSystemConfiguration.getProperty("nirvana.ssl.ciphersuite");
		try{
			// The string is split on commas with no trimming, so "a, b" gives "a" and " b". An
			// unset key gives null.
			if(tmp == null)
				return null;
			else
				return tmp.split(",");
		}catch(Exception e)
		{
			return null;
		}
	}

	private static String loadProtocol()
	{
		return fSystemConfiguration.getProperty("nirvana.ssl.protocol");
	}

	protected final static boolean trace=com.zalvavio.foundation.utils.fEnvironment.isDebugEnabled("trace");
	protected final static boolean redirectTrace=com.zalvavio.foundation.utils.fSystemConfiguration.getBoolean("REDIRECT_TRACE",false);
	protected final static String PropertiesEncoding = "UTF-8";

	/**
	 * These are compile-time constants, so the loaders above see 30, 100, 50 and 100 even though
	 * the fields are declared after them. If final were removed, those loaders would read 0 during
	 * class initialization and return 0.
	 */
	private final static int DefaultPoolSize = 30;
	private final static int DefaultMaxUnackedSize = 100;
	private final static int DefaultAutoAckCount = 50;
	private final static int DefaultMaxRedeliveryMapSize = 100;
	
	/*
	 * Handles our wrapping of foreign messages
	 * 
	 * 
	 */
	protected static MessageImpl handleForeign(Message aMsg, SessionImpl asess) throws JMSException
	{
		// Builds a message of this provider from another provider's Message. It creates the same
		// kind through asess, then copies headers, properties and body. Types are tested in this
		// order, so a message implementing several interfaces takes the first match. The body of a
		// bytes or stream source is read to the end, which moves that message's read position.
		MessageImpl msg;
		if (aMsg instanceof BytesMessage)  //bytes message  
		{
			BytesMessage sMsg = (BytesMessage) aMsg;
			// Rewinds the source so the whole body is read, wherever the caller left the cursor.
			sMsg.reset();
			// The buffer is sized to the full body, for example 1024 bytes for a 1024-byte body,
			// and readBytes fills it in one call.
			byte[] buf = new byte[(int) sMsg.getBodyLength()];
			sMsg.readBytes(buf);
			BytesMessageImpl dMsg = (BytesMessageImpl) asess.createBytesMessage();
			copyMessageProperties(dMsg, aMsg);
			dMsg.writeBytes(buf);
			// reset puts the copy into read-only mode at the start of its body, as a received
			// message would be.
			dMsg.reset();
			msg = dMsg;
		}
		else if (aMsg instanceof MapMessage)  // map message
		{
			MapMessage sMsg = (MapMessage) aMsg;
			MapMessageImpl dMsg = (MapMessageImpl) asess.createMapMessage();
			copyMessageProperties(dMsg, aMsg);
			java.util.Enumeration mapNames = sMsg.getMapNames();
			while (mapNames.hasMoreElements())
			{
				String key = mapNames.nextElement().toString();
				Object value = sMsg.getObject(key);
				// Values of any type not listed here, including null, are skipped, so the copy can
				// hold fewer entries than the source.
				if (value instanceof Short)
					dMsg.setShort(key, (Short) value);
				else if (value instanceof Integer)
					dMsg.setInt(key, (Integer) value);
				else if (value instanceof Long)
					dMsg.setLong(key, (Long) value);
				else if (value instanceof Byte)
					dMsg.setByte(key, (Byte) value);
				else if (value instanceof byte[])
					dMsg.setBytes(key, (byte[]) value);
				else if (value instanceof Float)
					dMsg.setFloat(key, (Float) value);
				else if (value instanceof Double)
					dMsg.setDouble(key, (Double) value);
				else if (value instanceof String)
					dMsg.setString(key, (String) value);
				else if (value instanceof Boolean)
					dMsg.setBoolean(key, (Boolean) value);
				else if (value instanceof Character)
					dMsg.setChar(key, ((Character) value).charValue());
			}
			msg = dMsg;
		}
		else if (aMsg instanceof ObjectMessage)  // object message
		{
			ObjectMessage sMsg = (ObjectMessage) aMsg;
			java.io.Serializable content = sMsg.getObject();
			ObjectMessageImpl dMsg = (ObjectMessageImpl) asess.createObjectMessage();
			copyMessageProperties(dMsg, aMsg);
			dMsg.setObject(content);
			msg = dMsg;
		}
		else if (aMsg instanceof StreamMessage)  // stream message
		{
			StreamMessage sMsg = (StreamMessage) aMsg;
			// Rewinds the source so values are read from the first one.
			sMsg.reset();
			StreamMessageImpl dMsg = (StreamMessageImpl) asess.createStreamMessage();
			copyMessageProperties(dMsg, aMsg);
			// copy values until the source stream is exhausted
			while (true)
			{
				try
				{
					// A MessageEOFException marks the end of the stream. Any other JMSException
					// escapes with the copy only partly filled.
					Object value = sMsg.readObject();
					dMsg.writeObject(value);
				}
				catch (MessageEOFException e)
				{
					break;
				}
			}
			msg = dMsg;
		}
		else if (aMsg instanceof TextMessage)  // text message
		{
			TextMessage sMsg = (TextMessage) aMsg;
			TextMessageImpl dMsg = (TextMessageImpl) asess.createTextMessage();
			copyMessageProperties(dMsg, aMsg);
			dMsg.setText(sMsg.getText());
			msg = dMsg;
		}
		else   // simple JMS message
		{
			// A plain Message has no body, so only headers and properties are copied.
			MessageImpl dMsg = (MessageImpl) asess.createMessage();
			copyMessageProperties(dMsg, aMsg);
			msg = dMsg;
		}
		return msg;
	}


	private static void copyMessageProperties(MessageImpl dest, Message source) throws JMSException
	{
		// Only the JMS type, correlation ID, reply-to and user properties are copied here. A
		// failure reading the type is ignored so the rest still copies.
		try
		{
			if (source.getJMSType() != null)
				dest.setJMSType(source.getJMSType());
		}
		catch (JMSException e)
		{
		}
		String corrID = null;
		byte[] corrIDb = null;
		try
		{
			// The two correlation ID forms are read separately, so a failure on one does not lose
			// the other.
			corrID = source.getJMSCorrelationID();
		}
		catch (JMSException e)
		{
		}
		try
		{
			corrIDb = source.getJMSCorrelationIDAsBytes();
		}
		catch (JMSException e)
		{
		}
		// When both forms are present, both are set, and the bytes form is applied last.
		if (corrID != null)
			dest.setJMSCorrelationID(corrID);
		if (corrIDb != null)
			dest.setJMSCorrelationIDAsBytes(corrIDb);
		// A reply-to destination belonging to another provider is dropped. Only a DestinationImpl
		// is carried over.
		if (source.getJMSReplyTo() instanceof DestinationImpl)
			dest.setJMSReplyTo(source.getJMSReplyTo());
		java.util.Enumeration propertyNames = source.getPropertyNames();
		while (propertyNames.hasMoreElements())
		{
			String propName = propertyNames.nextElement().toString();
			Object propValue = source.getObjectProperty(propName);
			// The source's delivery count is not copied onto the new message.
			if(propName.equals("JMSXDeliveryCount"))
			{
				continue;
			}
			// A property that dest rejects is skipped so the remaining properties still copy.
			try
			{
				if (propValue instanceof Short)
					dest.setShortProperty(propName, (Short) propValue);
				else if (propValue instanceof Integer)
					dest.setIntProperty(propName, (Integer) propValue);
				else if (propValue instanceof Long)
					dest.setLongProperty(propName, (Long) propValue);
				else if (propValue instanceof Byte)
					dest.setByteProperty(propName, (Byte) propValue);
				else if (propValue instanceof Float)
					dest.setFloatProperty(propName, (Float) propValue);
				else if (propValue instanceof Double)
					dest.setDoubleProperty(propName, (Double) propValue);
				else if (propValue instanceof String)
					dest.setStringProperty(propName, (String) propValue);
				else if (propValue instanceof Boolean)
					dest.setBooleanProperty(propName, (Boolean) propValue);
				else
					dest.setObjectProperty(propName, propValue);
			}
			catch (JMSException e)
			{
			}
		}
	}
		
		/*
		 * Reconnect delegators to the nConstants class.
		 */
		/**
		 * Returns whether a reconnect will be attempted after a change in access attributes. This class sets it to
		 * false when it is loaded.
		 * 
		 * @return true if reconnects will be attempted after an access change
		 */
		public static boolean attemptReconnectAfterAccessChange()
		{
			return nConstants.attemptReconnectAfterAccessChange();
		}

		/**
		 * See the corresponding getter
		 * 
		 * @param processAtters
		 */
		public static void setReconnectAfterAccessChange(boolean processAtters)
		{
			nConstants.setReconnectAfterAccessChange(processAtters);
		}

		/**
		 * This runs once at class load, after the field initializers declared above it. It
		 * overwrites the shared nConstants reconnect settings, so values set on nConstants before
		 * this class loads are replaced.
		 */
		static
		{
			setReconnectAfterAccessChange(false);
			setReconnectImmediately(true);
		}
		
		/**
		 * Returns whether access change actions are taken immediately rather than after processing the events
		 * received from the current session. This class sets it to true when it is loaded.
		 * 
		 * @return true if access change actions are processed immediately
		 * @see #setReconnectImmediately(boolean)
		 */
		public static boolean attemptReconnectImmediately()
		{
			return nConstants.attemptReconnectImmediately();
		}

		/**
		 * See the corresponding getter
		 * 
		 * @param processAtters
		 */
		public static void setReconnectImmediately(boolean processAtters)
		{
			nConstants.setReconnectImmediately(processAtters);
		}

		/**
		 * The time to pause before reconnecting to the server. This applies whenever a new connection is established
		 * after a reconnect attempt of any kind.
		 * 
		 * @return the time to wait before reconnecting in ms
		 * @see #setReconnectInterval(long)
		 */
		public static long getReconnectInterval(){
			return nConstants.getReconnectInterval();
		}

		/**
		 * Sets the time to pause before reconnecting to the server.
		 * 
		 * @param interval
		 *            time in ms
		 * @see #getReconnectInterval()
		 */
		public static void setReconnectInterval(long interval){
			nConstants.setReconnectInterval(interval);
		}

	// returns the configured value if it is above minValue, otherwise defVal
	private static int getIntProperty(String key, int defVal, int minValue)
	{
		// minValue is exclusive. With a minimum of 1000 and a default of 10000, a configured 1000
		// gives 10000 and 1001 gives 1001. With a default of -1 and a minimum of 0, any setting of
		// 0 or less gives -1.
		int parameter = fSystemConfiguration.getInt(key, defVal);
		if(parameter > minValue)
		return parameter;
		return defVal;
	}
	
	/**
	 * Returns the number of attempts to reconnect upon initial sessions creation
	 * @return
	 */
	public static int getInitialConnectionRetryCount()
	{
		return InitialRetryCount;
	}
	
	/**
	 * Sets the number of attempts to reconnect upon initial sessions creation
	 */
	public static void setInitialConnectionRetryCount(int retry)
	{
		 InitialRetryCount = retry;
	}
	
	/**
	 * Returns the number of permitted keep alives that can be missed before the client considers the connection dead..
	 * upon initial sessions creation
	 * @return
	 */
	public static int getPermittedKeepAlivesMissed()
	{
		return PermittedKeepAlivesMissed;
	}
	
	/**
	 * Sets the number of permitted keep alives that can be missed before the client considers the connection dead..
	 * upon initial sessions creation
	 */
	public static void setPermittedKeepAlivesMissed(int missed)
	{
		 PermittedKeepAlivesMissed = missed;
	}
	
	/**
	 * Returns the maximum number of reconnect attempts
	 * @return
	 */
	public static int getMaxReconAttempts()
	{
		return MaxReconAttempts;
	}
	
	/**
	 * Sets the maximum number of reconnect attempts
	 */
	public static void setMaxReconAttempts(int missed)
	{
		 MaxReconAttempts = missed;
	}
	
	

	/**
	 * Returns the amount of time in milliseconds to wait for a connection before timing out.
	 * @return
	 */
	public static long getConnectionTimeout()
	{
		return ConnectionTimeout;
	}
	
	/**
	 * Sets the amount of time in milliseconds to wait for a connection before timing out.
	 */
	public static void setConnectionTimeout(long amount)
	{
		 ConnectionTimeout = amount;
	}
	
	/**
	 * This must stay above the block below. Static initializers run top to bottom, and the block
	 * reads this field.
	 */
	public static final fLogging logger = fLoggingFactory.getLogger(Constants.class.getPackage().getName());
	static
	{
		// Output goes to standard output only when trace debugging is on and REDIRECT_TRACE is not
		// set.
		if(!redirectTrace && trace)
		{
			fLoggerUtils.redirectLogger(logger,System.out);
		}
	}
	
	
}
