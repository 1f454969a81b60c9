package com.zalvavio.nirvana.server.store;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fGenerateUniqueId;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.persist.fBufferedEventManager;
import com.zalvavio.foundation.persist.fEventManagementThread;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.fanout.nConnectionDelivery;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.recovery.cRecoveryDaemon;
import com.zalvavio.nirvana.server.store.helper.nNamedQueueEntry;

import java.util.Iterator;

/**
 * This class contains a set of helper methods to help out the channel class
 */

final public class cStoreHelper
{
    /**
     * Given a channel and a handler, this will remove all elements which 
     * reference the handler's connection from the store.
     *
     * @param aChannel The store in which to remove the user
     * @param aHandler The request handler for the user
     * @return true if the connection was removed
     */
    public static boolean removeUserFromStore(cChannelList aChannel, cUserRequestHandler aHandler)
    {
        // Under the channel lock, detach the connection's listeners and find the named priority
        // subscriber linked to it. uniqueId stays -1 and hasPriorityQueue false if none matches.
        boolean checkForInterest =false;
        fBaseConnection aConnection = aHandler.getConnection();
        long uniqueId = -1;
        boolean hasPriorityQueue = false;
        synchronized (aChannel)
        {
            aChannel.delConnectionListener(aConnection);
            aChannel.delPurgeListener(aConnection);
            if (aChannel.hasNamedSubscribers())
            {
                java.util.Collection<nNamedSubscriber> subscribers;
                subscribers = aChannel.getNamedManager().get();
                for (nNamedSubscriber subscriber : subscribers)
                {
                    // Only priority-enabled named subscribers are searched.
                    if(!subscriber.isPriorityEnabled()) continue;

                    // The connection owns this subscriber: record its id and stop searching,
                    // leaving its queue entries as they are.
                    if( (subscriber.getConnection()!=null) && (subscriber.getConnection().getID().equals(aConnection.getID()) ) )
                    {
                        uniqueId = subscriber.getUniqueId();
                        hasPriorityQueue =true;
                        break; // from subscriber loop
                    }
                    else
                    {
                        // Otherwise the connection may be waiting in this subscriber's priority
                        // queue. Entries are matched by comparing their toString with the
                        // connection's toString.
                        Iterator queueIterator = subscriber.getPriorityQueueIterator();
                        while(queueIterator.hasNext()) {
                            nNamedQueueEntry entry = (nNamedQueueEntry) queueIterator.next();
                            if (cConstants.sNamedPriorityDebug) {
                                fLogger.println(fLogger.sLog,"NMDSUB> looking for "+aConnection.toString() + " found "+entry.toString());
                            }
                            if(entry.toString().equals(aConnection.toString())) {
                                uniqueId = subscriber.getUniqueId();
                                // The loop breaks right after this removal, so the iterator is
                                // never advanced past the changed queue.
                                subscriber.getPriorityQueue().remove(entry);
                                hasPriorityQueue=true;
                                break;
                            }
                        }
                        // The removed list is searched only when no earlier match has been found.
                        if (!hasPriorityQueue) {
                            queueIterator = subscriber.getPriorityQueueRemovedIterator();
                            while(queueIterator.hasNext()) {
                                nNamedQueueEntry entry = (nNamedQueueEntry) queueIterator.next();
                                if (cConstants.sNamedPriorityDebug) {
                                    fLogger.println(fLogger.sLog,"looking for "+aConnection.toString() + " found (in removed list) "+entry.toString());
                                }
                                if(entry.toString().equals(aConnection.toString())) {
                                    uniqueId = subscriber.getUniqueId();
                                    subscriber.getPriorityQueueRemoved().remove(entry);
                                    hasPriorityQueue=true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }    
        
        boolean removeAll =false;
        // Queue channels clear their queue subscribers, other channels dispatch a remove sub event.
        try 
        {
            // The mode 101 path sets the first value of removeAll, and checkForInterest stays
            // false on it.
            if(aChannel.getAttributes().getChannelMode() == nConstants.CHAN_MODE_QUEUE) {
                removeAll=  cStoreHelper.clearQueueConnection(aChannel, aHandler);
            } else {
            
                if (cConstants.sNamedPriorityDebug) fLogger.println(fLogger.sLog,"NMDSUB removingFromStore > "+aConnection.getID()+" cluster started = "+nClusterManager.isStarted() + " hasPriorityQueue = "+hasPriorityQueue+" namedId = "+uniqueId);
                // Read before the connection is deleted further down, so it reflects the
                // connection while it is still attached.
                checkForInterest =aChannel.containsConnection(aConnection) || aChannel.getRecoveryConnection(aConnection)!=null;
                //if we have removed a connection that has a named priority queue and are in a cluster
                //we must inform the other realms that the subscriber should be removed.
                if(hasPriorityQueue && nClusterManager.isStarted()) {
                    // In a cluster, the remove sub carries the connection's unique id plus the
                    // subscriber name id. It is dispatched on the common thread pool instead of on
                    // this thread.
                    nRemoveSub bUnsub = new nRemoveSub(aChannel.getAttributes().getUniqueId(), aConnection.getUniqueId());
                    //UniqueId is the name of the subscriber that must be removed.
                    bUnsub.setNameId(uniqueId);
                    try
                    {
                        fThreadPool.getCommonThreadPool().addTask(new RemoveSubDispatcher(aHandler,bUnsub));
                    }
                    catch (Exception e)
                    {
                        // If the task cannot be queued, the failure is logged and the cleanup
                        // below still runs, including deleteConnection.
                        fLogger.println(e);
                    }
                    
                } else {
                    // When there is no priority queue or no cluster, uniqueId is sent as is; it is
                    // -1 when no named subscriber matched.
                    nRemoveSub bUnsub = new nRemoveSub(aChannel.getAttributes().getUniqueId(), uniqueId);
                    nEventDispatcher.getInstance().dispachEvent(aHandler, bUnsub, aHandler.getSessionId());  
                }
            }
        }
        catch(Exception e) 
        {
            // Dispatch failures are logged and the cleanup below still runs.
            fLogger.println(e);
        }
        
        
        if(checkForInterest)
        {
            aChannel.testForInterest(true);
        }

        aChannel.deleteChannelIterator(aConnection, true);
        
        if(aChannel.hasNamedSubscribers())
        {
            aChannel.getNamedManager().unbind(aConnection);    
        }
        // A reconnection handler held for this channel forces a true result.
        cClientReconnectionHandler reconnectionHandler = (cClientReconnectionHandler) aConnection.getDisconnectedList(aChannel);        
        if(reconnectionHandler!=null)
        {
            removeAll=true;
        }
        synchronized (aChannel)
        {
            // Stopping recovery and deleting the connection are decided together under the channel
            // lock. When recovery was stopped, deleteConnection is not called.
            boolean recovered = cRecoveryDaemon.getDaemon().stopRecovery(aConnection,aChannel);
            if (recovered)
            {
                removeAll = true;
            }
            else
            {
                try
                {
                    // ORed so that an earlier true from the queue path or the reconnection handler
                    // is kept; a throw leaves removeAll unchanged.
                    removeAll = aChannel.deleteConnection(aConnection,true) || removeAll;
                } catch (Throwable t) 
                { 
                    fLogger.println(t);
                }
            }
        }
        // Runs on every path that reaches this point, whether or not recovery was stopped.
        aChannel.removeRecoveryConnection(aConnection);
        return removeAll;
    } 
    
    /**
     * Pool task that sends one remove sub event away from the caller's thread; reQueue returns
     * false, so it is never requeued.
     */
    static public class RemoveSubDispatcher implements fTask
    {
        cUserRequestHandler handler;
        nRemoveSub rs;
        
        public RemoveSubDispatcher(cUserRequestHandler handler, nRemoveSub rs)
        {
            this.handler = handler;
            this.rs = rs;
        }
        
        public void execute() 
        {
            try
            {
                nEventDispatcher.getInstance().dispachEvent(handler, rs, handler.getSessionId());
            }
            catch (Exception e)
            {
                fLogger.println(e);
            }
        }
        public boolean reQueue(){return false;}
    }

    /**
     * This method will remove the handler's connection as a queue subscriber from the specified queue channel
     * 
     * @param aChannel the channel to remove the connection from
     * @param aHandler the handler whose connection is removed
     * @return true if the connection was removed (or not the case if recovery for example)
     * @throws Exception if we cannot clear the queue
     */
    public static boolean clearQueueConnection(cChannelList aChannel, cUserRequestHandler aHandler) throws Exception
    {
        boolean removeAll=false;
        if (cStoreHelper.clearConnectionFromQueue(aChannel, aHandler, aHandler.getConnection()))
        {
            removeAll=true;
        }
        return removeAll;
    }

    /**
     * This method will clear a specific queue subscribers from the queue channel
     * @param aChannel the channel to remove the connection from
     * @param aHandler the handler removing the connection
     * @param aConnection the connection to remove
     * @return true if the connection was removed (or not the case if recovery for example)
     */
    private static boolean clearConnectionFromQueue(cChannelList aChannel, cUserRequestHandler aHandler, fBaseConnection aConnection)
    {
        long uniqueId = -1;
	    // Take the delivery id of the first queue request made by this connection. Connection ids
	    // are compared ignoring case, and uniqueId stays -1 if none matches.
	    for(int x=0;x<aChannel.getQueueRequestsSize();x++) 
	    {
	        nConnectionDelivery d = aChannel.getQueueDelivery(x);
	        if(d.getConnection().getID().equalsIgnoreCase(aConnection.getID())) {
	            uniqueId = d.getId();
	            break;
	        }
	    }
        
        // The name id is set only when a delivery was found; otherwise the event keeps the -1
        // given here.
        nRemoveSub bUnsub = new nRemoveSub(aChannel.getAttributes().getUniqueId(), -1,false);
        if (uniqueId!=-1) {
            bUnsub.setNameId (uniqueId);
        }
        try 
        {
            nEventDispatcher.getInstance().dispachEvent(aHandler, bUnsub, aHandler.getSessionId());
        } 
        catch (java.lang.Error e)
        {
            fLogger.println("Unable to dispatch event to cluster");
        }
        
        synchronized (aChannel)
        {
            // The subscriber is removed after the dispatch, under the channel lock.
            return aChannel.removeQueueSubscriber(aConnection);
        }
        
    }
    
    /** Generate a unique id for the channel attributes */
    public static long generateUniqueId(nChannelAttributes channel)
    {
        // Reset before generating, so an id that is already set does not change the result.
        channel.setUniqueId(-1);
        // Engine flags and meta data are excluded from the generated id and restored afterwards
        boolean personalStore = channel.isUseJMSEngine();
        boolean updateStore = channel.isEventUpdateEngine();
        fEventDictionary metaData = channel.getMetaData();
        
        channel.setUseJMSEngine(false);
        channel.setEventUpdateEngine(false);
        channel.setMetaData(null);
        
        long uniqueId = fGenerateUniqueId.generate(channel);
        
        channel.setUseJMSEngine(personalStore);
        channel.setEventUpdateEngine(updateStore);
        channel.setMetaData(metaData);
        
        return uniqueId;
    }    
    
    /**
     * The free percentage below which the store of a channel is maintained automatically
     * @param channel the channel
     * @return the threshold, or -1 when the store is not maintained automatically
     */
    public static long getAutoMaintenanceThreshold(cChannelList channel)
    {
        nChannelAttributes attr = channel.getAttributes();
        long maintenanceThreshold = -1;
        // substring(1) drops the leading slash, so any name that contains RealmSpecific anywhere
        // matches.
        int realmSpecificIdx = attr.getName().indexOf("/RealmSpecific".substring(1));
        // For RealmSpecific or hidden stores, only the global flag enables maintenance and the
        // channel's own isAutoMaintain is not consulted. The threshold stays -1 when maintenance
        // is off.
        if(realmSpecificIdx != -1 || channel.isHidden())
        {
            if (fBufferedEventManager.sAutoMaintainSystemStores)
            {
                maintenanceThreshold = cConstants.sMyMaintThreshold;
            }
        }
        else if(attr.isAutoMaintain())
        {
            maintenanceThreshold = cConstants.sMyMaintThreshold;
        }
        
        return maintenanceThreshold;
    }

    /**
     * This method will generate a management thread for a channel
     * @param channel the channel
     * @return a new event management thread for the channel, or null for channel types 5 and 6
     */
    public static fEventManagementThread createEventManagementThread(cChannelList channel)
    {

        nChannelAttributes attr = channel.getAttributes();
        // Types 5 and 6 get no management thread, and callers must handle the null.
        if(attr.getType() == 5 || attr.getType() == 6)
        {
            return null;
        }
        
        long maintenanceThreshold = getAutoMaintenanceThreshold(channel);
        
        int maxEvents = attr.getMaxEvents();
        // With HonourCapacity true and a positive max, the thread is given 0 instead of the
        // channel's max events. The metadata must be non-null here.
        if(channel.getAttributes().getMetaData().containsKey("HonourCapacity") && channel.getAttributes().getMaxEvents() > 0  && channel.getAttributes().getMetaData().getBoolean("HonourCapacity"))
        {
            maxEvents = 0;
        }
        fEventManagementThread thread = new fEventManagementThread(channel, channel.getEventManager(), attr.getTTL(), maxEvents, maintenanceThreshold);
        // The thread is registered on the channel as well as returned.
        channel.setEventManagementThread(thread);
        return thread;
    }
}
