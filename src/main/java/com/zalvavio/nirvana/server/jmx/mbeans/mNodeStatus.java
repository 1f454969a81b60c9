/*
 * Publishes each visible channel or queue node as a read-only JMX dynamic MBean, and keeps a
 * static map from each node's full name to its bean. registerNode builds an mNodeStatus, registers
 * it with the server from mJMXManager under the name that preRegister supplies, and then records
 * it in the map; unregisterNode and closeAll undo that through the same map. The constructor picks
 * the channel or queue type from the channel mode, builds the object name, and collects the
 * attribute descriptions from loadStatic and then loadDynamic into the MBeanInfo. getAttribute
 * reads each value live from the wrapped node when asked, getAttributes batches those reads, and
 * writes and operations are not supported.
 */
package com.zalvavio.nirvana.server.jmx.mbeans;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nChannelStatus;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.server.initialisation.nEnvironmentTask;
import com.zalvavio.nirvana.server.jmx.mJMXManager;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Iterator;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;

/**
 * One instance wraps one nChannelList; the JMX server drives it through the DynamicMBean methods,
 * and the MBeanRegistration callbacks let it choose its own ObjectName.
 */
public class mNodeStatus implements DynamicMBean, MBeanRegistration
{
	
	/**
	 * Registered beans keyed by the node's full name, shared by every instance and by the three
	 * static methods; an entry is added only after registerMBean has returned, so a key here means
	 * the bean was put in the server.
	 */
	private static Hashtable myJMXNodeMap = new Hashtable();
	/**
	 * Built once in the constructor: the four common attributes followed by the twenty
	 * type-specific ones, so 24 for a channel or a queue.
	 */
	protected MBeanAttributeInfo[] myAttributes;
	protected MBeanInfo dMBeanInfo = null;
	/**
	 * Set by the constructor and handed back by preRegister, so it is the name the bean is
	 * registered under; unregisterNode and closeAll use it to remove the bean.
	 */
	protected ObjectName myObjectName;
	private MBeanOperationInfo[] dOperations= new MBeanOperationInfo[1];
	private nChannelList myNode;
	/**
	 * Holds bNODE_CHANNEL or bNODE_QUEUE, or 0 when the channel mode is neither; it selects the
	 * object name prefix and the attributes that loadDynamic adds.
	 */
	private byte myType;
	public final static String[] sNODE_TYPES = 
		{
			"NIRVANA CHANNEL",
			"NIRVANA QUEUE"
		};
	
	/**
	 * The type bytes start at 2, so getTypeAsString subtracts bNODE_CHANNEL to index sNODE_TYPES,
	 * and the entries there must stay in the same order as these constants.
	 */
	public final static byte bNODE_CHANNEL	= 2;
	public final static byte bNODE_QUEUE = 3;
	/**
	 * Looked up from nEnvironmentTask by the first constructor and reused by every later instance
	 * as the Realm key of the object name.
	 */
	private	static String				myRealmName = null;
	
	/**
	 * Unregisters every bean held in the map from the server and then empties the map; the map is
	 * cleared in one step after the loop rather than entry by entry while its values view is being
	 * iterated.
	 */
	public static void closeAll()
	{
		mNodeStatus status;
		Collection nodes = myJMXNodeMap.values();
		for (Iterator iter = nodes.iterator(); iter.hasNext();)
		{
			status = (mNodeStatus) iter.next();
			try
			{
				// A bean the server no longer holds, or one that fails deregistration, is ignored,
				// so one failure does not stop the remaining beans from being removed.
				mJMXManager.getInstance().getMBeanServer().unregisterMBean(status.myObjectName);
			} catch (InstanceNotFoundException e)
			{
			} catch (MBeanRegistrationException e)
			{
			}
		}
		
		myJMXNodeMap.clear();
	}

	public byte getType() 
	{
		return myType;
	}
	
	/**
	 * Example: a queue has myType 3, so index 3 - 2 = 1 gives "NIRVANA QUEUE", and a channel with
	 * 2 gives index 0.
	 */
	public String getTypeAsString()
	{
		return sNODE_TYPES[myType - bNODE_CHANNEL];
	}
	
	/**
	 * Skips hidden nodes and any node whose full name contains "p2p", and it logs a failure
	 * instead of registering twice when the full name is already a key. Any exception from
	 * construction or registration is logged and not rethrown, so callers never see a failure.
	 */
	public static void registerNode(nChannelList node) 
	{
		if (node.isHidden())
			return;

		try
        {
            /**
             * Get absolute path for the node. This will be used as the 
             * uniqueIdentifier within the domain.
             */
            String fullName = node.getAttributes().getFullName();
            
            // A plain substring test, so "/p2pdemo" and "/x/p2p" are both skipped.
            if( fullName.indexOf("p2p") >= 0)
                return;
            
            /**
             * Check if the node is already registered. If not then
             * proceed
             */
            if (!myJMXNodeMap.containsKey(fullName)) 
            {
                /**
                 * Create new mNode object based on the current channel or 
                 * queue
                 */
                mNodeStatus status = new mNodeStatus(node);
                
                /**
                 * Register it with the MBeanServer within the domain.
                 */
                mJMXManager.getInstance().getMBeanServer().registerMBean(status, null);
                
                /**
                 * Mark node in local map as registered.
                 */
                myJMXNodeMap.put(fullName, status);
                fLogger.log.report(fLogger.sInformative, "Successfully registered jmx node : " + fullName + ".");
            } else 
            {
                /**
                 * if the node object already exists in the map then report an error.
                 */
                fLogger.log.report(fLogger.sFailure, "Error while registering jmx node : " + fullName + ". Node is already registered.");
            }
        } catch (Exception e)
        {
            /**
             * Report error while trying to jmx register node.
             */
            fLogger.log.report(fLogger.sFailure, "Error while registering jmx node : " + (node != null ? node.getName() : "null") + " " + e.getMessage());
            fLogger.log.report(fLogger.sFailure, e);
        }
	}

	/**
	 * Mirrors registerNode: the same hidden and "p2p" filters apply, so a node skipped at
	 * registration is skipped here too. The bean is found by full name, removed from the server,
	 * and only then dropped from the map; if the server call throws, the entry stays and the error
	 * is only logged.
	 */
	public static void unregisterNode(nChannelList node) 
	{
		if (node.isHidden())
			return;

		try {
			/**
			 * Get absolute path for the node. This will be used as the
			 * uniqueIdentifier within the domain.
			 */
			String fullName = node.getAttributes().getFullName();
			
			if( fullName.indexOf("p2p") >= 0)
                return;

			/**
			 * Check if the node is already registered. If registered then
			 * proceed
			 */
			if (myJMXNodeMap.containsKey(fullName)) {
				/**
				 * Get mNode object for the current node name.
				 */
				mNodeStatus status = (mNodeStatus) myJMXNodeMap.get(fullName);

				/**
				 * Unregister it from MBeanServer.
				 */
				mJMXManager.getInstance().getMBeanServer().unregisterMBean(
						status.myObjectName);

				/**
				 * Remove reference for node from local map.
				 */
				myJMXNodeMap.remove(fullName);
				fLogger.log.report(fLogger.sInformative, "Successfully unregistered jmx node : " + fullName + ".");
			} else {
				fLogger.log.report(fLogger.sFailure, "Error while unregistering jmx node : " + fullName + ". Node is not registered.");
			}
		} catch (Exception e) {
			fLogger.log.report(fLogger.sFailure, "Error while unregistering jmx node : " + (node != null ? node.getName() : "null") + " " + e.getMessage());
			fLogger.log.report(fLogger.sFailure, e);
		}
	}

	/**
	 * Derives the node type, object name and attribute list, then builds the MBeanInfo. Errors in
	 * either of the two try blocks are logged and swallowed, so an object is always returned; the
	 * second block runs even when the first failed and uses whatever fields the first one
	 * assigned.
	 */
	public mNodeStatus(nChannelList node)
	{
		if (myRealmName == null)
			myRealmName = nEnvironmentTask.getRealmName();
		
		
		// Stays 0 when the channel mode matches neither constant; then objectName is left null and
		// loadDynamic adds nothing.
		myType = 0;
		// channel mode 100 is a channel, 101 is a queue
		if (node.getAttributes().getChannelMode() == nConstants.CHAN_MODE_NORMAL)
			myType = bNODE_CHANNEL;
		if (node.getAttributes().getChannelMode() == nConstants.CHAN_MODE_QUEUE)
			myType = bNODE_QUEUE;
		

		myNode = node;

		MBeanConstructorInfo[] dConstructors = new MBeanConstructorInfo[1];
		String objectName = null;
		try
		{
			// Example: a channel with full name "/orders/new" in realm "r1" gets
			// <domain>:type=Realm.Channel,Realm=r1,name=/orders/new, and a queue differs only in
			// type=Realm.Queue. The full name goes in unquoted, so it has to be a legal ObjectName
			// value.
			if (myType == bNODE_CHANNEL)
				objectName = mJMXManager.getJMXDomain() + ":type=Realm.Channel,Realm=" + myRealmName + ",name=" + myNode.getAttributes().getFullName();
			else
				if (myType == bNODE_QUEUE)
					objectName = mJMXManager.getJMXDomain() + ":type=Realm.Queue,Realm=" + myRealmName + ",name=" + myNode.getAttributes().getFullName();

			myObjectName = new ObjectName(objectName);

			Vector r = new Vector();
			// Static attributes go first and the type-specific ones after them; this is the order
			// clients see in the MBeanInfo.
			loadStatic(r);
			loadDynamic(r);
			// Copies the Vector into the array that MBeanInfo takes, keeping the same order.
			myAttributes = new MBeanAttributeInfo[r.size()];
			// Converting the vector into an array
			for (int i = 0; i < myAttributes.length; i++)
				myAttributes[i] = (MBeanAttributeInfo) r.get(i);

			// Only one public constructor is declared, so the first entry from getConstructors is
			// the one being described.
			Constructor[] constructors = this.getClass().getConstructors();
			dConstructors[0] = new MBeanConstructorInfo(
					"mNodeStatus(nChannelList somenode)): " +
					"Constructs a mNodeStatus object",
					constructors[0]);
		} catch (Throwable e)
		{
			fLogger.log.report(fLogger.sFailure, "Error while constructing jmx node status : " + e.getMessage());
			fLogger.log.report(fLogger.sFailure, e);
		}

		try
		{
			// Operations are passed as null, so the bean advertises none, which matches invoke
			// rejecting every name.
			dMBeanInfo = new MBeanInfo(this.getClass().getName(),
					"NodeStatus",
					myAttributes,
					dConstructors,
					// no operators yet
					null,
					new MBeanNotificationInfo[0]);
		} catch (Throwable e)
		{
			fLogger.log.report(fLogger.sFailure, "Error while constructing jmx node status MBeanInfo: " + e.getMessage());
			fLogger.log.report(fLogger.sFailure, e);
		}
	}

	/**
	 * Adds the four read-only attributes that every node has, whatever its type; each name must
	 * match a branch in getAttribute or reads of it fail.
	 */
	private void loadStatic(Vector r)
	{
		r.add(new MBeanAttributeInfo("Name",
				"java.lang.String",
				"Name of the node",
				true,  // isReadable
				false, // isWritable
				false) // isIs
		);
		r.add(new MBeanAttributeInfo("Type",
				"java.lang.Byte",
				"Type of the node",
				true,  // isReadable
				false, // isWritable
				false) // isIs
		);

		r.add(new MBeanAttributeInfo("TypeName",
				"java.lang.String",
				"String name of the node type",
				true,  // isReadable
				false, // isWritable
				false) // isIs
		);

		r.add(new MBeanAttributeInfo("AbsolutePath",
				"java.lang.String",
				"The node absolute path",
				true,  // isReadable
				false, // isWritable
				false) // isIs
		);
	}

	/**
	 * Adds twenty read-only attributes for channels and queues alike; the two lists carry the same
	 * names, types and order and differ only in the StampDictionary description. For myType 0 the
	 * switch matches no case and nothing is added.
	 */
	private void loadDynamic(Vector r)
	{
		switch (myType)
		{

			case bNODE_CHANNEL:
				r.add(new MBeanAttributeInfo("NoOfEvents",
						"java.lang.Long",
						"The current number of events for this node",
						true,
						false,
						false));

				r.add(new MBeanAttributeInfo("CurrentConnections",
						"java.lang.Long",
						"The current number of connections to this node",
						true,
						false,
						false));
				
				r.add(new MBeanAttributeInfo("DeadEventStore",
						"java.lang.String",
						"The name of the dead event store for this node",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);
				
				r.add(new MBeanAttributeInfo("Capacity",
						"java.lang.Integer",
						"The max number of events for this node",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);
				
				r.add(new MBeanAttributeInfo("TTL",
						"java.lang.Long",
						"The max age (ms) of events for this node before they expire",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);
				
				r.add(new MBeanAttributeInfo("StoreType",
						"java.lang.String",
						"The type of store used for this node",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);
				
				r.add(new MBeanAttributeInfo("ClusterWide",
						"java.lang.Boolean",
						"Indicates if this is a cluster wide node",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);
				
				r.add(new MBeanAttributeInfo("External",
						"java.lang.Boolean",
						"Indicates if this node is deployed on an external realm",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);
				
				r.add(new MBeanAttributeInfo("UsesJMSEngine",
						"java.lang.Boolean",
						"Indicates if this node is using the JMS Engine for fanout",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);
				
				r.add(new MBeanAttributeInfo("UsesMergeEngine",
						"java.lang.Boolean",
						"Indicates if this node is using a merge engine for event summaries",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);
				
				
				r.add(new MBeanAttributeInfo("SynOnEachWrite",
						"java.lang.Boolean",
						"Indicates if this node is syncing each write to disk",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);
				
				r.add(new MBeanAttributeInfo("SyncMaxBatchSize",
						"java.lang.Integer",
						"The max sync batch size for this node",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);
				
				
				r.add(new MBeanAttributeInfo("SyncBatchTime",
						"java.lang.Integer",
						"The sync batch time for this node",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);
				
				
				r.add(new MBeanAttributeInfo("CacheOnReload",
						"java.lang.Boolean",
						"Indicates if this node's events should be cache during reloads",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);
				
				
				r.add(new MBeanAttributeInfo("EnableCaching",
						"java.lang.Boolean",
						"Indicates if this node has event caching enabled",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);
				
				
				r.add(new MBeanAttributeInfo("EnableReadBuffering",
						"java.lang.Boolean",
						"Indicates if this node has event read buffering enabled",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);
				
				r.add(new MBeanAttributeInfo("ReadBufferSize",
						"java.lang.Long",
						"The read buffering size for this node",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);
				
				r.add(new MBeanAttributeInfo("HonorCapacityWhenFull",
						"java.lang.Boolean",
						"Indicates if this node honors capacity when full",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);

				r.add(new MBeanAttributeInfo("PerformAutoMaintenance",
						"java.lang.Boolean",
						"Indicates if this node performs maintenance automatically",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);
				
				r.add(new MBeanAttributeInfo("StampDictionary",
						"java.lang.String",
						"Indicates if this channel is explicitly configured to stamp events",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);
				break;
			case bNODE_QUEUE:
				r.add(new MBeanAttributeInfo("NoOfEvents",
						"java.lang.Long",
						"The current number of events for this node",
						true,
						false,
						false));
				
				r.add(new MBeanAttributeInfo("CurrentConnections",
						"java.lang.Long",
						"The current number of connections to this node",
						true,
						false,
						false));
				
				r.add(new MBeanAttributeInfo("DeadEventStore",
						"java.lang.String",
						"The name of the dead event store for this node",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);
				
				r.add(new MBeanAttributeInfo("Capacity",
						"java.lang.Integer",
						"The max number of events for this node",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);
				
				r.add(new MBeanAttributeInfo("TTL",
						"java.lang.Long",
						"The max age (ms) of events for this node before they expire",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);
				
				r.add(new MBeanAttributeInfo("StoreType",
						"java.lang.String",
						"The type of store used for this node",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);
				
				r.add(new MBeanAttributeInfo("ClusterWide",
						"java.lang.Boolean",
						"Indicates if this is a cluster wide node",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);
				
				r.add(new MBeanAttributeInfo("External",
						"java.lang.Boolean",
						"Indicates if this node is deployed on an external realm",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);
				
				r.add(new MBeanAttributeInfo("UsesJMSEngine",
						"java.lang.Boolean",
						"Indicates if this node is using the JMS Engine for fanout",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);
				
				r.add(new MBeanAttributeInfo("UsesMergeEngine",
						"java.lang.Boolean",
						"Indicates if this node is using a merge engine for event summaries",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);
				
				
				r.add(new MBeanAttributeInfo("SynOnEachWrite",
						"java.lang.Boolean",
						"Indicates if this node is syncing each write to disk",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);
				
				r.add(new MBeanAttributeInfo("SyncMaxBatchSize",
						"java.lang.Integer",
						"The max sync batch size for this node",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);
				
				
				r.add(new MBeanAttributeInfo("SyncBatchTime",
						"java.lang.Integer",
						"The sync batch time for this node",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);
				
				
				r.add(new MBeanAttributeInfo("CacheOnReload",
						"java.lang.Boolean",
						"Indicates if this node's events should be cache during reloads",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);
				
				
				r.add(new MBeanAttributeInfo("EnableCaching",
						"java.lang.Boolean",
						"Indicates if this node has event caching enabled",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);
				
				
				r.add(new MBeanAttributeInfo("EnableReadBuffering",
						"java.lang.Boolean",
						"Indicates if this node has event read buffering enabled",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);
				
				r.add(new MBeanAttributeInfo("ReadBufferSize",
						"java.lang.Long",
						"The read buffering size for this node",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);
				
				r.add(new MBeanAttributeInfo("HonorCapacityWhenFull",
						"java.lang.Boolean",
						"Indicates if this node honors capacity when full",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);

				r.add(new MBeanAttributeInfo("PerformAutoMaintenance",
						"java.lang.Boolean",
						"Indicates if this node performs maintenance automatically",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);

				r.add(new MBeanAttributeInfo("StampDictionary",
						"java.lang.String",
						"Indicates if this queue is explicitly configured to stamp events",
						true,  // isReadable
						false, // isWritable
						false) // isIs
				);
				break;
		}
	}

	/**
	 * Maps an attribute name to a live value read from the node on each call. An unrecognised name
	 * throws AttributeNotFoundException, and an exception raised while reading is passed on as
	 * MBeanException.
	 */
	public Object getAttribute(String p_name) 
	throws AttributeNotFoundException, 
	MBeanException, 
	ReflectionException  
	{
		// Check attribute is not null to avoid NullPointerException later on
		if (p_name == null)
		{
			// Thrown before the try block, so it reaches the caller as a
			// RuntimeOperationsException rather than being wrapped in an MBeanException.
			throw new RuntimeOperationsException(new IllegalArgumentException("Attribute name cannot be null"),"Cannot invoke a getter of " + p_name + " with null attribute name");
		}

		// Check for a recognized attributename and call the corresponding getter
		try
		{
			// Names are matched with exact, case-sensitive equals, and the branch taken does not
			// depend on myType.
			if ( p_name.equals("Name"))
				return myNode.getName();
			if ( p_name.equals("Type"))
				return new Byte(myType);
			if ( p_name.equals("TypeName"))
				return getTypeAsString();
			if ( p_name.equals("AbsolutePath"))
				return myNode.getAttributes().getFullName();
			// NoOfEvents and CurrentConnections go through getCurrentChanStatus, which queries the
			// node's status on each read.
			if ( p_name.equals("NoOfEvents"))
				return new Long(getCurrentChanStatus().getCurrentNumberOfEvents());
			
			if ( p_name.equals("DeadEventStore"))
			{
				// A node with no dead event handler reports "None" rather than null.
				String ret = myNode.getDeadEventHandler();
				if ( ret == null )
					ret = "None";
				return ret;
			}
			
			if ( p_name.equals("Capacity"))
			{
				return new Integer(myNode.getAttributes().getMaxEvents());
			}
			
			if ( p_name.equals("TTL"))
			{
				return new Long(myNode.getAttributes().getTTL());
			}
			
			if ( p_name.equals("StoreType"))
			{
				// Numeric store types map as 1 Reliable, 2 Persistent, 3 Mixed, 4 Simple and 5
				// Transient; any other value, 0 included, gives "Unknown".
				int type = myNode.getAttributes().getType();
				String retType = "Unknown";
				
				if ( type == 3 )
					retType = "Mixed";
				
				else if ( type == 2 )
					retType = "Persistent";
				
				else if ( type == 1 )
					retType = "Reliable";
				
				else if ( type == 4 )
					retType = "Simple";
				
				else if ( type == 5 )
					retType = "Transient";
				
				return retType;
			}
			
			if ( p_name.equals("ClusterWide"))
			{
				return new Boolean(myNode.getAttributes().isClusterWide());
			}
			
			if ( p_name.equals("External"))
			{
				return new Boolean(myNode.getAttributes().isExternal());
			}
			
			if ( p_name.equals("UsesJMSEngine"))
			{
				return new Boolean(myNode.getAttributes().isUseJMSEngine());
			}

			if ( p_name.equals("UsesMergeEngine"))
			{
				return new Boolean(myNode.getAttributes().isEventUpdateEngine());
			}
			
			if( p_name.equals("SynOnEachWrite"))
			{
				// Each metadata-backed attribute from here on reads a dictionary key that can
				// differ from the attribute name, here "SyncOnWrite", and falls back to a fixed
				// default when the key is absent, which is false for this one.
				fEventDictionary dict = myNode.getAttributes().getMetaData();
				
				boolean onEachWrite = false;
				if ( dict.containsKey("SyncOnWrite"))
					onEachWrite = dict.getBoolean("SyncOnWrite");
				
				return new Boolean(onEachWrite);
			}
			
			if( p_name.equals("SyncMaxBatchSize"))
			{
				// Reads key "SyncBatchSize"; when it is absent the result is 0.
				fEventDictionary dict = myNode.getAttributes().getMetaData();
				int onWrite = 0;
				if ( dict.containsKey("SyncBatchSize"))
					onWrite = dict.getInt("SyncBatchSize");
				
				return new Integer(onWrite);
			}
			
			if( p_name.equals("SyncBatchTime"))
			{
				// Reads key "SyncTime"; when it is absent the result is 0.
				fEventDictionary dict = myNode.getAttributes().getMetaData();
				int onWrite = 0;
				if ( dict.containsKey("SyncTime"))
					onWrite = dict.getInt("SyncTime");
				
				return new Integer(onWrite);
			}
			
			if( p_name.equals("CacheOnReload"))
			{
				fEventDictionary dict = myNode.getAttributes().getMetaData();
				// Defaults to true when "CacheOnReload" is absent, as EnableCaching and
				// EnableReadBuffering below also do.
				boolean onEachWrite = true;
				if ( dict.containsKey("CacheOnReload"))
					onEachWrite = dict.getBoolean("CacheOnReload");
				
				return new Boolean(onEachWrite);
			}
			
			if( p_name.equals("EnableCaching"))
			{
				fEventDictionary dict = myNode.getAttributes().getMetaData();
				boolean onEachWrite = true;
				if ( dict.containsKey("EnableCaching"))
					onEachWrite = dict.getBoolean("EnableCaching");
				
				return new Boolean(onEachWrite);
			}
			
			if( p_name.equals("EnableReadBuffering"))
			{
				fEventDictionary dict = myNode.getAttributes().getMetaData();
				boolean onEachWrite = true;
				// The metadata key is "EnableStoreBuffering", not the attribute name.
				if ( dict.containsKey("EnableStoreBuffering"))
					onEachWrite = dict.getBoolean("EnableStoreBuffering");
				
				return new Boolean(onEachWrite);
			}
			
			if( p_name.equals("HonorCapacityWhenFull"))
			{
				fEventDictionary dict = myNode.getAttributes().getMetaData();
				boolean onEachWrite = false;
				// Key "HonourCapacity" is spelled differently from the attribute name, and the
				// default is false.
				if ( dict.containsKey("HonourCapacity"))
					onEachWrite = dict.getBoolean("HonourCapacity");
				
				return new Boolean(onEachWrite);
			}
			
			if( p_name.equals("PerformAutoMaintenance"))
			{
				fEventDictionary dict = myNode.getAttributes().getMetaData();
				boolean onEachWrite = false;
				// Key "PerformMaint", and the default is false.
				if ( dict.containsKey("PerformMaint"))
					onEachWrite = dict.getBoolean("PerformMaint");

				return new Boolean(onEachWrite);
			}
			
			if( p_name.equals("ReadBufferSize"))
			{
				fEventDictionary dict = myNode.getAttributes().getMetaData();
				// When "StoreBufferSize" is absent the reported size is 10240.
				long onWrite = 10240;
				if ( dict.containsKey("StoreBufferSize"))
					onWrite = dict.getLong("StoreBufferSize");
				
				return new Long(onWrite);
			}
			
			if( p_name.equals("StampDictionary"))
			{
				fEventDictionary dict = myNode.getAttributes().getMetaData();
				String ret = "default";
				// A stored -1 reports "false", 1 reports "true", and any other value, such as 0,
				// reports "default".
				int onWrite = dict.getInt("StampDictionary");
				if ( onWrite == -1 )
					ret = "false";
				else if ( onWrite == 1 )
					ret = "true";
				
				return ret;
			}

			if ( p_name.equals("CurrentConnections"))
				return new Long(getCurrentChanStatus().getCurrentNoOfConnections());
			
		} catch(Exception e)
		{
			// Any failure inside a branch, for example from the node or its metadata, is wrapped
			// along with the attribute name; the AttributeNotFoundException below is reached only
			// when no branch matched.
			throw new MBeanException(e, "Error while reading attribute " + p_name);
		}
		throw new AttributeNotFoundException("Cannot find " + p_name + " attribute in " + this.getClass().getName());
	}

	/**
	 ***************************************************************
	 * Attributes are read only; this does nothing.
	 */    
	public void setAttribute(Attribute attribute)
	throws
	AttributeNotFoundException
	, InvalidAttributeValueException
	, MBeanException
	, ReflectionException
	{
	}     

	/**
	 ***************************************************************
	 * <P>Returns the values of the named attributes.
	 */    
	public AttributeList getAttributes(String[] attributes)
	{
		AttributeList resultList = new AttributeList();

		// build the result attribute list
		for (int i = 0 ; i < attributes.length ; i++)
		{
			try
			{
				// A name that throws, whether it is unknown or fails to read, is dropped silently,
				// so the returned list can be shorter than the request and holds no error markers.
				Object value = getAttribute(attributes[i]);	
				Attribute attr = new Attribute(attributes[i],value);
				if ( attr != null )
					resultList.add(attr);
			} catch (Exception e)
			{
			}
		}
		return(resultList);
	}

	/**
	 ***************************************************************
	 * Attributes are read only; always returns null.
	 */    
	public AttributeList setAttributes(AttributeList attributes)
	{
		return null;
	}

	/**
	 ***************************************************************
	 * Processes an operation. Since this MBean does not
	 * provide any operation whatsoever, a
	 * java.lang.ReflectionException(java.lang.NoSuchMethodException(
	 * actionName)) will be thrown if actionName is not null.
	 */    
	public Object invoke(String actionName,                        
			Object params[],
			String signature[])
	throws
	MBeanException
	, ReflectionException
	{
		// Check for a recognized operation name and call the corresponding operation
		if (actionName == null)
		{
			throw new RuntimeOperationsException(new IllegalArgumentException("Operation name cannot be null"),"Cannot invoke a null operation in " + this.getClass().toString());
		}

		else
		{
			// Unrecognized operation name:
			throw new ReflectionException(new NoSuchMethodException(actionName),"Cannot find the operation " + actionName + " in " + this.getClass().toString());
		}
	}
	
	public MBeanInfo getMBeanInfo() 
	{
		// Built once in the constructor, and the same instance is returned on every call.
		return dMBeanInfo;
	}
	
	/**
	 * Ignores the name argument and always returns myObjectName, which is why registerNode can
	 * pass null to registerMBean.
	 */
	public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception
	{
		return myObjectName;
	}
	
	/**
	 * The remaining registration callbacks do nothing; the map bookkeeping is done by
	 * registerNode, unregisterNode and closeAll instead.
	 */
	public void postRegister(Boolean registrationDone)
	{
	}
	
	public void preDeregister()	throws Exception
	{
	}
	
	public void postDeregister()
	{
	}
	
	/**
	 * Get the current status of this channel
	 * 
	 * @return channel status
	 */
	private nChannelStatus getCurrentChanStatus()
	{
		// The status from the call with true is discarded and the returned status comes from the
		// second call with false, so both calls run on each read of NoOfEvents or
		// CurrentConnections.
		myNode.getStatus(true);
		return myNode.getStatus(false);
	}
}
