/*
 * Builds, decodes and logs a compact map of the event IDs a channel's store holds, for cluster
 * recovery. produceKeyMap emits a vector of Integer markers, each followed by values. A -1 plus
 * the last EID is written when the store is empty or starts after the requested EID. Otherwise an
 * optional 2 plus the first EID comes first, then one entry per batch of up to 64 keys: 1 with
 * start and end, 0 with a count and that many keys, or an fBitOffSet. A trailing Long of last key
 * plus one appears when the channel's last EID is beyond the store. Adjacent windows are merged
 * afterwards. searchForMissingEvents decodes one entry per call into an nStoreRecoveryContext by
 * advancing its myIndex, and dumpVector logs the same vector as readable text.
 */
package com.zalvavio.nirvana.server.cluster.recovery;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.collections.fBitOffSet;
import com.zalvavio.foundation.persist.fEventIterator;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.server.handler.nConstants;

public class nStoreEventRecovery
{
    /**
     * The TTL check runs only for channels with a positive TTL, before the scan. Auto purge is off
     * while the map is built, so keys do not vanish under the iterator. The finally block turns it
     * back on even if building throws.
     */
    public static Vector<Object> produceKeyMap(final nChannelList list, final long requestedEID) {
        Vector<Object> eventIDs = null;
        try {
            if (list.getAttributes().getTTL() > 0L) {
                list.getStore().checkForTTLRemoval();
            }
            list.getStore().setAutoPurge(false);
            eventIDs = produceKeyMapFunction(list, requestedEID);
        }
        finally {
            list.getStore().setAutoPurge(true);
        }
        return eventIDs;
    }
    
    /**
     * Each call reads the entry at context.myIndex, sets the matching context flags and values,
     * and leaves myIndex on the next unread entry, so a caller loops until the vector ends. For
     * marker 0 only the count is read, which leaves myIndex on the first listed key. A plain Long,
     * such as the trailing last-EID value, sets nothing and is just stepped over.
     */
    public static void searchForMissingEvents(final Vector<Object> vec, final nStoreRecoveryContext context, final nChannelList list) {
        final Object current = vec.elementAt(context.myIndex);
        if (current instanceof Integer) {
            final int type = (int)current;
            switch (type) {
                case 1: {
                    context.hasWindow = true;
                    context.isActive = true;
                    ++context.myIndex;
                    // The start is used as is only when it sits at index 1, that is, when the
                    // window is the first entry. Later windows have their start reduced by one.
                    // For example, [1, 5, 9] gives startEID 5, while [2, 3, 1, 5, 9] reads index 3
                    // and gives startEID 4.
                    if (context.myIndex < 3) {
                        context.startEID = (long)vec.elementAt(context.myIndex);
                    }
                    else {
                        context.startEID = (long)vec.elementAt(context.myIndex) - 1L;
                    }
                    ++context.myIndex;
                    context.endEID = (long)vec.elementAt(context.myIndex);
                    break;
                }
                case 2: {
                    context.hasWindow = true;
                    context.isActive = true;
                    ++context.myIndex;
                    context.startEID = list.getFirstEID();
                    context.endEID = (long)vec.elementAt(context.myIndex);
                    context.startOfStore = true;
                    // When the channel's first EID equals the given EID, the window is empty. The
                    // method steps past it and decodes the next entry in the same call. The return
                    // skips the outer increment, because the recursive call has already made it.
                    if (context.startEID == context.endEID) {
                        ++context.myIndex;
                        searchForMissingEvents(vec, context, list);
                        return;
                    }
                    break;
                }
                case 0: {
                    context.isActive = true;
                    context.hasArray = true;
                    ++context.myIndex;
                    context.size = (int)vec.elementAt(context.myIndex);
                    break;
                }
                default: {
                    // Any negative marker means the whole store is to be reset
                    if (type < 0) {
                        context.hasWindow = true;
                        context.isActive = true;
                        context.startEID = -1L;
                        context.endEID = -1L;
                    }
                    break;
                }
            }
        }
        else if (current instanceof fBitOffSet) {
            context.isActive = true;
            context.bitset = (fBitOffSet)current;
        }
        ++context.myIndex;
    }
    
    private static Vector<Object> produceKeyMapFunction(final nChannelList list, final long requestedEID) {
        Vector<Object> retVector = new Vector<Object>();
        // The channel lock is taken before the store lock, and both are held while the store is
        // read. The iterator is closed in finally.
        synchronized (list) {
            synchronized (list.getStore()) {
                final fEventIterator iter = list.getStore().getEventIterator();
                try {
                    // An empty store, or a store whose first key is above requestedEID, yields
                    // only -1 and the channel's last EID, which decodes as a full reset.
                    if (iter.size() == 0L) {
                        retVector.add(new Integer(-1));
                        retVector.add(new Long(list.getLastEID()));
                    }
                    else if (iter.keyAt(0) > requestedEID) {
                        retVector.add(new Integer(-1));
                        retVector.add(new Long(list.getLastEID()));
                    }
                    else {
                        long x = 0L;
                        long increment = 64L;
                        // The start-of-store marker is written only when the channel's first EID
                        // is non-zero.
                        if (list.getFirstEID() != 0L) {
                            retVector.add(new Integer(2));
                            retVector.add(new Long(list.getFirstEID()));
                        }
                        // Each pass hands analyseStore the current index and a batch length capped
                        // at the keys left, and x becomes the index it returns. For example, 150
                        // contiguous keys give windows over indexes 0 to 63, 64 to 127 and 128 to
                        // 149.
                        while (x < iter.size()) {
                            if (iter.size() - x < increment) {
                                increment = iter.size() - x;
                            }
                            x = analyseStore(retVector, iter, (int)x, (int)increment);
                        }
                        // The appended value is one past the last stored key. dumpVector subtracts
                        // one when it prints it.
                        if (iter.keyAt(iter.size() - 1) < list.getLastEID()) {
                            retVector.add(new Long(iter.keyAt(iter.size() - 1) + 1L));
                        }
                    }
                }
                finally {
                    iter.close();
                }
            }
            // Merge consecutive contiguous windows into a single window
            boolean doSwap = false;
            int i = 0;
            final Vector<Object> newVector = new Vector<Object>();
            // For a window marker at i, the entry at i+3 is examined. If it is a positive marker
            // and the next window starts at currentEnd or currentEnd+1, currentEnd is stretched to
            // that window's end and i moves on by 3. For example, [1, 1, 64, 1, 65, 128, 1, 200,
            // 210] starts as [1, 1, 128] in the new vector. The lookahead only runs while an entry
            // exists beyond i+5.
            while (i < retVector.size()) {
                final Object current = retVector.elementAt(i);
                if (current instanceof Integer) {
                    final int type = (int)current;
                    if (type == 1) {
                        boolean repeated = true;
                        long currentStart = (long)retVector.elementAt(i + 1);
                        long currentEnd = (long)retVector.elementAt(i + 2);
                        while (repeated) {
                            if (i + 5 < retVector.size()) {
                                final Object checkObj = retVector.elementAt(i + 3);
                                if (!(checkObj instanceof Integer)) {
                                    repeated = false;
                                    if (doSwap) {
                                        newVector.addElement(new Integer(1));
                                        newVector.addElement(new Long(currentStart));
                                        newVector.addElement(new Long(currentEnd));
                                        i += 2;
                                        doSwap = true;
                                    }
                                    else {
                                        // If no merge step has happened yet, only the marker is
                                        // copied. Its start and end are then copied one by one by
                                        // the following loop turns, through the branch for
                                        // non-Integer entries.
                                        newVector.addElement(current);
                                    }
                                }
                                else if ((int)checkObj > 0) {
                                    doSwap = true;
                                    final long newStart = (long)retVector.elementAt(i + 4);
                                    final long newEnd = (long)retVector.elementAt(i + 5);
                                    // Both touching (end equals next start) and adjacent (end plus
                                    // one) windows are merged.
                                    if (currentEnd == newStart || currentEnd + 1L == newStart) {
                                        currentEnd = newEnd;
                                        i += 3;
                                    }
                                    else {
                                        doSwap = true;
                                        repeated = false;
                                        newVector.addElement(new Integer(1));
                                        newVector.addElement(new Long(currentStart));
                                        newVector.addElement(new Long(currentEnd));
                                        i += 2;
                                    }
                                }
                                else {
                                    repeated = false;
                                    if (doSwap) {
                                        newVector.addElement(new Integer(1));
                                        newVector.addElement(new Long(currentStart));
                                        newVector.addElement(new Long(currentEnd));
                                        i += 2;
                                    }
                                    else {
                                        newVector.addElement(current);
                                    }
                                }
                            }
                            else {
                                repeated = false;
                                if (doSwap) {
                                    newVector.addElement(new Integer(1));
                                    newVector.addElement(new Long(currentStart));
                                    newVector.addElement(new Long(currentEnd));
                                    i += 2;
                                }
                                else {
                                    newVector.addElement(current);
                                }
                            }
                        }
                    }
                    else {
                        newVector.addElement(current);
                    }
                }
                else {
                    newVector.addElement(current);
                }
                ++i;
            }
            // The rebuilt vector replaces the original only if doSwap was set. That happens
            // whenever a positive marker followed a window, merged or not.
            if (doSwap) {
                retVector = newVector;
            }
        }
        return retVector;
    }
    
    // Encodes a batch of keys as a contiguous window (1), a sparse key list (0) or a bitset
    private static long analyseStore(final Vector<Object> vector, final fEventIterator iter, final int x, final int batchSize) {
        int y = x;
        final long firstKey = iter.keyAt(x);
        final long lastKey = iter.keyAt(x + batchSize - 1);
        if (lastKey - firstKey + 1L == batchSize) {
            vector.addElement(new Integer(1));
            // A window starting at key 0 is written with start -1.
            if (firstKey == 0L) {
                vector.addElement(new Long(-1L));
            }
            else {
                vector.addElement(new Long(firstKey));
            }
            vector.addElement(new Long(lastKey));
            y += batchSize;
        }
        else if (lastKey - firstKey + 1L > 64 * batchSize) {
            vector.addElement(new Integer(0));
            vector.addElement(new Integer(batchSize));
            for (int i = y; i < y + batchSize; ++i) {
                vector.addElement(new Long(iter.keyAt(i)));
            }
            y += batchSize;
        }
        else {
            try {
                int bSize = (int)(lastKey - firstKey + 1L);
                // The bitset size is rounded up to a multiple of the batch size. A span of 100
                // with a batch of 64 gives 128.
                if (bSize % batchSize != 0L) {
                    bSize = (int)((bSize / batchSize + 1L) * batchSize);
                }
                final fBitOffSet bitset = new fBitOffSet(bSize, firstKey);
                long key = iter.keyAt(y);
                // Filling stops at the first key past the bitset's range, at the end of the store,
                // or after bitset.size() keys. So it can take in keys beyond this batch if they
                // fall inside the range.
                for (int i2 = 0; key < bitset.getOffset() + bitset.size() && y < iter.size() && i2 < bitset.size(); ++i2) {
                    bitset.set(key);
                    if (++y < iter.size()) {
                        key = iter.keyAt(y);
                    }
                }
                vector.addElement(bitset);
                --y;
            }
            catch (Throwable e) {
                nConstants.logger.warn(e);
            }
        }
        return y;
    }
    
    /**
     * lastEid tracks the highest event seen, so gaps can be reported. In a sparse list, a key that
     * is not lastEid+1 logs the gap: lastEid 10 followed by key 14 prints "Purged from 11 to 13".
     */
    public static void dumpVector(final Vector<Object> vector, final nChannelList list) {
        long lastEid = 0L;
        final StringBuilder builder = new StringBuilder();
        builder.append("*********************************************\n");
        builder.append("Recovery dump for ").append(list.getName()).append(" StartEID: ").append(list.getFirstEID()).append(" LastEID:").append(list.getLastEID()).append(" Number of events:").append(list.getNumberOfEvents()).append("\n");
        for (int i = 0; i < vector.size(); ++i) {
            if (vector.elementAt(i) instanceof Integer) {
                final int type = (int)vector.elementAt(i);
                if (type < 0) {
                    final Long startEID = (Long)vector.elementAt(++i);
                    builder.append("Removing ALL events and setting EID to ").append(startEID).append("\n");
                    // Resetting lastEid to -1 means a following sparse list that starts at key 0
                    // reports no gap.
                    lastEid = -1L;
                }
                else if (type == 1) {
                    final Long startEID = (Long)vector.elementAt(++i);
                    final Long endEid = lastEid = (long)vector.elementAt(++i);
                    builder.append("We have a window ").append(startEID).append(" to ").append(endEid).append("\n");
                }
                else if (type == 2) {
                    final Long startEID = (Long)vector.elementAt(++i);
                    builder.append("We have a start EID at ").append(startEID).append("\n");
                }
                else if (type == 0) {
                    final Integer size = (Integer)vector.elementAt(++i);
                    builder.append("We have a sparce window of size ").append(size).append("\n");
                    for (int x = 0; x < size; ++x) {
                        final Long eid = (Long)vector.elementAt(++i);
                        if (lastEid + 1L != eid) {
                            builder.append("Purged from ").append(lastEid + 1L).append(" to ").append(eid - 1L).append("\n");
                        }
                        lastEid = eid;
                    }
                }
                else {
                    builder.append("Vector not structured correctly:").append(type).append("\n");
                }
            }
            else if (vector.elementAt(i) instanceof fBitOffSet) {
                final fBitOffSet set = (fBitOffSet)vector.elementAt(i);
                builder.append("We have a window within a bitset offset = ").append(set.getOffset()).append("\n");
                // Each bit from the offset to length() is checked. Set bits advance lastEid, and
                // clear bits are logged as purged.
                for (int x = 0; x < set.length(); ++x) {
                    if (set.get(set.getOffset() + x)) {
                        lastEid = set.getOffset() + x;
                    }
                    else {
                        builder.append("Purged -> ").append(set.getOffset() + x).append("\n");
                    }
                }
            }
            else if (i == vector.size() - 1) {
                builder.append("Last EID = ").append((long)vector.elementAt(i) - 1L).append("\n");
            }
            else {
                builder.append("Vector not structured correctly").append("\n");
            }
        }
        builder.append("******************************************************");
        nConstants.logger.log(builder.toString());
    }
}
