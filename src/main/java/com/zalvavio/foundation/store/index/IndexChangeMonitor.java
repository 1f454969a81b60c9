/*
 * Keeps an index in step with an event store by listening to it. Each added event that passes the
 * filter is reported to the index, and each deleted event is reported whatever the filter. The
 * monitor registers itself on construction and tracks the key of the last added event it saw. It
 * stops listening on close or pause and starts again on resume.
 */
package com.zalvavio.foundation.store.index;

import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.persist.fStoreChangeListener;
import com.zalvavio.foundation.store.fEventIndexManager;

public class IndexChangeMonitor implements fStoreChangeListener
{

    private final fEventIndexManager index;
    private final fEventManager dest;
    private fFilter filter;
    private long myStoreLastEID;

    public IndexChangeMonitor(fEventIndexManager aIndex, fEventManager aStore, fFilter aFilter)
    {
        index = aIndex;
        dest = aStore;
        filter = aFilter;
        // Starts at the store's last key at the time of construction.
        myStoreLastEID = aStore.getLastKey();
        dest.addStoreListener(this);
    }

    public long getLastEID()
    {
        return myStoreLastEID;
    }

    public void setLastEID(long aLastEID)
    {
        // Special case for use when we want to re-start from the end
        // of the store without actually knowing the EID.
        if (aLastEID == -1)
        {
            myStoreLastEID = dest.getLastKey();
        }
        else
        {
            myStoreLastEID = aLastEID;
        }
    }

    public void close()
    {
        dest.delStoreListener(this);
    }

    public void add(fBaseEvent aEvent)
    {
        if (filter == null || filter.isMatch(aEvent))
        {
            index.eventAdded(aEvent.getKey());
        }
        // Updated for every added event, matched or not, so it marks how far through the store the
        // monitor has seen.
        myStoreLastEID = aEvent.getKey();
    }

    public void del(fBaseEvent aEvent)
    {
        // No filter test here: every deletion is passed on.
        index.eventDeleted(aEvent.getKey());
    }

    /**
     * Replaces the filter used to select events for the index
     * 
     * @param aNewFilter
     */
    public void setFilter(fFilter aNewFilter)
    {
        filter = aNewFilter;
    }

    public void pause()
    {
        // While paused, no add or delete reaches this monitor and the last EID stays where it was;
        // setLastEID(-1) can move it to the store's end.
        dest.delStoreListener(this);
    }

    public void resume()
    {
        dest.addStoreListener(this);
    }
}
