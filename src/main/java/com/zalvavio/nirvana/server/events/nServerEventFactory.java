/*
 * Maps numeric admin event ids to server-side event objects and display names, on top of the admin
 * factory. The constructor fills the inherited myEventGenerator array by calling the overridden
 * getObject for every index. Each slot therefore holds a server class where this factory defines
 * one, and the parent's choice otherwise. getName and getObject both defer to the parent for ids
 * they do not handle. Loading the class also builds one instance and hands it to nClusterEvent as
 * its cluster factory, so that instance's constructor runs during class initialization.
 */
package com.zalvavio.nirvana.server.events;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.nAdmin.events.nACLEntryRequests;
import com.zalvavio.nirvana.nAdmin.events.nAdminAsyncDataSet;
import com.zalvavio.nirvana.nAdmin.events.nAdminContainer;
import com.zalvavio.nirvana.nAdmin.events.nAdminEventFactory;
import com.zalvavio.nirvana.nAdmin.events.nAuditEvent;
import com.zalvavio.nirvana.nAdmin.events.nChannelMaintenance;
import com.zalvavio.nirvana.nAdmin.events.nChannelMap;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.nAdmin.events.nClusterRequest;
import com.zalvavio.nirvana.nAdmin.events.nConfiguration;
import com.zalvavio.nirvana.nAdmin.events.nControlAdapters;
import com.zalvavio.nirvana.nAdmin.events.nDelayedPublishTrigger;
import com.zalvavio.nirvana.nAdmin.events.nDiagEvent;
import com.zalvavio.nirvana.nAdmin.events.nDisconnectionRequestEvent;
import com.zalvavio.nirvana.nAdmin.events.nGetAdapters;
import com.zalvavio.nirvana.nAdmin.events.nGetJoin;
import com.zalvavio.nirvana.nAdmin.events.nGroupEvent;
import com.zalvavio.nirvana.nAdmin.events.nJoinFind;
import com.zalvavio.nirvana.nAdmin.events.nJoinRestart;
import com.zalvavio.nirvana.nAdmin.events.nLogEvent;
import com.zalvavio.nirvana.nAdmin.events.nManageAdapters;
import com.zalvavio.nirvana.nAdmin.events.nParentRealm;
import com.zalvavio.nirvana.nAdmin.events.nPluginRequest;
import com.zalvavio.nirvana.nAdmin.events.nRealmMap;
import com.zalvavio.nirvana.nAdmin.events.nRemoteInterestEvent;
import com.zalvavio.nirvana.nAdmin.events.nSchedulerRequest;
import com.zalvavio.nirvana.nAdmin.events.nSecurityEvent;
import com.zalvavio.nirvana.nAdmin.events.nServerJoin;
import com.zalvavio.nirvana.nAdmin.events.nServerMap;
import com.zalvavio.nirvana.nAdmin.events.nStatusEvent;
import com.zalvavio.nirvana.nAdmin.events.nZoneEvent;

/**
 * Adds the server-only event types to nAdminEventFactory while keeping its id scheme.
 */
public class nServerEventFactory extends nAdminEventFactory
{
	public static boolean debug = false;
	private int lastId=0;
	
	/**
	 * Runs once, when the class is initialized; the registered factory is a separate object from
	 * any instance a caller builds later.
	 */
	static
	{
		
		/*
		 * Register a server side instance of this factory as the cluster event factory
		 */
		nClusterEvent.setupClusterFactory(new nServerEventFactory());
	}
	
	
	
	/**
	 * super() runs first, so myEventGenerator exists before the loop. Virtual dispatch then calls
	 * this class's getObject, which falls back to the parent for unknown ids; for example, the
	 * JOIN_FIND slot receives an nJoinFind.
	 */
	public nServerEventFactory()
	{
		super();
		for(int i=0;i<myEventGenerator.length;i++)
		{
			myEventGenerator[i] = getObject(i);
		}

	}
	
	/**
	 * Prefers the parent's name, and the switch supplies a server name only when the parent
	 * returns null. Ids found in neither place get the parent's answer a second time.
	 */
	@Override
	public String getName(int aEventID)
	{
		String ret = super.getName(aEventID);
		
		if (ret != null)
		{
			return ret;
		}
		switch (aEventID)
		{
			case JOIN_FIND:
				return "Join FInd";
			case GET_JOIN:
				return "Join Info";
			case DISCONNECT_USER:
				return "Disconnect User";
			case MAINTAIN_CHANNEL:
				return "Channel Maintainance";
			case ADMIN_SET_ASYNC_DATA:
				return "Admin Set Async Data Set";
			case SECURITY_CHANNEL_ACL:
				return "Channel ACL";
			case SECURITY_REALM_ACL:
				return "Realm ACL";
			// The three configuration ids share one label, just as getObject builds the single
			// nConfiguration class for all of them.
			case REQUEST_CONFIG:
			case SET_CONFIG:
			case UPDATE_CONFIG:
				return "Configuration";
			case SERVER_MAP:
				return "Server Name";
			case REALM_MAP:
				return "Realm List";
			case CHANNEL_MAP:
				return "Channel List";
			case STATUS_UPDATE:
				return "Status Update";
			case JOIN_RESTART:
				return "Join Restart";
			case SECURITY_INTERFACE_ACL:
				return "Interface Via List";
			case SECURITY_CONTAINER_ACL:
				return "Container ACL";
			case SECURITY_GROUP:
				return "Security Group";
			case PARENT_REALM:
				return "Parent Realm";
			case LOG_MESSAGE:
				return "Log Message";
			case AUDIT_EVENT:
				return "Audit Event";
			case MANAGE_ADAPTER:
				return "Add/Del/Mod Adapter";
			case CONTROL_ADAPTER:
				return "Start/Stop Adapter";
			case GET_ADAPTER:
				return "Get Adapters";
			case GET_PLUGIN:
				return "Get Plugin Configuration";
			case SECURITY_GROUP_UPDATE:
				return "Security Group Update";
			case INTER_REALM_PING:
				return "Inter Realm Ping";
			case ADMIN_CONTAINER:
				return "Admin Container";
			case CLUSTER_EVENT:
				return "Cluster Event";
			case CLUSTER_REQUEST:
				return "Cluster Request";
			case SCHEDULER_REQUEST:
				return "Scheduler Request";
			case DATA_GROUP_CLUSTER_RECOVERY:
				return "Data group Cluster recovery";
			case DIAG_COMMAND:
				return "Internal Diagnostic command";
			case DELAY_TRIGGER:
				return "Delay Trigger";
			case SERVER_EVENT:
				return "InterRealm communications";
			case MANAGE_REMOTE_INTEREST:
				return "Manage Remote Interest Event";
			case ZONE_EVENT:
				return "Manage Zone Membership";
			case TEMP_CHANNELS_INFO:
				return "Get number of Temp channel subscribers";
		}
		return super.getName(aEventID);
	}

	/**
	 * Ids 120 and 121 yield null here without consulting the parent. Every other id goes to the
	 * parent's lookup, and the cast means its result must be an nEvent or null.
	 */
	@Override
	public fBaseEvent getEvent(int eventId)
	{
		if (eventId == 120 || eventId == 121 )
			return null;
		
		return (nEvent) super.getEvent(eventId);
	}
	
	/**
	 * Builds a new event object for an id and is what the constructor stores in each generator
	 * slot. Several ids share one class, such as the four ACL ids, which all give nSecurityEvent.
	 */
	@Override
	protected nEvent getObject(int eventId)
	{

		switch (eventId)
		{
			case JOIN_FIND:
				return new nJoinFind();
			case GET_JOIN:
				return new nGetJoin();
			case DISCONNECT_USER:
				return new nDisconnectionRequestEvent();
			case MAINTAIN_CHANNEL:
				return new nChannelMaintenance();
			case ADMIN_SET_ASYNC_DATA:
			{
				return new nAdminAsyncDataSet();
			}
			case SECURITY_REQUEST:
				return new nACLEntryRequests();
			case SECURITY_CHANNEL_ACL:
			case SECURITY_REALM_ACL:
			case SECURITY_INTERFACE_ACL:
			case SECURITY_CONTAINER_ACL:
				return new nSecurityEvent();
			case REQUEST_CONFIG:
			case SET_CONFIG:
			case UPDATE_CONFIG:
				return new nConfiguration();
			case SERVER_MAP:
				return new nServerMap();
			case REALM_MAP:
				return new nRealmMap();
			case CHANNEL_MAP:
				return new nChannelMap();
			case STATUS_UPDATE:
				return new nStatusEvent();
			case SERVER_JOIN:
				return new nServerJoin();
			case JOIN_RESTART:
				return new nJoinRestart();
			case SECURITY_GROUP:
				return new nGroupEvent();
			case PARENT_REALM:
				return new nParentRealm();
			case LOG_MESSAGE:
				return new nLogEvent();
			case AUDIT_EVENT:
				return new nAuditEvent();
			case MANAGE_ADAPTER:
				return new nManageAdapters();
			case CONTROL_ADAPTER:
				return new nControlAdapters();
			case GET_ADAPTER:
				return new nGetAdapters();
			case GET_PLUGIN:
				return new nPluginRequest();
			case SECURITY_GROUP_UPDATE:
				return new nSecurityGroupUpdate();
			case INTER_REALM_PING:
				return new nInterRealmPing();
			case ADMIN_CONTAINER:
				return new nAdminContainer();
			case CLUSTER_EVENT:
				return new nClusterEvent();
			case CLUSTER_REQUEST:
				return new nClusterRequest();
			case SCHEDULER_REQUEST:
				return new nSchedulerRequest();
			case DATA_GROUP_CLUSTER_RECOVERY:
				return new nDataGroupClusterRecovery();
			case DIAG_COMMAND:
				return new nDiagEvent();
			case DELAY_TRIGGER:
				return new nDelayedPublishTrigger();
			case SERVER_EVENT:
				return new nServerCommsEvent();
			case CLUSTER_QUEUE:
				return new nClusterQueueEvent();
			case CLUSTER_STORE_STATE:
				return new nClusterTopicRegistration();
			case CL_STORE_RECOVERY:
				return new nStoreStatus();
			case MANAGE_REMOTE_INTEREST:
				return new nRemoteInterestEvent();
			case ZONE_EVENT:
				return new nZoneEvent();
			case TEMP_CHANNELS_INFO:
				return new nTempChannelsInfo();
			// Ids with no server class defer to nAdminEventFactory, so admin-only events stay
			// available from this factory.
			default:
				return super.getObject(eventId);
		}
	}	
}
