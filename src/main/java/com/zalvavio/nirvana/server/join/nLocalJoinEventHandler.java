/*
 * Forwards events published on a source channel into a destination channel on this realm. Both
 * constructors end in calculatedValues, which works only once both channels are resolved. It
 * builds the inter-realm handler, the loop-detection keys, the join-info bytes, the destination id
 * and the selector filter. write filters each event, wraps it with createEvent, drops events whose
 * join info shows they came from the destination, and passes the rest to that handler.
 * writeExternal and readExternal must keep the same field order and flag bits.
 */
package com.zalvavio.nirvana.server.join;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nPublishedJoin;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nRealm;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.ProtobufCacheLookup;
import com.zalvavio.nirvana.server.config.cProtobufConfig;
import com.zalvavio.nirvana.server.io.nConnection;
import com.zalvavio.nirvana.server.io.nRegisteredChannels;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.nInterRealmEventHandler;
import com.zalvavio.nirvana.server.tlr;

import java.io.IOException;

/**
 *         <p/>
 *         The event handler for Local Joins
 */
public class nLocalJoinEventHandler extends nJoinHandler {
    /**
     * Built by calculatedValues from source and destination; write hands it every join event that
     * survives filtering, loop and duplicate checks.
     */
    protected nInterRealmEventHandler myHandler;
    protected cChannelList myDestination;
    protected cChannelList mySource;
    /**
     * Source channel name plus "@" and the local realm; its converted bytes, myJinfoBytes, are
     * stamped on each outgoing join event.
     */
    protected String myJinfo;
    protected byte[] myJinfoBytes;
    protected boolean isRoutable;
    /**
     * Destination name "@" target realm; myRemoteClusterKey is destination name "@" cluster name.
     * write compares join info against both to stop events cycling back.
     */
    protected String myRemoteKey;
    protected String myRemoteClusterKey;
    protected long myDestUniqueId;
    protected boolean allowPurge;
    /**
     * Channel unique ids read by readExternal. getDestination and getSource use them to look up
     * channels lazily, and writeExternal writes them back while the channel is still unresolved.
     */
    private long destAttsID;
    private long sourceAttsID;


    /**
     * Creates a new instance of nLocalJoinEventHandler
     */
    public nLocalJoinEventHandler() {
        super(nRegisteredChannels.Joins, "Local Join Event Processing Thread", true);
    }

    /**
     * readExternal resolves both channels by id before calculatedValues runs; if either is
     * missing, channelsExist is false and derivation waits for write.
     */
    public nLocalJoinEventHandler(fEventInputStream es) throws IOException, ClassNotFoundException {
        this();
        readExternal(es);
        calculatedValues();
    }

    public nLocalJoinEventHandler(String joinKey, cChannelList source, cChannelList destination, String selector, int hopCount, boolean routable, boolean allowPurgeRequests, boolean isArchival) {
        this();
        myKey = joinKey;
        setSelector(selector);
        mySource = source;
        myDestination = destination;
        myHopCount = hopCount;
        isRoutable = routable;
        allowPurge = allowPurgeRequests;
        this.isArchival = isArchival;
        calculatedValues();
    }

    @Override
    public boolean isArchival() {
        return isArchival;
    }

    /**
     * Returns at once while channelsExist is false, so every field below stays unset until the
     * channels are resolved.
     */
    private void calculatedValues() {
        if (!channelsExist) return;
        myHandler = new nInterRealmEventHandler(mySource, myDestination);

        String targetRealm;
        if (myDestination.getAttributes().getRealm() != null) {
            targetRealm = myDestination.getAttributes().getRealm().getName();
            // A local join always targets this realm, so a foreign realm on the destination is
            // replaced with the local one. fException is ignored and targetRealm becomes the local
            // realm either way.
            if (!targetRealm.equals(tlr.getInstance().getLocalRealm())) {
                nSecureRealm rlm = tlr.getInstance().get_nRealm(tlr.getInstance().getLocalRealm());
                try {
                    fLogger.println(fLogger.sAudit, "Resetting realm name for local join from " + targetRealm + " to " + rlm.getName() + " for join " + myKey);
                    myDestination.getAttributes().setRealm(new nRealm(rlm.getName(), rlm.getConnections()));
                } catch (fException e) {
                }
                targetRealm = tlr.getInstance().getLocalRealm();
            }
        } else {
            targetRealm = tlr.getInstance().getLocalRealm();
        }
        // Example: destination "orders" on realm "r1" gives myRemoteKey "orders@r1".
        myRemoteKey = myDestination.getAttributes().getName() + "@" + targetRealm;
        myRemoteClusterKey = myDestination.getAttributes().getName() + "@" + tlr.getInstance().getClusterConfig().getName();

        String localRealm = targetRealm;
        // Keeps the key up to and including the first "@" and appends the realm. Example: "j@old"
        // with realm "r1" becomes "j@r1"; a key with no "@" becomes just "r1", since indexOf
        // returns -1.
        if (!myKey.endsWith(localRealm)) {
            myKey = myKey.substring(0, myKey.indexOf("@") + 1) + localRealm;
        }
        myJinfo = mySource.getName() + "@" + tlr.getInstance().getLocalRealm();
        myJinfoBytes = fStringByteConverter.convert(myJinfo);
        myDestUniqueId = myDestination.getAttributes().getUniqueId();
        // A selector that fails to compile is logged and myFilter is nulled, so the join then
        // passes every event.
        if (this.getSelector() != null) {
            MessageFilter m = new MessageFilter(this.getSelector());
            try {
                this.setFilter(m.createFilter());
            } catch (Exception ex) {
                fLogger.println(fLogger.sFatal, "Failed setting selector between " + mySource.getName() + " and " + myDestination.getName() + " with selector <" + this.getSelector() + ">, Filter will be ignored");
                fLogger.log.report(fLogger.sFatal, ex);
                myFilter = null;
            }
        }
    }

    @Override
    public boolean isRoutable() {
        return isRoutable;
    }

    @Override
    public int write(nEvent e) {
        // Returns 1 whenever the event passes the filter, even if it is then dropped, and 0 only
        // when the filter rejects it.
        boolean publish = true;
        if (myFilter != null) {
            // tag behaviour event with the Protobuf Dictionary token in the
            // headers
            nPublished published = (nPublished) e;
            if (published.getHeader() != null) {
                // For message type 6 with protobuf enabled, a dictionary is allocated from the
                // source channel's cache before isMatch and deallocated right after it.
                if ((published.getHeader().getMessageType() == 6) && (cProtobufConfig.enabled)) {
                    // allocate protobuf dictionary
                    ProtobufCacheLookup.getCache(mySource.getAttributes().getUniqueId()).allocateProtobufDict((nPublished) e);
                }
            }
            publish = getFilter().isMatch(e);
            if (published.getHeader() != null) {
                if ((published.getHeader().getMessageType() == 6) && (cProtobufConfig.enabled)) {
                    // deallocate protobuf dictionary
                    ProtobufCacheLookup.getCache(mySource.getAttributes().getUniqueId()).deallocateProtobufDict((nPublished) e);

                }
            }

        }
        if (publish) {
            // Handlers read from a stream before their channels existed resolve them here by id,
            // and only then derive their values.
            if (!channelsExist && getDestination() != null && getSource() != null) {
                channelsExist = true;
                calculatedValues();
            }
            if (!channelsExist) {
                return 1;
            }
            nPublishedJoin join = createEvent((nPublished) e, mySource.getName(), myJinfoBytes, isRoutable, myDestUniqueId);
            // Example: an event whose join info is already "orders@r1" is not fed back into
            // "orders" on r1; a negative hop count also blocks it.
            publish = join.getHopCount() >= 0 && !myRemoteKey.equals(join.getJoinInfo()) && !myRemoteClusterKey.equals(join.getJoinInfo());
            // A named-subscriber destination overrides the hop-count and loop checks and always
            // publishes.
            if (myDestination.isNamedSubscriber()) {
                fLogger.println(fLogger.sInformative, "Publishing a Local Join event " + join.getJoinInfo() + " and Destination: " + myDestination.getName() + " since its a NamedSubscriber");
                publish = true;
            }
            if (publish) {
                // Archival joins skip the destination's duplicate check.
                if (isArchival || (!myDestination.duplicate(join))) {
                    myHandler.handleEvent(join);
                }
            }
            return 1;
        }
        return 0;
    }

    @Override
    public boolean allowPurgeRequests() {
        return allowPurge;
    }

    @Override
    public void restart() {
    }

    @Override
    public void close() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public nChannelAttributes getDestination() {
        if (myDestination == null) {
            myDestination = tlr.getInstance().get_nChannel(destAttsID);
        }
        return myDestination == null ? null : myDestination.getAttributes();
    }

    @Override
    public nChannelAttributes getSource() {
        if (mySource == null) {
            mySource = tlr.getInstance().get_nChannel(sourceAttsID);
        }
        return mySource == null ? null : mySource.getAttributes();
    }

    @Override
    public long getLastEID() {
        return mySource.getLastEID();
    }

    @Override
    public long getLastAck() {
        // The last acknowledgement is reported as the source channel's last event id.
        return getLastEID();
    }

    public void writeExternal(fEventOutputStream out) throws IOException {
        out.writeString(myKey);
        out.writeInt(myHopCount);
        out.writeString(getSelector());
        // Flag byte: 1 = routable, 2 = allowPurge, 4 = archival; routable plus archival writes 5.
        // readExternal decodes with the same masks.
        byte toWrite = 0;
        if (isRoutable) {
            toWrite = 1;
        }
        if (allowPurge) {
            toWrite += 2;
        }
        if (isArchival) {
            toWrite += 4;
        }
        out.writeByte(toWrite);
        // Falls back to the stored ids when a channel is unresolved, so a round trip keeps the
        // ids.
        out.writeLong(myDestination != null ? myDestination.getAttributes().getUniqueId() : destAttsID);
        out.writeLong(mySource != null ? mySource.getAttributes().getUniqueId() : sourceAttsID);
    }

    public void readExternal(fEventInputStream in) throws IOException, ClassNotFoundException {
        myKey = in.readString();
        myHopCount = in.readInt();
        setSelector(in.readString());
        byte flags = in.readByte();
        isRoutable = false;
        allowPurge = false;
        isRoutable = (flags & 0x1) != 0;
        allowPurge = (flags & 0x2) != 0;
        isArchival = (flags & 0x4) != 0;
        destAttsID = in.readLong();
        sourceAttsID = in.readLong();
        myDestination = tlr.getInstance().get_nChannel(destAttsID);
        mySource = tlr.getInstance().get_nChannel(sourceAttsID);
        // Only ever sets channelsExist to false; it becomes true again only in write, once
        // getDestination and getSource both resolve.
        if (mySource == null || myDestination == null) {
            channelsExist = false;
        }
    }

    @Override
    public void process(nConnection con, nEvent e) {
        //NOOP
    }
}
