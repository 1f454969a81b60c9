/*
 * Sends one event to a waiting pop request on a queue, and does so at most once. canSend adds a
 * one-shot flag to the base filter checks, so only the first accepted call from any thread goes
 * ahead. write then attaches the event to the nPopQueue request, sends it, records it with the
 * commit manager and removes the delivery from the channel's queue. If sending throws, the event
 * is kept with the commit manager and 1 is returned when the channel is cluster-wide and this node
 * is a slave; otherwise the connection is handled as disconnected.
 */
package com.zalvavio.nirvana.server.fanout;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.cluster.io.nQueueInterceptConnection;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.transaction.nQueueCommitManager;

import java.util.concurrent.atomic.AtomicBoolean;

public final class nNormalQueueDelivery extends nQueueDelivery
{
    /**
     * May be null, in which case events are sent but not recorded with any commit manager.
     */
    private nQueueCommitManager myManager;
    /**
     * Starts false and is set to true once; nothing in this class resets it, so every canSend
     * after the first accepted one returns false.
     */
    private AtomicBoolean hasWritten = new AtomicBoolean(false);

    public nNormalQueueDelivery(cChannelList aChannel, fBaseConnection aConnection, nEvent aRequest,nQueueCommitManager manager)
    {
        super(aChannel, aConnection, aRequest);
        myManager = manager;
    }

    /**
     * Returns 1 after a send, 0 when canSend refuses, and 1 on the cluster slave failure path. If
     * the send fails elsewhere, it returns 0 or 1, depending on whether the exception came before
     * or after the sent count was incremented.
     */
    public int write(nPublished event, nFilterEvent filter, int count)
    {
        int sent = 0;
        try
        {
            // The one-shot flag is used up here, so a repeat call for the same delivery takes the
            // else branch.
            if (canSend(event, filter))
            {
                ((nPopQueue) myRequest).setEvent(event);
                if (cConstants.debug && event!=null && event.getDictionary()!=null)
                {
                    fLogger.println("QNormalDelivery:Writing event EID:" 
                            + event.getEID() + " " + event.getDictionary() + 
                            " for store " + myChannel.getName() + " to " + 
                            (myConnection.getSubject() == null?"Remote Subject":myConnection.getSubject()) + " " + 
                            myConnection.getID() + " Con:" + myConnection.getClass());
                }
                
                // On a started cluster master, a plain fConnection is replaced by an
                // nQueueInterceptConnection. The field itself is overwritten, so later logging and
                // handleDisconnect see the wrapper.
                if (nClusterManager.isStarted() && myConnection instanceof fConnection && 
                        nClusterManager.getInstance().isMaster())
                {
                    myConnection = new nQueueInterceptConnection((fConnection)myConnection,true);
                }
                // A null event is still sent and the delivery removed; only the commit manager
                // step below is skipped.
                sendEvent(myConnection, myRequest);
                sent++;
                
                if (event!=null)
                {
                    if (myManager!=null)
                    {
                        // The manager records the event as handed out through this delivery.
                        myManager.addEvent(event);
                        if (cConstants.debug)
                        {
                            fLogger.println("Sent EID:"+event.getEID()+" through normal queue delivery " +
                                    "Mgr:"+myManager.getId()+ " "+event.getDictionary()+" to queue "+
                                    myChannel.getName()+" "+myConnection.getID());
                        }
                    }
                    else
                    {
                        if (cConstants.debug)
                        {
                            fLogger.println("Commit manager is null so cannot send EID:"+event.getEID()+
                                    " in normal queue delivery");
                        }
                    }
                }
                // The delivery is removed only after a send that did not throw; on an exception it
                // stays queued unless the disconnect handling removes it.
                myChannel.delQueueDelivery(this);
            }
            else
            {
                if (cConstants.debug)
                {
                    fLogger.println("Can not send!!! EID:"+(event==null?"":event.getEID()));
                }
            }
        }
        catch (Exception evtEx)
        {
            if (cConstants.debug)
            {
                if (event!=null)
                {
                    fLogger.println("Exception sending EID:"+event.getEID()+" through normal queue delivery " +
                            "Mgr:"+(myManager==null?"null":myManager.getId())+" "+event.getDictionary()+" to queue "+
                            myChannel.getName()+ " Count:" +sent+ " "+myConnection.getID());
                }
                fLogger.println(fLogger.sLog, evtEx);
            }
            
            //clustered
            if ((myManager!=null) &&
                myChannel.getAttributes().isClusterWide() && 
                    nClusterManager.isStarted() && nClusterManager.getInstance().isSlave())
            {
                if (event!=null)
                {
                    myManager.addEvent(event);
                }
                if (cConstants.debug)
                {
                    if (event!=null)
                    {
                        fLogger.println(fLogger.sLog, "Adding event to stale client to await the master " +
                            "rollback EID:"+event.getEID());
                    }
                    else
                    {
                        fLogger.println(fLogger.sLog, "Adding event to stale client to await the master " +
                        "rollback but event is NULL");
                        fLogger.println(fLogger.sLog, evtEx);
                    }
                }
                return 1;
            }
            else
            {
                // Every other failure is handed to the disconnect handling for this channel and
                // connection.
                handleDisconnect(myChannel, myConnection);
            }
        }
        return sent;
    }

    public boolean canSend(nPublished event, nFilterEvent filter)
    {
        // The flag is only tried after the base filter checks pass, so a filtered-out event does
        // not use up the single send.
        if (super.canSend(event, filter))
        {
            return setWritten();
        }
        else return false;
    }

    public boolean setWritten()
    {
        // compareAndSet makes the check and the set one atomic step, so of two threads racing here
        // only one gets true.
        return hasWritten.compareAndSet(false,true);
    }
}
