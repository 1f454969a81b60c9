/*
 * Lists status metrics, each with a short label, a readable description that gives units where
 * they apply, and the StatusLogGroup it belongs to.
 */
package com.zalvavio.nirvana.server.status;

public enum StatusLogAbbreviation 
{
	/**
	 * There are five ENVIRONMENT entries, then three CLUSTER, three NETWORK, two EVENTS and two
	 * REALM. Entries of one group sit next to each other, so ordinal order keeps the groups
	 * together.
	 */
	FREE_MEMORY 				("Memory","free memory (MB)", StatusLogGroup.ENVIRONMENT),
	FREE_DIRECT_MEMORY			("Direct","free direct memory (MB)",StatusLogGroup.ENVIRONMENT),
	USED_EVENT_MEMORY			("EventMemory","used event memory (MB)", StatusLogGroup.ENVIRONMENT),
	FREE_DISK_SPACE				("Disk","free disk space (MB) in server data directory", StatusLogGroup.ENVIRONMENT),
	CPU_LOAD 					("CPU", "cpu load average", StatusLogGroup.ENVIRONMENT),
	CLUSTER_QUEUE_SIZE		    ("QueueSize", "cluster queue size",   StatusLogGroup.CLUSTER),
	CLUSTER_CLIENT_SIZE	    	("ClientsSize", "cluster client request queue size",    StatusLogGroup.CLUSTER),
	CLUSTER_COMM_QUEUE_SIZE		("CommQueueSize", "cluster communication queue size", StatusLogGroup.CLUSTER),
	ACTIVE_CONNECTION_COUNT		("Connections", "active connections count", StatusLogGroup.NETWORK),
	TOTAL_BYTES_RECEIVED		("BytesIn", "total bytes received (for all active connections)", StatusLogGroup.NETWORK),
	TOTAL_BYTES_SEND			("BytesOut", "total bytes send (for all active connections)", StatusLogGroup.NETWORK),
	PUBLISHED_EVENTS_COUNT		("Published", "total count of published events", StatusLogGroup.EVENTS),
	CONSUMED_EVENTS_COUNT		("Consumed", "total count of consumed events", StatusLogGroup.EVENTS),
	SCHEDULED_TASKS_COUNT		("Scheduled", "scheduled tasks", StatusLogGroup.REALM),
	QUEUED_TASKS_COUNT			("Queued", "total queued tasks in all thread pools", StatusLogGroup.REALM),
	;
	
	/**
	 * All three are set once by the constructor and only read through the getters, although they
	 * are not declared final.
	 */
	private String abbreviation;
	private String description;
	private StatusLogGroup group;
	
	StatusLogAbbreviation(String abbreviation, String description, StatusLogGroup group)  
	{
		this.abbreviation = abbreviation;
		this.description = description;
		this.group = group;
	}

	/**
	 * Returns the short label, such as "CPU" for CPU_LOAD.
	 */
	public String getAbbreviation() 
	{
		return abbreviation;
	}

	/**
	 * Returns the group, such as NETWORK for TOTAL_BYTES_SEND.
	 */
	public StatusLogGroup getGroup() 
	{
		return group;
	}

	public String getDescription() 
	{
		return description;
	}
}
