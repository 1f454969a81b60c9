/*
 * Bundles a request handler, the subscribe request it received and a filter. Equality and hashing
 * are keyed on the handler's connection ID, so two entries from the same connection count as one
 * in a set or map.
 */
package com.zalvavio.nirvana.server.store.helper;

import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.server.nRequestHandler;

public class nNamedQueueEntry
{
    private final nRequestHandler myRequestHandler;
    private final nUserSubscribe myEvent;
    private final fFilter myFilter;
    
    public nNamedQueueEntry(nRequestHandler requestHandler, nUserSubscribe request, fFilter filter)
    {
        myRequestHandler = requestHandler;
        myEvent = request;
        myFilter = filter;
    }

    public nRequestHandler getRequestHandler()
    {
        return myRequestHandler;
    }

    public nUserSubscribe getEvent()
    {
        return myEvent;
    }   
    
    public fFilter getFilter()
    {
        return myFilter;
    }
    
    @Override
    public String toString()
    {
        return myRequestHandler.getConnection().toString();
    }
    
    @Override
    public boolean equals(Object o)
    {
        if ( o == this )
            return true;
        if (!(o instanceof nNamedQueueEntry))
            return false;
        nNamedQueueEntry other = (nNamedQueueEntry) o;
        if (!other.canEqual((Object) this))
            return false;
        // The request and filter are ignored here, so entries holding different subscriptions
        // still compare equal if their connections share an ID.
        return getRequestHandler().getConnection().getID().equals(other.getRequestHandler().getConnection().getID()); 
    }

    public boolean canEqual(Object other)
    {
        return other instanceof nNamedQueueEntry;
    }

    @Override
    public int hashCode()
    {
        // Falls back to 0 when the handler, connection or ID is null, so entries with equal
        // non-null IDs still hash alike.
        if ( getRequestHandler() != null && getRequestHandler().getConnection() != null && getRequestHandler().getConnection().getID() != null )
            return getRequestHandler().getConnection().getID().hashCode();
        
        return 0;
    }
}
