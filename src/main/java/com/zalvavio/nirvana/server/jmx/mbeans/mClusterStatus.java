/*
 * Publishes the realm's cluster master node and cluster state as a read-only JMX dynamic MBean
 * with two string attributes. The constructor builds the object name and descriptors, and
 * preRegister supplies that name to the MBean server. getAttribute asks nClusterManager for its
 * status on each read and answers "N/A" while the cluster manager is not started. Writes are
 * ignored and no operations exist.
 */
package com.zalvavio.nirvana.server.jmx.mbeans;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.cluster.stateEngine.nState;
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

public class mClusterStatus implements DynamicMBean, MBeanRegistration 
{
    /**
     * Two descriptors, Master at index 0 and State at index 1; stays null if building the object
     * name failed first.
     */
    protected MBeanAttributeInfo[] myAttributes;
    protected MBeanInfo dMBeanInfo = null;
    protected ObjectName myObjectName;

    public mClusterStatus() 
    {
        MBeanConstructorInfo[] ctors = new MBeanConstructorInfo[1];
        try
        {
            // With domain "D" and realm "R" this gives "D:type=Realm.Cluster,Realm=R"; a failure
            // here skips every later step of this block.
            myObjectName = new ObjectName(mJMXManager.getJMXDomain()+":type=Realm.Cluster,Realm="+nEnvironmentTask.getRealmName());
            myAttributes = new MBeanAttributeInfo[2];
            myAttributes[0] = new MBeanAttributeInfo("Master", "java.lang.String", "The current master node", true, false, false);
            myAttributes[1] = new MBeanAttributeInfo("State", "java.lang.String", "The current cluster state", true, false, false);
            // The class declares one public constructor, so index 0 is that constructor.
            Constructor<?>[] constructors = this.getClass().getConstructors();
            ctors[0] = new MBeanConstructorInfo("mClusterStatus(): Constructs a mClusterStatus object",constructors[0]);
        }
        catch (Throwable e) 
        {
            fLogger.log.report(fLogger.sFailure,"Error while constructing jmx cluster status : "+e.getMessage());
            fLogger.log.report(fLogger.sFailure,e);
        }
        // Runs even if the first block failed; if this block fails too, dMBeanInfo keeps its null
        // default and getMBeanInfo returns null.
        try
        {
            // Build the DynamicMBean descriptor
            dMBeanInfo = new MBeanInfo(this.getClass().getName(),
                                   "ClusterStatus",
                                   myAttributes,
                          ctors,
                                   null,
                               new MBeanNotificationInfo[0]); // no notifications
        }
        catch (Throwable e) 
        {
            fLogger.log.report(fLogger.sFailure,"Error while constructing jmx cluster status MBeanInfo: "+e.getMessage());
            fLogger.log.report(fLogger.sFailure,e);
        }
    }

    /**
     * Reads the live cluster status on every call, so no values are cached between reads.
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
            if (attribute_name.equals("Master"))
            {
                // isStarted is checked before getInstance, so no status is read until the cluster
                // manager has started.
                if (nClusterManager.isStarted())
                {
                    return nClusterManager.getInstance().getStatus().getMaster();
                }
                else
                {
                    return "N/A";
                }
            }
            if (attribute_name.equals("State"))
            {
                if (nClusterManager.isStarted())
                {
                    // Maps the numeric state to a label, so sSlaveState gives "Slave"; a code
                    // matching no case falls out of the switch to "N/A".
                    switch (nClusterManager.getInstance().getStatus().getState())
                    {
                    case nState.sInitState:
                        return "Init";
                    case nState.sRecoveryState:
                        return "Recovery";
                    case nState.sMasterState:
                        return "Master";
                    case nState.sOnlineState:
                        return "Online";
                    case nState.sSlaveState:
                        return "Slave"; 
                    case nState.sOffLineState:
                        return "Offline";
                    }
                    return "N/A";
                }
                else
                {
                    return "N/A";
                }
            }
        }
        catch (Exception e)
        {
            // Read failures are wrapped in MBeanException naming the attribute, so the JMX client
            // sees the cause.
            throw new MBeanException(e, "Error while reading attribute " + attribute_name);
        }
        // Only names other than Master and State reach here, so getAttributes drops them from its
        // result.
        throw new AttributeNotFoundException("Cannot find " + attribute_name + " attribute in " + this.getClass().getName());
    }

    public void setAttribute(Attribute attribute) throws AttributeNotFoundException,InvalidAttributeValueException,MBeanException,ReflectionException 
    {
    }

    public AttributeList getAttributes(String[] attributeNames) 
    {
        AttributeList resultList = new AttributeList();
        // A null array throws NullPointerException to the caller. Null and unknown names, and
        // names that fail to read, are skipped; every other name is added even when its value is
        // null.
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
     * No operations are declared, so every non-null name fails with ReflectionException.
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
     * Registration callbacks do nothing, so registering or removing the MBean needs no cleanup
     * here.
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
