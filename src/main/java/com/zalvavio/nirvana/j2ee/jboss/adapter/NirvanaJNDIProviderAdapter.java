/*
 * Holds the JNDI settings for a JMS provider as plain bean properties and builds a naming context
 * from them on request. getInitialContext layers its sources in order, fixed defaults, then the
 * properties object, then the provider URL, so each later source wins over the earlier ones.
 */
package com.zalvavio.nirvana.j2ee.jboss.adapter;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.jboss.jms.jndi.JMSProviderAdapter;

public class NirvanaJNDIProviderAdapter implements JMSProviderAdapter
{
	
	String name = null;
	String ProviderUrl = null;
	String FactoryRef = null;
	String QueueFactoryRef = null;
	String TopicFactoryRef = null;
	
	
	/**
	 * Extra JNDI environment entries; when null, only the defaults and the provider URL are used.
	 */
	Properties properties = null;
	

	public Context getInitialContext() throws NamingException
   {
      // Every call builds a new context from these default entries, overridden by the configured
      // properties and provider URL when they are set.
      Hashtable aProps = new Hashtable();

      aProps.put(Context.SECURITY_PRINCIPAL, "anonymous");
      aProps.put(Context.SECURITY_CREDENTIALS, "anonymous");
      aProps.put(Context.PROVIDER_URL, "nsp://localhost:9000/");
      aProps.put(Context.INITIAL_CONTEXT_FACTORY, "com.zalvavio.nirvana.nSpace.NirvanaContextFactory");
      if (properties != null)
      {
         aProps.putAll(properties);
      }
      // This runs after putAll, so it wins even when properties also holds a provider URL; for
      // example, two different URLs yield the ProviderUrl one.
      if (ProviderUrl != null)
      {
         aProps.put(Context.PROVIDER_URL, ProviderUrl);
      }
	  
	  // Each call returns a new context; nothing here caches or closes it.
	  return new InitialContext(aProps);
   }

   /**
    * Keeps the reference it is given, so later changes to that object affect the next
    * getInitialContext call.
    */
   public void setProperties(Properties aProperties)
   {
      this.properties = aProperties;
   }

   public final Properties getProperties()
   {
      return (properties);
   }

   public String getName() {
   	return name;
   }
   
   public String getProviderUrl() {
   	return ProviderUrl;
   }
   
   public String getQueueFactoryRef() {
   	return QueueFactoryRef;
   }
   
   public String getTopicFactoryRef() {
   	return TopicFactoryRef;
   }
   
   public String getFactoryRef() {
   	return FactoryRef;
   }
   
   public void setName(String aName) { 
   	name = aName;
   }
   
   public void setProviderUrl(String aURL) {
	ProviderUrl = aURL;
   }
   
   public void setQueueFactoryRef(String aRef) {
   	QueueFactoryRef = aRef;
   }
   
   public void setTopicFactoryRef(String aRef) {
   	TopicFactoryRef = aRef;
   }
   
   public void setFactoryRef(String aRef) {
   	FactoryRef = aRef;
   }
}
