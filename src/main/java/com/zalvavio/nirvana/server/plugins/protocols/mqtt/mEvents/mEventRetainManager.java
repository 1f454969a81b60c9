package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.nirvana.base.events.nMakeChannel;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nPurge;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nChannelPublishKey;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.client.nChannelPublishKeys;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.server.api.protocol.ProtocolHelper;
import com.zalvavio.nirvana.server.plugins.protocols.Constants;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.session.mSessionStateManager;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.cDeleteListener;
import com.zalvavio.nirvana.server.store.nIndexManagement;
import com.zalvavio.nirvana.server.tlr;

public class mEventRetainManager
{
    //~~ Static fields/initializers ---------------------------------------------------------------

    /** The Constant CHANNEL_KEY. */
    private static final String CHANNEL_KEY = "StoreName";
    
    //~~ Instance fields --------------------------------------------------------------------------
            
    /** The my retain store. */
    private cChannelList myRetainStore;
    
    /** The my store listener. */
    private final StoreListener myStoreListener = new StoreListener();
      
    //~~ Constructors -----------------------------------------------------------------------------
    
    /**
     * Gets the single instance of mEventRetainManager.
     *
     * @return single instance of mEventRetainManager
     */
    public static mEventRetainManager getInstance()
    {
        // The holder class builds the single instance on first call. Class initialisation ensures
        // it is created once without locking.
        return InstanceLoader.myInstance;
    }
    
    private mEventRetainManager()
    {
        myRetainStore = findOrCreateStore();
        tlr.getInstance().addStoreDeleteListener(myStoreListener);
    }
    
    //~~ Methods ----------------------------------------------------------------------------------

    /**
     * Returns the last Event published by MQTT to a topic. Or null if no event exists.
     * @param topic
     * @return
     */
    public nPublished getEvent(String topic)
    {
        cChannelList retainStore = findOrCreateStore();
        if (retainStore != null)
        {
            mConstants.DebugLog("getting event for "+topic,-1);
            nIndexManagement indexManager = retainStore.getEventIndexManager();
            if (indexManager != null)
            {
                long eid= indexManager.lookup(CHANNEL_KEY, topic);
                // -1 from the index means no retained event exists for the topic.
                if (eid!=-1)
                {
                    return (nPublished)retainStore.getEvent(eid);
                }
            }
        }

        return null;
    }

    /**
     * Removes all previous versions of an event in the retain store for the specified topic.
     *
     * @param eventName the name of the event to clear.
     */
    public void clearEvent(String eventName)
    {
        cChannelList retainStore = findOrCreateStore();
        if (retainStore != null)
        {
            // Doubling quotes keeps the topic a single literal: topic a'b gives StoreName =
            // 'a''b'.
            String filter = CHANNEL_KEY+" = '"+quoteSelectorLiteral(eventName)+"'";
            mConstants.DebugLog("Clearing event "+eventName+" Filter("+filter+")",1);
            // The purge spans event ids 0 to Long.MAX_VALUE, so every stored version for the topic
            // matches.
            nPurge purge = new nPurge(retainStore.getAttributes(),0,Long.MAX_VALUE,filter,false);
            mSessionStateManager.getInstance().getRequestManager().systemDispatchEvent(purge);
        }
    }

    /**
     * Escapes a value for use inside a single quoted selector string literal.
     *
     * @param value the literal value
     * @return the value with each single quote doubled
     */
    private static String quoteSelectorLiteral(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Sets the last Event published by MQTT to a topic.
     * 
     * @param topic
     * @param published
     */
    public void setEvent(String topic, nPublished published, int qos)
    {
        cChannelList retainStore = findOrCreateStore();
        if(retainStore!=null && mConstants.isRetained(published))
        {
            nPublished convertedEvent = mConstants.convertToUM(retainStore.getAttributes().getUniqueId(), published.getTag(), published.getData(), true);
            fEventDictionary ed = new fEventDictionary();
            ed.put(CHANNEL_KEY, topic);
            ed.put(mConstants.PublishQoS, qos);
            convertedEvent.setDictionary(ed);
            // Retained events persist only for QoS above 0. The dictionary holds the topic under
            // StoreName, the key getEvent looks up, and the publish QoS it is delivered at (at most).
            convertedEvent.setPersistant(qos>0);
            mSessionStateManager.getInstance().getRequestManager().systemDispatchEvent(convertedEvent);
            mConstants.DebugLog("Setting event for "+topic+" "+new String(published.getData()),-1);
        }
    }

    /**
     * Find or create the MQTT retain store
     * @return
     */
    private cChannelList findOrCreateStore()
    {
        if(myRetainStore == null)
        {
            // The store is looked up once and cached. A null cache, after deletion or failed
            // setup, means every call tries again.
            cChannelList channel = tlr.getInstance().get_nChannel("/com/softwareag/um/mqtt/retain_store");
            if(channel == null)
            {
                try
                {
                    nChannelAttributes nca = new nChannelAttributes("/com/softwareag/um/mqtt/retain_store", 0, 0L, nConstants.CHAN_MIXED);
                    nca.setChannelMode(nConstants.CHAN_MODE_NORMAL);
                    nca.setClusterWide(ProtocolHelper.isClustered());
                    nChannelPublishKey chpk =new nChannelPublishKey(CHANNEL_KEY,1);
                    nca.setPublishKeys(new nChannelPublishKey[]{chpk});
                    nMakeChannel nmc = new nMakeChannel(nca);
                    nmc.setSynchronous(false);
                    // Creation is dispatched asynchronously. The store is then polled up to 100
                    // times at 100 ms, about 10 seconds, before giving up with null. An interrupt
                    // ends the wait and the interrupt status is kept.
                    mSessionStateManager.getInstance().getRequestManager().systemDispatchEvent(nmc);
                    // Dont return until the channel is ready
                    channel = tlr.getInstance().get_nChannel("/com/softwareag/um/mqtt/retain_store");
                    int tries = 0;
                    while(channel==null && tries < 100)
                    {
                        tries++;
                        try
                        {
                            Thread.sleep(100);
                        }
                        catch(InterruptedException ex)
                        {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        channel = tlr.getInstance().get_nChannel("/com/softwareag/um/mqtt/retain_store");
                    }
                }
                catch (nIllegalArgumentException | com.zalvavio.nirvana.base.nIllegalArgumentException e)
                {
                    // Should not happen
                }
            }
            if(channel!=null)
            {
                nChannelPublishKeys[] pubKeys = channel.getAttributes().getPublishKeys();
                // Topic lookups need exactly one publish key, named StoreName. Any other layout
                // disables retain events, and because nothing is cached, it is checked and logged
                // again on every call.
                if(pubKeys==null||pubKeys.length==0||pubKeys.length>1||!pubKeys[0].getName().equals(CHANNEL_KEY))
                {
                    // Not configured correctly
                    Constants.logger.log("MQTT> Fatal configuration detected, The store /com/softwareag/um/mqtt/retain_store is not configured correctly for Publish Keys,"
                            + " please delete this store and allow UM to recreate it. Until this happens no Retain events can be used");
                    channel = null;
                }
            }
            if(channel!=null)
            {
                // Together with the global listener added in the constructor, this ensures that
                // deleting the store clears the cache.
                channel.addDeleteListener(myStoreListener);
            }
            myRetainStore = channel;                        
        }
        return myRetainStore;
    }

    //~~ Inner Classes ----------------------------------------------------------------------------

    /**
     * The Class ClearStoreTask.
     */
    public static class ClearStoreTask implements fTask
    {
        /** The my store name. */
        private String myStoreName;

        /**
         * Instantiates a new clear store task.
         *
         * @param storeName the store name
         */
        public ClearStoreTask(String storeName)
        {
            myStoreName = storeName;
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.threads.fTask#execute()
         */
        public void execute()
        {
            // Clear out the store
            mEventRetainManager.getInstance().clearEvent(myStoreName);
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.threads.fTask#reQueue()
         */
        public boolean reQueue()
        {
            // Returning false runs the clear once with no retry.
            return false;
        }
    }
    
	private class StoreListener implements cDeleteListener
	{
		public void storeAdded(cChannelList aChannel)
		{

		}

		public void storeDeleted(cChannelList aChannel)
		{
			// Deleting the retain store only drops the cache, so the store is recreated on next
			// use. Deleting any other store purges the retained event keyed by that store's name,
			// on the common thread pool.
			if (myRetainStore != null && aChannel.getName().equals(myRetainStore.getName()))
			{
				myRetainStore = null;
			}
			else
			{
				mConstants.DebugLog("Clearing retained event for "+aChannel.getName(),-1);
				ClearStoreTask cst = new ClearStoreTask(aChannel.getName());
				fThreadPool.getCommonThreadPool().addTask(cst);
			}
		}
	}
    
    /**
     * Simple class that loads the mEventRetainManager here to avoid synch issues.
     */
    private static class InstanceLoader
    {
        /** The Constant myInstance. */
        private static final mEventRetainManager myInstance = new mEventRetainManager();
    }
}
