/*
 * Acts as a JNDI object factory that turns a Reference into a connection factory and configures
 * it. The reference's class name chooses the implementation type, and the first address supplies
 * the RNAME. The settings come either from an ExtendedStringRefAddr's extended content or from a
 * JSON string carried in the factory class location. Most settings are resolved in the same order:
 * a system property under its full key, then the bag entry "JMS_my-channels" plus a suffix, then a
 * built-in default. Keys in the bag that are not known factory properties are kept as dynamic
 * properties.
 */
package com.zalvavio.nirvana.nJMS;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zalvavio.nirvana.base.json.JSONConverter;
import com.zalvavio.nirvana.client.nDurableAttributes;
import com.zalvavio.nirvana.nSpace.ExtendedStringRefAddr;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAConnectionFactory;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

/**
 * <p>
 * Object factory holding Naming information.
 * 
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class ConnectionFactoryFactory implements ObjectFactory
{
	// Joined with "my-channels" and a suffix to form the bag keys; for example, "_SyncTime"
	// becomes "JMS_my-channels_SyncTime".
	private static final String JMS_PREFIX = "JMS_";
	//===========================================================
	//Constructors
	//===========================================================
	
	/**
	 * Constructor
	 */
	public ConnectionFactoryFactory()
	{
	    if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
        }
	}
	
	//===========================================================
	//Public methods
	//===========================================================

	/**
	 * Creates an object using the location or reference information specified.
	 * 
	 * @param o The possibly null object containing location or reference information that can be used in creating an object.
	 * @param name The name of this object relative to nameCtx, or null if no name is specified.
	 * @param nameCtx The context relative to which the name parameter is specified, or null if name is relative to the default initial context.
	 * @param hashtable An environment or null if no environment is specified.
	 * 
	 * @return the created object
	 * 
	 * @throws Exception if an object cannot be created
	 */
	@Override
	public Object getObjectInstance(Object o, Name name, Context nameCtx, Hashtable hashtable) throws Exception
	{
		if (Constants.trace)
        {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getObjectInstance()");
        }

		// Anything other than a Reference yields null, which JNDI takes to mean this factory
		// cannot build the object.
		if ( o instanceof Reference )
		{
			Reference reference = (Reference)o;
			String factoryClassName = reference.getClassName();
			ConnectionFactoryImpl connFact;
			
			// A match on either the factory-factory class name or the JMS interface name picks the
			// topic, queue or XA implementation; any other name falls back to the generic
			// ConnectionFactoryImpl.
			if ( (TopicConnectionFactoryFactory.class.getName().equals(factoryClassName)) || 
				 (TopicConnectionFactory.class.getName().equals(factoryClassName))  )
			{
				connFact = new TopicConnectionFactoryImpl();
			}
			else if ( (QueueConnectionFactoryFactory.class.getName().equals(factoryClassName)) || 
					  (QueueConnectionFactory.class.getName().equals(factoryClassName))	 )
			{
				connFact = new QueueConnectionFactoryImpl();
			}		
			else if ( (XAConnectionFactoryFactory.class.getName().equals(factoryClassName)) || 
					  (XAConnectionFactory.class.getName().equals(factoryClassName))	 )
			{
				connFact = new XAConnectionFactoryImpl();
			}		
			else
			{
				connFact = new ConnectionFactoryImpl();
			}

			populateProperties( connFact, reference );
							
			// The naming context is set on both the factory and its destination, after the
			// properties have been applied.
			connFact.ctx = nameCtx;
			connFact.myDestination.ctx = nameCtx;
			return connFact;
		}		
		
		return null;
	}

	//===========================================================
	//Private methods
	//===========================================================


	/**
	 * @param connFact The ConnectionFactoryImpl with the properties to populate
	 * @param reference The reference holding the properties
	 */
	private void populateProperties(ConnectionFactoryImpl connFact, Reference reference) throws IOException, ClassNotFoundException
	{
		// Only the first address is read; an address that is not a StringRefAddr leaves the
		// factory unconfigured and without an RNAME.
		RefAddr refAddr = reference.get(0);
		String properties = reference.getFactoryClassLocation();
		
		if (refAddr instanceof StringRefAddr) 
		{
			connFact.setRNAME( (String)refAddr.getContent() );
			// A non-empty factory class location takes precedence; the extended bag is used only
			// when the location is null or empty.
			if ((properties == null || properties.isEmpty()) 
					&& refAddr instanceof ExtendedStringRefAddr) 
			{
				populateExtendedProperties( (ExtendedStringRefAddr)refAddr, connFact );
			}
			else if(properties != null && (!properties.isEmpty()))
			{
				// The location is read as UTF-8 JSON, with Integer.MAX_VALUE passed as the limit,
				// and is copied key by key into a Hashtable for the shared populate method.
				fEventDictionary eventDict = JSONConverter.jsonToDictionary(properties.getBytes("UTF-8"),Integer.MAX_VALUE);
				Hashtable<String, Object> hashTableProps = new Hashtable<>();
				Enumeration props = eventDict.getKeysAsStrings();
				String currentKey = null;
				while (props.hasMoreElements())
				{
					currentKey = (String) props.nextElement();
					hashTableProps.put(currentKey, eventDict.get(currentKey));
				}
				populateExtendedProperties(hashTableProps, connFact);
			}
		}

	}
	
	static void populateExtendedProperties(ExtendedStringRefAddr addr, ConnectionFactoryImpl connFact) 
	{
		// The extended content must be a Hashtable; any other type fails this cast.
		Hashtable<String, Object> ht = (Hashtable<String, Object>)addr.getExtendedContent();
		populateExtendedProperties(ht,connFact);
	}

	/**
	 * @param ht Properties object holding the dynamic properties extended information
	 * @param connFact The ConnectionFactoryImpl with the properties to populate
	 */
	private static void populateExtendedProperties(Hashtable<String, Object> ht, ConnectionFactoryImpl connFact)
	{
		// A null or empty bag skips every setting, so the system properties are not consulted
		// either.
		if ( (ht != null) && (ht.size() > 0 ) )
		{
			fEventDictionary propBag = connFact.getProperties();
			// populate the dynamic properties
			for(String anyType : ht.keySet())
				if ( !propBag.containsKey(anyType)) 
					connFact.getDynamicProperties().put(anyType, ht.get(anyType));

			connFact.enableSingleSharedDurableAck = getProperty(ht,"nirvana.useSingleSharedDurableAck","_EnableSingleSharedDurableAck", Constants.getEnabledSingleSharedDurableAck());
			connFact.enableSingleQueueAck = getProperty(ht,"nirvana.useSingleQueueAck","_EnableSingleQueueAck", Constants.getEnabledSingleQueueAck());

			connFact.onlySendConxExceptionOnReconFail = getProperty(ht, "nirvana.conxExceptionOnRetryFailure", "_ConxExceptionOnRetryFailure", connFact.onlySendConxExceptionOnReconFail);			
			connFact.maxReconAttempts = getProperty(ht, "nirvana.MaxReconnectAttempts", "_MaxReconnectAttempts",Constants.getMaxReconAttempts());
			connFact.retryCommit = getProperty(ht, "nirvana.retryCommit","_RetryCommit", Constants.getRetryCommit());
			boolean serialDurable = getProperty(ht,"nirvana.enableSerialDurable", "_EnableSerialDurable", Constants.getEnableSerialDurable());
			boolean priorityDurable = getProperty(ht,"nirvana.enableDurablePriority", "_EnableDurablePriority", false);
			// Either serial or priority durables select the Serial type; the shared-durable check
			// below runs later and can replace it.
			if (serialDurable || priorityDurable) {
				connFact.setDurableType(nDurableAttributes.nDurableType.Serial);
			}
			connFact.randomiseRNames = getProperty(ht, "nirvana.randomiseRNames", "_RandomRNames", Constants.getRandomizeRNames());

			connFact.syncWrites = getProperty(ht,"nirvana.syncWrites", 		"_SyncWritesToDisc", Constants.getSyncWritesToDisc());

			connFact.syncQueueAcks = getProperty(ht,"nirvana.syncQueueAcks", "_SyncQueueAcks", Constants.getSyncQueueAcks());
			connFact.syncTopicAcks = getProperty(ht,"nirvana.syncTopicAcks", "_SyncTopicAcks", Constants.getSyncTopicAcks());

			connFact.syncBatchSize = getProperty(ht,"nirvana.syncBatchSize","_SyncBatchSize", Constants.getSyncBatchSize());
			connFact.syncTime = getProperty(ht,"nirvana.syncTime","_SyncTime", Constants.getSyncTime());

			connFact.storeCapacity = getProperty(ht,"nirvana.globalStoreCapacity","_GlobalStoreCapacity", Constants.getGlobalStoreCapacity());

			// These reads call toString() on the bag entry before the system property is looked
			// up, so the entry must be present even when a system property overrides it. A
			// non-numeric value throws NumberFormatException.
			connFact.autoAckCount = Integer.parseInt(fSystemConfiguration.getProperty(
											"nirvana.autoAckCount",
											(ht.get(JMS_PREFIX + "my-channels" + "_AutoAckCount").toString())));

			// Taken straight from the bag with no system-property override, so the entry must hold
			// a Boolean.
			connFact.immediateReconnect = (Boolean) ht.get(JMS_PREFIX + "my-channels" + "_ImmediateReconnect");

			connFact.initialConnectionRetry = Integer.parseInt(fSystemConfiguration.getProperty(
																"nirvana.initialRetryCount",
																(ht.get(JMS_PREFIX + "my-channels" + "_InitialConnectionRetryCount").toString())));

			// Unlike its neighbours, this entry may be absent; the default is then "10000" unless
			// the system property is set.
			connFact.connectionTimeout = Long.parseLong(fSystemConfiguration.getProperty(
																"nirvana.ConnectionTimeout",
																((ht.get(JMS_PREFIX + "my-channels" + "_ConnectionTimeout") == null) ? 
																"10000" : ht.get(JMS_PREFIX + "my-channels" + "_ConnectionTimeout").toString())));

			// Defaults to 2 when neither the system property nor the bag entry exists.
			connFact.keepAlivesMissed = getProperty(ht,"nirvana.PermittedKeepAlivesMissed", "_PermittedKeepAlivesMissed",2);

			connFact.redeliveredSize = Integer.parseInt(fSystemConfiguration.getProperty(
																"nirvana.maxRedelivery",
																(ht.get(JMS_PREFIX + "my-channels" + "_RedliveredSize").toString())));
			connFact.threadPoolSize = Integer.parseInt(fSystemConfiguration.getProperty(
																"nirvana.messageThreadPoolSize",
																(ht.get(JMS_PREFIX + "my-channels" + "_ThreadPoolSize").toString())));
			connFact.unAckedSize = Integer.parseInt(fSystemConfiguration.getProperty(
																"nirvana.maxUnackedSize",
																(ht.get(JMS_PREFIX + "my-channels" + "_UnAckedSize").toString())));
						
			// Boolean.valueOf gives false for any text other than "true", ignoring case.
			connFact.useJMSEngine= Boolean.valueOf(fSystemConfiguration.getProperty(
																"nirvana.useJMSEngine",
																(ht.get(JMS_PREFIX + "my-channels" + "_UseJMSEngine").toString())));
			
			connFact.multiplex = getProperty(ht,"nirvana.enableMultiplexedConnections", "_EnableMultiplexedConnections", Constants.enableMultiplexing());

			connFact.autoReconnectAfterACL = (Boolean) ht.get(JMS_PREFIX + "my-channels" + "_AutoReconnectAfterACL");

			connFact.windowSize = Integer.parseInt(fSystemConfiguration.getProperty(
										"nirvana.queueWindowSize",
										(ht.get(JMS_PREFIX + "my-channels" + "_WindowSize").toString())));
			
			connFact.isInfiniteWindow = getProperty(ht,"nirvana.useInfiniteWindowSize", "_useInfiniteWindowSize", Constants.isInfiniteWindow());

			// The bag entry must hold a Long; an Integer here fails the cast.
			connFact.reconnectInterval = (Long) ht.get(JMS_PREFIX + "my-channels" + "_ReconnectInterval");

			connFact.syncNamedTopicAcks = getProperty(ht,"nirvana.syncNamedTopicAcks", "_SyncNamedTopicAcks", Constants.getSyncNamedTopicAcks());		
			connFact.adapterBuffer = Integer.parseInt(fSystemConfiguration.getProperty(
																"nirvana.adapterBuffer",
																(ht.get(JMS_PREFIX + "my-channels" + "_AdapterBuffer").toString())));
			connFact.writeHandler = Integer.parseInt(fSystemConfiguration.getProperty(
																"nirvana.writeHandler",
																(ht.get(JMS_PREFIX + "my-channels" + "_WriteHandler").toString())));

			connFact.autoCreateResource = getProperty(ht, "nirvana.autoCreateResource", "_AutoCreateResource", Constants.getEnabledAutoCreateResource());
			connFact.followTheMaster = getProperty(ht,"FollowTheMaster", "_FollowMaster",Constants.isFollowTheMaster());
			
			connFact.keyStorePath = getProperty(ht,"nirvana.ssl.keystore.path", "_SSLKeyStorePath", Constants.getKeyStorePath());
			connFact.keyStorePass = getProperty(ht,"nirvana.ssl.keystore.pass", "_SSLKeyStorePass", Constants.getKeyStorePass());
			connFact.keyStoreCert = getProperty(ht,"nirvana.ssl.keystore.cert", "_SSLKeyStoreCert", Constants.getKeyStoreCert());
			connFact.trustStorePath = getProperty(ht,"nirvana.ssl.truststore.path", "_SSLTrustStorePath", Constants.getTrustStorePath());
			connFact.trustStorePass = getProperty(ht,"nirvana.ssl.truststore.pass", "_SSLTrustStorePass", Constants.getTrustStorePass());
			// A null default lets an absent setting be told apart from a configured one, so only
			// an absent value falls back to Constants.getCipherSuite().
			String ciphersString = getProperty(ht,"nirvana.ssl.ciphersuite","_SSLCipherSuite", null);	
			if ( ciphersString != null)
			{
				try{
					// A comma-separated value such as "A,B" becomes the two-element array
					// {"A","B"}.
					connFact.cipherSuite =  ciphersString.split(",");
				}catch(Exception e){
					// Leave the cipher suite unchanged
				}
			}
			else
			{
				connFact.cipherSuite = Constants.getCipherSuite();
			}
			connFact.protocol =  getProperty(ht,"nirvana.ssl.protocol","_SSLProtocol", Constants.getProtocol());

			// Checked after the Serial choice above, so with both enabled the durable type ends up
			// Shared.
			final boolean enableSharedDurable = getProperty(ht,"nirvana.enableSharedDurable", "_EnableSharedDurable", Constants.getEnableSharedDurable());
			if(enableSharedDurable)
				connFact.setDurableType(nDurableAttributes.nDurableType.Shared);
			
			connFact.setSyncPrefetchSize(getProperty(ht, "nirvana.syncPrefetchSize", "_SyncPrefetchSize", Constants.getConfiguredSyncPrefetchSize()));
		}
	}

	/**
	 * 
	 * @param ht the property bag to look in
	 * @param fullKey the key to the property in full (e.g. nirvana.autoAckCount)
	 * @param partialKey the key to the property in partial (_AutoAckCount)
	 * @param defaultValue the default value to return if the search fails
	 * @return the property from the hash table
	 */
	private static String getProperty(Hashtable<String, Object> ht,String fullKey,String partialKey, String defaultValue)
	{
		// For example, with no "nirvana.syncTime" system property and 5 stored under
		// "JMS_my-channels_SyncTime", the result is "5"; the default is returned only when both
		// sources are absent.
		String systemValue;
		if ((systemValue = fSystemConfiguration.getProperty(fullKey)) != null)
			return systemValue;
		else
		{
			Object res = ht.get(JMS_PREFIX + "my-channels" + partialKey);
			if(res != null)
				return res.toString();
			else
				return defaultValue;
		}
	}
	
	// Uses the same lookup order as the String overload. Both sources go through
	// Boolean.parseBoolean, so any text other than "true", in any case, reads as false rather than
	// failing.
	private static boolean getProperty(Hashtable<String, Object> ht,String fullKey,String partialKey, boolean defaultValue)
	{
		String systemValue;
		if ((systemValue = fSystemConfiguration.getProperty(fullKey)) != null)
			return Boolean.parseBoolean(systemValue);
		else
		{
			Object res = ht.get(JMS_PREFIX + "my-channels" + partialKey);
			if(res != null)
				return Boolean.parseBoolean(res.toString());
			else
				return defaultValue;
		}
	}
	
	// Uses the same lookup order. Integer.parseInt throws NumberFormatException on a non-numeric
	// system or bag value, and the default is used only when both are absent.
	private static int getProperty(Hashtable<String, Object> ht,String fullKey,String partialKey, int defaultValue)
	{
		String systemValue;
		if ((systemValue = fSystemConfiguration.getProperty(fullKey)) != null)
			return Integer.parseInt(systemValue);
		else
		{
			Object res = ht.get(JMS_PREFIX + "my-channels" + partialKey);
			if(res != null)
				return Integer.parseInt(res.toString());
			else
				return defaultValue;
		}
	}
}
