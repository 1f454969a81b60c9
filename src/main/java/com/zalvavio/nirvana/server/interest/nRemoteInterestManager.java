/*
 * Keeps the interest state of channels in step between this realm and its peer realms over
 * dedicated interest connections. Incoming events enter through process, which sends add and
 * remove commands to the remote delegate only when the sending realm is in the same server zone,
 * and sends full-state commands to both delegates. Local changes go the other way: channel
 * additions, interest changes and store removals pass through addLocalEntries or
 * removeLocalEntries, which update the local delegate and then write the changed entries to every
 * same-zone connection. Joins are indexed in the join store under a destination-realm-plus-channel
 * key, so that remote interest can later be applied to them. One instance is held statically, and
 * getInstance returns null until createInstance has run.
 */
package com.zalvavio.nirvana.server.interest;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nAddJoin;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.nRealm;
import com.zalvavio.nirvana.nAdmin.events.nRemoteInterestEvent;
import com.zalvavio.nirvana.nAdmin.nRemoteInterestEntry;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.interest.zones.nServerZone;
import com.zalvavio.nirvana.server.interest.zones.nServerZoneStore;
import com.zalvavio.nirvana.server.interest.zones.nServerZoneStoreListener;
import com.zalvavio.nirvana.server.io.nConnection;
import com.zalvavio.nirvana.server.io.nConnectionCallback;
import com.zalvavio.nirvana.server.io.nConnectionManager;
import com.zalvavio.nirvana.server.io.nGenericMonitorEngine;
import com.zalvavio.nirvana.server.io.nRegisteredChannels;
import com.zalvavio.nirvana.server.join.nJoinHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Vector;

/**
 * The superclass is given the Interest registered channel and supplies the connection set read
 * through getConnections and getConnection and changed through addConnection and delConnection.
 */
public class nRemoteInterestManager extends nGenericMonitorEngine implements nConnectionCallback, nServerZoneStoreListener {
    /**
     * Set by createInstance; hasStarted tests it for null.
     */
    private static nRemoteInterestManager myInstance;
    private final nRemoteInterestJoinDispatcher dispatcher;
    private final nInterestJoinStore joinStore;
    private final nInterestStore interestStore;
    private final nLocalInterestDelegate localInterestDelegate;
    private final nRemoteInterestDelegate remoteInterestDelegate;
    private final nServerZoneStore zoneStore;
    /**
     * Send and receive flags given to channels registered through channelAdded; changing them
     * affects only channels added afterwards.
     */
    private static boolean defaultCanSend = true;
    private static boolean defaultCanRecv = true;

    /**
     * Both delegates share the same interest store and join dispatcher, but only the remote
     * delegate also gets the join store.
     */
    private nRemoteInterestManager(nInterestStore interestStore, nInterestJoinStore joinStore, nServerZoneStore zoneStore) {
        super(nRegisteredChannels.Interest, "Remote Interest Manager", true);
        if (fLogger.canLog(fLogger.sInformative)) {
            fLogger.log.report(fLogger.sInformative, "nRemoteInterestManager: initialised remote interest manager");
        }
        this.joinStore = joinStore;
        this.interestStore = interestStore;
        this.zoneStore = zoneStore;
        this.dispatcher = new nRemoteInterestJoinDispatcher();
        this.remoteInterestDelegate = new nRemoteInterestDelegate(this.interestStore, this.dispatcher, this.joinStore);
        this.localInterestDelegate = new nLocalInterestDelegate(this.interestStore, this.dispatcher);
    }

    /**
     * Each call builds a new manager and replaces the static one, so getInstance and hasStarted
     * reflect the latest call.
     */
    public static nRemoteInterestManager createInstance(nInterestStore interestStore, nInterestJoinStore joinStore, nServerZoneStore zoneStore) {
        myInstance = new nRemoteInterestManager(interestStore, joinStore, zoneStore);
        return myInstance;
    }

    public static nRemoteInterestManager getInstance() {
        return myInstance;
    }

    public static boolean hasStarted() {
        return myInstance != null;
    }

    public static boolean getDefaultCanSend() {
        return defaultCanSend;
    }

    public static boolean getDefaultCanRecv() {
        return defaultCanRecv;
    }

    public static void setDefaultCanSend(boolean canSend) {
        defaultCanSend = canSend;
    }

    public static void setDefaultCanRecv(boolean canRecv) {
        defaultCanRecv = canRecv;
    }

    @Override
    public void accept(String remoteRealm, String localRealm, nConnection connection) {
        if (fLogger.canLog(fLogger.sSuccess)) {
            fLogger.log.report(fLogger.sSuccess, String.format("nRemoteInterestManager: accepted a connection from the remote realm %s", remoteRealm));
        }
        super.accept(remoteRealm, localRealm, connection);
        if (this.zoneStore.getLocalZone() != null && this.zoneStore.getLocalZone().equals(this.zoneStore.getRemoteServerZone(remoteRealm))) {
            this.writeCurrentState(connection);
        }
    }

    @Override
    public void process(nConnection connection, nEvent e) {
        // Only events with id 111 are cast and handled; any other event is logged as a warning and
        // dropped.
        if (e.getId() != 111) {
            if (fLogger.canLog(fLogger.sWarning)) {
                fLogger.log.report(fLogger.sWarning, String.format("nRemoteInterestManager: received an unexpected event of type %s from connection %s", e.getClass().toString(), connection.getRemoteRealm().getName()));
            }
            return;
        }
        nRemoteInterestEvent rie = (nRemoteInterestEvent)e;
        String remoteRealmName = connection.getRemoteRealm().getName();
        // command codes: 0 = add, 1 = remove, 2 = replace full state
        switch (rie.getCommand()) {
            case 0: {
                this.addRemoteEntries(rie, remoteRealmName);
                return;
            }
            case 1: {
                this.removeRemoteEntries(rie, remoteRealmName);
                return;
            }
            case 2: {
                // For a full-state replace, dead local joins are removed before the remote entries
                // are replaced, and both steps use the same event. Unlike add and remove, this
                // path does no zone check at this level.
                this.removeDeadLocalJoins(rie, remoteRealmName);
                this.replaceRemoteEntries(rie, remoteRealmName);
                return;
            }
        }
        // Reached only for an unknown command code, which the message logs.
        if (fLogger.canLog(fLogger.sWarning)) {
            fLogger.log.report(fLogger.sWarning, "nRemoteInterestManager: Received an unexpected event of type " + rie.getCommand() + " cannot process");
        }
    }

    public void removeDeadLocalJoins(nRemoteInterestEvent rie, String remoteRealmName) {
        this.localInterestDelegate.removeDeadLocalJoins(rie, remoteRealmName);
    }

    public void replaceRemoteEntries(nRemoteInterestEvent rie, String remoteRealmName) {
        this.remoteInterestDelegate.replaceRemoteEntries(rie, remoteRealmName);
    }

    public Collection<nRemoteInterestEntry> replaceLocalEntries(nRemoteInterestEvent rie) {
        return this.localInterestDelegate.replaceLocalEntries(rie);
    }

    public void addRemoteEntries(nRemoteInterestEvent rie, String remoteRealmName) {
        // A realm with no recorded zone, or one in a different zone from this realm, has its add
        // update logged and ignored.
        nServerZone serverZone = this.zoneStore.getRemoteServerZone(remoteRealmName);
        if (serverZone != null && serverZone.equals(this.zoneStore.getLocalZone())) {
            this.remoteInterestDelegate.addRemoteEntries(rie, remoteRealmName);
            return;
        }
        if (fLogger.canLog(fLogger.sSuccess)) {
            fLogger.log.report(fLogger.sSuccess, String.format("nRemoteInterestManager: skipping store of remote add update to connection %s, not a member of the same zone", remoteRealmName));
        }
    }

    public void removeRemoteEntries(nRemoteInterestEvent rie, String remoteRealmName) {
        nServerZone serverZone = this.zoneStore.getRemoteServerZone(remoteRealmName);
        nServerZone localZone = this.zoneStore.getLocalZone();
        if (serverZone != null && serverZone.equals(localZone)) {
            this.remoteInterestDelegate.removeRemoteEntries(rie, remoteRealmName);
            return;
        }
        if (fLogger.canLog(fLogger.sSuccess)) {
            fLogger.log.report(fLogger.sSuccess, String.format("nRemoteInterestManager: skipping remove of remote remove update to connection %s, not a member of the same zone", remoteRealmName));
        }
    }

    /**
     * Only the entries that the local delegate reports as changed are broadcast and returned. An
     * empty result still makes an empty add event go to each same-zone peer.
     */
    public Collection<nRemoteInterestEntry> addLocalEntries(nRemoteInterestEvent rie, boolean local) throws nChannelDoesNotExistException {
        Collection<nRemoteInterestEntry> changedEntries = this.localInterestDelegate.addLocalEntries(rie, local);
        this.broadcastAddedInterestChanges(changedEntries);
        return changedEntries;
    }

    public Collection<nRemoteInterestEntry> removeLocalEntries(nRemoteInterestEvent rie) throws nChannelDoesNotExistException {
        // Treats the removal as not local by passing false.
        return this.removeLocalEntries(rie, false);
    }

    public Collection<nRemoteInterestEntry> removeLocalEntries(nRemoteInterestEvent rie, boolean local) throws nChannelDoesNotExistException {
        Collection<nRemoteInterestEntry> changedEntries = this.localInterestDelegate.removeLocalEntries(rie, local);
        this.broadcastRemovedInterestChanges(changedEntries);
        return changedEntries;
    }

    public Collection<nRemoteInterestEntry> getLocalEntries() {
        // The returned list is new, so adding to it or removing from it leaves the store
        // untouched; the entry objects themselves are shared with the store.
        LinkedList<nRemoteInterestEntry> copy = new LinkedList<nRemoteInterestEntry>();
        copy.addAll(this.interestStore.getLocalEntries().getEntries());
        return copy;
    }

    private void broadcastAddedInterestChanges(Collection<nRemoteInterestEntry> entries) {
        if (fLogger.canLog(fLogger.sInformative)) {
            fLogger.log.report(fLogger.sInformative, String.format("nRemoteInterestManager: writing add update of size %d to %d realms", entries.size(), this.getConnections().size()));
        }
        // Each connection has its own try block, so a failed write is logged and the remaining
        // connections are still updated.
        for (nConnection conn : this.getConnections()) {
            String realmName = conn.getRemoteRealm().getName();
            try {
                nServerZone serverZone = this.zoneStore.getRemoteServerZone(realmName);
                if (serverZone != null && serverZone.equals(this.zoneStore.getLocalZone())) {
                    if (fLogger.canLog(fLogger.sSuccess)) {
                        fLogger.log.report(fLogger.sSuccess, String.format("nRemoteInterestManager: writing local add update to connection %s", realmName));
                    }
                    // Entries are rebuilt by verifyInterest before each write, so the interest
                    // flag sent is the channel's current local interest rather than the flag
                    // carried in the changed entry.
                    Collection<nRemoteInterestEntry> custom = this.verifyInterest(entries, conn);
                    conn.write(new nRemoteInterestEvent(0, custom));
                    continue;
                }
                if (fLogger.canLog(fLogger.sSuccess)) {
                    fLogger.log.report(fLogger.sSuccess, String.format("nRemoteInterestManager: skipping writing local add update to connection %s, not a member of the same zone", realmName));
                }
                continue;
            }
            catch (Exception e) {
                if (!fLogger.canLog(fLogger.sFatal)) continue;
                fLogger.log.report(fLogger.sFatal, String.format("nRemoteInterestManager: failed to write add update to connection %s", realmName));
                fLogger.log.report(fLogger.sFatal, e);
            }
        }
    }

    /**
     * Builds the list to send by looking up each entry's channel. An entry whose channel cannot be
     * found is left out, so three entries with one missing channel produce two. Every kept entry
     * gets hasInterest set from channel.hasLocalInterest(); the scan of the channel's joins only
     * writes log lines and does not change that value.
     */
    private Collection<nRemoteInterestEntry> verifyInterest(Collection<nRemoteInterestEntry> entries, nConnection connection) {
        LinkedList<nRemoteInterestEntry> custom = new LinkedList<nRemoteInterestEntry>();
        for (nRemoteInterestEntry orig : entries) {
            String channelName = orig.getChannelName();
            cChannelList channel = tlr.getInstance().get_nChannel(channelName);
            if (channel == null) {
                if (!fLogger.canLog(fLogger.sWarning)) continue;
                fLogger.log.report(fLogger.sWarning, String.format("nRemoteInterestManager: unable to locate channel %s to verify interest value, skipping this entry", channelName));
                continue;
            }
            boolean originalHasInterest = channel.hasLocalInterest();
            if (fLogger.canLog(fLogger.sSuccess)) {
                fLogger.log.report(fLogger.sSuccess, String.format("nRemoteInterestManager: local interest value for channel %s is %s", channelName, originalHasInterest));
            }
            Vector<nJoinHandler> channelJoins = channel.getJoins();
            // Iterates while holding the Vector's own lock, so the loop does not run at the same
            // time as other synchronized Vector operations on the joins.
            synchronized (channelJoins) {
                for (nJoinHandler join : channelJoins) {
                    if (!join.wasCreatedByInterestManager()) continue;
                    String joinDestination = join.getDestination().getRealm().getName();
                    if (joinDestination.equals(connection.getRemoteRealm().getName())) {
                        if (!fLogger.canLog(fLogger.sSuccess)) continue;
                        fLogger.log.report(fLogger.sSuccess, "nRemoteInterestManager: ignoring join as destination is same as update connection");
                        continue;
                    }
                    if (!fLogger.canLog(fLogger.sSuccess)) continue;
                    fLogger.log.report(fLogger.sSuccess, String.format("nRemoteInterestManager: found join for destination %s using join value of %s", joinDestination, join.hasInterest()));
                }
            }
            if (fLogger.canLog(fLogger.sSuccess)) {
                fLogger.log.report(fLogger.sSuccess, String.format("nRemoteInterestManager: writing interest value of %s to connection %s", originalHasInterest, connection.getRemoteRealm().getName()));
            }
            // convert returns the same object when the entry is already a server entry, so in that
            // case the interest flag is set on the original entry rather than on a copy.
            nServerRemoteInterestEntry clone = nServerRemoteInterestEntry.convert(orig);
            clone.setHasInterest(originalHasInterest);
            custom.add(clone);
        }
        return custom;
    }

    private void broadcastRemovedInterestChanges(Collection<nRemoteInterestEntry> entries) {
        // One remove event is built and written unchanged to every same-zone connection; removals
        // skip the interest rewriting that adds go through.
        nRemoteInterestEvent remoteEvent = new nRemoteInterestEvent(1, entries);
        if (fLogger.canLog(fLogger.sInformative)) {
            fLogger.log.report(fLogger.sInformative, String.format("nRemoteInterestManager: writing remove update of size %d to %d realms", entries.size(), this.getConnections().size()));
        }
        for (nConnection conn : this.getConnections()) {
            String realmName = conn.getRemoteRealm().getName();
            try {
                nServerZone serverZone = this.zoneStore.getRemoteServerZone(realmName);
                if (serverZone != null && serverZone.equals(this.zoneStore.getLocalZone())) {
                    if (fLogger.canLog(fLogger.sSuccess)) {
                        fLogger.log.report(fLogger.sSuccess, String.format("nRemoteInterestManager: writing local remove update to connection %s", realmName));
                    }
                    conn.write(remoteEvent);
                    continue;
                }
                if (fLogger.canLog(fLogger.sSuccess)) {
                    fLogger.log.report(fLogger.sSuccess, String.format("nRemoteInterestManager: skipping writing local remove update to connection %s, not a member of the same zone", realmName));
                }
                continue;
            }
            catch (Exception e) {
                if (!fLogger.canLog(fLogger.sFatal)) continue;
                fLogger.log.report(fLogger.sFatal, String.format("nRemoteInterestManager: failed to write remove update to connection %s", realmName));
                fLogger.log.report(fLogger.sFatal, e);
            }
        }
    }

    /**
     * Sends a snapshot of all local entries, with interest rewritten by verifyInterest, as a
     * command 2 event, which a peer handles by replacing its view of this realm. Any failure is
     * logged and not rethrown, so callers continue.
     */
    private void writeCurrentState(nConnection connection) {
        try {
            if (fLogger.canLog(fLogger.sSuccess)) {
                fLogger.log.report(fLogger.sSuccess, String.format("nRemoteInterestManager: writing initial local interest map of size %d to connection %s", this.interestStore.getLocalEntries().getEntries().size(), connection.getRemoteRealm().getName()));
            }
            LinkedList<nRemoteInterestEntry> list = new LinkedList<nRemoteInterestEntry>(this.interestStore.getLocalEntries().getEntries());
            Collection<nRemoteInterestEntry> custom = this.verifyInterest(list, connection);
            connection.write(new nRemoteInterestEvent(2, custom));
        }
        catch (Exception e) {
            if (fLogger.canLog(fLogger.sFatal)) {
                fLogger.log.report(fLogger.sFatal, String.format("nRemoteInterestManager: failed to write interest map to connection %s", connection.getRemoteRealm().getName()));
                fLogger.log.report(fLogger.sFatal, e);
            }
        }
    }

    /**
     * Sends every local entry as a remove (command 1) without interest rewriting, so the peer
     * drops all of this realm's entries.
     */
    private void writeClearState(nConnection connection) {
        try {
            if (fLogger.canLog(fLogger.sSuccess)) {
                fLogger.log.report(fLogger.sSuccess, String.format("nRemoteInterestManager: writing clear map of size %d to connection %s", this.interestStore.getLocalEntries().getEntries().size(), connection.getRemoteRealm().getName()));
            }
            LinkedList<nRemoteInterestEntry> list = new LinkedList<nRemoteInterestEntry>(this.interestStore.getLocalEntries().getEntries());
            connection.write(new nRemoteInterestEvent(1, list));
        }
        catch (Exception e) {
            if (fLogger.canLog(fLogger.sFatal)) {
                fLogger.log.report(fLogger.sFatal, String.format("nRemoteInterestManager: failed to write clear map to connection %s", connection.getRemoteRealm().getName()));
                fLogger.log.report(fLogger.sFatal, e);
            }
        }
    }

    /**
     * Picks one side of each realm pair to open the connection. Example: with local "alpha" and
     * remote "beta", "beta".compareTo("alpha") > 0, so alpha connects; on beta,
     * "alpha".compareTo("beta") < 0, so beta waits for accept. Equal names give 0, so neither side
     * initiates.
     */
    public void connected(nSecureRealm realm, fSubject subject, String s) {
        String remoteRealmName = realm.getName();
        nConnection connection = null;
        // only the realm whose name sorts lower initiates, the other side waits for the accept
        boolean initiateConnection = remoteRealmName.compareTo(tlr.getInstance().getLocalRealm()) > 0;
        if (initiateConnection) {
            try {
                if (fLogger.canLog(fLogger.sAudit)) {
                    fLogger.log.report(fLogger.sAudit, String.format("nRemoteInterestManager: initiating connection to realm %s", remoteRealmName));
                }
                // A null connection only logs a warning and no state is sent; an IOException is
                // printed and the method returns normally.
                connection = nConnectionManager.getInstance().connect(remoteRealmName, nRegisteredChannels.Interest);
                if (connection != null) {
                    this.addConnection(connection);
                    if (this.zoneStore.getLocalZone() != null && this.zoneStore.getLocalZone().equals(this.zoneStore.getRemoteServerZone(realm.getName()))) {
                        this.writeCurrentState(connection);
                    }
                } else if (fLogger.canLog(fLogger.sWarning)) {
                    fLogger.log.report(fLogger.sWarning, String.format("nRemoteInterestManager: failed to initialise connection to realm %s, aborting", remoteRealmName));
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        } else if (fLogger.canLog(fLogger.sAudit)) {
            fLogger.log.report(fLogger.sAudit, String.format("nRemoteInterestManager: waiting for remote connection from realm %s", remoteRealmName));
        }
    }

    /**
     * Builds a remove event for the named channel with both flags false and runs it as a local
     * removal, which also broadcasts to peers. If nothing changed, nothing more happens; otherwise
     * the event is refilled with the entries that actually changed and queued for admin listeners.
     */
    public void storeRemoved(String realmName) {
        nRemoteInterestEvent rie = new nRemoteInterestEvent(1, realmName, false, false);
        try {
            Collection<nRemoteInterestEntry> entries = this.removeLocalEntries(rie, true);
            if (entries.size() == 0) {
                return;
            }
            rie.clearEntries();
            rie.addEntries(entries);
            nEventDispatcher.getInstance().addToAdminQueue(rie);
        }
        catch (nChannelDoesNotExistException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops every remote interest entry recorded for the named realm.
     */
    public void realmRemoved(String realmName) {
        this.remoteInterestDelegate.removeRemoteEntries(realmName);
    }

    public void disconnected(nSecureRealm realm) {
        if (fLogger.canLog(fLogger.sAudit)) {
            fLogger.log.report(fLogger.sAudit, String.format("nRemoteInterestManager: connection to realm %s has closed", realm.getName()));
        }
        this.delConnection(realm.getName());
    }

    public void close() {
        // Only the join dispatcher is closed here; connections held by the superclass are not
        // touched.
        this.dispatcher.close();
        if (fLogger.canLog(fLogger.sInformative)) {
            fLogger.log.report(fLogger.sInformative, "nRemoteInterestManager: closing remote interest manager");
        }
    }

    public void joinAdded(nJoinHandler h) {
        this.joinAdded(h, null);
    }

    /**
     * Records a new join so that remote interest can be applied to it. The destination realm comes
     * from the handler unless addJoin carries a full destination, which then takes precedence. A
     * destination with no realm returns early. Joins built by the interest manager are always
     * stored; any join whose destination realm has remote entries is stored as well and gets that
     * realm's interest for its channel. The interest store is marked changed on every path past
     * the realm check, and exceptions are only logged.
     */
    public void joinAdded(nJoinHandler h, nAddJoin addJoin) {
        try {
            nRealm realm = h.getDestination().getRealm();
            if (realm == null) {
                return;
            }
            String destination = realm.getName();
            if (addJoin != null && addJoin.getDestination() != null && addJoin.getDestination().getRealm() != null) {
                destination = addJoin.getDestination().getRealm().getName();
            }
            String source = h.getSource().getName();
            if (h.wasCreatedByInterestManager()) {
                String key = nRemoteInterestManager.getJoinKey(destination, source);
                this.joinStore.put(key, h);
            }
            nRemoteInterestCollection remoteEntry = this.interestStore.getRemoteEntry(destination);
            if (remoteEntry != null) {
                // inEntry is null when the destination realm has no entry for this channel;
                // updateJoinInterest then does nothing.
                nServerRemoteInterestEntry inEntry = remoteEntry.getEntry(source);
                String key = nRemoteInterestManager.getJoinKey(destination, source);
                this.joinStore.put(key, h);
                this.updateJoinInterest(inEntry, destination);
            }
            this.interestStore.setHasChanged(true);
        }
        catch (Exception e) {
            if (fLogger.canLog(fLogger.sFailure)) {
                fLogger.println(e);
            }
        }
    }

    private static String getJoinKey(nJoinHandler h) {
        String source = h.getSource().getName();
        return nRemoteInterestManager.getJoinKey(h.getDestination().getRealm().getName(), source);
    }

    /**
     * The key is the realm name followed directly by the channel name, for example "realm1" and
     * "orders" give "realm1orders".
     */
    private static String getJoinKey(String realmName, String join) {
        return realmName + join;
    }

    /**
     * Applies a remote entry's interest to the join stored for that realm and channel by OR-ing
     * the flags: a false join with a true entry becomes true, and a true join stays true even when
     * the entry is false. The channel is then asked to recheck its interest with
     * testForInterest(false).
     */
    private void updateJoinInterest(nServerRemoteInterestEntry entry, String realmName) {
        if (entry != null) {
            String key = nRemoteInterestManager.getJoinKey(realmName, entry.getChannelName());
            nJoinHandler handler = this.joinStore.get(key);
            handler.setHasInterest(entry.hasInterest() || handler.hasInterest());
            this.joinStore.setHasChanged(true);
            if (fLogger.canLog(fLogger.sSuccess)) {
                fLogger.log.report(fLogger.sSuccess, String.format("nRemoteInterestManager: set hasInterest to %b for join with source channel %s", entry.hasInterest(), entry.getChannelName()));
            }
            cChannelList channel = tlr.getInstance().get_nChannel(entry.getChannelName());
            if (channel != null) {
                channel.testForInterest(false);
            }
        }
    }

    /**
     * The key is built from the handler's own destination realm, not from any addJoin override
     * used when the join was added.
     */
    public void joinRemoved(nJoinHandler h) {
        try {
            if (h.getDestination().getRealm() == null) {
                return;
            }
            String key = nRemoteInterestManager.getJoinKey(h);
            this.joinStore.remove(key);
            this.interestStore.setHasChanged(true);
        }
        catch (Exception e) {
            if (fLogger.canLog(fLogger.sFailure)) {
                fLogger.println(e);
            }
        }
    }

    /**
     * Does nothing if the channel has no local entry or its interest already matches. Otherwise a
     * new entry copies the send, receive and dynamic flags with the new interest and goes through
     * addLocalEntries as command 3, so the change reaches peers by the usual broadcast.
     */
    public void setInterest(cChannelList c, boolean hasInterest) {
        try {
            String channelName = c.getName();
            nServerRemoteInterestEntry entry = this.interestStore.getLocalEntries().getEntry(channelName);
            if (entry == null || entry.hasInterest() == hasInterest) {
                return;
            }
            nServerRemoteInterestEntry nInterestEntry = new nServerRemoteInterestEntry(entry.getChannelName(), entry.canSend(), entry.canReceive(), entry.isDynamic());
            nInterestEntry.setHasInterest(hasInterest);
            this.addLocalEntries(new nRemoteInterestEvent(3, nInterestEntry), true);
        }
        catch (Exception e) {
            if (fLogger.canLog(fLogger.sFailure)) {
                fLogger.println(e);
            }
        }
    }

    /**
     * Sends full state only to connections whose realm is recorded in the zone that was joined.
     */
    public void localJoinZone(nServerZone serverZone) {
        if (fLogger.canLog(fLogger.sInformative)) {
            fLogger.log.report(fLogger.sInformative, "nRemoteInterestManager: received localJoinZone event for " + serverZone.getName());
        }
        for (nConnection conn : this.getConnections()) {
            nServerZone otherZone = this.zoneStore.getRemoteServerZone(conn.getRemoteRealm().getName());
            if (otherZone == null || !otherZone.equals(serverZone)) continue;
            this.writeCurrentState(conn);
        }
    }

    /**
     * Every connection receives a clear message, whatever its zone, and then that realm's remote
     * entries are dropped locally.
     */
    public void localRemoveZone(nServerZone serverZone) {
        if (fLogger.canLog(fLogger.sInformative)) {
            fLogger.log.report(fLogger.sInformative, "nRemoteInterestManager: received localRemoveZone event for " + serverZone.getName());
        }
        for (nConnection conn : this.getConnections()) {
            this.writeClearState(conn);
            this.realmRemoved(conn.getRemoteRealm().getName());
        }
    }

    /**
     * When no connection exists yet, nothing is written here; accept and connected send the state
     * later if the zones match.
     */
    public void remoteJoinZone(nServerZone serverZone) {
        if (fLogger.canLog(fLogger.sInformative)) {
            fLogger.log.report(fLogger.sInformative, "nRemoteInterestManager: received remoteJoinZone event for " + serverZone.getName() + " for realm " + serverZone.getRealmName());
        }
        nConnection connection = this.getConnection(serverZone.getRealmName());
        if (connection != null) {
            if (this.zoneStore.getLocalZone() != null && this.zoneStore.getLocalZone().equals(serverZone)) {
                this.writeCurrentState(connection);
            }
        } else if (fLogger.canLog(fLogger.sLog)) {
            fLogger.log.report(fLogger.sLog, "nRemoteInterestManager: interest connection for " + serverZone.getRealmName() + " has not yet been initialised, delaying writing current state");
        }
    }

    /**
     * Forgets all interest entries held for the realm that left the zone.
     */
    public void remoteRemoveZone(nServerZone serverZone) {
        if (fLogger.canLog(fLogger.sInformative)) {
            fLogger.log.report(fLogger.sInformative, "nRemoteInterestManager: received remoteRemoveZone event for " + serverZone.getName() + " for realm " + serverZone.getRealmName());
        }
        this.realmRemoved(serverZone.getRealmName());
    }

    /**
     * Hidden channels are skipped; others are registered with the current default send and receive
     * flags.
     */
    public void channelAdded(cChannelList c) {
        try {
            if (c.isHidden()) {
                return;
            }
            this.addLocalEntries(new nRemoteInterestEvent(0, c.getName(), defaultCanSend, defaultCanRecv), true);
        }
        catch (nChannelDoesNotExistException e) {
            fLogger.println(fLogger.sWarning, e);
        }
    }

    /**
     * Batch form of channelAdded: visible channels go into one add event. An empty array, or one
     * holding only hidden channels, still calls addLocalEntries with an empty list.
     */
    public void channelAdded(cChannelList[] c) {
        LinkedList<nRemoteInterestEntry> entriesToAdd = new LinkedList<nRemoteInterestEntry>();
        for (cChannelList channel : c) {
            if (channel.isHidden()) continue;
            entriesToAdd.add(new nRemoteInterestEntry(channel.getName(), defaultCanSend, defaultCanRecv));
        }
        nRemoteInterestEvent rie = new nRemoteInterestEvent(0, entriesToAdd);
        try {
            this.addLocalEntries(rie, true);
        }
        catch (nChannelDoesNotExistException e) {
            fLogger.println(fLogger.sWarning, e);
        }
    }
}
