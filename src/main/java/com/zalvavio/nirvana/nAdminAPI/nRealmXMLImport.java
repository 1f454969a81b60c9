/*
 * Applies a parsed XML realm description to a live realm node in a fixed sequence: security
 * groups, realm ACLs, clusters, known realms, server configuration, interfaces, channels, queues,
 * deferred channels, and finally channel joins. Each stage runs only when its flag in the
 * inherited import parameters is set, and it logs instead when its XML section is absent. Channels
 * and queues whose dead event store is not yet on the server are held back and created after the
 * rest: channels through the shared channelsWithDeadEventsStore list, queues through a list local
 * to importQueues. Joins take a second pass over the channel entries so both ends of a join exist
 * before it is made. SSL and HTTPS interfaces prompt for store and key passwords on standard
 * output and read the answers through one shared standard-input reader.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.utils.Base64;
import com.zalvavio.foundation.utils.fUtilities;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.client.ProtobufDescriptor;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAlreadyExistsException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nChannelPublishKeys;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nDurableAttributes;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nNameSpaceConflictException;
import com.zalvavio.nirvana.client.nRealm;
import com.zalvavio.nirvana.client.nRealmNotFoundException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nStoreProperties;
import com.zalvavio.nirvana.client.nSubject;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelAttributesEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelGroupACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelJoinEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelJoinSet;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelKeyEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelKeySet;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelPermissionSet;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelSet;
import com.zalvavio.nirvana.nAdminAPI.xml.ClusterEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ClusterMember;
import com.zalvavio.nirvana.nAdminAPI.xml.ClusterSet;
import com.zalvavio.nirvana.nAdminAPI.xml.ClusterSite;
import com.zalvavio.nirvana.nAdminAPI.xml.ConfigGroup;
import com.zalvavio.nirvana.nAdminAPI.xml.ConfigItem;
import com.zalvavio.nirvana.nAdminAPI.xml.CustomHeadersConfigEntryType;
import com.zalvavio.nirvana.nAdminAPI.xml.DurableEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.DurableSet;
import com.zalvavio.nirvana.nAdminAPI.xml.Event;
import com.zalvavio.nirvana.nAdminAPI.xml.EventAttrib;
import com.zalvavio.nirvana.nAdminAPI.xml.EventProp;
import com.zalvavio.nirvana.nAdminAPI.xml.EventsSet;
import com.zalvavio.nirvana.nAdminAPI.xml.InterfaceACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.InterfacePermissionSet;
import com.zalvavio.nirvana.nAdminAPI.xml.JavascriptConfigEntryType;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaFilePluginEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaHealthMonitorPluginEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaProxyPassThroughPluginEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRESTPluginEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaServletPluginEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaStatusPluginEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaXMLPluginEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ObjectFactory;
import com.zalvavio.nirvana.nAdminAPI.xml.PluginConfigEntryType;
import com.zalvavio.nirvana.nAdminAPI.xml.ProtobufDescriptorEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.QueueACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.QueueEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.QueueGroupACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.QueuePermissionSet;
import com.zalvavio.nirvana.nAdminAPI.xml.QueueSet;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmConfiguration;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmGroupACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmInterfacePluginEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmInterfaceSet;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmInterfaceSupportedCipher;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmMulticastAdvancedConfigurationEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmMulticastBasicConfigurationEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmMulticastConfigurationEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmMulticastSecurityConfigurationEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmNHPInterfaceEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmNHPSInterfaceEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmNSPInterfaceEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmNSPSInterfaceEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmPermissionSet;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmSHMConfigurationEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmSecurityGroup;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmSet;
import com.zalvavio.nirvana.nAdminAPI.xml.SecurityGroupReferenceEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.SecurityGroupSubjectEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.SiteMember;
import com.zalvavio.nirvana.nAdminAPI.xml.StorePropertiesEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Imports a realm's configuration from its XML representation.
 */

final class nRealmXMLImport extends nRealmXML
{

	/**
	 * Parsed XML tree being imported. The constructor sets it once; doImport reads each section
	 * from it, and importChannels also searches its queue set when looking for a dead event store.
	 */
	private NirvanaRealm nirvanaRealm;
	/**
	 * Channel entries whose dead event store was neither on the server nor among the channels
	 * created so far when importChannels reached them. importChannels adds to it and doImport
	 * creates these channels only after the queue stage, so a store defined later in the same
	 * file, including a queue, exists first.
	 */
	private List<ChannelEntry> channelsWithDeadEventsStore = new ArrayList<ChannelEntry>();

	/**
	 * Node and parameters go to nRealmXML, which supplies the node, parameters, filter and log
	 * members used throughout; aRealm is kept for doImport.
	 */
	nRealmXMLImport(nRealmNode aNode, ImportExportParametersBuilder aParams, NirvanaRealm aRealm)
	{
		super(aNode, aParams);
		nirvanaRealm = aRealm;
	}

	/**
	 * import an existing NirvanaRealm to the current realmNode 
	 * 
	 * @throws nBaseClientException when there's a client error during import
	 * @throws nBaseAdminException when an illegal argument is passed/a session is not connected or in a paused state
	 */
	void doImport() throws nBaseClientException, nBaseAdminException
	{
		// The factory supplies empty ChannelSet and QueueSet objects, so the channel, queue and
		// join stages still run over an empty list when the file has no such section instead of
		// dereferencing null.
		ObjectFactory factory = new ObjectFactory();
		
		//We must create all security groups before importing anything else
		if(parameters.processRealmAcl() || parameters.processChannelAcls() || parameters.processQueueAcls())
		{
			// Groups are registered whenever any ACL kind is processed, because realm, channel and
			// queue group ACL entries are built from group names the security group manager must
			// already know.
			log("Importing security groups.");
			importSecurityGroups(nirvanaRealm, node);
			log("Imported security groups.");
		}
		
		if (parameters.processRealmAcl())
		{
			// A missing permission set only logs; an existing set is merged into the node's
			// current realm ACL rather than replacing it.
			RealmPermissionSet aclset = nirvanaRealm.getRealmPermissionSet();
			if (aclset != null)
			{
				log("Importing Realm ACLs");
				importRealmACL(aclset);
				log("Imported Realm ACLs");
			}
			else
			{
				log("No realm permissins to load");
			}
		}

		if (parameters.processCluster())
		{
			// Cluster creation exceptions propagate from importClusters and end the whole import
			// at this point, leaving earlier stages applied.
			ClusterSet set = nirvanaRealm.getClusterSet();
			if (set != null)
			{
				log("Importing Cluster configuration");
				importClusters(set);
				log("Imported Cluster configuration");
			}
			else
			{
				log("No cluster configuration to load");
			}
		}

		if (parameters.processRealms())
		{
			// Known realms are added through the node's session; a failure on one realm entry is
			// printed and the next entry is still tried.
			RealmSet set = nirvanaRealm.getRealmSet();
			if (set != null)
			{
				log("Importing known realms configuration");
				importRealms(set, node);
				log("Imported known realms configuration");
			}
			else
			{
				log("No realm configuration to load");
			}
		}

		// import all of the server configuration
		if (parameters.processRealmCfg())
		{
			// Only configuration groups and items that already exist on the server and are
			// writable receive values; unknown names are logged and skipped.
			RealmConfiguration cfg = nirvanaRealm.getRealmConfiguration();
			if (cfg != null)
			{
				log("Importing Realm configuration");
				importRealmConfig(cfg);
				log("Imported Realm configuration");
			}
			else
			{
				log("No realm configuration to load");
			}
		}

		// import the interface configuration
		if (parameters.processInterfaces())
		{
			// The full parameters object is passed so importInterfaces can check the via-list flag
			// for each new interface.
			RealmInterfaceSet cset = nirvanaRealm.getRealmInterfaces();
			if (cset != null)
			{
				log("Importing Interface configuration");
				importInterfaces(cset, parameters);
				log("Imported Interface configuration");
			}
			else
			{
				log("No Interface configuration to load");
			}
		}


		// import all of the channel configuration (NOT published events)
		if (parameters.processChannels() || parameters.processJndi() || parameters.processChannelProtobufs())
		{
			// This stage runs for any of the channel, JNDI or channel protobuf flags because
			// importChannelEntry decides per flag what to create; channels with an unresolved dead
			// event store are only collected here.
			ChannelSet set = nirvanaRealm.getChannelSet(); // returns null if no channels to be imported.
			log("Importing topic configuration");

			//use an empty set when the file holds no channels
			if(set == null)
				set = factory.createChannelSet();
			importChannels(set);
			log("Imported topic configuration");
		}
		
		// import all of the queue configuration
		if (parameters.processQueues() || parameters.processQueueProtobufs())
		{
			log("Importing Queue configuration");
			// Queues run after channels, so a queue whose dead event store is a channel in the
			// same file finds it already created, except for channels deferred above.
			QueueSet qset = nirvanaRealm.getQueueSet(); // returns null if no queues to be imported.
			//use an empty set when the file holds no queues
			if(qset == null)
				qset = factory.createQueueSet();
			importQueues(qset);
			log("Imported Queue configuration");
		}
		// Deferred channels are created only now, after queues exist. When only channel protobufs
		// are requested, the deferred entries are not revisited here.
		if(parameters.processChannels() || parameters.processJndi())
		{
			for (ChannelEntry entry : channelsWithDeadEventsStore)
			{
				importChannelEntry(
						parameters.processChannels(), 
						parameters.processJndi(), 
						parameters.processChannelAcls(), 
						parameters.processChannelProtobufs(), 
						entry);
			}
			// The figure is the size of the deferred list, counted whether or not each entry
			// passed the channel filter.
			log("Imported " + channelsWithDeadEventsStore.size() + " more topics with dead event store configured");
		}
		// we need another go to add any channel joins
		if (parameters.processJoins())
		{
			// The channel set is read a second time so joins are made only after every channel and
			// queue stage above has finished.
			ChannelSet set = nirvanaRealm.getChannelSet(); // returns null if no channels to be imported.
			log("Importing Join configuration");
			//use an empty set when the file holds no channels
			if(set == null)
				set = factory.createChannelSet();
			importChannelJoins(set);
			log("Imported Join configuration");
		}
	}

	/**
	 * For each cluster, one session attribute and member configuration is built per member RNAME,
	 * nClusterNode.create establishes the cluster, then each site is created from its first member
	 * and the remaining members are added one by one. Example: a site listing members a, b, c
	 * becomes createSite(name, "a"), then addMember("b") and addMember("c"). Exceptions from
	 * create propagate unchanged, while site errors are wrapped in nBaseAdminException; either
	 * ends the import.
	 */
	private void importClusters(ClusterSet set) throws nRealmNotFoundException, nUnexpectedResponseException, nSessionPausedException, nRealmUnreachableException,
			nNameSpaceConflictException, nIllegalArgumentException, nSessionNotConnectedException, nRequestTimedOutException, nSecurityException, nBaseAdminException
	{
		List<ClusterEntry> cl = set.getClusterEntry();
		for (ClusterEntry ce : cl)
		{
			String cname = ce.getName();
			log("Creating cluster " + cname);
			List<ClusterMember> ml = ce.getClusterMember();
			// Both arrays are sized to the member count so index m pairs each member's session
			// attributes with its configuration.
			nSessionAttributes sAttr[] = new nSessionAttributes[ml.size()];
			nClusterMemberConfiguration cfg[] = new nClusterMemberConfiguration[ml.size()];
			for (int m = 0; m < ml.size(); m++)
			{
				ClusterMember mbr = ml.get(m);
				String mname = mbr.getName();
				String mrname = mbr.getRname();
				log("\tAdding member " + mname + " at RNAME=" + mrname);
				sAttr[m] = new nSessionAttributes(mrname);
				cfg[m] = new nClusterMemberConfiguration(sAttr[m], true);
			}
			log("Establishing cluster " + cname);
			// The cluster is created from all members at once before any site is defined, since
			// sites are added through the returned node.
			nClusterNode nCn = nClusterNode.create(cname, cfg);
			List<ClusterSite> sitel = ce.getClusterSite();
			for (ClusterSite site : sitel)
			{
				String siteName = site.getName();
				log("Adding new cluster site" + siteName);
				List<SiteMember> memberl = site.getSiteMember();
				// A site with an empty member list makes get(0) throw IndexOutOfBoundsException
				// here, before the try, so it propagates unwrapped.
				SiteMember member = memberl.get(0);
				nClusterSite nSite;
				try
				{
					nSite = nCn.createSite(siteName, member.getName());
					for (int i = 1; i < memberl.size(); i++)
						nSite.addMember(memberl.get(i).getName());
				}
				catch (Exception e)
				{
					// The first site failure stops the loop and the import; sites created earlier
					// in the loop stay in place.
					throw new nBaseAdminException(e);
				}
			}
			log("Established cluster " + cname);
		}
	}

	/**
	 * Each realm entry becomes an nRealm with a single RNAME and is added through the node's
	 * session. Mount points gain a leading slash when it is missing: "data" becomes "/data",
	 * "/data" stays as is, and a null or empty mount point sets none. Every exception, including a
	 * null RNAME reaching equals, is caught per entry, printed, and the loop moves on.
	 */
	private void importRealms(RealmSet set, nRealmNode node)
	{
		List<RealmEntry> realmEntries = set.getRealmEntry();
		for (RealmEntry realm : realmEntries)
		{
			try
			{
				String rName = realm.getRname();
				String mooPoo = realm.getMountpoint();
				// An empty RNAME means there is no address to connect to, so the entry is skipped
				// without a log.
				if (rName.equals(""))
				{
					continue;
				}
				if (mooPoo != null && !mooPoo.equals(""))
				{
					if (!mooPoo.startsWith("/"))
					{
						mooPoo = "/" + mooPoo;
					}
				}
				// The realm name comes from the entry's name and the address array holds just the
				// one RNAME.
				nRealm nRealm = new nRealm(realm.getName(), new String[] { rName });
				if (mooPoo != null && !mooPoo.equals(""))
				{
					nRealm.setMountPoint(mooPoo);
				}
				// Adding the realm through the session is the step that can fail, for example when
				// the realm cannot be reached; that failure lands in the catch below.
				node.getSession().addRealm(nRealm);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Registers every security group from the file, then its subjects, then the groups it
	 * references. A referenced group not yet known is registered on the spot, so a group may name
	 * another that appears later in the file. Every failure is logged as a warning and the loop
	 * goes on, so a partly valid file still imports the valid parts.
	 */
	private void importSecurityGroups(NirvanaRealm realm, nRealmNode node)
	{
		List<RealmSecurityGroup> secGroups;
		
		//If we don't have groups in our instance that's okay; we'll just return an empty list
		if(realm.getRealmSecurityGroupSet() != null)
		{
			secGroups = realm.getRealmSecurityGroupSet().getRealmSecurityGroup();
		}
		else
		{
			secGroups = new ArrayList<RealmSecurityGroup>();
		}
		
		// One manager instance is used for all groups so lookups see groups registered earlier in
		// the same loop.
		nSecurityGroupManager sgm = node.getSecurityGroupManager();
		
		for(RealmSecurityGroup rsgToImport : secGroups)
		{
			//-- Create the group; a failure is only logged and the import goes on
			String group = rsgToImport.getRealmSecurityGroupEntry().getGroupname();
			
			// If registration fails, for example because the group exists, the code still
			// continues and looks the group up, so members are added to the existing group.
			try
			{
				sgm.registerSecurityGroup(group);
			}
			catch(Exception e)
			{
				log("Warning : could not register Security Group - Error : " + e.getMessage());
			}
			
			// This is the group object members and references are attached to, whether it was just
			// registered or already present.
			nSecurityGroup sg = sgm.getGroup(group);
			
			//-- Import all of the subjects
			List<SecurityGroupSubjectEntry> secsubs = rsgToImport.getSecurityGroupSubjectEntry();
			
			for(SecurityGroupSubjectEntry subject : secsubs)
			{
				try
				{
					// Subjects are identified as name@host, for example name "user" and host
					// "host1" become "user@host1".
					sgm.registerGroupMember(sg, new nSubject(subject.getName() + "@" + subject.getHost()));
				}
				catch(Exception e)
				{
					log("Warning : could not register Security Group Member - Error : " + e.getMessage());
				}
			}
			
			//-- Add in referenced groups
			List<SecurityGroupReferenceEntry> referencedGroups = rsgToImport.getSecurityGroupReferenceEntry();
			
			for(SecurityGroupReferenceEntry refGroup : referencedGroups)
			{
				try
				{
					// Existing referenced groups are reused; only a missing one is registered
					// before being added as a member.
					nSecurityGroup refGrp = sgm.getGroup(refGroup.getGroupname());
					
					if(refGrp == null)
					{
						sgm.registerSecurityGroup(refGroup.getGroupname());
						refGrp = sgm.getGroup(refGroup.getGroupname());
					}
					
					// A group is made a member of the current group, nesting its subjects under
					// it.
					sgm.registerGroupMember(sg, refGrp);
				}
				catch(Exception e)
				{
					log("Warning : could not register Security Group - Error : " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Merges the file's realm ACL into the node's current ACL. A new user entry is added; on a
	 * duplicate, the existing entry found by name@host has all ten flags overwritten and replaces
	 * itself. Entries rejected as illegal arguments are silently dropped. Group entries are added
	 * only when the manager returns a group with a subject whose name matches; duplicates are
	 * handled the same way, found by group name. The merged ACL is written back once at the end.
	 */
	private void importRealmACL(RealmPermissionSet set) throws nBaseAdminException
	{
		nACL acl = node.getACLs();
		List<RealmACLEntry> aclEntries = set.getRealmACLEntry();
		for (RealmACLEntry e : aclEntries)
		{
			try
			{
				// The entry is fully built with the file's flags before add, so a successful add
				// needs no second step.
				nRealmACLEntry aclEntry = createRealmACLEntry(e);
				acl.add(aclEntry);
				acl.notifyObservers(aclEntry);
			}
			catch (nDuplicateACLEntryException ex)
			{
				// The lookup key name@host matches how user entries are identified; the found
				// entry is mutated in place by modifyRealmACLEntry and then passed to replace.
				nRealmACLEntry aclEntry = modifyRealmACLEntry(e, (nRealmACLEntry) acl.find(e.getName() + "@" + e.getHost()));
				acl.replace(aclEntry);
				acl.notifyObservers(aclEntry);
			}
			catch (nAdminIllegalArgumentException ex)
			{
			}
		}
		
		// Group entries are handled only after user entries, both against the same ACL object.
		List<RealmGroupACLEntry> aclGroupEntries = set.getRealmGroupACLEntry();
		for(RealmGroupACLEntry e : aclGroupEntries)
		{
			try
			{
				nSecurityGroup sg = node.getSecurityGroupManager().getGroup(e.getGroupname());
				
				// Both the subject and the exact name must match before a new group entry is
				// created.
				if(sg.getSubject() != null && (sg.getName().equals(e.getGroupname())))
				{
					nRealmACLEntry aclEntry = createRealmGroupACLEntry(e);
					acl.add(aclEntry);
					acl.notifyObservers(aclEntry);
				}
			}
			catch(nDuplicateACLEntryException ex)
			{
				// For groups the existing entry is found by group name alone, with no host part.
				nRealmACLEntry aclEntry = modifyRealmACLEntry(e, (nRealmACLEntry) acl.find(e.getGroupname()));
				acl.replace(aclEntry);
				acl.notifyObservers(aclEntry);
			}
			catch(nAdminIllegalArgumentException ex)
			{
			}
		}
		
		// Pushes the merged ACL to the node once, after every user and group entry has been
		// applied locally.
		node.setACLs(acl);
	}

	/**
	 * Builds a user entry from name and host, then copies the permission flags; the constructor's
	 * nAdminIllegalArgumentException reaches importRealmACL, which drops the entry.
	 */
	private nRealmACLEntry createRealmACLEntry(RealmACLEntry xmlrealmACLEntry) throws nAdminIllegalArgumentException
	{
		nRealmACLEntry newRE = new nRealmACLEntry(xmlrealmACLEntry.getName(), xmlrealmACLEntry.getHost());
		return modifyRealmACLEntry(xmlrealmACLEntry, newRE);
	}
	
	/**
	 * Builds an entry around a new security group carrying only the group name, then copies the
	 * same permission flags.
	 */
	private nRealmACLEntry createRealmGroupACLEntry(RealmGroupACLEntry grouprealmACLEntry) throws nAdminIllegalArgumentException
	{
		nRealmACLEntry newRE = new nRealmACLEntry(new nSecurityGroup(grouprealmACLEntry.getGroupname()));
		return modifyRealmACLEntry(grouprealmACLEntry, newRE);
	}

	/**
	 * Copies ten permission flags from the XML entry onto the given entry and returns that same
	 * object. Used for both new and existing entries, so an existing entry's flags are
	 * overwritten, not combined. The XML names map as: connectToRealm to access, changeRealmConfig
	 * to configure, addremoveChannels, addremoveJoins and addremoveRealms to the manage flags, and
	 * listACLEntries and modifyACLEntries to list and modify.
	 */
	private nRealmACLEntry modifyRealmACLEntry(RealmACLEntry xmlrealmACLEntry, nRealmACLEntry realmAcl)
	{
		realmAcl.setAccessTheRealm(xmlrealmACLEntry.isConnectToRealm());
		realmAcl.setConfigureRealm(xmlrealmACLEntry.isChangeRealmConfig());
		realmAcl.setFullPrivileges(xmlrealmACLEntry.isFullControl());
		realmAcl.setList(xmlrealmACLEntry.isListACLEntries());
		realmAcl.setModify(xmlrealmACLEntry.isModifyACLEntries());
		realmAcl.setManageChannels(xmlrealmACLEntry.isAddremoveChannels());
		realmAcl.setManageJoins(xmlrealmACLEntry.isAddremoveJoins());
		realmAcl.setManageRealm(xmlrealmACLEntry.isAddremoveRealms());
		realmAcl.setOverrideConnectionCount(xmlrealmACLEntry.isOverrideConnectionCount());
		realmAcl.setUseAdminAPI(xmlrealmACLEntry.isUseAdminAPI());
		
		return realmAcl;
	}

	/**
	 * Same flag mapping for group entries; Java picks this overload by the static type of the XML
	 * entry, as in the group branch of importRealmACL.
	 */
	private nRealmACLEntry modifyRealmACLEntry(RealmGroupACLEntry grouprealmACLEntry, nRealmACLEntry realmAcl)
	{
		realmAcl.setAccessTheRealm(grouprealmACLEntry.isConnectToRealm());
		realmAcl.setConfigureRealm(grouprealmACLEntry.isChangeRealmConfig());
		realmAcl.setFullPrivileges(grouprealmACLEntry.isFullControl());
		realmAcl.setList(grouprealmACLEntry.isListACLEntries());
		realmAcl.setModify(grouprealmACLEntry.isModifyACLEntries());
		realmAcl.setManageChannels(grouprealmACLEntry.isAddremoveChannels());
		realmAcl.setManageJoins(grouprealmACLEntry.isAddremoveJoins());
		realmAcl.setManageRealm(grouprealmACLEntry.isAddremoveRealms());
		realmAcl.setOverrideConnectionCount(grouprealmACLEntry.isOverrideConnectionCount());
		realmAcl.setUseAdminAPI(grouprealmACLEntry.isUseAdminAPI());
		
		return realmAcl;
	}

	/**
	 * Via entries carry only name and host; no permission flags are copied.
	 */
	private nACLEntry createInterfaceACLEntry(InterfaceACLEntry interfaceACLEntry) throws nAdminIllegalArgumentException
	{
		return new nInterfaceViaEntry(interfaceACLEntry.getName(), interfaceACLEntry.getHost());
	}

	/**
	 * Writes server configuration values from the file into matching existing groups. Unknown
	 * groups are logged and skipped, read-only groups are skipped with a log, and within a
	 * writable group unknown items are logged while read-only items are skipped silently. Each
	 * writable group is committed once after all its items, so a group with three items, one
	 * read-only, gets two values set and one commit.
	 */
	private void importRealmConfig(RealmConfiguration nf) throws nConfigurationException, nAdminIllegalArgumentException
	{
		List<ConfigGroup> groups = nf.getConfigGroup();
		for (ConfigGroup group : groups)
		{
			String name = group.getName();
			// Groups are never created; only names already known to the node are accepted.
			nConfigGroup nG = node.findConfigGroup(name);
			if (nG == null)
			{
				log("\tConfiguration group " + name + " does not exist");
				continue;
			}
			if (nG.isReadOnly() == false)
			{
				List<ConfigItem> items = group.getConfigItem();
				for (ConfigItem i : items)
				{
					nConfigEntry ent = nG.find(i.getName());
					if (ent == null)
					{
						log("Could not find config item > " + name + "."+ i.getName());
					}
					else
					{
						 if(ent.isReadOnly())
						 {
							 continue;
						 }
						 else
						 {
							 // Values are set as the raw text from the file; any parsing is up to
							 // the config entry.
							 ent.setValue(i.getValue());
						 }
					}
				}
				// The commit happens once per writable group even when none of its items matched.
				node.commitConfig(nG);
			}
			else
			{
				log("\tConfiguration group " + nG.getName()+ " is read only and will not be imported");
			}
		}
	}

	/**
	 * Walks the channel entries once. An entry without attributes is logged and skipped. If it
	 * names a dead event store not on the server, the store is looked for among the channel
	 * entries and then the queue entries of the file; when found the channel is deferred into
	 * channelsWithDeadEventsStore, otherwise nBaseAdminException ends the import, leaving channels
	 * imported earlier in the loop in place. All other entries are imported immediately.
	 */
	private void importChannels(ChannelSet set) throws nBaseAdminException, nBaseClientException
	{
		boolean importChannels = parameters.processChannels();
		boolean importJndiContexts = parameters.processJndi();
		boolean channelAcl = parameters.processChannelAcls();
		boolean importProtobufDescriptors = parameters.processChannelProtobufs();
		
		// Flags are read once above and passed down so every entry in this pass uses the same
		// settings.
		List<ChannelEntry> entries = set.getChannelEntry();
		
		//in case we are importing only the Jndi contexts, the CAEs can be null!!!
		for (ChannelEntry e : entries)
		{
			ChannelAttributesEntry cae = e.getChannelAttributesEntry();
			if(cae == null)
			{
				log("Found empty ChannelAttributesEntry tag in the xml file when importing channels");
				continue;
			}
			else
			{
				// A store that already exists lets the channel be created now, because
				// createChanAttributes can resolve the handler through the session.
				String deadEventStore = cae.getDeadEventStore();
				if (deadEventStore != null && !channelExists(deadEventStore))
				{
					// The list size before the search shows afterwards whether a match was added.
					int sizeBefore = channelsWithDeadEventsStore.size();
					for (ChannelEntry chanQueueEntry : entries)
					{
						ChannelAttributesEntry chanQueueCae = chanQueueEntry.getChannelAttributesEntry();
						
						// Only the name matters; the matched entry itself is not imported here,
						// only the channel pointing at it is deferred.
						if(chanQueueCae.getName().equals(deadEventStore))
						{
							channelsWithDeadEventsStore.add(e);
							break;
						}
					}
					
					// No channel entry matched, so the queue entries of the file are searched
					// next.
					if(sizeBefore == channelsWithDeadEventsStore.size())
					{
						QueueSet queues = nirvanaRealm.getQueueSet();
						
						if (queues != null)
						{
							for(QueueEntry queue : queues.getQueueEntry())
							{
								ChannelAttributesEntry chanQueueCae = queue.getChannelAttributesEntry();
								
								if(chanQueueCae.getName().equals(deadEventStore))
								{
									channelsWithDeadEventsStore.add(e);
									break;
								}
							}
						}
						
						if (sizeBefore == channelsWithDeadEventsStore.size())
						{
							// Neither the server nor the file provides the store, so the import
							// stops here rather than creating a channel without its handler.
							throw new nBaseAdminException("Channel/Queue specified as dead event source for channel " 
									+ cae.getName()
									+ " cannot be found on the server or in the xml file being imported.");
						}
					}
					
					//Skip to the next channel/queue configuration
					continue;
				}
			}
			
			// Reached only for entries with attributes whose store is absent or already exists.
			importChannelEntry(importChannels, importJndiContexts, channelAcl, importProtobufDescriptors, e);
		}
		
		// The figure is entries minus deferred ones; entries skipped for a missing attributes tag
		// or by the filter are still included.
		log("Imported " + (entries.size() - channelsWithDeadEventsStore.size()) + " topics");
	}

	/**
	 * Imports one channel entry. It applies the channel filter, narrows to the default naming
	 * context for JNDI-only imports, builds attributes, store properties and publish keys, merges
	 * ACLs, then creates the channel or, when ACL processing found it existing, only replaces its
	 * ACL. Afterwards it publishes stored events for JNDI imports and adds durables. Creation
	 * failures other than already-exists propagate to the caller.
	 */
	private void importChannelEntry(boolean importChannels, boolean importJndiContexts, boolean channelAcl,
			boolean importProtobufDescriptors, ChannelEntry e) throws nBaseAdminException, nBaseClientException {
		
		ChannelAttributesEntry cae = e.getChannelAttributesEntry();
		
		if(cae == null)
		{
			return;
		}
		
		// channelfilter comes from nRealmXML; null means every channel passes.
		if(channelfilter != null && !channelfilter.matches(cae.getName()))
		{
			log("Channel " + cae.getName() + " ignored as it does not match filter");
			return;
		}
		
		// With channels off and JNDI on, only "/naming/defaultContext" continues; with both off,
		// as in a protobuf-only import, every channel continues.
		if(!importChannels)
		{
			//when only the JNDI objects are imported, every channel but the default naming context is skipped
			if(importJndiContexts == true)
			{
				if (!e.getChannelAttributesEntry().getName().equals("/naming/defaultContext"))
					return;
			}
		}
		
		nChannelAttributes ca = new nChannelAttributes(); 
		// For a protobuf-only import the attributes carry just the name, so the descriptors are
		// attached to an existing channel's name without restating its other attributes.
		if(importProtobufDescriptors)
		{
			//Use the channel attributes properties of the channel if we are importing the channel as well
			if(importChannels)
			{
				ca = createChanAttributes(cae);
			}
			else
			{
				//We are import protobufs of an existent channel
				ca.setName(cae.getName());
			}

			// A null descriptor list leaves the attributes without descriptors; an empty list sets
			// an empty one.
			createProtobufDescriptors(ca, e.getProtobufDescriptorsEntries());
		}
		else
		{
			ca = createChanAttributes(cae);
		}

		//in case that a CAE is found but the CAE has no Long value for the EID we set it to 0!
		if(!importChannels)
		{
			// The EID is forced to 0 when channels are not imported and defaulted to 0 when
			// absent, so the value later passed to createChannel is never null.
			cae.setEID(0L);
		}
		else if(cae.getEID() == null)
		{
			cae.setEID(0L);
		}

		// Store properties are applied to whichever attributes object was built above, including
		// the name-only one.
		createStoreProperties(ca, e.getStorePropertiesEntry());
		// Keys are null when channels are off or the entry has no key set, leaving the attributes'
		// keys untouched.
		nChannelPublishKeys[] keys = createChannelPublishKeys(e);
		if (keys != null)
		{
			ca.setPublishKeys(keys);
		}

		// parentNode stays null unless ACLs are processed and the channel already exists; that
		// decides between create and ACL update below.
		nLeafNode parentNode = null;
		nACL acls = null;
		if (channelAcl)
		{
			// let's acquire the existing compound node corresponding to the current tree nLeafNode compound find using the channel name
			parentNode = (nLeafNode) node.findNode(ca.getName(), false);
			// An existing channel's ACL is reused so file entries merge into it; for a new channel
			// a fresh ACL is built to pass to createChannel.
			if (parentNode != null)
			{
				acls = parentNode.getACLs();
			}
			// channel acls
			else
			{
				acls = nLeafNode.createACL();
			}
			
			//channel permissions
			ChannelPermissionSet set = e.getChannelPermissionSet();
			
			// Without a permission set, an existing channel keeps its ACL unchanged and a new one
			// gets the empty ACL.
			if(set != null)
			{
				List<ChannelACLEntry> aclEntries = set.getChannelACLEntry();
				for (ChannelACLEntry aclEntry : aclEntries)
				{
					// let's import the acl as is. if it does already exists, the add will fail and will be done a replace instead
					nChannelACLEntry nACLentry = createChannelACLEntry(aclEntry);

					// A new entry is added; a duplicate replaces the current entry wholesale with
					// the file's flags. Any other error is printed and the next entry is tried.
					try
					{
						acls.add(nACLentry);
						acls.notifyObservers(nACLentry);
					}
					catch (nDuplicateACLEntryException dae)
					{
						acls.replace(nACLentry);
						acls.notifyObservers(nACLentry);
					}
					catch (Exception e2)
					{
						e2.printStackTrace();
					}
				}
				
				// Group entries are merged into the same ACL after the user entries.
				List<ChannelGroupACLEntry> groupACLEntries = set.getChannelGroupACLEntry();
				for (ChannelGroupACLEntry aclEntry : groupACLEntries)
				{
					// let's import the acl as is. if it does already exists, the add will fail and will be done a replace instead
					nChannelACLEntry nACLentry = createChannelGroupACLEntry(aclEntry);

					try
					{
						acls.add(nACLentry);
					}
					catch (nDuplicateACLEntryException dae)
					{
						acls.replace(nACLentry);
					}
					catch (Exception e2)
					{
						e2.printStackTrace();
					}
				}
			}
		}

		// Without ACL processing parentNode is always null, so creation is always attempted and an
		// existing channel shows up as nChannelAlreadyExistsException.
		if (parentNode == null)
		{
			try
			{
				// The ACL is handed over at creation time only when ACLs are processed; otherwise
				// the channel is created with the server's default ACL handling.
				if(channelAcl && acls != null && (importChannels || importJndiContexts || importProtobufDescriptors))
				{
					node.createChannel(ca, e.getChannelAttributesEntry().getEID(), acls);
				}
				else
				{
					if(importChannels || importJndiContexts || importProtobufDescriptors)
					{
						node.createChannel(ca, e.getChannelAttributesEntry().getEID());
					}
				}
			}
			catch (nChannelAlreadyExistsException cae2)
			{
				// An existing channel is left as it is, with its attributes not updated from the
				// file.
				log("Channel " + ca.getName() + " not imported as it already exists");
			}
		}
		else
		{
			// if the parentNode exists
			// and an acl node was being imported
			if (channelAcl)
			{
				// let's update the node with the new acls
				parentNode.setACLs(acls);
			}
		}

		// For JNDI imports the channel's stored events from the file are published into it; a
		// missing channel is printed and the rest of this entry still runs.
		if(importJndiContexts)
		{
			try
			{
				nChannel theChannel = node.getSession().findChannel(ca);
				EventsSet eventsSet = e.getEventsSet();
				importChannelEvents(theChannel, eventsSet);
			}
			catch (nChannelNotFoundException e1)
			{
				e1.printStackTrace();
			}
		}
        // Durables are added only when requested and present; any error is logged, not rethrown,
        // so later channels still import.
        if (parameters.processDurables())
        {
            // import each channels children
    		DurableSet durableList = e.getDurableSet();
    		
            if (durableList != null)
            {
                try
                {
                    importDurables(durableList, node.getSession().findChannel(ca));
                }
                catch (Exception e1)
                {
                    log("The following error occurred while trying to import durables : " +  e1.getMessage());
                }
            }
        }
	}

	/**
	 * Converts each descriptor entry by Base64-decoding its data and passing its name through
	 * checkForIllegalSymbols, whose result becomes the descriptor name. A null list returns before
	 * setProtobufDescriptors, leaving the attributes as they were; an empty list sets an empty
	 * descriptor list.
	 */
	private void createProtobufDescriptors(nChannelAttributes ca, List<ProtobufDescriptorEntry> protobufDescriptorsEntries) throws nIllegalArgumentException
	{
		List<ProtobufDescriptor> protoList = new ArrayList<>();
		
		if (protobufDescriptorsEntries == null)
		{
			// no protobufs 
			return;
		}
		else
		{
			for(ProtobufDescriptorEntry pde : protobufDescriptorsEntries)
			{
				// decode the descriptor data and check the name for illegal symbols
				byte pData[] = Base64.decode(pde.getData());
				String name = pde.getDescriptorName();
				name = fUtilities.checkForIllegalSymbols(name);

				ProtobufDescriptor pdescr = new ProtobufDescriptor(name, pData);
				protoList.add(pdescr);
			}
		}
		ca.setProtobufDescriptors(protoList);
	}

	
	/**
	 * Reports whether a channel or queue with the name exists on the server. The name is tried as
	 * a channel first; nIllegalChannelMode means the name is held by another kind, so it is
	 * retried as a queue. Not found, or any other error, which is logged, counts as absent, so an
	 * unreachable server leads callers to defer or abort instead of failing here.
	 */
	private boolean channelExists(String channelName)
	{
		try
		{
			// A null result and nChannelNotFoundException both mean absent.
			nChannel chan = node.getSession().findChannel(new nChannelAttributes(channelName));
			if (chan == null)
			{
				return false;
			}
			return true;
		}
		catch (nIllegalChannelMode c)
		{
			//Might be a queue trying to be dead event store
			try
			{
				if (node.getSession().findQueue(new nChannelAttributes(channelName)) == null)
				{
					return false;
				}
				return true;
			}
			catch (nChannelNotFoundException e)
			{
				return false;
			}
			catch(Exception e)
			{
				log("Error while checking for queue existence " + e.getMessage());
				return false;
			}
		}
		catch (nChannelNotFoundException e)
		{
			return false;
		}
		catch (Exception e)
		{
			log("Error while checking for channel existence " + e.getMessage());
			return false;
		}
	}

	/**
	 * Adds each durable to the channel's durable manager. The type is chosen by precedence: shared
	 * or queued gives Shared, else priority-enabled or serial gives Serial, else Named. For
	 * example shared false, queued false, serial true gives Serial, and a durable marked both
	 * shared and serial becomes Shared. Exceptions propagate, so a failing durable stops the rest
	 * of this set; the caller logs it.
	 */
	private void importDurables(DurableSet set, nChannel ch) throws Exception
	{
		List<DurableEntry> dEntry = set.getDurableEntry();
		for (DurableEntry d : dEntry)
		{
			nDurableAttributes.nDurableType type;
			if (d.isShared() || d.isQueued())
			{
				type = nDurableAttributes.nDurableType.Shared;
			}
			else if (d.isPriorityEnabled() || d.isSerial())
			{
				type = nDurableAttributes.nDurableType.Serial;
			}
			else
			{
				type = nDurableAttributes.nDurableType.Named;
			}					
			nDurableAttributes durAttr2;
			// Each durable is created with its name and its type from the precedence above.
			durAttr2 = nDurableAttributes.create(type, d.getName());
			// The start EID comes from the file; the selector is set only when one is present.
			durAttr2.setStartEID(d.getEID());
			if(d.getSelector() != null)
				durAttr2.setSelector(d.getSelector());
			// Each durable is added as soon as it is built, so durables before a failure stay on
			// the channel.
			ch.getDurableManager().add(durAttr2);
		}
	}


	//imports channel events with their nConsumeEvent properties and attributes;
	//attributes are treated as an nHeader object custom header slots.
	private void importChannelEvents(nChannel theChannel, EventsSet entries) throws nBaseClientException
	{
		// A missing channel or event set means nothing is published.
		if(theChannel == null)
			return;
		if(entries == null)
			return;
		
		// Each event becomes an nConsumeEvent with its tag and data, then gains typed properties
		// and a header built from its attributes before being published. A conversion error ends
		// the loop with nBaseClientException; a publish error is only logged.
		List<Event> chanEvents = entries.getEvent();
		for (Event c : chanEvents)
		{
			//retrieve the byte[]
			byte[] aConsumeEvent = c.getEventData();
			//check for null or empty byte[]
			if (aConsumeEvent == null || aConsumeEvent.length == 0)
				aConsumeEvent = deriveEventData(c);
	 		
			// Events with null or empty data take their payload from the text of their alias
			// property instead.
			nConsumeEvent ce = new nConsumeEvent(c.getTag(), aConsumeEvent);
	
			try
			{	
		        // Property values are converted by addEventProperty from the text and type name
		        // stored in the file.
		        nEventProperties props = new nEventProperties();
		        
				for (EventProp prop : c.getEventPropSet().getEventProp())
				{
					addEventProperty(props, prop.getName(), prop.getValue(), prop.getType());			        
				}
	
				// if the properties exist then set them				
				if (props.getSize() > 0)
				{
					// Properties are attached only when at least one was read, leaving
					// property-less events without a property object.
					ce.setProperties(props);
				}					
			}
			catch (Exception e)
			{
				log("\nEx while importing event's props: " + e.toString());
				throw new nBaseClientException(e.getMessage());
			}					


			try
			{
				// Attributes are gathered into a dictionary first because the header is built from
				// a dictionary in one step.
				fEventDictionary attribs = new fEventDictionary();
	
				for (EventAttrib attr : c.getEventAttribSet().getEventAttrib())
				{
					// Unlike properties, attributes of an unrecognised type become the value's
					// bytes, not a String.
					Object value = paramToObject(attr.getValue(), attr.getType());
					attribs.put(attr.getName(), value);			        
				}
				
				// if the header exist then set it			
				if (attribs.getSize() > 0)
				{
					// The header is created and attached only when at least one attribute was
					// read.
					nHeader nh = new nHeader();
					nh.convertFromDictionary(attribs);
					ce.setHeader(nh);
				}
			}
			catch (Exception e)
			{
				log("\nEx while importing event's attributes: " + e.toString());
		        throw new nBaseClientException(e.getMessage());
			}
			
			// Publishing happens last, after both properties and header are set on the event.
			publishEvent(theChannel, ce);
		}
	}
	
	/**
	 * Returns the bytes of the alias property in the platform default charset.
	 */
	private byte[] deriveEventData(Event e)
	{
		return getPropertyValue(e, "alias").getBytes();
	}

	
	/**
	 * Returns the value of the first property with an exactly matching name, or an empty string
	 * when none matches.
	 */
	private String getPropertyValue(Event e, String name)
	{
		for (EventProp prop : e.getEventPropSet().getEventProp())
		{
	        if (prop.getName().equals(name))
			{
		        return prop.getValue();			        
			}
		}
		return "";
	}

	/**
	 * Publish failures are logged and swallowed, so one failed event does not stop the others in
	 * the set.
	 */
	private void publishEvent(nChannel theChannel, nConsumeEvent ce)
	{
		try
		{
			theChannel.publish(ce);
		}
		catch (nSessionNotConnectedException snce)
		{
			log("Cannot publish event! Session is disconnected: " + snce.getMessage());
		}
		catch (nBaseClientException bce)
		{
			log("Exception when publishing event: " + bce.getMessage());
		}
	}	
	
	/**
	 * Converts text to the type named by its simple class name and stores it under name. For
	 * example type "Integer" and value "42" store Integer 42, and type "Boolean" stores true only
	 * for "true" in any case, false otherwise. Malformed numbers throw NumberFormatException,
	 * which importChannelEvents turns into nBaseClientException. A null or unrecognised type
	 * stores the text unchanged.
	 */
	private void addEventProperty(nEventProperties props, String name, String value, String type)
	{
        if (Boolean.class.getSimpleName().equals(type))
        {
            props.put(name, Boolean.parseBoolean(value));
        }
        else    
        if (Byte.class.getSimpleName().equals(type))
        {
            props.put(name, Byte.parseByte(value));
        }
        else    
        if (Short.class.getSimpleName().equals(type))
        {
            props.put(name, Short.parseShort(value));
        }
        else    
        if (Integer.class.getSimpleName().equals(type))
        {
            props.put(name, Integer.parseInt(value));
        }
        else    
        if (Long.class.getSimpleName().equals(type))
        {
            props.put(name, Long.parseLong(value));
        }
        else    
        if (Float.class.getSimpleName().equals(type))
        {
            props.put(name, Float.parseFloat(value));
        }
        else    
        if (Double.class.getSimpleName().equals(type))
        {
            props.put(name, Double.parseDouble(value));
        }
        else    
        if (Character.class.getSimpleName().equals(type))
        {
            // Only the first character is kept; an empty value throws
            // StringIndexOutOfBoundsException.
            props.put(name, value.charAt(0));
        }
        else    
        {
            props.put(name, value);
        }	
	}
	
	/**
	 * Same text-to-type conversion as addEventProperty, used for header attributes; the same parse
	 * failures apply.
	 */
	private Object paramToObject(String value, String type)
	{
        if (Boolean.class.getSimpleName().equals(type))
        {
            return Boolean.parseBoolean(value);
        }
        else    
        if (Byte.class.getSimpleName().equals(type))
        {
            return Byte.parseByte(value);
        }
        else    
        if (Short.class.getSimpleName().equals(type))
        {
            return Short.parseShort(value);
        }
        else    
        if (Integer.class.getSimpleName().equals(type))
        {
            return Integer.parseInt(value);
        }
        else    
        if (Long.class.getSimpleName().equals(type))
        {
        	return Long.parseLong(value);
        }
        else    
        if (Float.class.getSimpleName().equals(type))
        {
        	return Float.parseFloat(value);
        }
        else    
        if (Double.class.getSimpleName().equals(type))
        {
        	return Double.parseDouble(value);
        }
        else    
        if (Character.class.getSimpleName().equals(type))
        {
            return value.charAt(0);
        }
        else    
        {
            // Unrecognised or null types fall back to the value's bytes in the platform default
            // charset.
            return value.getBytes();
        }	
	}

	/**
	 * Makes the joins for every channel in the file that has a join set. A join is made only when
	 * both the source channel and the target are found; a target named name@realm is looked up in
	 * that known realm. If either is missing, the join is skipped without a log.
	 */
	private void importChannelJoins(ChannelSet set) throws nIllegalArgumentException, nAdminIllegalArgumentException
	{
		// Entries without attributes are logged and skipped; entries without a join set are
		// skipped silently.
		List<ChannelEntry> e = set.getChannelEntry();
		
		for (ChannelEntry ce : e)
		{
			ChannelAttributesEntry cae = ce.getChannelAttributesEntry();
			if(cae == null)
			{
				log("Found empty ChannelAttributesEntry tag in the xml file when importing channel joins");
				continue;
			}
			// The attributes are built again only to supply the channel name; an unknown channel
			// type throws nIllegalArgumentException from here and stops all remaining joins.
			nChannelAttributes ca = createChanAttributes(cae);
			createStoreProperties(ca, ce.getStorePropertiesEntry());

			nLeafNode chan = null;
			if(parameters.processJoins())
			{
				// Joins are defined per source channel, so each entry's join set is read
				// separately.
				ChannelJoinSet joinList = ce.getChannelJoinSet();
				if(joinList == null)
					continue;
			
				// let's acquire the existing compound node corresponding to the current tree nLeafNode compound find using the channel name
				chan = (nLeafNode) node.findNode(ca.getName(), false);
				List<ChannelJoinEntry> join = joinList.getChannelJoinEntry();
				for (ChannelJoinEntry cje : join)
				{
					// The target is either a local path or name@realm.
					String leafName = cje.getTo();
					nLeafNode destNode = null;
					
					//Let's check if we are doing a join with remote realm
					if(leafName.contains("@"))
					{
						//We have a remote realm join
						String[] remoteRealm = leafName.split("@");
						// "/a/b@r2" splits into leaf "/a/b" and realm "r2"; any text after a
						// second @ is ignored.
						String remoteLeafName = remoteRealm[0];
						String realmName = remoteRealm[1];

						// Known realms are matched by exact name; the first match is searched for
						// the leaf and the loop stops.
						Iterator<nRealmNode> it = this.node.getRealmList().iterator();
						
						while(it.hasNext())
						{
							nRealmNode candidate = it.next();
							if(candidate.getName().equals(realmName))
							{
								destNode = (nLeafNode)candidate.findNode(remoteLeafName);
								break;
							}
						}
					}

					// the join is only made when the source channel exists locally
					if(chan != null)
					{
						// If no remote target was found, the full target text is looked up
						// locally, including any "@realm" part.
						nLeafNode channel = destNode != null ? destNode : (nLeafNode) this.node.findNode(leafName);

						if (channel != null)
						{
							try
							{
								// A missing or false archival flag gives a normal join with hop
								// count, filter and allow-purge from the file; true gives an
								// archive join that uses only the filter.
								if (cje.isArchival() == null || !cje.isArchival())
								{
									//joins without an archival flag are imported as normal joins
									if (cje.isArchival() == null)
									{
										chan.join(channel, true, cje.getHopcount(), cje.getFilter(), cje.isAllowPurge());
									}
									else
									{
										chan.join(channel, true, cje.getHopcount(), cje.getFilter(), cje.isAllowPurge());
									}
								}
								else 
								{
									// Archive joins do not take the hop count or allow-purge
									// settings.
									chan.archiveJoin(channel, cje.getFilter());
								}
						    }
						    catch(Exception ex)
						    {
						    	//if the join fails it may because the join has already been made, therefore let's check the exception!
								if (ex.getMessage() != null && ex.getMessage().indexOf("is already joined") > 0)
							    {
							    	// let's remove the joins
							    	try
									{
										// An "is already joined" failure is resolved by removing
										// the old join and joining again with the file's settings;
										// this retry always makes a normal join.
										chan.deleteJoin(channel);
										chan.join(channel, true, cje.getHopcount(), cje.getFilter(), cje.isAllowPurge());
									}
									catch (Exception e2)
									{
										log("join error for [" + chan.getAbsolutePath() + "]  >  [" +channel.getAbsolutePath() + "]" );
										ex.printStackTrace();
									}
							    }
								else
								{
									log("join error for [" + chan.getAbsolutePath() + "]  >  [" +channel.getAbsolutePath() + "]" );
								    ex.printStackTrace();
								}
						    }
						}
					}
				}
			}
		}
	}
		
	/**
	 * Always sets the name; the remaining attributes are set only when TTL, capacity, both engine
	 * flags and type are all present, so a name-only entry yields name-only attributes. Types map
	 * as: SIMPLE_TYPE and OFF_HEAP_TYPE to reliable, TRANSIENT_TYPE to reliable with a TTL of 1,
	 * RELIABLE_TYPE and PERSISTENT_TYPE to themselves, PAGED_TYPE and MIXED_TYPE to mixed, and
	 * anything else throws nIllegalArgumentException. A named dead event store is resolved through
	 * the session as a channel, falling back to a queue.
	 */
	private nChannelAttributes createChanAttributes(ChannelAttributesEntry cae) throws nIllegalArgumentException
	{
		nChannelAttributes ca = new nChannelAttributes();
		ca.setName(cae.getName());
		// One missing value among the five means none of the five is applied, and neither is the
		// dead event store.
		if (cae.getTTL() != null && cae.getCapacity() != null && cae.isJmsEngine() != null 
				&& cae.isMergeEngine() != null && cae.getType() != null)
		{
			// attributes
			ca.setTTL(cae.getTTL());
			ca.setMaxEvents(cae.getCapacity());
			ca.useJMSEngine(cae.isJmsEngine());
			ca.useMergeEngine(cae.isMergeEngine());
			// Every unsupported type is logged before it is mapped.
			if(cae.getType().equals("SIMPLE_TYPE") || cae.getType().equals("OFF_HEAP_TYPE"))
			{
				log("channel store type :"+cae.getType() + " not supported. so mapping it to "+"RELIABLE_TYPE");
				ca.setType(nChannelAttributes.RELIABLE_TYPE);
			}
			else if (cae.getType().equals("TRANSIENT_TYPE"))
			{
				log("channel store type :"+cae.getType() + " not supported. so mapping it to "+"RELIABLE_TYPE"+" and configuring the TTL.");
				ca.setType(nChannelAttributes.RELIABLE_TYPE);
				// This overrides the TTL set from the file above, so a transient channel with TTL
				// 5000 ends with TTL 1.
				ca.setTTL(1L);
			}
			else if (cae.getType().equals("RELIABLE_TYPE"))
			{
				ca.setType(nChannelAttributes.RELIABLE_TYPE);
			}
			else if (cae.getType().equals("PERSISTENT_TYPE"))
			{
				ca.setType(nChannelAttributes.PERSISTENT_TYPE);
			}
			else if (cae.getType().equals("PAGED_TYPE"))
			{
				log("channel store type :"+cae.getType() + " not supported. so mapping it to "+"MIXED_TYPE");
				ca.setType(nChannelAttributes.MIXED_TYPE);
			}
			else if (cae.getType().equals("MIXED_TYPE"))
			{
				ca.setType(nChannelAttributes.MIXED_TYPE);
			}
			else
			{
				throw new nIllegalArgumentException("Unknown channel type: " + cae.getType());
			}
			
			// The store lookup goes to the server, so a store created earlier in this run is
			// found, while one not yet created leaves the handler unset.
			String deactosName = cae.getDeadEventStore();
			if(deactosName != null)
			{
				try
				{
					nAbstractChannel destChannel;
					try
					{
						nChannelAttributes sName = new nChannelAttributes();
						sName.setName(deactosName);
						// nIllegalChannelMode and nChannelNotFoundException both lead to a second
						// lookup as a queue.
						destChannel = node.getSession().findChannel(sName);
					}
					catch(nIllegalChannelMode icm)
					{
						nChannelAttributes sName = new nChannelAttributes();
						sName.setName(deactosName);
						destChannel = node.getSession().findQueue(sName);
					}
					catch(nChannelNotFoundException exception)
					{
						nChannelAttributes sName = new nChannelAttributes();
						sName.setName(deactosName);
						destChannel = node.getSession().findQueue(sName);
					}
					
					// The handler is set only when a channel or queue was actually returned.
					if (destChannel != null)
					{
						ca.setDeadEventHandler(destChannel);
					}
				}
				catch(Exception e)
				{
					// Any lookup failure is printed to standard output and the attributes are
					// returned without a handler.
					System.out.println(e);
				}
			}
		}
		return ca;
	}

	/**
	 * Copies the store settings present in the file onto the channel's store properties before
	 * creation. A null entry leaves the properties untouched. Most values are copied whenever
	 * present; honor-capacity-when-full is copied only when it differs from the default, and
	 * multicast only when the file enables it and that differs from the default.
	 */
	private void createStoreProperties(nChannelAttributes ca, StorePropertiesEntry spe) throws nIllegalArgumentException
	{
		//--- Store Properties
		if (spe != null)
		{
			// A fresh nChannelAttributes provides the default store properties to compare against.
			nStoreProperties defaultProperties = new nChannelAttributes().getProperties();
			// we need to set store properties here before channels are created
			if ((spe.isHonorCapacityWhenFull() != null) && (defaultProperties.getHonorCapacityWhenFull() != spe.isHonorCapacityWhenFull()))
			{
				ca.getProperties().setHonorCapacityWhenFull(spe.isHonorCapacityWhenFull());
			}
			// Multicast can only be switched on from the file here, never switched off.
			if (spe.isEnableMulticast() && (defaultProperties.enableMulticast() != spe.isEnableMulticast()))
			{
				ca.getProperties().enableMulticast(spe.isEnableMulticast());
			}
			// Each remaining setting is copied only when the file gives a value, leaving the
			// default otherwise.
			if (spe.isSyncOnEachWrite() != null)
			{
				ca.getProperties().setSyncOnEachWrite(spe.isSyncOnEachWrite());
			}

			if (spe.getSyncBatchTime() != null)
			{
				ca.getProperties().setSyncBatchTime(spe.getSyncBatchTime());
			}

			if (spe.getSyncMaxBatchSize() != null)
			{
				ca.getProperties().setSyncMaxBatchSize(spe.getSyncMaxBatchSize());
			}

			if (spe.getClientMergeEngineClassname() != null)
			{
				ca.getProperties().setClientMergeEngineClassname(spe.getClientMergeEngineClassname());
			}
			
			if (spe.isCacheOnReload() != null)
			{
				ca.getProperties().setCacheOnReload(spe.isCacheOnReload());
			}

			if (spe.isEnableCaching() != null)
			{
				ca.getProperties().setEnableCaching(spe.isEnableCaching());
			}
			
			if (spe.isPerformAutomaticMaintenance() != null)
			{
				ca.getProperties().setPerformAutomaticMaintenance(spe.isPerformAutomaticMaintenance());
			}
			
			if (spe.getPriority() != null)
			{
				ca.getProperties().setPriority(spe.getPriority());
			}
			if (spe.getMultiFileEventsPerSpindle() != null)
			{
				ca.getProperties().setMultiFileEventsPerSpindle(spe.getMultiFileEventsPerSpindle());
			}
			if (spe.getStampDictionary() != null)
			{
				ca.getProperties().setStampDictionary(spe.getStampDictionary());
			}
		}
	}

	/**
	 * Builds publish keys only when channels are imported. Returns null when channels are off, the
	 * entry has no key set, or the key list is null or empty; otherwise one key per entry, in file
	 * order, with name and depth.
	 */
	private nChannelPublishKeys[] createChannelPublishKeys(ChannelEntry e) throws nIllegalArgumentException
	{
		if (!parameters.processChannels())
		{
			return null;
		}
		
		nChannelPublishKeys[] keys = null;

		ChannelKeySet keySet = e.getChannelKeySet();
		if(keySet == null)
			return null;
		List<ChannelKeyEntry> kL = keySet.getChannelKeyEntry();
		
		// Returning null rather than an empty array leaves the attributes' keys unset in
		// importChannelEntry.
		if (kL != null && kL.size() > 0)
		{
			keys = new nChannelPublishKeys[kL.size()];
			for (int i = 0; i < kL.size(); i++)
			{
				ChannelKeyEntry entry = kL.get(i);
				nChannelPublishKeys key = new nChannelPublishKeys(entry.getKeyName(), entry.getKeyDepth());
				keys[i] = key;
			}
		}
		return keys;
	}

	/**
	 * Builds a channel ACL entry for a user: subscribe maps to read, publish to write, purgeEvents
	 * to purge, getLastEID and useNamedSubcription to their flags, plus full control, list and
	 * modify.
	 */
	private nChannelACLEntry createChannelACLEntry(ChannelACLEntry chACLEntry) throws nAdminIllegalArgumentException
	{
		nChannelACLEntry channelACLEntry = new nChannelACLEntry(chACLEntry.getName(), chACLEntry.getHost());
		channelACLEntry.setFullPrivileges(chACLEntry.isFullControl());
		channelACLEntry.setGetLastEID(chACLEntry.isGetLastEID());
		channelACLEntry.setList(chACLEntry.isListACLEntries());
		channelACLEntry.setModify(chACLEntry.isModifyACLEntries());
		channelACLEntry.setPurge(chACLEntry.isPurgeEvents());
		channelACLEntry.setRead(chACLEntry.isSubscribe());
		channelACLEntry.setUseNamedSubscription(chACLEntry.isUseNamedSubcription());
		channelACLEntry.setWrite(chACLEntry.isPublish());

		return channelACLEntry;
	}
	
	private nChannelACLEntry createChannelGroupACLEntry(ChannelGroupACLEntry chACLEntry) throws nAdminIllegalArgumentException
	{
		nChannelACLEntry channelACLEntry = new nChannelACLEntry(new nSecurityGroup(chACLEntry.getGroupname()));
		channelACLEntry.setFullPrivileges(chACLEntry.isFullControl());
		channelACLEntry.setGetLastEID(chACLEntry.isGetLastEID());
		channelACLEntry.setList(chACLEntry.isListACLEntries());
		channelACLEntry.setModify(chACLEntry.isModifyACLEntries());
		channelACLEntry.setPurge(chACLEntry.isPurgeEvents());
		channelACLEntry.setRead(chACLEntry.isSubscribe());
		channelACLEntry.setUseNamedSubscription(chACLEntry.isUseNamedSubcription());
		channelACLEntry.setWrite(chACLEntry.isPublish());

		return channelACLEntry;
	}

	/**
	 * Queue ACL entries reuse the channel entry type: peek maps to read, push to write, pop to
	 * pop, plus full control, list, modify and purge.
	 */
	private nChannelACLEntry createQueueACLEntry(QueueACLEntry qACLEntry) throws nAdminIllegalArgumentException
	{
		nChannelACLEntry channelACLEntry = new nChannelACLEntry(qACLEntry.getName(), qACLEntry.getHost());
		channelACLEntry.setFullPrivileges(qACLEntry.isFullControl());
		channelACLEntry.setList(qACLEntry.isListACLEntries());
		channelACLEntry.setModify(qACLEntry.isModifyACLEntries());
		channelACLEntry.setPop(qACLEntry.isPop());
		channelACLEntry.setRead(qACLEntry.isPeek());
		channelACLEntry.setWrite(qACLEntry.isPush());
		channelACLEntry.setPurge(qACLEntry.isPurge());

		return channelACLEntry;
	}
	
	/**
	 * Same queue flag mapping, keyed by a new security group carrying only the group name.
	 */
	private nChannelACLEntry createQueueGroupACLEntry(QueueGroupACLEntry qACLEntry) throws nAdminIllegalArgumentException
	{
		nChannelACLEntry channelACLEntry = new nChannelACLEntry(new nSecurityGroup(qACLEntry.getGroupname()));
		channelACLEntry.setFullPrivileges(qACLEntry.isFullControl());
		channelACLEntry.setList(qACLEntry.isListACLEntries());
		channelACLEntry.setModify(qACLEntry.isModifyACLEntries());
		channelACLEntry.setPop(qACLEntry.isPop());
		channelACLEntry.setRead(qACLEntry.isPeek());
		channelACLEntry.setWrite(qACLEntry.isPush());
		channelACLEntry.setPurge(qACLEntry.isPurge());

		return channelACLEntry;
	}
	
	/**
	 * Imports queue entries in one pass, deferring each whose dead event store is not on the
	 * server but is another queue in the same file. Deferred queues are imported after the rest in
	 * this same call. A store found neither on the server nor among the file's queues throws
	 * nBaseAdminException and stops the import; unlike channels, the file's channel entries are
	 * not searched.
	 */
	private void importQueues(QueueSet qset) throws nBaseClientException, nBaseAdminException
	{
		boolean channelAcl = parameters.processQueueAcls();
		boolean importQueues = parameters.processQueues();
		boolean importProtobufDescriptors = parameters.processQueueProtobufs();
		
		// Local list, so queue deferral does not mix with the channel list kept on the instance.
		List<QueueEntry> defferedQueues = new ArrayList<QueueEntry>();
		List<QueueEntry> entries = qset.getQueueEntry();
		for (QueueEntry e : entries)
		{
			// The attributes entry is read without a null check, so every queue entry is expected
			// to carry one.
			String deadEventStore = e.getChannelAttributesEntry().getDeadEventStore();
			if (deadEventStore != null && !channelExists(deadEventStore))
			{
				int sizeBefore = defferedQueues.size();
				// The list size before the search shows afterwards whether a match was added.
				for (QueueEntry chResourceEntry : entries)
				{
					if(chResourceEntry.getChannelAttributesEntry().getName().equals(deadEventStore))
					{
						defferedQueues.add(e);
						break;
					}
				}
				
				// No queue entry in the file has that name, so the import stops.
				if(sizeBefore == defferedQueues.size())
				{
					throw new nBaseAdminException("Channel/Queue specified as dead event source for queue " 
							+ e.getChannelAttributesEntry().getName()
							+ " cannot be found on the server or in the xml file being imported.");
				}
					
				//Skip to the next channel/queue configuration						
				continue;
			}
			
			// Reached only for queues whose store is absent or already exists.
			importQueueEntry(channelAcl, importQueues, importProtobufDescriptors, e);
		}
		
		// Deferred queues come after every other queue, so stores defined in the same file exist
		// by now, unless the store is itself a deferred queue listed later.
		for (QueueEntry e : defferedQueues)
		{
			importQueueEntry(channelAcl, importQueues, importProtobufDescriptors, e);
		}
		
		// The count is all queue entries, including deferred and filtered ones.
		log("Imported " + entries.size() + " queues");
	}

	/**
	 * Imports one queue: applies the queue filter, builds attributes and store properties, merges
	 * ACLs, then creates the queue or, when ACL processing found it existing, only replaces its
	 * ACL. Unlike channels, no EID, publish keys, events or durables are handled.
	 */
	private void importQueueEntry(boolean channelAcl, boolean importQueues, boolean importProtobufDescriptors,
			QueueEntry e) throws nBaseAdminException, nBaseClientException {
		// queuefilter comes from nRealmXML; null means every queue passes.
		if(queuefilter != null && !queuefilter.matches(e.getChannelAttributesEntry().getName()))
		{
			log("Queue " + e.getChannelAttributesEntry().getName() + " ignored as it does not match filter");
			return;
		}

		nChannelAttributes ca;
		// For a protobuf-only import the attributes carry only the name, so descriptors attach to
		// an existing queue by name.
		if(importProtobufDescriptors)
		{
			if(importQueues)
			{
				// Use the channel attributes properties of the channel if we are importing the queue as well
				ca = createChanAttributes(e.getChannelAttributesEntry());
			}
			else
			{
				//We are import protobufs of an existent queue
				ca = new nChannelAttributes();
				ca.setName(e.getChannelAttributesEntry().getName());
			}
			
			createProtobufDescriptors(ca, e.getProtobufDescriptorsEntries());
		}
		else
		{
			ca = createChanAttributes(e.getChannelAttributesEntry());
		}

		// Store properties are applied to whichever attributes object was built above.
		createStoreProperties(ca, e.getStorePropertiesEntry());

		nLeafNode parentNode = null;
		nACL acls = null;
		// ACLs are merged the same way as for channels: reuse an existing queue's ACL, or start a
		// fresh one for a new queue.
		if (channelAcl)
		{
			QueuePermissionSet set = e.getQueuePermissionSet();
			
			// let's acquire the existing compound node corresponding to the current tree nLeafNode compound find using the channel name
			parentNode = (nLeafNode) node.findNode(ca.getName(), false);
			// parentNode is non-null only with ACL processing on and the queue already present.
			if (parentNode != null)
			{
				acls = parentNode.getACLs();
			}
			else // channel acls
			{
				acls = nLeafNode.createACL();
			}
			
			if(set != null)
			{
				List<QueueACLEntry> aclEntries = set.getQueueACLEntry(); 
				for(QueueACLEntry aclEntry : aclEntries)
				{
					nChannelACLEntry nACLentry = createQueueACLEntry(aclEntry);

					try
					{
						acls.add(nACLentry);
						acls.notifyObservers(nACLentry);
					}
					catch (nDuplicateACLEntryException dae)
					{
						acls.replace(nACLentry);
						acls.notifyObservers(nACLentry);
					}
					catch (Exception e2)
					{
						e2.printStackTrace();
					}
				}

				List<QueueGroupACLEntry> groupAclEntries = set.getQueueGroupACLEntry();
				for(QueueGroupACLEntry aclEntry : groupAclEntries)
				{
					nChannelACLEntry nACLentry = createQueueGroupACLEntry(aclEntry);

					try
					{
						acls.add(nACLentry);
						acls.notifyObservers(nACLentry);
					}
					catch (nDuplicateACLEntryException dae)
					{
						acls.replace(nACLentry);
						acls.notifyObservers(nACLentry);
					}
					catch (Exception e2)
					{
						e2.printStackTrace();
					}
				}
			}
		}

		// Without ACL processing parentNode is always null, so creation is always tried and an
		// existing queue only produces a log line.
		if (parentNode == null) // the queue does not exists
		{
			try
			{
				// The ACL is passed at creation only when queue ACLs are processed.
				if(channelAcl)
				{
					node.createQueue(ca, acls);
				}
				else
					node.createQueue(ca);
			}
			catch (nChannelAlreadyExistsException cae2)
			{
				log("Queue " + ca.getName() + " not imported as it already exists");
			}
		}
		else
		{
			// if the parentNode exists
			// and an acl node was being imported
			if (channelAcl)
			{
				// let's update the node with the new acls
				parentNode.setACLs(acls);
			}
		}

		
	}

	/**
	 * Builds a shared memory interface from timeout, buffer size and directory.
	 */
	private nSharedMemoryInterface createSHMInterface(RealmSHMConfigurationEntry shmEntry) throws nAdminIllegalArgumentException
	{
		nSharedMemoryInterface shmiface = new nSharedMemoryInterface(shmEntry.getTimeout());
		// The narrowing cast keeps only the low 32 bits, so the buffer size must fit in an int.
		shmiface.setBufferSize((int)shmEntry.getBuffersize());
		shmiface.setDirectoryPath(shmEntry.getDirectory());
		// Autostart is always set to true here, regardless of the file.
		shmiface.setAutostart(true);
		
		return shmiface;
	}
	
	/**
	 * Builds a multicast configuration from the basic, security and advanced sections, all of
	 * which are read without null checks. Text codes become small integers: CRC type NONE, CRC,
	 * MD5, SHA give 0 to 3; encryption NONE, AES-128, AES-192, AES-256 give 0 to 3; mode
	 * ACK-WINDOW, NACK-WINDOW, BROADCAST give 0 to 2. An unrecognised code leaves that setter
	 * uncalled, so the configuration keeps its own value.
	 */
	private nMulticastConfiguration createMulticastConfiguration(RealmMulticastConfigurationEntry multiCastEntry) throws nAdminIllegalArgumentException
	{
		RealmMulticastBasicConfigurationEntry basicMulticastConfig = multiCastEntry.getRealmMulticastBasicConfigurationEntry();
		nMulticastConfiguration nmcast = new nMulticastConfiguration(basicMulticastConfig.getMulticastAddress(), basicMulticastConfig.getAdapterAddress(), true);
		nmcast.setAdapterBufferSize((int)basicMulticastConfig.getAdapterBufferSize());
		nmcast.setClientEstablishmentTimeout(basicMulticastConfig.getClientestablishmenttimeout());
		nmcast.setUseForCluster(basicMulticastConfig.isUseforClusters());
		nmcast.setUseForStatusUpdates(basicMulticastConfig.isUseforStatusUpdates());
		nmcast.setUseForChannel(basicMulticastConfig.isUseforChannels());
		nmcast.setAllowLoopback(basicMulticastConfig.isAllowLoopback());
		
		RealmMulticastSecurityConfigurationEntry secConf = multiCastEntry.getRealmMulticastSecurityConfigurationEntry();
		//Set CRC type
		String crcTypeString = secConf.getCRCtype();
		// Example: "MD5" reaches the third comparison and calls setCRCType(2).
		if(crcTypeString.equals("NONE"))
		{
			nmcast.setCRCType(0);
		}
		else if(crcTypeString.equals("CRC"))
		{
			nmcast.setCRCType(1);
		}
		else if(crcTypeString.equals("MD5"))
		{
			nmcast.setCRCType(2);
		}
		else if(crcTypeString.equals("SHA"))
		{
			nmcast.setCRCType(3);
		}
		//Set encryption level
		String encryptionLevel = secConf.getEncryptionlevel();
		if(encryptionLevel.equals("NONE"))
		{
			nmcast.setEncryptionLevel((byte) 0);
		}
		else if(encryptionLevel.equals("AES-128"))
		{
			nmcast.setEncryptionLevel((byte) 1);
		}
		else if(encryptionLevel.equals("AES-192"))
		{
			nmcast.setEncryptionLevel((byte) 2);
		}
		else if(encryptionLevel.equals("AES-256"))
		{
			nmcast.setEncryptionLevel((byte) 3);
		}
		
		// Long values from the file are narrowed to int, so each must fit in that range.
		nmcast.setRotateEncryptionKeyTime((int)secConf.getRotateEncryptionKeyTime());
		//set rotate encryption key wait time
		nmcast.setRotateEncryptionKeyCount((int)secConf.getRotateEnryptionKeyWait());
		//Set session id size
		nmcast.setUniqueSessionIDSize((int)secConf.getSessionIDSize());
		
		RealmMulticastAdvancedConfigurationEntry advancedConf = multiCastEntry.getRealmMulticastAdvancedConfigurationEntry();
		
		//Set mode
		String modeString = advancedConf.getACKmode();
		// Example: "BROADCAST" calls setMode with 2.
		if(modeString.equals("ACK-WINDOW"))
		{
			nmcast.setMode((byte) 0);
		}
		else if(modeString.equals("NACK-WINDOW"))
		{
			nmcast.setMode((byte) 1);
		}
		else if(modeString.equals("BROADCAST"))
		{
			nmcast.setMode((byte) 2);
		}
		nmcast.setKeepAliveInterval((int)advancedConf.getKeepAliveInterval());
		// Packet TTL narrows to short and traffic class to byte, so larger values lose their high
		// bits.
		nmcast.setTTL((short)advancedConf.getPacketTTL());
		nmcast.setTrafficClass((byte)advancedConf.getTrafficClass());
		nmcast.setFlusherInterval((int)advancedConf.getFlusherInterval());
		nmcast.setAckWindowSize((int)advancedConf.getAckWindowsize());
		nmcast.setUnAckedWindowSize((int)advancedConf.getUnackedWindowsize());
		nmcast.setPacketSize((int)advancedConf.getPacketSize());
		nmcast.setMaxOutstandingPackets((int)advancedConf.getReceiverOutstandingPacketSize());
		nmcast.setOutstandingPacketsQueueSize((int)advancedConf.getSenderOutstandingPacketSize());
		nmcast.setPeakRate((int)advancedConf.getPeakDetectionRate());
		
		return nmcast;
	}
	
	/**
	 * Adds every multicast configuration and shared memory interface from the file, then handles
	 * socket, HTTP, SSL and HTTPS interfaces, each matched to existing ones by port and adapter. A
	 * new interface is built, added, and then given its via list when that flag is set. An
	 * existing HTTP or HTTPS interface can receive the file's plugins and is then modified in
	 * place; an existing socket or SSL interface is left unchanged with a log.
	 */
	private void importInterfaces(RealmInterfaceSet iset, ImportExportParametersBuilder params) throws nSessionNotConnectedException, nSessionPausedException,
            nBaseAdminException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
	{
		boolean importPlugins = parameters.processPlugins();
		// Multicast configurations and shared memory interfaces are added without any check
		// against existing ones.
		nMulticastManager mcastman = node.getMulticastManager();
		List<RealmMulticastConfigurationEntry> mcastList = iset.getRealmMulticastConfiguration();
		for (RealmMulticastConfigurationEntry msc : mcastList)
		{
			nMulticastConfiguration mcast = createMulticastConfiguration(msc);
			mcastman.addMulticastConfiguration(mcast);
		}
		nInterfaceManager intman = node.getInterfaceManager();
		List<RealmSHMConfigurationEntry> shmList = iset.getRealmSHMConfiguration();
		for (RealmSHMConfigurationEntry shm : shmList)
		{
			intman.addInterface(createSHMInterface(shm));
		}

		// Socket interfaces come first among the port-checked kinds, so a later HTTP entry on the
		// same adapter and port is treated as existing.
		List<RealmNSPInterfaceEntry> nspList = iset.getRealmNSPInterface();
		for (RealmNSPInterfaceEntry nspie : nspList)
		{
			// The match uses port and adapter together; the same port on another adapter counts as
			// a new interface.
			nInterface existing = findInterfaceByPort(intman, nspie.getRealmInterface().getPort(), nspie.getRealmInterface().getAdapter());
			if (existing == null)
			{
				nSocketInterface nsi = createSocketInterface(nspie);
				intman.addInterface(nsi);
				// The via list is imported after the interface is added, against the same
				// interface object.
				if (params.processVia())
				{
					importViaList(nspie.getInterfacePermissionSet(), nsi);
				}
			}
			else
			{
				log("Interface with port " + existing.getPort() + " is not imported as an interface with a same host and port exists");
			}
		}

		List<RealmNHPInterfaceEntry> nhpList = iset.getRealmNHPInterface();
		for (RealmNHPInterfaceEntry nhpie : nhpList)
		{
			nInterface existing = findInterfaceByPort(intman, nhpie.getRealmInterface().getPort(), nhpie.getRealmInterface().getAdapter());
			if (existing == null)
			{
				nHTTPInterface nhttpi = createHTTPInterface(nhpie);
				// Plugins are attached before addInterface, so they are part of the interface when
				// it is added.
				if(importPlugins)
					createPlugin(nhttpi, nhpie);
				intman.addInterface(nhttpi);
				if (params.processVia())
				{
					importViaList(nhpie.getInterfacePermissionSet(), nhttpi);
				}
			}
			else
			{
				// For an existing HTTP interface only the plugins are updated; its other settings
				// are not taken from the file.
				if(importPlugins)
					createPlugin((nHTTPInterface) existing, nhpie);
				// modInterface sends the changed plugin list to the server for the existing
				// interface.
				intman.modInterface(existing);
				log("Interface with port " + existing.getPort() + " is not imported as an interface with a same host and port exists. Modifying the existing interface.");
			}
		}

		List<RealmNSPSInterfaceEntry> nspsList = iset.getRealmNSPSInterface();
		for (RealmNSPSInterfaceEntry nspsie : nspsList)
		{
			nInterface existing = findInterfaceByPort(intman, nspsie.getRealmInterface().getPort(), nspsie.getRealmInterface().getAdapter());
			if (existing == null)
			{
				nSSLInterface nssli = createSSLInterface(nspsie);
				intman.addInterface(nssli);
				if (params.processVia())
				{
					importViaList(nspsie.getInterfacePermissionSet(), nssli);
				}
			}
			else
			{
				log("Interface with port " + existing.getPort() + " is not imported as an interface with a same host and port exists");
			}
		}

		// HTTPS interfaces follow the same rules as HTTP, and creating one prompts for passwords
		// on standard input.
		List<RealmNHPSInterfaceEntry> nhpsList = iset.getRealmNHPSInterface();
		for (RealmNHPSInterfaceEntry nhpsie : nhpsList)
		{
			nInterface existing = findInterfaceByPort(intman, nhpsie.getRealmInterface().getPort(), nhpsie.getRealmInterface().getAdapter());
			if (existing == null)
			{
				nHTTPSInterface nhttpsi = createHTTPSInterface(nhpsie);
				if(importPlugins)
					createPlugin(nhttpsi, nhpsie);
				intman.addInterface(nhttpsi);
				if (params.processVia())
				{
					importViaList(nhpsie.getInterfacePermissionSet(), nhttpsi);
				}
			}
			else
			{
				if(importPlugins)
					createPlugin((nHTTPSInterface) existing, nhpsie);
				intman.modInterface(existing);
				log("Interface with port " + existing.getPort() + " is not imported as an interface with a same host and port exists. Modifying the existing interface.");
			}
		}
	}

	/**
	 * Returns the first interface whose port and adapter both match, or null when none does.
	 */
	private static nInterface findInterfaceByPort(nInterfaceManager manager, int port, String adapter)
	{
		Vector<nInterfaceStatus> interfaces = manager.getInterfaces();
		for (nInterfaceStatus stat : interfaces)
		{
			// The adapter of each existing interface is compared with equals, so a null adapter on
			// an existing interface throws NullPointerException.
			if (stat.getInterface().getPort() == port &&
				stat.getInterface().getAdapter().equals(adapter))
			{
				return stat.getInterface();
			}
		}

		return null;
	}

	/**
	 * Merges the file's via entries into the interface's via list. Without a permission set
	 * nothing happens; an existing via list is reused, and when there is none and the file lists
	 * no entries nothing is created. Duplicate and illegal entries are skipped silently.
	 */
	private void importViaList(InterfacePermissionSet set, nInterface nif) throws nBaseAdminException
	{
		if (set == null)
		{
			return;
		}
		// Reusing the current list means entries already on the interface are kept alongside the
		// new ones.
		nACL acl = nif.getViaList();
		List<InterfaceACLEntry> aclEntries = set.getInterfaceACLEntry();
		if (acl == null)
		{
			if (aclEntries.size() == 0)
			{
				return;
			}
			acl = nRealmNode.createACL();
		}
		// Each entry is added and observers are notified; failures skip only that entry.
		for (InterfaceACLEntry e : aclEntries)
		{
			try
			{
				nACLEntry entry = createInterfaceACLEntry(e);
				acl.add(entry);
				acl.notifyObservers(entry);
			}
			catch (nDuplicateACLEntryException dae)
			{
			}
			catch (nAdminIllegalArgumentException ex)
			{
			}
			nif.setViaList(acl);
		}
	}
	
	/**
	 * Builds a plain socket interface from the common interface settings.
	 */
	private nSocketInterface createSocketInterface(RealmNSPInterfaceEntry nspie) throws nAdminIllegalArgumentException
	{
		nSocketInterface nsi = new nSocketInterface(nspie.getRealmInterface().getAdapter(), nspie.getRealmInterface().getPort(), nspie.getRealmInterface().isAutostart());
		nsi.setAdvertise(nspie.getRealmInterface().isAdvertise());
	    nsi.setAuthTimeOut((int)nspie.getRealmInterface().getAuthtime());
	    nsi.setBacklog(nspie.getRealmInterface().getBacklog());
	    nsi.setThreadCount(nspie.getRealmInterface().getAcceptThreads());
	    // A select thread count of 0 means the file gives none, so the interface keeps its own
	    // value.
	    if (nspie.getRealmInterface().getSelectThreads() != 0) {
	    	nsi.setSelectThreadSize(nspie.getRealmInterface().getSelectThreads());
	    }
	    nsi.setAdvertise(nspie.getRealmInterface().isAdvertise());
	    nsi.setAutostart(nspie.getRealmInterface().isAutostart());
	    nsi.setRecvBufferSize((int)nspie.getRealmInterface().getReceivebuffersize());
	    nsi.setSendBufferSize((int)nspie.getRealmInterface().getSendbuffersize());
	    nsi.setInterRealmAllow(nspie.getRealmInterface().isAllowforinterrealm());
	    nsi.setAllowClientConnections(nspie.getRealmInterface().isAllowclientconnections());	    
	    nsi.setAdapterAlias(nspie.getRealmInterface().getAlias());
	    
	    // NIO use is taken directly from the file's flag.
	    nsi.setAllowNIO(nspie.getRealmInterface().isEnableNIO());
	    
	    log("Creating socket interface on " + nspie.getRealmInterface().getAdapter() + " port " + nspie.getRealmInterface().getPort());
		return nsi;
	}
	
	/**
	 * Builds an HTTP interface from the common settings plus the JavaScript section when present:
	 * web sockets, native comet, long-poll delays, CORS origins and credentials, GZIP and its
	 * minimum size. Custom headers are set only when the list is non-empty, and an error creating
	 * one propagates out of this method.
	 */
	private nHTTPInterface createHTTPInterface(RealmNHPInterfaceEntry nhpie) throws nAdminIllegalArgumentException, nIllegalArgumentException
	{
		nHTTPInterface nhttpi = new nHTTPInterface(nhpie.getRealmInterface().getAdapter(), nhpie.getRealmInterface().getPort(), nhpie.getRealmInterface().isAutostart());
		nhttpi.setAdvertise(nhpie.getRealmInterface().isAdvertise());
	    nhttpi.setAuthTimeOut((int)nhpie.getRealmInterface().getAuthtime());
	    nhttpi.setBacklog(nhpie.getRealmInterface().getBacklog());
	    nhttpi.setThreadCount(nhpie.getRealmInterface().getAcceptThreads());
	    if (nhpie.getRealmInterface().getSelectThreads() != 0) {
	    	nhttpi.setSelectThreadSize(nhpie.getRealmInterface().getSelectThreads());
	    }
	    nhttpi.setAdvertise(nhpie.getRealmInterface().isAdvertise());
	    nhttpi.setAutostart(nhpie.getRealmInterface().isAutostart());
	    nhttpi.setRecvBufferSize((int)nhpie.getRealmInterface().getReceivebuffersize());
	    nhttpi.setSendBufferSize((int)nhpie.getRealmInterface().getSendbuffersize());
	    nhttpi.setInterRealmAllow(nhpie.getRealmInterface().isAllowforinterrealm());
	    nhttpi.setAllowClientConnections(nhpie.getRealmInterface().isAllowclientconnections());
	    
	    nhttpi.setAllowNIO(nhpie.getRealmInterface().isEnableNIO());
	    
	    // Java Script Config
	    JavascriptConfigEntryType jse = nhpie.getJavascriptConfigEntry();
	    
	    if (jse != null)
	    {
	    	nhttpi.enabledWebSockets(jse.isEnableWebSockets());
	    	nhttpi.setNativeCometAllowed(jse.isEnableJavaScript());
	    	nhttpi.setAjaxLPActiveDelay(jse.getAjaxLPActiveDelay());
		    nhttpi.setAjaxLPIdleDelay(jse.getAjaxLPIdleDelay());
		    nhttpi.setAllowedOrigins(jse.getCORSAllowedOrigins());
		    nhttpi.setEnableGZIP(jse.isEnableGZipLP());
		    nhttpi.setAllowCrossOriginCredentials(jse.isCORSAllowCredentials());
			nhttpi.setMinimumBytesBeforeGZIP(jse.getMinimumBytesBeforeGZIP());

		    
		    //setting custom headers
		    List<CustomHeadersConfigEntryType> headers = jse.getCustomHeadersConfig();
		    
		    // A null or empty header list leaves the interface's custom headers untouched.
		    if(headers != null && headers.size() > 0)
		    {
		    	ArrayList<nCustomHeader> nCustomHeaders = new ArrayList<nCustomHeader>();
		    	
		    	for(CustomHeadersConfigEntryType customHeader : headers)
		    	{
		    		nCustomHeaders.add(new nCustomHeader(customHeader.getKey(), customHeader.getValue(), customHeader.getUserAgents()));
		    	}
		    	
		    	nhttpi.setCustomHeaders(nCustomHeaders);
		    }
	    }
	    
	    nhttpi.setAdapterAlias(nhpie.getRealmInterface().getAlias());
	    	    
	    log("Creating HTTP interface on " + nhpie.getRealmInterface().getAdapter() + " port " + nhpie.getRealmInterface().getPort());
		return nhttpi;
	}
	
	/**
	 * Builds an SSL socket interface from the common settings, the SSL section and the supported
	 * cipher list, then prompts for three passwords. CRL file and certificate alias are set only
	 * when non-blank; key and trust store paths only when non-blank after trimming, and they are
	 * read without null checks.
	 */
	private nSSLInterface createSSLInterface(RealmNSPSInterfaceEntry nspsie) throws nAdminIllegalArgumentException, nIllegalArgumentException
	{
		nSSLInterface nssli = new nSSLInterface(nspsie.getRealmInterface().getAdapter(), nspsie.getRealmInterface().getPort(), nspsie.getRealmInterface().isAutostart());
		nssli.setAdvertise(nspsie.getRealmInterface().isAdvertise());
	    nssli.setAuthTimeOut((int)nspsie.getRealmInterface().getAuthtime());
	    nssli.setBacklog(nspsie.getRealmInterface().getBacklog());
	    nssli.setThreadCount(nspsie.getRealmInterface().getAcceptThreads());
	    if (nspsie.getRealmInterface().getSelectThreads() != 0) {
	    	nssli.setSelectThreadSize(nspsie.getRealmInterface().getSelectThreads());
	    }
	    nssli.setAdvertise(nspsie.getRealmInterface().isAdvertise());
	    nssli.setAutostart(nspsie.getRealmInterface().isAutostart());
	    nssli.setRecvBufferSize((int)nspsie.getRealmInterface().getReceivebuffersize());
	    nssli.setSendBufferSize((int)nspsie.getRealmInterface().getSendbuffersize());
	    nssli.setInterRealmAllow(nspsie.getRealmInterface().isAllowforinterrealm());
	    nssli.setAllowClientConnections(nspsie.getRealmInterface().isAllowclientconnections());
	    nssli.setAdapterAlias(nspsie.getRealmInterface().getAlias());
	    
	    nssli.setAllowNIO(nspsie.getRealmInterface().isEnableNIO());
	    
	    // SSL Config stuff
	    if(nspsie.getRealmInterfaceSSLConfig().getCRLFile() != null && nspsie.getRealmInterfaceSSLConfig().getCRLFile().trim().length() >0)
	    {
	    	// A CRL file is set only when the path is non-blank after trimming.
	    	nssli.setCRLFile(nspsie.getRealmInterfaceSSLConfig().getCRLFile());
	    }
	    if(nspsie.getRealmInterfaceSSLConfig().getCertificateAlias() != null && nspsie.getRealmInterfaceSSLConfig().getCertificateAlias().trim().length() >0)
	    {
	    	nssli.setAlias(nspsie.getRealmInterfaceSSLConfig().getCertificateAlias());
	    }
	    // Client certificate validation is set from the file in every case.
	    nssli.setCertRequired(nspsie.getRealmInterfaceSSLConfig().isEnableClientValidation());
	    
	    // A blank key store path leaves the interface's current key store in place.
	    if(nspsie.getRealmInterfaceSSLConfig().getKeyStorePath().trim().length() > 0)
	    {
	    	nssli.setKeyStore(nspsie.getRealmInterfaceSSLConfig().getKeyStorePath());
	    }
	    if(nspsie.getRealmInterfaceSSLConfig().getTrustStorePath().trim().length() > 0)
	    {
	    	nssli.setTrustStore(nspsie.getRealmInterfaceSSLConfig().getTrustStorePath());
	    }
	    
	    //Setting ciphers
	    List<RealmInterfaceSupportedCipher> supportedCiphers = nspsie.getRealmInterfaceSupportedCipherSet().getRealmInterfaceSupportedCipher();
	    
	    // The cipher array keeps file order; an empty list gives an empty array.
	    String[] ciphersList = new String[supportedCiphers.size()];
	    
	    for(int i = 0; i < supportedCiphers.size(); i++ )
	    {
	    	ciphersList[i] = supportedCiphers.get(i).getName();
	    	log("\tSupporting : " + ciphersList[i]);
	    }
	    
	    // Each supported cipher name is logged as it is collected, before the array is handed to
	    // the interface.
	    nssli.setEnabledCiphers(ciphersList, false);
	    
	    //ask for passwords
	    System.out.print("Please enter the password for the keystore on interface " + nssli.getProtocol() + "://" + nssli.getAdapter() + ":" + nssli.getPort());
		// The prompt shows the key store, so a path not set above shows whatever the interface
		// already holds.
		System.out.print("Store " + nssli.getKeyStore() + " : ");
	    
	    System.out.flush();
	    // All prompts read through the one shared reader, so answers must arrive in order: key
	    // store, trust store, private key, per interface.
	    BufferedReader stdInReader = getStdInReader();
	    // At end of input readLine returns null, and that null becomes the password.
	    nssli.setKeyStorePassword(readLineFromStdIn(stdInReader));
	    
	    System.out.print("Please enter the password for the trust store on interface " + nssli.getProtocol() + "://" + nssli.getAdapter() + ":" + nssli.getPort());
	    System.out.print("Trust Store " + nssli.getTrustStore() + " : ");
	    
	    System.out.flush();
	    nssli.setTrustStorePassword(readLineFromStdIn(stdInReader));
	    
	    System.out.print("Please enter the password for the private key on interface " + nssli.getProtocol() + "://" + nssli.getAdapter() + ":" + nssli.getPort());
		System.out.print("Password : ");
		
		System.out.flush();
	    // The private key password is the third line read for this interface.
	    nssli.setPrivateKeyPassword(readLineFromStdIn(stdInReader));
	    
	    log("Creating SSL interface on " + nspsie.getRealmInterface().getAdapter() + " port " + nspsie.getRealmInterface().getPort());
		return nssli;
	}
	
	/**
	 * Builds an HTTPS interface in the same way as an SSL one, plus the JavaScript section of the
	 * HTTP builder, then prompts for the same three passwords in the same order. Here a failing
	 * custom header is logged and skipped instead of aborting the interface.
	 */
	private nHTTPSInterface createHTTPSInterface(RealmNHPSInterfaceEntry nhpsie) throws nAdminIllegalArgumentException, nIllegalArgumentException
	{
		nHTTPSInterface nhttpsi = new nHTTPSInterface(nhpsie.getRealmInterface().getAdapter(), nhpsie.getRealmInterface().getPort(), nhpsie.getRealmInterface().isAutostart());
		nhttpsi.setAdvertise(nhpsie.getRealmInterface().isAdvertise());
	    nhttpsi.setAuthTimeOut((int)nhpsie.getRealmInterface().getAuthtime());
	    nhttpsi.setBacklog(nhpsie.getRealmInterface().getBacklog());
	    nhttpsi.setThreadCount(nhpsie.getRealmInterface().getAcceptThreads());
	    if (nhpsie.getRealmInterface().getSelectThreads() != 0) {
	    	nhttpsi.setSelectThreadSize(nhpsie.getRealmInterface().getSelectThreads());
	    }
	    nhttpsi.setAdvertise(nhpsie.getRealmInterface().isAdvertise());
	    nhttpsi.setAutostart(nhpsie.getRealmInterface().isAutostart());
	    nhttpsi.setRecvBufferSize((int)nhpsie.getRealmInterface().getReceivebuffersize());
	    nhttpsi.setSendBufferSize((int)nhpsie.getRealmInterface().getSendbuffersize());
	    nhttpsi.setInterRealmAllow(nhpsie.getRealmInterface().isAllowforinterrealm());
	    nhttpsi.setAllowClientConnections(nhpsie.getRealmInterface().isAllowclientconnections());
	    nhttpsi.setAdapterAlias(nhpsie.getRealmInterface().getAlias());
	    
	    nhttpsi.setAllowNIO(nhpsie.getRealmInterface().isEnableNIO());
	    
	    // Java Script Config
	    JavascriptConfigEntryType jse = nhpsie.getJavascriptConfigEntry();
	    
	    if (jse != null)
	    {
	    	nhttpsi.enabledWebSockets(jse.isEnableWebSockets());
	    	nhttpsi.setNativeCometAllowed(jse.isEnableJavaScript());
	    	nhttpsi.setAjaxLPActiveDelay(jse.getAjaxLPActiveDelay());
		    nhttpsi.setAjaxLPIdleDelay(jse.getAjaxLPIdleDelay());
		    nhttpsi.setAllowedOrigins(jse.getCORSAllowedOrigins());
		    nhttpsi.setEnableGZIP(jse.isEnableGZipLP());
		    nhttpsi.setAllowCrossOriginCredentials(jse.isCORSAllowCredentials());
			nhttpsi.setMinimumBytesBeforeGZIP(jse.getMinimumBytesBeforeGZIP());
		    
		    
		    //setting custom headers
		    List<CustomHeadersConfigEntryType> headers = jse.getCustomHeadersConfig();
		    
		    if(headers != null && headers.size() > 0)
		    {
		    	ArrayList<nCustomHeader> nCustomHeaders = new ArrayList<nCustomHeader>();
		    	
		    	for(CustomHeadersConfigEntryType customHeader : headers)
		    	{
		    		// Each header is built separately so one bad header does not drop the others.
		    		try
		    		{
		    			nCustomHeaders.add(new nCustomHeader(customHeader.getKey(), customHeader.getValue(), customHeader.getUserAgents()));
		    		}
		    		catch(Exception e)
		    		{
		    			log("Could not create nCustomHeader object - " + e.getMessage());
		    		}
		    	}
		    	
		    	nhttpsi.setCustomHeaders(nCustomHeaders);
		    }
	    }
	    
	    
	    
	    // SSL Config stuff
	    if(nhpsie.getRealmInterfaceSSLConfig().getCRLFile() != null && nhpsie.getRealmInterfaceSSLConfig().getCRLFile().trim().length() >0)
	    {
	    	nhttpsi.setCRLFile(nhpsie.getRealmInterfaceSSLConfig().getCRLFile());
	    }
	    if(nhpsie.getRealmInterfaceSSLConfig().getCertificateAlias() != null && nhpsie.getRealmInterfaceSSLConfig().getCertificateAlias().trim().length() >0)
	    {
	    	nhttpsi.setAlias(nhpsie.getRealmInterfaceSSLConfig().getCertificateAlias());
	    }
	    nhttpsi.setCertRequired(nhpsie.getRealmInterfaceSSLConfig().isEnableClientValidation());
	    
	    if(nhpsie.getRealmInterfaceSSLConfig().getKeyStorePath().trim().length() > 0)
	    {
	    	nhttpsi.setKeyStore(nhpsie.getRealmInterfaceSSLConfig().getKeyStorePath());
	    }
	    if(nhpsie.getRealmInterfaceSSLConfig().getTrustStorePath().trim().length() > 0)
	    {
	    	nhttpsi.setTrustStore(nhpsie.getRealmInterfaceSSLConfig().getTrustStorePath());
	    }
	    
	    //Setting ciphers
	    List<RealmInterfaceSupportedCipher> supportedCiphers = nhpsie.getRealmInterfaceSupportedCipherSet().getRealmInterfaceSupportedCipher();
	    
	    String[] ciphersList = new String[supportedCiphers.size()];
	    
	    for(int i = 0; i < supportedCiphers.size(); i++ )
	    {
	    	ciphersList[i] = supportedCiphers.get(i).getName();
	    	log("\tSupporting : " + ciphersList[i]);
	    }
	    
	    nhttpsi.setEnabledCiphers(ciphersList, false);
	    
	    //ask for passwords
	    System.out.print("Please enter the password for the keystore on interface " + nhttpsi.getProtocol() + "://" + nhttpsi.getAdapter() + ":" + nhttpsi.getPort());
		System.out.print("Store " + nhttpsi.getKeyStore() + " : ");
	    
	    System.out.flush();
	    // Uses the same shared reader as SSL interfaces, so input answers one interface's prompts
	    // after another's.
	    BufferedReader stdInReader = getStdInReader();
	    
	    nhttpsi.setKeyStorePassword(readLineFromStdIn(stdInReader));
	    
	    System.out.print("Please enter the password for the trust store on interface " + nhttpsi.getProtocol() + "://" + nhttpsi.getAdapter() + ":" + nhttpsi.getPort());
	    System.out.print("Trust Store " + nhttpsi.getTrustStore() + " : ");
	    
	    System.out.flush();
	    
	    nhttpsi.setTrustStorePassword(readLineFromStdIn(stdInReader));
	    
	    log("Please enter the password for the private key on interface " + nhttpsi.getProtocol() + "://" + nhttpsi.getAdapter() + ":" + nhttpsi.getPort());
		System.out.print("Password : ");
		
		System.out.flush();
	    
	    nhttpsi.setPrivateKeyPassword(readLineFromStdIn(stdInReader));
	    
	    log("Creating HTTPS interface on " + nhpsie.getRealmInterface().getAdapter() + " port " + nhpsie.getRealmInterface().getPort());
		return nhttpsi;
	}
	
	/**
	 * Returns one line without its terminator, or null at end of input; an IOException becomes
	 * nIllegalArgumentException and ends the interface stage.
	 */
	private String readLineFromStdIn(BufferedReader reader) throws nIllegalArgumentException
	{
		try
		{
			return reader.readLine();
		}
		catch (IOException e)
		{
			throw new nIllegalArgumentException("Unable to read input!", e);
		}
	}

	/**
	 * Lazily created reader over standard input, shared by every password prompt. BufferedReader
	 * reads ahead, so a new reader per prompt could consume lines meant for later prompts when
	 * answers are piped in.
	 */
	private BufferedReader sharedStdInReader;

	/**
	 * Creates the reader on first use and returns the same one afterwards.
	 */
	private BufferedReader getStdInReader()
	{
		if (sharedStdInReader == null)
		{
			sharedStdInReader = new BufferedReader(new InputStreamReader(System.in));
		}
		return sharedStdInReader;
	}

	/**
	 * Applies the HTTP entry's plugin list to the interface.
	 */
	private void createPlugin(nHTTPInterface nhttpi, RealmNHPInterfaceEntry nhpie)
	{
		setPluginsConfiguration(nhttpi, nhpie.getRealmInterfacePlugin());
	}
	
	private void createPlugin(nHTTPSInterface nhttpsi, RealmNHPSInterfaceEntry nhpsie)
	{
		setPluginsConfiguration(nhttpsi, nhpsie.getRealmInterfacePlugin());
	}

	/**
	 * Plugin configuration type built by createPluginConfig, one instance per plugin entry; its
	 * add only forwards to the base class.
	 */
	private static class nPluginConfig extends nPluginConfiguration
	{
		@Override
		protected void add(nPluginConfigEntry pce)
		{
			super.add(pce);
		}

		nPluginConfig(String name, String mPoint)
		{
			super(name, mPoint);
		}
	}

	/**
	 * Plugin configuration entry holding name, description and value from one XML entry.
	 */
	private static class nPluginEntry extends nPluginConfigEntry
	{
		nPluginEntry(String name, String descr, String value)
		{
			super(name, descr, value);
		}
	}

	/**
	 * Builds one configuration per plugin entry and replaces the interface's plugin list with
	 * them. An empty list returns early, leaving existing plugins as they are. For each entry the
	 * first non-null plugin kind wins in this order: file, proxy pass-through, XML, REST, servlet,
	 * status, health monitor; an entry with none contributes nothing. HTTPS interfaces arrive here
	 * through the nHTTPInterface parameter.
	 */
	private void setPluginsConfiguration(nHTTPInterface nhttpi, List<RealmInterfacePluginEntry> nfp)
	{
		if (nfp.size() == 0)
		{
			return;
		}
		Vector<nPluginConfiguration> nPlugIn = new Vector<nPluginConfiguration>();
		// Entry order is kept, so the resulting plugin list follows the file.
		for (RealmInterfacePluginEntry rpie : nfp)
		{
			NirvanaFilePluginEntry nFileEntry = rpie.getNirvanaFilePlugin();
			NirvanaProxyPassThroughPluginEntry nProxyEntry = rpie.getNirvanaProxyPassThroughPlugin();
			NirvanaXMLPluginEntry xmlPlugin = rpie.getNirvanaXMLPlugin();
			NirvanaRESTPluginEntry restPlugin = rpie.getNirvanaRESTPlugin();
			NirvanaServletPluginEntry servletPlugin = rpie.getNirvanaServletPlugin();
			NirvanaStatusPluginEntry statusPlugin = rpie.getNirvanaStatusPlugin();
			NirvanaHealthMonitorPluginEntry healthMonitorPluginEntry = rpie.getNirvanaHealthMonitorPlugin();
			
			// Whichever kind matches, its configuration entries are converted by the same
			// createPluginConfig.
			if (nFileEntry != null)
			{
				nPlugIn.add(createPluginConfig(rpie, nFileEntry.getPluginConfigEntry()));
			}
			else if (nProxyEntry != null)
			{
				nPlugIn.add(createPluginConfig(rpie, nProxyEntry.getPluginConfigEntry()));
			}
			else if (xmlPlugin != null)
			{
				nPlugIn.add(createPluginConfig(rpie, xmlPlugin.getPluginConfigEntry()));
			}
			else if (restPlugin != null)
			{
				nPlugIn.add(createPluginConfig(rpie, restPlugin.getPluginConfigEntry()));
			}
			else if (servletPlugin != null)
			{
				nPlugIn.add(createPluginConfig(rpie, servletPlugin.getPluginConfigEntry()));
			}
			else if (statusPlugin != null)
			{
				nPlugIn.add(createPluginConfig(rpie, statusPlugin.getPluginConfigEntry()));
			}
			else if (healthMonitorPluginEntry != null)
			{
				nPlugIn.add(createPluginConfig(rpie, healthMonitorPluginEntry.getPluginConfigEntry()));
			}
		}
		// setPlugin receives the whole new list, so plugins not in the file are no longer part of
		// it.
		nhttpi.setPlugin(nPlugIn);
	}

	/**
	 * Copies the entry's name and mount point, then each name, description and value entry in file
	 * order.
	 */
	private nPluginConfig createPluginConfig(RealmInterfacePluginEntry rpie, List<PluginConfigEntryType> pluginConfig)
	{
		nPluginConfig pc = new nPluginConfig(rpie.getName(), rpie.getMountPoint());
		for (PluginConfigEntryType e : pluginConfig)
		{
			pc.add(new nPluginEntry(e.getName(), e.getDescription(), e.getValue()));
		}
		return pc;
	}
}
