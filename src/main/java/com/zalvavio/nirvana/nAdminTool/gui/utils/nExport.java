/*
 * Turns the live state of a realm, read through an nRealmNode and its session, into one JAXB
 * object tree rooted at NirvanaRealm, then marshals that tree to a UTF-8 file. The constructor
 * fills the root's header and then calls the section builders in a fixed order: clusters, realms
 * with security groups, the channel, queue and data-group tree with the realm ACL, configuration,
 * interfaces and schedulers. Every builder creates its elements through the one objFactory field
 * and attaches its result to the root, so objFactory must be assigned before any builder runs.
 * Channels and queues are found by walking the node tree depth-first, and each leaf appends its
 * entry to a channel or queue set that is created on the root when the first such leaf is met.
 */
package com.zalvavio.nirvana.nAdminTool.gui.utils;

import com.zalvavio.foundation.utils.Base64;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelIterator;
import com.zalvavio.nirvana.client.nChannelPublishKeys;
import com.zalvavio.nirvana.client.nConflationAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nDataGroup;
import com.zalvavio.nirvana.client.nDataGroupDeletedException;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nEventAttributes;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nEventPropertiesIterator;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nStoreProperties;
import com.zalvavio.nirvana.client.nSubject;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.nAdminAPI.nACL;
import com.zalvavio.nirvana.nAdminAPI.nChannelACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nClusterSite;
import com.zalvavio.nirvana.nAdminAPI.nConfigEntry;
import com.zalvavio.nirvana.nAdminAPI.nConfigGroup;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nCustomHeader;
import com.zalvavio.nirvana.nAdminAPI.nHTTPInterface;
import com.zalvavio.nirvana.nAdminAPI.nHTTPSInterface;
import com.zalvavio.nirvana.nAdminAPI.nInterface;
import com.zalvavio.nirvana.nAdminAPI.nInterfaceManager;
import com.zalvavio.nirvana.nAdminAPI.nInterfaceStatus;
import com.zalvavio.nirvana.nAdminAPI.nInterfaceViaEntry;
import com.zalvavio.nirvana.nAdminAPI.nJoinDetails;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nMulticastConfiguration;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nPluginConfigEntry;
import com.zalvavio.nirvana.nAdminAPI.nPluginConfiguration;
import com.zalvavio.nirvana.nAdminAPI.nRealmACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nSSLInterface;
import com.zalvavio.nirvana.nAdminAPI.nScheduler;
import com.zalvavio.nirvana.nAdminAPI.nSchedulerManager;
import com.zalvavio.nirvana.nAdminAPI.nSecurityGroup;
import com.zalvavio.nirvana.nAdminAPI.nSharedMemoryInterface;
import com.zalvavio.nirvana.nAdminAPI.nSocketInterface;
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
import com.zalvavio.nirvana.nAdminAPI.xml.ConflationAttributesEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.CustomHeadersConfigEntryType;
import com.zalvavio.nirvana.nAdminAPI.xml.DataGroupAttributesEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.DataGroupEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.DataGroupPublisherEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.DataGroupSet;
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
import com.zalvavio.nirvana.nAdminAPI.xml.NestedGroupEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaFilePluginEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaPasswordPluginEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaProxyPassThroughPluginEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRESTPluginEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaSOAPPluginEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaServletPluginEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaStatusPluginEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaXMLPluginEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ObjectFactory;
import com.zalvavio.nirvana.nAdminAPI.xml.PluginConfigEntryType;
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
import com.zalvavio.nirvana.nAdminAPI.xml.RealmSchedulerSet;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmSecurityGroup;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmSecurityGroupEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmSecurityGroupSet;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmSet;
import com.zalvavio.nirvana.nAdminAPI.xml.Scheduler;
import com.zalvavio.nirvana.nAdminAPI.xml.SecurityGroupReferenceEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.SecurityGroupSubjectEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.SiteMember;
import com.zalvavio.nirvana.nAdminAPI.xml.StorePropertiesEntry;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.datatype.DatatypeFactory;

/**
 * Builds one XML export of a realm through the JAXB classes in com.zalvavio.nirvana.nAdminAPI.xml
 * and writes it to a file. All the work happens in the constructor. The boolean fields only steer
 * which parts the private builders fill in, and each builder reads them itself rather than
 * receiving them as arguments.
 */
public class nExport

    {
	/**
	 * Realm node the export reads from; set once in the constructor. Builders that take no node
	 * argument, such as createDataGroups and the security-group part of createRealm, read this
	 * field directly.
	 */
	private nRealmNode node = null;
	/**
	 * Factory for every JAXB element in the tree; assigned in the constructor before the first
	 * builder call, and every builder dereferences it without a null check.
	 */
	private ObjectFactory objFactory = null;
    
	/**
	 * Gates createRealms, the only path to createRealm, so security groups and the realm list are
	 * exported together or not at all.
	 */
	private boolean realms = false;
	/**
	 * Tested again inside createCluster, although the constructor already checks the matching
	 * argument before it calls that method.
	 */
	private boolean cluster = false;
	/**
	 * When true, createObjects builds a RealmPermissionSet; when false the root receives a null
	 * set and the output has no realm ACL element.
	 */
	private boolean realmAcl = false;
	/**
	 * Asks for full channel definitions: attributes, store properties and publish keys. It also
	 * lets createChannelJoinSet build its set. createChannelACL forces it to true for a while when
	 * JNDI events are exported, and restores it afterwards.
	 */
	private boolean channels = false;
	/**
	 * Channel ACLs. When set without the channels flag, channel entries still appear, but their
	 * attributes hold only the full name, which is what ties the ACLs to a channel.
	 */
	private boolean channelAcls = false;
    /**
     * Read only at the end of createObjects, where it decides whether data groups are exported.
     */
    private boolean datagroups = false;
	/**
	 * Outbound joins; read by createChannelACL to decide whether to ask for a join set, and by
	 * createChannelJoinSet to decide whether to fill it.
	 */
	private boolean joins = false;
	/**
	 * Durable subscriptions per channel. Each channel exported with this flag also triggers the
	 * wait of up to 15 seconds in createDurableSet.
	 */
	private boolean durables = false;
	/**
	 * Full queue definitions; also makes createStoreProperties return store properties for any
	 * node, channel or queue.
	 */
	private boolean queues = false;
	/**
	 * Queue ACLs. As with channel ACLs, when set alone the queue attributes carry only the full
	 * name.
	 */
	private boolean queueAcls = false;
    /**
     * Plugin entries; only HTTP and HTTPS interfaces are asked for plugins, so this has no effect
     * on socket, SSL socket or shared-memory interfaces.
     */
    private boolean iplugins = false;
    /**
     * Via lists for interfaces. When false, no interface gets a permission set, and the via list
     * is never fetched.
     */
    private boolean via = false;
    /**
     * Exports the stored events of the naming channel. Because createChannelACL also passes its
     * gate on this flag, channel entries are produced even when both channel flags are false.
     */
    private boolean jndi = false;
    
	/**
	 * Does the whole export and returns only once the file is written and closed; errors from the
	 * realm calls, from JAXB or from file I/O propagate to the caller as Exception. The
	 * configuration, interface and scheduler flags are tested only in this constructor and are not
	 * kept in fields, unlike the other flags.
	 */
	public nExport(nRealmNode n, String filename,
				   boolean exportClusters,
				   boolean exportRealms, boolean exportRealmAcls, boolean exportConfigurations,
				   boolean exportChannels, boolean exportChannelAcls, boolean exportJoins,
				   boolean exportDurables, boolean exportQueues, boolean exportQueueAcls,
				   boolean exportInterfaces, boolean exportIPlugins,  boolean exportVia,
				   boolean exportSchedulers, boolean exportDatagroups, boolean exportJNDIEvents)
	throws Exception
	    {		
		// Fields are filled before any builder runs because the builders read the flags from these
		// fields rather than from arguments.
		node = n;
		realms = exportRealms;
		cluster = exportClusters;
		realmAcl = exportRealmAcls;
		channels = exportChannels;
		channelAcls = exportChannelAcls;
		joins = exportJoins;
		durables = exportDurables;
		queues = exportQueues;
		queueAcls = exportQueueAcls;
        iplugins = exportIPlugins;
        via = exportVia;
        datagroups = exportDatagroups;
        jndi = exportJNDIEvents;
        
        // create a JAXBContext for the realm export schema
	    JAXBContext jc = JAXBContext.newInstance( "com.zalvavio.nirvana.nAdminAPI.xml" );      
	    
        // Created before the root element so that every later builder call can use it.
        objFactory = new com.zalvavio.nirvana.nAdminAPI.xml.ObjectFactory();
        
        // Root of the tree; every builder attaches its section to this object.
        NirvanaRealm nirvanaRealm = objFactory.createNirvanaRealm();
		// The comment text takes the realm name from the session, while the name attribute on the
		// next line comes from node.getRealm(); these are two separate lookups.
		nirvanaRealm.setComment("Realm configuration from " + node.getSession().getServerRealmName());
        nirvanaRealm.setName(node.getRealm().getName());
		// The version keeps the first two dot-separated parts: split takes a regular expression,
		// so the dot is escaped, and "9.9.0.18.91478" becomes ["9","9","0","18","91478"], giving
		// version "9.9" while the full string goes into the build info.
		String buildInfo = "9.9.0.18.91478";
		String[] parts = buildInfo.split("\\.");
        nirvanaRealm.setVersion(parts[0]+"."+parts[1]);
		nirvanaRealm.setBuildInfo(buildInfo);
        GregorianCalendar nowInGregorianCalendar = new GregorianCalendar();
        // Stamps the current time in the default time zone as an XMLGregorianCalendar for the
        // export date; DatatypeFactory.newInstance can throw a configuration exception, which
        // propagates out of the constructor.
        nirvanaRealm.setExportDate(DatatypeFactory.newInstance().newXMLGregorianCalendar(nowInGregorianCalendar));
        // Each builder sets a different property of the root, so this order mainly decides the
        // order of the calls made on the realm; positions in the XML follow the JAXB class, not
        // the call order.
        if (exportClusters == true)
	        createCluster(nirvanaRealm);
        if (realms == true)
			createRealms(nirvanaRealm, node);
        
        // Called whatever the flags are; the tests live inside the builders it reaches, and with
        // every object flag off the tree is still walked but nothing is added.
        createObjects(nirvanaRealm, node);
        
        if (exportConfigurations == true)
        	createConfiguration(nirvanaRealm, node);
        if (exportInterfaces == true)
        	createInterfaces(nirvanaRealm, node);
        if (exportSchedulers == true)
        	createSchedulers(nirvanaRealm, node);

        // create an marshaller
        Marshaller marshaller = jc.createMarshaller();        

        // Formatted output indents the XML; the encoding property sets the encoding named in the
        // XML declaration.
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
        Writer fout = null;
        try
            {
		    // The writer uses the same UTF-8 charset, so the bytes match the declared encoding.
		    // FileOutputStream creates the file or truncates an existing one before marshalling
		    // starts.
		    fout = new OutputStreamWriter(new FileOutputStream(filename), "UTF-8");
        	marshaller.marshal( nirvanaRealm, fout );
            }
        finally
	        {
	        // fout is still null when the FileOutputStream constructor itself threw; otherwise
	        // closing the writer flushes its buffered characters and releases the file, even when
	        // marshal threw.
	        if (fout != null)
	        	fout.close();
	        fout = null;
	        }
	    }

    /**
     * Create our objects.
     * 
     *
     */
	private void createObjects(NirvanaRealm nirvanaRealm, nRealmNode node) throws Exception
		{
		// Stays null unless realm ACLs are wanted, and the null is still passed to the root at the
		// end, which leaves the element out.
		RealmPermissionSet realmPermissionSet = null;
		
		if (realmAcl == true)
			{
			realmPermissionSet = objFactory.createRealmPermissionSet();
			// The realm-level ACL comes from the node itself, separate from the per-channel and
			// per-queue ACLs gathered while walking the tree.
			createRealmACL(realmPermissionSet, node.getACLs());
			}
		
		// Top-level children: leaves, meaning channels and queues, are handled at once, containers
		// are walked recursively, and any other kind of node is ignored.
		Enumeration objects = node.getNodes();
		while (objects.hasMoreElements())
				{
				nNode item = (nNode) objects.nextElement();
				if (item instanceof nLeafNode)
					createLeafACL(nirvanaRealm, (nLeafNode) item);
				else
					if (item instanceof nContainer)
						createContainerACL(nirvanaRealm, (nContainer) item);
				}
        
        // Data groups come from the session, not from the node tree, so they are gathered after
        // the walk and only when asked for.
        if (datagroups == true)
        	createDataGroups(nirvanaRealm);
		// Set last, so the realm ACL built at the start is attached even when the tree walk added
		// nothing.
		nirvanaRealm.setRealmPermissionSet(realmPermissionSet);
		}

    private void createDataGroups(NirvanaRealm nirvanaRealm) 
        throws nDataGroupDeletedException, nSecurityException, nRequestTimedOutException, 
        nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException
        {
        // All data groups arrive in one call; the checked exceptions it can raise are declared, so
        // they reach the constructor unchanged.
        nDataGroup[] dataGroupList = node.getSession().getDataGroups();
        // The set is only created once there is at least one data group
        DataGroupSet set = nirvanaRealm.getDataGroupSet();

        // With an empty array the body never runs, set stays as it was, and the root is left
        // unchanged.
        for (nDataGroup nDataGroup : dataGroupList) {
            if (set == null)
                {
                set = objFactory.createDataGroupSet();
                }

            // Each group is turned into a complete entry before it is appended, so the set holds
            // groups in the order the session returned them.
            DataGroupEntry dataGroupEntry = createDataGroupDetails( nDataGroup );
            set.getDataGroupEntry().add(dataGroupEntry);
        }
        // Only reached with a non-null set, so a realm without data groups gets no data group
        // element.
        if (set != null)
            nirvanaRealm.setDataGroupSet(set);
    }    

    private DataGroupEntry createDataGroupDetails(nDataGroup dataGroup) 
        throws nDataGroupDeletedException
        {
        // Builds one data group entry: basic attributes, optional conflation, publishers and
        // nested group names.
        DataGroupEntry dataGroupEntry = objFactory.createDataGroupEntry();

        // Set up the groups basic information
        DataGroupAttributesEntry dataGroupAttributesEntry = objFactory.createDataGroupAttributesEntry();
        // ID, name, multicast flag and priority are copied as they stand.
        dataGroupAttributesEntry.setId( dataGroup.getID());
        dataGroupAttributesEntry.setName( dataGroup.getName());
        dataGroupAttributesEntry.setMulticastenabled( dataGroup.isMulticastEnabled());
        dataGroupAttributesEntry.setPriority( dataGroup.getPriority());

        dataGroupEntry.setDataGroupAttributesEntry(dataGroupAttributesEntry);
        
        // Set up the conflation attributes (action 0 = drop, 1 = merge)
        if (dataGroup.getConflationAttributes() != null)
            {
            nConflationAttributes conf = dataGroup.getConflationAttributes();
            ConflationAttributesEntry conflationAttributesEntry = objFactory.createConflationAttributesEntry();
            // An action that matches neither constant leaves the type unset, while the interval
            // below is copied in every case.
            if (conf.getAction() == nConflationAttributes.sDropEvents)
                conflationAttributesEntry.setType("DROP_EVENTS_TYPE");
            else 
                if (conf.getAction() == nConflationAttributes.sMergeEvents)
                    conflationAttributesEntry.setType("MERGE_EVENTS_TYPE");
            conflationAttributesEntry.setInterval( conf.getInterval());                    
            dataGroupEntry.setConflationAttributesEntry(conflationAttributesEntry);
            }

        // Set up all our publishers
        for (Iterator iterator = dataGroup.getPublishers(); iterator.hasNext();) {
            // Publisher strings are split at the first '@': "pub1@host1" gives name "pub1" and
            // host "host1", and any later '@' stays in the host. A string without '@' makes
            // indexOf return -1, so substring(0, -1) throws StringIndexOutOfBoundsException and
            // the export stops.
            String publisher = (String) iterator.next();
            String pubName = publisher.substring(0,publisher.indexOf('@'));
            String pubHost = publisher.substring(publisher.indexOf('@')+1);
            
            DataGroupPublisherEntry dataGroupPublisherEntry = objFactory.createDataGroupPublisherEntry();
            dataGroupPublisherEntry.setName(pubName);
            dataGroupPublisherEntry.setHost(pubHost);
            
            dataGroupEntry.getDataGroupPublisherEntry().add(dataGroupPublisherEntry);
            
            }
        
        // Set up all of our nested groups
        for (Iterator iterator = dataGroup.getGroups(); iterator.hasNext();) {
            // Nested groups are written by name only; their own publishers and nesting are not
            // expanded under this entry.
            nDataGroup nestedGroup = (nDataGroup) iterator.next();
            NestedGroupEntry nestedGroupEntry = objFactory.createNestedGroupEntry();

            nestedGroupEntry.setName(nestedGroup.getName());

            dataGroupEntry.getNestedGroupEntry().add(nestedGroupEntry);
        }
        return dataGroupEntry;
    }

    private void createRealms(NirvanaRealm nirvanaRealm, nRealmNode node) throws Exception
		{
        
		// Hands a fresh RealmSet to createRealm, which attaches it to the root only when the realm
		// list is not empty.
		if (realms == true)
			createRealm(nirvanaRealm, objFactory.createRealmSet(), node.getRealmList());
		}


    	/**
    	 * Creates all of the cluster information
    	 * 
    	 * @param nirvanaRealm
    	 * @throws Exception
    	 */
	    private void createCluster(NirvanaRealm nirvanaRealm) throws Exception
		    {
			// Builds a ClusterSet from every cluster that nClusterNode reports through a static
			// call, not from the exported node.
			if (cluster == true)
				{
				ClusterSet clusterSet = objFactory.createClusterSet();
				List<ClusterEntry> clusterEntry = clusterSet.getClusterEntry();
				
				// A Vector of nClusterNode objects; each element is cast when it is used.
				Vector ccs = nClusterNode.getKnownClusters();
				
				// Check do we have any clusters?
				if (ccs.size() == 0)
					// Nope .. leave
					return; 
			
				// Each cluster is appended to the list backing the set, so the set is complete
				// before it is attached.
				for (int i = 0; i < ccs.size(); i++)
					createCluster(clusterEntry, (nClusterNode) ccs.elementAt(i));
				// Only reached when at least one cluster exists; the early return above leaves the
				// root with no cluster element.
				nirvanaRealm.setClusterSet(clusterSet);
				}
		    }

	/**
	 * Creates the cluster configuration and pushes 
	 * to the xml file. 
	 * 
	 * @param clusterEntry  List calling function to put cluster information on
	 * @param ccn nClusterNode to export to XML
	 * @throws Exception
	 */
    private void createCluster(List<ClusterEntry> clusterEntry, nClusterNode ccn) throws Exception
	    {
		// Members are enumerated as realm nodes; each one's name, connection detail and master
		// eligibility are written.
		Enumeration clusterMembers = ccn.getNodes();
		// Fill in the Cluster Object
		ClusterEntry cluster = objFactory.createClusterEntry();
		List<ClusterMember> members = cluster.getClusterMember();
        
		for (;clusterMembers.hasMoreElements();)
			{
			// The rname is the first connection detail of the member's own session, so every
			// member must have session attributes at export time.
			nRealmNode clusterNode = (nRealmNode) clusterMembers.nextElement();
			// Fill in the Cluster Object
			ClusterMember membObject = objFactory.createClusterMember();
			membObject.setName(clusterNode.getName());		
			membObject.setRname(clusterNode.getSession().getAttributes().getConnectionDetail(0));
            // Whether a member can be master is asked of the cluster for that member, not of the
            // member itself.
            membObject.setCanBeMaster(ccn.canBeMaster(clusterNode));
        	members.add(membObject);
			}
		
		// Sites are written with their name and prime flag, followed by their members as plain
		// name strings from the site iterator.
		Iterator sites = ccn.getSites();
        
        List<ClusterSite> clusterSites = cluster.getClusterSite();            
        while (sites.hasNext())
        	{
        	nClusterSite site = (nClusterSite) sites.next();
            ClusterSite clusterSite = objFactory.createClusterSite();
            clusterSite.setName(site.getName());
            clusterSite.setIsPrime(site.isPrime());
            
            // The site is added to the cluster before its members are filled; the list is live, so
            // members added afterwards still appear.
            clusterSites.add(clusterSite);
            
        	Iterator siteIterator = site.getIterator();
        	
            List<SiteMember> siteMembers = clusterSite.getSiteMember();            

        	while (siteIterator.hasNext())
        		{
        		String member = (String) siteIterator.next();
                SiteMember	siteMember = objFactory.createSiteMember();
                siteMember.setName(member);
                siteMembers.add(siteMember);
        		}
        	}
        // The cluster entry joins the caller's list only at the end, so an exception part-way
        // leaves nothing of this cluster in the list.
        cluster.setName(ccn.getName());
        clusterEntry.add(cluster);
	    }    
	
/**
 * Creates and exports the security groups and the realms.
 * 
 * @param nirvanaRealm
 * @param realmSet
 * @param realmList
 */
    private void createRealm(NirvanaRealm nirvanaRealm, RealmSet realmSet, Vector realmList)
	    {
        // Do security groups
        RealmSecurityGroupSet realmSecurityGroupSet = objFactory.createRealmSecurityGroupSet();
        List<RealmSecurityGroup> realmSecurityGroupEntries = realmSecurityGroupSet.getRealmSecurityGroup();
        // Security groups are exported whenever this method runs, whether or not there are any
        // realms in the list.
        Collection groups = node.getSecurityGroupManager().getGroups();
        for (Iterator iterator = groups.iterator(); iterator.hasNext();) {
            // The name test that follows ignores case, so a group spelled with any case is
            // skipped.
            nSecurityGroup group = (nSecurityGroup) iterator.next();
            // Ignore the default group
            if (!group.getName().equalsIgnoreCase("Everyone"))
                {
                RealmSecurityGroup secGroup = objFactory.createRealmSecurityGroup();
                RealmSecurityGroupEntry groupEntry = objFactory.createRealmSecurityGroupEntry();
                groupEntry.setGroupname(group.getName());
                secGroup.setRealmSecurityGroupEntry(groupEntry);

                List<SecurityGroupReferenceEntry> subGroupNames = secGroup.getSecurityGroupReferenceEntry();
                List<SecurityGroupSubjectEntry> subjects = secGroup.getSecurityGroupSubjectEntry();

                Collection members = group.getMembers();
                for (Iterator iterator1 = members.iterator(); iterator1.hasNext();) {
                    nSubject subject = (nSubject) iterator1.next();
                    // Members that are groups become references by name, so the hierarchy is not
                    // expanded here; all other subjects are written as a user and host pair.
                    if (subject instanceof nSecurityGroup)
                        {
                        SecurityGroupReferenceEntry refEntry = objFactory.createSecurityGroupReferenceEntry();
                        refEntry.setGroupname(subject.getName());
                        subGroupNames.add(refEntry);
                        }
                    else
                        {
                        SecurityGroupSubjectEntry subjEntry = objFactory.createSecurityGroupSubjectEntry();
                        subjEntry.setName(subject.getUser());
                        subjEntry.setHost(subject.getHost());
                        subjects.add(subjEntry);
                        }
                    }
                
                realmSecurityGroupEntries.add(secGroup);
                }
        }
        // Attached even when no group qualifies, so the output then carries an empty security
        // group set.
        nirvanaRealm.setRealmSecurityGroupSet(realmSecurityGroupSet);
        
		// With no realms the realm set is not attached, though the security groups above are
		// already on the root.
		if (realmList.size() == 0)
			{
			// No realms .. bail
			return;
			}
		List<RealmEntry> realms = realmSet.getRealmEntry();        
		for (int i = 0; i < realmList.size(); i++)
		    {			
			RealmEntry realm = objFactory.createRealmEntry();
			// This local variable hides the node field, so inside the loop node means the listed
			// realm, not the one being exported.
			nRealmNode node = (nRealmNode) realmList.elementAt(i);
			realm.setName(node.getName());
			// The rname is the first entry of the realm's connection list, cast to String.
			realm.setRname((String) node.getRealm().getConnections().elementAt(0));
			// The mount point tells where the listed realm is mounted in the namespace of the
			// exported realm.
			realm.setMountpoint(node.getRealm().getMountPoint());
			realms.add(realm);
		    }
		nirvanaRealm.setRealmSet(realmSet);
	    }
	
	/**
	 * Generates the realm configuration
	 * 	
	 * @param nirvanaRealm
	 * @param node nRealmNode whose config groups are exported
	 */
	private void createConfiguration(NirvanaRealm nirvanaRealm, nRealmNode node)
		{
		// Attached to the root even when there are no config groups, which gives an empty
		// configuration element.
		RealmConfiguration realmConfiguration = objFactory.createRealmConfiguration();
				
		Enumeration groups = node.getConfigGroups();
		while (groups.hasMoreElements())
			{
			nConfigGroup group = (nConfigGroup) groups.nextElement();
			ConfigGroup configGroup = objFactory.createConfigGroup();
            List<ConfigGroup> configGroupEntries = realmConfiguration.getConfigGroup();
            configGroup.setName(group.getName());
			// Items are copied as name and value pairs in enumeration order, one ConfigGroup per
			// nConfigGroup, keeping the group name.
			Enumeration values = group.getItems();
			for (;values.hasMoreElements();)
				{
                List<ConfigItem> configItems = configGroup.getConfigItem();
                nConfigEntry entry = (nConfigEntry) values.nextElement();
                ConfigItem configItem = objFactory.createConfigItem();
                configItem.setName(entry.getName());
                configItem.setValue(entry.getValue());
                configItems.add(configItem);
                }
            configGroupEntries.add(configGroup);
        }
        nirvanaRealm.setRealmConfiguration(realmConfiguration);
	}
    
    private RealmMulticastConfigurationEntry createMulticastConfiguration(nMulticastConfiguration config)
    {
    // The entry is new, so the three getters below return null and each sub-entry is created and
    // attached; the null checks only keep an existing sub-entry.
    RealmMulticastConfigurationEntry mcastConfig = objFactory.createRealmMulticastConfigurationEntry();
    RealmMulticastBasicConfigurationEntry basic = mcastConfig.getRealmMulticastBasicConfigurationEntry();
    if (basic == null)
        {
        basic = objFactory.createRealmMulticastBasicConfigurationEntry();
        mcastConfig.setRealmMulticastBasicConfigurationEntry(basic);
        }
    // Basic settings: addresses, buffer size, client establishment timeout and the flags saying
    // what the multicast configuration is used for.
    basic.setName(config.getName());
    basic.setAdapterAddress(config.getAdapter());
    basic.setMulticastAddress(config.getMulticastAddress());
    basic.setAdapterBufferSize((long) config.getAdapterBufferSize());
    basic.setClientestablishmenttimeout(config.getClientEstablishmentTimeout());
    basic.setUseforClusters(config.isUseForCluster());
    basic.setUseforDatagroups(config.isUseForDataGroups());
    basic.setUseforStatusUpdates(config.isUseForStatusUpdates());
    basic.setUseforChannels(config.isUseForChannels());
    basic.setAllowLoopback(config.isAllowLoopback());
    
    RealmMulticastSecurityConfigurationEntry security = mcastConfig.getRealmMulticastSecurityConfigurationEntry();
    if (security == null)
        {
        security = objFactory.createRealmMulticastSecurityConfigurationEntry();
        mcastConfig.setRealmMulticastSecurityConfigurationEntry(security);
        }
    // CRC type: 1 gives "CRC", 2 gives "MD5", 3 gives "SHA", and any other value, 0 included,
    // gives "NONE".
    switch (config.getCRCType())
    {
    case 1:
        security.setCRCtype("CRC");
        break;
    case 2:
        security.setCRCtype("MD5");
        break;
    case 3:
        security.setCRCtype("SHA");
        break;        
    default:
        security.setCRCtype("NONE");
        break;
    }
    // Encryption level: 1, 2 and 3 give "AES-128", "AES-192" and "AES-256"; any other value gives
    // "NONE".
    switch (config.getEncryptionLevel())
    {
    case 1:
        security.setEncryptionlevel("AES-128");
        break;
    case 2:
        security.setEncryptionlevel("AES-192");
        break;
    case 3:
        security.setEncryptionlevel("AES-256");
        break;
    default:
        security.setEncryptionlevel("NONE");        
        break;
    }
        
    // The rotation time, rotation count and session id size are widened to long for the schema
    // types.
    security.setRotateEncryptionKeyTime((long)config.getRotateEncryptionKeyTime());
    security.setRotateEnryptionKeyWait((long)config.getRotateEncryptionKeyCount());
    security.setSessionIDSize((long)config.getUniqueSessionIDSize());
    
    RealmMulticastAdvancedConfigurationEntry advanced = mcastConfig.getRealmMulticastAdvancedConfigurationEntry();
    if (advanced == null)
    {
    advanced = objFactory.createRealmMulticastAdvancedConfigurationEntry();
    mcastConfig.setRealmMulticastAdvancedConfigurationEntry(advanced);
    }
    
    // ACK mode: 1 gives "NACK-WINDOW", 2 gives "BROADCAST", and any other value, 0 included, gives
    // "ACK-WINDOW".
    switch (config.getMode())
    {
    case 1:
        advanced.setACKmode("NACK-WINDOW");
        break;
    case 2:
        advanced.setACKmode("BROADCAST");
        break;
    default:
        advanced.setACKmode("ACK-WINDOW");        
        break;
    }
    // Advanced settings are widened to long; the window, packet and flusher values are copied
    // unchanged.
    advanced.setKeepAliveInterval((long) config.getKeepAliveInterval());
    advanced.setPacketTTL((long) config.getTTL());
    advanced.setTrafficClass((long) config.getTrafficClass());
    advanced.setFlusherInterval((long) config.getFlusherInterval());
    advanced.setAckWindowsize((long) config.getAckWindowSize());
    advanced.setUnackedWindowsize((long) config.getUnAckedWindowSize());
    advanced.setPacketSize((long) config.getPacketSize());
    // The receiver value comes from the maximum outstanding packets and the sender value from the
    // outstanding packets queue size.
    advanced.setReceiverOutstandingPacketSize((long) config.getMaxOutstandingPackets());
    advanced.setSenderOutstandingPacketSize((long) config.getOutstandingPacketsQueueSize());
    advanced.setPeakDetectionRate((long) config.getPeakRate());
    
    return mcastConfig;
    }
	
	/**
	 * Creates all of the interfaces and their associated information
	 * 
	 * @param nirvanaRealm
	 * @param node nRealmNode whose interfaces are exported
	 */
    private void createInterfaces(NirvanaRealm nirvanaRealm, nRealmNode node)
	    {
		// Builds one RealmInterfaceSet holding multicast configurations, shared-memory interfaces
		// and the four network interface kinds.
		nInterfaceManager interfaceManager = node.getInterfaceManager();
        RealmInterfaceSet realmInterfaceSet = objFactory.createRealmInterfaceSet();
        // These are the live lists of the set, so adding to them fills the set that is attached to
        // the root at the end.
        List<RealmNSPInterfaceEntry> realmInterfaces = realmInterfaceSet.getRealmNSPInterface();
        List<RealmNHPInterfaceEntry> realmNHPInterfaces = realmInterfaceSet.getRealmNHPInterface();
        List<RealmNSPSInterfaceEntry> realmNSPSInterfaces = realmInterfaceSet.getRealmNSPSInterface();
        List<RealmNHPSInterfaceEntry> realmNHPSInterfaces = realmInterfaceSet.getRealmNHPSInterface();
        List<RealmSHMConfigurationEntry> realmSHMInterfaces = realmInterfaceSet.getRealmSHMConfiguration();        
		List<RealmMulticastConfigurationEntry> multicastInterfaces = realmInterfaceSet.getRealmMulticastConfiguration();        
		
        // Multicast configurations come from the multicast manager and are exported with the
        // interfaces, whatever the via and plugin flags say.
        Vector mcastConfigs = node.getMulticastManager().getMulticastConfigurations();
        for (int i = 0; i < mcastConfigs.size();i++)
            {
            multicastInterfaces.add(createMulticastConfiguration((nMulticastConfiguration) mcastConfigs.elementAt(i)));
            }
        
		Vector interfaces = interfaceManager.getInterfaces();
		for (int i = 0; i < interfaces.size(); i++)
		    {
			// The manager returns status wrappers; the configured interface is taken from each
			// one.
			nInterface nint = ((nInterfaceStatus) interfaces.elementAt(i)).getInterface();
            
            // Shared-memory interfaces carry only a name, buffer size, directory and timeout; they
            // get no via list, ciphers, SSL settings or plugins.
            if (nint instanceof nSharedMemoryInterface)
	            {
	            nSharedMemoryInterface sharedInterface = (nSharedMemoryInterface) nint;
	            RealmSHMConfigurationEntry realminterface = objFactory.createRealmSHMConfigurationEntry();
                realminterface.setName(sharedInterface.getName());

                realminterface.setBuffersize(sharedInterface.getBufferSize());
	            realminterface.setDirectory(sharedInterface.getDirectoryPath());
	            realminterface.setTimeout(sharedInterface.getTimeout());
	            realmSHMInterfaces.add(realminterface);
	            }
            else
	            {
	            // The common socket settings are built before the concrete kind is known, then
	            // wrapped by whichever kind entry matches below.
	            RealmInterfaceEntry realminterface = objFactory.createRealmInterfaceEntry();
                realminterface.setAcceptThreads(nint.getThreadCount());
                realminterface.setAdapter(nint.getAdapter());                
                realminterface.setAuthtime(nint.getAuthTimeOut());
                realminterface.setAdvertise(nint.canAdvertise());
                realminterface.setAutostart(nint.willAutostart());
                realminterface.setName(nint.getName());                
                realminterface.setPort(nint.getPort());
                realminterface.setBacklog(nint.getBacklog());
                realminterface.setAllowforinterrealm(nint.isInterRealmAllow());
                realminterface.setReceivebuffersize(nint.getRecvBufferSize());
                realminterface.setSendbuffersize(nint.getSendBufferSize());
                realminterface.setAlias(nint.getAdapaterAlias());
                realminterface.setAllowclientconnections(nint.isClientConnectionsAllowed());
                realminterface.setEnableNIO(nint.isAllowNIO());
                
                // m and ipermissionSet stay null when via is false; every later read of m is
                // inside a via check, so the null is never dereferenced.
                nACL m = null;
                InterfacePermissionSet ipermissionSet = null;

                if (via == true)
                    {
                    m = nint.getViaList();
                    ipermissionSet = 
                        objFactory.createInterfacePermissionSet();
                    createViaPermissions(ipermissionSet, m);
                    }
			
                // The instanceof tests run in this order and the first match wins; an interface
                // matching none of the four kinds is skipped, and its common settings are dropped.
                if (nint instanceof nSSLInterface)
                    {       
                    RealmNSPSInterfaceEntry realmNSPSInterface = objFactory.createRealmNSPSInterfaceEntry();                
                    realmNSPSInterface.setRealmInterface(realminterface);
                    if (via == true)
                        {
                        // A permission set is attached only when the via list has entries, so an
                        // empty list adds no element.
                        if (m.size() > 0)
                            {
                            realmNSPSInterface.setInterfacePermissionSet(ipermissionSet);
                            }
                        }
                    RealmInterfaceSupportedCipherSet realmInterfaceSupportedCipherSet = 
                        objFactory.createRealmInterfaceSupportedCipherSet();
                    // A null cipher array leaves the cipher list empty, but the set is still
                    // attached.
                    String[] enabledCiphers = ((nSSLInterface) nint).getEnabledCiphers();
                    List<RealmInterfaceSupportedCipher> interfaceSupportedCiphers = realmInterfaceSupportedCipherSet.getRealmInterfaceSupportedCipher();

                    if (enabledCiphers != null)
                        {
                        for (int j = 0; j < enabledCiphers.length; j++)
                            {
                            RealmInterfaceSupportedCipher interfaceSupportedCipher = objFactory.createRealmInterfaceSupportedCipher();              
                            interfaceSupportedCipher.setName(enabledCiphers[j]);
                            interfaceSupportedCiphers.add(interfaceSupportedCipher);                
                            }                    
                        }                
                    realmNSPSInterface.setRealmInterfaceSupportedCipherSet(realmInterfaceSupportedCipherSet);

                    RealmInterfaceSSLConfig realmInterfaceSSLConfig = objFactory.createRealmInterfaceSSLConfig();
                    // SSL settings: whether client certificates are required, the certificate
                    // alias and the key store and trust store paths.
                    realmInterfaceSSLConfig.setEnableClientValidation(((nSSLInterface) nint).getCertRequired());
                    realmInterfaceSSLConfig.setCertificateAlias(((nSSLInterface) nint).getAlias());
                    realmInterfaceSSLConfig.setKeyStorePath(((nSSLInterface) nint).getKeyStore());
                    realmInterfaceSSLConfig.setTrustStorePath(((nSSLInterface) nint).getTrustStore());
                    realmNSPSInterface.setRealmInterfaceSSLConfig(realmInterfaceSSLConfig);

                    // The CRL file is set only when the interface has one, so the element is left
                    // out otherwise.
                    if(((nSSLInterface) nint).getCRLFile() != null )
                        {
                        realmInterfaceSSLConfig.setCRLFile(((nSSLInterface) nint).getCRLFile());
                        }
                    realmNSPSInterfaces.add(realmNSPSInterface);
                    }
                else
                    if (nint instanceof nSocketInterface)
                        {
                        RealmNSPInterfaceEntry realmNSPInterface = objFactory.createRealmNSPInterfaceEntry();
                        realmNSPInterface.setRealmInterface(realminterface);
                        if (via == true)
                            {
                            if (m.size() > 0)
                                {
                                realmNSPInterface.setInterfacePermissionSet(ipermissionSet);
                                }
                            }
                        realmInterfaces.add(realmNSPInterface);
                        }
                    else 
                        if (nint instanceof nHTTPSInterface)
                            {
                            RealmNHPSInterfaceEntry realmNHPSInterface = objFactory.createRealmNHPSInterfaceEntry();                
                            realmNHPSInterface.setRealmInterface(realminterface);
                            if (via == true)
                                {
                                if (m.size() > 0)
                                    {
                                    realmNHPSInterface.setInterfacePermissionSet(ipermissionSet);
                                    }
                                }
                            // For HTTPS the JavaScript configuration is built field by field from
                            // the interface.
                            nHTTPSInterface h1 = (nHTTPSInterface) nint;
                            JavascriptConfigEntryType javaScript = objFactory.createJavascriptConfigEntryType();
                            
                            javaScript.setEnableWebSockets(h1.isWebSocketEnabled());
                            javaScript.setEnableJavaScript(h1.isNativeCometAllowed());
                            javaScript.setAjaxLPActiveDelay(h1.getAjaxLPActiveDelay());
                            javaScript.setAjaxLPIdleDelay(h1.getAjaxLPIdleDelay());
                            javaScript.setCORSAllowCredentials(h1.isAllowCrossOriginCredentials());
                            javaScript.setEnableGZipLP(h1.isEnableGZIP());
                            javaScript.setCORSAllowedOrigins(h1.getAllowedOrigins());
                            javaScript.setMinimumBytesBeforeGZIP(h1.getMinimumBytesBeforeGZIP());
                            
                            // process the custom headers if present
                            List<CustomHeadersConfigEntryType> headers = javaScript.getCustomHeadersConfig();
                            // Custom headers are copied in list order as key, value and user
                            // agents; a null or empty list leaves the headers list empty.
                            ArrayList<nCustomHeader> ncustomHeaders = h1.getCustomHeaders();
                                if (ncustomHeaders != null && ncustomHeaders.size() > 0)
                                {
                                for (int headerIndex = 0; headerIndex < ncustomHeaders.size(); headerIndex++)
                                    {
                                    nCustomHeader ncustomHeader = ncustomHeaders.get(headerIndex);                                    
                                    CustomHeadersConfigEntryType header = objFactory.createCustomHeadersConfigEntryType();
                                    header.setKey(ncustomHeader.getKey());
                                    header.setValue(ncustomHeader.getValue());
                                    header.setUserAgents(ncustomHeader.getUserAgents());
                                    headers.add(header);
                                    }
                                }
                            realmNHPSInterface.setJavascriptConfigEntry(javaScript);
                                
                            // Plugins are exported only when asked for, and a null or empty plugin
                            // vector adds no plugin entries.
                            if (iplugins == true)
                                {
                                Vector Plugins = h1.getPlugin();
                                if ((Plugins != null) && (Plugins.size() > 0))
                                    {
                                    createPlugins(realmNHPSInterface.getRealmInterfacePlugin(), Plugins);
                                    }
                                }
                            
                            // Ciphers and SSL settings are handled the same way as in the SSL
                            // socket branch.
                            RealmInterfaceSupportedCipherSet realmInterfaceSupportedCipherSet = objFactory.createRealmInterfaceSupportedCipherSet();
                            String[] enabledCiphers = h1.getEnabledCiphers();
                            List<RealmInterfaceSupportedCipher> interfaceSupportedCiphers = realmInterfaceSupportedCipherSet.getRealmInterfaceSupportedCipher();

                            if (enabledCiphers != null)
                                {
                                for (int j = 0; j < enabledCiphers.length; j++)
                                    {
                                    RealmInterfaceSupportedCipher interfaceSupportedCipher = objFactory.createRealmInterfaceSupportedCipher();              
                                    interfaceSupportedCipher.setName(enabledCiphers[j]);
                                    interfaceSupportedCiphers.add(interfaceSupportedCipher);                
                                    }                    
                                }                
                            realmNHPSInterface.setRealmInterfaceSupportedCipherSet(realmInterfaceSupportedCipherSet);

                            RealmInterfaceSSLConfig realmInterfaceSSLConfig = objFactory.createRealmInterfaceSSLConfig();
                            realmInterfaceSSLConfig.setEnableClientValidation(h1.getCertRequired());
                            realmInterfaceSSLConfig.setCertificateAlias(h1.getAlias());
                            realmInterfaceSSLConfig.setKeyStorePath(h1.getKeyStore());
                            realmInterfaceSSLConfig.setTrustStorePath(h1.getTrustStore());
                            if(h1.getCRLFile() != null )
                                {
                                realmInterfaceSSLConfig.setCRLFile(h1.getCRLFile());
                                }

                            realmNHPSInterface.setRealmInterfaceSSLConfig(realmInterfaceSSLConfig);   
                            
                            realmNHPSInterfaces.add(realmNHPSInterface);
                        }
                        else 
                            if (nint instanceof nHTTPInterface)
                                {
                                RealmNHPInterfaceEntry realmNHPInterface = objFactory.createRealmNHPInterfaceEntry();
                                realmNHPInterface.setRealmInterface(realminterface);                                
                                if (via == true)
                                    {
                                    if (m.size() > 0)
                                        {
                                        realmNHPInterface.setInterfacePermissionSet(ipermissionSet);
                                        }
                                    }
                                // The plain HTTP kind passes the JavaScript configuration object
                                // from the interface straight through, and it has no cipher or SSL
                                // section.
                                nHTTPInterface h2 = (nHTTPInterface) nint;
                                realmNHPInterface.setJavascriptConfigEntry(h2.getJavascriptConfigEntry());

                                if (iplugins == true)
                                    {
                                    Vector Plugins = h2.getPlugin();
                                    if ((Plugins != null) && (Plugins.size() > 0))
                                        {
                                        createPlugins(realmNHPInterface.getRealmInterfacePlugin(), Plugins);
                                        }
                                    }
                                realmNHPInterfaces.add(realmNHPInterface);
                                }
		        }
		    }
        // Attached even when every list is empty.
        nirvanaRealm.setRealmInterfaces(realmInterfaceSet);
	    }
    
    private void createSchedulers(NirvanaRealm nirvanaRealm, nRealmNode node)
	    {	    		    
		// Schedulers are read from the node's scheduler manager and written with source, subject
		// and cluster-wide flag.
		nSchedulerManager scheMan = node.getSchedulerManager();
		
		// The null test comes first, so getSize is never called on a missing manager; in either
		// case no scheduler set is attached.
		if (scheMan == null || scheMan.getSize() == 0)
			// No Schedulers 
			return;
		
        RealmSchedulerSet realmSchedulerSet = objFactory.createRealmSchedulerSet();
        List<Scheduler> schedulers = realmSchedulerSet.getScheduler();

		Enumeration e = scheMan.getNodes();	
		//Fill in the Scheduler Objects
		while(e.hasMoreElements())
			{
			nScheduler schedule = (nScheduler) e.nextElement();
            Scheduler scheduler = objFactory.createScheduler();
			// The source string is converted to bytes and then Base64-encoded, so any script text
			// fits in a single XML value.
			scheduler.setSource(Base64.encode(fStringByteConverter.convert(schedule.getSource())));
			scheduler.setSubject(schedule.getSubject());
			scheduler.setClusterWide(schedule.isClusterWide());
            schedulers.add(scheduler);
			}
        nirvanaRealm.setRealmSchedulerSet(realmSchedulerSet);
	    }

	/**
	 * Create Via Permissions
	 * 
	 * @param interfacePermissionSet
	 * @param a nACL containing the Via Permissions
	 */
    private void createViaPermissions(InterfacePermissionSet interfacePermissionSet, nACL a)
		{
        // A raw List because both InterfaceACLEntry and InterfaceGroupACLEntry objects are added
        // to it.
        List ACLEntries = interfacePermissionSet.getInterfaceACLEntry();
		Enumeration aclNodes = a.getEntries();
		while (aclNodes.hasMoreElements())
			{
			nInterfaceViaEntry acl = (nInterfaceViaEntry) aclNodes.nextElement();
			// Group entries carry only the group name; individual entries carry both name and
			// host.
			if (acl.isGroup())
				{
				InterfaceGroupACLEntry interfaceGroupACLEntry = null; 
					
				try
					{
					// createInterfaceGroupACLEntry declares checked exceptions, so the call is
					// wrapped; a failure prints the stack trace and the loop goes on to the next
					// entry.
					interfaceGroupACLEntry = createInterfaceGroupACLEntry(acl);
					}
				catch(Exception ex) 
					{
					ex.printStackTrace();
					}
				ACLEntries.add(interfaceGroupACLEntry);
				}
			else
				{
				ACLEntries.add(createInterfaceACLEntry(acl));
				}
			}
		}
	
	/**
	 * Creates all of the information contained in a nContainer
	 * 
	 * @param nirvanaRealm
	 * @param node nContainer to export
	 */
	private void createContainerACL(NirvanaRealm nirvanaRealm, nContainer node) throws Exception
		{
		// Depth-first walk: leaves are exported in the order they are visited, and the recursion
		// goes as deep as the containers are nested.
		Enumeration objects = node.getNodes();	
		while (objects.hasMoreElements())
			{
				nNode item = (nNode) objects.nextElement();
				if (item instanceof nLeafNode)
					createLeafACL(nirvanaRealm, (nLeafNode) item);
				else
					if (item instanceof nContainer)
						createContainerACL(nirvanaRealm, (nContainer) item);
			}	
		}

	/**
	 * Creates the information contained in a nLeafNode ..
	 * Could be a Queue or a Channel.
	 * 
	 * @param nirvanaRealm
	 * @param node nLeafNode to export
	 */
	private void createLeafACL(NirvanaRealm nirvanaRealm, nLeafNode node) throws Exception
		{
		// Any leaf that does not report itself as a channel is exported as a queue.
		if (node.isChannel())
			createChannelACL(nirvanaRealm, node);
		else
			createQueueACL(nirvanaRealm, node);
		}

	/**
	 * Creates all channel attributes for a specific node.
	 * 
	 * @param node nLeafNode to export
	 * @return ChannelAttributesEntry XML Object
	 */
	private ChannelAttributesEntry createChannelAttributes(nLeafNode node) throws Exception
		{
		// Returns null when none of the channel or queue flags is set, so the entry then has no
		// attributes element. When ACLs of one kind are wanted without that kind's definitions,
		// only the full name is written, which is enough to tie the ACLs to an object. This test
		// looks at the flags for the node's own kind, channel or queue.
		ChannelAttributesEntry channelAttributesEntry = null;
		
		// The outer test lets the method return null at once when no channel or queue flag is set.
		if (channels  || channelAcls || queues || queueAcls)
			{
			nChannelAttributes attributes = null;
			
			if ((node.isChannel() && channels == false && channelAcls) || (!node.isChannel() && queues == false && queueAcls))
				{
				channelAttributesEntry = objFactory.createChannelAttributesEntry();
				// Only the full name is read in this branch, so the rest of the attributes are not
				// copied.
				channelAttributesEntry.setName(node.getAttributes().getFullName());
				}
			else				
				{
				channelAttributesEntry = objFactory.createChannelAttributesEntry();
				// fill in node details
				attributes = node.getAttributes();
				channelAttributesEntry.setName(attributes.getFullName());
				channelAttributesEntry.setTTL(attributes.getTTL());
				channelAttributesEntry.setCapacity(attributes.getMaxEvents());
				channelAttributesEntry.setClusterWide(attributes.isClusterWide());
				channelAttributesEntry.setJmsEngine(attributes.isJMSEngine());
				channelAttributesEntry.setMergeEngine(attributes.isMergeEngine());
				// A negative last event id is written as 0: -1 becomes 0, while 0 or 57 stay as
				// they are.
				long lastEID = node.getLastEID();
				if (lastEID < 0)
					lastEID = 0;
				channelAttributesEntry.setEID(lastEID);

	            // map the numeric channel type onto its export name
	            switch (attributes.getType())
			        {
			        // A type not matched by any case leaves the entry's type unset, since the
			        // switch has no default.
			        case nChannelAttributes.PAGED_TYPE:
		                channelAttributesEntry.setType("PAGED_TYPE");
		                break;		                
			        case nChannelAttributes.TRANSIENT_TYPE:
                        channelAttributesEntry.setType("TRANSIENT_TYPE");
                        break;
			        case nChannelAttributes.SIMPLE_TYPE:
	                    channelAttributesEntry.setType("SIMPLE_TYPE");
	                    break;
			        case nChannelAttributes.RELIABLE_TYPE:
	                    channelAttributesEntry.setType("RELIABLE_TYPE");
	                    break;
			        case nChannelAttributes.PERSISTENT_TYPE:
	                    channelAttributesEntry.setType("PERSISTENT_TYPE");
	                    break;
			        case nChannelAttributes.MIXED_TYPE:
	                    channelAttributesEntry.setType("MIXED_TYPE");
	                    break;
			        case nChannelAttributes.OFF_HEAP_TYPE:
                        channelAttributesEntry.setType("OFF_HEAP_TYPE");
                        break;
			        }
				}
			}
		return channelAttributesEntry;
		}

	/**
	 * Creates the store attributes 
	 * 
	 * @param node nLeafNode to export
	 * @return StorePropertiesEntry object
	 */
	private StorePropertiesEntry createStoreProperties(nLeafNode node)
		{
		StorePropertiesEntry storePropertiesEntry = null; 
			
		// Either definition flag yields full store properties for any node, whichever kind it is;
		// with only ACL flags set the result is null and no element is written.
		if (channels || queues)
			{
			nStoreProperties props = node.getAttributes().getProperties();
			storePropertiesEntry = objFactory.createStorePropertiesEntry();
			storePropertiesEntry.setCacheOnReload(props.getCacheOnReload());
			storePropertiesEntry.setClientMergeEngineClassname(props.getClientMergeEngineClassname());
			storePropertiesEntry.setFanoutArchiveTarget(props.getFanoutArchiveTarget());
			storePropertiesEntry.setEnableCaching(props.getEnableCaching());
			storePropertiesEntry.setEnableReadBuffering(props.getEnableReadBuffering());
			storePropertiesEntry.setSyncMaxBatchSize(props.getSyncMaxBatchSize());
			storePropertiesEntry.setHonorCapacityWhenFull(props.getHonorCapacityWhenFull());			
			storePropertiesEntry.setPerformAutomaticMaintenance(props.getPerformAutomaticMaintenance());
			storePropertiesEntry.setReadBufferSize(props.getReadBufferSize());
			storePropertiesEntry.setSyncBatchTime(props.getSyncBatchTime());
			storePropertiesEntry.setSyncOnEachWrite(props.canSyncOnEachWrite());
			storePropertiesEntry.setPriority(props.getPriority());
            storePropertiesEntry.setEnableMulticast(props.enableMulticast());
            storePropertiesEntry.setStampDictionary(props.getStampDictionary());
			}
		return storePropertiesEntry;
		}

	/**
	 * Creates the channel publishing keys if any
	 * 
	 * @param node nLeafNode to get the keys from
	 * @return list of ChannelKeyEntry objects
	 */
	private ChannelKeySet createChannelKeySet(nLeafNode node)
		{
		ChannelKeySet channelKeySet = null;
		
		// Returns null when channel definitions are off; with definitions on and no keys, the set
		// is empty but not null.
		if (channels)
			{
			channelKeySet = objFactory.createChannelKeySet();
            List<ChannelKeyEntry> channelKeyEntries = channelKeySet.getChannelKeyEntry();
            nChannelPublishKeys[] keys = node.getAttributes().getPublishKeys();
            if (keys != null && keys.length > 0)
				{
				for (int i = 0; i < keys.length; i++)
					{
					ChannelKeyEntry key = objFactory.createChannelKeyEntry();
                    // Each publish key keeps its name and depth, in array order.
                    key.setKeyName(keys[i].getName());
                    key.setKeyDepth(keys[i].getDepth());
					channelKeyEntries.add(key);
					}
				}
			}
		return channelKeySet;
		}

	/**
	 * Creates a list of joins
	 * 
	 * @param node nLeafNode to get the joins from
	 * @return list of ChannelJoinEntry objects
	 */
	private ChannelJoinSet createChannelJoinSet(nLeafNode node) throws Exception
		{
		ChannelJoinSet channelJoinSet = null;

		boolean validJoin = false;
		
		// The set is created when channels or joins is set but filled only under joins; validJoin
		// becomes true on the first join added, so the method returns null unless at least one
		// join was exported.
		if (channels || joins)
			{
            channelJoinSet = objFactory.createChannelJoinSet();
            List<ChannelJoinEntry> channelJoinEntries = channelJoinSet.getChannelJoinEntry();

            // Cluster membership decides how the two ends of a join are named.
            boolean withinACluster = node.getRealm().getCluster() != null;
			
			if (joins)
    			{
    			// Only outbound joins are listed, and a null enumeration is treated as having
    			// none.
    			Enumeration e = node.getOutboundJoins();
    			while ((e != null) && (e.hasMoreElements()))
				    {
                    nJoinDetails det =  (nJoinDetails) e.nextElement();
                    String absoluteParent = node.getAbsolutePath();
                    String absoluteRemote = det.getRemoteNode().getAbsolutePath();

                    // Inside a cluster the channels' full names replace the node paths for both
                    // the source and the destination.
                    if (withinACluster == true)
                        {
                        absoluteParent = node.getAttributes().getFullName();
                        absoluteRemote = det.getRemoteNode().getAttributes().getFullName();
                        }

                    ChannelJoinEntry channelJoinEntry = objFactory.createChannelJoinEntry();
                    channelJoinEntry.setTo(absoluteRemote);
                    // The selector, hop count, purge permission and archival flag are copied from
                    // the join details.
                    channelJoinEntry.setFilter(det.getSelector());
                    channelJoinEntry.setHopcount(det.getHopCount());
                    channelJoinEntry.setAllowPurge(det.allowPurgeRequests());
                    channelJoinEntry.setFrom(absoluteParent);
                    channelJoinEntry.setArchival(det.isArchival());
                    channelJoinEntries.add(channelJoinEntry);
			        validJoin = true;
    	    	    }
    			}
		    }
		//Should we actually add a 'join' set to the channel?
		//as long as there was (are) any joins of course..
		if (validJoin)
		    return channelJoinSet;
		
		return null;
		}

	private EventsSet createJndiEventsSet(nLeafNode node) throws JAXBException, nBaseClientException, Exception
    {
        EventsSet eventsSet = null;
        
       // Returns null unless JNDI export is on and this node is the naming channel checked below.
       if (jndi)
           {
           nChannelAttributes attributes = node.getAttributes();
           if (attributes != null)
               {
               // Only this exact full name qualifies; every other channel gets no events set.
               if (attributes.getFullName().equals("/naming/defaultContext"))
                   {
                   // The channel handle is found through the realm's session using the node's
                   // attributes.
                   nChannel channel = node.getRealm().getSession().findChannel(attributes);
                   // The count is read once before the loop; reading stops after that many events,
                   // so events published during the export are not waited for.
                   long cnt = node.getCurrentNumberOfEvents();
                   
                   eventsSet = objFactory.createEventsSet();
                   long start = 0;
                   
                   List<Event> events = eventsSet.getEvent();
                   // The iterator starts at position 0, so events are exported from the beginning
                   // of the channel in the order the iterator returns them.
                   nChannelIterator it = channel.createIterator(start);                                                  
                   while (cnt > 0)
                       {
                       nConsumeEvent event;
                       try
                           {
                           // Each read waits up to 5000 ms. A null result does not lower cnt, so
                           // the loop asks again; a timeout or any other exception ends the loop
                           // and keeps the events already gathered.
                           event = it.getNext(5000);
                           if (event != null)
                               {
                               ExportEventToXML(event, events);
                               cnt--;
                               }
                           } 
                       catch (nRequestTimedOutException e)
                           {
                           break;
                           } 
                       catch (Exception e)
                           {
                           break;
                           }
                       }
                   // Closed once the loop ends, whether it ran out of events or broke out early.
                   it.close();
                   }
               }
           }
       return eventsSet;
    }

   private void ExportEventToXML(nConsumeEvent event, List<Event> events) throws nBaseClientException 
   	{
       // The event id is wrapped in a BigInteger to match the schema type; the tag is copied as it
       // stands.
       Event eventObj = objFactory.createEvent();
       eventObj.setTag(event.getEventTag());
       eventObj.setId(BigInteger.valueOf(event.getEventID()));
       try
            {
            if (event.hasAttributes())
                {
                nEventAttributes evnAttr = event.getAttributes(); 
                Enumeration attrNamesEnum = evnAttr.getAttributeNamesEnumeration();
                
                EventAttribSet eventAttribSet = objFactory.createEventAttribSet();
                List<EventAttrib> attribs = eventAttribSet.getEventAttrib();
                
                // Attributes whose value is null are skipped; each value is written as its string
                // form with its simple class name as the type, so a Long 42 gives value "42" and
                // type "Long".
                while (attrNamesEnum.hasMoreElements())
                    {
                    String name = attrNamesEnum.nextElement().toString();
                    Object val = evnAttr.getAttribute(name);
                    if (val == null)
                        continue;
                    EventAttrib attr = objFactory.createEventAttrib();
                    attr.setName(name.toString());
                    attr.setValue(val.toString());
                    attr.setType(val.getClass().getSimpleName());
                    attribs.add(attr);
                    }
                eventObj.setEventAttribSet(eventAttribSet);
                }
            }
        catch (Exception e)
            {
            // A failure is printed and rethrown as nBaseClientException with the original message;
            // in createJndiEventsSet that exception is caught and ends the reading loop.
            System.out.println("\nEx while exporting event's attributes: "
                    + e.toString());
            throw new nBaseClientException(e.getMessage());
            }

        try
            {
            // Events without properties get no property set; properties are written the same way
            // as the attributes, with nulls skipped.
            nEventProperties evnProps = event.getProperties();
            if (evnProps != null)
                {
                EventPropSet eventPropSet = objFactory.createEventPropSet();
                List<EventProp> props = eventPropSet.getEventProp();

                nEventPropertiesIterator it = evnProps.getKeyIterator();
                while (it.hasNext())
                    {
                    String name = it.next().toString();
                    Object val = evnProps.get(name);
                    if (val == null)
                        continue;
                    EventProp prop = objFactory.createEventProp();
                    prop.setName(name.toString());
                    prop.setValue(val.toString());
                    prop.setType(val.getClass().getSimpleName());
                    props.add(prop);
                    }
                eventObj.setEventPropSet(eventPropSet);
                }
            }
        catch (Exception e)
                {
                System.out.println("\nEx while exporting event's props: "
                            + e.toString());
                throw new nBaseClientException(e.getMessage());
                }
        // The event is appended only after both its attributes and its properties were exported
        // without error.
        events.add(eventObj);
    }
    /**
	 * 
	 * Creates a Queue
	 * 
	 * @param nirvanaRealm
	 * @param node nLeafNode to export
	 */
	private void createQueueACL(NirvanaRealm nirvanaRealm, nLeafNode node) throws Exception
		{
		// Skips the queue entirely unless queue definitions or queue ACLs are wanted.
		if (queues || queueAcls)
			{
            QueueSet queueSet = null;
            // The first queue creates the set and attaches it to the root; later queues append to
            // that same set.
            if (nirvanaRealm.getQueueSet() == null)
                {
                queueSet = objFactory.createQueueSet();
                nirvanaRealm.setQueueSet(queueSet);
                }
            else
                queueSet = nirvanaRealm.getQueueSet();
            List<QueueEntry> queueEntries = queueSet.getQueueEntry();

			QueueEntry queueEntry = objFactory.createQueueEntry();
			// Whether attributes are full, name only or null is decided by createChannelAttributes
			// from the flags; store properties are null unless a definition flag is set.
			queueEntry.setChannelAttributesEntry(createChannelAttributes(node));
			queueEntry.setStorePropertiesEntry(createStoreProperties(node));
			if (queueAcls == true)
				{
                QueuePermissionSet queuePermissionSet = objFactory.createQueuePermissionSet();
				List<QueueACLEntry> queueUserACLEntries = queuePermissionSet.getQueueACLEntry();
                List<QueueGroupACLEntry> queueGroupACLEntries = queuePermissionSet.getQueueGroupACLEntry();
                
                Enumeration objectAcls = node.getACLs().getEntries();
				while (objectAcls.hasMoreElements())
					{
					// Queue ACL entries are read as nChannelACLEntry; peek comes from canRead,
					// push from canWrite and pop from canPop.
					nChannelACLEntry acl = (nChannelACLEntry) objectAcls.nextElement();
				// Group entries carry the group name without a host; individual entries carry
				// both.
				if (acl.isGroup())
					{
					QueueGroupACLEntry queueGroupACLEntry = objFactory.createQueueGroupACLEntry(); 
					queueGroupACLEntry.setGroupname(acl.getName());
					queueGroupACLEntry.setListACLEntries(acl.canList());
					queueGroupACLEntry.setModifyACLEntries(acl.canModify());
					queueGroupACLEntry.setFullControl(acl.hasFullPrivileges());
					queueGroupACLEntry.setPeek(acl.canRead());
					queueGroupACLEntry.setPop(acl.canPop());
                    queueGroupACLEntry.setPush(acl.canWrite());
                    queueGroupACLEntry.setPurge(acl.canPurge());
					queueGroupACLEntries.add(queueGroupACLEntry);
					}
				else
					{
					QueueACLEntry queueACLEntry = objFactory.createQueueACLEntry(); 
					queueACLEntry.setHost(acl.getHost());
					queueACLEntry.setName(acl.getName());
					queueACLEntry.setListACLEntries(acl.canList());
					queueACLEntry.setModifyACLEntries(acl.canModify());
					queueACLEntry.setFullControl(acl.hasFullPrivileges());
					queueACLEntry.setPeek(acl.canRead());
					queueACLEntry.setPop(acl.canPop());
					queueACLEntry.setPush(acl.canWrite());
					queueACLEntry.setPurge(acl.canPurge());
					queueUserACLEntries.add(queueACLEntry);
                	}
					}
                queueEntry.setQueuePermissionSet(queuePermissionSet);
                }
            // The queue is added whether or not it has a permission set.
            queueEntries.add(queueEntry);
			}
		}
	
	/**
	 * The channel's durables, or null when it has none, so that no empty element is written. The
	 * realm is given up to 15 seconds to deliver its durable information first.
	 */
	private DurableSet createDurableSet(nLeafNode node) throws Exception
		{
		try
			{
			// A failed or expired wait is ignored, and the export goes on with whatever durable
			// information the realm already has.
			node.getRealm().waitForDurableInformation(15000);
			}
		catch (Exception e)
			{
			}
		// The channel is looked up through the session to reach its durable manager; each
		// durable's name, event id, outstanding count, shared and serial flags and selector are
		// copied.
		nChannel chan = node.getRealm().getSession().findChannel(node.getAttributes());
		nDurable[] all = chan.getDurableManager().getAll();
		// A null or empty durable list yields null, so the channel gets no durable element.
		if (all == null || all.length == 0)
			return null;
		DurableSet durableSet = objFactory.createDurableSet();
		List<DurableEntry> entries = durableSet.getDurableEntry();
		for (nDurable durable : all)
			{
			DurableEntry entry = objFactory.createDurableEntry();
			entry.setName(durable.getName());
			entry.setEID(durable.getEID());
			entry.setOutstandingEvents(durable.getOutstandingEvents());
			entry.setShared(durable.isShared());
			entry.setSerial(durable.isSerial());
			entry.setSelector(durable.getSelector());
			entries.add(entry);
			}
		return durableSet;
		}

	/* Generate all of the security information for a channel
	 */
	private void createChannelACL(NirvanaRealm nirvanaRealm, nLeafNode node) throws Exception
		{
		// The JNDI flag passes this gate too, so the naming channel's events can be exported when
		// channel definitions are off.
		if (channels || channelAcls || jndi)
			{
            ChannelSet channelSet = null;
            // The first channel creates the set and attaches it to the root; later channels append
            // to it.
            if (nirvanaRealm.getChannelSet() == null)
                {
                channelSet = objFactory.createChannelSet();
                nirvanaRealm.setChannelSet(channelSet);
                }
            else
                channelSet = nirvanaRealm.getChannelSet();
    		List<ChannelEntry> channelEntries = channelSet.getChannelEntry();
    		ChannelEntry channelEntry = objFactory.createChannelEntry();
    		// channels is saved here and forced true when an events set was produced, so the
    		// naming channel gets full attributes, store properties and keys; the finally block
    		// restores the saved value even when an exception escapes.
    		boolean tmp = channels;
    		try
    		    {
                if (jndi == true)
                    {
                    EventsSet eventsSet = createJndiEventsSet(node);
                    if (eventsSet != null)
                        {
                        channelEntry.setEventsSet(eventsSet);
                        channels = true;
                        }
                    }
                
    			channelEntry.setChannelAttributesEntry(createChannelAttributes(node));
    			channelEntry.setStorePropertiesEntry(createStoreProperties(node));
    			// Keys are checked before the call so a channel without publish keys gets no key
    			// set; with channels off, createChannelKeySet returns null anyway.
    			if ((node.getAttributes().getPublishKeys() != null) && (node.getAttributes().getPublishKeys().length > 0))
    				channelEntry.setChannelKeySet(createChannelKeySet(node));
                }
            finally
                {
                channels = tmp;
                }

			// Evaluate - cannot see inbound joins
            if (joins)
                {
                // A null result, meaning no joins were exported, leaves the entry without a join
                // set.
                ChannelJoinSet channelJoinSet = createChannelJoinSet(node);
                if (channelJoinSet != null)
                    channelEntry.setChannelJoinSet(channelJoinSet);
                }

            if (durables)
                {
                // Durables are fetched only when asked for, because each call may wait up to 15
                // seconds.
                DurableSet durableSet = createDurableSet(node);
                if (durableSet != null)
                    channelEntry.setDurableSet(durableSet);
                }
			
			if (channelAcls == true)
				{
                ChannelPermissionSet channelPermissionSet = objFactory.createChannelPermissionSet();
				List<ChannelACLEntry> channelUserACLEntries = channelPermissionSet.getChannelACLEntry();
                List<ChannelGroupACLEntry> channelGroupACLEntries = channelPermissionSet.getChannelGroupACLEntry();
                
                Enumeration objectAcls = node.getACLs().getEntries();
				while (objectAcls.hasMoreElements())
					{
					// Channel ACL mapping: subscribe comes from canRead, publish from canWrite and
					// purge events from canPurge, alongside the last EID and named subscription
					// rights.
					nChannelACLEntry acl = (nChannelACLEntry) objectAcls.nextElement();
				if (acl.isGroup())
					{
					ChannelGroupACLEntry groupACLEntry = objFactory.createChannelGroupACLEntry(); 
					groupACLEntry.setGroupname(acl.getName());
					groupACLEntry.setListACLEntries(acl.canList());
					groupACLEntry.setModifyACLEntries(acl.canModify());
					groupACLEntry.setFullControl(acl.hasFullPrivileges());
					groupACLEntry.setGetLastEID(acl.canGetLastEID());
					groupACLEntry.setPublish(acl.canWrite());
					groupACLEntry.setSubscribe(acl.canRead());
					groupACLEntry.setPurgeEvents(acl.canPurge());
					groupACLEntry.setUseNamedSubcription(acl.canUseNamedSubscription());
					channelGroupACLEntries.add(groupACLEntry);
					}
				else
					{
					ChannelACLEntry channelACLEntry = objFactory.createChannelACLEntry(); 
					channelACLEntry.setHost(acl.getHost());
					channelACLEntry.setName(acl.getName());
					channelACLEntry.setListACLEntries(acl.canList());
					channelACLEntry.setModifyACLEntries(acl.canModify());
					channelACLEntry.setFullControl(acl.hasFullPrivileges());
					channelACLEntry.setGetLastEID(acl.canGetLastEID());
                	channelACLEntry.setPublish(acl.canWrite());
					channelACLEntry.setSubscribe(acl.canRead());
					channelACLEntry.setPurgeEvents(acl.canPurge());
					channelACLEntry.setUseNamedSubcription(acl.canUseNamedSubscription());
					channelUserACLEntries.add(channelACLEntry);
                	}
					}
                channelEntry.setChannelPermissionSet(channelPermissionSet);
                }
            // The entry is added for every channel that passed the gate, with whichever parts the
            // flags produced.
            channelEntries.add(channelEntry);
			}
		}
	
	
	private void createRealmACLList(RealmPermissionSet realmPermissionSet, Enumeration acls)
		{
		// Splits the realm ACL into individual entries and group entries, kept in two separate
		// lists of the same permission set.
		List<RealmACLEntry> realmACLEntries = realmPermissionSet.getRealmACLEntry();
		List<RealmGroupACLEntry> realmGroupACLEntries = realmPermissionSet.getRealmGroupACLEntry();
		while (acls.hasMoreElements())
			{
			nRealmACLEntry entry = (nRealmACLEntry) acls.nextElement();
			if (entry.isGroup())
				{
				RealmGroupACLEntry realmGroupACLEntry = null; 
				
				try
					{
					// createRealmGroupACLEntry declares checked exceptions, so the call is
					// wrapped; a failure prints the stack trace and the loop continues.
					realmGroupACLEntry = createRealmGroupACLEntry(entry);
					}
				catch(Exception ex) { ex.printStackTrace();} 
				realmGroupACLEntries.add(realmGroupACLEntry);
				}
			else
				realmACLEntries.add(createRealmACLEntry(entry));
			}
		}
	
	/**
	 * Generates all of the ACL information for the realm
	 *  
	 * @param realmPermissionSet
	 * @param a nACL to export
	 */
	private void createRealmACL(RealmPermissionSet realmPermissionSet, nACL a)
		{
		// Only unwraps the ACL's entry enumeration for createRealmACLList.
		createRealmACLList(realmPermissionSet, a.getEntries());
		}

	
	/**
	 * Creates a realm ACL entry from nRealmACLEntry 
	 * 
	 * @param acl nRealmACLEntry object to export
	 * @return RealmACLEntry jaxb object
	 */
    private RealmACLEntry createRealmACLEntry(nRealmACLEntry acl)
		{
		// Individual realm ACL entries carry name and host, with each permission flag copied from
		// the matching check on the source entry.
		RealmACLEntry realmACLEntry = objFactory.createRealmACLEntry(); 
		realmACLEntry.setName(acl.getName());
		realmACLEntry.setHost(acl.getHost());
		realmACLEntry.setConnectToRealm(acl.canAccessTheRealm());
		realmACLEntry.setChangeRealmConfig(acl.canConfigureRealm());
		realmACLEntry.setAddremoveChannels(acl.canManageChannels());
		realmACLEntry.setAddremoveJoins(acl.canManageJoins());
		realmACLEntry.setOverrideConnectionCount(acl.canOverrideConnectionCount());
		realmACLEntry.setAddremoveRealms(acl.canManageRealm());
		realmACLEntry.setFullControl(acl.hasFullPrivileges());
		realmACLEntry.setListACLEntries(acl.canList());
		realmACLEntry.setModifyACLEntries(acl.canModify());
		realmACLEntry.setUseAdminAPI(acl.canUseAdminAPI());
		realmACLEntry.setCreateP2PService(acl.canManageP2PServices());
        realmACLEntry.setManageDatagroups(acl.canManageDataGroups());
        realmACLEntry.setPublishDatagroups(acl.canPublishToGlobalDataGroup());
        realmACLEntry.setOwnDatagroups(acl.canTakeOwnershipOfDataGroup());

        return realmACLEntry;
		}
	
	/**
	 * Creates a realm Group ACL entry from nRealmACLEntry 
	 * 
	 * @param acl nRealmACLEntry object to export
	 * @return RealmGroupACLEntry jaxb object
	 */
    private RealmGroupACLEntry createRealmGroupACLEntry(nRealmACLEntry acl) throws javax.xml.bind.JAXBException, Exception
		{
		// Group entries carry only the group name and the same permission flags as individual
		// entries.
		RealmGroupACLEntry realmGroupACLEntry = objFactory.createRealmGroupACLEntry();
		realmGroupACLEntry.setGroupname(acl.getName());
		realmGroupACLEntry.setConnectToRealm(acl.canAccessTheRealm());
		realmGroupACLEntry.setChangeRealmConfig(acl.canConfigureRealm());
		realmGroupACLEntry.setAddremoveChannels(acl.canManageChannels());
		realmGroupACLEntry.setAddremoveJoins(acl.canManageJoins());
		realmGroupACLEntry.setOverrideConnectionCount(acl.canOverrideConnectionCount());
		realmGroupACLEntry.setAddremoveRealms(acl.canManageRealm());
		realmGroupACLEntry.setFullControl(acl.hasFullPrivileges());
		realmGroupACLEntry.setListACLEntries(acl.canList());
		realmGroupACLEntry.setModifyACLEntries(acl.canModify());
		realmGroupACLEntry.setUseAdminAPI(acl.canUseAdminAPI());
		realmGroupACLEntry.setCreateP2PService(acl.canManageP2PServices());
        realmGroupACLEntry.setManageDatagroups(acl.canManageDataGroups());
        realmGroupACLEntry.setOwnDatagroups(acl.canTakeOwnershipOfDataGroup());
        realmGroupACLEntry.setPublishDatagroups(acl.canPublishToGlobalDataGroup());
        
        return realmGroupACLEntry;
		}
	
	/**
	 * Creates a InterfaceACLEntry
	 * 
	 * @param acl nInterfaceViaEntry object to export
	 * @return InterfaceACLEntry jaxb object
	 */
	private InterfaceACLEntry createInterfaceACLEntry(nInterfaceViaEntry acl)
		{
		// Individual via entries carry only name and host; via entries have no permission flags.
		InterfaceACLEntry interfaceACLEntry = objFactory.createInterfaceACLEntry(); 
		interfaceACLEntry.setName(acl.getName());
		interfaceACLEntry.setHost(acl.getHost());
		return interfaceACLEntry;
		}
	
	/**
	 * Creates an InterfaceGroupACLEntry
	 * 
	 * @param acl nInterfaceViaEntry object to export
	 * @return InterfaceGroupACLEntry jaxb object
	 */
	private InterfaceGroupACLEntry createInterfaceGroupACLEntry(nInterfaceViaEntry acl)
	throws javax.xml.bind.JAXBException, Exception
		{
		// Group via entries carry only the group name.
		InterfaceGroupACLEntry interfaceGroupACLEntry = objFactory.createInterfaceGroupACLEntry(); 
		interfaceGroupACLEntry.setGroupname(acl.getName());
		return interfaceGroupACLEntry;
		}

	/**
	 * Creates the nirvana plugins and add them to the interface entries list given 
	 * 
	 * @param realmInterfacePluginEntries List of RealmInterfacePluginEntry
	 * @param Plugins Vector of plugins to export
	 */
    private void createPlugins(List<RealmInterfacePluginEntry> realmInterfacePluginEntries,
	        Vector Plugins)
	    {
        // Each plugin's name is compared, ignoring case, with eight known names to choose its
        // typed entry. A name that matches none still produces an entry holding only the mount
        // point and name.
        for (int j = 0; j < Plugins.size(); j++)
	        {
	        nPluginConfiguration p = (nPluginConfiguration) Plugins.elementAt(j);
  			String name = p.getName();
            RealmInterfacePluginEntry realmInterfacePlugin = objFactory.createRealmInterfacePluginEntry();  			
  			if (name.equalsIgnoreCase("File Plugin"))
  				{
                NirvanaFilePluginEntry fp = objFactory.createNirvanaFilePluginEntry();  			
  				createFilePlugin(fp, p);
  				realmInterfacePlugin.setNirvanaFilePlugin(fp);	
  				}
  			else if (name.equalsIgnoreCase("Nirvana XML Plugin"))
  				{
                NirvanaXMLPluginEntry xmlp = objFactory.createNirvanaXMLPluginEntry();  			  				
  				createXMLPlugin(xmlp, p);
                realmInterfacePlugin.setNirvanaXMLPlugin(xmlp);	
  				}
  			else if (name.equalsIgnoreCase("Proxy Pass through Plugin"))
  				{
                NirvanaProxyPassThroughPluginEntry ppp = objFactory.createNirvanaProxyPassThroughPluginEntry();  			  				
	            createProxyPlugin(ppp, p);
                realmInterfacePlugin.setNirvanaProxyPassThroughPlugin(ppp);
	            }
            else if (name.equalsIgnoreCase("Nirvana SOAP Plugin"))
                {
                NirvanaSOAPPluginEntry spp = objFactory.createNirvanaSOAPPluginEntry();
                createSOAPPlugin(spp, p);
                realmInterfacePlugin.setNirvanaSOAPPlugin(spp);
  				}
            else if (name.equalsIgnoreCase("Nirvana REST plugin"))
                {
                NirvanaRESTPluginEntry srp = objFactory.createNirvanaRESTPluginEntry();
                createRESTPlugin(srp, p);
                realmInterfacePlugin.setNirvanaRESTPlugin(srp);	
                }
            else if (name.equalsIgnoreCase("Realm Status Plugin"))
                {
                NirvanaStatusPluginEntry srp = objFactory.createNirvanaStatusPluginEntry();
                createStatusPlugin(srp, p);
                realmInterfacePlugin.setNirvanaStatusPlugin(srp);
                }
            else if (name.equalsIgnoreCase("ServletPlugin"))
                {
                NirvanaServletPluginEntry srp = objFactory.createNirvanaServletPluginEntry();
                createServletlugin(srp, p);
                realmInterfacePlugin.setNirvanaServletPlugin(srp);	
  				}
  			else if (name.equalsIgnoreCase("Change Password Plugin"))
  				{
                NirvanaPasswordPluginEntry srp = objFactory.createNirvanaPasswordPluginEntry();
                createPasswordPlugin(srp, p);
                realmInterfacePlugin.setNirvanaPasswordPlugin(srp);	
                }

            // Mount point and name are set on every plugin entry, including the known kinds, after
            // the typed part.
            realmInterfacePlugin.setMountPoint(p.getMountPoint());
            realmInterfacePlugin.setName(p.getName());
            realmInterfacePluginEntries.add(realmInterfacePlugin);            
	        }
	    }

    private void createRESTPlugin(NirvanaRESTPluginEntry nirvanaRestPluginEntry, nPluginConfiguration pConfig)
        {
        List<PluginConfigEntryType> pluginConfigEntries= nirvanaRestPluginEntry.getPluginConfigEntry();
        
        // Copies each configuration entry of the REST plugin as name, value and description, in
        // index order.
        for (int k = 0; k < pConfig.size(); k++)
            {
            nPluginConfigEntry config = pConfig.elementAt(k);
            PluginConfigEntryType config1 = objFactory.createPluginConfigEntryType();
            config1.setName(config.getName());
            config1.setValue(config.getValue());
            config1.setDescription(config.getDescription());
            pluginConfigEntries.add(config1);
            }
        }    
    
    private void createPasswordPlugin(NirvanaPasswordPluginEntry nirvanaPasswordPluginEntry, nPluginConfiguration pConfig)
        {
        List<PluginConfigEntryType> pluginConfigEntries= nirvanaPasswordPluginEntry.getPluginConfigEntry();
        
        // Copies the password plugin's configuration entries in index order, keeping name, value
        // and description.
        for (int k = 0; k < pConfig.size(); k++)
            {
            nPluginConfigEntry config = pConfig.elementAt(k);
            PluginConfigEntryType config1 = objFactory.createPluginConfigEntryType();
            config1.setName(config.getName());
            config1.setValue(config.getValue());
            config1.setDescription(config.getDescription());
            pluginConfigEntries.add(config1);
            }
        }    

    private void createServletlugin(NirvanaServletPluginEntry nirvanaServletPluginEntry, nPluginConfiguration pConfig)
        {
        List<PluginConfigEntryType> pluginConfigEntries= nirvanaServletPluginEntry.getPluginConfigEntry();
        
        // The servlet plugin's configuration entries are copied one by one into generic
        // PluginConfigEntryType elements.
        for (int k = 0; k < pConfig.size(); k++)
            {
            nPluginConfigEntry config = pConfig.elementAt(k);
            PluginConfigEntryType config1 = objFactory.createPluginConfigEntryType();
            config1.setName(config.getName());
            config1.setValue(config.getValue());
            config1.setDescription(config.getDescription());
            pluginConfigEntries.add(config1);
            }
        }    

    private void createStatusPlugin(NirvanaStatusPluginEntry nirvanaStatusPluginEntry, nPluginConfiguration pConfig)
        {
        List<PluginConfigEntryType> pluginConfigEntries= nirvanaStatusPluginEntry.getPluginConfigEntry();
        
        // Status plugin entries are copied in the same way as the other plugin kinds, one element
        // per configuration entry.
        for (int k = 0; k < pConfig.size(); k++)
            {
            nPluginConfigEntry config = pConfig.elementAt(k);
            PluginConfigEntryType config1 = objFactory.createPluginConfigEntryType();
            config1.setName(config.getName());
            config1.setValue(config.getValue());
            config1.setDescription(config.getDescription());
            pluginConfigEntries.add(config1);
            }
        }    
	/**
	 * Gets the file plugin entries and creates them.
	 * 
	 * @param nirvanaFilePluginEntry NirvanaFilePluginEntry object
	 * @param pConfig nPluginConfiguration to use for reference
	 */
	private void createFilePlugin(NirvanaFilePluginEntry nirvanaFilePluginEntry, nPluginConfiguration pConfig)
		{
		// create the plugin entries 
        List<PluginConfigEntryType> pluginConfigEntries= nirvanaFilePluginEntry.getPluginConfigEntry();
		
		// Walks the file plugin's configuration by index, writing one element per entry; an empty
		// configuration leaves the list empty.
		for (int k = 0; k < pConfig.size(); k++)
			{
			nPluginConfigEntry config = pConfig.elementAt(k);
            PluginConfigEntryType config1 = objFactory.createPluginConfigEntryType();
            config1.setName(config.getName());
            config1.setValue(config.getValue());
            config1.setDescription(config.getDescription());
            pluginConfigEntries.add(config1);
			}
		}	

	/**
	 * Gets the Nirvana XML plugin entries and creates them.
	 * 
	 * @param nirvanaXMLPluginEntry NirvanaXMLPluginEntry object
	 * @param pConfig nPluginConfiguration to use for reference
	 */
	private void createXMLPlugin(NirvanaXMLPluginEntry nirvanaXMLPluginEntry, nPluginConfiguration pConfig)
		{
		// create the plugin entries 
        List<PluginConfigEntryType> pluginConfigEntries= nirvanaXMLPluginEntry.getPluginConfigEntry();
		
		// XML plugin entries keep their index order in the exported list.
		for (int k = 0; k < pConfig.size(); k++)
			{
			nPluginConfigEntry config = pConfig.elementAt(k);
            PluginConfigEntryType config1 = objFactory.createPluginConfigEntryType();
            config1.setName(config.getName());
            config1.setValue(config.getValue());
            config1.setDescription(config.getDescription());
            pluginConfigEntries.add(config1);
			}

		}	

	/**
	 * Gets the Nirvana proxy plugin entries and creates them.
	 * 
	 * @param nirvanaProxyPassThroughPluginEntry NirvanaProxyPassThroughPluginEntry object
	 * @param pConfig nPluginConfiguration to use for reference
	 */
	private  void createProxyPlugin(NirvanaProxyPassThroughPluginEntry nirvanaProxyPassThroughPluginEntry, nPluginConfiguration pConfig)
		{
		// create the plugin entries 
        List<PluginConfigEntryType> pluginConfigEntries= nirvanaProxyPassThroughPluginEntry.getPluginConfigEntry();
		
		// Proxy pass-through entries are copied with name, value and description, in index order.
		for (int k = 0; k < pConfig.size(); k++)
			{
			nPluginConfigEntry config = pConfig.elementAt(k);
            PluginConfigEntryType config1 = objFactory.createPluginConfigEntryType();
            config1.setName(config.getName());
            config1.setValue(config.getValue());
            config1.setDescription(config.getDescription());
            pluginConfigEntries.add(config1);
			}
		}	

    
    	/**
    	 * Gets the Nirvana SOAP plugin entries and creates them.
    	 * 
    	 * @param nirvanaSOAPPluginEntry NirvanaSOAPPluginEntry object
    	 * @param pConfig nPluginConfiguration to use for reference
    	 */
    	private void createSOAPPlugin(NirvanaSOAPPluginEntry nirvanaSOAPPluginEntry, nPluginConfiguration pConfig)
    		{
    		// create the plugin entries 
            List<PluginConfigEntryType> pluginConfigEntries= nirvanaSOAPPluginEntry.getPluginConfigEntry();
    		
    		// SOAP plugin entries are copied in index order; an empty configuration adds no
    		// elements.
    		for (int k = 0; k < pConfig.size(); k++)
    			{
    			nPluginConfigEntry config = pConfig.elementAt(k);
                PluginConfigEntryType config1 = objFactory.createPluginConfigEntryType();
                config1.setName(config.getName());
                config1.setValue(config.getValue());
                config1.setDescription(config.getDescription());
                pluginConfigEntries.add(config1);
    			}
    		}
	}
