/*
 * Indexes a channel's stored events by key and tracks, for each join source, the highest remote
 * event id seen, so that repeated join events can be spotted. add passes each nPublished event to
 * every registered nChannelKey, records the remote id of join events in a LookupTable keyed by
 * join info, and then tells the recovery listener. del removes the event from every key and lowers
 * the matching table's count. add, del, lookup, getAllValues and duplicate all synchronize on the
 * instance.
 */
package com.zalvavio.nirvana.server.store;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nPublishedJoin;
import com.zalvavio.nirvana.base.nChannelKey;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.server.ProtobufCache;
import com.zalvavio.nirvana.server.ProtobufCacheLookup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Vector;

public class nChannelEventManager extends nIndexManagement 
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.1 $";
    
    // Join info mapped to the duplicate detection table for that join
    private final LinkedHashMap<String,LookupTable> myMasterList = new LinkedHashMap<String,LookupTable>();

    /**
     * Keys are kept in the order they were added, and lookup and getAllValues use the first key
     * whose name matches.
     */
    private final Vector<nChannelKey> myKeyList = new Vector<nChannelKey>();
    private final long myBaseChannelId;

    public nChannelEventManager(nChannelList baseChannel)
    {
        myBaseChannelId = baseChannel.getAttributes().getUniqueId();  
    }

    public boolean hasInterest()
    {
        // True once any key is registered or any join event has been added; for example, one key
        // and no joins gives true.
        return ((myMasterList.size() == 0 && myKeyList.size() == 0) ? false : true);
    }

    public void addKey(nChannelKey key)
    {
        myKeyList.add(key);
    }

    public synchronized boolean duplicate(fBaseEvent base)
    {
        // Only join events whose join info already has a table can be duplicates; any other event
        // returns false.
        if(base instanceof nPublishedJoin)
        {
            nPublishedJoin join = (nPublishedJoin)base;
            String name = join.getJoinInfo();
            LookupTable table = myMasterList.get(name);
            if(table != null)
            {
                return table.duplicate(join.getRemoteID());
            }
        }
        return false;
    }


    public synchronized long lookup(String key, Object value)
    {
        // Scans the keys in order and asks the first key with a matching name to resolve the
        // value, giving -1 when none matches.
        for(int x=0;x<myKeyList.size();x++)
        {
            nChannelKey ck = myKeyList.elementAt(x);
            if(ck.getKey().equals(key))
            {
                return ck.lookup(value);
            }
        }
        return -1;
    }

    /**
     * Returns a list of all values for a key.
     *
     * @param key - the key for which all values should be returned.
     * @return - an array list of all the values for the key provided, or null if the key is unknown.
     */
    public synchronized ArrayList<String> getAllValues(String key)
    {
        ArrayList<String> returnedValues = null;
        for(int x=0;x<myKeyList.size();x++)
        {
            nChannelKey ck = myKeyList.elementAt(x);
            if(ck.getKey().equals(key))
            {
                returnedValues = ck.getAllValues();
                break;
            }
        }

        return returnedValues;
    }


    public synchronized void add(fEventManager manager, fBaseEvent base)
    {
        // Events that are not nPublished are neither indexed nor passed to the recovery listener.
        if(!(base instanceof nPublished))
        {
            return;
        }
    	
        nPublished published = (nPublished)base;
        
        ProtobufCache pCache = null;
        
        nHeader header = published.getHeader();
        if(header != null && published.getDictionary() == null)
        {
            // Protocol buffer events get a dictionary from the cache while the keys are updated
            if(header.getMessageType() == 6)
            {
                // The cache is found by the base channel id; if there is none, the keys see the
                // event without a dictionary.
                pCache = ProtobufCacheLookup.getCache(myBaseChannelId);
                if (pCache != null)
                {
                    pCache.allocateProtobufDict(published);
                }
            }
        }
        
        for(int x=0;x<myKeyList.size();x++)
        {    
            nChannelKey ck = myKeyList.elementAt(x);
            ck.add(manager, published);
        }

        if(published instanceof nPublishedJoin)
        {
            nPublishedJoin join = (nPublishedJoin)published;
            String name = join.getJoinInfo();
            LookupTable table = myMasterList.get(name);
            if(table == null)
            {
                table = new LookupTable();
                myMasterList.put(name,table);
            }
            // The table only advances on a higher remote id, so a lower id that arrives late
            // neither moves the mark nor counts.
            table.add(join.getRemoteID());
        }
        if(myRecoveryListener != null)
        {
            myRecoveryListener.reloaded(published);
        }
        // pCache is set only when a dictionary was allocated above, and the dictionary is released
        // only after the keys and the recovery listener have used it.
        if(pCache != null) 
        {
            pCache.deallocateProtobufDict(base);
        }        
    }

    public synchronized void del(fEventManager manager, fBaseEvent base)
    {
        // Unlike add, this passes every event to the keys, whatever its type.
        for(int x=0;x<myKeyList.size();x++)
        {
            nChannelKey ck = myKeyList.elementAt(x);
            ck.del(base);
        }

        if(base instanceof nPublishedJoin)
        {
            nPublishedJoin join = (nPublishedJoin)base;
            String name = join.getJoinInfo();
            LookupTable table = myMasterList.get(name);
            if(table == null)
            {
                return;
            }
            // Only the count drops and the last remote id stays, so deleting events never lets
            // earlier ids pass duplicate.
            table.del();
        }
    }

    public synchronized void destroy()
    {
        // Only the join tables are cleared; registered keys remain, so hasInterest stays true
        // while any key exists.
        myMasterList.clear();
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("KeyList:\n");
        for(int x=0;x<myKeyList.size();x++)
        {
            nChannelKey ck = myKeyList.elementAt(x);
            sb.append("\tKey:"+ck.getKey()+" Depth:"+ck.getDepth()+"\n");
        }
        return sb.toString();
    }


    /**
     * Keeps a high-water mark of remote event ids for one join. For example, add(5) then add(3)
     * leaves the mark at 5 and size at 1, so duplicate(4) and duplicate(5) are true and
     * duplicate(6) is false.
     */
    public static final class LookupTable
    {
        private long lastReceivedEID=-1L;  // Assumption is that last event in stream is highest inthe sequence number-wise
        private int size =0;  

        public final boolean duplicate(final long eid)
        {
            return (lastReceivedEID >= eid ? true: false);
        }

        public final void add(final long eid)
        {
            if (lastReceivedEID<eid) {
                lastReceivedEID = eid;
                size++;
            }
        }

        public final void del()
        {
            size--;
        }

        public final int size()
        {
            return size;
        }
    }
}
