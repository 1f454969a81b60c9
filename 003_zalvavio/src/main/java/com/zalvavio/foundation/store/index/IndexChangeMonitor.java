/*
 * Keeps an event index in step with an event store by listening to the store's changes. The
 * constructor registers the listener on dest straight away. add forwards each new event's key
 * together with whether it passes the filter, while single deletes and clear-all go to the index
 * unchanged. pause and close remove the listener and resume re-adds it, so changes made while it
 * is removed never reach the index.
 */
package com.zalvavio.foundation.store.index;

import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.persist.fStoreChangeListener;
import com.zalvavio.foundation.store.fEventIndexManager;

/**
 * Index Change Monitor for EventIndex
 */
public class IndexChangeMonitor implements fStoreChangeListener
{
    private final fEventIndexManager index;
    private final fEventManager dest;
    private fFilter filter;
    
    public IndexChangeMonitor( fEventIndexManager index, fEventManager dest, fFilter filter )
    {
        this.index = index;
        this.dest = dest;
        this.filter = filter;
        this.dest.addStoreListener( this );
    }

    public void close() {
        this.dest.delStoreListener( this );
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.persist.fStoreChangeListener#add(com.zalvavio.foundation.io.fBaseEvent)
     */
    @Override
    public void add( fBaseEvent e )
    {
        // A null filter counts every event as a match. A filter set through setFilter applies only
        // to events added after the call.
        index.eventAdded( e.getKey(), filter == null || filter.isMatch( e ) );
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.persist.fStoreChangeListener#del(long)
     */
    @Override
    public void del( long seqId )
    {
        index.eventDeleted( seqId );
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.persist.fStoreChangeListener#delAll()
     */
    @Override
    public void delAll()
    {
        index.clearAll();
    }

    public fFilter getFilter()
    {
        return filter;
    }

    public void setFilter( fFilter filter )
    {
        this.filter = filter;
    }

    public void pause()
    {
        dest.delStoreListener( this );
    }
    
    public void resume()
    {
        dest.addStoreListener( this );
    }
}
