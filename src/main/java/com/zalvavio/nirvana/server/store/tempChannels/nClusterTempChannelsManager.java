/*
 * Coordinates auto-deletion of cluster-wide temp channels so that a channel is deleted only when
 * every node that reports a ready list agrees. On each scheduled run a slave compares its ready
 * list with the cached one and, when it differs, caches it and notifies the master. The master
 * acts when its own list changed or a slave has flagged a change: it stores its list under its
 * name, polls the slaves for theirs, intersects all the lists and deletes the IDs that remain. The
 * cached list is shared with getDelReadyChannels under readyToDelLock.
 */
package com.zalvavio.nirvana.server.store.tempChannels;

import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.io.nClusterMemberResponse;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.events.nTempChannelsInfo;
import com.zalvavio.nirvana.server.nConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

public class nClusterTempChannelsManager extends nTempChannelManager implements nSlaveTempChannelListener{

    /**
     * Holds the per-realm ready lists on the master; the cluster-wide delete list is computed from
     * them.
     */
    final private ReadyToDeleteHelper readyToDeleteClusterChannels=new ReadyToDeleteHelper();
    final private Object readyToDelLock = new Object();

    /**
     * Last ready list this node saw, compared against each new list to detect a change.
     */
    private ArrayList<Long> localReadyToDeleteChannelNames = new ArrayList<Long>();
    /**
     * Starts true so the first master run polls the slaves; tempChannelInfoChanged sets it and
     * checkMaster clears it before polling.
     */
    private volatile boolean slaveTempListChanged=true;


    nClusterTempChannelsManager()
    {
        // Seeding the cache with the sentinel means a node that tracks no temp channels sees no
        // change on its first run.
        localReadyToDeleteChannelNames.add(noTempChannelsID);
    }
    


    @Override
    protected void onAutoDelSchedule(ArrayList<Long> localChannelReadyList)
    {
        // With clustering inactive nothing happens; a node that is neither master nor slave only
        // logs.
        final boolean clusteringActive = nClusterManager.isClusterActive(); 
        if(!clusteringActive )
            return;
        else
        {
            final boolean isMaster = clusteringActive && nClusterManager.getInstance().isMaster();
            final boolean isSlave  = clusteringActive && nClusterManager.getInstance().isSlave();
        
            if(isMaster)
                checkMaster(localChannelReadyList);

            else if(isSlave)
                checkSlave(localChannelReadyList);
            
            else
            {
                // Logs only when info logging is on and both the cluster manager and its state
                // manager exist.
                if(nConstants.logger.isInfoEnabled() 
                   && nClusterManager.getInstance() != null
                   && nClusterManager.getInstance().getStateManager() != null)
                    nConstants.logger.info("nTempChannelsManager, Cluster node is not in working state, isClusterActive: "+clusteringActive+", clusterState:" + nClusterManager.getInstance().getStatus().getState());
            }
        }
        
    }
    

    @Override
    protected boolean managerActive()
    {
        // Requires an active cluster with quorum; otherwise doDeleteCheck returns before calling
        // onAutoDelSchedule.
        return nClusterManager.isClusterActive() && nClusterManager.getInstance() != null
                && nClusterManager.getInstance().getStateManager() != null
                && nClusterManager.getInstance().getStateManager().hasquorum();
    }
    

    /*******************************************************************************
     ********************* Cluster Temp Channels Manager reactions to events *******
     *******************************************************************************
     */
    
    private void checkMaster(final ArrayList<Long> localChannelReadyList)
    {
        final boolean localDelListChanged = isLocalDelListChanged(localChannelReadyList);
        
        // The cache is replaced before the comparison result is used below, so the next run
        // compares against this list.
        if(localDelListChanged)
        {
            // local has changed
            synchronized (readyToDelLock)
            {
                localReadyToDeleteChannelNames = new ArrayList<Long>(localChannelReadyList);
            }
        }
        
        // With no change on either side, the master skips both polling and deleting.
        if(slaveTempListChanged || localDelListChanged)
        {
            // there is a change on a slave or local has changed
            slaveTempListChanged=false;
            
            // The master's own list is stored under its name, so it takes part in the intersection
            // like any slave's list.
            readyToDeleteClusterChannels.setRealmList(nClusterManager.getInstance().getMasterName(), localChannelReadyList);
            readyToDeleteClusterChannels.updateChannelsReadyToDelFromSlaves();
            // For example, master [5,7], slave A [7,9] and slave B [-1] give [7].
            final ArrayList<Long> deleteList = readyToDeleteClusterChannels.getClusterWideDelList(); // returns array of unique IDs
            
            if(nConstants.logger.isDebugEnabled())
                nConstants.logger.debug("nClusterTempChannelsManager-> deleting channels "+deleteList.toString());
            
            for(Long cid:deleteList)
            {
                doDeleteChannel(cid);
            }
        }

    }

    private void checkSlave(final ArrayList<Long> localChannelReadyList)
    {
        // A slave sends only when its list differs from the cached one, so an unchanged list
        // produces no cluster traffic.
        if(isLocalDelListChanged(localChannelReadyList))
        {
            // slave has changed, update cache, notify master
            synchronized(readyToDelLock)
            {
                localReadyToDeleteChannelNames = new ArrayList<Long>(localChannelReadyList);
            }
            sendTempChannelsStateChangedEvent();
        }
    }
    
    private void sendTempChannelsStateChangedEvent()
    {
        // Info of type 2 is sent asynchronously to the master, and a send failure is only logged.
        final nTempChannelsInfo info = new nTempChannelsInfo((byte) 2);
        info.setSynchronous(false);
        final nClusterEvent event = new nClusterEvent(nClusterEvent.sData, info);
        try
        {
            nClusterManager.getInstance().sendToMaster(event, null);
        }
        catch (Exception e)
        {
            nConstants.logger.error("nTempChannelsManager-> Received exception while sending  nTempChannelsInfo event to master: " + e);
            nConstants.logger.info(e);
        }
    }
    
    private boolean isLocalDelListChanged(final ArrayList<Long> newList)
    {
        synchronized(readyToDelLock)
        {
            // Different sizes show a change without any sorting.
            if(localReadyToDeleteChannelNames.size()!=newList.size())
                return true;

            // Sorting makes order irrelevant. It sorts the caller's list in place, and a copy of
            // the cached list.
            final ArrayList<Long> cachedSorted = new ArrayList<Long>(localReadyToDeleteChannelNames);
            Collections.sort(cachedSorted);
            Collections.sort(newList);
            return !cachedSorted.equals(newList);
        }
    }
    
    
    @Override
    public void tempChannelInfoChanged(final String realmName)
    {
        // Only raises the flag; the master polls the slaves on its next scheduled run.
        slaveTempListChanged=true;
    }


    /*******************************************************************************
     ********END Cluster Temp Channels Manager reactions to events *******************
     *******************************************************************************
     */
    
    
    
    /*******************************************************************************
     ****************************** Getters for events *****************************
     *******************************************************************************
     */

    @Override
    public ArrayList<Long> getDelReadyChannels()
    {
        // Read under the lock because checkMaster and checkSlave replace the cached list under it.
        synchronized(readyToDelLock)
        {
            return localReadyToDeleteChannelNames;
        }
    }



    
    private class ReadyToDeleteHelper
    {
        /**
         * Keyed by realm or member name; entries persist across runs and are replaced only when
         * that name brings a new non-null list.
         */
        private final ConcurrentHashMap<String, ArrayList<Long>> realmsMap= new ConcurrentHashMap();
        
        
        public void setRealmList(final String realmName, final ArrayList<Long> channelsReadyToDelete)
        {
            // A null name or list is ignored, which leaves any earlier entry in place.
            if( realmName != null && channelsReadyToDelete != null)
                realmsMap.put(realmName, channelsReadyToDelete);
        }
        
        
        private void updateChannelsReadyToDelFromSlaves()
        {
            // Info of type 1 is broadcast to ask each slave for its ready list.
            final nTempChannelsInfo info = new nTempChannelsInfo((byte) 1);
            
            final nClusterEvent event = new nClusterEvent(nClusterEvent.sData, info);
            
            final ArrayList responses = nClusterManager.getInstance().getEngine().broadcastWithResponse(event, nClusterManager.getInstance().getMasterName(), null);

            // With no responses at all, the slave entries from earlier polls stay in use.
            if(responses == null)
            {
                nConstants.logger.error("nTempChannelsManager: No responses received from any slaves");
                return;
            }
            
            for(int i=0;i<responses.size();i++)
            {
                // Each response is cast to nClusterMemberResponse, and its event is cast to
                // nTempChannelsInfo.
                final nTempChannelsInfo responseInfo = (nTempChannelsInfo) ((nClusterMemberResponse)responses.get(i)).getEvent(); 
                final java.util.Collection<Long> channels=responseInfo.getChannels();
                // A null collection is logged, and that member keeps its previous entry.
                if(channels==null)
                {
                    nConstants.logger.error("nTempChannelsManager: Received null 'ready to delete' collection from slave: " + ((nClusterMemberResponse)responses.get(i)).getMemberName());
                }
                else
                    setRealmList(((nClusterMemberResponse)responses.get(i)).getMemberName(), new ArrayList<Long>(channels));
            }
            
        }

        
        public ArrayList<Long> getClusterWideDelList()
        {
            final ArrayList<Long> clusterDelList= new ArrayList<Long>();
            // The intersection starts from the first non-sentinel list, then retainAll drops every
            // ID that is missing from any later list.
            boolean isFirstArray=false;
            
            for(ArrayList<Long> realmChannels:realmsMap.values())
            {
                // Sentinel lists come from nodes with no temp channels and are skipped so they
                // don't empty the result; if every list is a sentinel, the result is empty.
                if(isNoTempChannelsList(realmChannels))
                    continue;
                
                if(!isFirstArray)
                {
                    clusterDelList.addAll(realmChannels);
                    isFirstArray=true;
                    continue;
                }
                
                clusterDelList.retainAll(realmChannels);
            }
            
            return clusterDelList;
        }
        
    }

}
