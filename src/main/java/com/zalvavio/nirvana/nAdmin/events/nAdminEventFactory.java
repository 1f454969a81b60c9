/*
 * Builds admin event objects from numeric ids, extending the base event factory with cluster,
 * security, configuration, map, adapter, audit, log and other admin types. The constructor fills
 * the inherited myEventGenerator table by calling getObject for each slot, and getObject falls
 * back to the base factory for ids it does not handle. getEvent strips a marker bit from the id,
 * looks the event up through the base class, and then stamps the stripped id and the marked flag
 * on the result. getName gives display names, with the base names taking priority. A static block
 * hands a new instance of this factory to nClusterEvent when the class loads.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nRemoteClientStateEvent;

import java.util.Date;

/**
 * 
 * Factory for creating the admin events
 */

public class nAdminEventFactory extends nEventFactory 
{
	/**
	 * When true, an unknown id in getEvent also prints a timestamped message and a stack trace
	 * besides the fatal log line.
	 */
	public static boolean debug = false;

	/**
	 * Create a factory for our admin events
	 */
	public nAdminEventFactory()
	{
		super();
		// Each slot i of myEventGenerator gets getObject(i), so the table holds admin events where
		// this class defines them and base events elsewhere.
		for (int i = 0; i < myEventGenerator.length; ++i)
		{
			myEventGenerator[i] = getObject(i);
		}

	}

	public String getName(int anID)
	{
		// Names from the base factory win; the switch below runs only when the base returns null,
		// and an id in neither place yields null.
		String name = super.getName(anID);
		if (name == null)
		{
			switch (anID)
			{
			case JOIN_FIND:
				name = "Join FInd";
				break;
			case GET_JOIN:
				name = "Join Info";
				break;
			case DISCONNECT_USER:
				name = "Disconnect User";
				break;
			case MAINTAIN_CHANNEL:
				name = "Channel Maintainance";
				break;
			case ADMIN_SET_ASYNC_DATA:
				name = "Admin Set Async Data Set";
				break;
			case SECURITY_CHANNEL_ACL:
				name = "Channel ACL";
				break;
			case SECURITY_REALM_ACL:
			  name = "Realm ACL";
			  break;
			// REQUEST_CONFIG, SET_CONFIG and UPDATE_CONFIG all show the same name, just as
			// getObject builds an nConfiguration for all three.
			case REQUEST_CONFIG:
				name = "Configuration";
				break;
			case SET_CONFIG:
				name = "Configuration";
				break;
			case UPDATE_CONFIG:
				name = "Configuration";
				break;
			case SERVER_MAP:
				name = "Server Name";
				break;
			case REALM_MAP:
				name = "Realm List";
				break;
			case CHANNEL_MAP:
				name = "Channel List";
				break;
			case STATUS_UPDATE:
				name = "Status Update";
				break;
			case JOIN_RESTART:
				name = "Join Restart";
				break;
			case SECURITY_INTERFACE_ACL:
			  name = "Interface Via List";
			  break;
			case SECURITY_CONTAINER_ACL:
			  name = "Container ACL";
			  break;
			case SECURITY_GROUP:
			  name = "Security Group";
			  break;
			case REMOTE_CLIENT_STATE:
				name = "Remote Client State";
				break;
			case PARENT_REALM:
				name="Parent Realm";
				break;
			case LOG_MESSAGE:
				name = "Log Message";
				break;
			case AUDIT_EVENT:
				name = "Audit Event";
				break;
			case MANAGE_ADAPTER:
				name = "Add/Del/Mod Adapter";
				break;
			case CONTROL_ADAPTER:
				name = "Start/Stop Adapter";
				break;
			case GET_ADAPTER:
				name = "Get Adapters";
				break;
			case GET_PLUGIN:
				name = "Get Plugin Configuration";
				break;
			case ADMIN_CONTAINER:
				name = "Admin Container";
				break;
			case CLUSTER_EVENT:
				name = "Cluster Event";
				break;
			case CLUSTER_REQUEST:
			  name = "Cluster Request";
			  break;
			case SCHEDULER_REQUEST:
				name="Scheduler Request";
				break;
			case DIAG_COMMAND:
				name = "Internal Diagnostic command";
				break;
			case DELAY_TRIGGER:
				name = "Delay Trigger";
				break;	
			case MANAGE_REMOTE_INTEREST:
				name = "Remote Interest Management Event";
				break;
			case ZONE_EVENT:
				  name = "Manage Zone Membership";
				  break;
			
			}
		}
		return name;
	}

	/**
	 * Create a nEvent for the requested id
	 *
	 * @param anID
	 * @return an instance of the event required
	 */
	public fBaseEvent getEvent(int anID)
	{
		boolean wasMarked = false;
		nEvent type;
		// Bit 0x80 marks the event. For example, id 0x85 (133) becomes 5 with wasMarked set, and
		// the returned event is flagged with setMarked().
		if ((anID & 0x80) != 0)
		{
			anID -= 0x80;
			wasMarked = true;
		}
		// IDs 120 and 121 are never created by this factory
		if (anID == 120 || anID == 121)
		{
			return null;
		}
		type = (nEvent)super.getEvent(anID);
		// An unknown id is logged as fatal and null is returned, so callers must check for null.
		if (type == null)
		{
			fLogger.println(fLogger.sFatal, "Unknown event requested, see stack trace, requesting Event ID > " + anID
					+ " result in a null");
			if (debug)
			{
				try
				{
					Date now = new Date(System.currentTimeMillis());
					System.out.println("Date->" + now.toString() + " : "
							+ "Unknown event requested, see stack trace, requesting Event ID > " + anID
							+ " result in a null");
					// The exception is thrown and caught at once only to get a stack trace of the
					// caller for the log and the console.
					throw new Exception("Unknown event requested, see stack trace, requesting Event ID > " + anID);
				}
				catch (Throwable t)
				{
					fLogger.println(fLogger.sAudit, t);
					t.printStackTrace();
				}
			}
			return type;
		}
		// The id stored on the event is the one without the 0x80 bit; marking is kept only through
		// setMarked.
		type.setId(anID);
		if (wasMarked)
			type.setMarked();
		return type;
	}

	protected nEvent getObject(int i)
	{
		nEvent type = null;
		switch (i)
		{
		case CLUSTER_EVENT:
			type = new nClusterEvent();
			break;
		
		case CLUSTER_REQUEST:
			type = new nClusterRequest();
			break;
			
		// The four ACL ids share one event class, nSecurityEvent.
		case SECURITY_CHANNEL_ACL:
		case SECURITY_REALM_ACL:
	  case SECURITY_INTERFACE_ACL:
	  case SECURITY_CONTAINER_ACL:
	    type = new nSecurityEvent();
	    break;
	  case SECURITY_REQUEST:
	    type = new nACLEntryRequests();
	    break;
		case REQUEST_CONFIG:
		case SET_CONFIG:
		case UPDATE_CONFIG:
			type = new nConfiguration();
			break;
		case SCHEDULER_REQUEST:
      type = new nSchedulerRequest();
      break;
    case MANAGE_REMOTE_INTEREST:
    	type = new nRemoteInterestEvent();
    	break;
    case DISCONNECT_USER:
			type = new nDisconnectionRequestEvent();
			break;
		case ZONE_EVENT:
			type = new nZoneEvent();
			break;
		case DELAY_TRIGGER:
			type = new nDelayedPublishTrigger();
			break;
		case MAINTAIN_CHANNEL:
			type = new nChannelMaintenance();
			break;
		case ADMIN_SET_ASYNC_DATA:
			type = new nAdminAsyncDataSet();
			break;
		case ADMIN_CONTAINER:
			type = new nAdminContainer();
			break;
		case SERVER_MAP:
			type = new nServerMap();
			break;
		case REALM_MAP:
			type = new nRealmMap();
			break;
		case CHANNEL_MAP:
			type = new nChannelMap();
			break;
		case JOIN_FIND:
			type = new nJoinFind();
			break;
		case GET_JOIN:
			type = new nGetJoin();
			break;
		case SERVER_JOIN:
			type = new nServerJoin();
			break;
		case JOIN_RESTART:
			type = new nJoinRestart();
			break;
		case PARENT_REALM:
			type = new nParentRealm();
			break;
		case STATUS_UPDATE:
			type = new nStatusEvent();
			break;
		case MANAGE_ADAPTER:
			type = new nManageAdapters();
			break;
		case CONTROL_ADAPTER:
			type = new nControlAdapters();
			break;
		case GET_ADAPTER:
			type = new nGetAdapters();
			break;
		case GET_PLUGIN:
			type = new nPluginRequest();
			break;
		case AUDIT_EVENT:
			type = new nAuditEvent();
			break;
		case LOG_MESSAGE:
			type = new nLogEvent();
			break;
		case REMOTE_CLIENT_STATE:
      type = new nRemoteClientStateEvent();
      break;
		case SECURITY_GROUP:
			type=new  nGroupEvent();
			break;
		case DIAG_COMMAND:
			type = new nDiagEvent();
			break;
    default:
			// Any id not listed here comes from the base factory, so this switch only adds or
			// replaces types.
			return super.getObject(i);
		}
		return type;
	}

	static
	{
		// Runs once when the class loads and gives nClusterEvent its own instance of this factory.
		nClusterEvent.setupClusterFactory(new nAdminEventFactory());
	}

} // nAdminEventFactory
