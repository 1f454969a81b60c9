/*
 * Holds the temp channels one node tracks for auto-deletion and runs the periodic check that picks
 * which to delete. Each doDeleteCheck first drains the queue filled on the previous run, keeping
 * the unique IDs whose policy still says delete. If the subclass reports itself active, it hands
 * that list, or a single -1 sentinel when nothing is tracked, to the subclass's onAutoDelSchedule.
 * It then refills the queue from the tracked set. Subclasses delete through doDeleteChannel.
 */
package com.zalvavio.nirvana.server.store.tempChannels;

import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.nirvana.base.events.nDeleteChannel;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.server.cInternalUserRequestHandler;
import com.zalvavio.nirvana.server.cluster.io.nProxyConnection;
import com.zalvavio.nirvana.server.nConstants;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class nTempChannelManager implements nTempChanAgentOperations
{
    
    final protected Set<AutoDelChannelList> hash = Collections.newSetFromMap(new ConcurrentHashMap<AutoDelChannelList,Boolean>()); /** just use AutoDelChannelList object a proxy */
    final protected Queue                   deleteQueue = new Queue();
    
    /**
     * Sentinel meaning the node tracks no temp channels at all, as opposed to tracking some with
     * none ready.
     */
    final protected static long noTempChannelsID=-1L;
    final protected ArrayList<Long> noTempChannelsList=new ArrayList<Long>(){{add(noTempChannelsID);}};
    
    /**
     * Cleared and rebuilt on every run, then passed to onAutoDelSchedule.
     */
    final protected ArrayList<Long> tempDelReadyList=new ArrayList<Long>();

    protected abstract void onAutoDelSchedule(ArrayList<Long> localChannelReadyList);
    protected abstract boolean managerActive();
    
    @Override
    public void add(cChannelList chan, nRequestHandler handler)
    {
        if(handler != null)
        {
            hash.add(new AutoDelChannelList(chan, handler.getConnection()));
        }else{
            hash.add(new AutoDelChannelList(chan));
        }
        
        
    }

    /**
     * The lookup by channel relies on each AutoDelChannelList hashing to its wrapped channel's
     * hash code.
     */
    @Override
    public void delete(cChannelList chan)
    {
        if(hash.contains(chan))
            hash.remove(chan);        
    }

    @Override
    public void delete(nChannelAttributes chan)
    {
        if(hash.contains(chan))
            hash.remove(chan);        
    }

    
    
    public void doDeleteCheck()
    {
        tempDelReadyList.clear();
        
        // A channel queued on the previous run is reported only if its policy still says delete
        // now, so deletion takes at least two runs: channel 42 queued on run N appears in this
        // list on run N+1.
        while(deleteQueue.size()!=0)
        {
            final AutoDelChannelList proxy=(AutoDelChannelList)deleteQueue.pop();
            if(proxy.shouldDelete())
                tempDelReadyList.add(proxy.getChan().getAttributes().getUniqueId()); 
        }
        
        // When inactive, the queue has already been drained, but nothing is reported or queued
        // again.
        if(!managerActive())
            return;
            
        if(hash.size()<=0)
            onAutoDelSchedule(noTempChannelsList);
        else
            onAutoDelSchedule(tempDelReadyList);
        
        for(AutoDelChannelList chanProxy:hash)
        {
            if(chanProxy.getConnection() == null)
            {
                if(chanProxy.shouldDelete())
                    deleteQueue.put(chanProxy);
                else
                    continue;
            }
            else if(chanProxy.getConnection() instanceof nProxyConnection)
            {
                chanProxy.setConnection(null);
            }
            else if(!chanProxy.getConnection().isAlive())
            {
                /** connection is not alive */
                chanProxy.setConnection(null);
                // policy 1: delete as soon as the connection closes
                if(chanProxy.getAutoDelPolicy() == 1)
                    doDeleteChannel(chanProxy.getUniqueId());                    
            }
        }//outer For each
    }
    

    protected void doDeleteChannel(Long cid)
    {
        // Looks the channel up by unique ID; if it is found, a delete event is dispatched, and if
        // not, the miss is only logged.
        cChannelList chan = tlr.getInstance().get_nChannel(cid);       
        if(chan!=null)
        {
            cInternalUserRequestHandler.getInstance().dispatchEvent(new nDeleteChannel(chan.getAttributes()));            
        }
        else
        {
            nConstants.logger.info("nTempChannelsManager, Can't find temp channel to delete, UID: "+cid);           
        }
    }
    
    
    protected boolean isNoTempChannelsList(ArrayList<Long> list)
    {
        // True only for a one-element list that holds -1.
        return (list != null && list.size()==1 && list.get(0) == noTempChannelsID);
    }
}
