/*
 * Builds an XML-bindable snapshot of a realm's configuration: starting from doExport, it creates a
 * NirvanaRealm object through a shared ObjectFactory and fills it section by section with cluster
 * layout, known realms and security groups, channels and queues with their ACLs, joins, durables,
 * store properties and protobuf descriptors, realm configuration groups, and network interfaces
 * with plugins and multicast settings. Which sections are written is decided by the inherited
 * export parameters. The inherited channel and queue filters drop stores whose absolute path does
 * not match. The realm tree is walked depth-first, but every channel and queue lands in flat
 * realm-level sets. doExport must run first because it creates the factory that every helper uses.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.utils.Base64;
import com.zalvavio.foundation.utils.fUtilities;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelIterator;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nChannelPublishKeys;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nEventAttributes;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nEventPropertiesIterator;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nNameDoesNotExistException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nStoreProperties;
import com.zalvavio.nirvana.client.nSubject;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.client.nUnknownRemoteRealmException;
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
import com.zalvavio.nirvana.nAdminAPI.xml.EventAttribSet;
import com.zalvavio.nirvana.nAdminAPI.xml.EventProp;
import com.zalvavio.nirvana.nAdminAPI.xml.EventPropSet;
import com.zalvavio.nirvana.nAdminAPI.xml.EventsSet;
import com.zalvavio.nirvana.nAdminAPI.xml.InterfaceACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.InterfaceGroupACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.InterfacePermissionSet;
import com.zalvavio.nirvana.nAdminAPI.xml.JavascriptConfigEntryType;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaFilePluginEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaHealthMonitorPluginEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaPasswordPluginEntry;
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
import com.zalvavio.nirvana.nAdminAPI.xml.RealmInterfaceEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmInterfacePluginEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmInterfaceSSLConfig;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmInterfaceSet;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmInterfaceSupportedCipher;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmInterfaceSupportedCipherSet;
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
import com.zalvavio.nirvana.nAdminAPI.xml.RealmSecurityGroupEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmSecurityGroupSet;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmSet;
import com.zalvavio.nirvana.nAdminAPI.xml.SecurityGroupReferenceEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.SecurityGroupSubjectEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.SiteMember;
import com.zalvavio.nirvana.nAdminAPI.xml.StorePropertiesEntry;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

final class nRealmXMLExport extends nRealmXML
{
	/**
	 * Factory for every XML binding object built here; it stays null until doExport assigns it, so
	 * each private helper depends on being reached from doExport.
	 */
	private ObjectFactory objFactory = null;
	
	/**
	 * Passes the realm node and the export parameters to nRealmXML; no export work happens until
	 * doExport is called.
	 */
	nRealmXMLExport(nRealmNode aNode, ImportExportParametersBuilder aParams)
	{
		super(aNode, aParams);
	}
	
	/**
	 * Does the export.
	 */
	NirvanaRealm doExport() throws DatatypeConfigurationException, nBaseClientException, nBaseAdminException
	{
		// Fills the realm root in a fixed order: header fields, then cluster, known realms,
		// channels and queues, configuration groups and interfaces; each section after the header
		// is gated by its own export parameter except the object walk, which applies per-kind
		// checks inside.
		NirvanaRealm r;

		// Created per export, so binding objects are never shared with an earlier run; every
		// helper below reads this field.
		objFactory = new ObjectFactory();
		
		r = objFactory.createNirvanaRealm();
		r.setName(node.getRealm().getName());
		// Create a Gregorian Calendar
		GregorianCalendar gc = new GregorianCalendar();
		// The export timestamp is the local current time, converted to an XMLGregorianCalendar;
		// DatatypeFactory.newInstance can throw DatatypeConfigurationException, which doExport
		// passes on.
		r.setExportDate(DatatypeFactory.newInstance().newXMLGregorianCalendar(gc));
		
		// required elements
		String version = "10.15.0.9.566";
		// Splitting on a literal dot (escaped because split takes a regex) turns the build string
		// into five tokens, so the version becomes 10.15 while the full string goes into the build
		// info; a string without dots would be written unchanged.
		String[] tokens = version.split("\\.");
		
		if(tokens.length>1)
		{
			r.setVersion(tokens[0] + "." + tokens[1]);
		} 
		else 
		{
			r.setVersion(version);
		}
		r.setBuildInfo("10.15.0.9.566");
				
		StringBuilder sb = new StringBuilder();
		// The comment names the server realm and appends a phrase for each active filter, channel
		// filter first, so with both filters set it carries both filter values in that order.
		sb.append("Realm configuration from ").append(node.getSession().getServerRealmName());
		if (channelfilter != null)
		{
			sb.append(" using channel filter ");
			sb.append(channelfilter.myFilterValue);
		}
		if (queuefilter != null)
		{
			sb.append(" using queue filter ");
			sb.append(queuefilter.myFilterValue);
		}
		r.setComment(sb.toString());

		if (parameters.processCluster())
			createCluster(r, node);
		if (parameters.processRealms())
			createRealms(r, node);
		
		// The object walk runs unconditionally because createObjects and the per-store methods
		// decide for themselves whether realm ACLs, channels and queues are wanted.
		createObjects(r, node);
		if (parameters.processRealmCfg())
			createConfiguration(r, node);
		if (parameters.processInterfaces())
			createInterfaces(r, node);

		return r;
	}

	/**
	 * Create all the objects in the realm
	 * 
	 * @param aParent
	 *            the parent node to use
	 */
	private void createObjects(NirvanaRealm aParent, nRealmNode aNode) throws nBaseAdminException, nBaseClientException
	{
		// Stays null when realm ACLs are not exported, so the realm root ends up with no
		// permission set.
		RealmPermissionSet real = null;
		
		if (parameters.processRealmAcl())
		{
			real = objFactory.createRealmPermissionSet();
			createRealmACL(real, aNode.getACLs());
		}

		// Only the realm's direct children are visited here; containers recurse through
		// createContainerACL, and nodes that are neither leaves nor containers are skipped.
		Enumeration ent = aNode.getNodes();
		while (ent.hasMoreElements())
		{
			nNode n = (nNode) ent.nextElement();
			if (n instanceof nLeafNode)
				createLeafACL(aParent, (nLeafNode) n);
			else if (n instanceof nContainer)
				createContainerACL(aParent, (nContainer) n);
		}
		
		// Set after the walk; the walk adds channel and queue sets to the same root independently
		// of this value.
		aParent.setRealmPermissionSet(real);

	}

	/**
	 * Exports the realms known to the given realm node
	 * 
	 * @param n the exported realm
	 * @param realm the realm node
	 */
	private void createRealms(NirvanaRealm n, nRealmNode realm)
	{
		// Repeats the processRealms check done by doExport, so the method writes nothing if called
		// while realm export is off.
		if (parameters.processRealms()) 
		{
			// A fresh RealmSet is handed to createRealm, which attaches it to the root only when
			// the realm list is non-empty.
			createRealm(n, objFactory.createRealmSet(), realm.getRealmList());
		}
	}

	/**
	 * Exports the cluster the realm belongs to, if any
	 * 
	 * @param n the exported realm
	 * @param aNode the realm node
	 */
	private void createCluster(NirvanaRealm n, nRealmNode aNode) throws nBaseClientException
	{
		// getCluster returns null for a realm outside any cluster; then no ClusterSet is attached
		// and only a log message records that the requested cluster export had nothing to write.
		nClusterNode cluser = aNode.getCluster();
		if (cluser != null)
		{
			ClusterSet cs = objFactory.createClusterSet();
			// The overload below appends exactly one ClusterEntry for this cluster to the set's
			// live list.
			createCluster(cs.getClusterEntry(), cluser);
			n.setClusterSet(cs);
		} 
		else
		{
			log("Cluster export selected, however this realm is not part of a cluster");
		}
	}

	/**
	 * Adds the cluster members and sites to the given list
	 * 
	 * @param clusID the list of cluster entries
	 * @param aNode the cluster node
	 */
	private void createCluster(List<ClusterEntry> clusID, nClusterNode aNode) throws nBaseClientException
	{
		Enumeration e;
		nRealmNode realmNode;
		Iterator nodes;
		ClusterMember cl;
		
		// One entry describes the whole cluster: its members first, then its sites.
		ClusterEntry ce = objFactory.createClusterEntry();
		
		List<ClusterMember> clusterMembers = ce.getClusterMember();
		
		e = aNode.getNodes();
		while (e.hasMoreElements())
		{
			// Each child of a cluster node is cast to nRealmNode; a child of another type would
			// raise ClassCastException out of the export.
			realmNode = (nRealmNode) e.nextElement();
			cl = objFactory.createClusterMember();
			cl.setName(realmNode.getName());
			try
			{
				// The member's address is the first connection detail of its session; any failure
				// here, including an absent detail, becomes an nBaseClientException naming the
				// realm, which ends the export.
				cl.setRname(realmNode.getSession().getAttributes().getConnectionDetail(0));
			}
			catch (Exception ex)
			{
				throw new nBaseClientException("No connection detail for " + realmNode.getName());
			}
			// Master eligibility for this member is asked of the cluster node.
			cl.setCanBeMaster(aNode.canBeMaster(realmNode));
			
			clusterMembers.add(cl);
		}
		ce.setName(aNode.getName());
		// The entry is added to the caller's list before sites are read, so a cluster without
		// sites still exports its members.
		clusID.add(ce);

		nodes = aNode.getSites();
		// A null site iterator ends the method with the site list left empty.
		if (nodes == null) 
		{
			return;
		}

		List<ClusterSite> allSites = ce.getClusterSite();

		while (nodes.hasNext())
		{
			nClusterSite root = (nClusterSite) nodes.next();

			ClusterSite s = objFactory.createClusterSite();
			s.setName(root.getName());
			s.setIsPrime(root.isPrime());
			allSites.add(s);

			// Site members are read as plain realm name strings, each copied into a SiteMember.
			Iterator it2 = root.getIterator();

			List<SiteMember> siteMembers = s.getSiteMember();
			while (it2.hasNext())
			{
				String nod = (String) it2.next();
				SiteMember cnod = objFactory.createSiteMember();
				cnod.setName(nod);
				siteMembers.add(cnod);
			}
		}
	}

	/**
	 * Exports the security groups and the given realms
	 * 
	 * @param n the exported realm
	 * @param set the realm set to fill
	 * @param realms the realm nodes
	 */
	private void createRealm(NirvanaRealm n, RealmSet set, Vector realms)
	{
		// security groups
		
		RealmSecurityGroupSet secSet = objFactory.createRealmSecurityGroupSet();
		List<RealmSecurityGroup> sec = secSet.getRealmSecurityGroup();
		
		// Security groups are read from this export's own realm node, not from the realms
		// parameter, so they are exported even when the realm list is empty.
		for (nSecurityGroup sc : this.node.getSecurityGroupManager().getGroups())
		{
			// The group named Everyone, compared case-insensitively, is left out of the export.
			if(!sc.getName().equalsIgnoreCase("Everyone"))
			{
				RealmSecurityGroup ssec = objFactory.createRealmSecurityGroup();
				RealmSecurityGroupEntry rsec = objFactory.createRealmSecurityGroupEntry();
				rsec.setGroupname(sc.getName());
				ssec.setRealmSecurityGroupEntry(rsec);
				List<SecurityGroupReferenceEntry> sRef = ssec.getSecurityGroupReferenceEntry();
				List<SecurityGroupSubjectEntry> sRSub = ssec.getSecurityGroupSubjectEntry();
				for (nSubject m  : sc.getMembers())
				{
					// A member that is itself a security group is written as a reference by group
					// name, so nested groups are not expanded; any other subject is written as a
					// user and host pair.
					if(m instanceof nSecurityGroup)
					{
						SecurityGroupReferenceEntry ref = objFactory.createSecurityGroupReferenceEntry();
						ref.setGroupname(m.getName());
						sRef.add(ref);
					}
					else
					{
						SecurityGroupSubjectEntry sub = objFactory.createSecurityGroupSubjectEntry();
						sub.setName(m.getUser());
						sub.setHost(m.getHost());
						sRSub.add(sub);
					}
				}
				sec.add(ssec);
			}
		}
		// The security group set is attached whether or not any groups passed the Everyone check;
		// only the realm list below can end the method early.
		n.setRealmSecurityGroupSet(secSet);
		
		// With no known realms the RealmSet is never attached to the root.
		if (realms.size() == 0)
			return;

		List<RealmEntry> aAll = set.getRealmEntry();
		
		for (int i = 0; i < realms.size(); i++)
		{
			RealmEntry ep = objFactory.createRealmEntry();
			nRealmNode e = (nRealmNode) realms.elementAt(i);

			ep.setName(e.getName());
			
			// Sets the root's version and build info to the same values doExport already wrote,
			// once per realm entry.
			String version = "10.15.0.9.566";
			String[] tokens = version.split("\\.");
			
			if(tokens.length>1)
			{
				n.setVersion(tokens[0] + "." + tokens[1]);
			} 
			else 
			{
				n.setVersion(tokens[0]);
			}
			n.setBuildInfo("10.15.0.9.566");
			
			// Each realm entry records the first connection string of the remote realm and its
			// mount point; the cast expects a String, and elementAt(0) throws
			// ArrayIndexOutOfBoundsException on an empty connections vector.
			ep.setRname((String) e.getRealm().getConnections().elementAt(0));
			ep.setMountpoint(e.getRealm().getMountPoint());
			aAll.add(ep);
		}
		n.setRealmSet(set);
	}

	/**
	 * Exports the realm configuration groups
	 * 
	 * @param n the exported realm
	 * @param node the realm node
	 */
	private void createConfiguration(NirvanaRealm n, nRealmNode node)
	{
		// Copies every configuration group and every name and value item in it, in the order the
		// realm node enumerates them; there is no per-group filter.
		RealmConfiguration rc = objFactory.createRealmConfiguration();
		
		List<ConfigGroup> c = rc.getConfigGroup();
		
		Enumeration groups = node.getConfigGroups();
		while (groups.hasMoreElements())
		{
			nConfigGroup grp = (nConfigGroup) groups.nextElement();

			ConfigGroup g = objFactory.createConfigGroup(); 
			g.setName(grp.getName());
			
			List<ConfigItem> start = g.getConfigItem();
			Enumeration ents = grp.getItems();
			while (ents.hasMoreElements())
			{
				nConfigEntry ent = (nConfigEntry) ents.nextElement();

				ConfigItem node2 = objFactory.createConfigItem();
				node2.setName(ent.getName());
				node2.setValue(ent.getValue());
				start.add(node2);
			}

			c.add(g);
		}
		
		// Attached even when the realm reports no groups, leaving an empty configuration element.
		n.setRealmConfiguration(rc);
	}

	/**
	 * Creates the entry for a multicast configuration
	 * 
	 * @param config the multicast configuration
	 * @return the created entry
	 */
	private RealmMulticastConfigurationEntry createMulticastConfiguration(nMulticastConfiguration config)
	{
		// The three sub-entries are read back first and only created when absent, so the method
		// works whether or not the factory pre-populates them.
		RealmMulticastConfigurationEntry RMCE = objFactory.createRealmMulticastConfigurationEntry();
		
		RealmMulticastBasicConfigurationEntry RMBCE = RMCE.getRealmMulticastBasicConfigurationEntry();
		if(RMBCE == null)
		{
			RMBCE = objFactory.createRealmMulticastBasicConfigurationEntry();
			RMCE.setRealmMulticastBasicConfigurationEntry(RMBCE);
		}
		
		RMBCE.setName(config.getName());
		RMBCE.setAdapterAddress(config.getAdapter());
		RMBCE.setMulticastAddress(config.getMulticastAddress());
		RMBCE.setAdapterBufferSize(config.getAdapterBufferSize());
		RMBCE.setClientestablishmenttimeout(config.getClientEstablishmentTimeout());
		RMBCE.setUseforClusters(config.isUseForCluster());
		RMBCE.setUseforStatusUpdates(config.isUseForStatusUpdates());
		RMBCE.setUseforChannels(config.isUseForChannels());
		RMBCE.setAllowLoopback(config.isAllowLoopback());
		
		RealmMulticastSecurityConfigurationEntry RMSCE = RMCE.getRealmMulticastSecurityConfigurationEntry();
		if(RMSCE == null)
		{
			RMSCE = objFactory.createRealmMulticastSecurityConfigurationEntry();
			RMCE.setRealmMulticastSecurityConfigurationEntry(RMSCE);
		}
		
		// The configured CRC code is mapped to its schema name: 1 to CRC, 2 to MD5, 3 to SHA, and
		// any other value, including 0 or a negative number, to NONE.
		switch (config.getCRCType())
		{
			case  1:   	RMSCE.setCRCtype("CRC"); break;
			case  2:    	RMSCE.setCRCtype("MD5"); break;
			case  3:      RMSCE.setCRCtype("SHA"); break;
			default:									RMSCE.setCRCtype("NONE"); break;
		}
		
		// Encryption level codes 1 to 3 map to the three AES key sizes; every other code is
		// written as NONE.
		switch (config.getEncryptionLevel())
		{
			case  1:   	RMSCE.setEncryptionlevel("AES-128"); break;
			case  2:    	RMSCE.setEncryptionlevel("AES-192"); break;
			case  3:      	RMSCE.setEncryptionlevel("AES-256"); break;
			default:									RMSCE.setEncryptionlevel("NONE"); break;
		}
		
		RMSCE.setRotateEncryptionKeyTime(config.getRotateEncryptionKeyTime());
		// The schema's rotate-wait element receives the configuration's rotation key count.
		RMSCE.setRotateEnryptionKeyWait(config.getRotateEncryptionKeyCount());
		RMSCE.setSessionIDSize(config.getUniqueSessionIDSize());
		
		RealmMulticastAdvancedConfigurationEntry RMACE = RMCE.getRealmMulticastAdvancedConfigurationEntry();
		if(RMACE == null)
		{
			RMACE = objFactory.createRealmMulticastAdvancedConfigurationEntry();
			RMCE.setRealmMulticastAdvancedConfigurationEntry(RMACE);
		}
		
		// Mode 1 is written as NACK-WINDOW and 2 as BROADCAST; any other code falls back to
		// ACK-WINDOW instead of failing.
		switch (config.getMode())
		{
			case  1:	RMACE.setACKmode("NACK-WINDOW"); break;
			case  2: 	RMACE.setACKmode("BROADCAST"); break;
			default:									RMACE.setACKmode("ACK-WINDOW"); break;
		}
		
		RMACE.setKeepAliveInterval(config.getKeepAliveInterval());
		RMACE.setPacketTTL(config.getTTL());
		RMACE.setTrafficClass(config.getTrafficClass());
		RMACE.setFlusherInterval(config.getFlusherInterval());
		RMACE.setAckWindowsize(config.getAckWindowSize());
		RMACE.setUnackedWindowsize(config.getUnAckedWindowSize());
		RMACE.setPacketSize(config.getPacketSize());
		// The receiver outstanding size takes the maximum outstanding packet count, and the sender
		// side takes the outstanding packet queue size.
		RMACE.setReceiverOutstandingPacketSize(config.getMaxOutstandingPackets());
		RMACE.setSenderOutstandingPacketSize(config.getOutstandingPacketsQueueSize());
		RMACE.setPeakDetectionRate(config.getPeakRate());
		
		return RMCE;
	}
	
	/**
	 * Exports the interfaces and multicast configurations of the realm
	 * 
	 * @param n the exported realm
	 * @param node the realm node
	 */
	private void createInterfaces(NirvanaRealm n, nRealmNode node)
	{
		// Interface status entries come from the interface manager and multicast configurations
		// from the multicast manager; both go into the one RealmInterfaceSet attached at the end.
		nInterfaceManager c = node.getInterfaceManager();
		
		RealmInterfaceSet eifs = objFactory.createRealmInterfaceSet();
		
		// These are the set's live lists, so adding to them fills the set directly; nothing is
		// copied back later.
		List<RealmNSPInterfaceEntry> aNspIf = eifs.getRealmNSPInterface();
		List<RealmNHPInterfaceEntry> aHttpIf = eifs.getRealmNHPInterface();
		List<RealmNSPSInterfaceEntry> aNspsIf = eifs.getRealmNSPSInterface();
		List<RealmNHPSInterfaceEntry> aHttpsIf = eifs.getRealmNHPSInterface();
		List<RealmSHMConfigurationEntry> aSHMs = eifs.getRealmSHMConfiguration();
		List<RealmMulticastConfigurationEntry> aRMCEs = eifs.getRealmMulticastConfiguration();

		Vector multicast = node.getMulticastManager().getMulticastConfigurations();
		// Multicast configurations are converted first and in vector order, independent of the
		// interface loop.
		for(int i=0; i<multicast.size(); i++)
			aRMCEs.add(createMulticastConfiguration((nMulticastConfiguration) multicast.elementAt(i)));
		
		Vector vect = c.getInterfaces();
		for (int i = 0; i < vect.size(); i++)
		{
			nInterfaceStatus es = (nInterfaceStatus) vect.elementAt(i);

			nInterface base = es.getInterface();
			
			// Shared-memory interfaces have their own element with only name, buffer size,
			// directory and timeout, so the continue skips the socket-style settings and
			// permissions built below.
			if (base instanceof nSharedMemoryInterface)
			{
				nSharedMemoryInterface conf = (nSharedMemoryInterface) base;
				RealmSHMConfigurationEntry aInterface = objFactory.createRealmSHMConfigurationEntry();
				
				aInterface.setName(conf.getName());
				aInterface.setBuffersize(conf.getBufferSize());
				aInterface.setDirectory(conf.getDirectoryPath());
				aInterface.setTimeout(conf.getTimeout());
				
				aSHMs.add(aInterface);
				continue;
			}

			// Common socket settings shared by the four socket-style element kinds; this object is
			// wrapped by whichever branch below matches, and is dropped if none does.
			RealmInterfaceEntry aInterface = objFactory.createRealmInterfaceEntry();

			aInterface.setAcceptThreads(base.getThreadCount());
			aInterface.setSelectThreads(base.getSelectThreadSize());
			aInterface.setAdapter(base.getAdapter());
			aInterface.setAuthtime(base.getAuthTimeOut());
			aInterface.setAdvertise(base.canAdvertise());
			aInterface.setAutostart(base.willAutostart());
			aInterface.setEnableNIO(base.isAllowNIO());
			aInterface.setName(base.getName());
			aInterface.setPort(base.getPort());
			aInterface.setBacklog(base.getBacklog());
			aInterface.setAllowforinterrealm(base.isInterRealmAllow());
			aInterface.setReceivebuffersize(base.getRecvBufferSize());
			aInterface.setSendbuffersize(base.getSendBufferSize());
			aInterface.setAlias(base.getAdapaterAlias());
			aInterface.setAllowclientconnections(base.isClientConnectionsAllowed());
			
			nACL via = null;
			InterfacePermissionSet vias = null;
			
			// Via permissions are built for every interface when requested, but each branch
			// attaches them only when the via list has at least one entry, so an empty list leaves
			// no permission element.
			if (parameters.processVia())
			{
				via = base.getViaList();
				vias = objFactory.createInterfacePermissionSet();
				createViaPermissions(vias, via);
			}
			
			// Only the first matching branch runs, so test order matters for subtypes;
			// getJavascriptConfigEntryType takes an nHTTPInterface and is passed an
			// nHTTPSInterface, so HTTPS must be tested before HTTP to keep HTTPS interfaces out of
			// the plain HTTP branch.
			if (base instanceof nSSLInterface)
			{
				RealmNSPSInterfaceEntry newsths = objFactory.createRealmNSPSInterfaceEntry();
				
				newsths.setRealmInterface(aInterface);
				
				if (via != null && via.size() > 0 && parameters.processVia())
				{
					newsths.setInterfacePermissionSet(vias);
				}
				
				RealmInterfaceSupportedCipherSet ciphers = objFactory.createRealmInterfaceSupportedCipherSet();
				String[] all = ((nSSLInterface) base).getEnabledCiphers();
				
				// With ciphers listed, one entry per cipher name is added in array order; with
				// null, the else branch adds a single entry with an empty name so the cipher set
				// still has one element.
				if (all != null)
				{
					List<RealmInterfaceSupportedCipher> rEntry = ciphers.getRealmInterfaceSupportedCipher();
					
					for (String s : all)
					{
						RealmInterfaceSupportedCipher e = objFactory.createRealmInterfaceSupportedCipher();
						e.setName(s);
						rEntry.add(e);
					}
				}
				else
				{
					List<RealmInterfaceSupportedCipher> rEntry = ciphers.getRealmInterfaceSupportedCipher();
					RealmInterfaceSupportedCipher e = objFactory.createRealmInterfaceSupportedCipher();
					e.setName("");
					rEntry.add(e);
				}
				newsths.setRealmInterfaceSupportedCipherSet(ciphers);
				
				RealmInterfaceSSLConfig configEntry = objFactory.createRealmInterfaceSSLConfig(); 
				nSSLInterface sslIf = (nSSLInterface) base;
				// Client validation mirrors whether the interface requires a client certificate;
				// alias, key store and trust store paths are copied as they are.
				configEntry.setEnableClientValidation(sslIf.getCertRequired());
				configEntry.setCertificateAlias(sslIf.getAlias());
				configEntry.setKeyStorePath(sslIf.getKeyStore());
				configEntry.setTrustStorePath(sslIf.getTrustStore());
				newsths.setRealmInterfaceSSLConfig(configEntry);
				
				// The CRL file is set only when the interface has one; the config entry is already
				// attached, so this later update still ends up in the export.
				if (sslIf.getCRLFile() != null)
				{
					configEntry.setCRLFile(sslIf.getCRLFile());
				}						
				
				aNspsIf.add(newsths);
			}
			else if (base instanceof nSocketInterface)
			{
				// Plain socket interfaces get only the common settings and, when non-empty, their
				// via permissions.
				RealmNSPInterfaceEntry newsth = objFactory.createRealmNSPInterfaceEntry();
				
				newsth.setRealmInterface(aInterface);
				if (via != null && via.size() > 0 && parameters.processVia())
				{
					newsth.setInterfacePermissionSet(vias);
				}
				
				aNspIf.add(newsth);

			}
			else if (base instanceof nHTTPSInterface)
			{
				RealmNHPSInterfaceEntry newsth = objFactory.createRealmNHPSInterfaceEntry();
				
				newsth.setRealmInterface(aInterface);
				if (via != null && via.size() > 0 && parameters.processVia())
				{
					newsth.setInterfacePermissionSet(vias);
				}

				nHTTPSInterface httpsIf = (nHTTPSInterface) base;
				// HTTPS interfaces carry the same JavaScript, WebSocket, CORS and custom header
				// settings as plain HTTP ones, built by the shared helper.
				newsth.setJavascriptConfigEntry(getJavascriptConfigEntryType(httpsIf));
				
				// Plugins are exported only when requested and present; a null or empty plugin
				// vector leaves the plugin list empty.
				if (parameters.processPlugins())
				{
					Vector o = httpsIf.getPlugin();
					if (o != null && o.size() > 0)
					{
						createPlugins(newsth.getRealmInterfacePlugin(), o);
					}
				}
				
				RealmInterfaceSupportedCipherSet ciphers = objFactory.createRealmInterfaceSupportedCipherSet();
				String[] all = httpsIf.getEnabledCiphers();

				if (all != null)
				{
					List<RealmInterfaceSupportedCipher> rEntry = ciphers.getRealmInterfaceSupportedCipher();
					for (String s : all)
					{
						RealmInterfaceSupportedCipher e = objFactory.createRealmInterfaceSupportedCipher();
						e.setName(s);
						rEntry.add(e);
					}
				}
				else
				{
					List<RealmInterfaceSupportedCipher> rEntry = ciphers.getRealmInterfaceSupportedCipher();
					RealmInterfaceSupportedCipher e = objFactory.createRealmInterfaceSupportedCipher();
					e.setName("");
					rEntry.add(e);
				}
				newsth.setRealmInterfaceSupportedCipherSet(ciphers);
				
				RealmInterfaceSSLConfig configEntry = objFactory.createRealmInterfaceSSLConfig(); 
				configEntry.setEnableClientValidation(httpsIf.getCertRequired());
				configEntry.setCertificateAlias(httpsIf.getAlias());
				configEntry.setKeyStorePath(httpsIf.getKeyStore());
				configEntry.setTrustStorePath(httpsIf.getTrustStore());
				
				if (httpsIf.getCRLFile() != null)
				{
					configEntry.setCRLFile(httpsIf.getCRLFile());
				}
				newsth.setRealmInterfaceSSLConfig(configEntry);

				aHttpsIf.add(newsth);
			}
			else if (base instanceof nHTTPInterface)
			{
				// Plain HTTP interfaces get JavaScript settings and plugins but no cipher or SSL
				// settings.
				RealmNHPInterfaceEntry newsth = objFactory.createRealmNHPInterfaceEntry();
				
				newsth.setRealmInterface(aInterface);
				if (via != null && via.size() > 0 && parameters.processVia())
				{
					newsth.setInterfacePermissionSet(vias);
				}

				nHTTPInterface httpIf = (nHTTPInterface) base;
				newsth.setJavascriptConfigEntry(getJavascriptConfigEntryType(httpIf));
				if (parameters.processPlugins())
				{
					Vector o = httpIf.getPlugin();
					if (o != null && o.size() > 0)
					{
						createPlugins(newsth.getRealmInterfacePlugin(), o);
					}
				}

				aHttpIf.add(newsth);
			}
		}
		
		n.setRealmInterfaces(eifs);
	}
	
	/**
	 * Copies an HTTP interface's browser-facing settings into one JavascriptConfigEntryType; it
	 * serves both HTTP and HTTPS interfaces.
	 */
	private JavascriptConfigEntryType getJavascriptConfigEntryType(nHTTPInterface httpIf)
	{
		JavascriptConfigEntryType conf = objFactory.createJavascriptConfigEntryType();
		conf.setEnableWebSockets(httpIf.isWebSocketEnabled());
		conf.setEnableJavaScript(httpIf.isNativeCometAllowed());
		conf.setAjaxLPActiveDelay(httpIf.getAjaxLPActiveDelay());
		conf.setAjaxLPIdleDelay(httpIf.getAjaxLPIdleDelay());
		conf.setCORSAllowCredentials(httpIf.isAllowCrossOriginCredentials());
		conf.setEnableGZipLP(httpIf.isEnableGZIP());
		conf.setCORSAllowedOrigins(httpIf.getAllowedOrigins());
		conf.setMinimumBytesBeforeGZIP(httpIf.getMinimumBytesBeforeGZIP());
		
		List<CustomHeadersConfigEntryType> list = conf.getCustomHeadersConfig();
		// Custom headers are optional: null or empty leaves the list empty; otherwise each header
		// becomes one key, value and user agents entry, in order.
		ArrayList<nCustomHeader> customHeaders = httpIf.getCustomHeaders();
		
		if(customHeaders != null && customHeaders.size() > 0)
		{
			for(nCustomHeader header : customHeaders)
			{
				CustomHeadersConfigEntryType temp = objFactory.createCustomHeadersConfigEntryType();
				temp.setKey(header.getKey());
				temp.setValue(header.getValue());
				temp.setUserAgents(header.getUserAgents());
				list.add(temp);
			}
		}
		
		return conf;
	}

	/**
	 * Creates the plugin configurations for this interface
	 * 
	 * @param aEntryList the list of plugin entries to fill
	 * @param aPlugins the vector of plugins
	 */
	private void createPlugins(List<RealmInterfacePluginEntry> aEntryList, Vector aPlugins)
	{
		// Each plugin is matched by name, ignoring case, against the known plugin names; a match
		// gets its typed entry filled with the plugin's settings.
		for (int i = 0; i < aPlugins.size(); i++)
		{
			nPluginConfiguration pc = (nPluginConfiguration) aPlugins.elementAt(i);

			String name = pc.getName();

			RealmInterfacePluginEntry rip = objFactory.createRealmInterfacePluginEntry();
			
			if (name.equalsIgnoreCase("File Plugin"))
			{
				NirvanaFilePluginEntry np = objFactory.createNirvanaFilePluginEntry();
				createFilePlugin(np, pc);
				rip.setNirvanaFilePlugin(np);
			} 
			else if (name.equalsIgnoreCase("Nirvana XML Plugin"))
			{
				NirvanaXMLPluginEntry np = objFactory.createNirvanaXMLPluginEntry();
				createXMLPlugin(np, pc);
				rip.setNirvanaXMLPlugin(np);
			} 
			else if (name.equalsIgnoreCase("Proxy Pass through Plugin"))
			{
				NirvanaProxyPassThroughPluginEntry np = objFactory.createNirvanaProxyPassThroughPluginEntry();
				createProxyPlugin(np, pc);
				rip.setNirvanaProxyPassThroughPlugin(np);
			} 
			else if (name.equalsIgnoreCase("Nirvana REST plugin"))
			{
				NirvanaRESTPluginEntry np = objFactory.createNirvanaRESTPluginEntry();
				createRESTPlugin(np, pc);
				rip.setNirvanaRESTPlugin(np);
			} 
			else if (name.equalsIgnoreCase("Realm Status Plugin"))
			{
				NirvanaStatusPluginEntry np = objFactory.createNirvanaStatusPluginEntry();
				createStatusPlugin(np, pc);
				rip.setNirvanaStatusPlugin(np);
			}
			else if (name.equalsIgnoreCase("ServletPlugin"))
			{
				NirvanaServletPluginEntry np = objFactory.createNirvanaServletPluginEntry();
				createServletlugin(np, pc);
				rip.setNirvanaServletPlugin(np);
			}
			else if (name.equalsIgnoreCase("Change Password Plugin"))
			{
				NirvanaPasswordPluginEntry np = objFactory.createNirvanaPasswordPluginEntry();
				createPasswordPlugin(np, pc);
				rip.setNirvanaPasswordPlugin(np);
			}
			else if (name.equalsIgnoreCase("Health Monitor Plugin"))
			{
				NirvanaHealthMonitorPluginEntry np = objFactory.createNirvanaHealthMonitorPluginEntry();
				createHealthMonitorPlugin(np, pc);
				rip.setNirvanaHealthMonitorPlugin(np);
			}
						
			// Mount point and name are set for every plugin, so an unrecognised name still yields
			// an entry, just without a typed body.
			rip.setMountPoint(pc.getMountPoint());
			rip.setName(pc.getName());
			
			aEntryList.add(rip);
		}
	}
	
	/**
	 * Creates the via permissions
	 * 
	 * @param viaPerm the via permission
	 * @param via the via list of the interface
	 */
	private void createViaPermissions(InterfacePermissionSet viaPerm, nACL via)
	{
		// Splits the via list into group entries and individual name and host entries; each
		// element is cast to nInterfaceViaEntry.
		List<InterfaceACLEntry> aIaes = viaPerm.getInterfaceACLEntry();
		List<InterfaceGroupACLEntry> aIges = viaPerm.getInterfaceGroupACLEntry();
		
		Enumeration e = via.getEntries();
		while (e.hasMoreElements())
		{
			nInterfaceViaEntry ent = (nInterfaceViaEntry) e.nextElement();
			if (ent.isGroup())
			{
				aIges.add(createInterfaceGroupACLEntry(ent));
			} 
			else
			{
				aIaes.add(createInterfaceACLEntry(ent));
			}
		}

	}

	/**
	 * Creates the ACL for the container
	 * 
	 * @param parentNode the parent node to use
	 * @param aCont the container
	 */
	private void createContainerACL(NirvanaRealm parentNode, nContainer aCont) throws nBaseClientException, nBaseAdminException 
	{
		// Recurses into nested containers depth-first; the realm root is passed down unchanged, so
		// stores from any depth land in the same realm-level channel and queue sets.
		Enumeration e = aCont.getNodes();
		while (e.hasMoreElements())
		{
			nNode n = (nNode) e.nextElement();
			if (n instanceof nLeafNode)
				createLeafACL(parentNode, (nLeafNode) n);
			else if (n instanceof nContainer)
				createContainerACL(parentNode, (nContainer) n);
		}

	}

	/**
	 * Creates the ACL for a leaf node
	 * 
	 * @param parentNode
	 *            the parent node to use
	 * @param n
	 *            the leaf node
	 */
	private void createLeafACL(NirvanaRealm parentNode, nLeafNode n) throws nBaseClientException, nBaseAdminException 
	{
		// Any leaf that does not report itself as a channel is exported as a queue.
		if (n.isChannel())
			createChannelACL(parentNode, n);
		else
			createQueueACL(parentNode, n);
	}

	/**
	 * Create ProtobufDescriptor entries from store.
	 * 
	 * @param n
	 *            the node
	 * @return list of the ProtobufDescriptor entries or empty list if not
	 *         required
	 * @throws nBaseClientException 
	 */
	private List<ProtobufDescriptorEntry> createStoreProtobufDescriptorEntries(nLeafNode n) throws nBaseClientException {

		// Returns an empty list when neither the store kind nor its protobuf descriptors are being
		// exported; callers treat an empty list as nothing to attach.
		if (n.isChannel()) {
			if (!parameters.processChannels() && !parameters.processChannelProtobufs()) {
				return new ArrayList<>();
			}
		} else {
			if (!parameters.processQueues() && !parameters.processQueueProtobufs()) {
				return new ArrayList<>();
			}
		}

		return fillProtobufDescriptorEntries(n);
	}

	/**
	 * Creates ChannelAttributesEntry for a channel
	 * 
	 * @param n the channel
	 * @return null if channel entry should not be processed,
	 *         ChannelAttributesEntry with the channel name otherwise or
	 *         ChannelAttributesEntry with the channel attributes
	 * @throws nBaseClientException
	 */
	private ChannelAttributesEntry createChannelAttributes(nLeafNode n) throws nBaseClientException
	{
		// Three outcomes: null when channels, channel ACLs and channel protobufs are all off; a
		// name-only entry when channels are off but ACLs or protobufs are on, so the entry still
		// names the channel; a full attribute entry when channels are on.
		if (!parameters.processChannels() && !parameters.processChannelAcls() && !parameters.processChannelProtobufs()) {
			return null;
		}

		ChannelAttributesEntry ccae = null;

		// && binds tighter than ||, so this reads as channels off and either ACLs or protobufs on.
		if (!parameters.processChannels() && parameters.processChannelAcls()
				|| (!parameters.processChannels() && parameters.processChannelProtobufs())) {
			ccae = objFactory.createChannelAttributesEntry();
			ccae.setName(n.getAttributes().getName());

		} else if (parameters.processChannels()) {
			ccae = createChannelAttributesEntry(n);
		}

		return ccae;
	}
	
	/**
	 * Creates ChannelAttributesEntry for a queue
	 * 
	 * @param n the queue
	 * @return null if queue entry should not be processed, ChannelAttributesEntry
	 *         with the queue name otherwise or ChannelAttributesEntry with the
	 *         queue attributes
	 * @throws nBaseClientException
	 */
	private ChannelAttributesEntry createQueueAttributes(nLeafNode n) throws nBaseClientException
	{
		// Mirrors createChannelAttributes with the queue flags: null when queues, queue ACLs and
		// queue protobufs are all off, a name-only entry when only ACLs or protobufs are wanted,
		// and full attributes when queues are exported.
		if (!parameters.processQueues() && !parameters.processQueueAcls() && !parameters.processQueueProtobufs()) {
			return null;
		}

		ChannelAttributesEntry ccae = null;

		if (!parameters.processQueues() && parameters.processQueueAcls()
				|| (!parameters.processQueues() && parameters.processQueueProtobufs())) {
			ccae = objFactory.createChannelAttributesEntry();
			ccae.setName(n.getAttributes().getName());
			
		} else if (parameters.processQueues()) {
			ccae = createChannelAttributesEntry(n);
		}

		return ccae;
	}

	/**
	 * Fill ProtobufDescriptor entries from Channel.
	 * 
	 * @param n
	 *            the channel
	 * 
	 * @return the list ProtobufDescriptor entries, empty if the store has none
	 * @throws nIllegalArgumentException
	 */
	private List<ProtobufDescriptorEntry> fillProtobufDescriptorEntries(nLeafNode n)
			throws nIllegalArgumentException {

		nChannelAttributes attr = n.getAttributes();

		List<ProtobufDescriptorEntry> entries = new ArrayList<>();

		// A store without descriptor sets yields an empty list.
		if (attr.getProtobufDescriptorSets() != null) {

			int dataSize = attr.getProtobufDescriptorSets().length;

			// arrange names with null values in case of absence of names
			// or not matching number of sets and names
			String[] names = new String[dataSize];

			// Names are used only when there is exactly one per set; with no names array or a
			// count mismatch, every slot stays null and all descriptors get generated names.
			if (attr.getProtobufDescriptorNames() != null) {
				int namesLength = attr.getProtobufDescriptorNames().length;
				if (namesLength == dataSize) {
					System.arraycopy(attr.getProtobufDescriptorNames(), 0, names, 0, namesLength);
				} else {
					Arrays.fill(names, null);
				}
			}

			// The index is 1-based for naming and shifted by one for the arrays: with two sets and
			// no names the entries are descriptor_1 and descriptor_2, holding sets 0 and 1
			// Base64-encoded.
			for (int index = 1; index <= dataSize; index++) {

				ProtobufDescriptorEntry pde = objFactory.createProtobufDescriptorEntry();

				String descriptorName = names[index - 1];

				if (descriptorName == null) {
					pde.setDescriptorName("descriptor_" + index);
				} else {
					// A supplied name is passed with the same 1-based index to
					// fUtilities.formFileNameFormat, whose result is the written descriptor name.
					pde.setDescriptorName(fUtilities.formFileNameFormat(descriptorName, index));
				}

				pde.setData(Base64.encode(attr.getProtobufDescriptorSets()[index - 1]));
				entries.add(pde);
			}
			return entries;
		} else {
			return new ArrayList<>();
		}
	}
	
	/**
	 * Creates ChannelAttributesEntry for a given channel or queue depending on the
	 * selected export parameters
	 * 
	 * @param n the channel/queue
	 * @return the created ChannelAttributesEntry
	 * @throws nBaseClientException
	 */
	private ChannelAttributesEntry createChannelAttributesEntry(nLeafNode n) throws nBaseClientException {

		ChannelAttributesEntry ccae = objFactory.createChannelAttributesEntry();

		nChannelAttributes natt = n.getAttributes();

		// The dead event store is written by name only, and only when one is found.
		nLeafNode deadStore = n.findDeadEventStore();
		if (deadStore != null) {
			ccae.setDeadEventStore(deadStore.getName());
		}

		ccae.setName(natt.getName());
		ccae.setTTL(natt.getTTL());
		ccae.setCapacity(natt.getMaxEvents());
		long lastEventID = n.getLastEID();
		// A negative last event ID is clamped so the exported EID is never negative: -1 becomes 0,
		// while 57 stays 57.
		if (lastEventID < 0) {
			lastEventID = 0;
		}

		ccae.setEID(lastEventID);
		ccae.setJmsEngine(natt.isJMSEngine());
		ccae.setMergeEngine(natt.isMergeEngine());
		setChannelType(ccae, natt);
		return ccae;
	}

	/**
	 * Sets the channel type.
	 * 
	 * @param tmpChan the channelAttributesEntry
	 * @param natt the channel attributes
	 */
	private void setChannelType(ChannelAttributesEntry tmpChan, nChannelAttributes natt) {

		// Maps the attribute type constant to its schema name; any type other than the three
		// listed is exported as RELIABLE_TYPE.
		switch (natt.getType()) {
		case nChannelAttributes.RELIABLE_TYPE:
			tmpChan.setType("RELIABLE_TYPE");
			break;

		case nChannelAttributes.PERSISTENT_TYPE:
			tmpChan.setType("PERSISTENT_TYPE");
			break;

		case nChannelAttributes.MIXED_TYPE:
			tmpChan.setType("MIXED_TYPE");
			break;

		default:
			tmpChan.setType("RELIABLE_TYPE");
			break;
		}
	}

	/**
	 * Exports the stored events
	 * 
	 * 
	 * @param n
	 *            the node to use
	 * @throws nBaseClientException 
	 */
	private EventsSet createJndiEventsSet(nLeafNode n) throws nBaseClientException {

		// Only the store named /naming/defaultContext has its events exported; every other store,
		// and every store when JNDI export is off, returns null.
		if (!parameters.processJndi()) {
			return null;
		}

		nChannelAttributes natt = n.getAttributes();
		if (natt!=null && natt.getName().equals("/naming/defaultContext")) {

			// The event count read before iterating sets how many events the loop consumes; the
			// iterator starts at event ID 0.
			nChannel chan = n.getRealm().getSession().findChannel(natt);
			long count = chan.getEventCount();
			EventsSet events = objFactory.createEventsSet();
			List<Event> evs = events.getEvent();
			nChannelIterator iter = chan.createIterator(0);
			while (count > 0) {
				nConsumeEvent e;
				try {

					// Each wait lasts up to 5000 ms; a timeout ends the loop with the events read
					// so far, a null event leaves count unchanged so the loop asks again, and any
					// other exception is logged and also ends the loop.
					e = iter.getNext(5000);
					if (e != null) {
						exportEventToXML(e, evs);
						count--;
					}

				} catch (nRequestTimedOutException e1) {
					break;
				} catch (Exception e2) {
					log("Following Exception occured while trying to consume events : " + e2.getMessage());
					break;
				}

			}
			// Every exception inside the loop is caught and ends it, so the iterator is closed
			// once the loop has started.
			iter.close();

			// The returned set can hold fewer events than counted when a timeout or error cut the
			// loop short.
			return events;

		}
		return null;
	}

	/**
	 * Adds a given event to the list of exported events
	 * 
	 * @param e
	 *            the event to write
	 * @param evs
	 *            the list of exported events
	 * @throws Exception
	 */
	private void exportEventToXML(nConsumeEvent e, List<Event> evs) throws Exception {

		Event ev = objFactory.createEvent();
		ev.setTag(e.getEventTag());
		// The long event ID is wrapped in a BigInteger because the binding's id setter takes one;
		// the tag and raw data bytes are copied unchanged.
		ev.setId(BigInteger.valueOf(e.getEventID()));
		ev.setEventData(e.getEventData());

		try {
			if (e.hasAttributes()) {
				nEventAttributes attr = e.getAttributes();
				Enumeration list = attr.getAttributeNamesEnumeration();
				EventAttribSet eats = objFactory.createEventAttribSet();
				List<EventAttrib> eas = eats.getEventAttrib();

				while (list.hasMoreElements()) {
					String s = list.nextElement().toString();
					// Attributes with a null value are skipped; others are written as their
					// toString text plus the simple class name, so a Long 42 becomes value 42 with
					// type Long.
					Object val = attr.getAttribute(s);

					if (val != null) {
						EventAttrib ea = objFactory.createEventAttrib();
						ea.setName(s);
						ea.setValue(val.toString());
						ea.setType(val.getClass().getSimpleName());
						eas.add(ea);
					}
				}
				ev.setEventAttribSet(eats);
			}
		} catch (Exception e1) {
			// Failures are logged and rethrown, so one bad event reaches createJndiEventsSet's
			// catch, which logs again and stops consuming.
			log("\nEx while exporting event's attributes: " + e1.toString());
			throw e1;
		}

		try {
			nEventProperties props = e.getProperties();
			if (props != null) {
				EventPropSet eps = objFactory.createEventPropSet();
				List<EventProp> props_list = eps.getEventProp();

				nEventPropertiesIterator eub = props.getKeyIterator();
				while (eub.hasNext()) {
					String s = eub.next().toString();
					// Properties follow the same rule as attributes: null values skipped, text and
					// simple class name recorded.
					Object val = props.get(s);

					if (val != null) {
						EventProp ep = objFactory.createEventProp();
						ep.setName(s);
						ep.setValue(val.toString());
						ep.setType(val.getClass().getSimpleName());
						props_list.add(ep);
					}
				}
				ev.setEventPropSet(eps);
			}
		} catch (Exception e1) {
			log("\nEx while exporting event's props: " + e1.toString());
			throw e1;
		}

		// The event is added only after both the attribute and property sections succeed, so a
		// failed event is never partly added.
		evs.add(ev);

	}
	
	/**
	 * Creates StorePropertiesEntry
	 * @param n node
	 * @param option Option to export store properties
	 * @return StorePropertiesEntry
	 */
	private StorePropertiesEntry createStoreProperties(nLeafNode n, boolean option) {
		StorePropertiesEntry spi = null;

		// When option is false nothing is read and null is returned, which leaves the store
		// properties element out of the entry.
		if (option) {
			nStoreProperties props = n.getAttributes().getProperties();
			spi = objFactory.createStorePropertiesEntry();
			spi.setCacheOnReload(props.getCacheOnReload());
			spi.setClientMergeEngineClassname(props.getClientMergeEngineClassname());
			spi.setEnableCaching(props.getEnableCaching());
			spi.setSyncMaxBatchSize(props.getSyncMaxBatchSize());
			spi.setHonorCapacityWhenFull(props.getHonorCapacityWhenFull());
			spi.setPerformAutomaticMaintenance(props.getPerformAutomaticMaintenance());
			spi.setSyncBatchTime(props.getSyncBatchTime());
			spi.setSyncOnEachWrite(props.canSyncOnEachWrite());
			spi.setPriority(props.getPriority());
			spi.setEnableMulticast(props.enableMulticast());
			spi.setMultiFileEventsPerSpindle(props.getMultiFileEventsPerSpindle());
			spi.setStampDictionary(props.getStampDictionary());
		}
		return spi;
	}
	
	/**
	 * Creates ChannelKeySet for a channel
	 * 
	 * @param n the channel
	 * @return ChannelKeySet
	 */
	private ChannelKeySet createChannelKeySet(nLeafNode n) {
		// Null when channels are not exported; otherwise the set is empty when the channel has no
		// publish keys, and createChannelACL only calls this when keys exist.
		if (!parameters.processChannels()) {
			return null;
		}
		ChannelKeySet cks = objFactory.createChannelKeySet();

		nChannelPublishKeys[] keySet = n.getAttributes().getPublishKeys();
		List<ChannelKeyEntry> keys = cks.getChannelKeyEntry();

		if (keySet != null && keySet.length > 0) {
			for (nChannelPublishKeys key : keySet) {
				ChannelKeyEntry cke = objFactory.createChannelKeyEntry();
				cke.setKeyName(key.getName());
				cke.setKeyDepth(key.getDepth());
				keys.add(cke);
			}

		}

		return cks;
	}
	
	/**
	 * Creates ChannelJoinSet for a channel
	 * 
	 * @param n the channel
	 * @return ChannelJoinSet
	 */
	private ChannelJoinSet createChannelJoinSet(nLeafNode n) throws nBaseClientException {

		// The early return needs both flags off, but joins are read only when processJoins is on,
		// so with channels on and joins off the set stays empty and null is returned.
		if (!parameters.processChannels() && !parameters.processJoins()) {
			return null;
		}

		ChannelJoinSet cjs = objFactory.createChannelJoinSet();

		boolean clus = n.getRealm().getCluster() != null;

		int addedJoins = 0;

		if (parameters.processJoins()) {
			try {
				// Waits up to 5000 ms for join information; any exception is ignored and the
				// method goes on with whatever joins the node currently has.
				n.getRealm().waitForJoinInformation(5000);
			} catch (Exception e) {
				
			}

			Enumeration outbound = n.getOutboundJoins();

			if (outbound != null) {
				while (outbound.hasMoreElements()) {
					nJoinDetails listEntry = (nJoinDetails) outbound.nextElement();

					// Outside a cluster the source and target are absolute node paths; inside a
					// cluster the store names are used instead.
					String outchanName = n.getAbsolutePath();
					String toChan = listEntry.getRemoteNode().getAbsolutePath();
					if (clus) {
						outchanName = n.getAttributes().getName();
						toChan = listEntry.getRemoteNode().getAttributes().getName();
					}

					// A target in another realm gets @ and that realm's name appended: a join to
					// /b on realm R2 is written as /b@R2, while a join within the same realm stays
					// /b.
					if (!n.getRealm().getName().equals(listEntry.getRemoteNode().getRealm().getName())) {
						toChan = toChan.concat("@" + listEntry.getRemoteNode().getRealm().getName());
					}

					ChannelJoinEntry cje = objFactory.createChannelJoinEntry();
					cje.setTo(toChan);
					cje.setFilter(listEntry.getSelector());
					cje.setHopcount(listEntry.getHopCount());
					cje.setAllowPurge(listEntry.allowPurgeRequests());
					cje.setFrom(outchanName);
					cje.setArchival(listEntry.isArchival());
					cjs.getChannelJoinEntry().add(cje);

					++addedJoins;
				}
			}
		}

		// Null rather than an empty set when no join was added, so the caller attaches nothing.
		if (addedJoins > 0) {
			return cjs;
		}
		return null;
	}
	
	/**
	 * Creates DurableSet for a channel
	 * 
	 * @param n the channel
	 * @return DurableSet
	 */
	private DurableSet createDurableSet(nLeafNode n) throws nSessionPausedException, nRequestTimedOutException,
			nUnknownRemoteRealmException, nIllegalArgumentException, nSessionNotConnectedException,
			nIllegalChannelMode, nUnexpectedResponseException, nChannelNotFoundException, nSecurityException,
			nNameDoesNotExistException {

		// Same gate as joins: the set can be built with channels on, but durables are read only
		// when processDurables is on.
		if (!parameters.processChannels() && !parameters.processDurables()) {
			return null;
		}

		DurableSet durSet = objFactory.createDurableSet();
		List<DurableEntry> dets = durSet.getDurableEntry();

		int addedDurables = 0;

		if (parameters.processDurables()) {

			try {
				// Waits up to 15000 ms for durable information and ignores any failure, then reads
				// durables through the channel the session finds for the store attributes.
				n.getRealm().waitForDurableInformation(15000);
			} catch (Exception e) {

			}

			nChannelAttributes attr = n.getAttributes();
			nChannel chan = n.getRealm().getSession().findChannel(attr);
			// Each durable's name, event ID, outstanding event count, shared and serial flags and
			// selector are copied; a null array adds nothing.
			nDurable[] all = chan.getDurableManager().getAll();
			if (all != null) {
				for (nDurable durabl : all) {
					DurableEntry de = objFactory.createDurableEntry();
					de.setName(durabl.getName());
					de.setEID(durabl.getEID());
					de.setOutstandingEvents(durabl.getOutstandingEvents());
					de.setShared(durabl.isShared());
					de.setSerial(durabl.isSerial());
					de.setSelector(durabl.getSelector());
					dets.add(de);
					++addedDurables;
				}
			}
		}
		// As with joins, null is returned instead of an empty set.
		if (addedDurables > 0) {
			return durSet;
		} else {
			return null;
		}
	}

	
	/**
	 * Creates the ACL for a queue
	 * 
	 * @param realm the realm
	 * @param n the queue
	 */
	private void createQueueACL(NirvanaRealm realm, nLeafNode n) throws nBaseClientException, nBaseAdminException
	{
		// A queue is skipped when queues, queue ACLs and queue protobufs are all off, or when a
		// queue filter is set and the absolute path does not match; only the filter case is
		// logged.
		if (!parameters.processQueues() && !parameters.processQueueAcls() && !parameters.processQueueProtobufs()) {
			return;
		}

		if (queuefilter != null && !queuefilter.matches(n.getAbsolutePath())) {
			log("Queue " + n.getAbsolutePath() + " ignored as it does not match filter");
			return;
		}
		
		QueueSet qs;
		// The realm's QueueSet is created on the first exported queue and reused afterwards, so a
		// realm with no exported queues has no queue set at all.
		if (realm.getQueueSet() == null) {
			qs = objFactory.createQueueSet();
			realm.setQueueSet(qs);
		} else {
			qs = realm.getQueueSet();

		}

		QueueEntry qe = objFactory.createQueueEntry();
		qe.setChannelAttributesEntry(createQueueAttributes(n));
		// Store properties are read only when queues themselves are exported; with only ACLs or
		// protobufs requested this is null.
		qe.setStorePropertiesEntry(createStoreProperties(n, parameters.processQueues()));

		if (parameters.processQueueAcls()) {

			QueuePermissionSet perms = objFactory.createQueuePermissionSet();
			List<QueueACLEntry> qaes = perms.getQueueACLEntry();
			List<QueueGroupACLEntry> qages = perms.getQueueGroupACLEntry();
			Enumeration ents = n.getACLs().getEntries();
			while (ents.hasMoreElements()) {
				// Each entry is cast to nChannelACLEntry; groups are written by group name,
				// individuals by name and host, with peek from read, pop from pop and push from
				// write rights.
				nChannelACLEntry ent = (nChannelACLEntry) ents.nextElement();
				if (ent.isGroup()) {
					QueueGroupACLEntry qagae = objFactory.createQueueGroupACLEntry();

					qagae.setGroupname(ent.getName());
					qagae.setListACLEntries(ent.canList());
					qagae.setModifyACLEntries(ent.canModify());
					qagae.setFullControl(ent.hasFullPrivileges());
					qagae.setPeek(ent.canRead());
					qagae.setPop(ent.canPop());
					qagae.setPush(ent.canWrite());
					qagae.setPurge(ent.canPurge());

					qages.add(qagae);
				} else {
					QueueACLEntry qaes1 = objFactory.createQueueACLEntry();
					qaes1.setHost(ent.getHost());
					qaes1.setName(ent.getName());
					qaes1.setListACLEntries(ent.canList());
					qaes1.setModifyACLEntries(ent.canModify());
					qaes1.setFullControl(ent.hasFullPrivileges());
					qaes1.setPeek(ent.canRead());
					qaes1.setPop(ent.canPop());
					qaes1.setPush(ent.canWrite());
					qaes1.setPurge(ent.canPurge());

					qaes.add(qaes1);
				}
			}
			qe.setQueuePermissionSet(perms);
		}

		if (parameters.processQueueProtobufs()) {

			List<ProtobufDescriptorEntry> protEntries = createStoreProtobufDescriptorEntries(n);

			// Descriptors are attached only when at least one exists.
			if (protEntries.size() != 0) {
				qe.setProtobufDescriptorsEntries(protEntries);
			}
		}

		// Every queue that passes the checks above gets an entry, even when it holds only its
		// name.
		qs.getQueueEntry().add(qe);
	}

	/**
	 * Creates the ACL for a channel
	 * 
	 * @param realm the realm
	 * @param n the channel
	 */
	private void createChannelACL(NirvanaRealm realm, nLeafNode n) throws nBaseClientException, nBaseAdminException
	{
		// JNDI is a further reason to visit a channel, since the naming store's events are
		// exported through it even when channels are not.
		if (!parameters.processChannels() && !parameters.processChannelAcls() && !parameters.processJndi()
				&& !parameters.processChannelProtobufs()) {
			return;
		}

		if (channelfilter != null && !channelfilter.matches(n.getAbsolutePath())) {
			log("Channel " + n.getAbsolutePath() + " ignored as it does not match filter");
			return;
		}

		ChannelSet cs;
		if (realm.getChannelSet() == null) {
			cs = objFactory.createChannelSet();
			realm.setChannelSet(cs);
		} else {
			cs = realm.getChannelSet();

		}

		ChannelEntry ce = objFactory.createChannelEntry();

		// processChannels is saved here and restored in finally, because a channel with exported
		// JNDI events is switched to full channel processing while its attributes, store
		// properties and keys are built.
		boolean old = parameters.processChannels();

		try {
			if (parameters.processJndi()) {

				EventsSet es = createJndiEventsSet(n);

				if (es != null) {
					ce.setEventsSet(es);
					// With channel processing on, createChannelAttributes returns full attributes
					// and createStoreProperties reads the properties, so the exported events come
					// with the store's full settings.
					parameters.setChannelsProcessing(true);
				}

			}

			ce.setChannelAttributesEntry(createChannelAttributes(n));

			ce.setStorePropertiesEntry(createStoreProperties(n, parameters.processChannels()));

			// Publish keys are read only when the channel has some; createChannelKeySet still
			// returns null if channel processing is off.
			if (n.getAttributes().getPublishKeys() != null && n.getAttributes().getPublishKeys().length > 0) {
				ce.setChannelKeySet(createChannelKeySet(n));
			}

		} finally {
			// The finally block restores the flag even if building the attributes throws, so later
			// channels see the caller's original setting.
			parameters.setChannelsProcessing(old);
		}

		// Joins and durables run after the flag is restored, so JNDI events do not switch them on.
		if (parameters.processJoins()) {
			ChannelJoinSet cjs = createChannelJoinSet(n);
			if (cjs != null) {
				ce.setChannelJoinSet(cjs);
			}

		}

		if (parameters.processDurables()) {
			DurableSet ds = createDurableSet(n);
			if (ds != null) {
				ce.setDurableSet(ds);
			}
		}

		if (parameters.processChannelProtobufs()) {

			List<ProtobufDescriptorEntry> protEntries = createStoreProtobufDescriptorEntries(n);

			if (protEntries.size() != 0) {
				ce.setProtobufDescriptorsEntries(protEntries);
			}
		}

		if (parameters.processChannelAcls()) {

			ChannelPermissionSet perms = objFactory.createChannelPermissionSet();
			List<ChannelACLEntry> aaes = perms.getChannelACLEntry();
			List<ChannelGroupACLEntry> aces = perms.getChannelGroupACLEntry();
			Enumeration ents = n.getACLs().getEntries();
			while (ents.hasMoreElements()) {
				nChannelACLEntry ent = (nChannelACLEntry) ents.nextElement();
				if (ent.isGroup()) {

					ChannelGroupACLEntry cgae = objFactory.createChannelGroupACLEntry();
					cgae.setGroupname(ent.getName());
					cgae.setListACLEntries(ent.canList());
					cgae.setModifyACLEntries(ent.canModify());
					cgae.setFullControl(ent.hasFullPrivileges());
					// Channel rights map publish to write, subscribe to read and purge events to
					// purge, plus get-last-EID and named subscription rights that queue entries do
					// not carry.
					cgae.setGetLastEID(ent.canGetLastEID());
					cgae.setPublish(ent.canWrite());
					cgae.setSubscribe(ent.canRead());
					cgae.setPurgeEvents(ent.canPurge());
					cgae.setUseNamedSubcription(ent.canUseNamedSubscription());

					aces.add(cgae);
				} else {
					ChannelACLEntry chaen = objFactory.createChannelACLEntry();
					chaen.setHost(ent.getHost());
					chaen.setName(ent.getName());
					chaen.setListACLEntries(ent.canList());
					chaen.setModifyACLEntries(ent.canModify());
					chaen.setFullControl(ent.hasFullPrivileges());
					chaen.setGetLastEID(ent.canGetLastEID());
					chaen.setPublish(ent.canWrite());
					chaen.setSubscribe(ent.canRead());
					chaen.setPurgeEvents(ent.canPurge());
					chaen.setUseNamedSubcription(ent.canUseNamedSubscription());

					aaes.add(chaen);
				}
			}
			ce.setChannelPermissionSet(perms);
		}
		
		// An entry is added only when at least one checked part was set, so channels that produced
		// nothing are not listed; the ChannelSet itself is still attached to the realm.
		if (!isEmpty(ce)) {
			cs.getChannelEntry().add(ce);
		}
	}

	/**
	 * Checks if parameters in the channelEntry are missing
	 * 
	 * @param ce ChannelEntry to check
	 * @return true if there are no parameters, false otherwise
	 */
	protected static boolean isEmpty(ChannelEntry ce) {
		// Checks seven parts and returns true only when every one of them is null.
		return ce.getChannelAttributesEntry() == null && ce.getChannelJoinSet() == null
				&& ce.getChannelKeySet() == null && ce.getChannelPermissionSet() == null && ce.getDurableSet() == null
				&& ce.getEventsSet() == null && ce.getStorePropertiesEntry() == null;
	}
	
	/**
	 * Writes the ACL entries for a list of realm permissions
	 * 
	 * @param realmPermSet General realm permission node
	 * @param aRealmPerms the List of entries
	 */
	private void createRealmACLList(RealmPermissionSet realmPermSet, Enumeration aRealmPerms) {

		List<RealmACLEntry> aRAEs = realmPermSet.getRealmACLEntry();
		List<RealmGroupACLEntry> aRGAs = realmPermSet.getRealmGroupACLEntry();

		// Each realm ACL entry is cast to nRealmACLEntry and routed by isGroup: group entries
		// carry a group name, individual entries a name and host.
		while (aRealmPerms.hasMoreElements()) {
			nRealmACLEntry ent = (nRealmACLEntry) aRealmPerms.nextElement();
			if (ent.isGroup()) {
				aRGAs.add(createRealmGroupACLEntry(ent));
			} else {
				aRAEs.add(createRealmACLEntry(ent));
			}
		}
	}
	
	/**
	 * Creates the ACL entries of the realm
	 * 
	 * @param permissionSet Node for realm permissions
	 * @param realmACL the realm ACL
	 */
	private void createRealmACL(RealmPermissionSet permissionSet, nACL realmACL) {
		// Feeds the realm ACL's entries to createRealmACLList, which fills both lists of the
		// permission set.
		createRealmACLList(permissionSet, realmACL.getEntries());
	}
	
	/**
	 * Creates the ACL represented by the nRealmACLEntry
	 * 
	 * @param ent the ACL entry to use
	 * @return the created node
	 */
	private RealmACLEntry createRealmACLEntry(nRealmACLEntry ent) {
		RealmACLEntry en = objFactory.createRealmACLEntry();
		en.setName(ent.getName());
		en.setHost(ent.getHost());
		// Each realm right is copied one to one; the group variant below sets the same rights
		// without a host.
		en.setConnectToRealm(ent.canAccessTheRealm());
		en.setChangeRealmConfig(ent.canConfigureRealm());
		en.setAddremoveChannels(ent.canManageChannels());
		en.setAddremoveJoins(ent.canManageJoins());
		en.setOverrideConnectionCount(ent.canOverrideConnectionCount());
		en.setAddremoveRealms(ent.canManageRealm());
		en.setFullControl(ent.hasFullPrivileges());
		en.setListACLEntries(ent.canList());
		en.setModifyACLEntries(ent.canModify());
		en.setUseAdminAPI(ent.canUseAdminAPI());

		return en;
	}

	/**
	 * Creates the ACL represented by the nRealmACLEntry for a group
	 * 
	 * @param ent the entry object
	 * @return the created node
	 */
	private RealmGroupACLEntry createRealmGroupACLEntry(nRealmACLEntry ent) {

		RealmGroupACLEntry re = objFactory.createRealmGroupACLEntry();
		re.setGroupname(ent.getName());
		re.setConnectToRealm(ent.canAccessTheRealm());
		re.setChangeRealmConfig(ent.canConfigureRealm());
		re.setAddremoveChannels(ent.canManageChannels());
		re.setAddremoveJoins(ent.canManageJoins());
		re.setOverrideConnectionCount(ent.canOverrideConnectionCount());
		re.setAddremoveRealms(ent.canManageRealm());
		re.setFullControl(ent.hasFullPrivileges());
		re.setListACLEntries(ent.canList());
		re.setModifyACLEntries(ent.canModify());
		re.setUseAdminAPI(ent.canUseAdminAPI());
		return re;
	}

	/**
	 * Creates the ACL represented by the nInterfaceViaEntry for a specific realm interface
	 * 
	 * @param ent the ACL entry to use
	 * @return the created node
	 */
	private InterfaceACLEntry createInterfaceACLEntry(nInterfaceViaEntry ent) {

		// Interface via entries carry no rights, only the subject: name and host here, a group
		// name for groups.
		InterfaceACLEntry en = objFactory.createInterfaceACLEntry();
		en.setName(ent.getName());
		en.setHost(ent.getHost());

		return en;
	}

	/**
	 * Creates the ACL represented by the nInterfaceViaEntry for a group
	 * 
	 * @param ent the entry object
	 * @return the created node
	 */
	private InterfaceGroupACLEntry createInterfaceGroupACLEntry(nInterfaceViaEntry ent) {

		InterfaceGroupACLEntry gen = objFactory.createInterfaceGroupACLEntry();
		gen.setGroupname(ent.getName());
		
		return gen;
	}
	
	/**
	 * Writes a password plugin to the XML file
	 * 
	 * @param n the parent
	 * @param aPConfig the password plugin
	 */
	private void createPasswordPlugin(NirvanaPasswordPluginEntry n, nPluginConfiguration aPConfig)
	{
		// Copies each configuration entry's name, value and description in order; an empty
		// configuration leaves the list empty.
		List<PluginConfigEntryType> aPlugins = n.getPluginConfigEntry();
		for(int i=0; i<aPConfig.size(); i++)
		{
			nPluginConfigEntry newEnt = aPConfig.elementAt(i);
			PluginConfigEntryType ppt = objFactory.createPluginConfigEntryType();
			ppt.setName(newEnt.getName());
			ppt.setValue(newEnt.getValue());
			ppt.setDescription(newEnt.getDescription());
			aPlugins.add(ppt);
		}
	}

	/**
	 * Writes a servlet plugin to the XML file
	 * 
	 * @param n the parent
	 * @param aPConfig the servlet plugin
	 */
	private void createServletlugin(NirvanaServletPluginEntry n, nPluginConfiguration aPConfig)
	{
        // Servlet plugin settings are copied the same way, one PluginConfigEntryType per
        // configuration entry.
        List<PluginConfigEntryType> aPlugins = n.getPluginConfigEntry();
		for(int i=0; i<aPConfig.size(); i++)
		{
	        nPluginConfigEntry newEnt = aPConfig.elementAt(i);
	        PluginConfigEntryType ppt = objFactory.createPluginConfigEntryType();
	        ppt.setName(newEnt.getName());
	        ppt.setValue(newEnt.getValue());
	        ppt.setDescription(newEnt.getDescription());
	        aPlugins.add(ppt);
		}
	}
	
	/**
	 * Writes a status plugin to the XML file
	 * 
	 * @param n the parent
	 * @param aPConfig the status plugin
	 */
    private void createStatusPlugin(NirvanaStatusPluginEntry n, nPluginConfiguration aPConfig)
    {
        // Status plugin settings are copied entry by entry with name, value and description.
        List<PluginConfigEntryType> aPlugins = n.getPluginConfigEntry();
        for(int i=0; i<aPConfig.size(); i++)
        {
	        nPluginConfigEntry newEnt = aPConfig.elementAt(i);
	        PluginConfigEntryType ppt = objFactory.createPluginConfigEntryType();
	        ppt.setName(newEnt.getName());
	        ppt.setValue(newEnt.getValue());
	        ppt.setDescription(newEnt.getDescription());
	        aPlugins.add(ppt);
        }
    }
    
	/**
	 * Writes a file plugin to the XML file
	 * 
	 * @param n the parent
	 * @param aPConfig the file plugin
	 */
	private void createFilePlugin(NirvanaFilePluginEntry n, nPluginConfiguration aPConfig)
	{
		// File plugin settings keep the configuration's entry order in the exported list.
		List<PluginConfigEntryType> aPlugins = n.getPluginConfigEntry();
		for(int i=0; i<aPConfig.size(); i++)
		{
			nPluginConfigEntry newEnt = aPConfig.elementAt(i);
			PluginConfigEntryType ppt = objFactory.createPluginConfigEntryType();
			ppt.setName(newEnt.getName());
			ppt.setValue(newEnt.getValue());
			ppt.setDescription(newEnt.getDescription());
			aPlugins.add(ppt);		
		}
	}

	/**
	 * Writes a XML plugin to the XML file
	 * 
	 * @param n the parent
	 * @param aPConfig the XML plugin
	 */
	private void createXMLPlugin(NirvanaXMLPluginEntry n, nPluginConfiguration aPConfig)
	{
		// XML plugin entries are copied with the same three fields.
		List<PluginConfigEntryType> aPlugins = n.getPluginConfigEntry();
		for(int i=0; i<aPConfig.size(); i++)
		{
			nPluginConfigEntry newEnt = aPConfig.elementAt(i);
			PluginConfigEntryType ppt = objFactory.createPluginConfigEntryType();
			ppt.setName(newEnt.getName());
			ppt.setValue(newEnt.getValue());
			ppt.setDescription(newEnt.getDescription());
			aPlugins.add(ppt);		
		}

	}

	/**
	 * Writes a proxy pass through plugin to the XML file
	 * 
	 * @param n the parent
	 * @param aPConfig the proxy pass through plugin
	 */
	private void createProxyPlugin(NirvanaProxyPassThroughPluginEntry n, nPluginConfiguration aPConfig)
	{
		// Proxy pass through plugin entries are copied with the same three fields, in order.
		List<PluginConfigEntryType> aPlugins = n.getPluginConfigEntry();
		for(int i=0; i<aPConfig.size(); i++)
		{
			nPluginConfigEntry newEnt = aPConfig.elementAt(i);
			PluginConfigEntryType ppt = objFactory.createPluginConfigEntryType();
			ppt.setName(newEnt.getName());
			ppt.setValue(newEnt.getValue());
			ppt.setDescription(newEnt.getDescription());
			aPlugins.add(ppt);
		}
	}
	
	/**
	 * Writes a REST plugin to the XML file
	 * 
	 * @param n the parent
	 * @param aPConfig the REST plugin
	 */
     private void createRESTPlugin(NirvanaRESTPluginEntry n, nPluginConfiguration aPConfig)
     {
		// REST plugin settings are copied one PluginConfigEntryType per entry.
		List<PluginConfigEntryType> aPlugins = n.getPluginConfigEntry();
		for(int i=0; i<aPConfig.size(); i++)
		{
	        nPluginConfigEntry newEnt = aPConfig.elementAt(i);
	        PluginConfigEntryType ppt = objFactory.createPluginConfigEntryType();
	        ppt.setName(newEnt.getName());
	        ppt.setValue(newEnt.getValue());
	        ppt.setDescription(newEnt.getDescription());
	        aPlugins.add(ppt);
		}        
    }
     
 	/**
	 * Writes a Health Monitor plugin to the XML file
	 * 
	 * @param n the parent
	 * @param aPConfig the health monitor plugin
	 */
 	private void createHealthMonitorPlugin(NirvanaHealthMonitorPluginEntry n, nPluginConfiguration aPConfig)
	{
		// Health monitor plugin settings are copied the same way, one entry per configuration item
		// in order.
		List<PluginConfigEntryType> aPlugins = n.getPluginConfigEntry();		
		for(int i=0; i<aPConfig.size(); i++)
		{
        	nPluginConfigEntry newEnt = aPConfig.elementAt(i);
        	PluginConfigEntryType ppt = objFactory.createPluginConfigEntryType();
        	ppt.setName(newEnt.getName());
        	ppt.setValue(newEnt.getValue());
        	ppt.setDescription(newEnt.getDescription());
        	aPlugins.add(ppt);
		}        
    }     
}
