/*
 * Base for the status collectors: each one owns a data group, reused or created at construction,
 * and an event tag, and turns a subclass's StatusResult into nPublished events for that group. A
 * collection of externalisable status objects is serialised through a shared buffer and stream,
 * gzip-compressed when large, and wrapped with the tag in an event dictionary. The id counter
 * gives events a rising EID and is shared by sendSnapshot here and StatusResult.publish, which
 * also tracks the last published event in myLastUpdate.
 */
package com.zalvavio.nirvana.server.status.collectors;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.security.fDefaultSecureObject;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nDataGroup;
import com.zalvavio.nirvana.base.nDataStream;
import com.zalvavio.nirvana.server.handler.dataGroups.nDataGroupPublisher;
import com.zalvavio.nirvana.server.status.Constants;
import com.zalvavio.nirvana.server.store.dataGroups.cDataGroupManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.zip.GZIPOutputStream;

public abstract class StatusCollector {
    protected static final int BUFFER_SIZE = 1024;

    /**
     * Payloads longer than this many bytes are gzipped; a payload of exactly 1024 bytes is sent
     * raw.
     */
    protected static final int BUFFER_COMPRESS_LIMIT = 1024;

    /**
     * Reused across calls: packAndProduceEvent resets it after copying out the bytes, so each
     * packed event starts from an empty buffer.
     */
    protected final ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFFER_SIZE);

    protected final fEventOutputStream myOutputStream;
    protected final nDataGroup myDataGroup;
    protected final String myEventTag;

    protected nPublished myLastUpdate;
    protected long id;

    public StatusCollector(String dataGroupName, String type) throws Exception {
        myEventTag = type;
        myOutputStream = new fEventOutputStream(baos, true);
        myDataGroup = createDataGroup(dataGroupName);
    }

    public abstract StatusResult collectStats(boolean getAll);

    public nDataGroup getDataGroup() {
        return myDataGroup;
    }

    /**
     * Publishes a full snapshot (getAll true) directly to the given streams, drawing on the same
     * EID counter as regular publishes; nothing is sent when the result yields no event.
     */
    public void sendSnapshot(nDataStream[] nds) {
        nPublished res = collectStats(true).toEvent();
        if(res != null) {
            res.setId(10);
            res.setEID(id++);
            nDataGroupPublisher.myInstance.getHelper().publishToStreams(nds, res);
        }
    }

    /**
     * Deletes each stream in the data group whose user object is null.
     */
    public void validateDataGroup() {
        for (nDataStream stream : myDataGroup.getAllStreams()) {
            if (stream.getUserObject() == null) {
                myDataGroup.delSnoopStream(stream.getName());
            }
        }
    }

    /**
     * Returns null for an empty collection, so no event is produced. Otherwise it writes the
     * element count followed by each element, so three elements give an int 3 and then three
     * serialised records, then copies out the bytes and hands them to produceEvent. On IOException
     * the error is logged and null returned.
     */
    public nPublished packAndProduceEvent(Collection collection) {
        if (collection.size() == 0) {
            return null;
        }
        if (Constants.sDebug) {
            Constants.log(fLogLevel.INFO,"Packing " + collection.size() + " status events for " + myEventTag);
        }
        try {
            myOutputStream.writeInt(collection.size());
            for (fExternalable ext : (Collection<fExternalable>) collection) ext.writeExternal(myOutputStream);
            baos.flush();
            byte[] data = baos.toByteArray();
            baos.reset();
            return produceEvent(data, new fEventDictionary());
        } catch (IOException e) {
            Constants.log(e);
            return null;
        }
    }

    /**
     * Sets Name to the event tag and Data to the payload, gzipping payloads over
     * BUFFER_COMPRESS_LIMIT and marking them with Compressed true; a 1500-byte payload is
     * compressed, an 800-byte one is not. If compression fails, the original bytes are sent
     * without the Compressed flag.
     */
    public nPublished produceEvent(byte[] data, fEventDictionary ed) {
        ed.put("Name", myEventTag);
        long dataLength = data.length;
        if (dataLength > BUFFER_COMPRESS_LIMIT) {
            try {
                ByteArrayOutputStream gzipOutputStream = new ByteArrayOutputStream(BUFFER_SIZE);
                GZIPOutputStream gos = new GZIPOutputStream(gzipOutputStream);
                gos.write(data);
                gos.finish();
                gos.close();
                data = gzipOutputStream.toByteArray();
                ed.put("Compressed", true);
                if (Constants.sDebug) {
                    Constants.log(fLogLevel.INFO,"Compressed status data for " + myEventTag + " Initial Size:" + dataLength + " Compressed:" + data.length);
                }
            } catch (IOException e) {
                Constants.log(e);
            }
        }
        ed.put("Data", data);
        return new nPublished(myDataGroup.getID(), null, null, (byte)0, ed, 0, false,null);
    }

    /**
     * Reuses an existing group by name; otherwise it creates one owned by the first super user,
     * with each super user as publisher and owner, and adds it as a stream of the nrv_status
     * group, creating that group the same way if absent. At least one super user must exist, since
     * iterator().next() throws on an empty collection. Every path registers the group for
     * multicast.
     */
    protected nDataGroup createDataGroup(String name) throws Exception {
        nDataGroup dataGroup = cDataGroupManager.getGroup(name);
        if (dataGroup == null) {
            Collection suCol = fDefaultSecureObject.getSuperUsers();
            String owner = ((fSubject)suCol.iterator().next()).toString();
            dataGroup = cDataGroupManager.getInstance().addGroup(name, owner, false, true);
            dataGroup.setEnableMulticast(true);
            for (fSubject su : (Collection<fSubject>)suCol) {
                dataGroup.addPublisher(su);
                dataGroup.addOwner(su);
            }
            nDataGroup statusDG = cDataGroupManager.getGroup("nrv_status");
            if (statusDG == null) {
                statusDG = cDataGroupManager.getInstance().addGroup("nrv_status", owner, false, true);
                statusDG.setEnableMulticast(true);
                for (fSubject su : (Collection<fSubject>)suCol) {
                    statusDG.addPublisher(su);
                    statusDG.addOwner(su);
                }
            }
            statusDG.addStream(dataGroup);
            cDataGroupManager.getInstance().setHasChanged();
        }
        nDataGroupPublisher.myInstance.getEngine().registerDataGroupForMulticast(dataGroup);
        return dataGroup;
    }

    public String getEventTag() {
        return myEventTag;
    }
}
