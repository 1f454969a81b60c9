/*
 * Exposes each server adapter's settings and thread-pool counters as a read-only JMX dynamic
 * MBean, with one instance per adapter status object that the driver manager returns. getAdapters
 * builds a shared static list of these instances on first use, and clearAll empties it so the next
 * call rebuilds it from the current adapters. Each constructor call derives the object name and
 * the attribute descriptors, and preRegister hands that name to the MBean server. getAttribute
 * answers each read by matching the attribute name and asking either the driver config or the
 * server driver. Writes are ignored and no operation can be invoked.
 */
package com.zalvavio.nirvana.server.jmx.mbeans;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.nAdmin.nDriverStatus;
import com.zalvavio.nirvana.server.cDriverManager;
import com.zalvavio.nirvana.server.initialisation.nEnvironmentTask;
import com.zalvavio.nirvana.server.jmx.mJMXManager;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.Vector;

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

public class mAdapterStatus implements DynamicMBean, MBeanRegistration 
{
    /**
     * Shared cache of MBeans, filled only by getAdapters while it is empty and emptied only by
     * clearAll; callers receive this same Vector, not a copy.
     */
    private static final Vector<mAdapterStatus> sMyStatus;

    /**
     * Descriptors in the order loadStatic and then loadDynamic add them, nine in all; stays null
     * if construction failed before the copy.
     */
    protected MBeanAttributeInfo[] myAttributes;
    protected MBeanInfo dMBeanInfo;
    protected ObjectName myObjectName;
    /**
     * Source of every attribute value: its config answers the settings and its server driver
     * answers the live thread counters.
     */
    private nDriverStatus myConfig;

    static
    {
        sMyStatus = new Vector<mAdapterStatus>();
    }

    public static Vector<mAdapterStatus> getAdapters()
    {
        // An empty list is the signal to build, so after clearAll, or if the driver manager had no
        // adapters last time, the driver manager is asked again; once filled, later adapter
        // changes are not picked up until clearAll.
        if (sMyStatus.size() == 0)
        {
            Iterator drivers = cDriverManager.getInstance().getAdapters();
            while (drivers.hasNext())
            {
                nDriverStatus driver = (nDriverStatus) drivers.next();
                // Each item is cast to nDriverStatus, so an element of another type throws
                // ClassCastException here.
                sMyStatus.add(new mAdapterStatus(driver));
            }
        }
        return sMyStatus;
    }

    public static void clearAll()
    {
        sMyStatus.clear();
    }

    /**
     * Failures while building the name or descriptors are logged and swallowed, so the caller
     * always gets an instance, possibly with null fields.
     */
    public mAdapterStatus(nDriverStatus config) 
    {
        // Stays null if the MBeanInfo block below fails, and getMBeanInfo then returns null.
        dMBeanInfo = null;

        MBeanConstructorInfo[] ctors = new MBeanConstructorInfo[1];
        try
        {
            // With domain "D", realm "R", config name "n1" and adapter "a1" this gives
            // "D:type=Realm.Interfaces,Realm=R,Interfaces=n1, name=a1"; a value the ObjectName
            // syntax rejects throws here and is logged below.
            String objectName = mJMXManager.getJMXDomain()+":type=Realm.Interfaces,Realm="+nEnvironmentTask.getRealmName()+",Interfaces="+config.getConfig().getName()+", name="+config.getConfig().getAdapter();
            myObjectName = new ObjectName(objectName);
            // Assigned only after the name parses, so a malformed name leaves myConfig null; every
            // later getAttribute call then fails inside its try and returns null.
            myConfig = config;
            Vector<MBeanAttributeInfo> attributes = new Vector<MBeanAttributeInfo>();
            loadStatic(attributes);
            loadDynamic(attributes);
            // MBeanInfo takes an array, so the collected descriptors are copied into one in the
            // same order.
            myAttributes = new MBeanAttributeInfo[attributes.size()];
            for (int f=0;f<myAttributes.length;f++)
            {
                myAttributes[f] = attributes.get(f);
            }
            // The class declares one public constructor, so index 0 is that constructor.
            Constructor<?>[] constructors = this.getClass().getConstructors();
            ctors[0] = new MBeanConstructorInfo("mAdapterStatus(String adapter)): Constructs a mAdapterStatus object",constructors[0]);
        }
        catch (Throwable e) 
        {
            fLogger.log.report(fLogger.sFailure,"Error while constructing jmx adapter status : "+e.getMessage());
            fLogger.log.report(fLogger.sFailure,e);
        }
        try
        {
            // Build the DynamicMBean descriptor
            dMBeanInfo = new MBeanInfo(this.getClass().getName(),
                                   "AdapterStatus",
                                   myAttributes,
                          ctors,
                                   null,
                               new MBeanNotificationInfo[0]); // no notifications
        }
        catch (Throwable e) 
        {
            fLogger.log.report(fLogger.sFailure,"Error while constructing jmx adapter status MBeanInfo: "+e.getMessage());
            fLogger.log.report(fLogger.sFailure,e);
        }
    }

    private void loadStatic(Vector<MBeanAttributeInfo> attributes) 
    {
        // getAttribute reads these six from myConfig.getConfig(); it answers the first four only
        // when that config is an fBaseDriverConfig.
        attributes.add(new MBeanAttributeInfo("BackLog",
            "java.lang.Integer",
            "Current Sockets backlog parameter",
            true,  // isReadable
            false, // isWritable
            false));
        attributes.add(new MBeanAttributeInfo("Port",
            "java.lang.Integer",
            "Current Sockets backlog parameter",
            true,  // isReadable
            false, // isWritable
            false));
        attributes.add(new MBeanAttributeInfo("AuthoriseTimeOut",
            "java.lang.Integer",
            "Current Sockets backlog parameter",
            true,  // isReadable
            false, // isWritable
            false));
        attributes.add(new MBeanAttributeInfo("ThreadCount",
            "java.lang.Integer",
            "Current Sockets backlog parameter",
            true,  // isReadable
            false, // isWritable
            false));
        attributes.add(new MBeanAttributeInfo("AdvertiseAdapter",
            "java.lang.Boolean",
            "Current Sockets backlog parameter",
            true,  // isReadable
            false, // isWritable
            false));
        attributes.add(new MBeanAttributeInfo("AutoStartAdapter",
            "java.lang.Boolean",
            "Current Sockets backlog parameter",
            true,  // isReadable
            false, // isWritable
            false));
    }
    private void loadDynamic(Vector<MBeanAttributeInfo> attributes) 
    {
        // getAttribute reads these three from myConfig.getServerDriver() afresh on every call.
        attributes.add(new MBeanAttributeInfo("IdleThreads",
            "java.lang.Integer",
            "Current number of threads idle, waiting to accept",
            true,  // isReadable
            false, // isWritable
            false));
        attributes.add(new MBeanAttributeInfo("PoolExhaustionCount",
                "java.lang.Integer",
                "Number of times the thread pool has been exhausted",
                true,  // isReadable
                false, // isWritable
                false));
        attributes.add(new MBeanAttributeInfo("PoolExhaustionTime",
                "java.lang.Long",
                "Time in milliseconds that the thread pool has been exhausted",
                true,  // isReadable
                false, // isWritable
                false));
    }

    /**
     * Matches the name against each known attribute in turn and returns the first hit; a null name
     * throws RuntimeOperationsException before any lookup.
     */
    public Object getAttribute(String attribute_name) throws AttributeNotFoundException,MBeanException,ReflectionException 
    {
        // Check attribute_name is not null to avoid NullPointerException later on
        if (attribute_name == null)
        {
            throw new RuntimeOperationsException(new IllegalArgumentException(
                "Attribute name cannot be null"),
                "Cannot invoke a getter of " + attribute_name + " with null attribute name");
        }
        try
        {
            // For any other config type, the four socket names fall through every later test and
            // the method returns null.
            if (myConfig.getConfig() instanceof fBaseDriverConfig)
            {
                fBaseDriverConfig bldc = (fBaseDriverConfig)myConfig.getConfig();
                if (attribute_name.equals("BackLog"))
                {
                    return ((bldc).getBacklog());
                }
                if (attribute_name.equals("Port"))
                {
                    return ((bldc).getPort());
                }
                if (attribute_name.equals("AuthoriseTimeOut"))
                {
                    return ((bldc).getAuthTimeOut());
                }
                if (attribute_name.equals("ThreadCount"))
                {
                    return ((bldc).getThreadCount());
                }
            }
            if (attribute_name.equals("AdvertiseAdapter"))
            {
                return (myConfig.getConfig().canAdvertise());
            }
            if (attribute_name.equals("AutoStartAdapter"))
            {
                return (myConfig.getConfig().getAutoStart());
            }
            if (attribute_name.equals("IdleThreads"))
            {
                return (myConfig.getServerDriver().getThreadIdleCount());
            }
            if (attribute_name.equals("PoolExhaustionCount"))
            {
                return (myConfig.getServerDriver().getZeroThreadCount());
            }
            if (attribute_name.equals("PoolExhaustionTime"))
            {
                return (myConfig.getServerDriver().getZeroThreadTime());
            }
        }
        catch (Exception e)
        {
            // Any failure, such as a null myConfig, is logged and the read yields null instead of
            // an exception to the JMX client.
            fLogger.println(e);
        }
        // Unknown names also end here, so no AttributeNotFoundException is thrown; reading "Foo"
        // returns null.
        return null;
    }

    /**
     * Every descriptor is read-only, and writes are accepted and ignored.
     */
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException,InvalidAttributeValueException,MBeanException,ReflectionException 
    {
    }

    public AttributeList getAttributes(String[] attributeNames) 
    {
        AttributeList resultList = new AttributeList();
        // A null array throws NullPointerException to the caller; null names are skipped because
        // getAttribute throws for them, while unknown names are added with a null value.
        for (int i=0; i<attributeNames.length; i++)
        {
            try 
            {
                Object value = getAttribute(attributeNames[i]);	    
                Attribute attr = new Attribute(attributeNames[i],value);
                if (attr != null)
                {
                    resultList.add(attr);
                }
            }
            catch (Exception e) 
            {
              //failed to add it, not a biggy
            }
        }
        return resultList;
    }

    public AttributeList setAttributes(AttributeList attributes) 
    {
        // Returns null rather than an AttributeList of the values set.
        return null;
    }

    /**
     * The descriptor declares no operations, so every non-null name fails with
     * ReflectionException.
     */
    public Object invoke(String operationName, Object params[], String signature[])throws MBeanException,ReflectionException 
    {
        // Check operationName is not null to avoid NullPointerException later on
        if (operationName == null)
        {
            throw new RuntimeOperationsException(new IllegalArgumentException("Operation name cannot be null"), "Cannot invoke a null operation in " + this.getClass().toString());
        }

        // unrecognized operation name:
        throw new ReflectionException(new NoSuchMethodException(operationName), "Cannot find the operation " + operationName + " in " + this.getClass().toString());
    }

    public MBeanInfo getMBeanInfo()
    {
        return dMBeanInfo;
    }
    
    /**
     * The returned name replaces the one passed in, so the server registers this MBean under
     * myObjectName.
     */
    public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception
    {
        return myObjectName;
    }

    public ObjectName getObjectName()
    {
        return myObjectName;
    }
    
    /**
     * Registration callbacks do nothing; deregistering leaves the static list untouched, and only
     * clearAll empties it.
     */
    public void postRegister(Boolean registrationDone)
    {
    }

    public void preDeregister() throws Exception
    {
    }

    public void postDeregister()
    {
    }
}
