/*
 * Publishes live realm status as a JMX dynamic MBean with seven read-only attributes and one
 * operation. The constructor describes the attributes, the ForceMemoryRelease operation and the
 * MBean name. getAttribute answers each read by querying the memory manager, channel list or realm
 * on every call, so no values are cached. Writes are accepted and ignored, and invoke passes the
 * operation's flag to the memory manager.
 */
package com.zalvavio.nirvana.server.jmx.mbeans;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.nirvana.server.initialisation.nEnvironmentTask;
import com.zalvavio.nirvana.server.jmx.mJMXManager;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.lang.reflect.Constructor;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;

/**
 * Dynamic MBean exposing the status of the realm server.
 */
public class mRealmStatus implements DynamicMBean, MBeanRegistration
{	
	// The MBeanInfo for the mBean
	protected MBeanInfo dMBeanInfo = null;
	/**
	 * Built once from the JMX domain and realm name and returned from preRegister, so registration
	 * always uses it.
	 */
	protected ObjectName myObjectName;
	/**
	 * Seven entries; their names must match the strings tested in getAttribute, or reads of them
	 * fail with AttributeNotFoundException.
	 */
	protected MBeanAttributeInfo[] myAttributes;
	/**
	 * Holds the single ForceMemoryRelease operation; invoke dispatches on that same name.
	 */
	private MBeanOperationInfo[] dOperations = new MBeanOperationInfo[1];
	
	public mRealmStatus()
	{		
		MBeanConstructorInfo[] VdMBConstructor = null;
		try
		{
			// The name carries only type and realm keys, giving one status name per realm.
			myObjectName = new ObjectName(mJMXManager.getJMXDomain() +  ":type=Realm.Status,Realm="+ nEnvironmentTask.getRealmName());
			myAttributes = new MBeanAttributeInfo[7];
			
			// All attributes are readable and not writable, which agrees with setAttribute
			// ignoring writes.
			myAttributes[0] = new MBeanAttributeInfo("Name",
					"java.lang.String",
					"Name of the realm",
					true,
					false,
					false);

			myAttributes[1] = new MBeanAttributeInfo("MemoryMax",
					"java.lang.Long",
					"Amount of memory available for the realm",
					true,
					false,
					false);

			myAttributes[2] = new MBeanAttributeInfo("MemoryFree",
					"java.lang.Long",
					"Amount of memory used by the realm",
					true,
					false,
					false);
			

			myAttributes[3] = new MBeanAttributeInfo("ConsumedEvents",
					"java.lang.Long",
					"Number of events consumed",
					true,
					false,
					false);
			

			myAttributes[4] = new MBeanAttributeInfo("PublishedEvents",
					"java.lang.Long",
					"Number of events published",
					true,
					false,
					false);
			

			myAttributes[5] = new MBeanAttributeInfo("TotalConnections",
					"java.lang.Long",
					"Number of connections made to the server",
					true,
					false,
					false);
			

			myAttributes[6] = new MBeanAttributeInfo("NumberOfStores",
					"java.lang.Long",
					"Number of stores on the Server",
					true,
					false,
					false);			
			
			// Get the constructor of this class
			Constructor[] constructors =
				this.getClass().getConstructors();
			
			VdMBConstructor = new MBeanConstructorInfo[1];
			
			// The constructor info is taken from the first public constructor, which here is the
			// no-argument one.
			VdMBConstructor[0] = new MBeanConstructorInfo("mRealmStatus(): Constructs a mRealmStatus object",
					constructors[0]);
			
			MBeanParameterInfo[] params = new MBeanParameterInfo[1];
			// The operation takes one Boolean, read back in invoke as params[0].
			params[0] = new MBeanParameterInfo("flag","java.lang.Boolean", "When set to true it release all cache entries and release all unused memory");
					
			dOperations[0] = new MBeanOperationInfo("ForceMemoryRelease","ForceMemoryReleaset(boolean): Forces the Realm Server to clear unused memory", params,
				    "void",
				    MBeanOperationInfo.ACTION);
		
		}
		catch (Throwable t)
		{
			// Errors are logged and construction continues; MBeanInfo treats a null constructor
			// array as empty if the failure came before it was filled.
			fLogger.log.report(fLogger.sFailure, "Error while constructing jmx realm status : " + t.getMessage());
			fLogger.log.report(fLogger.sFailure, t);
		}

		try
		{
			dMBeanInfo = new MBeanInfo(this.getClass().getName(),
					"RealmStatus",
					myAttributes,
					VdMBConstructor,
					dOperations,
					new MBeanNotificationInfo[0]);
		}
		catch (Throwable t)
		{
			fLogger.log.report(fLogger.sFailure, "Error while constructing jmx realm status MBeanInfo: " + t.getMessage());
			fLogger.log.report(fLogger.sFailure, t);
		}
	}
	
	public Object getAttribute(String attributeName)
                throws AttributeNotFoundException,
                MBeanException,
                ReflectionException
        {
                // Check attribute is not null to avoid NullPointerException later on
                if (attributeName == null){
                        throw new RuntimeOperationsException(new IllegalArgumentException("Attribute name cannot be null"),
                                        "Cannot invoke a getter of " + attributeName + " with null attribute name");
                }
                
                try{
                
	                // Each name is matched exactly and case-sensitively, e.g. "memorymax" falls
	                // through to AttributeNotFoundException.
	                if (attributeName.equals("MemoryMax"))
	                {
	                	// Memory and counter values are fetched fresh on every read and boxed as
	                	// Long to match the declared attribute type.
	                	return new Long(fMemoryManager.getInstance().getTotalMemory());
	                }
	                
	                if (attributeName.equals("MemoryFree"))
	                {
	                	return new Long(fMemoryManager.getInstance().getFreeMemory());
	                }
	                
	                if (attributeName.equals("ConsumedEvents"))
	                {
	                	return new Long(cChannelList.getTotalEventsConsumed());
	                }
	                
	                if (attributeName.equals("PublishedEvents"))
	                {
	                	return new Long(cChannelList.getTotalEventsPublished());
	                }
	                
	                if (attributeName.equals("TotalConnections"))
	                {
	                	return new Long(cChannelList.getTotalConnections());
	                }
	                
	                if (attributeName.equals("NumberOfStores"))
	                {
	                	// The store count comes from the realm's channel size, boxed as Long like
	                	// the other counters.
	                	return new Long(tlr.getInstance().get_channelSize());
	                }
	                
	                if (attributeName.equals("Name"))
	                {
	                	return tlr.getInstance().getLocalRealm();
	                }
                }catch (Exception e){
                	// Failures while reading a value become MBeanException with the cause
                	// attached, distinct from the AttributeNotFoundException used for unknown
                	// names.
                	fLogger.log.report(fLogger.sFailure, "Error while reading jmx realm status attribute " + attributeName + " : " + e.getMessage());
                	fLogger.log.report(fLogger.sFailure, e);
                	throw new MBeanException(e, "Error while reading attribute " + attributeName);
                	
                }

                // Reached only when no name above matched.
                throw new AttributeNotFoundException("Cannot find " + attributeName + " attribute in " + this.getClass().toString());
        }

	/**
	 * Every write is accepted without effect, since all attributes are declared read-only.
	 */
	public void setAttribute(Attribute attribute)throws AttributeNotFoundException,
                InvalidAttributeValueException,MBeanException,ReflectionException
        {
        }
	
	public AttributeList getAttributes(String[] attributeNames)
        {
                // Names whose read throws, whether unknown or failing, are silently left out, so
                // the result may be shorter than the request.
                AttributeList resultList = new AttributeList();
                for (int i=0 ; i<attributeNames.length ; i++){
                        try {
                                Object value = getAttribute(attributeNames[i]);
                                Attribute attr = new Attribute(attributeNames[i], value);
                                if (attr != null)
                                        resultList.add(attr);
                        } catch (Exception x) {  }
                }
                return resultList;
        }
	
	public AttributeList setAttributes(AttributeList list)
	{
		// Bulk writes return null rather than a list of applied attributes.
		return null;
	}
	
	public Object invoke(String operationName,
			Object[] params,
			String[] signature)
	throws MBeanException,
	ReflectionException
	{
		// A null name is rejected first so the equals call below never runs on null.
		if (operationName == null)
		{
			throw new RuntimeOperationsException(new
					IllegalArgumentException("Operation name cannot be null"),
					"Cannot invoke a null operation in " + this.getClass().toString());
		}
		
		if (operationName.equals("ForceMemoryRelease"))
		{
			// The parameter is parsed from its string form: only "true" in any case gives true, so
			// "yes" gives false.
			Boolean flag = new Boolean(params[0].toString());
			// The memory manager's total memory is passed along with the flag to callMemoryUsers.
			fMemoryManager.getInstance().callMemoryUsers(fMemoryManager.getInstance().getTotalMemory(), flag);
			return null;
		}
		else
		{
			// Any other operation name is reported as a ReflectionException wrapping
			// NoSuchMethodException.
			throw new ReflectionException(new NoSuchMethodException(operationName),
					"Cannot find the operation " + operationName +
					" in " + this.getClass().toString());
		}
	}

	public MBeanInfo getMBeanInfo() {
		/* Get info details about this dynamic mbean */
		return dMBeanInfo;
	}

	public ObjectName getObjectName() {
		return myObjectName;
	}

	public ObjectName preRegister(MBeanServer mbs, ObjectName name)throws Exception 
	{
		// The caller's proposed name is ignored in favour of the one built in the constructor.
		return myObjectName;
	}
	
	public void postRegister(Boolean done) {}

	public void preDeregister() throws Exception {}

	public void postDeregister() {}
}
