/*
 * Wraps a connection in a filter and, before each write, records the outgoing event's key as the
 * current EID of a durable. That durable is looked up once by handle through the channel's durable
 * manager. All three write overloads record the key first and then hand the event to
 * fFilterConnection. They are synchronized, so the record and the write happen together for each
 * event.
 */
package com.zalvavio.nirvana.server.store.helper;

import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fFilterConnection;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;

public class nNamedConnection extends fFilterConnection {
    private final nDurableImpl myDurableObject;

    public nNamedConnection(fBaseConnection connection, cChannelList cl, long handle, fFilter filter, String filterString) {
        super(connection, filter, filterString);
        // Looked up only here, so a durable created later under this handle is not picked up.
        myDurableObject = cl.getDurableManager().find(handle);
    }

    public long getNamedId() {
        // Uses the durable found when this was built.
        return myDurableObject.getUniqueId();
    }

    public fBaseConnection getConnection() {
        // Returns the wrapper itself, so writes made through the result still record the current
        // EID.
        return this;
    }

    public synchronized boolean write(fBaseEvent event) throws Exception {
        // When no durable was found, the event is written without any record.
        if (this.myDurableObject != null) {
            myDurableObject.setCurrentEID(event.getKey());
        }
        return super.write(event);
    }
    
    public synchronized boolean write(fBaseEvent event, boolean flush) throws Exception {
        if (this.myDurableObject != null) {
            myDurableObject.setCurrentEID(event.getKey());
        }
        return super.write(event,flush);
    }

    public synchronized boolean write(fBaseEvent event, boolean trapEIDS, boolean flush) throws Exception {
        if (this.myDurableObject != null) {
            myDurableObject.setCurrentEID(event.getKey());
        }
        return super.write(event, trapEIDS, flush);
    }

}
