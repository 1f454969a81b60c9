/*
 * Fans a published event out to a channel's connections through tasks on a shared executor, with
 * optional multicast for the channel. write sends over multicast if a server exists, then splits
 * the connections into channel tasks that are given this fanout and the event. The split is by
 * connection group, by user, or a single task for all connections. fanOut is the per-connection
 * send. It skips in-sync multicast proxies, deleted filter entries and connections in recovery,
 * and queues full or failed connections for write's follow-up handling. aveQueueSize and
 * clonedEvent are reset at each write and updated by fanOut. The nested handlers feed multicast
 * sync and buffer-overrun events back into the fanout.
 */
package com.zalvavio.nirvana.server.fanout;

import com.zalvavio.foundation.drivers.multicast.server.fClientBufferOverrun;
import com.zalvavio.foundation.drivers.multicast.server.fClientInSync;
import com.zalvavio.foundation.drivers.multicast.server.fConnectionInfo;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.io.fFilterConnection;
import com.zalvavio.foundation.io.fLoopConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fQueueFullException;
import com.zalvavio.nirvana.base.events.nFlowControl;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nConnectionArray;
import com.zalvavio.nirvana.base.nMulticastStateListener;
import com.zalvavio.nirvana.server.ProtobufCacheLookup;
import com.zalvavio.nirvana.server.cDriverManager;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.config.cProtobufConfig;
import com.zalvavio.nirvana.server.io.nMulticastProxyConnection;
import com.zalvavio.nirvana.server.store.cChannelList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class nParallelChannelFanout extends nAsyncChannelFanout implements nMulticastStateListener
{
    /**
     * Obtained from nGenericFanoutExecutor.getInstance, so tasks from every fanout using it go to
     * the same executor.
     */
    private final nGenericFanoutExecutor myExecutor;
    /**
     * Null unless the channel's metadata enables multicast and the server is built without error;
     * write and resourceDeleted check for null before using it.
     */
    private final nMulticastClientServer myServer;

    /** Connections in recovery that must not be sent events */
    private final Set<fBaseConnection> inRecoveryDontSend = new CopyOnWriteArraySet<fBaseConnection>();

    /**
     * A loopback copy of the current event, created on the first loop connection fanOut meets and
     * reused for the rest of that write.
     */
    private nPublished clonedEvent;
    
    /**
     * Create a new nParallelChannelFanout for the specified channel
     * 
     * @param aChannel the channel to create the fanout for
     * @param aFullHandler Hander to call when the recipients queue is full
     */
    public nParallelChannelFanout(cChannelList aChannel, nQueueFullHandler aFullHandler)
    {
        super(aChannel, aFullHandler);
        myExecutor = nGenericFanoutExecutor.getInstance();
        nMulticastClientServer s = null;
        boolean isMulticast = false;
        // If the EnableMulticast key is absent, multicast stays off; if it is present, its boolean
        // value decides.
        if (aChannel.getAttributes().getMetaData().containsKey("EnableMulticast"))
        {
            isMulticast = aChannel.getAttributes().getMetaData().getBoolean("EnableMulticast");
        }
        if (isMulticast)
        {
            try
            {
                // On any failure the exception is logged, s stays null, and the channel fans out
                // without multicast.
                s = new nMulticastClientServer(cDriverManager.getInstance().
                        getChannelMulticastConfig(),"T:"+aChannel.getName());
                s.setClientHandler(new MulticastFlowControlHandler(this));
            }
            catch (Exception e)
            {
                fLogger.println(e);
            }
        }
        myServer = s;
        if (myServer!=null)
        {
            // The fanout registers as a multicast listener only when a server exists.
            aChannel.registerMulticastListener(this);
        }
    }

    /**
     * {@inheritDoc}
     */
    public int write(nPublished anEvent,nFilterEvent filter,boolean isDelete)
    {
        int count = 0;
        // Cleared so the next loop connection gets a copy of this event, not one left from the
        // previous write.
        clonedEvent = null;
        aveQueueSize = 0;
        
        if (myServer!=null)
        {
            try
            {
               // A multicast send failure is only logged; the unicast fan-out below still runs.
               myServer.send(anEvent);
            }
            catch(IOException e)
            {
                fLogger.println(e);
            }
        }
        //use the same protobuf for fan outs
        try
        {
            // message type 6 is a protobuf event
            if (anEvent.getHeader()!=null &&
                    anEvent.getHeader().getMessageType() == 6 &&
                    cProtobufConfig.enabled)
            {
                ProtobufCacheLookup.getCache(anEvent.getChannelAttributesId()).
                    allocateProtobufDict(anEvent);
            }
            if (cChannelList.sEnableConnectionGrouping)
            {
                // Without subject filtering there is one task per connection group, the last
                // argument being true for every group except the first. count is the total number
                // of connections. For groups of 3 and 5, two tasks are submitted and count is 8.
                if (!(filter instanceof nSubjectFiltering))
                {
                    nConnectionArray[] gc = myChannel.getGroupedConnections();
                    if (gc!=null && gc.length>0)
                    {   
                        for (int i=0;i<gc.length;i++)
                        {
                            long seq = myExecutor.next();
                            final nChannelTask task = myExecutor.getTask(seq).getChannelTask();
                            
                            fBaseConnection[] conns = gc[i].getArray();
                            task.set(this, anEvent, conns, filter, (i != 0));
                            count+=conns.length;
                            myExecutor.submit(seq);
                        }        
                    }
                }
                else
                {
                    if(((nSubjectFiltering)filter).isUserOnly())
                    {
                        // With several users, the channel cache for the event is created first,
                        // then one task is submitted per user, and count becomes the number of
                        // users.
                        if(((nSubjectFiltering)filter).isMultipleUser())
                        {
                            myChannel.createCache(anEvent);
                            int length = ((nSubjectFiltering)filter).getUsers().length;
                            for (int i=0;i<length;i++)
                            {
                                long seq = myExecutor.next();
                                final nChannelTask task = myExecutor.getTask(seq).getChannelTask();
                                
                                fBaseConnection[] connArr = myChannel.getConnectionsForUser(((nSubjectFiltering)filter).getUsers()[i]);
                                task.set(this, anEvent, connArr, filter, true);
                                myExecutor.submit(seq);
                            }
                            count = length;
                        }
                        else
                        {
                            // A single-user filter gets one task holding that user's connections,
                            // and count is 1 however many connections it has.
                            long seq = myExecutor.next();
                            final nChannelTask task = myExecutor.getTask(seq).getChannelTask();
                            
                            fBaseConnection[] conns = myChannel.getConnectionsForUser(((nSubjectFiltering)filter).getUser());
                            task.set(this, anEvent, conns, filter, true);
                            count = 1;
                            
                            myExecutor.submit(seq);
                        }
                    }
                    else
                    {
                        // A subject filter that is not user-only falls back to the per-group split
                        // used above.
                        nConnectionArray[] gc = myChannel.getGroupedConnections();
                        if (gc!=null && gc.length>0)
                        {   
                            for (int i=0;i<gc.length;i++)
                            {
                                long seq = myExecutor.next();
                                final nChannelTask task = myExecutor.getTask(seq).getChannelTask();
                                
                                fBaseConnection[] conns = gc[i].getArray();
                                count+=conns.length;
                                task.set(this, anEvent, conns, filter, (i != 0));
    
                                myExecutor.submit(seq);
                            }        
                        }
                    }
                }                
            }
            else
            {
                // Without grouping, all connections go into one task and count is 1; with no
                // connections, nothing is submitted and count stays 0.
                fBaseConnection[] conns = myChannel.getConnections();
                if (conns!=null && conns.length>0)
                {
                    long seq = myExecutor.next();
                    final nChannelTask task =  myExecutor.getTask(seq).getChannelTask();
                    
                    task.set(this, anEvent, conns, filter, true);
                    count = 1;
                    
                    myExecutor.submit(seq);
                }        
            }
        }
        finally
        {
            // Placed in finally so the dictionary is released even if building or submitting a
            // task throws; the same three conditions as the allocation keep the two calls paired.
            if (anEvent.getHeader()!=null &&
                anEvent.getHeader().getMessageType() == 6 &&
                cProtobufConfig.enabled)
            {
                ProtobufCacheLookup.getCache(anEvent.getChannelAttributesId()).
                    deallocateProtobufDict(anEvent);
            }
        }
        
        // Processes the queue-full and disconnected connections that fanOut recorded.
        handleQueueFull();
        handleDisconnected();
        boolean canSend = true;
        // A cluster-wide channel on a started cluster where this node is not master skips the
        // publish-delay adjustment.
        if (myChannel.getAttributes().isClusterWide() && nClusterManager.isStarted())
        {
            if (!nClusterManager.getInstance().isMaster())
            {
                canSend = false;
            }
        }
        
        if ((count!=0) && canSend)
        {
            // For example, with aveQueueSize 300 and count 3, the average is 100. If that is above
            // the low-water mark and a publish delay is configured, the delay grows by
            // myPublishDelay. The meaning of count depends on which branch above set it.
            aveQueueSize = aveQueueSize/count;

            if ((aveQueueSize>fConnectionSettings.getLWMark()) & (cConstants.myPublishDelay!=0L))
                myDelayTime.addAndGet(cConstants.myPublishDelay);
        }
        
        return count;
    }

    /**
     * {@inheritDoc}
     */
    public int fanOut(fBaseConnection aConnection, nPublished anEvent, nFilterEvent filter, boolean isDelete)
    {
        int count = 0;

        try
        {
            fBaseConnection con = aConnection;
            // A multicast proxy already in sync gets the event by multicast, so it counts as sent
            // without a unicast write.
            if (con instanceof nMulticastProxyConnection &&
                    ((nMulticastProxyConnection)con).isInSync())
            {
                return 1;
            }
            // When isDelete is set, a filter connection returns 0 if its filter no longer accepts
            // the event; otherwise its underlying connection is used from here on.
            if ((con instanceof fFilterConnection) && isDelete)
            {
                //Check that this is not a deleted filter
                fFilterConnection filterCon = (fFilterConnection) aConnection;
                if (!filterCon.checkEvent(anEvent))
                {
                    //this filter command has been removed since this event was
                    //published
                    return 0;
                }
                con = filterCon .getConnection();
            }

            // Added before the filter check, so connections the filter rejects still add to the
            // queue-size total.
            aveQueueSize += con.getQueueSize();

            try
            {

                if ((filter==null) || filter.canSend(con))
                {
                    // Loop connections share one lazily made copy with loopback processing
                    // applied; every other connection allocates the event's cache instead.
                    if(con instanceof fLoopConnection)
                    {
                        if(clonedEvent == null)
                        {
                            clonedEvent = (nPublished) anEvent.getClone();
                            clonedEvent.processLoopback();
                        }
                    }else{
                        anEvent.allocateCache();
                    }
                    
                    boolean isSafeToSend = true;
                    // Connections added to the recovery set on an earlier queue-full are skipped
                    // until removeDisconnectedConnection takes them out.
                    if( inRecoveryDontSend.contains(con))
                    {
                        isSafeToSend = false;
                        // Do not send to this connection, it is recovering
                    }

                    if(isSafeToSend)
                    {
                        // count rises only when the connection's write returns true; archiving
                        // runs after the write either way.
                        if (con.write(anEvent, false, cConstants.mySendPubEventsImmediately))
                            count++;
                        
                        if (isFanoutArchive())
                            sendToArchive(con, anEvent);
                    }
                }
            }
            catch (fQueueFullException qfe)
            {
                // A full queue still counts as sent. Unless the channel uses the JMS engine, the
                // connection joins the recovery set. The original aConnection, not its unwrapped
                // target, is queued for handleQueueFull.
                count++;
                if( !myChannel.getAttributes().isUseJMSEngine() )
                {
                    inRecoveryDontSend.add(con);
                }
                myQueueFull.put(new QueuFullConnectionEvent(aConnection, anEvent));
            }

            catch (Exception e)
            {
                // Any other send failure queues the unwrapped connection for handleDisconnected.
                myDisconnected.put(con);
            }
        }
        catch (Exception e1)
        {
            // Failures outside the send, such as in the filter check, are only logged, and 0 is
            // returned.
            fLogger.println(e1);
        }

        return count;
    }
    
    public void addClient(Object key, Object val)
    {
        fBaseConnection con = (fBaseConnection)val;
        boolean multicast = false;
        
        if (con instanceof nMulticastProxyConnection)
        {
           // Multicast is used only when the proxy's physical connection, cast to fConnection,
           // comes from a factory with multicast enabled.
           multicast = ((fConnection)((nMulticastProxyConnection)con).getPhysical()).getFactory().isMulticastEnabled();
        }
        
        if (multicast)
        {            
            PostRegisterConnection pr = new PostRegisterConnection(this, con);
            // The PostRegisterConnection is passed as the callback that reports the client's
            // timeout or sync back to this fanout's server.
            myServer.registerConnection(con, pr,myChannel.getAttributes().getUniqueId());
        }        
    }    
    
    public static class PostRegisterConnection extends fClientInSync 
    {
        private nParallelChannelFanout myFanout;
        private fBaseConnection myCon;
        
        public PostRegisterConnection(nParallelChannelFanout fanout,fBaseConnection con)
        {
            myFanout = fanout;
            myCon = con;
        }
        
        public void timedOut()
        {
            // Reports the timeout to the multicast server under this channel's unique id.
            myFanout.myServer.clientTimedOut(myCon,myFanout.myChannel.getAttributes().getUniqueId());
        }        
        
        public void inSync(fBaseConnection con)
        {
            // The channel's own connection object is found by ID and marked in sync, so fanOut
            // stops sending it unicast copies. The server is told about the sync whether or not
            // the lookup succeeds.
            fBaseConnection myConnection = myFanout.myChannel.findConnection(con.getID());
            if (myConnection!=null)
            {
                if (myConnection instanceof nMulticastProxyConnection)
                {
                    ((nMulticastProxyConnection)myConnection).setInSync(true);
                }
            }
            
            myFanout.myServer.clientInSync(myConnection, myFanout.myChannel.getAttributes().getUniqueId());
        }
        
    }
    
    public static class MulticastFlowControlHandler implements fClientBufferOverrun
    {
        private nParallelChannelFanout fanout;
        
        public MulticastFlowControlHandler(nParallelChannelFanout fanout)
        {
            this.fanout = fanout;
        }
        
        public void bufferExceeded(ArrayList<fConnectionInfo> aPersistenConnection)
        {
            // An empty list needs no action.
            if (aPersistenConnection.size() != 0)
            {
                // One flow-control event is built per callback and written to every listed
                // connection.
                nFlowControl fc = new nFlowControl(fanout.myChannel.
                        getAttributes().getUniqueId(), 
                        (byte) 2);
                
                Iterator<fConnectionInfo> connections = aPersistenConnection.iterator();
                while (connections.hasNext())
                {
                    fConnectionInfo info = connections.next();
                    // Each connection is removed from multicast before it is sent the flow-control
                    // event. A failed write is logged as a warning and does not stop the loop.
                    fanout.delClient(info.getConnection());
                    try
                    {
                        info.getConnection().write(fc);
                    }
                    catch(Exception e)
                    {
                        fLogger.println(fLogger.sWarning, e);
                    }
                }
            }
        }
    }
    
    public static int sMyParallelThreshold = 1;
    public static boolean sUseGlobalWorkerPool = true;
    public static int sMyWorkerThreadSize = 2;
    public static int sMyBatchSize = 50; 

    public void delClient(Object con)
    {
        // The argument must be an fConnection, and the server field is used directly here.
        myServer.removeConnection((fConnection)con,myChannel.getAttributes().getUniqueId());
    }
    
    public void resourceDeleted()
    {
        if (myServer!=null)
        {
            // Every connection registered with the server is removed under this channel's id
            // before the server is stopped.
            Iterator<fConnectionInfo> iter = myServer.getConnections();
            while (iter.hasNext())
            {
                fConnectionInfo info = iter.next();
                myServer.removeConnection(info.getConnection(),
                        myChannel.getAttributes().getUniqueId());
            }
            myServer.stop();
        }
    }

    @Override
    public void removeDisconnectedConnection(fBaseConnection aConnection)
    {
        // Remove from local store for de registration
        if( inRecoveryDontSend.contains(aConnection))
        {
            // This is the only place in this class where connections leave the recovery set.
            inRecoveryDontSend.remove(aConnection);
        }
    }

}
