/*
 * Replays a transaction from the master on a slave realm while holding the channel's write lock.
 * The cluster event is marked for broadcast and passed to the engine's broadcast with the sending
 * realm's name. The master is then acknowledged, and after that the carried event is dispatched to
 * an nClusterEventHandler bound to that realm and event. A failure to send the ack is ignored, so
 * local dispatch still happens.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.nClusterEventHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.config.nClusterConfig;
import com.zalvavio.nirvana.server.store.cChannelList;

public class nSlaveTXRequest extends nBaseRequest
{

    private nClusterEvent myEvent;
    private String myRemoteRealm;

    public nSlaveTXRequest(String aRealmName, nClusterEvent aCe, nEngine aEngine, cChannelList aChannel)
    {
        myRemoteRealm = aRealmName;
        myEvent = aCe;
        myEngine = aEngine;
        myChannel = aChannel;
    }

    public void execute()
    {
        nClusterEventHandler ceHandler = new nClusterEventHandler(myRemoteRealm, myEvent);

        myEvent.setBcast(true);

        // The state-event flag comes from the cluster config's sForceNodeSync, replacing whatever
        // value the event arrived with.
        myEvent.setStateEvent(nClusterConfig.sForceNodeSync);
        try
        {
            myChannel.requestWriteLock();
            myEngine.broadcast(myEvent, myRemoteRealm, null);

            // reply to the master immediately, before the event is dispatched locally
            nClusterEvent replyCe = new nClusterEvent(nClusterEvent.sAck, myEvent);
            replyCe.setRequestId(myEvent.getRequestId());
            // An nSynchronous payload's own request ID takes precedence over the cluster event's
            // ID copied just above.
            if(myEvent.getEvent()!= null && myEvent.getEvent() instanceof nSynchronous)
            {
              replyCe.setRequestId(((nSynchronous)myEvent.getEvent()).getRequestId());
            }
            replyCe.setSynchronous(true);
            try
            {
                // dont log a warning if msg fails.
                myEngine.reply(myRemoteRealm, replyCe);
            }catch (Exception e)
            {
            }
            
            myEngine.dispatchEvent(ceHandler,myEvent.getEvent(),0);
            
        }finally
        {
            myChannel.releaseWriteLock();
        }
    }

}
