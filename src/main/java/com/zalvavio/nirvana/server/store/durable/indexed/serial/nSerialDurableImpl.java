/*
 * Serial form of the indexed durable. The full constructor wires in SerialDurableHandler as
 * iterator handler and nSerialBlockedEventDelivery as delivery rule. The no-argument constructor
 * leaves the handler null and sets no delivery. equals adds a type check before the base
 * comparison.
 */
package com.zalvavio.nirvana.server.store.durable.indexed.serial;

import com.zalvavio.nirvana.nAdmin.nCommitManager;
import com.zalvavio.nirvana.server.handler.channelIterator.SerialDurableHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.indexed.nIndexedDurableImpl;

public class nSerialDurableImpl extends nIndexedDurableImpl {
    public nSerialDurableImpl(String name, long eid, long id, nCommitManager commitStore, boolean update, long delay, boolean hasSubref, long numSilos, cChannelList chn) {
        // The superclass takes commitStore before id, so the order here differs from this
        // constructor's parameters.
        super(name, eid,
              commitStore, id, update, delay,
              hasSubref, numSilos, chn);
        myIteratorHandler = new SerialDurableHandler(this);
        myDelivery = new nSerialBlockedEventDelivery(this);
    }

    public nSerialDurableImpl() {
    	this.myIteratorHandler = null;
    }

	@Override
	public String getTypeString() { return "Serial Durable";}

    public boolean equals(Object arg0) {
        if (!(arg0 instanceof nSerialDurableImpl)) {
            return false;
        }
        return super.equals(arg0);
    }
    public boolean isSerial() {
        return true;
    }
}
