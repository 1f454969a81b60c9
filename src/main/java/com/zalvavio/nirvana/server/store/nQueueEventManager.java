/*
 * Keeps a rollback-redelivery index for a queue, mapping each republished event's original
 * transaction EID to the EID it now has. add records the pair for an nPublished event whose header
 * carries an original transaction EID, and del drops it again by that same original EID. getFirst
 * and getPriorityList read the map in ascending original-EID order, so callers see redelivered
 * events in their first-published order. When the property is off, add and del do nothing and
 * hasInterest reports false; lookups, key registration and duplicate checks are not served by this
 * index.
 */
package com.zalvavio.nirvana.server.store;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nChannelKey;
import com.zalvavio.nirvana.base.nHeader;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public class nQueueEventManager extends nIndexManagement
{
    /**
     * Boolean.parseBoolean makes any value other than a case-insensitive "true" disable
     * reordering; the property name is read exactly as spelled here.
     */
    private static final boolean enableQueueReordering = Boolean.parseBoolean(fEnvironment.getProperty("EnableQueueReording", "true"));
    /**
     * Keys are original transaction EIDs and values are current EIDs, kept in ascending key order.
     */
    private final TreeMap<Long, Long> myRollbackQueue = new TreeMap<Long, Long>();
    
    static
    {
        if(!enableQueueReordering)
        {
            System.out.println("Disabling Queue Rollback reordering");
        }
    }
    
    public void add(fEventManager manager, fBaseEvent event)
    {
        if (!enableQueueReordering)
        {
            return;
        }
        if (event instanceof nPublished)
        {
            nHeader header = ((nPublished) event).getHeader();
            if (header != null && header.getOriginalTransactionEID() != -1)
            {
                // A second event with the same original EID replaces the earlier mapping rather
                // than adding a new one.
                myRollbackQueue.put(header.getOriginalTransactionEID(), ((nPublished) event).getEID());
            }
        }
    }

    @Override
    public long lookup(String key, Object context)
    {
        // Lookups are not supported by this index
        return -1;
    }

    public void del(fEventManager manager, fBaseEvent event)
    {
        if (!enableQueueReordering)
        {
            return;
        }
        if (myRollbackQueue.size() > 0)
        {
            if (event instanceof nPublished)
            {
                nHeader header = ((nPublished) event).getHeader();
                if (header != null && header.getOriginalTransactionEID() != -1)
                {
                    // Removal uses the original EID only, so it drops whatever current EID that
                    // key maps to.
                    myRollbackQueue.remove(header.getOriginalTransactionEID());
                }
            }
        }

    }

    public long getFirst()
    {
        if (myRollbackQueue.size() > 0)
        {
            // For entries {5 -> 20, 9 -> 12} this returns 20, the current EID of the smallest
            // original EID, not the smallest current EID.
            return myRollbackQueue.firstEntry().getValue();
        }
        return -1;
    }

    public long[] getPriorityList()
    {
        // Callers get null, not an empty array, when nothing is pending.
        long[] rtn = null;
        if (myRollbackQueue.size() > 0)
        {
            rtn = new long[myRollbackQueue.size()];
            Iterator<Long> iter = myRollbackQueue.values().iterator();
            int i = 0;
            while (iter.hasNext())
            {
                // Values are copied in original-EID order; for {5 -> 20, 9 -> 12} the result is
                // [20, 12].
                rtn[i] = iter.next();
                i++;
            }
        }
        return rtn;
    }
    
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Size of redelivery queue : " + myRollbackQueue.size() + "\n");
        if ( myRollbackQueue.size() > 0)
        {
            Set<Entry<Long, Long>> entries = myRollbackQueue.entrySet();
            for(Entry<Long, Long> entry : entries)
            {
                sb.append("Original EID:" + entry.getKey() + " Current Mapped EID:" + entry.getValue() + "\n");
            }
        }
        
        return sb.toString();
    }

    public void destroy()
    {
        myRollbackQueue.clear();
    }

    public boolean hasInterest()
    {
        return enableQueueReordering;
    }

    @Override
    public void addKey(nChannelKey key)
    {
        throw new Error("Not Supported");
    }

    @Override
    public boolean duplicate(fBaseEvent event)
    {
        return false;
    }
}
