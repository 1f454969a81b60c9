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
	 * When true, unknown ids are also printed to standard output with a stack trace.
	 */
	public static boolean debug = false;

	/**
	 * Create a factory for our admin events
	 */
	public nAdminEventFactory()
	{
		super();
		// Fills every generator slot once at construction. Ids this factory does not handle fall
		// through to the base factory's getObject.
		for (int i = 0; i < myEventGenerator.length; ++i)
		{
			myEventGenerator[i] = getObject(i);
		}

	}

	public String getName(int anID)
	{
		// Base names take precedence; this switch only names ids the base leaves unnamed. Ids 52
		// to 54 all share "Configuration", and unlisted ids return null.
		String name = super.getName(anID);
		if (name == null)
		{
			switch (anID)
			{
			case 27:
				name = "Join FInd";
				break;
			case 28:
				name = "Join Info";
				break;
			case 43:
				name = "Disconnect User";
				break;
			case 44:
				name = "Channel Maintainance";
				break;
			case 45:
				name = "Admin Set Async Data Set";
				break;
			case 50:
				name = "Channel ACL";
				break;
			case 51:
			  name = "Realm ACL";
			  break;
			case 52:
				name = "Configuration";
				break;
			case 53:
				name = "Configuration";
				break;
			case 54:
				name = "Configuration";
				break;
			case 55:
				name = "Server Name";
				break;
			case 56:
				name = "Realm List";
				break;
			case 57:
				name = "Channel List";
				break;
			case 59:
				name = "Status Update";
				break;
			case 61:
				name = "Join Restart";
				break;
			case 62:
			  name = "Interface Via List";
			  break;
			case 63:
			  name = "Container ACL";
			  break;
			case 64:
			  name = "Security Group";
			  break;
			case 69:
				name = "Remote Client State";
				break;
			case 70:
				name="Parent Realm";
				break;
			case 77:
				name = "Log Message";
				break;
			case 78:
				name = "Audit Event";
				break;
			case 80:
				name = "Add/Del/Mod Adapter";
				break;
			case 81:
				name = "Start/Stop Adapter";
				break;
			case 82:
				name = "Get Adapters";
				break;
			case 83:
				name = "Get Plugin Configuration";
				break;
			case 100:
				name = "Admin Container";
				break;
			case 101:
				name = "Cluster Event";
				break;
			case 102:
			  name = "Cluster Request";
			  break;
			case 103:
				name="Scheduler Request";
				break;
			case 105:
				name = "Internal Diagnostic command";
				break;
			case 106:
				name = "Delay Trigger";
				break;	
			case 111:
				name = "Remote Interest Management Event";
				break;
			case 112:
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
		// Bit 0x80 marks an event. It is stripped before lookup and restored with setMarked; for
		// example, 177 yields event 49, marked.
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
		// An unknown id is logged and null is returned, so callers must check for null.
		if (type == null)
		{
			fLogger.println(4, "Unknown event requested, see stack trace, requesting Event ID > " + anID
					+ " result in a null");
			if (debug)
			{
				try
				{
					Date now = new Date(System.currentTimeMillis());
					System.out.println("Date->" + now.toString() + " : "
							+ "Unknown event requested, see stack trace, requesting Event ID > " + anID
							+ " result in a null");
					// The exception is thrown and caught at once, only to print the caller's stack
					// trace.
					throw new Exception("Unknown event requested, see stack trace, requesting Event ID > " + anID);
				}
				catch (Throwable t)
				{
					fLogger.println(6, t);
					t.printStackTrace();
				}
			}
			return type;
		}
		// The id is set without the marker bit, so getId returns the plain id.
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
		case 101:
			type = new nClusterEvent();
			break;
		
		case 102:
			type = new nClusterRequest();
			break;
			
		// Ids 50, 51, 62 and 63 all decode as nSecurityEvent, and ids 52 to 54 as nConfiguration,
		// so the id field tells the variants apart.
		case 50:
		case 51:
	  case 62:
	  case 63:
	    type = new nSecurityEvent();
	    break;
	  case 49:
	    type = new nACLEntryRequests();
	    break;
		case 52:
		case 53:
		case 54:
			type = new nConfiguration();
			break;
		case 103:
      type = new nSchedulerRequest();
      break;
    case 111:
    	type = new nRemoteInterestEvent();
    	break;
    case 43:
			type = new nDisconnectionRequestEvent();
			break;
		case 112:
			type = new nZoneEvent();
			break;
		case 106:
			type = new nDelayedPublishTrigger();
			break;
		case 44:
			type = new nChannelMaintenance();
			break;
		case 45:
			type = new nAdminAsyncDataSet();
			break;
		case 100:
			type = new nAdminContainer();
			break;
		case 55:
			type = new nServerMap();
			break;
		case 56:
			type = new nRealmMap();
			break;
		case 57:
			type = new nChannelMap();
			break;
		case 27:
			type = new nJoinFind();
			break;
		case 28:
			type = new nGetJoin();
			break;
		case 60:
			type = new nServerJoin();
			break;
		case 61:
			type = new nJoinRestart();
			break;
		case 70:
			type = new nParentRealm();
			break;
		case 59:
			type = new nStatusEvent();
			break;
		case 80:
			type = new nManageAdapters();
			break;
		case 81:
			type = new nControlAdapters();
			break;
		case 82:
			type = new nGetAdapters();
			break;
		case 83:
			type = new nPluginRequest();
			break;
		case 78:
			type = new nAuditEvent();
			break;
		case 77:
			type = new nLogEvent();
			break;
		case 69:
      type = new nRemoteClientStateEvent();
      break;
		case 64:
			type=new  nGroupEvent();
			break;
		case 105:
			type = new nDiagEvent();
			break;
    default:
			return super.getObject(i);
		}
		return type;
	}

	static
	{
		// Runs once on class load and hands a fully built factory to the cluster event. That build
		// runs getObject for every slot.
		nClusterEvent.setupClusterFactory(new nAdminEventFactory());
	}

} // nAdminEventFactory
