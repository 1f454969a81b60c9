package com.zalvavio.nirvana.server.cluster.recovery;

import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.collections.fBitOffSet;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.persist.fEventIterator;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.join.nJoinHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.helper.nNamedQueueEntry;
import com.zalvavio.nirvana.server.store.nNamedSubscriber;
import com.zalvavio.nirvana.server.tlr;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

/**
 * nStoreRecoveryHelper is responsible for executing the requested recovery actions
 */
public final class nStoreRecoveryHelper {

    /**
     * This function is responsible for synchronising the named objects and also markings purged events on the store<br>
     * @param purgedEvents Store synchronisation information
     * @param namedObjects Named object synchronisation information
     * @param channel The store being synchronised
     */
    static void validateChannel(final Vector<Object> purgedEvents, final SortedVector namedObjects, final cChannelList channel) {
        // Named objects are reconciled under the store lock. Events are then reconciled under the
        // event manager lock, so the two locks are not held together here.
        synchronized (channel) {
            processNamedObjects(namedObjects, channel);
        }

        synchronized (channel.getEventManager()) {
            try {
                // Auto purge is off while the vector is applied, so only this pass removes events
                // while fEventIterator indexes are in use. The finally block turns it back on even
                // if processing throws.
                channel.getEventManager().setAutoPurge(false);
                processPurgedEvents(purgedEvents, channel);
            }finally {
                channel.getEventManager().setAutoPurge(true);
            }
            if(cConstants.debug) {
                fLogger.println(fLogger.sLog, "Cluster recovery completed purge operation for store "+channel.getName()+" StartEID: "+channel.getFirstEID()+" LastEID:"+channel.getLastEID()+" Size:"+channel.getNumberOfEvents());
            }
        }
    }

    /**
     * This method removes any joins from the store whose destination store is missing or cluster wide
     * @param channel The Store
     */
    public static void removeClusteredJoins(cChannelList channel) {
        Iterator joins = channel.getJoins().iterator();

        while (joins.hasNext()) {
            final nJoinHandler join = (nJoinHandler) joins.next();
            // A destination not found locally leaves store null. Such joins are removed along with
            // joins to cluster-wide stores.
            cChannelList store = tlr.getInstance().get_nChannel(join.getDestination().getName());

            // joins to stores that are not cluster wide are kept
            if(store != null && !store.getAttributes().isClusterWide()) {
                continue;
            }

            joins.remove();
            fLogger.println(fLogger.sLog, "Cluster Recovery: Deleted join key : " + join.getKey());
        }
    }

    /**
     * This method will add any persisted joins from other cluster peers to the local store
     * @param persistedJoins Vector of persisted joins (Joins read from other cluster peers)
     * @param channel The store to add the persisted joins to
     */
    public static void addJoinsToChannel(Vector<nJoinHandler> persistedJoins, cChannelList channel) {
        // need to look for any missing joins (need to be added)
        tlr tlr = com.zalvavio.nirvana.server.tlr.getInstance();
        for (int i = 0; i < persistedJoins.size(); i++) {
            final nJoinHandler join = persistedJoins.elementAt(i);
            // Each join is registered on the store and in tlr, and state is saved after every join
            // rather than once at the end.
            channel.addJoin(join);
            tlr.addJoin(join);
            fLogger.println(fLogger.sLog, "Cluster Recovery: Added join key : " + join.getKey());
            nHandler.saveState();
        }
    }

    /**
     * This method is responsible for updating named objects on the store to have the same values as named objects in the persisted state<br>
     * It will remove named objects from the store if the persisted state no longer includes them
     * @param namedObjects Collection of named objects from the persisted state<br>
     * @param channel The store being synchronised
     */
    public static void processNamedObjects(final SortedVector namedObjects, final cChannelList channel) {
        boolean saveState = false;
        if(namedObjects != null) {
            Collection<nNamedSubscriber> persisted = channel.getNamedManager().get();
            // Only cluster-wide local named objects take part below; others are left untouched
            // while namedObjects is non-null.
            SortedVector audited = new SortedVector();
            for (nNamedSubscriber nNamedSubscriber : persisted) {
                if(nNamedSubscriber.isClusterWide()) {
                    try {
                        // An entry the SortedVector rejects is logged and skipped, so it is
                        // neither updated nor removed.
                        audited.add(nNamedSubscriber);
                    } catch (Exception e1) {
                        if(fLogger.canLog(fLogger.sFailure)){
                            fLogger.println(fLogger.sFailure, e1);
                        }
                    }
                }
            }

            for (int i = 0; i < audited.size(); i++) {
                nNamedSubscriber local = (nNamedSubscriber) audited.elementAt(i);
                boolean found = false;
                for (int k = 0; k < namedObjects.size(); k++) {
                    nNamedSubscriber persists = (nNamedSubscriber) namedObjects.elementAt(k);
                    if( local.getName().equals(persists.getName())){
                        found = true;
                        // The persisted shared queue name is used only when the local one is null
                        // or empty; an existing name is never overwritten.
                        if((local.getSharedQueueName() == null || local.getSharedQueueName().isEmpty()) ) {
                            local.setSharedQueueName(persists.getSharedQueueName());
                            saveState = true; 
                        }
                        try {
                            // Position is taken from the persisted copy whenever the last ack
                            // differs, in either direction.
                            if(local.getLastAck() != persists.getLastAck()) {
                                local.setCurrentEID(persists.getCurrentEID());
                                local.setLastAck(persists.getLastAck());
                            }
                        } catch (IOException e) {
                            if (fLogger.canLog(fLogger.sFailure)) {
                                fLogger.println(fLogger.sFailure, e);
                            }
                        }

                    }
                }
                if (found == false) {
                    // missing
                    channel.getNamedManager().remove(local.getUniqueId(), false);
                    // Removing the entry from audited and stepping i back keeps the next element
                    // from being skipped after the shift. It also keeps the second pass from
                    // matching a removed subscriber.
                    audited.remove(i);
                    i--;
                    saveState = true;
                }
            }
            
            try {
                // Each persisted object must match a local one by name, unique id and attributes.
                // Otherwise the local one is removed and exists stays false, so the object is
                // recreated from the persisted copy. A Throwable here abandons the remaining
                // entries, but the save below still runs.
                for (int k = 0; k < namedObjects.size(); k++) {
                    final nNamedSubscriber persists = (nNamedSubscriber) namedObjects.elementAt(k);
                    boolean exists = false;
                    for (int i = 0; i < audited.size(); i++) {
                        final nNamedSubscriber local = (nNamedSubscriber) audited.elementAt(i);
                        if (persists.getName().equals(local.getName())) {
                            // check that they are the same
                            if (persists.getUniqueId() != local.getUniqueId()) {
                                // remove
                                channel.getNamedManager().remove(local.getUniqueId(), false);
                                saveState = true;
                                break;
                            }
                            else {
                                exists = true;
                                // already exists, check that the attributes match
                                if(local.containsDifferentAttributes(persists)) {
                                    // remove
                                    channel.getNamedManager().remove(local.getUniqueId(), false);
                                    saveState = true;
                                    exists = false;
                                    break;
                                }
                                
                                if(local.getLastAck() != persists.getLastAck()) {
                                    local.setLastAck(persists.getLastAck());
                                }
                                if(persists.isPriorityEnabled()) {
                                    // Local pending entries are merged into the persisted priority
                                    // queue, which the local subscriber then adopts.
                                    Iterator iter = local.getPriorityQueueIterator();
                                    while(iter.hasNext()) {
                                        persists.addPriority((nNamedQueueEntry) iter.next());
                                    }
                                    local.setPriorityQueue(persists.getPriorityQueue());
                                    // Rebinding to the head of the merged queue makes its session,
                                    // filter and connection active. An empty queue leaves the
                                    // subscriber unbound.
                                    local.unBind();
                                    if(local.getPriorityQueue().size() > 0) {
                                        nNamedQueueEntry e = local.getPriorityQueue().get(0);
                                        local.bind(e.getEvent().getSessionId(), e.getFilter(), e.getRequestHandler().getConnection());
                                    }
                                } else {
                                    if (cConstants.sNamedPriorityDebug) {
                                        fLogger.println(fLogger.sLog, persists.getName() + " does not have priority enabled so no queue to recover.");
                                    }
                                    // exists is already true, so a match without priority is kept
                                    // as is and not recreated.
                                    break;
                                }
                            }
                        }
                    }

                    if (!exists) {
                        final nNamedSubscriber prevObj = persists;
                        try {
                            if (cConstants.sNamedPriorityDebug) {
                                fLogger.println(fLogger.sLog, "Named object not found : " + prevObj.getName());
                            }

                            final nNamedSubscriber newSub = channel.getNamedManager().create(persists, false);
                            saveState = true;
                            if(persists.isPriorityEnabled()) {
                                // A null persisted queue is skipped rather than copied.
                                if(persists.getPriorityQueue() != null) {
                                    newSub.getPriorityQueue().addAll(persists.getPriorityQueue());
                                }
                                
                                if(newSub.getPriorityQueue().size() > 0) {
                                    nNamedQueueEntry e = newSub.getPriorityQueue().get(0);
                                    newSub.bind(e.getEvent().getSessionId(), e.getFilter(), e.getRequestHandler().getConnection());
                                }
                            }
                        }
                        catch (final Exception e1) {
                            fLogger.println(e1);
                        }
                    }
                }
            }catch(Throwable e) {
                fLogger.println(e);
            }
        }else {
            // Must be missing everything so remove local
            Collection<nNamedSubscriber> localSubs = channel.getNamedManager().get();
            Iterator<nNamedSubscriber> iter = localSubs.iterator();
            while(iter.hasNext()) {
                nNamedSubscriber local = iter.next();
                channel.getNamedManager().remove(local.getUniqueId(), false);
                saveState = true;
            }
        }
        
        // State is saved once, and only if something was filled in, removed or created. lastAck or
        // currentEID changes alone do not trigger a save.
        if(saveState) {
            try {
                channel.getNamedManager().saveState();
            }catch(Exception e) {
                fLogger.println(e);
            }
        }

    }

    /**
     * This method is responsible for purging any missing events from the passed channel<br>
     * @param purgedEvents This is a vector of persisted synchronisation information
     * @param channel the channel to act upon
     */
    private static void processPurgedEvents(final Vector<Object> purgedEvents, final nChannelList channel) {
        // Entries are read in order and each branch advances i past its own operands. On a
        // malformed vector, a failed cast or out-of-range read ends the whole pass through the
        // catch below, leaving later entries unapplied.
        try {
            if(cConstants.debug) {
                dumpVector(purgedEvents, channel);
            }

            // startKeyIdx is this pass's position in iter. A window or sparse window continues
            // from where the previous entry stopped.
            int startKeyIdx = 0;
            final fEventIterator iter = new fEventIterator(channel.getEventManager());

            long lowerEID = 0;
            long upperEID = 0;
            for(int i = 0; i < purgedEvents.size(); i++) {
                final Object entry = purgedEvents.elementAt(i);

                if(entry instanceof Integer) {
                    final int type = (Integer) entry;

                    if( type < 0) {
                        // Every thing purge and lastEID
                        nClusterLogger.println(fLogger.sLog, "Store "+channel.getName()+" received cluster reset request, All events have been purged");
                        // Reset: everything is purged. Then anything above the EID in the Long
                        // that follows is purged as well.
                        channel.getEventManager().purgeAll();
                        lowerEID = (Long) purgedEvents.elementAt(++i);
                        if(channel.getEventManager().getLastKey() > lowerEID) {
                            channel.purgeEvents(lowerEID + 1,channel.getEventManager().getLastKey(), null);
                        }
                    } else if( type > 0 ){
                        // window
                        if(type == 2) {
                            // Start EID: local keys below the peer's first EID are purged from the
                            // head of the store. Example: peer first EID 100 and local head 90
                            // purge 90..99.
                            startKeyIdx = 0;
                            // We have a start EID case, purge up to that point
                            lowerEID = (Long)purgedEvents.elementAt(++i);

                            nClusterLogger.println(fLogger.sLog, "Recovery: Local store clear all events up to "+lowerEID);

                            if( startKeyIdx >= iter.size()) {
                                nClusterLogger.println(fLogger.sLog, "Recovery: Local store recovery purge processing complete. Idx:"+startKeyIdx+" Store size:"+iter.size());
                                return;
                            }

                            if(iter.elementAt(startKeyIdx).getKey() != lowerEID) {
                                purgeTo(iter, startKeyIdx,channel, lowerEID - 1, lowerEID - 1);
                            }

                        } else {
                            // Window [lowerEID, upperEID]: local keys before lowerEID at the
                            // current position are purged. The position then moves to upperEID, or
                            // to iter.size() if that key is not held locally.
                            lowerEID = (Long)purgedEvents.elementAt(++i);
                            if( startKeyIdx < iter.size() && iter.keyAt(startKeyIdx) == upperEID && upperEID < lowerEID) {
                                startKeyIdx++;
                            }
                            upperEID = (Long)purgedEvents.elementAt(++i);
                            if( startKeyIdx >= iter.size()) {

                                nClusterLogger.println(fLogger.sLog, "Recovery: Local store recovery purge processing complete. Idx:"+startKeyIdx+" Store size:"+iter.size());
                                return;
                            }

                            if(iter.elementAt(startKeyIdx).getKey() < lowerEID) {
                                purgeTo(iter, startKeyIdx,channel, lowerEID - 1, lowerEID - 1);
                            }
                            startKeyIdx = seekTo(iter,startKeyIdx, upperEID);
                        }

                    }else {
                        // sparse window
                        final int windowSize = (Integer) purgedEvents.elementAt(++i);
                        // With no local events left the gap scan starts from 0, so every EID below
                        // the first listed one is purged. Example: current 10 and listed EIDs 12,
                        // 15 purge 11 and 13..14.
                        long currentEID = 0;
                        if( startKeyIdx < iter.size()) {
                            currentEID = iter.keyAt(startKeyIdx);
                        }
                        for(int k = 0; k < windowSize; k++) {
                            final long EID = (Long) purgedEvents.elementAt(++i);
                            if(EID > currentEID + 1) {
                                purgeBetween(currentEID, EID, channel);
                            }
                            currentEID = EID;
                        }
                        // move to next event
                        startKeyIdx = iter.indexOf(currentEID + 1);
                    }
                }else if(entry instanceof fBitOffSet) {
                    final fBitOffSet offset = (fBitOffSet)entry;

                    // Bit k covers EID offset + k. A clear bit purges that key locally; a set bit
                    // keeps it and moves past it.
                    startKeyIdx = iter.indexOf(offset.getOffset());
                    if(startKeyIdx < iter.size()) {
                        // We have a fBitOffSet to work with
                        for(int k = 0; k < offset.size(); k++) {
                            if( ! (offset.get(offset.getOffset()+k))) {
                                startKeyIdx = purge(iter, startKeyIdx, channel,offset.getOffset() + k);
                            }else {
                                startKeyIdx ++;
                            }
                            if( startKeyIdx >= iter.size()) {
                                break;
                            }
                        }
                    }

                } else if(entry instanceof Long) {
                    // the end EID, purge everything from this point onwards
                    final long tmp = (Long)entry;
                    // A trailing Long is the first EID the peer does not hold, and everything from
                    // it to the local last EID is removed. Example: the peer sends 501, so 501
                    // onwards is purged.
                    channel.purgeEvents(tmp, channel.getLastEID(), null);
                }
            }
        }catch(Throwable e) {
            fLogger.println(e);
        }
    }

    /**
     * This method purges the channel between lower and upper EIDS
     * @param lower The lower bound (exclusive)
     * @param upper The upper bound (exclusive)
     * @param channel The store to act upon
     */
    private static void purgeBetween(final long lower, final long upper, final nChannelList channel) {
        // Both bounds are exclusive: lower 10 and upper 14 purge 11..13. The only caller passes
        // upper > lower + 1, so the range is never empty.
        if (lower < upper) {
            fLogger.println(fLogger.sLog, "Purging events : " + (lower+1) + " to " + (upper - 1) + " from store " + channel.getName());
            channel.purgeEvents(lower + 1,upper - 1,null);
        }
    }

    /**
     * This function reads the next entry of the recovery vector into the recovery context<br>
     * @param channelDetails the recovery vector of the store
     * @param storeContext the details of the purge context
     * @param channel The store being processed
     */
    public static void searchForMissingEvents(final Vector<Object> channelDetails, final nStoreRecoveryContext storeContext, final nChannelList channel) {

        // Each call consumes one entry and its operands and leaves myIndex on the next entry.
        final Object obj = channelDetails.elementAt(storeContext.myIndex);

        if(obj instanceof Integer ) {
            final int index = (Integer)obj;
            // Reset: start and end are -1. The Long that follows is not read here, so the next
            // call lands on it and only steps past it.
            if( index < 0) {
                storeContext.hasWindow = true;
                storeContext.isActive = true;
                storeContext.startEID = -1;
                storeContext.endEID = -1;
            }else if( index > 0 ) {
                // We have an event window
                if(index == 1) {
                    // usual event purged window
                    storeContext.hasWindow = true;
                    storeContext.isActive = true;
                    // A window read at the start of the vector (position 1 or 2 after the
                    // increment) keeps its start EID; later ones store start - 1. Example: [2, 50,
                    // 1, 60, 80] gives startEID 59 and endEID 80.
                    if (++storeContext.myIndex < 3) {
                        storeContext.startEID = (Long) channelDetails.elementAt(storeContext.myIndex);
                    } else {
                        storeContext.startEID = (Long) channelDetails.elementAt(storeContext.myIndex) - 1;
                    }
                    storeContext.endEID = (Long)channelDetails.elementAt(++storeContext.myIndex);
                } else if(index == 2) {
                    storeContext.hasWindow = true;
                    storeContext.isActive = true;
                    // Covers from the local first EID up to the peer's first EID.
                    storeContext.startEID = channel.getFirstEID();
                    storeContext.endEID = (Long)channelDetails.elementAt(++storeContext.myIndex);
                    storeContext.startOfStore = true;
                    // The index is already moved past the next entry by the increment and the
                    // recursive call, so returning skips the final increment.
                    if(storeContext.startEID == storeContext.endEID) {
                        // nothing to recover before the first event, read the next entry
                        storeContext.myIndex++;
                        searchForMissingEvents(channelDetails, storeContext, channel);
                        return;
                    }
                }
            }else {
                // Event array
                storeContext.isActive = true;
                storeContext.hasArray = true;
                // Only the count is read, so myIndex is left on the first EID of the array.
                storeContext.size = (Integer)channelDetails.elementAt(++storeContext.myIndex);
            }
        }else if( obj instanceof fBitOffSet){
            storeContext.isActive = true;
            storeContext.bitset = (fBitOffSet)obj;
        }
        storeContext.myIndex ++;
    }

    /**
     * This Method searches for the passed key in the iterator
     * @param iter The search iterator
     * @param startIdx the last known search index (search from this point onwards)
     * @param key the key to look for
     * @return Index of the found key
     */
    private static int seekTo(final fEventIterator iter, int startIdx, final long key) {
        // Returns iter.size() when key is not present at or after startIdx.
        while (startIdx < iter.size() && iter.keyAt(startIdx) != key) {
            startIdx++;
        }
        return startIdx;
    }

    /**
     * This method is responsible for purgeing an event from store "name"
     * @param iter the event iterator to search
     * @param startIdx The start index to search from
     * @param channel The store to purge from
     * @param key the key to purge
     * @return the index of the next event
     */
    private static int purge(final fEventIterator iter, int startIdx,  final nChannelList channel,final long key) {
        if (iter.size() == 0 || startIdx >= iter.size()) {
            return startIdx; // finished .. nothing to do ...
        }
        int tmpIdx = startIdx;
        long tmpKey = iter.keyAt(tmpIdx);
        // The scan stops at the target, at the first key above it, past the local last EID, or at
        // the end. A key not held locally returns startIdx unchanged and purges nothing.
        while (tmpKey != key && tmpKey <= channel.getLastEID() && tmpIdx < iter.size() && tmpKey < key ) {
            tmpIdx++;
            if( iter.size() > tmpIdx ) {
                tmpKey = iter.keyAt(tmpIdx);
            }
        }
        if (tmpKey == key) {
            // Purge
            if (cConstants.debug) {
                fLogger.println(fLogger.sLog, "Purging event : " + tmpKey + " from store " + channel.getName());
            }
            channel.purgeEvents(tmpKey, tmpKey, null);
            return tmpIdx; // should be sitting at next entry
        }
        return startIdx;
    }

    /**
     * This method is responsible for purging to the lower bound and checking we didn't go too far
     * @param iter The event iterator
     * @param startIdx the last known search index (search from this point onwards)
     * @param channel The store being processed
     * @param bound1 The first upper bound to check against
     * @param bound2 The second upper bound to check
     */
    private static void purgeTo(final fEventIterator iter, int startIdx, final nChannelList channel, final long bound1, final long bound2) {

        try {
            if ((iter.size() != 0 && startIdx < iter.size())) {
                long tmpKey = iter.keyAt(startIdx);

                // startIdx is never advanced. The same index is re-read after each purge, so the
                // loop ends only once the key there exceeds a bound or the index passes
                // iter.size(). Both bounds are inclusive.
                while (tmpKey <= bound1 && tmpKey <= bound2 && startIdx < iter.size()) {
                    channel.purgeEvents(tmpKey,tmpKey,null);
                    if (cConstants.debug) {
                        fLogger.println(fLogger.sLog, "Purging events to : " + tmpKey + " from store " + channel.getName());
                    }
                    if ( iter.size() > startIdx) {
                        tmpKey = iter.keyAt(startIdx);
                    }
                }
            }

        } catch (final Throwable e) {
            fLogger.println(e);
        }
    }

    /**
     * This method will checked whether the store requires synchronising or not
     * @param channel The store to check
     * @param currentId The last EID of the last event that me node has this store.
     * @return Vector of event information to build the the suspect peer
     */
    public static Vector<Object> produceKeyMap(final nChannelList channel, final long currentId) {

        try {
            // TTL is processed first so expired events are purged before the map lists them.
            if (channel.getAttributes().getTTL() > 0) {
                // we need to first process TTL
                channel.getEventManager().checkTTL(channel.getAttributes().getTTL());
            }
 
            // Auto purge stays off until the map is built, and the finally block restores it even
            // if building throws.
            channel.getEventManager().setAutoPurge(false);
            return produceKeyMapFunction(channel, currentId);
        }finally {
            channel.getEventManager().setAutoPurge(true);
        }
    }

    /**
     * This method is responsible for checking the contents of the store and preparing a vector  response
     * @param channel The store to check
     * @param currentId the last known EID for the suspect peer
     * @return The vector response
     */
    private static Vector<Object> produceKeyMapFunction(final nChannelList channel, final long currentId) {
        Vector<Object> vec = new Vector<Object>();
        synchronized (channel) {
            // Both locks are held so that the size and keys read from iter stay consistent while
            // the map is built.
            synchronized (channel.getEventManager()) {
                final fEventIterator iter = new fEventIterator(channel.getEventManager());

                if (iter.size() == 0) {
                    vec.add(-1);
                    vec.add(channel.getLastEID());
                } else if (iter.keyAt(0) > currentId) {
                    vec.add(-1);
                    vec.add(channel.getLastEID());
                } else {
                    long startIdx = 0;
                    // Keys are described in chunks of 64, and the last chunk shrinks to what
                    // remains.
                    long elements = 64;

                    // Set first EID
                    if(channel.getFirstEID() != 0) {
                        vec.add(2);
                        vec.add(channel.getFirstEID());
                    }
                    while (startIdx < iter.size()) {
                        if ((iter.size() - startIdx) < elements) {
                            elements = (iter.size() - startIdx);
                        }
                        startIdx = analyseStore(vec, iter, (int)startIdx, (int)elements);
                    }

                    // If the event manager holds a key past the last iterated event, the next EID
                    // is sent so the peer purges from there.
                    if( iter.keyAt(iter.size() - 1) < channel.getEventManager().getLastKey()) {
                        vec.add(iter.keyAt(iter.size() - 1) + 1);
                    }
                }
            }
        }
        // merge consecutive adjacent windows into a single window
        boolean optimised = false;
        Vector<Object> newVec = new Vector<Object>();
        for (int i = 0; i < vec.size(); i++) {
            final Object obj = vec.elementAt(i);
            if(obj instanceof Integer) {
                int v = (Integer)obj;
                // Adjacent windows are merged when the next one starts at u or u + 1. Example: [1,
                // 1, 64, 1, 65, 128] becomes [1, 1, 128].
                if( v == 1) {
                    boolean done  = false;
                    boolean hasNext = false;
                    long l = (Long)vec.elementAt(i + 1);
                    long u = (Long)vec.elementAt(i + 2);

                    while (!done) {
                        // i + 5 < size requires a full following entry (type, start, end) to be
                        // present; otherwise the current window is copied as is.
                        if(i + 5 < vec.size()) {
                            Object tmp = vec.elementAt(i + 3);
                            if( tmp instanceof Integer) {
                                // Could have another window
                                if( ((Integer) tmp).intValue() > 0) {
                                    hasNext = true;
                                    long l2 = (Long)vec.elementAt(i + 4);
                                    long u2 = (Long)vec.elementAt(i + 5);
                                    if( u  == l2 || u + 1 == l2) {
                                        i =  i + 3;
                                        u = u2;
                                        continue;
                                    }else {
                                        optimised = true;
                                        newVec.addElement(1);
                                        newVec.addElement(l);
                                        newVec.addElement(u);
                                        // The merged window has been written, so i moves to its
                                        // end. The non-adjacent window is handled on the next
                                        // outer iteration.
                                        i = i + 2;
                                        done = true;
                                    }
                                }else {
                                    // not window...
                                    done = true;
                                    if(hasNext) {
                                        optimised = true;
                                        newVec.addElement(1);
                                        newVec.addElement(l);
                                        newVec.addElement(u);
                                        i = i + 2;
                                    }else {
                                        // When nothing was merged only the type marker is written
                                        // here; its start and end Longs are copied by later
                                        // iterations.
                                        newVec.addElement(obj);
                                    }
                                }
                            }else {
                                done = true;
                                if(hasNext) {
                                    optimised = true;
                                    newVec.addElement(1);
                                    newVec.addElement(l);
                                    newVec.addElement(u);
                                    i = i + 2;
                                }else {
                                    newVec.addElement(obj);
                                }
                            }
                        }else {
                            done = true;
                            if(hasNext) {
                                optimised = true;
                                newVec.addElement(1);
                                newVec.addElement(l);
                                newVec.addElement(u);
                                i = i + 2;
                            }else {
                                newVec.addElement(obj);
                            }
                        }
                    }
                }else {
                    newVec.addElement(obj);
                }
            }else {
                newVec.addElement(obj);
            }
        }
        // newVec replaces vec only when some window was directly followed by another positive
        // entry.
        if(optimised) {
            vec = newVec;
        }
        return vec;
    }

    /**
     * This is the function that is responsible for checking and analysing portions of the store
     * @param vec The vector response for al recovery information
     * @param iter The store iterator
     * @param startIdx the search start index (for making further searches easier)
     * @param elements the number of events process in one bit set
     * @return The next index that has not been processed yet
     */
    private static long analyseStore(final Vector<Object> vec, final fEventIterator iter, int startIdx, final int elements) {

        final long startEID = iter.keyAt(startIdx);
        final long endEID = iter.keyAt(startIdx + elements - 1);
        long range = endEID - startEID + 1;

        // range == elements means the chunk has no gaps, so it is sent as a window. A start EID of
        // 0 is sent as -1.
        if (range == elements) {
            // This is a window
            vec.addElement(1);
            if(startEID == 0) {
                vec.addElement(-1L);
            } else {
                vec.addElement(startEID);
            }
            vec.addElement(endEID);
            startIdx += elements;
        }else if( range > elements * 64) {
            vec.addElement(0);
            vec.addElement(elements);
            for (int i = startIdx; i < startIdx + elements; i++) {
                vec.addElement(iter.keyAt(i));
            }
            startIdx += elements;
        }else {
            try {
                // The bitset length is rounded up to a multiple of elements. Example: elements 64
                // and keys 100..199 give range 100, rounded to 128, so bits cover 100..227 and
                // keys past this chunk up to 227 can be set too.
                if(range % elements != 0) {
                    range = (range / elements + 1) * elements;
                }
                // Have a look whether we can process a bitset
                final fBitOffSet bitset = new fBitOffSet((int) range, startEID);
                long key = iter.keyAt(startIdx);
                for (int i = 0; key < (bitset.getOffset() + bitset.size()) && startIdx < iter.size() && i < bitset.size(); i++) {
                    bitset.set(key);
                    if (++startIdx < iter.size()) {
                        key = iter.keyAt(startIdx);
                    }
                }
                vec.addElement(bitset);
                // The index steps back one, so the next chunk begins with the last key placed in
                // this bitset. At the end of the store that key is then sent again as a one-key
                // window.
                startIdx--;
            }catch(Throwable e) {
                fLogger.println(e);
            }
        }
        return startIdx;
    }

    /**
     * This is the main dump function to output the results of a purge vector into the logs
     * @param vector the vector to process
     * @param channel the store the vector is based on
     */
    public static void dumpVector(final Vector<Object> vector, final nChannelList channel) {

        long lastEID = 0;

        StringBuilder sb = new StringBuilder("*********************************************\n");
        if(channel != null) {
            sb.append("Recovery dump for ").append(channel.getName()).append(" StartEID: ").append(channel.getFirstEID()).append(" LastEID:").append(channel.getLastEID()).append(" Number of events:").append(channel.getNumberOfEvents()).append("\n");
        }
        for (int i = 0; i < vector.size(); i++) {
            if (vector.elementAt(i) instanceof Integer) {
                final int index = (Integer) vector.elementAt(i);
                if (index < 0) {
                    // reset
                    final Long resetEID = (Long) vector.elementAt(++i);
                    lastEID = -1;
                    sb.append("Removing ALL events and setting EID to ").append(resetEID).append("\n");
                }else if (index == 1) {
                    final Long startEID = (Long) vector.elementAt(++i);
                    final Long endEID = (Long) vector.elementAt(++i);
                    lastEID = endEID;
                    sb.append("We have a window ").append(startEID).append(" to ").append(endEID).append("\n");
                }else if (index == 2) {
                    final Long startEID = (Long) vector.elementAt(++i);
                    sb.append("We have a start EID at ").append(startEID).append("\n");
                }else if (index == 0) {
                    final Integer sparceWindow = (Integer) vector.elementAt(++i);
                    sb.append("We have a sparce window of size ").append(sparceWindow).append("\n");
                    for (int k = 0; k < sparceWindow; k++) {
                        final Long eids = (Long) vector.elementAt(++i);
                        // Gaps are measured from the previous EID seen, which is carried across
                        // entries.
                        if (lastEID + 1 != eids) {
                            sb.append("Purged from ").append(lastEID + 1).append(" to ").append((eids - 1)).append("\n");
                        }
                        lastEID = eids;
                    }
                }else {
                    // unknown entry type
                    sb.append("Vector not structured correctly:").append(index).append("\n");
                }
            }else if(vector.elementAt(i) instanceof fBitOffSet) {
                final fBitOffSet map = (fBitOffSet)vector.elementAt(i);
                sb.append("We have a window within a bitset offset = ").append(map.getOffset()).append("\n");
                for (int k = 0; k < map.length(); k++) {
                    if (map.get( map.getOffset() + k)) {
                        lastEID = map.getOffset() + k;
                    }else {
                        sb.append("Purged -> ").append(map.getOffset() + k).append("\n");
                    }
                }
            }else {
                if (i == vector.size() - 1) {
                    // last EID
                    sb.append("Last EID = ").append((Long) vector.elementAt(i) - 1).append("\n");
                } else {
                    sb.append("Vector not structured correctly\n");
                }
            }
        }
        sb.append("******************************************************");
        fLogger.println(fLogger.sLog, sb.toString());
    }
}
