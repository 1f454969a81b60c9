/*
 * Holds remote-interest state: one collection of local entries, remote collections keyed by join
 * key, and join handlers keyed by destination realm name joined to source channel name. saveState
 * writes a revision string, the local entries, and then for each join its map key, its handler key
 * and two flags. loadState reads the same layout, resolves each handler from the server by its
 * handler key and files it again under a key rebuilt by getJoinKey. The store counts as changed
 * when either the local collection or the base flag reports a change.
 */
package com.zalvavio.nirvana.server.storage;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.server.interest.nInterestJoinStore;
import com.zalvavio.nirvana.server.interest.nInterestStore;
import com.zalvavio.nirvana.server.interest.nRemoteInterestCollection;
import com.zalvavio.nirvana.server.interest.nServerRemoteInterestEntry;
import com.zalvavio.nirvana.server.join.nJoinHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class nInterestStorage extends nStorage implements nInterestJoinStore, nInterestStore
{

    /**
     * Written at the head of the saved state; loadState reads it and discards it.
     */
    private static final String sRevision = "Version:7";
    private static final String sFile = "RemoteInterest.nst";
    
    private final nRemoteInterestCollection localEntries = new nRemoteInterestCollection();
    /**
     * Keyed by join key; of the methods here, only clear touches it under this object's monitor.
     */
    private final Map<String, nRemoteInterestCollection> remoteEntries = new HashMap<String, nRemoteInterestCollection>();
    
    
    public nInterestStorage(String rn)
    {       
        super(rn+sFile);
    }

    public void putRemoteEntry(String joinKey, nRemoteInterestCollection collection)
    {
        remoteEntries.put(joinKey, collection);
    }
    
    public nRemoteInterestCollection getRemoteEntry(String joinKey)
    {
        return remoteEntries.get(joinKey);
    }
    
    public nRemoteInterestCollection getLocalEntries()
    {
        return localEntries;
    }
    
    public boolean containsLocalEntry(String interestKey)
    {
        return localEntries.contains(interestKey);
    }
    
    public nServerRemoteInterestEntry getLocalEntry(String interestKey)
    {
        return localEntries.getEntry(interestKey);
    }
    
    public nServerRemoteInterestEntry removeLocalEntry(String interestKey)
    {
        return localEntries.removeEntry(interestKey);
    }
    
    /**
     * Only a true argument sets the flag; false leaves any earlier change in place rather than
     * clearing it.
     */
    public void setHasChanged(boolean d)
    {
        if(d)
        {
            super.setHasChanged();
        }
    }
    
    /**
     * Combines the local collection's own change tracking with the base flag, so edits to local
     * entries need no explicit setHasChanged call.
     */
    public boolean hasChanged()
    {
        return localEntries.hasChanged() || super.hasChanged();
    }
    
    public nServerRemoteInterestEntry addLocalEntry(nServerRemoteInterestEntry it)
    {
        return localEntries.addEntry(it);
    }
    
    public Collection<nRemoteInterestCollection> getRemoteEntries()
    {
        return remoteEntries.values();
    }
    
    public nRemoteInterestCollection clearRemoteEntry(String joinKey)
    {
        return remoteEntries.remove(joinKey);
    }
    
    @Override
    public void loadState(fEventInputStream ins) throws IOException, ClassNotFoundException
    {
        // revision string
        ins.readString();
        // The read order must mirror saveState: revision, local entries, join count, then for each
        // join the stored key, the handler key and two booleans.
        localEntries.loadState(ins);
        int numberOfJoins = ins.readInt();
        for (int joinNo = 0; joinNo < numberOfJoins; joinNo++)
        {
            // stored join key, recomputed below from the handler
            ins.readString();
            // This handler key, not the stored map key, is what the server's getJoin resolves.
            String joinKey = ins.readString();
            boolean createdByInterestManager =  ins.readBoolean();
            boolean hasInterest =  ins.readBoolean();
            nJoinHandler joinHandler = tlr.getInstance().getJoin(joinKey);
            // A join the server no longer knows is logged and skipped, and its two flags are
            // dropped.
            if(joinHandler == null)
            {
                if(fLogger.canLog(fLogger.sWarning))
                {
                    fLogger.println(fLogger.sWarning,"nRemoteInterestManager: Join not found during loadState. Key = "+joinKey);
                }
            }
            else
            {
                // The key is rebuilt from the handler, e.g. destination realm "r1" and source
                // channel "/a" give "r1/a".
                String key = getJoinKey(joinHandler);
                put(key,joinHandler);      
                joinHandler.setCreatedByInterestManager(createdByInterestManager);
                joinHandler.setHasInterest(hasInterest);
                // After the flags are restored, testForInterest(false) is called on the join's
                // source channel if the server still has it.
                cChannelList dst = tlr.getInstance().get_nChannel(joinHandler.getSource().getUniqueId());
                if(dst != null)
                {
                    dst.testForInterest(false);
                }
           }
        }
    }
    
    @Override
    public synchronized void saveState(fEventOutputStream outs) throws IOException
    {
        outs.writeString(sRevision);
        localEntries.saveState(outs);
        synchronized(joins)
        {
            outs.writeInt(size());
            Collection<String> keys = keys();
            Iterator<String> it = keys.iterator();            
            while (it.hasNext())
            {
                String key = it.next();
                outs.writeString(key);
                nJoinHandler handler = get(key);
                outs.writeString(handler.getKey());
                outs.writeBoolean(handler.wasCreatedByInterestManager());
                outs.writeBoolean(handler.hasInterest());
            }            
        }
    }
    
    
    /**
     * Guarded by this object's monitor in put, remove, clear and saveState; get, size and keys
     * read it without a lock.
     */
    private final Map<String, nJoinHandler> joins = new HashMap<String, nJoinHandler>();

    public synchronized nJoinHandler put(String key, nJoinHandler handler)
    {
        return joins.put(key, handler);
    }

    public nJoinHandler get(String key)
    {
        return (joins.get(key));
    }

    public synchronized nJoinHandler remove(String key)
    {
        return (joins.remove(key));
    }

    public int size()
    {
        return joins.size();
    }

    /**
     * Returns the map's key set view, not a copy.
     */
    public Collection<String> keys()
    {
        return (joins.keySet());
    }
    
    public String getJoinKey(nJoinHandler handler)
    {
        String channelName = handler.getSource().getName();
        
        return(getJoinKey(handler.getDestination().getRealm().getName(), channelName));
    }
    
    /**
     * Plain concatenation with no separator, e.g. "r1" + "/a" gives "r1/a".
     */
    public String getJoinKey(String realmName, String channelName)
    {
        return (realmName + channelName);
    }

    public void reset()
    {
        clear();
    }

    /**
     * Empties the remote collections, the local entries and the joins together; reset and close
     * both delegate here.
     */
    public synchronized void clear()
    {
        remoteEntries.clear();
        localEntries.clearEntries();
        joins.clear();
    }

    @Override
    public void close()
    {
        clear();     
    }
    
}
