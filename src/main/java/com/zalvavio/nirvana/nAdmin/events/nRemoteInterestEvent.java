/*
 * Carries a command code and a list of nRemoteInterestEntry items as a synchronous
 * MANAGE_REMOTE_INTEREST event. Every constructor chains through this(command) to the no-arg one,
 * which sets the event type, and then adds zero, one or many entries. The wire form is the super
 * fields, the command as an int, an entry count, and then each entry. Entries are read back
 * through nRemoteInterestEntry.readEntry.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.nAdmin.nRemoteInterestEntry;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class nRemoteInterestEvent extends nSynchronous implements Iterable<nRemoteInterestEntry> {

    /**
     * Command codes are stored in myCommand and written as a plain int. Nothing in this class acts
     * on them.
     */
    public static final int ADD     = 0;
    public static final int DELETE  = 1;
    public static final int GET     = 2;
    public static final int REPLACE = 3;

    @Override
    public nEvent createInstance() {
        return new nRemoteInterestEvent();
    }

    /**
     * Initialised at declaration so that every constructor and readExternal append to an existing
     * list. readExternal adds to it rather than replacing it, so entries already present stay in
     * front of the ones read.
     */
    private Collection<nRemoteInterestEntry> remoteInterestEntries = new LinkedList<>();
    /**
     * Stays 0, the same value as ADD, until a command constructor or readExternal sets it.
     */
    private int                              myCommand;

    public nRemoteInterestEvent() {
        super(nEventFactory.MANAGE_REMOTE_INTEREST);
    }

    public nRemoteInterestEvent(final int command) {
        this();
        myCommand = command;
    }

    public nRemoteInterestEvent(final int command, final nRemoteInterestEntry entry) {
        this(command);
        remoteInterestEntries.add(entry);
    }

    public nRemoteInterestEvent(final int command, final Collection<nRemoteInterestEntry> entries) {
        this(command);
        // The entries are copied into this event's own list, so later changes to the caller's
        // collection are not seen here.
        remoteInterestEntries.addAll(entries);
    }

    public nRemoteInterestEvent(final int command, final String interest, final boolean fullContextInterest, final boolean noLocalInterest) {
        this(command);
        remoteInterestEntries.add(new nRemoteInterestEntry(interest, fullContextInterest, noLocalInterest));
    }

    public int getCommand() {
        return this.myCommand;
    }

    @Override
    public Iterator<nRemoteInterestEntry> iterator() {
        return remoteInterestEntries.iterator();
    }

    /**
     * Returns the number of entries, not anything about an iterator.
     */
    public int iteratorSize() {
        return remoteInterestEntries.size();
    }

    public void clearEntries() {
        remoteInterestEntries.clear();
    }

    public void addEntries(final Collection<nRemoteInterestEntry> entries) {
        remoteInterestEntries.addAll(entries);
    }

    public Collection<nRemoteInterestEntry> getEntries() {
        // Returns the live list, so changes made through it show up in iterator() and in what
        // writeExternal sends.
        return remoteInterestEntries;
    }

    @Override
    public void readExternal(final fEventInputStream eventIn) throws IOException, ClassNotFoundException {
        super.readExternal(eventIn);
        myCommand = eventIn.readInt();
        // Count prefix written by writeExternal. A count of 0 adds nothing.
        int entries = eventIn.readInt();
        for (int i = 0; i < entries; i++) {
            final nRemoteInterestEntry entry = nRemoteInterestEntry.readEntry(eventIn);
            remoteInterestEntries.add(entry);
        }
    }

    @Override
    public void writeExternal(final fEventOutputStream eventOut) throws IOException {
        super.writeExternal(eventOut);
        eventOut.writeInt(myCommand);
        eventOut.writeInt(remoteInterestEntries.size());
        for (final nRemoteInterestEntry entry : remoteInterestEntries) {
            entry.writeExternal(eventOut);
        }
    }

}
