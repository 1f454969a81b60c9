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
 * Server-side event factory. It adds the server event ids on top of nAdminEventFactory, and any id
 * not handled here falls through to the parent.
 */
public class nServerEventFactory extends nAdminEventFactory
{
	public static boolean debug = false;
	private int lastId=0;
	
	/**
	 * This runs once when the class loads, so nClusterEvent gets a server-side factory before any
	 * instance of this factory is used.
	 */
	static
	{
		
		/*
		 * Register a server side instance of this factory as the cluster event factory
		 */
		nClusterEvent.setupClusterFactory(new nServerEventFactory());
	}
	
	
	
	public nServerEventFactory()
	{
		super();
		// Slot i holds the prototype for event id i, so getObject is called once for every slot of
		// the inherited table when the factory is constructed.
		for(int i=0;i<myEventGenerator.length;i++)
		{
			myEventGenerator[i] = getObject(i);
		}

	}
	
	@Override
	public String getName(int aEventID)
	{
		// The parent's name wins. The switch below only names ids for which the parent returns
		// null.
		String ret = super.getName(aEventID);
		
		if (ret != null)
		{
			return ret;
		}
		// Several ids share one name: 52, 53 and 54 are all "Configuration".
		switch (aEventID)
		{
			case 27:
				return "Join FInd";
			case 28:
				return "Join Info";
			case 43:
				return "Disconnect User";
			case 44:
				return "Channel Maintainance";
			case 45:
				return "Admin Set Async Data Set";
			case 50:
				return "Channel ACL";
			case 51:
				return "Realm ACL";
			case 52:
			case 53:
			case 54:
				return "Configuration";
			case 55:
				return "Server Name";
			case 56:
				return "Realm List";
			case 57:
				return "Channel List";
			case 59:
				return "Status Update";
			case 61:
				return "Join Restart";
			case 62:
				return "Interface Via List";
			case 63:
				return "Container ACL";
			case 64:
				return "Security Group";
			case 70:
				return "Parent Realm";
			case 77:
				return "Log Message";
			case 78:
				return "Audit Event";
			case 80:
				return "Add/Del/Mod Adapter";
			case 81:
				return "Start/Stop Adapter";
			case 82:
				return "Get Adapters";
			case 83:
				return "Get Plugin Configuration";
			case 94:
				return "Security Group Update";
			case 96:
				return "Inter Realm Ping";
			case 100:
				return "Admin Container";
			case 101:
				return "Cluster Event";
			case 102:
				return "Cluster Request";
			case 103:
				return "Scheduler Request";
			case 104:
				return "Data group Cluster recovery";
			case 105:
				return "Internal Diagnostic command";
			case 106:
				return "Delay Trigger";
			case 107:
				return "InterRealm communications";
			case 111:
				return "Manage Remote Interest Event";
			case 112:
				return "Manage Zone Membership";
			case 113:
				return "Get number of Temp channel subscribers";
		}
		return super.getName(aEventID);
	}

	@Override
	public fBaseEvent getEvent(int eventId)
	{
		// Ids 120 and 121 always give null here, whatever the parent would build, so callers must
		// handle null for them.
		if (eventId == 120 || eventId == 121 )
			return null;
		
		// The parent's result must be an nEvent or null, otherwise this cast throws
		// ClassCastException.
		return (nEvent) super.getEvent(eventId);
	}
	
	@Override
	protected nEvent getObject(int eventId)
	{

		// Every call returns a new instance. Several ids map to one class: 50, 51, 62 and 63 give
		// nSecurityEvent, and 52 to 54 give nConfiguration. Unlisted ids go to the parent.
		switch (eventId)
		{
			case 27:
				return new nJoinFind();
			case 28:
				return new nGetJoin();
			case 43:
				return new nDisconnectionRequestEvent();
			case 44:
				return new nChannelMaintenance();
			case 45:
			{
				return new nAdminAsyncDataSet();
			}
			case 49:
				return new nACLEntryRequests();
			case 50:
			case 51:
			case 62:
			case 63:
				return new nSecurityEvent();
			case 52:
			case 53:
			case 54:
				return new nConfiguration();
			case 55:
				return new nServerMap();
			case 56:
				return new nRealmMap();
			case 57:
				return new nChannelMap();
			case 59:
				return new nStatusEvent();
			case 60:
				return new nServerJoin();
			case 61:
				return new nJoinRestart();
			case 64:
				return new nGroupEvent();
			case 70:
				return new nParentRealm();
			case 77:
				return new nLogEvent();
			case 78:
				return new nAuditEvent();
			case 80:
				return new nManageAdapters();
			case 81:
				return new nControlAdapters();
			case 82:
				return new nGetAdapters();
			case 83:
				return new nPluginRequest();
			case 94:
				return new nSecurityGroupUpdate();
			case 96:
				return new nInterRealmPing();
			case 100:
				return new nAdminContainer();
			case 101:
				return new nClusterEvent();
			case 102:
				return new nClusterRequest();
			case 103:
				return new nSchedulerRequest();
			case 104:
				return new nDataGroupClusterRecovery();
			case 105:
				return new nDiagEvent();
			case 106:
				return new nDelayedPublishTrigger();
			case 107:
				return new nServerCommsEvent();
			case 108:
				return new nClusterQueueEvent();
			case 109:
				return new nClusterTopicRegistration();
			case 110:
				return new nStoreStatus();
			case 111:
				return new nRemoteInterestEvent();
			case 112:
				return new nZoneEvent();
			case 113:
				return new nTempChannelsInfo();
			default:
				return super.getObject(eventId);
		}
	}	
}
