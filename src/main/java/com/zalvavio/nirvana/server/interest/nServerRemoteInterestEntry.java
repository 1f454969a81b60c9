/*
 * Server-side interest entry that makes the hasInterest flag readable and writable within this
 * package, and builds entries either from an event stream or from a plain nRemoteInterestEntry.
 */
package com.zalvavio.nirvana.server.interest;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.nirvana.nAdmin.nRemoteInterestEntry;

import java.io.IOException;

public class nServerRemoteInterestEntry extends nRemoteInterestEntry {
    protected nServerRemoteInterestEntry() {
    }

    public nServerRemoteInterestEntry(String channelName, boolean canSend, boolean recv) {
        super(channelName, canSend, recv);
    }

    public nServerRemoteInterestEntry(String channelName, boolean canSend, boolean recv, boolean dynamic) {
        super(channelName, canSend, recv, dynamic);
    }

    /**
     * Protected access limits interest changes to this package and to subclasses.
     */
    protected void setHasInterest(boolean value) {
        this.hasInterest = value;
    }

    protected boolean hasInterest() {
        return this.hasInterest;
    }

    /**
     * Starts from the empty protected constructor and fills every field through readExternal.
     */
    public static nServerRemoteInterestEntry readEntry(fEventInputStream in) throws IOException, ClassNotFoundException {
        nServerRemoteInterestEntry entry = new nServerRemoteInterestEntry();
        entry.readExternal(in);
        return entry;
    }

    /**
     * Returns the argument itself when it is already a server entry; otherwise builds a new one
     * through the superclass constructor that takes an entry.
     */
    public static nServerRemoteInterestEntry convert(nRemoteInterestEntry entry) {
        if (entry instanceof nServerRemoteInterestEntry) {
            return (nServerRemoteInterestEntry)entry;
        }
        return new nServerRemoteInterestEntry(entry);
    }

    private nServerRemoteInterestEntry(nRemoteInterestEntry entry) {
        super(entry);
    }
}
