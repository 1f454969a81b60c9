/*
 * Holds one channel or queue: its attributes, event store, status, connections, hidden and enabled
 * flags, dead-event handler name and default event priority, plus the access-right bits and their
 * names for the secure-object base. Event reads, purges and id allocation are passed to the
 * fEventManager in myEventStore. There are two serialized forms. readExternal/writeExternal carry
 * the attributes, an optional status, the hidden flag, the connections and the dead-event handler,
 * while streamStatic carries only the attributes, hidden flag and handler; each reader must
 * consume fields in its writer's order. Equality and ordering are decided by the attributes, and
 * static counters total the events published and consumed across all instances.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.concurrent.Sequence;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fFilterConnection;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.security.fDefaultSecureObject;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class nChannelList extends fDefaultSecureObject implements fExternalable, SortedObject, fChangeNotifiable {
    public static final String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.143 $";

    /**
     * Right bits start at bit 4, after the four rights inherited from fDefaultSecureObject, so
     * each bit's position is its index in ACL_NAMES: 0x10 is bit 4, "Owner", and 0x800 is bit 11,
     * "Named Sub".
     */
    public static final long CHANNEL_ADMIN = 0x00000010;
    public static final long CHANNEL_PUB = 0x00000020;
    public static final long CHANNEL_SUB = 0x00000040;
    public static final long CHANNEL_PURGE = 0x00000080;
    public static final long CHANNEL_JOIN = 0x00000100;
    public static final long CHANNEL_LAST_EID = 0x00000200;
    public static final long CHANNEL_POP = 0x00000400;
    public static final long CHANNEL_NAMED = 0x00000800;
    /**
     * This field is not final, so it can be reassigned at run time. By default it combines named
     * subscribe, last-eid and subscribe, giving 0xA40.
     */
    public static long CHANNEL_PUBLIC = CHANNEL_NAMED | CHANNEL_LAST_EID | CHANNEL_SUB;
    /**
     * Sets the low twelve bits, 0 through 11, one for each entry of ACL_NAMES.
     */
    public static final long CHANNEL_ALL = 4095L;

    /**
     * The highest right bit defined here.
     */
    public static final long MAX_LEVEL = CHANNEL_NAMED;

    /**
     * Names of access control rights
     */
    protected static final String[] ACL_NAMES = { fDefaultSecureObject.ACL_NAMES[0], fDefaultSecureObject.ACL_NAMES[1],
            fDefaultSecureObject.ACL_NAMES[2], fDefaultSecureObject.ACL_NAMES[3], "Owner", "Publish/Push",
            "Subscribe/Peek", "Purge", "Join", "LastEid", "Pop", "Named Sub" };
    /**
     * Descriptions of access control rights
     */
    protected static final String[] ACL_DESCRIPTIONS = { fDefaultSecureObject.ACL_DESCRIPTIONS[0],
            fDefaultSecureObject.ACL_DESCRIPTIONS[1], fDefaultSecureObject.ACL_DESCRIPTIONS[2],
            fDefaultSecureObject.ACL_DESCRIPTIONS[3],
            "Reserved for future use", "Allowed to publish/Push events to the channel/queue",
            "Allowed to subscribe/Peek from a channel/queue", "Allowed to purge events from the channel/queue",
            "Reserved for future use", "Allowed to request the Last event Id", "Allowed to POP from a queue", "Allow named subscriptions" };

    protected static final String datExt = ".mem";
    protected static final String mgrExt = ".nsb";

    /**
     * The interest and storage flags default to true, and this class only reads them.
     */
    protected boolean hasInterest = true;
    protected boolean hasLocalInterest = true;
    protected boolean needToStore = true;
    private boolean isEnabled;
    
    private String myDeadEventHandler;

    protected boolean isHidden;
    protected nChannelAttributes myAttributes;
    protected fEventManager myEventStore;

    /**
     * @return the event store of the channel
     */
    public fEventManager getStore()
    {
        return myEventStore;
    }
    protected nChannelStatus myStatus;
    protected nConnectionCollection channelConnections;
    protected CopyOnWriteArrayList recoveryConnections;
    protected final Object recoveryConnectionsLock = new Object();
    protected transient boolean restarted;

    private int myPriority;
    /**
     * Shared by every nChannelList, so these totals are not per channel.
     */
    private static Sequence scTotalEventsPublished = new Sequence();
    private static Sequence scTotalEventsConsumed = new Sequence();
    protected boolean isNamedSubscriber;

    public nChannelList() {
        isEnabled = true;
    }

    public nChannelList(nChannelAttributes managers) {
        this();
        myAttributes = managers;
        if (myAttributes != null) {
            // The default event priority is the metadata's "Priority" integer when present,
            // otherwise 4. The same rule is applied again whenever the attributes are read.
            myPriority = (myAttributes.getMetaData().containsKey("Priority") ? (myAttributes.getMetaData().getInt(
                    "Priority") ) : 4);
        }
    }

    public static void incrementTotalEventsPublished(int count) {
        scTotalEventsPublished.getAndAdd(count);
    }

    public static void incrementTotalEventsConsumed(int count) {
        scTotalEventsConsumed.getAndAdd(count);
    }

    public static long getTotalEventsPublished() {
        return scTotalEventsPublished.get();
    }

    public static long getTotalEventsConsumed() {
        return scTotalEventsConsumed.get();
    }

    /**
     * With true, the overridable getStatus() is called, and it returns null in this class. With
     * false, the cached myStatus is returned as is.
     */
    public final nChannelStatus getStatus(boolean loadconnectionstatus) {
        if (loadconnectionstatus) {
            return getStatus();
        }
        return myStatus;
    }

    protected nChannelStatus getStatus() {
        return null;
    }

    public boolean isEnabled() {
        return isEnabled;
    }
    
    public final String getDeadEventHandler()
    {
        return myDeadEventHandler;
    }
    
    public void setDeadEventHandler(String handler)
    {
        myDeadEventHandler = handler;
    }
 
    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }

    public boolean hasInterest() {
        return hasInterest;
    }

    public boolean needToStore() {
        return needToStore;
    }

    /**
     * loadJoinInfo, loadRemoteJoinInfo and setupNamedObjects return null in this class.
     */
    public Vector loadJoinInfo() {
        return null;
    }

    public Vector loadRemoteJoinInfo() {
        return null;
    }

    public final void setHidden(boolean hideChannel) {
        this.isHidden = hideChannel;
    }

    public final boolean isHidden() {
        return isHidden;
    }

    /**
     * getNumberOfEvents, getEvents(long, Object[]) and getLastEID answer 0 or -1 when no store is
     * set. The other store accessors require myEventStore to be set.
     */
    public final long getNumberOfEvents() {
        if (myEventStore != null) {
            return myEventStore.getNoEvents();
        }
        return 0;
    }

    public final int getPercentageFree() {
        return (int) myEventStore.getPercentFree();
    }

    public final long getFirstEID() {
        return myEventStore.getFirstStoredKey();
    }

    public final long getCRC()
    {
    	return myEventStore.getStoreCRC();
    }
    public boolean isRestarted() {
        return restarted;
    }

    public final nEvent getEvent(long eid) {
        return (nEvent) myEventStore.getEvent(eid);
    }

    public final int getEvents(long eid, Object[] events) {
        if (myEventStore == null)
            return 0;
        return myEventStore.getEvents(eid, events);
    }

    /**
     * A single id (from == to) uses the one-id purge, or the ranged filtered purge over [from,
     * from] when a filter is given. A null filter selects the unfiltered overloads. The status is
     * marked changed even when nothing was purged.
     */
    public final int purgeEvents(long from, long to, fFilter filter) {
        int purged = 0;
        if (from == to) {
            if (filter == null) {
                purged = myEventStore.purgeEvents(from);
            } else {

                purged = myEventStore.purgeEvents(from, from, filter);
            }
        } else {
            if (filter == null) {
                purged = myEventStore.purgeEvents(from, to);
            } else {
                purged = myEventStore.purgeEvents(from, to, filter);
            }
        }
        if (myStatus != null) {
            myStatus.setChanged(true);
        }
        return purged;
    }

    /**
     * A null filter is rejected with IllegalArgumentException.
     */
    public final fBaseEvent[] getEvents(fFilter filter) {
        if (filter == null) {
            throw new IllegalArgumentException();
        }

        return myEventStore.getEvents(filter);
    }

    public final long getLastEID() {
        if (myEventStore == null) {
            return -1;
        }
        return myEventStore.getLastKey();
    }

    public final fEventManager getEventManager() {
        return myEventStore;
    }

    public void storeEvent(nEvent e) {
        myEventStore.putEvent(e);
    }

    /**
     * Synchronized on this channel, so callers going through this object get new ids from the
     * store one at a time.
     */
    public final synchronized long getNewEventId() {
        return myEventStore.getNextKey();
    }

    /**
     * return the name of the channel
     * 
     * @return the name of the channel
     */
    public final String getName() {
        return myAttributes.getName();
    }

    /**
     * returns the attributes of the nChannelList
     * 
     * @return the attributes of the nChannelList
     * @see com.zalvavio.nirvana.base.nChannelAttributes
     */
    public final nChannelAttributes getAttributes() {
        return myAttributes;
    }

    /**
     * The compact form holds the base security state, attributes, hidden flag and dead-event
     * handler, but no status or connections. Attributes are always rebuilt as a plain
     * nChannelAttributes, and an empty handler string becomes null.
     */
    public final void streamStatic(fEventInputStream event) throws IOException, ClassNotFoundException {
        super.readExternal(event);
        myAttributes = new nChannelAttributes();
        myAttributes.readExternal(event);
        isHidden = event.readBoolean();
        myDeadEventHandler = event.readString();
        if (myDeadEventHandler.length() == 0)
            myDeadEventHandler = null;
        myPriority = (myAttributes.getMetaData().containsKey("Priority") ? (myAttributes.getMetaData().getInt(
                "Priority") ) : 4);
    }

    public final void streamStatic(fEventOutputStream event) throws IOException {
        super.writeExternal(event);
        myAttributes.writeExternal(event);
        event.writeBoolean(isHidden);
        event.writeString(myDeadEventHandler);
    }

    @Override
    public final void readExternal(fEventInputStream event) throws IOException, ClassNotFoundException {
        // Reads the base state and attributes, then a boolean that says whether a status record
        // follows. The status is built from the attributes just read, so the attributes must come
        // first.
        super.readExternal(event);
        myAttributes = new nChannelAttributes();
        myAttributes.readExternal(event);

        boolean mb = event.readBoolean();
        if (mb) {
            myStatus = new nChannelStatus(myAttributes);
            myStatus.readExternal(event);
        }

        isHidden = event.readBoolean();
        // Each connection is preceded by a boolean that picks its class: true for fConnection,
        // false for fFilterConnection. channelConnections is not created here, so it must already
        // exist when the count is above zero.
        int noConn = event.readInt();
        fBaseConnection c;
        for (int i = 0; i < noConn; i++) {
            if (event.readBoolean())
                c = new fConnection();
            else
                c = new fFilterConnection();

            c.readExternal(event);
            channelConnections.put(c);
        }
        myDeadEventHandler = event.readString();
        if (myDeadEventHandler.length() == 0)
            myDeadEventHandler = null;
        myPriority = (myAttributes.getMetaData().containsKey("Priority") ? (myAttributes.getMetaData().getInt(
                "Priority") ) : 4);
    }

    /**
     * Writes the nChannelList out to the given stream
     * 
     * @param event
     *            the fEventOutputStream used to write out the nChannelList
     */
    @Override
    public final void writeExternal(fEventOutputStream event) throws IOException {
        // Only the base security state is written under this object's monitor; the rest is written
        // without it.
        synchronized (this) {
            super.writeExternal(event);
        }
        myAttributes.writeExternal(event);

        if (myStatus != null) {
            event.writeBoolean(true);
            // The value returned is discarded, and myStatus is what gets written.
            getStatus(true);
            myStatus.writeExternal(event);
        } else {
            event.writeBoolean(false);
        }

        event.writeBoolean(isHidden);

        ArrayList reCon;
        // Recovery connections are copied under their lock, so the count and the loop below use
        // one fixed list.
        synchronized (recoveryConnectionsLock) {
            reCon = new ArrayList(recoveryConnections);
        }

        // The count covers both lists, and readExternal reads them back as one list into
        // channelConnections.
        event.writeInt(channelConnections.size() + (reCon.size()));
        fBaseConnection[] bc = channelConnections.getArray();
        if (bc != null && bc.length > 0) {
            for (fBaseConnection cc : bc) {
                event.writeBoolean((cc instanceof fConnection));
                cc.writeExternal(event);
            }
        }

        // Entries of recoveryConnections that are not fBaseConnection are not written.
        for (int j = 0; j < reCon.size(); j++) {
            Object o = reCon.get(j);
            if (o instanceof fBaseConnection) {
                fBaseConnection cc = (fBaseConnection) o;
                event.writeBoolean((cc instanceof fConnection));
                cc.writeExternal(event);
            }
        }
        event.writeString(myDeadEventHandler);
    }

    /**
     * checks for equality by comparing the nChannelAttributes
     * 
     * @param o
     *            the object to compare with this channel
     * @return true of the objects can be considered the same
     * @see com.zalvavio.nirvana.base.nChannelAttributes
     */
    @Override
    @Deprecated
    public final boolean equals(Object o) {
        // Delegates to isMatch, which compares attributes. hashCode also derives from the
        // attributes and is 0 when there are none.
        return isMatch(o);
    }

    @Override
    public int hashCode()
    {
        return (myAttributes == null) ? 0 : myAttributes.hashCode();
    }

    /**
     * checks for equality by comparing the nChannelAttributes
     * 
     * @param o
     *            the object to compare with this channel
     * @return true of the objects can be considered the same
     * @see com.zalvavio.nirvana.base.nChannelAttributes
     */
    public final boolean isMatch(Object o) {
        // Another nChannelList is compared by its attributes, and any other object is handed to
        // the attributes' own isMatch.
        if (o instanceof nChannelList)
            return myAttributes.isMatch(((nChannelList) o).myAttributes);
        return myAttributes.isMatch(o);
    }

    /**
     * implements SortedObject ordering by comparing the nChannelAttributes
     * 
     * @see SortedObject
     */
    public final boolean lessThan(Object o) {
        // Uses the same delegation rule as isMatch.
        if (o instanceof nChannelList)
            return myAttributes.lessThan(((nChannelList) o).myAttributes);
        return myAttributes.lessThan(o);
    }

    /**
     * compares the attributes with a long
     * 
     * @param l
     *            long to compare against
     * @see com.zalvavio.nirvana.base.nChannelList#equals(Object)
     * @return true of the objects can be considered the same
     */
    public final boolean equals(long l) {
        return myAttributes.equals(l);
    }

    /**
     * compares the attributes with a long
     * 
     * @param l
     *            the long to compare against
     * @see com.zalvavio.nirvana.base.nChannelList#lessThan(Object)
     * @return true if this is less than the long
     */
    public final boolean lessThan(long l) {
        return myAttributes.lessThan(l);
    }

    @Override
    public final String[] getACLNames() {
        return ACL_NAMES;
    }

    @Override
    public final String[] getACLDescriptions() {
        return ACL_DESCRIPTIONS;
    }

    public final boolean isChannel() {
        // Any mode other than queue mode counts as a channel.
        return myAttributes.getChannelMode() != nConstants.CHAN_MODE_QUEUE;
    }

    public SortedVector setupNamedObjects() {
        return null;
    }

    public final int getPriority() {
        return myPriority;
    }

    public final void checkAndSetDefaultEventPriority(nPublished event) {
        // The header check comes first, so getPriority is only called when a header exists. A
        // missing header, or a priority outside 0 to 9 such as -1 or 12, is replaced by the
        // channel priority.
        if (event.getHeader() == null || event.getPriority() < 0 || event.getPriority() > 9) {
            event.setPriority(getPriority());
        }
    }
    
    /**
     * Applies the same rule to each event in the vector.
     */
    public final void checkAndSetDefaultEventPriority(Vector<nPublished> events) {
        for(nPublished event : events) {
            checkAndSetDefaultEventPriority(event);
        }
    }

    public final boolean isNamedSubscriber() {
        return isNamedSubscriber;
    }

    public final void setNamedSubscriber(boolean isNamedSubscriber) {
        this.isNamedSubscriber = isNamedSubscriber;
    }

    public void hasChanged()
    {
        // Requires myStatus to be set; it only flags the status as changed.
        myStatus.setChanged(true);
    }

}
