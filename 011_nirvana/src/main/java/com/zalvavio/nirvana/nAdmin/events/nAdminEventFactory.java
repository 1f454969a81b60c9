/*
 * Maps an event id read from the wire to a fresh, empty admin event object, whose own performRead
 * then fills it. Ids not handled in the switch fall through to the parent factory's getObject, so
 * this class only adds ids on top of the base set. The release identifier is only passed on to the
 * parent constructor here.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nRemoteClientStateEvent;

/**
 * This is the client factory for instantiating the Nirvana Administrative
 * Events
 * 
 * @see nEventFactory
 * 
 */
public class nAdminEventFactory extends nEventFactory
{
	/**
	 * The Administration constructor.
	 * 
	 */
    public nAdminEventFactory(ReleaseIdentifiers releaseIdentifier)
	{
        super(releaseIdentifier);
	}

	/**
	 * Builds the administrative events.
	 * 
	 * @param id
	 *            The id of the event to construct
	 * 
	 * @return Builds the specific Nirvana Administrative event from the passed
	 * <code>id</code>
	 */
	@Override
	protected nEvent getObject(int id)
	{
		// Each case id must equal the id the created class passes to its own super constructor,
		// such as 49 for nACLEntryRequests, 100 for nAdminContainer, 118 for RealmStatusEvent and
		// 126 for ThreadPoolStatusEvent; otherwise the receiving side would build a different type
		// from the one that was written.
		switch (id)
		{
		// nSecurityEvent and nConfiguration take the id as an argument, so one class serves
		// several ids (50, 51, 62 and 63, and 52 to 54) and keeps the id it was built for.
		case 50:
			return new nSecurityEvent(50);
		case 51:
			return new nSecurityEvent(51);
		case 62:
			return new nSecurityEvent(62);
		case 63:
			return new nSecurityEvent(63);
		case 52:
			return new nConfiguration(52);
		case 53:
			return new nConfiguration(53);
		case 54:
			return new nConfiguration(54);
		case 27:
			return new nJoinFind();
		case 28:
			return new nGetJoin();
		case 60:
			return new nServerJoin();
		case 61:
			return new nJoinRestart();
		case 55:
			return new nServerMap();
		case 56:
			return new nRealmMap();
		case 57:
			return new nChannelMap();
		case 64:
			return new nGroupEvent();
		case 77:
			return new nLogEvent();
		case 78:
			return new nAuditEvent();
		case 80:
			return new nManageAdapters();
		case 82:
			return new nGetAdapters();
		case 81:
			return new nControlAdapters();
        case 83:
            return new nPluginRequest();
		case 49:
			return new nACLEntryRequests();
		case 101:
			return new nClusterEvent();
		case 102:
			return new nClusterRequest();
		case 100:
			return new nAdminContainer();
		case 43:
		    return new nDisconnectionRequestEvent();
        case 44:
            return new nChannelMaintenance();
		case 111:
		    return new nRemoteInterestEvent();
		case 112:
		    return new nZoneEvent();
		case 105:
		    return new nDiagEvent();
		case 123:
		    return new ConnectionStatusEvent();
		case 119:
		    return new ClusterStatusEvent();
		case 125:
		    return new InterfaceStatusEvent();
		case 124:
		    return new DurableStatusEvent();
		case 122:
		    return new ChannelStatusEvent();
		case 118:
		    return new RealmStatusEvent();
		case 126:
		    return new ThreadPoolStatusEvent();
		case 106:
		    return new nDelayedPublishTrigger( );
		case 69:
			return new nRemoteClientStateEvent();
		default:
			return super.getObject(id);

		}
	}
}
