/*
 * Event factory for protocol version 2, the oldest level. Its getObject gives the version 2
 * classes for channel, find, subscribe, transaction, queue, heartbeat, handshake and named
 * subscriber ids, and passes every other id up through V3 and the later levels. It reports version
 * 2, inherits V4's old-format publish writing and V5's multicast setting, and sends a keep-alive
 * without response times.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fConnection;

public class nEventFactoryV2 extends nEventFactoryV3
{

    public nEventFactoryV2()
    {
        super();
    }

    protected nEvent getObject(int anID)
    {
        switch (anID)
        {
            case ADD_CHANNEL:
                return new nMakeChannelV2();
            case DEL_CHANNEL:
                return new nDeleteChannelV2();
            case USER_FIND:
                return new nUserFindV2();
            case USER_SUBSCRIBE:
                return new nUserSubscribeV2();
            case USER_TX_COMMIT:
                return new nTXCommitV2();
            case USER_TX_PUBLISH_COMMIT:
                return new nTXPublishCommitV2();
            case USER_GET_CHANNEL_LIST:
                return new nGetChannelListV2();
            case QUEUE_POP:
                return new nPopQueueV2();
            case QUEUE_PEEK:
                return new nPeekQueueV2();
            // Because the slot is null, getEvent(47) returns null, so read leaves this id to a
            // plugin handler or returns null for it.
            case SERVER_REDIRECT:
                // No event is created for this id in this version
                return null;
            case HEARTBEAT:
                return new nHeartBeatV2();
            case SERVER_HANDSHAKE:
                return new nServerHandshakeV2();
            case ACK_NAMEDSUB:
                return new nAckEventV2();
            case MGR_NAMEDSUB:
                return new nManageNamedSubV2();
			default:
				return super.getObject(anID);
        }
    }

    public int getVersion()
    {
        return Version_2;
    }

    public fBaseEvent getKeepAlive(fConnection aConnection)
    {
        return new nHeartBeatV2();
    }

}
