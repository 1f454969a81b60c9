/*
 * Tracks the store iterators that client connections open, one mapping for each pair of connection
 * and caller-supplied id. Callers update each mapping's current event id and last acknowledged id
 * through setCurrentEID and setLastAck. getLastEIDofInterest exposes the lowest acknowledgement
 * across all mappings. Adding a new mapping asks the channel list to recheck interest. Removing a
 * mapping also detaches its connection as a queue subscriber.
 */
package com.zalvavio.nirvana.server.store;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.nirvana.server.store.helper.IteratorMapping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class cStoreIteratorManager
{
    public static int sIteratorWindowSize = 100;
    private final cChannelList store;
    /**
     * Keyed by generateKey: connection ID "c7" with id 3 gives "c7-3". Insertion order is kept for
     * toString and getConnectionIterator.
     */
    private final LinkedHashMap<String, IteratorMapping> channelIterators;

    public cStoreIteratorManager(cChannelList store)
    {
        this.channelIterators = new LinkedHashMap();
        this.store = store;
    }

    public void add(fBaseConnection connection, long id, boolean wire, long clusterInterest, boolean isRemote)
    {
        String key = generateKey(connection, id);
        IteratorMapping iteratorMapping = channelIterators.get(key);
        if (iteratorMapping == null)
        {
            iteratorMapping = new IteratorMapping(connection, wire, isRemote);
            channelIterators.put(key, iteratorMapping);
            // Only a newly created mapping triggers an interest recheck; re-adding an existing key
            // does not.
            this.store.testForInterest(false);
        }
        else
        {
            // Re-adding an existing iterator restarts it, so getLastEIDofInterest reports -1 until
            // it acknowledges again.
            iteratorMapping.setCurrentEid(-1L);
            iteratorMapping.setLastAck(-1L);
        }
    }

    public boolean remove(fBaseConnection connection, long id)
    {
        String key = generateKey(connection, id);
        IteratorMapping iteratorMap = channelIterators.remove(key);
        if (iteratorMap != null)
        {
            // True only when a mapping existed for the key.
            removeConnection(iteratorMap);
            return true;
        }

        return false;
    }

    public boolean remove(fBaseConnection connection)
    {
        Iterator<String> sIt = this.channelIterators.keySet().iterator();
        // Keys are gathered first and removed in a second loop, so the map is not changed while
        // its key-set iterator is walking it.
        ArrayList<String> delKeys = new ArrayList<>();
        while (sIt.hasNext())
        {
            String key = sIt.next();
            // The dash in the prefix stops ID "1" from matching keys of ID "12".
            if (key.startsWith(connection.getID() + "-"))
            {
                delKeys.add(key);
            }
        }
        boolean removed = false;
        for (String key : delKeys)
        {
            // True as soon as any key matched this connection.
            removed = true;
            IteratorMapping iteratorMap = channelIterators.remove(key);
            if (iteratorMap != null)
            {
                removeConnection(iteratorMap);
            }
        }

        return removed;
    }

    private void removeConnection(IteratorMapping iteratorMap)
    {
        this.store.removeQueueSubscriber(iteratorMap.getConnection(), false);
        this.store.testForInterest(false);
    }

    public void setCurrentEID(fBaseConnection connection, long id, long currentEid)
    {
        String key = generateKey(connection, id);
        IteratorMapping iteratorMapping = channelIterators.get(key);
        // Unknown keys are ignored without error.
        if (iteratorMapping != null)
        {
            iteratorMapping.setCurrentEid(currentEid);
        }
    }

    public void setLastAck(fBaseConnection connection, long id, long lastAck)
    {
        String key = generateKey(connection, id);
        IteratorMapping iteratorMapping = channelIterators.get(key);
        if (iteratorMapping != null)
        {
            iteratorMapping.setLastAck(lastAck);
        }
    }

    // Lowest acknowledged EID across all iterators; -1 if any iterator has not acknowledged yet
    protected long getLastEIDofInterest()
    {
        // Starts at Long.MAX_VALUE, so an empty map returns that value rather than -1.
        long lowest = 9223372036854775807L;
        Iterator<IteratorMapping> iWalk = this.channelIterators.values().iterator();
        while (iWalk.hasNext())
        {
            IteratorMapping item = iWalk.next();
            long value = item.getLastAck();
            if (value < lowest)
            {
                lowest = value;
            }
            if (value == -1L) {
                lowest = -1L;
            }
        }

        return lowest;
    }

    public int size()
    {
        return this.channelIterators.size();
    }

    private static String generateKey(fBaseConnection connection, long id)
    {
        StringBuilder key = new StringBuilder(connection.getID());
        key.append("-").append(id);
        return key.toString();
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder("Channel Iterator\n");
        for (IteratorMapping am : this.channelIterators.values())
        {
            sb.append("\t").append(am.toString()).append("\n");
        }
        return sb.toString();
    }

    public Iterator<fBaseConnection> getConnectionIterator()
    {
        // Builds a fresh list in insertion order, so later map changes do not affect the returned
        // iterator. A connection appears once for each iterator it owns.
        ArrayList connections = new ArrayList();
        for (IteratorMapping iteratorMapping : this.channelIterators.values())
        {
            connections.add(iteratorMapping.getConnection());
        }
        return connections.iterator();
    }
}
