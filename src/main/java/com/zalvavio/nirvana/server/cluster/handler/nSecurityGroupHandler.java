/*
 * Handles security group requests: most go through the cluster, while group listing and group
 * updates are served on this server. A group update replaces the server's groups only if the
 * caller's subject passes the local realm node's check; otherwise a security reply is sent back on
 * the connection. Any other event waits for cluster state and is forwarded, and the cluster
 * manager's result is returned.
 */
package com.zalvavio.nirvana.server.cluster.handler;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.nAdmin.events.nGroupEvent;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.events.nSecurityGroupUpdate;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;

/**
 *         Handles all nGroupEvents.
 *         <p>
 *         Handles the loading and changes in group of the Realm Server
 *         </p>
 */
public class nSecurityGroupHandler extends nBaseClusterHandler
{
    nSecurityGroupHandler(nHandler h)
    {
        myHandler = h;
    }

    public void registerForEvents(nEventDispatcher dispatch)
    {
        nClusterLogger.println(fLogger.sSuccess, "Registering Security Group event handler");
    }

    public boolean handleEvent(nRequestHandler handler, nEvent event, long timeout)
    {
        // The connection and subject are read before any type check, so handler and its connection
        // must not be null.
        fBaseConnection conn = handler.getConnection();
        fSubject subject = conn.getSubject();
        // requestID stays 0 unless the event is nSynchronous. It is carried in the denial reply
        // below.
        boolean clusterRequest = true;int requestID = 0;
        if (event instanceof nSynchronous) {
            requestID = ((nSynchronous)event).getRequestId();
        }

        if (event instanceof nGroupEvent)
        {
            switch(((nGroupEvent)event).getType())
            {
                case nGroupEvent.GET_GROUPS:
                    clusterRequest = false;
                    break;
            }
        }  else if (event instanceof nSecurityGroupUpdate)
        {
            // The subject is checked against the local realm node with -1L. Only a passing check
            // applies the new group list.
            if(server.getLocalRealmNode().check(subject, -1L))
            {
                server.getSecurityGroupManager().setGroups(((nSecurityGroupUpdate)event).getGroups());
            }
            else
            {
                fLogger.log.report(fLogger.sSecurity, "nServerEventHandler: SECURITY: No privilege for attempted operation:"+subject.toString()+" Operation :"+"Update Groups");
                nSecurity s = new nSecurity("SECURITY: No privilege for attempted operation:"+subject.toString()+" Operation : "+"Update Groups",requestID);
                try
                {
                    // A failure to send the denial is swallowed and handling continues.
                    sendReply(conn, s);
                }catch(Exception e)
                {
                    //Ignore
                }
            }
            // Granted and denied updates alike are then still passed to the local handler.
            clusterRequest = false;
        }
        if ( clusterRequest ) {
            if (!waitForClusterState(handler)) return false;
            return nClusterManager.getInstance().userRequest(handler, event, timeout, myHandler);
        } else {
           return myHandler.handleEvent(handler, event, timeout);
        }
    }
}
