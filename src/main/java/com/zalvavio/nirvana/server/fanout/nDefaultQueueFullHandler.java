/*
 * Handles a full client queue on one channel. If the connection is still on the channel, it is
 * moved to recovery, deleted from the channel, and given a reconnection handler that resumes after
 * the event that overflowed. Otherwise existing state is adjusted: matching recovery data is
 * advanced past the event, or, failing that, reconnection handlers for this channel in the
 * connection's disconnected list are told the event ID.
 */
package com.zalvavio.nirvana.server.fanout;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.recovery.cRecoveryDaemon;
import com.zalvavio.nirvana.server.recovery.nRecoveryData;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.cClientReconnectionHandler;

/**
 * <p>
 * The default <code>nQueueFullHandler</code>. See the interface definition
 * ({@link nQueueFullHandler}) for more information.
 * </p>
 * 
 */
public class nDefaultQueueFullHandler implements nQueueFullHandler
{
    protected final cChannelList myChannel;

    /**
     * @param channel the channel whose connections are handled
     */
    public nDefaultQueueFullHandler( cChannelList channel)
    {
        super();
        myChannel = channel;
    }

    public void handleQueueFull(fBaseConnection connection, nPublished event)
    {
    	// A null connection falls through to the recovery branch.
    	if(connection != null && myChannel.containsConnection(connection))
    	{
            // The connection is looked up by ID, so the channel's own instance is the one moved to
            // recovery and deleted.
            fBaseConnection conn = myChannel.findConnection(connection.getID());
    	    myChannel.putRecoveryConnection(conn);
    	    myChannel.deleteConnection(conn,false,true);
    		// Resumes at the next event; for example, an overflow at EID 100 gives a handler
    		// starting at 101.
    		conn.addReconnectionHandler(new cClientReconnectionHandler(myChannel,event.getEID()+1,conn));
    	}
    	else
    	{
			cRecoveryDaemon rd = cRecoveryDaemon.getDaemon();
            nRecoveryData recoveryData = rd.findRecovery(connection, myChannel);
            if ( recoveryData != null )
            {
                // Recovery data is advanced only when it points exactly at this event, for example
                // 100 to 101; other EIDs are left alone.
                if ( recoveryData.getEid() == event.getEID() )
                {
                    recoveryData.setEid(recoveryData.getEid()+1);
                }
            }
            else if(connection instanceof fConnection)
            {
				Vector disconnectedList = ((fConnection)connection).getDisconnectedList();
				// The list's monitor is held for the whole scan.
				synchronized (disconnectedList)
				{
					for(int i=0;i<disconnectedList.size();i++)
					{
						if(disconnectedList.elementAt(i) instanceof cClientReconnectionHandler)
						{
							cClientReconnectionHandler rech = (cClientReconnectionHandler)disconnectedList.elementAt(i);
							// Only handlers registered for this channel are updated.
							if(rech.getChannelList().equals(myChannel))
							{
								rech.updateEID(event.getEID());
							}
						}
					}
				}
            }
    	}
    }
}
