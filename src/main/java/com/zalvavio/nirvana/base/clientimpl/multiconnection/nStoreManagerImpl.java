/*
 * Keeps the client-side stores of a session that spans several connections. Each visible store is
 * held by unique id in one map. A second map holds, under the same id, a StoreGroup that pairs the
 * visible store with the hidden store each connection keeps for it. Stores are created through the
 * helper and are replaced or removed under the lock on the first map; a store that drops out is
 * marked deleted and reported to exception listeners. State changes reach the manager through its
 * own listener, since outside listener registration is refused.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.StoreManagerStateListener;
import com.zalvavio.nirvana.base.clientimpl.nExceptionListenerManager;
import com.zalvavio.nirvana.base.clientimpl.nQueueReaderManager;
import com.zalvavio.nirvana.base.clientimpl.nStoreManager;
import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nThreadManager;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nStoreDeletedException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class nStoreManagerImpl implements nStoreManager
{
    /**
     * Visible stores by unique id; this map is also the lock that guards both maps.
     */
    private final Long2ObjectOpenAddressingHashMap<nAbstractChannel> myStoreList;
    private final nQueueReaderManager myQueueReaderManager;
    private final nThreadManager myThreadManager;
    private final nSession mySession;
    private final nStoreManagerHelper myHelper;
    private final nExceptionListenerManager myExceptionListenerManager;
    private final ClientConnectionManagerImpl myConnectionManager;
    private final List<ClientConnectionManager> myClientConnectionManagers;
    /**
     * StoreGroups keyed by the same unique ids as myStoreList; entries are added, removed and
     * cleared together with it.
     */
    private final Long2ObjectOpenAddressingHashMap<StoreGroup> connectionChannelLookup;
    private final StoreManagerStateListenerImpl stateListenerForSingleConnections;

    nStoreManagerImpl(nSession session, nThreadManager threadManager, ClientConnectionManagerImpl connectionManager, nQueueReaderManager queueReaderManager,
                      nStoreManagerHelper helper, nExceptionListenerManager exceptionListenerManager, List<ClientConnectionManager> clientConnectionManagers)
    {
        myExceptionListenerManager = exceptionListenerManager;
        myStoreList = new Long2ObjectOpenAddressingHashMap<>();
        myQueueReaderManager = queueReaderManager;
        myThreadManager = threadManager;
        myConnectionManager = connectionManager;
        mySession = session;
        myHelper = helper;
        myClientConnectionManagers = clientConnectionManagers;
        connectionChannelLookup = new Long2ObjectOpenAddressingHashMap<>();
        stateListenerForSingleConnections = new StoreManagerStateListenerImpl();
    }

    @Override
    public void close()
    {
        // Marks every held store's channel list deleted and empties both maps, without the
        // exception and consume-event notices that completeStoreLifecycle gives.
        synchronized (myStoreList)
        {
            Iterator<nAbstractChannel> it = myStoreList.iterator();
            while (it.hasNext())
            {
                nAbstractChannel obj = it.next();
                myHelper.getBaseChannel(obj).getChannelList().setDeleted();
            }
            myStoreList.clear();
            this.connectionChannelLookup.clear();
        }
    }

    @Override
    public nAbstractChannel get( long id )
    {
        synchronized (myStoreList)
        {
            return myStoreList.get( id );
        }
    }

    @Override
    public nAbstractChannel get( nChannelAttributes attrs )
    {
        // A unique id of -1 means the id is not known, so the store is found by name instead.
        if ( attrs.getUniqueId() != -1 )
        {
            return get( attrs.getUniqueId() );
        }
        else
        {
            return findStore( attrs.getName() );
        }
    }

    /**
     * Linear scan that returns the first store whose name matches, in the map's iteration order,
     * or null when none matches.
     */
    private nAbstractChannel findStore( String name )
    {
        synchronized (myStoreList)
        {
            Iterator<nAbstractChannel> it = myStoreList.iterator();
            while (it.hasNext())
            {
                nAbstractChannel obj = it.next();
                if (myHelper.getAttributes(obj).getName().equals(name))
                {
                    return obj;
                }
            }
            return null;
        }
    }

    @Override
    public void remove(nChannelAttributes attrs)
    {
        ArrayList<nAbstractChannel> removedStores = new ArrayList<nAbstractChannel>();

        synchronized (myStoreList)
        {
            ArrayList<Long> itemsForDeletion = new ArrayList<Long>();
            Set<Long> uniqueIds = myStoreList.keySet();
            for(Long uniqueId : uniqueIds)
            {
                nAbstractChannel nAbstractChannel = myStoreList.get(uniqueId);
                // Names are compared exactly, and every id with the name is collected before any
                // removal, so the map is not changed while its key set is walked.
                if (nAbstractChannel != null && myHelper.getAttributes(nAbstractChannel).getName().equals(attrs.getName()))
                    itemsForDeletion.add(uniqueId);
            }
            // Every store with the name is removed from both maps and kept for its lifecycle. With
            // no match nothing is kept and no lifecycle is completed.
            for(Long itemForDeletion : itemsForDeletion)
            {
                removedStores.add(myStoreList.remove(itemForDeletion));
                this.connectionChannelLookup.remove(itemForDeletion);
            }
        }
        // Runs after the lock is released, and each removed store is reported as deleted.
        for(nAbstractChannel removedStore : removedStores)
            completeStoreLifecycle(removedStore);

    }

    /**
     * Returns null when no group is held for the id.
     */
    public StoreGroup getStoreList(long uniqueId)
    {
        synchronized (myStoreList)
        {
            return this.connectionChannelLookup.get(uniqueId);
        }
    }

    @Override
    public nChannel getChannel(nChannelAttributes attrs) throws nIllegalChannelMode
    {
        if ( attrs.getUniqueId() != -1 )
        {
            nAbstractChannel ret = get( attrs.getUniqueId() );
            return castStore( ret );
        }
        else
        {
            return castStore( findStore( attrs.getName() ) );
        }
    }

    private nChannel castStore( nAbstractChannel ret ) throws nIllegalChannelMode
    {
        // Null stays null, but a queue found where a channel is asked for throws
        // nIllegalChannelMode rather than returning null.
        if ( ret != null )
        {
            if ( !myHelper.isQueue(ret) )
            {
                return (nChannel)ret;
            }
            throw new nIllegalChannelMode( "Store is a nQueue" );
        }
        return null;
    }

    @Override
    public nQueue getQueue(nChannelAttributes attrs) throws nIllegalChannelMode
    {
        if ( attrs.getUniqueId() != -1 )
        {
            nAbstractChannel ret = get( attrs.getUniqueId() );
            return castQueue( ret );
        }
        else
        {
            return castQueue( findStore( attrs.getName() ) );
        }
    }

    private nQueue castQueue( nAbstractChannel ret ) throws nIllegalChannelMode
    {
        if ( ret != null )
        {
            if ( myHelper.isQueue(ret) )
            {
                return (nQueue)ret;
            }
            throw new nIllegalChannelMode( "Store is a nChannel" );
        }
        return null;
    }

    @Override
    public void setMultiplexStoreFlag(boolean multiplexStores)
    {
        // Only false is accepted, which matches isMultiplexStores always reporting false.
        if(multiplexStores)
            throw new UnsupportedOperationException("Cannot use multiplex stores with horizontally scalable sessions");
    }

    @Override
    public boolean isMultiplexStores()
    {
        return false;
    }

    /**
     * The per-connection attributes are checked first, so an inconsistent set throws before
     * anything is locked or created.
     */
    public void createAndPutChannel(final nChannelAttributes attrs, nChannelAttributes[] transformedAttributes)
    {
        // Ensure all attributes are equivalent
        validateStoreEquality(transformedAttributes);

        synchronized (myStoreList)
        {
            nAbstractChannel e = get( attrs );
            // Returns early only when a channel with the same name and unique id is already held.
            // For example, a held channel 42 "a" with attrs 42 "a" returns here, while attrs 42
            // "b" creates a new channel whose put replaces the old one and reports it deleted.
            if ( e != null && (!myHelper.isQueue(e)) && myHelper.getAttributes(e).getName().equals( attrs.getName() ))
            {
                if ( e != null && (!myHelper.isQueue(e)) && myHelper.getAttributes(e).getUniqueId() == attrs.getUniqueId() )
                {
                    return;
                }
            }

            nChannel channel = null;
            try
            {
                channel = myHelper.createChannel(attrs, mySession, myThreadManager, myConnectionManager, isMultiplexStores());
            } catch (nIllegalArgumentException ex) {
                // A creation failure is only logged: nothing is stored and the caller is not told.
                Constants.logger.warn("Encountered an issue whilst creating a channel.", ex);
                return;
            }
            // put runs while this lock is held, and its own synchronized blocks re-enter the same
            // monitor, so the replacement, the lifecycle handling and the group insert all happen
            // under it.
            put(attrs.getUniqueId(), channel, transformedAttributes);
        }
    }

    public void createAndPutQueue(final nChannelAttributes attrs, nChannelAttributes[] transformedAttributes)
    {
        // Ensure all attributes are equivalent
        validateStoreEquality(transformedAttributes);

        synchronized (myStoreList)
        {
            nAbstractChannel e = get( attrs );
            // Same early return as for channels, but for a held queue with the same name and
            // unique id.
            if ( e != null && myHelper.isQueue(e) && myHelper.getAttributes(e).getName().equals( attrs.getName() ) )
            {
                if ( e != null && myHelper.isQueue(e) && myHelper.getAttributes( e ).getUniqueId() == attrs.getUniqueId() )
                {
                    return;
                }
            }

            nQueue queue = null;
            try
            {
                queue = myHelper.createQueue(attrs, mySession, myThreadManager, myQueueReaderManager, myConnectionManager);
            } catch (nIllegalArgumentException ex) {
                Constants.logger.warn("Encountered an issue whilst creating a queue.", ex);
                return;
            }
            put(attrs.getUniqueId(), queue, transformedAttributes);
        }
    }

    /**
     * Compares each later non-null entry with the first non-null one, e.g. [null, A, B] checks B
     * against A. Null entries are skipped, and an empty array passes.
     */
    private void validateStoreEquality(nChannelAttributes[] transformedAttributes)
    {
        nChannelAttributes previousAttributes = null;
        for(nChannelAttributes attrs: transformedAttributes)
        {
            if(previousAttributes == null)
            {
                previousAttributes = attrs;
                continue;
            }
            if(attrs != null && !CompareChannelAttributes.areChannelAttributesValid(previousAttributes, attrs))
            {
                throw new UnsupportedOperationException("One of the stores does not contain a store equivalent to the others, cannot proceed");
            }
        }
    }

    private void put(long uniqueId, nAbstractChannel store, nChannelAttributes[] transformedAttributes)
    {
        nAbstractChannel oldEntry = null;
        synchronized (myStoreList)
        {
            // Replacing an entry hands back the old store, which is then reported as deleted.
            oldEntry = myStoreList.put( uniqueId, store );
        }

        completeStoreLifecycle(oldEntry);

        // Look up the hidden store on each connection for its transformed attributes
        nAbstractChannel[] hiddenStores = new nAbstractChannel[transformedAttributes.length];
        // Position i in transformedAttributes is connection i in myClientConnectionManagers. The
        // hidden store comes from that connection's own store manager, and a null attribute leaves
        // a null slot that nAckEventHandler skips.
        for(int i = 0; i < transformedAttributes.length; i++)
        {
            nChannelAttributes attribute = transformedAttributes[i];
            if(attribute != null)
                hiddenStores[i] = this.myClientConnectionManagers.get(i).getStoreManager().get(attribute);
        }
        // Create a second entry with a store for each of the connections nested within
        StoreGroup storeGroup = new StoreGroup(store, hiddenStores, myHelper);

        synchronized (myStoreList)
        {
            // Stored under the same unique id as the visible store, replacing any older group.
            this.connectionChannelLookup.put(uniqueId, storeGroup);
        }
    }

    private void completeStoreLifecycle(nAbstractChannel oldEntry)
    {

        // Null means nothing was replaced, so nothing is reported.
        if ( oldEntry != null )
        {
            nChannelImpl chanImpl = myHelper.getBaseChannel(oldEntry);
            // The store's channel list is marked deleted first; the deletion is then logged and
            // handed to exception listeners as an nStoreDeletedException.
            chanImpl.getChannelList().setDeleted();
            Constants.logger.warn("Deleting store "+chanImpl.getBaseChannelAttributes().getName()+" as it has been removed from the server");
            nStoreDeletedException ex = new nStoreDeletedException("The store \""+chanImpl.getBaseChannelAttributes().getName()+"\" has been deleted actions will need to be taken to recover from this serverside operation",oldEntry);
            myExceptionListenerManager.processException(ex);
            // Only when the session attributes ask for it is a consume event with id -2 pushed
            // onto the channel list, so asynchronous listeners also see the deletion.
            if(myConnectionManager.getSessionAttributes().isAdviseAsynchronousEventListenersOfStoreDelete())
            {
                final nConsumeEvent event = new nConsumeEvent("CHANNEL DELETED", fStringByteConverter.convert("The channel has been deleted"));
                event.setEventID(-2);
                chanImpl.getChannelList().push(event, null);
            }
        }
    }

    @Override
    public void registerStateListener(StoreManagerStateListener listener)
    {
        // Outside listeners are refused; getStoreManagerStateListener hands out the manager's own
        // listener instead.
        throw new UnsupportedOperationException();
    }

    public StoreManagerStateListener getStoreManagerStateListener()
    {
        return this.stateListenerForSingleConnections;
    }

    public nStoreManagerHelper getStoreManagerHelper()
    {
        return this.myHelper;
    }

    /**
     * Removes a destroyed store by name, and only when a store with that name is still held, so a
     * second destroy notice for the same name does nothing.
     */
    private class StoreManagerStateListenerImpl implements StoreManagerStateListener
    {
        @Override
        public void storeDestroyed(nAbstractChannel channel)
        {
            if(findStore(channel.getStoreAttributes().getName()) != null) {
                remove(myHelper.getAttributes(channel));
            }
        }
    }
}
