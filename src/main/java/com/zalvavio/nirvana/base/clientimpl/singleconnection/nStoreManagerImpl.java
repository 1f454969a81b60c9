/*
 * Keeps the stores of one connection in a map from unique id to store, guarded by locking on that
 * map. Channels and queues are built through the session and stored under their attributes' unique
 * id. Lookups try the id first and then fall back to the name. remove takes the store out under
 * the map lock, then calls a snapshot of the listeners without holding either lock.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.nirvana.base.clientimpl.StoreManagerStateListener;
import com.zalvavio.nirvana.base.clientimpl.nStoreManager;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stores (channels and queues) known on one connection, by unique id. Removing a store tells
 * the registered state listeners.
 */
public class nStoreManagerImpl implements nStoreManager
{
    private final ConnectionSession mySession;
    private final Map<Long, nAbstractChannel> myStores = new HashMap<Long, nAbstractChannel>();
    /**
     * Guarded by its own lock, separate from the store map, so listener callbacks never run while
     * the stores are locked.
     */
    private final List<StoreManagerStateListener> myListeners = new ArrayList<StoreManagerStateListener>();
    /**
     * Only stored and returned here; volatile so a flag set on one thread is seen by readers on
     * another.
     */
    private volatile boolean isMultiplexStores;

    nStoreManagerImpl(ConnectionSession session)
    {
        mySession = session;
    }

    @Override
    public void close()
    {
        synchronized (myStores)
        {
            // Unlike remove, clearing tells no listener about the dropped stores.
            myStores.clear();
        }
    }

    @Override
    public nAbstractChannel get(long uniqueId)
    {
        synchronized (myStores)
        {
            return myStores.get(uniqueId);
        }
    }

    /**
     * By unique id first, then by name.
     */
    @Override
    public nAbstractChannel get(nChannelAttributes attr)
    {
        synchronized (myStores)
        {
            nAbstractChannel store = myStores.get(attr.getUniqueId());
            if (store != null)
            {
                return store;
            }
            // Linear scan in HashMap order, so when two stores share a name, which one is returned
            // is not fixed.
            for (nAbstractChannel s : myStores.values())
            {
                if (s.getStoreAttributes().getName().equals(attr.getName()))
                {
                    return s;
                }
            }
            return null;
        }
    }

    @Override
    public void remove(nChannelAttributes attr)
    {
        nAbstractChannel removed;
        synchronized (myStores)
        {
            // Java monitors are reentrant, so calling get while holding the lock is allowed.
            // Keeping the lock across lookup and removal stops another thread from removing the
            // same store in between.
            removed = get(attr);
            if (removed == null)
            {
                return;
            }
            // Removes by value, not by key, because the store may have been found by name under a
            // different id. For example, attr id 7 matched by name to a store kept under id 3:
            // removing key 7 would leave it in the map.
            myStores.values().remove(removed);
        }
        StoreManagerStateListener[] listeners;
        synchronized (myListeners)
        {
            // The snapshot lets listeners register during notification without a
            // ConcurrentModificationException.
            listeners = myListeners.toArray(new StoreManagerStateListener[0]);
        }
        for (StoreManagerStateListener l : listeners)
        {
            l.storeDestroyed(removed);
        }
    }

    @Override
    public nChannel getChannel(nChannelAttributes attr) throws nIllegalChannelMode
    {
        nAbstractChannel store = get(attr);
        if (store == null)
        {
            return null;
        }
        // A queue found under these attributes is an error here rather than a null result, so
        // callers can tell "absent" from "wrong kind".
        if (store instanceof nQueue)
        {
            throw new nIllegalChannelMode("Store " + attr.getName() + " is a queue");
        }
        return (nChannel) store;
    }

    @Override
    public nQueue getQueue(nChannelAttributes attr) throws nIllegalChannelMode
    {
        nAbstractChannel store = get(attr);
        if (store == null)
        {
            return null;
        }
        if (!(store instanceof nQueue))
        {
            throw new nIllegalChannelMode("Store " + attr.getName() + " is a channel");
        }
        return (nQueue) store;
    }

    /**
     * Builds the channel for attributes the realm reported and keeps it.
     */
    public nChannel createAndPutChannel(nChannelAttributes attr) throws nIllegalArgumentException
    {
        // The channel is built before the map lock is taken; put then silently replaces any store
        // already under that id, and no listener is told.
        nChannel channel = mySession.makeChannel(attr);
        synchronized (myStores)
        {
            myStores.put(attr.getUniqueId(), channel);
        }
        return channel;
    }

    public nQueue createAndPutQueue(nChannelAttributes attr) throws nIllegalArgumentException
    {
        nQueue queue = mySession.makeQueue(attr);
        synchronized (myStores)
        {
            myStores.put(attr.getUniqueId(), queue);
        }
        return queue;
    }

    /**
     * The implementation behind a store this connection knows, by the store's unique id.
     */
    public nChannelImpl getBaseChannelListFromCache(long uniqueId)
    {
        // Reads the session's channel list, not myStores, so the result can differ from what
        // get(uniqueId) returns.
        return mySession.channelImpl(uniqueId);
    }

    @Override
    public void registerStateListener(StoreManagerStateListener listener)
    {
        synchronized (myListeners)
        {
            myListeners.add(listener);
        }
    }

    @Override
    public void setMultiplexStoreFlag(boolean multiplexStoreFlag)
    {
        isMultiplexStores = multiplexStoreFlag;
    }

    @Override
    public boolean isMultiplexStores()
    {
        return isMultiplexStores;
    }
}
