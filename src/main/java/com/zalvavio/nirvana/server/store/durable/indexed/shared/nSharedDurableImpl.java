/*
 * Shared form of the indexed durable. The full constructor wires in SharedDurableHandler and
 * nSharedBlockedEventDelivery, and the no-argument constructor leaves the handler null. equals
 * requires the same type before the base comparison. Implicit acknowledgement is turned off here.
 */
package com.zalvavio.nirvana.server.store.durable.indexed.shared;

import com.zalvavio.nirvana.nAdmin.nCommitManager;
import com.zalvavio.nirvana.server.handler.channelIterator.SharedDurableHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.indexed.nIndexedDurableImpl;

import java.io.IOException;

public class nSharedDurableImpl extends nIndexedDurableImpl {
    public nSharedDurableImpl(String name, long eid, long id, nCommitManager commitStore, boolean update, long delay, boolean hasSubref, long numSilos, cChannelList chn) {
        super(name, eid, commitStore, id, update, delay, hasSubref, numSilos, chn);
        myIteratorHandler =  new SharedDurableHandler(this);
        myDelivery = new nSharedBlockedEventDelivery(this);
    }

    public nSharedDurableImpl() {
    	this.myIteratorHandler = null;
    }

    @Override
    public String getTypeString() { return "Shared Durable";}

    public boolean isShared() {
        return true;
    }

    public boolean equals(Object arg0) {
        if (!(arg0 instanceof nSharedDurableImpl)) {
            return false;
        }
        return super.equals(arg0);        
    }
    
    /**
     * Empty body: a call with any key does nothing and throws nothing.
     */
    @Override
    public void setImplicitAcknowledge(long key) throws IOException{
    }
}
