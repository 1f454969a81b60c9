/*
 * Channel engine that merges events sharing a primary-key value, so each key keeps one up-to-date
 * stored event and later publishes go out as deltas. The key field is the first publish key's
 * name, and a merge extension may be loaded by class name. myMap tracks the latest stored EID per
 * key value, and reloaded rebuilds it during store recovery. write decides for each event whether
 * to store it as a delta, fold it into the stored event, or drop it, and storeEvent swaps the
 * merged full event into the store; republishSnapshots and removeSnapshots walk myMap's EIDs.
 */
package com.zalvavio.nirvana.server.fanout;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelPublishKeys;
import com.zalvavio.nirvana.server.ProtobufCacheLookup;
import com.zalvavio.nirvana.server.config.cProtobufConfig;
import com.zalvavio.nirvana.server.initialisation.nFinalTask;
import com.zalvavio.nirvana.server.plugins.extensions.mergeEngine.nMergeEngineExtension;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.nEventMergeEngine;
import com.zalvavio.nirvana.server.store.nStoreRecoveryListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class nUpdateChannelEngine extends nChannelEngine implements nStoreRecoveryListener
{
    /**
     * Maps a primary-key value to the EID of its latest stored event. Insertion order is kept, so
     * removing a key before re-adding it moves it to the end, and republishSnapshots replays the
     * least recently updated keys first.
     */
    private final LinkedHashMap<Object,Long> myMap = new LinkedHashMap<Object,Long>();
    /**
     * Maps a primary-key value to the lowest EID of any event that arrived with merging
     * disallowed; merge events older than that EID are dropped.
     */
    private final LinkedHashMap<Object,Long> myLastReplaceMap = new LinkedHashMap<Object,Long>();
    
    /**
     * Built whenever a channel is given, with the loaded extension or with null when none loaded;
     * it stays null only for a null channel, which also leaves the primary key null.
     */
    private nEventMergeEngine myMergeEngine;
    private String myPrimaryKey;
    
    public nUpdateChannelEngine(cChannelList ch)
    {
        this(ch,null);
    }
    
    public nUpdateChannelEngine(cChannelList ch, nQueueFullHandler queueFullHandler)
    {
        super(ch, queueFullHandler);     
        if (ch != null)
        {
            nMergeEngineExtension materEx = null;
    
            nChannelPublishKeys pks[] = ch.getAttributes().getPublishKeys();
            if ((pks != null) && (pks.length > 0))
            {
                myPrimaryKey = pks[0].getName();
                fEventDictionary meta = ch.getAttributes().getMetaData();
                String clazz = null;
    
                // A MergeClassName metadata entry takes precedence over a class named inside the
                // key itself.
                if (meta.containsKey("MergeClassName"))
                {
                    clazz = meta.getString("MergeClassName");
                }
                else if (myPrimaryKey.contains("["))
                {
                    // Example: the key name "id[a.b.Merger]" yields primary key "id" and class
                    // "a.b.Merger", with the trailing bracket dropped.
                    String tmp = myPrimaryKey;
                    myPrimaryKey = myPrimaryKey.substring(0, myPrimaryKey.indexOf("["));
                    tmp = tmp.substring(tmp.indexOf("[") + 1);
                    clazz = tmp.substring(0,tmp.length() - 1);
                }
    
                if (clazz != null)
                {
                    try
                    {
                        // An object that isn't an nMergeEngineExtension is ignored without a log
                        // line, leaving the default merge; a failed init is only logged, and the
                        // extension is still used.
                        Object tmp = nFinalTask.getExtensionClassLoader().getInstance(clazz);
                        if ((tmp != null) && (tmp instanceof nMergeEngineExtension))
                        {
                            materEx = (nMergeEngineExtension) tmp;
                            
                            try
                            {
                                nChannelAttributes attr = new nChannelAttributes(ch.getAttributes());
                                materEx.init(new com.zalvavio.nirvana.client.nChannelAttributes(attr));
                            }
                            catch (Exception ie) {
                                fLogger.println(fLogger.sLog,"Startup> MergeChannelEngine: Failed to call init(nChannelAttributes), exception follows");
                                fLogger.println(fLogger.sLog,ie);
                            }
    
                            fLogger.println(fLogger.sLog,"Startup> MergeChannelEngine: Dictionary merge has been overridden by class " + clazz + " for channel " + ch.getName());
                        }
                    }
                    catch(Throwable tt)
                    {
                        fLogger.println(fLogger.sLog,"Startup> MergeChannelEngine: Failed to load class " + clazz + " for channel " + ch.getName());
                        fLogger.println(fLogger.sLog,tt);
                    }
                }
    
                fLogger.println(fLogger.sLog,"Startup> MergeChannelEngine: Setting primary key to " + this.myPrimaryKey + " for channel " + ch.getName());
            }    
    
            myMergeEngine = new nEventMergeEngine(materEx);
        }
        
        // Without a primary key, write skips all merging and passes events straight to the channel
        // engine.
        if ((myPrimaryKey == null) && (ch != null))
        {
            fLogger.println(fLogger.sLog,"Startup> MergeChannelEngine: Unable to set primary key for channel " + ch.getName() + " defaulting to standard operation");
        }
    }

    public void reloaded(nPublished event)
    {
        if ((myPrimaryKey != null) && (event.getDictionary() != null))
        {
            Object primary = event.getDictionary().get(myPrimaryKey);
            if (primary != null)
            {
                // Removing first matters: re-putting an existing key in a LinkedHashMap keeps its
                // old position, so this moves the key to the end.
                if (myMap.get(primary) != null)
                {
                    myMap.remove(primary);
                }
                myMap.put(primary,event.getEID());
            }
        }
    }
    
    @Override
    public int write(nPublished event, boolean assignkey)
    {
        Object primary = null;
        boolean store = true;
        if (assignkey)
        {
            event.setKey(myChannel.getNewEventId());
        }
        // For message type 6 with protobuf support enabled, the protobuf dictionary is allocated
        // before the dictionary is read for the key, and it is released after merging.
        if (event.getHeader() != null &&  event.getHeader().getMessageType() == 6 && cProtobufConfig.enabled){        
            ProtobufCacheLookup.getCache(myChannel).allocateProtobufDict(event);
        }
        
        if (myPrimaryKey != null)
        {
            if (event.getDictionary() != null)
            {
                primary = event.getDictionary().get(myPrimaryKey);
                boolean merge = true;
                // A missing header, or one that disallows merge, makes this a full replacement: it
                // only updates myLastReplaceMap and is then stored whole.
                if ((event.getHeader() == null) || !event.getHeader().isAllowedMerge())
                {
                    merge = false;
                }

                if (!merge)
                {
                    if (primary != null)
                    {
                        if (myLastReplaceMap.get(primary) != null)
                        {
                            // Only a smaller EID replaces the entry; for example, replacements at
                            // EIDs 20 and then 12 leave 12.
                            if (event.getEID() < myLastReplaceMap.get(primary).longValue())
                            {
                                myLastReplaceMap.put(primary,event.getEID());
                            }
                        }
                        else
                        {
                            myLastReplaceMap.put(primary,event.getEID());
                        }
                    }
                    if (fLogger.canLog(fLogger.sSuccess))
                    {
                        fLogger.println(fLogger.sSuccess,"MergeChannelEngine: Event overriding merge, will replace entire event");
                    }
                }

                if ((primary != null) && merge)
                {
                    // Merge with the previous event stored for this key
                    if (myMap.get(primary) != null)
                    {
                        long oldEID = myMap.get(primary).longValue();
                        long lastReplace = 0;

                        if (myLastReplaceMap.get(primary) != null)
                        {
                            lastReplace = myLastReplaceMap.get(primary).longValue();
                        }

                        nPublished latestMessage = (nPublished)myChannel.getEvent(oldEID);
                        if (latestMessage != null)
                        {
                            long eid = event.getEID();
                            // Example: with lastReplace 12, a merge event with EID 9 predates the
                            // replacement, so it is neither merged nor stored.
                            if (eid < lastReplace)
                            {
                                store = false;
                            }
                            else
                            {
                                // An event no newer than the stored one is folded into it and
                                // swapped in under the stored EID, so it never appears as a new
                                // event and myMap is unchanged.
                                if (eid <= oldEID)
                                {
                                    // Replace and recreate older
                                    // message
                                    nPublished change = myMergeEngine.merge(event,latestMessage,false);
                                    change.setEID(latestMessage.getEID());
                                    storeReferenceEvent(change, latestMessage.getEID());
                                    store = false;
                                }
                                else
                                {
                                    // The old event's reference is cleared before merging. The
                                    // newer event then carries the merged full event as its
                                    // reference, its own dictionary becomes the delta, and the key
                                    // is put back so receivers can match the delta to its record.
                                    latestMessage.setReference(null);
                                    nPublished change = myMergeEngine.merge(latestMessage,event);
                                    event.setReference(change);
                                    event.getDictionary().put(myPrimaryKey, primary);
                                    event.getHeader().setDelta(true);
                                    // At most one entry means only the key is left, so nothing
                                    // changed and the event is dropped; otherwise the key is
                                    // removed so the put below moves it to the end of myMap.
                                    if (event.getDictionary().getSize() <= 1)
                                    {
                                        store = false;
                                    }
                                    else
                                    {
                                        myMap.remove(primary);
                                    }
                                }
                            }
                        }
                        else if (fLogger.canLog(fLogger.sSuccess))
                        {
                            fLogger.println(fLogger.sSuccess,"MergeChannelEngine: Unable to locate previous event in store <" + oldEID + ">, unable to merge events");
                        }
                    }
                    else
                    {
                        if (fLogger.canLog(fLogger.sSuccess))
                        {
                            fLogger.println(fLogger.sSuccess,"MergeChannelEngine: Can not locate previous record in lookup table, unable to merge");
                        }
                    }
                }
                else
                {
                    if (fLogger.canLog(fLogger.sSuccess) && merge)
                    {
                        fLogger.println(fLogger.sSuccess,"MergeChannelEngine: Dictionary does not contain primary key field <" + myPrimaryKey + ">");
                    }
                }
            }
            else
            {
                if (fLogger.canLog(fLogger.sSuccess))
                {
                    fLogger.println(fLogger.sSuccess,"MergeChannelEngine: Event has no dictionary to merge");
                }
            }

        }
        if (event.getHeader() != null &&  event.getHeader().getMessageType() == 6 && cProtobufConfig.enabled){        
            ProtobufCacheLookup.getCache(myChannel).deallocateProtobufDict(event);
        }
        long write = 0;
        if (store)
        {
            // The key was already assigned above, so false stops the channel engine from assigning
            // another.
            write = super.write(event, false);
            
            if (primary != null)
            {
                // myMap now points at this event's EID, which is the EID storeEvent uses when it
                // stores a merged reference.
                myMap.put(primary,event.getEID());
            }
        }
        return (int)write;
    }
    
    @Override
    protected void storeEvent(nPublished event, boolean replicate)
    {
        nPublished toStore = event;
        long eid = toStore.getEID();
        // A delta carrying a reference is replaced by that merged full event, which takes the
        // delta's EID, so the store holds complete records; the reference is then cleared from the
        // delta.
        if (toStore.getReference() != null)
        {
            toStore = toStore.getReference();
            toStore.setEID(eid);
            event.setReference(null);
        }
        storeReferenceEvent(toStore,eid);
    }

    private void storeReferenceEvent(nPublished event, long eid)
    {
        // atomicSwapEvent places the event at that EID; this is also how a late update overwrites
        // the record already stored there.
        myChannel.atomicSwapEvent(event,eid);
    }
    
    /**
     * Sends the latest stored event of every key to one connection, so it starts from the current
     * snapshot.
     */
    public void republishSnapshots(fBaseConnection conn) throws Exception
    {
        ArrayList<Long> eids;
        // The EID list is copied under this object's monitor, then events are fetched and written
        // outside it; EIDs whose events are no longer in the channel are skipped.
        synchronized (this)
        {
            eids = new ArrayList<Long>(myMap.values());
        }
        for (long eid : eids)
        {
            nEvent event = myChannel.getEvent(eid);
            if (event != null)
            {
                conn.write(event);
            }
        }
    }

    public void removeSnapshots()
    {
        // Each tracked EID is purged as a single-EID range, one call per key value.
        for (long eid : myMap.values())
        {
            myChannel.purgeEvents(eid, eid, null);
        }
    }
}
