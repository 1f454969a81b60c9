package com.zalvavio.nirvana.nAdminAPI;

/**
 * A builder to create an object controlling the parameters to import and export a Common-Config file
 *
 */
public final class ImportExportParametersBuilder {

	/**
	 * Every flag starts false and both filters start null, so a new builder selects nothing until
	 * areas are enabled.
	 */
	public static ImportExportParametersBuilder createParametersBuilder() {
		return new ImportExportParametersBuilder();
	}

	/**
	 * All area flags default to false. Only enableAll or the matching setter turns one on.
	 */
	private boolean realms = false;

	private boolean cluster = false;

	private boolean realmAcl = false;

	private boolean realmCfg = false;

	private boolean channels = false;

	private boolean channelAcls = false;

	private boolean channelProtobufs = false;

	private boolean joins = false;

	private boolean queues = false;

	private boolean queueAcls = false;

	private boolean queueProtobufs = false;

	private boolean interfaces = false;

	private boolean plugins = false;

	private boolean via = false;

	private boolean jndi = false;

	private boolean durables = false;

	/**
	 * Null means no channel filter was set. The getter hands back null unchanged.
	 */
	private String channelfilter = null;

	private String queuefilter = null;

	private boolean scheduler = false;

	private boolean datagroups = false;

	private String datagroupfilter = null;

	/**
	 * Private so that instances come only from createParametersBuilder.
	 */
	private ImportExportParametersBuilder() {

	}

	/**
	 * The builder is itself the parameter object: there is no separate build step, and these
	 * getters are what the import or export reads.
	 */
	public boolean processRealms() {
		return realms;
	}

	public boolean processCluster() {
		return cluster;
	}

	public boolean processRealmAcl() {
		return realmAcl;
	}

	public boolean processRealmCfg() {
		return realmCfg;
	}

	public boolean processChannels() {
		return channels;
	}

	public boolean processChannelAcls() {
		return channelAcls;
	}

	public boolean processChannelProtobufs() {
		return channelProtobufs;
	}

	public boolean processJoins() {
		return joins;
	}

	public boolean processQueues() {
		return queues;
	}

	public boolean processQueueAcls() {
		return queueAcls;
	}

	public boolean processQueueProtobufs() {
		return queueProtobufs;
	}

	public boolean processInterfaces() {
		return interfaces;
	}

	public boolean processPlugins() {
		return plugins;
	}

	public boolean processVia() {
		return via;
	}

	public boolean processJndi() {
		return jndi;
	}

	public boolean processDurables() {
		return durables;
	}

	public String getChannelfilter() {
		return channelfilter;
	}

	public String getQueuefilter() {
		return queuefilter;
	}

	public boolean processScheduler() {
		return scheduler;
	}

	public boolean processDatagroups() {
		return datagroups;
	}

	public String getDatagroupfilter() {
		return datagroupfilter;
	}

	/**
	 * Sets SCHEDULER processing on or off.
	 *
	 * @param scheduler
	 * @return The builder
	 */
	public ImportExportParametersBuilder setSchedulerProcessing(boolean scheduler) {
		this.scheduler = scheduler;
		return this;
	}

	/**
	 * Sets DATAGROUPS processing on or off.
	 *
	 * @param datagroups
	 * @return The builder
	 */
	public ImportExportParametersBuilder setDatagroupsProcessing(boolean datagroups) {
		this.datagroups = datagroups;
		return this;
	}

	/**
	 * Sets the filter selecting the data groups to process.
	 *
	 * @param datagroupfilter
	 * @return The builder
	 */
	public ImportExportParametersBuilder setDatagroupfilter(String datagroupfilter) {
		this.datagroupfilter = datagroupfilter;
		return this;
	}


	/**
	 * Enables the processing of all areas in the common-config set.
	 *
	 * @return The builder
	 */
	public ImportExportParametersBuilder enableAll() {
		// Turns on every area flag but leaves both filters as they were. Later setters can still
		// switch single areas off, because each call overwrites the flag.
		realms = true;
		cluster = true;
		realmAcl = true;
		realmCfg = true;
		channels = true;
		channelAcls = true;
		channelProtobufs = true;
		joins = true;
		queues = true;
		queueAcls = true;
		queueProtobufs = true;
		interfaces = true;
		plugins = true;
		via = true;
		jndi = true;
		durables = true;
		scheduler = true;
		datagroups = true;

		return this;
	}

	/**
	 * Sets REALMS processing on or off.
	 *
	 * @param realms
	 * @return The builder
	 */
	public ImportExportParametersBuilder setRealmsProcessing(boolean realms) {
		// Each setter overwrites its flag and returns this for chaining, so the last call for a
		// given area wins.
		this.realms = realms;
		return this;
	}

	/**
	 * Sets CLUSTER processing on or off.
	 *
	 * @param cluster
	 * @return The builder
	 */
	public ImportExportParametersBuilder setClusterProcessing(boolean cluster) {
		this.cluster = cluster;
		return this;
	}

	/**
	 * Sets REALM acl processing on or off.
	 *
	 * @param realmAcl
	 * @return The builder
	 */
	public ImportExportParametersBuilder setRealmAclProcessing(boolean realmAcl) {
		this.realmAcl = realmAcl;
		return this;
	}

	/**
	 * Sets REALMCFG processing on or off.
	 *
	 * @param realmCfg
	 * @return The builder
	 */
	public ImportExportParametersBuilder setRealmCfgProcessing(boolean realmCfg) {
		this.realmCfg = realmCfg;
		return this;
	}

	/**
	 * Sets CHANNELS processing on or off.
	 *
	 * @param channels
	 * @return The builder
	 */
	public ImportExportParametersBuilder setChannelsProcessing(boolean channels) {
		this.channels = channels;
		return this;
	}

	/**
	 * Sets CHANACL processing on or off.
	 *
	 * @param channelAcls
	 * @return The builder
	 */
	public ImportExportParametersBuilder setChannelAclsProcessing(boolean channelAcls) {
		this.channelAcls = channelAcls;
		return this;
	}

	/**
	 * Sets CHANPROTO processing on or off.
	 *
	 * @param channelProtobufs
	 * @return The builder
	 */
	public ImportExportParametersBuilder setChannelProtobufsProcessing(boolean channelProtobufs) {
		this.channelProtobufs = channelProtobufs;
		return this;
	}

	/**
	 * Sets JOINS processing on or off.
	 *
	 * @param joins
	 * @return The builder
	 */
	public ImportExportParametersBuilder setJoinsProcessing(boolean joins) {
		this.joins = joins;
		return this;
	}

	/**
	 * Sets QUEUES processing on or off.
	 *
	 * @param queues
	 * @return The builder
	 */
	public ImportExportParametersBuilder setQueuesProcessing(boolean queues) {
		this.queues = queues;
		return this;
	}

	/**
	 * Sets QUEUEACL processing on or off.
	 *
	 * @param queueAcls
	 * @return The builder
	 */
	public ImportExportParametersBuilder setQueueAclsProcessing(boolean queueAcls) {
		this.queueAcls = queueAcls;
		return this;
	}

	/**
	 * Sets QUEUEPROTO processing on or off.
	 *
	 * @param queueProtobufs
	 * @return The builder
	 */
	public ImportExportParametersBuilder setQueueProtobufsProcessing(boolean queueProtobufs) {
		this.queueProtobufs = queueProtobufs;
		return this;
	}

	/**
	 * Sets INTERFACES processing on or off.
	 *
	 * @param interfaces
	 * @return The builder
	 */
	public ImportExportParametersBuilder setInterfacesProcessing(boolean interfaces) {
		this.interfaces = interfaces;
		return this;
	}

	/**
	 * Sets PLUGINS processing on or off.
	 *
	 * @param plugins
	 * @return The builder
	 */
	public ImportExportParametersBuilder setPluginsProcessing(boolean plugins) {
		this.plugins = plugins;
		return this;
	}

	/**
	 * Sets VIA processing on or off.
	 *
	 * @param via
	 * @return The builder
	 */
	public ImportExportParametersBuilder setViaProcessing(boolean via) {
		this.via = via;
		return this;
	}

	/**
	 * Sets JNDI processing on or off.
	 *
	 * @param jndi
	 * @return The builder
	 */
	public ImportExportParametersBuilder setJndiProcessing(boolean jndi) {
		this.jndi = jndi;
		return this;
	}

	/**
	 * Sets DURABLES processing on or off.
	 *
	 * @param durables
	 * @return The builder
	 */
	public ImportExportParametersBuilder setDurablesProcessing(boolean durables) {
		this.durables = durables;
		return this;
	}

	/**
	 * Sets FILTER into CHANNELS.
	 *
	 * @param channelfilter
	 * @return The builder
	 */
	public ImportExportParametersBuilder setChannelfilter(String channelfilter) {
		// Stored as given with no validation. Passing null clears a filter set earlier.
		this.channelfilter = channelfilter;
		return this;
	}

	/**
	 * Sets FILTER into QUEUES.
	 *
	 * @param queuefilter
	 * @return The builder
	 */
	public ImportExportParametersBuilder setQueuefilter(String queuefilter) {
		this.queuefilter = queuefilter;
		return this;
	}
}
