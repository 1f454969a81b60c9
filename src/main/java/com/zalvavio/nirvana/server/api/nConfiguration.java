/*
 * Reads a realm's XML configuration and applies it to the server's shared realm store (tlr) and
 * its driver manager. A constructor decodes the document, reads the realm name, prepares the data
 * directory and resets the store under that name. configureAll then runs four phases in order:
 * config groups, network interfaces, channels with their joins, and a final step. The final step
 * builds the local realm record from the advertised interfaces and applies the realm ACLs.
 * Interfaces must be loaded before that final step, and the store is closed at its end. Attribute
 * reads all go through readAttribute, so a missing required attribute fails with a
 * NullPointerException.
 */
package com.zalvavio.nirvana.server.api;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.configuration.fConfigManager;
import com.zalvavio.foundation.configuration.fConfigurationListener;
import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPSConfig;
import com.zalvavio.foundation.drivers.configuration.fPluginConfig;
import com.zalvavio.foundation.drivers.configuration.fSSLConfig;
import com.zalvavio.foundation.drivers.configuration.fSocketConfig;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.foundation.security.fDefaultSecureObject;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.xmlHelper;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelPublishKeys;
import com.zalvavio.nirvana.nAdmin.nDriverStatus;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.cDriverManager;
import com.zalvavio.nirvana.server.config.cAuditConfig;
import com.zalvavio.nirvana.server.config.cClientTimeouts;
import com.zalvavio.nirvana.server.config.cCometConfig;
import com.zalvavio.nirvana.server.config.cConnectionConfig;
import com.zalvavio.nirvana.server.config.cConstantConfig;
import com.zalvavio.nirvana.server.config.cEnvironmentConfig;
import com.zalvavio.nirvana.server.config.cEventManagementConfig;
import com.zalvavio.nirvana.server.config.cFanoutConfig;
import com.zalvavio.nirvana.server.config.cInterRealmCommsConfig;
import com.zalvavio.nirvana.server.config.cJVMConfig;
import com.zalvavio.nirvana.server.config.cJoinRecoveryConfig;
import com.zalvavio.nirvana.server.config.cLoggingConfig;
import com.zalvavio.nirvana.server.config.cPluginConfig;
import com.zalvavio.nirvana.server.config.cProtobufConfig;
import com.zalvavio.nirvana.server.config.cThreadPoolConfig;
import com.zalvavio.nirvana.server.config.nClusterConfig;
import com.zalvavio.nirvana.server.config.nForwardConfig;
import com.zalvavio.nirvana.server.handler.nChannelMgntEventHandler;
import com.zalvavio.nirvana.server.join.nLocalJoinEventHandler;
import com.zalvavio.nirvana.server.join.nLocalQueueJoinEventHandler;
import com.zalvavio.nirvana.server.recovery.cRecoveryDaemon;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;
import com.zalvavio.nirvana.server.transactions.cTXConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.Iterator;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class nConfiguration
{
	/**
	 * Realm name from the last NirvanaRealm element that has a name attribute, lower-cased; used
	 * as the store's local realm, in join names and in the default data path.
	 */
	private String myRealmName = null;
	/**
	 * Data directory chosen by determinePath; also pushed into fEnvironment as both the data and
	 * the base directory.
	 */
	private String myDataDirectory = null;
	/**
	 * Holds the decoded document; every load step queries it by tag name, so it must be decoded
	 * before parseDocument runs.
	 */
	private xmlHelper myHelper;
	
	
	/**
	 * Same as the two-argument form with no data directory, so the path is derived from the
	 * working directory and the realm name.
	 */
	public nConfiguration(String aConfigFileURL) throws Exception
	{
		this(aConfigFileURL,null);
	}
	
	/**
	 * Fetches the file named by the URL string, decodes it and parses the realm header; a failure
	 * in any of these steps aborts construction.
	 */
	public nConfiguration(String aConfigFileURL, String aDataDirectory) throws Exception
	{
		myHelper = new xmlHelper();
		myHelper.decode(loadConfigFile(aConfigFileURL));
		
		parseDocument(aDataDirectory);
	}
	
	/**
	 * Same as the two-argument helper form with no data directory.
	 */
	public nConfiguration(xmlHelper aHelper) throws Exception
	{
		this(aHelper,null);
	}
	
	/**
	 * Uses a helper whose document is already available instead of loading one from a URL; the
	 * helper is kept, not copied.
	 */
	public nConfiguration(xmlHelper aHelper, String aDataDirectory) throws Exception
	{
		myHelper = aHelper;
		
		parseDocument(aDataDirectory);
	}
	
	
	
	
	/**
	 * Runs first in configureAll and currently does nothing.
	 */
	public void preRealmConfiguration()
	{
	}
	

	/**
	 * Must run after configureInterfaces, because finishConfiguration advertises the interfaces
	 * already held by the driver manager. The store is closed only after that.
	 */
	public void postRealmConfiguration()
	{
		finishConfiguration();
		tlr.getInstance().close();
	}
	
	/**
	 * Returns the lower-cased realm name read by the constructor.
	 */
	public String getName()
	{
		return myRealmName;
	}
	
	/**
	 * The order matters: config groups come first, so their settings are in place before
	 * interfaces and channels are built. Channels are created next. postRealmConfiguration reads
	 * the loaded interfaces and then closes the store.
	 */
	public void configureAll() throws Exception
	{
		preRealmConfiguration();
		configureConfigEntries();
		configureInterfaces();
		configureStores();
		postRealmConfiguration();
	}
	/**
	 * Configure Channels
	 */
	public int configureStores() throws Exception
	{
		// Returns the store's channel count after loading, which includes any channels the store
		// already held after loadState and reset.
		loadStores();
		return tlr.getInstance().get_channelSize();
	}
	
	/**
	 * Configure Configuration entries
	 */
	public void configureConfigEntries() throws Exception
	{
		loadConfiguration();
	}
	
	/**
	 * Configure Interfaces
	 */
	public int configureInterfaces() throws Exception
	{
		// Returns the driver manager's size, counting every interface it holds, not only those
		// added here.
		loadInterfaces();
		
		return tlr.getDriverManager().size();
	}
	
	private void parseDocument(String aDataDirectory) throws Exception
	{
		// If several NirvanaRealm elements carry a name, each one overwrites the name and
		// directory, so the last one wins. Elements without a name are ignored.
		NodeList nhpList = myHelper.getDoc().getElementsByTagName("NirvanaRealm");
		int count = nhpList.getLength();
		for(int x=0;x<count;x++)
		{
			Node attrNode = nhpList.item(x).getAttributes().getNamedItem("name");
			if (attrNode!=null)
			{
				myRealmName = attrNode.getNodeValue().toLowerCase();	
				// determinePath reads myRealmName, so the name must be set before this call.
				myDataDirectory = determinePath(aDataDirectory);
				fEnvironment.setDataDir(myDataDirectory);
				fEnvironment.setBaseDir(myDataDirectory);
			}
		}

		// A document with no named NirvanaRealm element stops startup here, before the store is
		// touched.
		if (myRealmName==null)
		{
			throw new Exception("Realm name has not been configured. This needs to be done before we can startup");
		}		
		// Previous state is loaded and then reset before the local realm name is set. The driver
		// manager is fetched in between, and its result is not kept.
		tlr realmStore = tlr.getInstance();
		realmStore.loadState();
		tlr.getDriverManager();
		realmStore.reset();
		realmStore.setLocalRealm(myRealmName);		
	}
	
	/**
	 * Builds the local realm record from the interfaces marked to advertise and applies the realm
	 * ACLs. Any failure is logged rather than thrown, so startup carries on.
	 */
	private void finishConfiguration()
	{
		tlr realmStore = tlr.getInstance();
		
		cDriverManager driverManager = tlr.getDriverManager();
		int count = 0;
		// The first pass only counts advertising adapters to size the array. For example, three
		// adapters of which two advertise give an array of length 2.
		Iterator it = driverManager.getAdapters();
		while(it.hasNext())
		{
			nDriverStatus status = (nDriverStatus) it.next();
			if (status.getConfig().canAdvertise())
			{
				count++;
			}
		}
		String[] urls = new String[count];
		int number=0;
		it = driverManager.getAdapters();
		// The second pass fills the array in iterator order; the bound on number keeps it inside
		// the array if the adapter set grows between the passes.
		while(it.hasNext() && number<urls.length)
		{
			nDriverStatus status = (nDriverStatus) it.next();
			if (status.getConfig().canAdvertise())
			{
				urls[number] = status.getConfig().getURL();
				number++;
			}
		}
		
		try
		{
			nSecureRealm myLocalRealm = new nSecureRealm(myRealmName, urls);
			// The super user and the everyone group are added with a fixed rights value before the
			// configured ACL entries are applied.
			myLocalRealm.add(fDefaultSecureObject.getSuperUser(),fDefaultSecureObject.getEveryoneGroup(), 256L);
			
			realmStore.add_nRealm(myRealmName, myLocalRealm);
			myLocalRealm.setMountPoint("/");
			// Only RealmPermissionSet elements are passed in, so the name check in loadRealmACLs
			// acts only as a guard.
			loadRealmACLs(realmStore,myHelper.getDoc().getElementsByTagName("RealmPermissionSet"));
		}
		catch (Exception ex)
		{
			fLogger.log.report(fLogger.sFailure, ex);
		}
	}
	
	/**
	 * Builds one ACL list from every RealmACLEntry and RealmGroupACLEntry in all permission sets
	 * and replaces the local realm ACL with it. Each true boolean attribute ORs one flag into
	 * rights. For example, listACLEntries and modifyACLEntries set true with the others false give
	 * 4|1|2 = 7.
	 */
	private void loadRealmACLs(tlr aRealmStore, NodeList aRoot) throws Exception
	{
		fAclList myACLList = new fAclList();
		for(int c=0;c<aRoot.getLength();c++)
		{
			Node item = aRoot.item(c);
			String nn = item.getLocalName();
			// Child lists include whitespace text nodes, whose local name is null; those are
			// skipped here and in every similar loop below.
			if (nn!=null)
			{
				if (nn.equalsIgnoreCase("RealmPermissionSet"))
				{
					NodeList myNodes = item.getChildNodes();
					int count = myNodes.getLength();
					for (int x=0;x<count;x++)
					{
						Node child = myNodes.item(x);
						String name = child.getLocalName();
						
						if (name!=null)
						{
							if (name.equalsIgnoreCase("RealmACLEntry"))
							{
								// Both name and host are required; a missing one throws before the
								// entry is added. Every listed boolean attribute is also required,
								// because readBoolean has no default.
								String uname = readString(child,  "name");
								String host = readString(child,  "host");
								long rights = 0;
								// fullControl ORs in the whole REALM_ALL mask, and later flags are
								// simply ORed on top.
								if (readBoolean(child, "fullControl"))
								{
									rights |= nSecureRealm.REALM_ALL;
								}
								if (readBoolean(child, "listACLEntries"))
								{
									rights |= 4L;
								}
								if (readBoolean(child, "modifyACLEntries"))
								{
									rights |= 1L|2L;
								}
								if (readBoolean(child, "addremoveChannels"))
								{
									rights |= 0x80L;
								}
								if (readBoolean(child, "addremoveJoins"))
								{
									rights |= 0x40L;
								}
								if (readBoolean(child, "addremoveRealms"))
								{
									rights |= 0x20L;
								}
								if (readBoolean(child, "changeRealmConfig"))
								{
									rights |= 0x400L;
								}
								if (readBoolean(child, "connectToRealm"))
								{
									rights |= 0x100L;
								}
								if (readBoolean(child, "createP2PService"))
								{
									rights |= 0x800L;
								}
								if (readBoolean(child, "overrideConnectionCount"))
								{
									rights |= 0x200L;
								}
								if (readBoolean(child, "manageDatagroups"))
								{
									rights |= 0x1000L;
								}

								if (readBoolean(child, "publishDatagroups"))
								{
									rights |= 0x2000L;
								}

								if (readBoolean(child, "ownDatagroups"))
								{
									rights |= 0x4000L;
								}

								if (readBoolean(child, "useAdminAPI"))
								{
									rights |= 0x10L;
								}
								fSubject mySubject = new fSubject(uname, host);
								myACLList.add(new fAclEntry(mySubject, rights));
							}
							// Group entries carry only a groupname, with no host; their rights are
							// built from the same attributes and flag values as user entries.
							if (name.equalsIgnoreCase("RealmGroupACLEntry"))
							{
								String uname = readString(child,  "groupname");
								long rights = 0;
								if (readBoolean(child, "fullControl"))
								{
									rights |= nSecureRealm.REALM_ALL;
								}
								if (readBoolean(child, "listACLEntries"))
								{
									rights |= 4L;
								}
								if (readBoolean(child, "modifyACLEntries"))
								{
									rights |= 1L|2L;
								}
								if (readBoolean(child, "addremoveChannels"))
								{
									rights |= 0x80L;
								}
								if (readBoolean(child, "addremoveJoins"))
								{
									rights |= 0x40L;
								}
								if (readBoolean(child, "addremoveRealms"))
								{
									rights |= 0x20L;
								}
								if (readBoolean(child, "changeRealmConfig"))
								{
									rights |= 0x400L;
								}
								if (readBoolean(child, "connectToRealm"))
								{
									rights |= 0x100L;
								}
								if (readBoolean(child, "createP2PService"))
								{
									rights |= 0x800L;
								}
								if (readBoolean(child, "overrideConnectionCount"))
								{
									rights |= 0x200L;
								}

								if (readBoolean(child, "manageDatagroups"))
								{
									rights |= 0x1000L;
								}

								if (readBoolean(child, "publishDatagroups"))
								{
									rights |= 0x2000L;
								}

								if (readBoolean(child, "ownDatagroups"))
								{
									rights |= 0x4000L;
								}

								if (readBoolean(child, "useAdminAPI"))
								{
									rights |= 0x10L;
								}

								fAclGroup myGroup = new fAclGroup(uname);
								myACLList.add(new fAclEntry(myGroup, rights));
							}
						}	
					}
				}
			}
		}
		
		// Makes sure a local realm node exists before its ACL is updated, in case
		// finishConfiguration did not register one.
		if (aRealmStore.getLocalRealmNode() == null)
		{
			nSecureRealm myR = new nSecureRealm();
			myR.setName(myRealmName);
			aRealmStore.add_nRealm(myRealmName, myR);
		}
		
		
		// Called even when no entries were found, so an empty list is applied in that case.
		aRealmStore.updateLocalRealmAcl(myRealmName, myACLList);
	}
	
	private void loadConfiguration() throws Exception
	{
		// Every ConfigGroup element is handled in document order; its name attribute selects the
		// handler in setupConfigGroup.
		NodeList configGroups = myHelper.getDoc().getElementsByTagName("ConfigGroup");
		for(int x=0;x<configGroups.getLength();x++)
		{
			String name = readString(configGroups.item(x), "name");			
			setupConfigGroup(name,configGroups.item(x).getChildNodes());
		}
	}
	
	/**
	 * Maps a group name, compared without regard to case, to a configuration listener. Some groups
	 * are matched by a constant sName and others by a literal string. Values are applied only when
	 * a listener was chosen; unknown names are reported on standard output and skipped.
	 */
	private void setupConfigGroup(String aConfigGroup, NodeList aConfigGroupList) throws Exception
	{
		fConfigurationListener myListener = null;
		
		if (aConfigGroup.equalsIgnoreCase(cAuditConfig.sName))
		{
			myListener = new cAuditConfig(false);
		}
		else if (aConfigGroup.equalsIgnoreCase(cClientTimeouts.sName))
		{
			myListener = new cClientTimeouts();
		}
		else if (aConfigGroup.equalsIgnoreCase("Cluster Config"))
		{
			myListener = new nClusterConfig();
		}
		else if (aConfigGroup.equalsIgnoreCase(cEventManagementConfig.sName))
		{
			myListener = new cEventManagementConfig();
		}
		else if (aConfigGroup.equalsIgnoreCase(cJVMConfig.sName))
		{
			myListener = new cJVMConfig();
		}	
		else if (aConfigGroup.equalsIgnoreCase(cJoinRecoveryConfig.sName))
		{
			myListener = new cJoinRecoveryConfig();
		}	
		else if (aConfigGroup.equalsIgnoreCase("RecoveryDaemon"))
		{
			// The RecoveryDaemon group gets its listener from cRecoveryDaemon.setupConfiguration
			// rather than from a constructor. The later RecoveryDaemon branch is never reached,
			// because this one matches first.
			myListener = cRecoveryDaemon.setupConfiguration();
		}	
		else if (aConfigGroup.equalsIgnoreCase("TransactionManager"))
		{
			myListener = new cTXConfiguration();
		}
		else if (aConfigGroup.equalsIgnoreCase(cPluginConfig.sName))
		{
			myListener = new cPluginConfig(false);
		}
		else if (aConfigGroup.equalsIgnoreCase(cCometConfig.sName))
		{
			myListener = new cCometConfig();
		}
		else if (aConfigGroup.equalsIgnoreCase("Fanout Values"))
		{
			myListener = new cFanoutConfig();
		}
		else if (aConfigGroup.equalsIgnoreCase("Logging Config"))
		{
			myListener = new cLoggingConfig();
		}
		else if (aConfigGroup.equalsIgnoreCase(cEnvironmentConfig.sName))
		{
			// Environment groups return at once, so none of their items are applied.
			return;
		}
		else if (aConfigGroup.equalsIgnoreCase(cConstantConfig.sName))
		{
			myListener = new cConstantConfig();
		}
		else if (aConfigGroup.equalsIgnoreCase(cThreadPoolConfig.sName))
		{
			myListener = new cThreadPoolConfig();
		}
		else if (aConfigGroup.equalsIgnoreCase("RecoveryDaemon"))
		{
			myListener = cRecoveryDaemon.getDaemon();
		}
		else if (aConfigGroup.equalsIgnoreCase(cInterRealmCommsConfig.sName))
		{
			myListener = new cInterRealmCommsConfig();
		}
		else if (aConfigGroup.equalsIgnoreCase(cProtobufConfig.sName))
		{
			myListener = new cProtobufConfig();
		}
		else if (aConfigGroup.equalsIgnoreCase(cConnectionConfig.sName))
		{
			myListener = new cConnectionConfig();
		}		
		else if (aConfigGroup.equalsIgnoreCase(nForwardConfig.sName))
		{
			myListener = new nForwardConfig();
		}
		
		if (myListener!=null)
		{
			// Values are written through fConfigManager's group under the same name, not through
			// the listener object; the listener is removed from that group afterwards.
			setConfigValues(aConfigGroup, aConfigGroupList);
			
			fConfigManager.removeConfigListener(aConfigGroup, myListener);
		
		
		}
		else
		{
			System.out.println("Unable to locate handler for config group "+aConfigGroup);
		}
	}
	
	/**
	 * Each ConfigItem child supplies a required name and value pair. Other children and text nodes
	 * are ignored.
	 */
	private void setConfigValues(String aConfigGroup, NodeList aConfigGroupList) throws Exception
	{
		for(int c=0;c<aConfigGroupList.getLength();c++)
		{
			Node item = aConfigGroupList.item(c);
			String nn = item.getLocalName();
			if (nn!=null)
			{
				if (nn.equalsIgnoreCase("ConfigItem"))
				{
					String key = readString(item,"name");
					String value = readString(item,"value");

					fConfigManager.getGroup(aConfigGroup).changeKeyValuePair(key, value, true);
				}
			}
		}
	}
	
	/**
	 * Uses two passes: every channel is created before any join is built. setupJoins skips a join
	 * whose destination is not yet in the store, so one pass would drop joins to channels later in
	 * the document.
	 */
	private void loadStores() throws Exception
	{	
		NodeList myStores = myHelper.getDoc().getElementsByTagName("ChannelEntry");
		for(int x=0;x<myStores.getLength();x++)
		{
			NodeList myEntries = myStores.item(x).getChildNodes();
			setupChannel(myEntries);
		}
		
		for(int x=0;x<myStores.getLength();x++)
		{
			NodeList myEntries = myStores.item(x).getChildNodes();
			setupJoins(myEntries);
		}
	}
	
	/**
	 * Builds the joins of one ChannelEntry. Its source is the channel named by the first
	 * ChannelAttributesEntry. Each ChannelJoinEntry names a destination channel and a required
	 * hopcount.
	 */
	private void setupJoins(NodeList aEntries) throws Exception
	{
		String channelName = null;
		
		for(int c=0;channelName==null && c<aEntries.getLength();c++)
		{
			Node item = aEntries.item(c);
			String nn = item.getLocalName();
			if (nn!=null)
			{
				if (nn.equalsIgnoreCase("ChannelAttributesEntry"))
				{
					// Only the first ChannelAttributesEntry is used, because the loop condition
					// stops once a name is found.
					channelName = item.getAttributes().getNamedItem("name").getNodeValue();
				}
			}
		}
		
		cChannelList fromChannel = tlr.getInstance().get_nChannel(channelName);
		for(int c=0;c<aEntries.getLength();c++)
		{
			Node item = aEntries.item(c);
			String nn = item.getLocalName();
			if (nn!=null)
			{
				if (nn.equalsIgnoreCase("ChannelJoinSet"))
				{
					NodeList myNodes = item.getChildNodes();
					int count = myNodes.getLength();
					for (int x=0;x<count;x++)
					{
						Node child = myNodes.item(x);
						String name = child.getLocalName();
						
						if (name!=null)
						{
							if (name.equalsIgnoreCase("ChannelJoinEntry"))
							{
								int hopCount=0;
								boolean isActive=true;
								boolean isTransient=false;
								boolean isPurgable=true;
								// The defaults apply when an attribute is absent: no filter,
								// purging allowed, active and not transient. Only filter and
								// allowPurge can be overridden.
								String filter="";
								
								String destinationChannel = readString(child,"to");
								if (this.keyExists(child, "filter"))
								{
									filter = readString(child,"filter");
								}
								if (this.keyExists(child, "allowPurge"))
								{
									isPurgable = readBoolean(child,"allowPurge");
								}
								hopCount = (int)readLong(child,  "hopcount");
								cChannelList toChannel = tlr.getInstance().get_nChannel(destinationChannel);
								// A destination channel that does not exist is skipped silently,
								// with no join and no message.
								if (toChannel!=null)
								{
									// The join name has the form from:to@realm. For example,
									// channels a and b in realm r1 give a:b@r1.
									String joinName = fromChannel.getName()+":"+toChannel.getName()+"@"+myRealmName;
									nLocalJoinEventHandler myHandler;

									// The setting from the join recovery config group, applied
									// earlier by configureAll, chooses between the queued handler
									// and the direct handler.
									if(cJoinRecoveryConfig.useQueuedLocalJoinHandler())
									{
										myHandler = new nLocalQueueJoinEventHandler(joinName,fromChannel, toChannel,filter,hopCount, isActive, isPurgable, isTransient);
									}
									else
									{
										myHandler = new nLocalJoinEventHandler(joinName,fromChannel, toChannel,filter,hopCount, isActive, isPurgable, isTransient);
									}
									tlr.getInstance().addJoin(myHandler);
								}
							}
						}	
					}
				}
			}
		}		
	}
	
	/**
	 * Receives the attribute map of a StorePropertiesEntry, so each item c is itself an attribute
	 * node. Its value is read through readAttribute's fallback for nodes without attributes. Each
	 * recognised property is stored in the channel metadata under its own key name, and
	 * unrecognised attributes are ignored.
	 */
	private void setupStoreProperties(NamedNodeMap aNodeList, nChannelAttributes aChannel) throws Exception
	{
		for (int x=0;x<aNodeList.getLength();x++)
		{
			Node c = aNodeList.item(x);
			String aPropertyName = c.getLocalName();
			
			// Names are compared with equals, so case must match exactly here, unlike the element
			// names elsewhere.
			if (aPropertyName.equals("HonorCapacityWhenFull"))
			{
				aChannel.getMetaData().put("HonourCapacity", readBoolean(c, aPropertyName));
			}
			else if (aPropertyName.equals("SyncOnEachWrite"))
			{
				aChannel.getMetaData().put("SyncOnWrite", readBoolean(c, aPropertyName));
			}
			else if (aPropertyName.equals("SyncMaxBatchSize"))
			{
				aChannel.getMetaData().put("SyncBatchSize", readLong(c, aPropertyName));
			}
			else if (aPropertyName.equals("SyncBatchTime"))
			{
				aChannel.getMetaData().put("SyncTime", readLong(c, aPropertyName));
			}
			else if (aPropertyName.equals("PerformAutomaticMaintenance"))
			{
				aChannel.getMetaData().put("PerformMaint", readBoolean(c, aPropertyName));
			}
			else if (aPropertyName.equals("ClientMergeEngineClassname"))
			{
				aChannel.getMetaData().put("MergeClassName", readString(c, aPropertyName));
			}
			else if (aPropertyName.equals("EnableCaching"))
			{
				aChannel.getMetaData().put("EnableCaching", readBoolean(c, aPropertyName));
			}
			else if (aPropertyName.equals("CacheOnReload"))
			{
				aChannel.getMetaData().put("CacheOnReload", readBoolean(c, aPropertyName));
			}
			else if (aPropertyName.equals("EnableReadBuffering"))
			{
				aChannel.getMetaData().put("EnableStoreBuffering", readBoolean(c, aPropertyName));
			}
			else if (aPropertyName.equals("ReadBufferSize"))
			{
				aChannel.getMetaData().put("StoreBufferSize", readLong(c, aPropertyName));
			}
			else if (aPropertyName.equals("StampDictionary"))
			{
				// StampDictionary is parsed as an int, while the other numeric properties are
				// parsed as long.
				aChannel.getMetaData().put("StampDictionary", readInt(c, aPropertyName));
			}
		}
	}
	
	/**
	 * Builds one channel in four passes over the entry's children: attributes, store properties,
	 * publish keys, and then ACLs. The channel is created in the server between the key pass and
	 * the ACL pass, and its ACL is replaced at the end.
	 */
	private void setupChannel(NodeList aEntries) throws Exception
	{
		nChannelAttributes myChannel = new nChannelAttributes();
		for(int c=0;c<aEntries.getLength();c++)
		{
			Node item = aEntries.item(c);
			String nn = item.getLocalName();
			if (nn!=null)
			{
				if (nn.equalsIgnoreCase("ChannelAttributesEntry"))
				{
					myChannel.setName(readString(item, "name"));
					// TTL and capacity are required. A missing or non-numeric value throws here,
					// and capacity is narrowed from long to int.
					myChannel.setTTL(readLong(item, "TTL"));
					myChannel.setMaxEvents((int)readLong(item, "capacity"));
					String type = readString(item, "type");
					// Type names are matched without regard to case. An unlisted type leaves the
					// type that nChannelAttributes has by default.
					if (type.equalsIgnoreCase("PERSISTENT_TYPE"))
					{
						myChannel.setType(2);
					}
					else if (type.equalsIgnoreCase("RELIABLE_TYPE"))
					{
						myChannel.setType(1);
					}
					else if (type.equalsIgnoreCase("MIXED_TYPE"))
					{
						myChannel.setType(3);
					}
					else if (type.equalsIgnoreCase("SIMPLE_TYPE"))
					{
						myChannel.setType(4);
					}
					else if (type.equalsIgnoreCase("TRANSIENT_TYPE"))
					{
						myChannel.setType(5);
					}
					else if (type.equalsIgnoreCase("OFF_HEAP_TYPE"))
					{
						myChannel.setType(7);
					}
					// clusterWide, jmsEngine and mergeEngine are optional: a missing attribute
					// throws inside readBoolean, and the catch sets false instead.
					try
					{
						myChannel.setClusterWide(readBoolean(item, "clusterWide"));
					}
					catch (Throwable t)
					{
						myChannel.setClusterWide(false);
					}									
					try
					{
						myChannel.setUseJMSEngine(readBoolean(item, "jmsEngine"));
					}
					catch (Throwable t)
					{
						myChannel.setUseJMSEngine(false);
					}
					try
					{
						myChannel.setEventUpdateEngine(readBoolean(item, "mergeEngine"));
					}
					catch (Throwable t)
					{
						myChannel.setEventUpdateEngine(false);
					}
				}
			}	
		}

		for(int c=0;c<aEntries.getLength();c++)
		{
			Node item = aEntries.item(c);
			String nn = item.getLocalName();
			if (nn!=null)
			{
				if (nn.equalsIgnoreCase("StorePropertiesEntry"))
				{
					setupStoreProperties(item.getAttributes(), myChannel);
				}
			}
		}

		
		for(int c=0;c<aEntries.getLength();c++)
		{
			Node item = aEntries.item(c);
			String nn = item.getLocalName();
			if (nn!=null)
			{
				// A fresh vector is made for each child, so publish keys never combine across
				// ChannelKeySet elements. If there are several sets, the last one with entries
				// sets the keys.
				Vector v = new Vector();
				if (nn.equalsIgnoreCase("ChannelKeySet"))
				{
					NodeList myNodes = item.getChildNodes();
					int count = myNodes.getLength();
					for (int x=0;x<count;x++)
					{
						Node child = myNodes.item(x);
						String name = child.getLocalName();
						
						if (name!=null)
						{
							if (name.equalsIgnoreCase("ChannelKeyEntry"))
							{
								String keyName = readString(child,"keyName");
								int depth=0;
								// keyDepth is required and narrowed to int; keyName is also
								// required.
								depth = (int)readLong(child, "keyDepth");
								v.addElement(new nChannelPublishKeys(keyName,depth));
							}
						}
					}
					// An empty key set leaves the channel's publish keys unchanged instead of
					// setting an empty array.
					if (v.size()!=0)
					{
						nChannelPublishKeys[] keys = new nChannelPublishKeys[v.size()];
						for(int z=0;z<v.size();z++)
						{
							keys[z] = (nChannelPublishKeys) v.elementAt(z);
						}
						myChannel.setPublishKeys(keys);
					}
				}
			}
		}
		
		// The channel must exist in the server before its ACL can be applied; the returned list is
		// the handle passed to updateChannelAcl.
		cChannelList myList = nChannelMgntEventHandler.createServerChannel(myChannel, 0L, false);
		
		fAclList myACLList = new fAclList();

		for(int c=0;c<aEntries.getLength();c++)
		{
			Node item = aEntries.item(c);
			String nn = item.getLocalName();
			if (nn!=null)
			{
				if (nn.equalsIgnoreCase("ChannelPermissionSet"))
				{
					NodeList myNodes = item.getChildNodes();
					int count = myNodes.getLength();
					for (int x=0;x<count;x++)
					{
						Node child = myNodes.item(x);
						String name = child.getLocalName();
						
						if (name!=null)
						{
							if (name.equalsIgnoreCase("ChannelACLEntry"))
							{
								String uname = readString(child,  "name");
								String host = readString(child,  "host");
								long rights = 0;
								// Channel rights are ORed together the same way as realm rights.
								// For example, publish and subscribe with the other attributes
								// false give 0x20|0x40 = 0x60.
								if (readBoolean(child, "fullControl"))
								{
									rights |= 0x7ffL;
								}
								if (readBoolean(child, "getLastEID"))
								{
									rights |= 0x200L;
								}
								if (readBoolean(child, "listACLEntries"))
								{
									rights |= 4L;
								}
								if (readBoolean(child, "modifyACLEntries"))
								{
									rights |= 1L|2L;
								}
								if (readBoolean(child, "publish"))
								{
									rights |= 0x20L;
								}
								if (readBoolean(child, "purgeEvents"))
								{
									rights |= 0x80L;
								}
								if (readBoolean(child, "subscribe"))
								{
									rights |= 0x40L;
								}
								if (readBoolean(child, "useNamedSubcription"))
								{
									rights |= 0x800L;
								}
								fSubject mySubject = new fSubject(uname, host);
								myACLList.add(new fAclEntry(mySubject, rights));
							}
							if (name.equalsIgnoreCase("ChannelGroupACLEntry"))
							{
								String uname = readString(child,  "groupname");
								long rights = 0;
								if (readBoolean(child, "fullControl"))
								{
									rights |= 0x7ffL;
								}
								if (readBoolean(child, "getLastEID"))
								{
									rights |= 0x200L;
								}
								if (readBoolean(child, "listACLEntries"))
								{
									rights |= 4L;
								}
								if (readBoolean(child, "modifyACLEntries"))
								{
									rights |= 1L|2L;
								}
								if (readBoolean(child, "publish"))
								{
									rights |= 0x20L;
								}
								if (readBoolean(child, "purgeEvents"))
								{
									rights |= 0x80L;
								}
								if (readBoolean(child, "subscribe"))
								{
									rights |= 0x40L;
								}
								if (readBoolean(child, "useNamedSubcription"))
								{
									rights |= 0x800L;
								}
								
								fAclGroup myGroup = new fAclGroup(uname);
								myACLList.add(new fAclEntry(myGroup, rights));
							}
						}	
					}
				}
			}
		}
		// Applies the list even when it is empty, which happens when the entry has no
		// ChannelPermissionSet.
		tlr.getInstance().updateChannelAcl(myList, myACLList);
	}
	
	/**
	 * Used to test optional attributes before reading them, because readAttribute does not handle
	 * an absent key.
	 */
	private boolean keyExists(Node aNode, String aKey)
	{
		boolean result=false;
		
		NamedNodeMap attributes = aNode.getAttributes();
		Node attr = attributes.getNamedItem(aKey);
		
		result=attr!=null;
		
		return result;
	}
	
	private String readString(Node aNode, String aKey)
	{
		return readAttribute(aNode,aKey);
	}
	
	private long readLong(Node aNode, String aKey)
	{
		return Long.parseLong(readAttribute(aNode,aKey));
	}
	
	private int readInt(Node aNode, String aKey)
	{
		return Integer.parseInt(readAttribute(aNode,aKey));
	}
	
	/**
	 * Only the text true, in any case, gives true; values such as yes or 1 give false.
	 */
	private boolean readBoolean(Node aNode, String aKey)
	{
		return readAttribute(aNode,aKey).equalsIgnoreCase("true");
	}
	
	/**
	 * Element nodes look up the named attribute. Nodes with no attribute map, such as attribute
	 * nodes passed in by setupStoreProperties, return their own value, and aKey is ignored. An
	 * absent attribute leaves attr null, so getNodeValue throws a NullPointerException.
	 */
	private String readAttribute(Node aNode, String aKey)
	{
		NamedNodeMap attributes = aNode.getAttributes();
		Node attr = null;
		
		if (attributes==null)
		{
			attr = aNode;
		}
		else
		{
			attr = attributes.getNamedItem(aKey);
		}
		
		return attr.getNodeValue();
	}


	/**
	 * Each element child of every RealmInterfaces element is one interface. Its element name
	 * selects the driver type, and its first RealmInterface child holds the socket attributes.
	 * Element names are compared case-sensitively, and an unknown name leaves aConfig null, so
	 * nothing is added.
	 */
	private void loadInterfaces() throws Exception
	{
		cDriverManager driverManager = tlr.getDriverManager();
		
		NodeList nhpList = myHelper.getDoc().getElementsByTagName("RealmInterfaces");
		for(int x=0;x<nhpList.getLength();x++)
		{
			NodeList myNhps = nhpList.item(x).getChildNodes();
			for(int c=0;c<myNhps.getLength();c++)
			{
				Node item = myNhps.item(c);
				String nn = item.getLocalName();
				fDriverConfig aConfig=null;
				Node interfaceNode = null;
				if (nn!=null)
				{
					NodeList otherItem = item.getChildNodes();
					// The loop stops at the first RealmInterface child; any later ones are
					// ignored.
					for(int z=0;interfaceNode==null && z<otherItem.getLength();z++)
					{
						Node node = otherItem.item(z);
						if (node.getLocalName()!=null && node.getLocalName().equalsIgnoreCase("RealmInterface"))
						{
							interfaceNode = node;
						}
					}
					if (interfaceNode!=null)
					{
						if (nn.equals("RealmNHPInterface"))
						{
							aConfig = addNHP(interfaceNode);
						}
						else if (nn.equals("RealmNHPSInterface"))
						{
							aConfig = addNHPS(interfaceNode);
						}
						else if (nn.equals("RealmNSPSInterface"))
						{
							aConfig = addNSPS(interfaceNode);
						}
						else if (nn.equals("RealmNSPInterface"))
						{
							aConfig = addNSP(interfaceNode);
						}
						if (aConfig!=null)
						{
							// ACLs, plugins and SSL settings are all read from the interface
							// element's own children, not from the RealmInterface node.
							setupViaList(aConfig, item.getChildNodes());
						}
						
						if (aConfig instanceof fHTTPConfig)
						{
							fHTTPConfig httpconfig = (fHTTPConfig) aConfig;
							httpconfig.setPlugin(setupPlugins(item.getChildNodes()));
						}
						if (aConfig instanceof fHTTPSConfig || aConfig instanceof fSSLConfig)
						{
							setupSSLParameters(aConfig, item.getChildNodes());
						}
						
						if (aConfig!=null)
						{
							// The name is assigned from driverManager.nextKey for the protocol
							// just before the interface is added, after all other settings are
							// made.
							aConfig.setName(driverManager.nextKey(aConfig.getProtocol()));
							driverManager.add(aConfig);
						}
					}
				}
			}
		}
	}
	/**
	 * Copies settings from RealmInterfaceSSLConfig and RealmInterfaceSupportedCipherSet children
	 * into an HTTPS or SSL config. Anything that is not fHTTPSConfig is cast to fSSLConfig, so
	 * callers pass only those two types.
	 */
	private void setupSSLParameters(fDriverConfig aConfig, NodeList aParameters) throws Exception
	{
		for(int c=0;c<aParameters.getLength();c++)
		{
			Node item = aParameters.item(c);
			String nn = item.getLocalName();
			if (nn!=null)
			{
				if (nn.equalsIgnoreCase("RealmInterfaceSSLConfig"))
				{
					String alias = readString(item, "certificateAlias");
					boolean isCertReq = readBoolean(item, "enableClientValidation");
					String keystore = readString(item, "keyStorePath");
					String truststore = readString(item, "trustStorePath");

					// Both stores are opened here, possibly prompting on the console, so startup
					// blocks until a password is entered. The trust store is opened without an
					// alias check.
					String keystorepassword = setupKeyStore(aConfig.getName(), keystore, alias);
					String truststorepassword = setupKeyStore(aConfig.getName(), truststore, null);
					
					String crlFile = null;
					// The CRL file is optional and stays null when the attribute is missing.
					if (keyExists(item, "CRLFile"))
					{
						crlFile = readString(item,"CRLFile");
					}
					
					
					
					if (aConfig instanceof fHTTPSConfig)
					{
						fHTTPSConfig httpsSSLConfig = (fHTTPSConfig) aConfig;
						httpsSSLConfig.setAlias(alias);
						httpsSSLConfig.setCertRequired(isCertReq);
						httpsSSLConfig.setKeyStore(keystore);
						httpsSSLConfig.setTrustStore(truststore);
						httpsSSLConfig.setKeyStorePassword(keystorepassword);
						httpsSSLConfig.setTrustStorePassword(truststorepassword);
						httpsSSLConfig.setCRL(crlFile);
					}
					else
					{
						fSSLConfig httpsSSLConfig = (fSSLConfig) aConfig;
						httpsSSLConfig.setAlias(alias);
						httpsSSLConfig.setCertRequired(isCertReq);
						httpsSSLConfig.setKeyStore(keystore);
						httpsSSLConfig.setTrustStore(truststore);
						httpsSSLConfig.setTrustStorePassword(keystorepassword);
						httpsSSLConfig.setTrustStorePassword(truststorepassword);
						httpsSSLConfig.setKeyStorePassword(keystorepassword);
						httpsSSLConfig.setCRL(crlFile);
					}					
				}
				if (nn.equalsIgnoreCase("RealmInterfaceSupportedCipherSet"))
				{
					String[] cipher = setupCypherList(item.getChildNodes());
					if (aConfig instanceof fHTTPSConfig)
					{
						fHTTPSConfig httpsSSLConfig = (fHTTPSConfig) aConfig;
						httpsSSLConfig.setEnabledCiphers(cipher);
					}
					else
					{
						fSSLConfig httpsSSLConfig = (fSSLConfig) aConfig;
						httpsSSLConfig.setEnabledCiphers(cipher);
					}					
				}
			}
		}
	}
	
	/**
	 * Returns the password that opened the store. The empty password is tried first, so a store
	 * without a password never prompts. If the file does not exist, the password is asked for once
	 * and returned without checking. Any exception outside the inner loop is swallowed, and the
	 * password held at that point is returned.
	 */
	private String setupKeyStore(String aInterfaceName, String aKeystorePath, String aAlias)
	{
		String password = "";
		try
		{
			File keyfile = new File(aKeystorePath);
			if (keyfile.exists())
			{
				// keep prompting on the console until the store opens with the entered password
				KeyStore myStore=null;
				while (myStore==null)
				{
					try
					{
						myStore=getStore(aKeystorePath, password);
						// The alias check only warns; a store without the certificate is still
						// accepted.
						if (aAlias!=null && aAlias.length()>0)
						{
							if (myStore.getCertificate(aAlias)==null)
							{
								System.out.println("Warning : Unable to locate "+aAlias+" in store "+aKeystorePath);
							}
						}
					}
					catch (Exception ex)
					{
					}
					if (myStore==null)
					{
						System.out.println("Please enter the password for the interface "+aInterfaceName);
						System.out.print("Store "+aKeystorePath+" : ");
						System.out.flush();
						
						// A new reader is wrapped around System.in on every prompt, and the loop
						// ends only once getStore succeeds.
						password = new BufferedReader(new InputStreamReader(System.in)).readLine();
					}
				}
			}
			else
			{
				System.out.println("No keystore found at : "+aKeystorePath);
				System.out.println("Skipping keystore validation");
				System.out.println("Please enter the password for the interface "+aInterfaceName);
				System.out.print("Store "+aKeystorePath+" : ");
				System.out.flush();
				
				password = new BufferedReader(new InputStreamReader(System.in)).readLine();
			}
		}
		catch (Exception ex)
		{
			
		}
		return password;
	}

	/**
	 * Loads a JKS store from the path. A null password loads the store without the integrity check
	 * that KeyStore.load does with a password. A non-null password also prints every alias to
	 * standard output. The stream is closed in every case.
	 */
	private KeyStore getStore(String aPath, String aPassword) throws Exception
	{
		FileInputStream fis = fFile.openFileInputStream(aPath);
		try
		{
			KeyStore keystore = KeyStore.getInstance("JKS");
			if (aPassword==null)
			{
				keystore.load(fis, null);
			}
			else
			{
				keystore.load(fis, aPassword.toCharArray());
				System.out.println("List of aliases in keystore "+aPath);
				Enumeration<String> aliases = keystore.aliases();
				while(aliases.hasMoreElements())
				{
					System.out.println("\t"+aliases.nextElement().toString());
				}
			}
			return keystore;
		}
		finally
		{
			fis.close();
		}
	}
	
	/**
	 * Returns the name of each RealmInterfaceSupportedCipher child in document order. An empty
	 * array results when there are none.
	 */
	private String[] setupCypherList(NodeList aCyphers)
	{
		Vector v = new Vector();
		for(int c=0;c<aCyphers.getLength();c++)
		{
			Node item = aCyphers.item(c);
			String nn = item.getLocalName();
			if (nn!=null)
			{
				if (nn.equalsIgnoreCase("RealmInterfaceSupportedCipher"))
				{
					String name = readString(item, "name");
					v.addElement(name);
				}
			}
		}
		String[] vals = new String[v.size()];
		for(int c=0;c<v.size();c++)
		{
			vals[c]=v.elementAt(c).toString();
		}
		return vals;
	}
	
	/**
	 * Builds one plugin config for each RealmInterfacePlugin child of the interface element, in
	 * document order.
	 */
	private Vector setupPlugins(NodeList aPlugins)
	{
		Vector result = new Vector();
		for(int c=0;c<aPlugins.getLength();c++)
		{
			Node item = aPlugins.item(c);
			String name = item.getLocalName();
			if (name!=null)
			{
				if (name.equalsIgnoreCase("RealmInterfacePlugin"))
				{
					result.addElement(processPlugin(item));	
				}
			}
		}

		return result;
	}
	
	/**
	 * mountPoint and name are required. PluginConfigEntry elements are collected from the children
	 * of every named child, one level down, not from the plugin element directly.
	 */
	private fPluginConfig processPlugin(Node aPlugin)
	{
		String mountPoint = readString(aPlugin,"mountPoint");
		String name = readString(aPlugin,"name");
		
		NodeList myPluginInfo = aPlugin.getChildNodes();
		Hashtable config = new Hashtable();
		
		for(int c=0;c<myPluginInfo.getLength();c++)
		{
			Node item = myPluginInfo.item(c);
			String title = item.getLocalName();
			if (title!=null)
			{
				NodeList myConfigNodes = item.getChildNodes();
				for(int x=0;x<myConfigNodes.getLength();x++)
				{
					Node item2 = myConfigNodes.item(x);
					
					title = item2.getLocalName();
					if (title!=null)
					{
						if (title.equalsIgnoreCase("PluginConfigEntry"))
						{
							String vName = readString(item2, "name");
							String vvalue = readString(item2, "value");
							config.put(vName, vvalue);
						}
					}					
				}
			}
		}		
		return new fPluginConfig(name, mountPoint, config);
	}

	/**
	 * Every InterfaceACLEntry gets the same fixed rights value, 32, whatever other attributes it
	 * has. Entries need both name and host. An interface with no permission set gets an empty
	 * list.
	 */
	private void setupViaList(fDriverConfig aConfig, NodeList aPermissionSet) throws Exception
	{
		fAclList myACLList = new fAclList();

		for(int c=0;c<aPermissionSet.getLength();c++)
		{
			Node item = aPermissionSet.item(c);
			String nn = item.getLocalName();
			if (nn!=null)
			{
				if (nn.equalsIgnoreCase("InterfacePermissionSet"))
				{
					NodeList myNodes = item.getChildNodes();
					int count = myNodes.getLength();
					for (int x=0;x<count;x++)
					{
						Node child = myNodes.item(x);
						String name = child.getLocalName();
						
						if (name!=null)
						{
							if (name.equalsIgnoreCase("InterfaceACLEntry"))
							{
								String uname = readString(child,  "name");
								String host = readString(child,  "host");
								long rights = 0;
								rights |= 32L;
								fSubject mySubject = new fSubject(uname, host);
								myACLList.add(new fAclEntry(mySubject, rights));
							}
						}	
					}
				}
			}
		}
		aConfig.setACL(myACLList);
	}
	
	/**
	 * The adapter and port attributes are required; the port is narrowed from long to int, and the
	 * optional settings are applied by generalConfig.
	 */
	private fDriverConfig addNSP(Node aElement) throws Exception
	{
		fSocketConfig result = new fSocketConfig("", readString(aElement,  "adapter"), (int) readLong(aElement,  "port"));
		generalConfig(result, aElement);
		return result;
	}
	
	private fDriverConfig addNSPS(Node aElement)
	{
		fSSLConfig result = new fSSLConfig("", readString(aElement,  "adapter"), (int) readLong(aElement,  "port"));
		generalConfig(result, aElement);
		sslConfig(result, aElement);
		return result;
	}
	private fDriverConfig addNHPS(Node aElement)
	{
		fHTTPSConfig result = new fHTTPSConfig("", readString(aElement,  "adapter"), (int) readLong(aElement,  "port"));
		generalConfig(result, aElement);
		httpsConfig(result, aElement);
		return result;
	}
	
	private fDriverConfig addNHP(Node aElement)
	{
		fHTTPConfig result = new fHTTPConfig("", readString(aElement,  "adapter"), (int) readLong(aElement,  "port"));
		generalConfig(result, aElement);
		return result;
	}
	
	/**
	 * Applies optional socket settings only when the config is an fBaseDriverConfig. Each setting
	 * is read only when its attribute exists, so missing ones keep the driver's own defaults.
	 * Attribute names are matched case-sensitively, as with Alias.
	 */
	private void generalConfig(fDriverConfig aConfig, Node aElement)
	{
		if (aConfig instanceof fBaseDriverConfig)
		{
			fBaseDriverConfig base = (fBaseDriverConfig)aConfig;
			if (keyExists(aElement,  "acceptThreads"))
			{
				base.setThreadCount((int) readLong(aElement,  "acceptThreads"));
			}
			if (keyExists(aElement,  "backlog"))
			{
				base.setBacklog((int) readLong(aElement,  "backlog"));
			}
			if (keyExists(aElement,  "authtime"))
			{
				base.setAuthTimeOut((int) readLong(aElement,  "authtime"));
			}
			if (keyExists(aElement,  "autostart"))
			{
				base.setAutoStart(readBoolean(aElement,  "autostart"));
			}
			if (keyExists(aElement,  "advertise"))
			{
				base.setAdvertise(readBoolean(aElement,  "advertise"));
			}
			if (keyExists(aElement,  "allowforinterrealm"))
			{
				base.setAllowInterRealm(readBoolean(aElement,  "allowforinterrealm"));
			}
			if (keyExists(aElement,  "Alias"))
			{
				base.setAlias(readString(aElement,  "Alias"));
			}

			if (keyExists(aElement,  "sendbuffersize"))
			{
				base.setWriteBufferSize((int) readLong(aElement,  "sendbuffersize"));
			}
			if (keyExists(aElement,  "receivebuffersize"))
			{
				base.setReadBufferSize((int) readLong(aElement,  "receivebuffersize"));
			}
		}
	}
	
	private void httpsConfig(fHTTPSConfig aConfig, Node aElement)
	{
	}
	
	private void sslConfig(fSSLConfig aConfig, Node aElement)
	{
	}
	
	/**
	 * Opens the URL and reads as many bytes as the connection reports as its content length. The
	 * loop stops when read returns zero or less, so a short stream leaves the tail of the array
	 * zero-filled. The stream is closed when the method ends, whether or not the read succeeds.
	 */
	private byte[] loadConfigFile(String aFilename) throws Exception 
	{
		byte[] data = null;
		InputStream is=null;
		URL url = null;
		URLConnection uc =null;

		url = new URL(aFilename);
		uc = url.openConnection();
		is = uc.getInputStream();
		try
		{
		
		data = new byte[uc.getContentLength()];

		int totalRead =0;
		int bytesRead=0;
		int bytesLeft=data.length;

		while (totalRead<data.length)
		{
			bytesRead = is.read(data, totalRead, bytesLeft);
			bytesLeft -= bytesRead;
			if (bytesRead>0)
				totalRead += bytesRead;
			else
				break;
		}
		return data;
		}
		finally
		{
			is.close();
		}
	}
	/**
	 * With no directory given, the path is built from the working directory. getAbsolutePath of
	 * "." ends in a dot, which is cut off. For example, /opt/app/. becomes /opt/app/, and then
	 * /opt/app/my-channels/r1/ for realm r1. In both cases a RealmSpecific subdirectory is created
	 * under the result.
	 */
	private String determinePath(String aDataDirectory) throws Exception
	{
		String result = aDataDirectory;
		if (aDataDirectory==null)
		{
			File myFile = new File(".");
			String datapath = myFile.getAbsolutePath();
			// An empty result after the trailing dot is removed means no usable base path, so
			// construction fails.
			datapath=datapath.substring(0,datapath.length()-1);
			if (datapath.length()<1)
			{
				throw new Exception("Unable to determine path for the realms data");
			}
			
			datapath=datapath+"my-channels"+File.separatorChar+myRealmName+File.separatorChar;
			result = datapath;
		}
		File myFile = new File(result);
		myFile = new File(result+"/RealmSpecific");
		// The result of mkdirs is not checked, so a directory that cannot be created does not stop
		// startup here.
		myFile.mkdirs();
		
		return result;
		
	}
}
