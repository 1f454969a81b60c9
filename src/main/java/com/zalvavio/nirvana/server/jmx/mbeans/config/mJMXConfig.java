/*
 * Publishes each server configuration group as a JMX dynamic MBean whose attributes are the
 * group's keys. A static block builds one instance per group subclass at class load and keeps them
 * in a shared array, which callers fetch and can drop with clearAll. Each constructor looks up its
 * group, describes every item as an attribute typed by its item type, and builds the MBean name.
 * getAttribute converts the stored string to that type, and setAttribute writes strings back
 * unless the group is read-only.
 */
package com.zalvavio.nirvana.server.jmx.mbeans.config;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.configuration.fConfigException;
import com.zalvavio.foundation.configuration.fConfigManager;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.server.initialisation.nEnvironmentTask;
import com.zalvavio.nirvana.server.jmx.mJMXManager;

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
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;

/**
 * Base dynamic MBean exposing one server configuration group.
 */
public abstract class mJMXConfig implements DynamicMBean, MBeanRegistration
{	
	/**
	 * Configuration group behind this MBean, used by every get and set; it stays null if the
	 * constructor fails before the lookup completes.
	 */
	private fConfigObject myGroup;
	protected MBeanAttributeInfo[] myAttributes;
	/**
	 * Type codes compared against item.getType(); each also indexes stypes, so 1 maps to
	 * java.lang.Integer.
	 */
	public final static int fConfig_STRING = 0;
	public final static int fConfig_INT = 1;
	public final static int fConfig_LONG = 2;
	public final static int fConfig_BOOLEAN = 3;

	// The MBeanInfo for the mBean
	protected MBeanInfo dMBeanInfo = null;
	protected ObjectName myObjectName;
	
	private final String[] stypes = new String[] { "java.lang.String", "java.lang.Integer", "java.lang.Long", "java.lang.Boolean"};
	
	private static mJMXConfig[] configEntries;
	
	static
	{
		// Creating each subclass here runs the full constructor, so every group is looked up as
		// soon as this class loads; the array keeps this insertion order.
		Vector<mJMXConfig> v = new Vector<mJMXConfig>();
		v.add(new mAudit());
		v.add(new mClient());
		v.add(new mEnvironment());
		v.add(new mCluster());
		v.add(new mEventManagement());
		v.add(new mJoinRecovery());
		v.add(new mJVM());
		v.add(new mGlobal());
		v.add(new mFanout());
		v.add(new mInterRealm());
		v.add(new mPlugins());
		v.add(new mThreadPool());
		v.add(new mTransaction());
		v.add(new mRecovery());
		v.add(new mConnectionConfig());
		v.add(new mDataStream());
			
		configEntries = new mJMXConfig[v.size()];
		for (int g=0;g<v.size();g++)
		{
			configEntries[g] = v.elementAt(g);
		}
	}
	
	/**
	 *
	 * Obtain a list of all the server side realm configuration groups
	 * @return a list of all server side config MBeans
	 */
	public static mJMXConfig[] getAllConfigMBeans()
	{
		// The shared array itself is returned, so every caller sees the same elements; after
		// clearAll this returns null.
		return configEntries;
	}
	/**
	 * Remove all references to all the configuration groups
	 */
	public static void clearAll()
	{
		configEntries = null;
	}
	
	public mJMXConfig(String group, Class c, String ddesc)
	{
		MBeanConstructorInfo[] VdMBConstructor = new MBeanConstructorInfo[1];
		try
		{
			// The name combines the JMX domain, the realm name and the group name, and preRegister
			// hands it to the server in place of any caller-supplied name.
			myObjectName = new ObjectName(mJMXManager.getJMXDomain() +  ":type=Realm.Config,Realm="+ 
					nEnvironmentTask.getRealmName() + ", type=" + group);
			myGroup = fConfigManager.getGroup(group);

			myAttributes = new MBeanAttributeInfo[myGroup.getSize()];

			int i = 0;
			// Get all the item in the group
			for(fConfigObjectItem item : myGroup.getObjects())
			{
				String description = item.getDescription();
				int type = item.getType();
				// Writability is decided per group, not per item, so every attribute of one MBean
				// shares the same flag.
				boolean isWriteable = !myGroup.isReadOnly();


				// Unknown type codes fall back to string, e.g. a code of 7 or -1 is described as
				// java.lang.String.
				if (type >= stypes.length || type<0)
					type = fConfig_STRING;

				// Store the attribute info
				myAttributes[i] = new MBeanAttributeInfo(item.getKey(),
						stypes[type],
						description,
						true,
						isWriteable,
						false);
				i++;
				// Get the constructor of this class
				Constructor[] constructors = c.getConstructors();

				// Store the constructor
				VdMBConstructor[0] = new MBeanConstructorInfo(ddesc,
						constructors[0]);
			}
		}
		catch (Throwable t)
		{
			// Failures are logged rather than thrown, so construction still finishes and the
			// MBeanInfo below is built from whatever was filled in.
			fLogger.log.report(fLogger.sFailure, "Error while constructing jmx config status : " + t.getMessage());
			fLogger.log.report(fLogger.sFailure, t);
		}		

		try
		{
			// MBeanInfo treats the null operations array as empty, so this MBean exposes
			// attributes only.
			dMBeanInfo = new MBeanInfo(c.getName(),
					ddesc,
					myAttributes,
					VdMBConstructor,
					null,
					new MBeanNotificationInfo[0]);
		}
		catch (Throwable t)
		{
			fLogger.log.report(fLogger.sFailure, "Error while constructing jmx config status MBeanInfo: " + t.getMessage());
			fLogger.log.report(fLogger.sFailure, t);
		}
	}

	public MBeanInfo getMBeanInfo() {
		/* Get info details about this dynamic mbean */
		return dMBeanInfo;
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

                try {
                        // Any exception from the lookup or the number parsing, e.g. "abc" for an
                        // int item, is rethrown below as AttributeNotFoundException with the
                        // original as its cause.
                        fConfigObjectItem item = myGroup.find(attributeName);
                        if(item.getValue() == null)
                                return null;

                        // Values are stored as strings and converted on read: "42" becomes Integer
                        // 42 for an int item, while a boolean item yields true only for "true" in
                        // any case.
                        switch(item.getType())
                        {
                        case fConfig_STRING : {
                        									return item.getValue();
                        }
                        case fConfig_INT : {
                        									return new Integer(item.getValue());
                        }
                        case fConfig_LONG : {
                        									return new Long(item.getValue());
                        }
                        case fConfig_BOOLEAN : {
	                        								return Boolean.valueOf(item.getValue());
                        }
                        }
                        // Type codes outside the cases above are returned as the raw string,
                        // matching how the constructor described them.
                        return item.getValue();
                } catch (Exception e) {
                        AttributeNotFoundException anfe = new AttributeNotFoundException("Cannot get attribute " + attributeName);
                        anfe.initCause(e);
                        throw anfe;
                }
        }

	public void setAttribute(Attribute attribute)
        	throws AttributeNotFoundException,
	        InvalidAttributeValueException,
	        MBeanException,
	        ReflectionException
        {
		// Read-only groups reject every write with InvalidAttributeValueException, matching the
		// non-writable flag given in the attribute info.
		if(!myGroup.isReadOnly())
		{
			String name = attribute.getName();
			// The value is converted with toString, so an Integer 5 is stored as "5" and read back
			// through getAttribute's type conversion.
			String value = attribute.getValue().toString();
			try
			{
				myGroup.changeKeyValuePair(name, value, true);
			}
			catch(fConfigException e)
			{
				// A configuration error is reported as a missing key, whatever its actual cause.
				fLogger.log.report(fLogger.sFatal, e);
				throw new AttributeNotFoundException("Key " + name + " not found in group");
			}
		}
		else
		{
			throw new InvalidAttributeValueException("Read only group");
		}
    	}


	/**
	 * getAttribute throws for a missing or unreadable attribute, so such names are left out. Others
	 * appear, possibly with a null value.
	 */
	public AttributeList getAttributes(String[] attributeNames)
        {
                AttributeList resultList = new AttributeList();
                for (int i=0 ; i<attributeNames.length ; i++){
                        try {
                                Object value = getAttribute(attributeNames[i]);
                                Attribute attr = new Attribute(attributeNames[i], value);
                                resultList.add(attr);
                        } catch (Exception x) {  }
                }
                return resultList;
        }

	public AttributeList setAttributes(AttributeList list)
	{
		// Only attributes that were applied are echoed back; each failure is logged and the loop
		// moves on to the next entry.
		AttributeList resultList = new AttributeList();
		for (int i=0 ; i<list.size() ; i++)
		{
			try
			{
				setAttribute((Attribute)list.get(i));
				resultList.add((Attribute)list.get(i));
			}
			catch(AttributeNotFoundException anfe)
			{
				fLogger.log.report(fLogger.sFatal, anfe);
			}
			catch(InvalidAttributeValueException iave)
			{
				fLogger.log.report(fLogger.sFatal, iave);
			}
			catch(MBeanException me)
			{
				fLogger.log.report(fLogger.sFatal, me);
			}
			catch(ReflectionException re)
			{
				fLogger.log.report(fLogger.sFatal, re);
			}
		}
		return resultList;
	}

	public Object invoke(String operationName, Object[] params, String[] signature) throws MBeanException,ReflectionException
	{
		// No operations are declared in the MBeanInfo, so any call simply returns null.
		return null;
	}


	public ObjectName preRegister(MBeanServer server, ObjectName name)throws Exception
	{
		// The supplied name is ignored and the name built in the constructor is used for
		// registration.
		return myObjectName;
	}


	public ObjectName getObjectName()
	{
		return myObjectName;
	}


	public void postRegister(Boolean done) {}
	public void preDeregister() throws Exception {}
	public void postDeregister() {}
}
