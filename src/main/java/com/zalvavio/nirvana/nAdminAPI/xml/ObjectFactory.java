package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Creates the objects of the realm XML binding. Being the package's registry, it is also what
 * JAXBContext.newInstance("com.zalvavio.nirvana.nAdminAPI.xml") loads: every class reachable from
 * these methods is known to that context.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates a factory for the realm XML classes.
     */
    public ObjectFactory() {
    }

    /**
     * Creates an instance of {@link ChannelACLEntry}.
     */
    public ChannelACLEntry createChannelACLEntry() {
        return new ChannelACLEntry();
    }

    /**
     * Creates an instance of {@link ChannelAttributesEntry}.
     */
    public ChannelAttributesEntry createChannelAttributesEntry() {
        return new ChannelAttributesEntry();
    }

    /**
     * Creates an instance of {@link ChannelEntry}.
     */
    public ChannelEntry createChannelEntry() {
        return new ChannelEntry();
    }

    /**
     * Creates an instance of {@link ChannelGroupACLEntry}.
     */
    public ChannelGroupACLEntry createChannelGroupACLEntry() {
        return new ChannelGroupACLEntry();
    }

    /**
     * Creates an instance of {@link ChannelJoinEntry}.
     */
    public ChannelJoinEntry createChannelJoinEntry() {
        return new ChannelJoinEntry();
    }

    /**
     * Creates an instance of {@link ChannelJoinSet}.
     */
    public ChannelJoinSet createChannelJoinSet() {
        return new ChannelJoinSet();
    }

    /**
     * Creates an instance of {@link ChannelKeyEntry}.
     */
    public ChannelKeyEntry createChannelKeyEntry() {
        return new ChannelKeyEntry();
    }

    /**
     * Creates an instance of {@link ChannelKeySet}.
     */
    public ChannelKeySet createChannelKeySet() {
        return new ChannelKeySet();
    }

    /**
     * Creates an instance of {@link ChannelPermissionSet}.
     */
    public ChannelPermissionSet createChannelPermissionSet() {
        return new ChannelPermissionSet();
    }

    /**
     * Creates an instance of {@link ChannelSet}.
     */
    public ChannelSet createChannelSet() {
        return new ChannelSet();
    }

    /**
     * Creates an instance of {@link ClusterEntry}.
     */
    public ClusterEntry createClusterEntry() {
        return new ClusterEntry();
    }

    /**
     * Creates an instance of {@link ClusterMember}.
     */
    public ClusterMember createClusterMember() {
        return new ClusterMember();
    }

    /**
     * Creates an instance of {@link ClusterSet}.
     */
    public ClusterSet createClusterSet() {
        return new ClusterSet();
    }

    /**
     * Creates an instance of {@link ClusterSite}.
     */
    public ClusterSite createClusterSite() {
        return new ClusterSite();
    }

    /**
     * Creates an instance of {@link ConfigGroup}.
     */
    public ConfigGroup createConfigGroup() {
        return new ConfigGroup();
    }

    /**
     * Creates an instance of {@link ConfigItem}.
     */
    public ConfigItem createConfigItem() {
        return new ConfigItem();
    }

    /**
     * Creates an instance of {@link ConflationAttributesEntry}.
     */
    public ConflationAttributesEntry createConflationAttributesEntry() {
        return new ConflationAttributesEntry();
    }

    /**
     * Creates an instance of {@link CustomHeadersConfigEntryType}.
     */
    public CustomHeadersConfigEntryType createCustomHeadersConfigEntryType() {
        return new CustomHeadersConfigEntryType();
    }

    /**
     * Creates an instance of {@link DataGroupAttributesEntry}.
     */
    public DataGroupAttributesEntry createDataGroupAttributesEntry() {
        return new DataGroupAttributesEntry();
    }

    /**
     * Creates an instance of {@link DataGroupEntry}.
     */
    public DataGroupEntry createDataGroupEntry() {
        return new DataGroupEntry();
    }

    /**
     * Creates an instance of {@link DataGroupPublisherEntry}.
     */
    public DataGroupPublisherEntry createDataGroupPublisherEntry() {
        return new DataGroupPublisherEntry();
    }

    /**
     * Creates an instance of {@link DataGroupSet}.
     */
    public DataGroupSet createDataGroupSet() {
        return new DataGroupSet();
    }

    /**
     * Creates an instance of {@link DurableEntry}.
     */
    public DurableEntry createDurableEntry() {
        return new DurableEntry();
    }

    /**
     * Creates an instance of {@link DurableSet}.
     */
    public DurableSet createDurableSet() {
        return new DurableSet();
    }

    /**
     * Creates an instance of {@link Event}.
     */
    public Event createEvent() {
        return new Event();
    }

    /**
     * Creates an instance of {@link EventAttrib}.
     */
    public EventAttrib createEventAttrib() {
        return new EventAttrib();
    }

    /**
     * Creates an instance of {@link EventAttribSet}.
     */
    public EventAttribSet createEventAttribSet() {
        return new EventAttribSet();
    }

    /**
     * Creates an instance of {@link EventProp}.
     */
    public EventProp createEventProp() {
        return new EventProp();
    }

    /**
     * Creates an instance of {@link EventPropSet}.
     */
    public EventPropSet createEventPropSet() {
        return new EventPropSet();
    }

    /**
     * Creates an instance of {@link EventsSet}.
     */
    public EventsSet createEventsSet() {
        return new EventsSet();
    }

    /**
     * Creates an instance of {@link InterfaceACLEntry}.
     */
    public InterfaceACLEntry createInterfaceACLEntry() {
        return new InterfaceACLEntry();
    }

    /**
     * Creates an instance of {@link InterfaceGroupACLEntry}.
     */
    public InterfaceGroupACLEntry createInterfaceGroupACLEntry() {
        return new InterfaceGroupACLEntry();
    }

    /**
     * Creates an instance of {@link InterfacePermissionSet}.
     */
    public InterfacePermissionSet createInterfacePermissionSet() {
        return new InterfacePermissionSet();
    }

    /**
     * Creates an instance of {@link JavascriptConfigEntryType}.
     */
    public JavascriptConfigEntryType createJavascriptConfigEntryType() {
        return new JavascriptConfigEntryType();
    }

    /**
     * Creates an instance of {@link NamedObjectEntry}.
     */
    public NamedObjectEntry createNamedObjectEntry() {
        return new NamedObjectEntry();
    }

    /**
     * Creates an instance of {@link NamedObjectSet}.
     */
    public NamedObjectSet createNamedObjectSet() {
        return new NamedObjectSet();
    }

    /**
     * Creates an instance of {@link NestedGroupEntry}.
     */
    public NestedGroupEntry createNestedGroupEntry() {
        return new NestedGroupEntry();
    }

    /**
     * Creates an instance of {@link NirvanaFilePluginEntry}.
     */
    public NirvanaFilePluginEntry createNirvanaFilePluginEntry() {
        return new NirvanaFilePluginEntry();
    }

    /**
     * Creates an instance of {@link NirvanaHealthMonitorPluginEntry}.
     */
    public NirvanaHealthMonitorPluginEntry createNirvanaHealthMonitorPluginEntry() {
        return new NirvanaHealthMonitorPluginEntry();
    }

    /**
     * Creates an instance of {@link NirvanaPasswordPluginEntry}.
     */
    public NirvanaPasswordPluginEntry createNirvanaPasswordPluginEntry() {
        return new NirvanaPasswordPluginEntry();
    }

    /**
     * Creates an instance of {@link NirvanaProxyPassThroughPluginEntry}.
     */
    public NirvanaProxyPassThroughPluginEntry createNirvanaProxyPassThroughPluginEntry() {
        return new NirvanaProxyPassThroughPluginEntry();
    }

    /**
     * Creates an instance of {@link NirvanaRESTPluginEntry}.
     */
    public NirvanaRESTPluginEntry createNirvanaRESTPluginEntry() {
        return new NirvanaRESTPluginEntry();
    }

    /**
     * Creates an instance of {@link NirvanaRealm}.
     */
    public NirvanaRealm createNirvanaRealm() {
        return new NirvanaRealm();
    }

    /**
     * Creates an instance of {@link NirvanaSOAPPluginEntry}.
     */
    public NirvanaSOAPPluginEntry createNirvanaSOAPPluginEntry() {
        return new NirvanaSOAPPluginEntry();
    }

    /**
     * Creates an instance of {@link NirvanaServletPluginEntry}.
     */
    public NirvanaServletPluginEntry createNirvanaServletPluginEntry() {
        return new NirvanaServletPluginEntry();
    }

    /**
     * Creates an instance of {@link NirvanaStatusPluginEntry}.
     */
    public NirvanaStatusPluginEntry createNirvanaStatusPluginEntry() {
        return new NirvanaStatusPluginEntry();
    }

    /**
     * Creates an instance of {@link NirvanaXMLPluginEntry}.
     */
    public NirvanaXMLPluginEntry createNirvanaXMLPluginEntry() {
        return new NirvanaXMLPluginEntry();
    }

    /**
     * Creates an instance of {@link PluginConfigEntryType}.
     */
    public PluginConfigEntryType createPluginConfigEntryType() {
        return new PluginConfigEntryType();
    }

    /**
     * Creates an instance of {@link ProtobufDescriptorEntry}.
     */
    public ProtobufDescriptorEntry createProtobufDescriptorEntry() {
        return new ProtobufDescriptorEntry();
    }

    /**
     * Creates an instance of {@link QueueACLEntry}.
     */
    public QueueACLEntry createQueueACLEntry() {
        return new QueueACLEntry();
    }

    /**
     * Creates an instance of {@link QueueEntry}.
     */
    public QueueEntry createQueueEntry() {
        return new QueueEntry();
    }

    /**
     * Creates an instance of {@link QueueGroupACLEntry}.
     */
    public QueueGroupACLEntry createQueueGroupACLEntry() {
        return new QueueGroupACLEntry();
    }

    /**
     * Creates an instance of {@link QueuePermissionSet}.
     */
    public QueuePermissionSet createQueuePermissionSet() {
        return new QueuePermissionSet();
    }

    /**
     * Creates an instance of {@link QueueSet}.
     */
    public QueueSet createQueueSet() {
        return new QueueSet();
    }

    /**
     * Creates an instance of {@link RealmACLEntry}.
     */
    public RealmACLEntry createRealmACLEntry() {
        return new RealmACLEntry();
    }

    /**
     * Creates an instance of {@link RealmConfiguration}.
     */
    public RealmConfiguration createRealmConfiguration() {
        return new RealmConfiguration();
    }

    /**
     * Creates an instance of {@link RealmEntry}.
     */
    public RealmEntry createRealmEntry() {
        return new RealmEntry();
    }

    /**
     * Creates an instance of {@link RealmGroupACLEntry}.
     */
    public RealmGroupACLEntry createRealmGroupACLEntry() {
        return new RealmGroupACLEntry();
    }

    /**
     * Creates an instance of {@link RealmInterfaceEntry}.
     */
    public RealmInterfaceEntry createRealmInterfaceEntry() {
        return new RealmInterfaceEntry();
    }

    /**
     * Creates an instance of {@link RealmInterfacePluginEntry}.
     */
    public RealmInterfacePluginEntry createRealmInterfacePluginEntry() {
        return new RealmInterfacePluginEntry();
    }

    /**
     * Creates an instance of {@link RealmInterfaceSSLConfig}.
     */
    public RealmInterfaceSSLConfig createRealmInterfaceSSLConfig() {
        return new RealmInterfaceSSLConfig();
    }

    /**
     * Creates an instance of {@link RealmInterfaceSet}.
     */
    public RealmInterfaceSet createRealmInterfaceSet() {
        return new RealmInterfaceSet();
    }

    /**
     * Creates an instance of {@link RealmInterfaceSupportedCipher}.
     */
    public RealmInterfaceSupportedCipher createRealmInterfaceSupportedCipher() {
        return new RealmInterfaceSupportedCipher();
    }

    /**
     * Creates an instance of {@link RealmInterfaceSupportedCipherSet}.
     */
    public RealmInterfaceSupportedCipherSet createRealmInterfaceSupportedCipherSet() {
        return new RealmInterfaceSupportedCipherSet();
    }

    /**
     * Creates an instance of {@link RealmMulticastAdvancedConfigurationEntry}.
     */
    public RealmMulticastAdvancedConfigurationEntry createRealmMulticastAdvancedConfigurationEntry() {
        return new RealmMulticastAdvancedConfigurationEntry();
    }

    /**
     * Creates an instance of {@link RealmMulticastBasicConfigurationEntry}.
     */
    public RealmMulticastBasicConfigurationEntry createRealmMulticastBasicConfigurationEntry() {
        return new RealmMulticastBasicConfigurationEntry();
    }

    /**
     * Creates an instance of {@link RealmMulticastConfigurationEntry}.
     */
    public RealmMulticastConfigurationEntry createRealmMulticastConfigurationEntry() {
        return new RealmMulticastConfigurationEntry();
    }

    /**
     * Creates an instance of {@link RealmMulticastSecurityConfigurationEntry}.
     */
    public RealmMulticastSecurityConfigurationEntry createRealmMulticastSecurityConfigurationEntry() {
        return new RealmMulticastSecurityConfigurationEntry();
    }

    /**
     * Creates an instance of {@link RealmNHPInterfaceEntry}.
     */
    public RealmNHPInterfaceEntry createRealmNHPInterfaceEntry() {
        return new RealmNHPInterfaceEntry();
    }

    /**
     * Creates an instance of {@link RealmNHPSInterfaceEntry}.
     */
    public RealmNHPSInterfaceEntry createRealmNHPSInterfaceEntry() {
        return new RealmNHPSInterfaceEntry();
    }

    /**
     * Creates an instance of {@link RealmNSPInterfaceEntry}.
     */
    public RealmNSPInterfaceEntry createRealmNSPInterfaceEntry() {
        return new RealmNSPInterfaceEntry();
    }

    /**
     * Creates an instance of {@link RealmNSPSInterfaceEntry}.
     */
    public RealmNSPSInterfaceEntry createRealmNSPSInterfaceEntry() {
        return new RealmNSPSInterfaceEntry();
    }

    /**
     * Creates an instance of {@link RealmPermissionSet}.
     */
    public RealmPermissionSet createRealmPermissionSet() {
        return new RealmPermissionSet();
    }

    /**
     * Creates an instance of {@link RealmSHMConfigurationEntry}.
     */
    public RealmSHMConfigurationEntry createRealmSHMConfigurationEntry() {
        return new RealmSHMConfigurationEntry();
    }

    /**
     * Creates an instance of {@link RealmSchedulerSet}.
     */
    public RealmSchedulerSet createRealmSchedulerSet() {
        return new RealmSchedulerSet();
    }

    /**
     * Creates an instance of {@link RealmSecurityGroup}.
     */
    public RealmSecurityGroup createRealmSecurityGroup() {
        return new RealmSecurityGroup();
    }

    /**
     * Creates an instance of {@link RealmSecurityGroupEntry}.
     */
    public RealmSecurityGroupEntry createRealmSecurityGroupEntry() {
        return new RealmSecurityGroupEntry();
    }

    /**
     * Creates an instance of {@link RealmSecurityGroupSet}.
     */
    public RealmSecurityGroupSet createRealmSecurityGroupSet() {
        return new RealmSecurityGroupSet();
    }

    /**
     * Creates an instance of {@link RealmSet}.
     */
    public RealmSet createRealmSet() {
        return new RealmSet();
    }

    /**
     * Creates an instance of {@link Scheduler}.
     */
    public Scheduler createScheduler() {
        return new Scheduler();
    }

    /**
     * Creates an instance of {@link SecurityGroupReferenceEntry}.
     */
    public SecurityGroupReferenceEntry createSecurityGroupReferenceEntry() {
        return new SecurityGroupReferenceEntry();
    }

    /**
     * Creates an instance of {@link SecurityGroupSubjectEntry}.
     */
    public SecurityGroupSubjectEntry createSecurityGroupSubjectEntry() {
        return new SecurityGroupSubjectEntry();
    }

    /**
     * Creates an instance of {@link SiteMember}.
     */
    public SiteMember createSiteMember() {
        return new SiteMember();
    }

    /**
     * Creates an instance of {@link StorePropertiesEntry}.
     */
    public StorePropertiesEntry createStorePropertiesEntry() {
        return new StorePropertiesEntry();
    }

}
