/*
 * Receives realm status events, sends each one to a handler chosen by the event's "Name" property,
 * and writes the decoded figures into the admin-side realm model. The constructor puts one handler
 * per status kind into a string-keyed map and registers this listener for the realm's close
 * callback. onMessage looks up the handler and logs anything it throws. The list-style handlers
 * unpack an optional gzip payload through the shared processData, read an int count and that many
 * externalised records, and apply each record to the matching connection, data group, leaf,
 * service or interface. The realm, cluster and thread-pool handlers read plain event properties
 * instead.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.fast.String2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.io.fByteArrayInputStream;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.nChannelStatus;
import com.zalvavio.nirvana.base.nDataGroupStatus;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nDataStreamListener;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.nAdmin.nConnectionStatus;
import com.zalvavio.nirvana.nAdmin.nServerStatus;
import com.zalvavio.nirvana.nAdmin.nStatusListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

final class nPkgStatusListener implements nStatusListener, nPkgCloseListener, nDataStreamListener
{
    /**
     * Handlers keyed by the value each returns from getKey; that key must equal the "Name"
     * property of the events the handler should receive.
     */
    private final String2ObjectOpenAddressingHashMap<StatusHandler> myHandlers;
    private nRealmNode myRealm;

    public nPkgStatusListener(nRealmNode aRealm)
    {
        myRealm = aRealm;
        myRealm.addCloseListener(this);
        
        myHandlers = new String2ObjectOpenAddressingHashMap<StatusHandler>();

        // Handlers are built in a fixed order inside one try. If a constructor throws (the
        // stream-based ones declare IOException), every handler after it stays unregistered, while
        // those before it remain; the failure is only logged.
        try
        {
            StatusHandler temp = new RealmStatusHandler(myRealm);
            myHandlers.put(temp.getKey(), temp);
            temp = new ThreadPoolStatusHandler(myRealm);
            myHandlers.put(temp.getKey(), temp);
            temp = new StoreStatusHandler(myRealm);
            myHandlers.put(temp.getKey(), temp);
            temp = new DataGroupStatusHandler(myRealm);
            myHandlers.put(temp.getKey(), temp);
            temp = new ConnectionStatusHandler(myRealm);
            myHandlers.put(temp.getKey(), temp);
            temp = new InterfaceStatusHandler(myRealm);
            myHandlers.put(temp.getKey(), temp);
            temp = new ClusterStatusHandler(myRealm);
            myHandlers.put(temp.getKey(), temp);
        }
        catch (Throwable e)
        {
            fLogger.println(e);
        }
    }

    /**
     * Status callbacks from nStatusListener are ignored; all updates here arrive through
     * onMessage.
     */
    public void go(nServerStatus s)
    {
    }

    public void onMessage(nConsumeEvent aCe)
    {
        // An event is dropped if it has no properties, has no "Name", or names a kind with no
        // registered handler. A handler's exception is logged and not passed back to the caller.
        if (aCe.getProperties() != null)
        {
            String temp = aCe.getProperties().getString("Name");
            if (temp != null)
            {
                StatusHandler handler = myHandlers.get(temp);
                try
                {
                    if (handler != null)
                    {
                        handler.processEvent(aCe);
                    }
                }
                catch (Exception e)
                {
                    fLogger.println(e);
                }
            }
        }
    }


    /**
     * Reacts only to its own realm: it unregisters and drops its reference. The handlers keep the
     * realm they were built with, so this does not change them.
     */
    public synchronized void closed(nRealmNode aNode)
    {
        if (aNode.equals(myRealm))
        {
            myRealm.delCloseListener(this);
            myRealm = null;
        }
    }
    
    
    /**
     * Base for one status kind: holds the routing key and the realm, plus decompression buffers
     * that are reused on every call instead of being allocated per event.
     */
    public static abstract class StatusHandler
    {

        private final String myKey;
        private final fByteArrayInputStream sbais;
        private final ByteArrayOutputStream sbaos;
        /**
         * Chunk buffer that decompressed bytes are copied through, up to 10240 bytes per read.
         */
        private byte[] tmp = new byte[10240];
        protected final nRealmNode myRealm;
        
        public StatusHandler(String type, nRealmNode aRealmNode)
        {
            myKey = type;
            myRealm = aRealmNode;
            sbais = new fByteArrayInputStream(new byte[1]);
            sbaos = new ByteArrayOutputStream(1024);
        }

        public String getKey()
        {
            return myKey;
        }
        
        /**
         * Returns the "Data" byte array, gunzipped first when "Compressed" is true. The data is
         * decompressed into sbaos in chunks until read returns 0 or -1, then copied out, and sbaos
         * is reset so the next call starts empty. On IOException the buffer is reset and the bytes
         * are returned as received.
         */
        public byte[] processData(nEventProperties arg)
        {
            byte[] returnData = arg.getByteArray("Data");
            if (arg.getBoolean("Compressed"))
            {
                GZIPInputStream zis = null;
                try
                {
                    boolean more = true;
                    // Points the reused input stream at this event's bytes before wrapping it. A
                    // new GZIPInputStream is needed on each call because it reads the gzip header
                    // when it is constructed.
                    sbais.reset(returnData);
                    zis = new GZIPInputStream(sbais);
        
                    while (more)
                    {
                        int read = zis.read(tmp);
                        if (read > 0)
                            sbaos.write(tmp, 0, read);
                        else
                            more = false;
                    }
                    sbaos.flush();
                    returnData = sbaos.toByteArray();
                    sbaos.reset();
                }
                catch (IOException e)
                {
                    sbaos.reset();
                    e.printStackTrace();
                }
                finally
                {
                    if (zis != null)
                    {
                        try
                        {
                            zis.close();
                        }
                        catch (IOException ignored)
                        {
                        }
                    }
                }
            }
            return returnData;
        }

        
        /**
         * Applies one event to the realm model; any exception goes back to onMessage, which logs
         * it.
         */
        public abstract void processEvent(nConsumeEvent aCe) throws Exception;
    }
    
    /**
     * Handles "InterfaceStatus" by rebuilding the realm's whole interface list and passing it to
     * the interface manager in one call.
     */
    public static final class InterfaceStatusHandler extends StatusHandler
    {

        private final fByteArrayInputStream bais;
        private final fEventInputStream myInputStream;
        
        public InterfaceStatusHandler(nRealmNode aRealmNode) throws IOException 
        {
            super("InterfaceStatus", aRealmNode);
            bais = new fByteArrayInputStream(new byte[1]);
            // myInputStream reads from bais, so resetting bais in processEvent moves the reader
            // onto the new payload.
            myInputStream = new fEventInputStream(bais, 1 << 20, true);  
        }

        public void processEvent(nConsumeEvent aCe) throws Exception
        {
            if (myRealm == null)
                return;

            nEventProperties props = aCe.getProperties();

            if (props != null)
            {
                byte[] payload = processData(props);
                bais.reset(payload);

                // Every record is read into t even when the manager is absent or async updates are
                // off; in that case the list is discarded.
                Vector t = new Vector();
                int size = myInputStream.readInt();
                for (int i = 0; i < size; i++)
                {
                    com.zalvavio.nirvana.nAdmin.nInterfaceStatus status = new com.zalvavio.nirvana.nAdmin.nInterfaceStatus();
                    status.readExternal(myInputStream);
                    t.add(status);
                }
                if (myRealm.myInterfaceManager != null && nRealmNode.getAsyncUpdateFlag())
                {
                    myRealm.myInterfaceManager.update(t);
                }
            }
        }
    }
		    
    /**
     * Handles "ConnectionStatus": each record updates the data of the known connection with the
     * same id. Records whose ids are not in myConnections are read and skipped.
     */
    public static final class ConnectionStatusHandler extends StatusHandler
    {

        private final fByteArrayInputStream bais;
        private final fEventInputStream myInputStream;
        
        public ConnectionStatusHandler(nRealmNode aRealmNode) throws IOException 
        {
            super("ConnectionStatus", aRealmNode);
            bais = new fByteArrayInputStream(new byte[1]);
            myInputStream = new fEventInputStream(bais, 1 << 20, true);  
        }

        public void processEvent(nConsumeEvent aCe) throws Exception
        {
            if (myRealm == null)
                return;

            nEventProperties props = aCe.getProperties();

            if (props != null)
            {
                byte[] payload = processData(props);
                bais.reset(payload);

                // Payload layout shared by the list handlers: an int count, then that many
                // records, each read by readExternal. For example, a count of 2 means two
                // nConnectionStatus reads in a row from the same stream.
                int size = myInputStream.readInt();
                for (int i = 0; i < size; i++)
                {
                    nConnectionStatus status = new nConnectionStatus();
                    status.readExternal(myInputStream);
                    nConnectionDetails connDetails = myRealm.myConnections.get(status.getId());
                    if (connDetails != null)
                    {
                        connDetails.myData.update(status);
                    }
                }
            }
        }
    }		    
		    
    /**
     * Handles "DataGroupStatus": each record is matched by unique id to a data group node through
     * the realm's data group listener, and ids with no match are skipped.
     */
    public static final class DataGroupStatusHandler extends StatusHandler
    {

        private final fByteArrayInputStream bais;
        private final fEventInputStream myInputStream;

        public DataGroupStatusHandler(nRealmNode aRealmNode) throws IOException 
        {
            super("DataGroupStatus", aRealmNode);
            bais = new fByteArrayInputStream(new byte[1]);
            myInputStream = new fEventInputStream(bais, 1 << 20, true);            
        }

        public void processEvent(nConsumeEvent aCe) throws Exception
        {
            if (myRealm == null)
                return;

            nEventProperties props = aCe.getProperties();

            if (props != null)
            {
                byte[] payload = processData(props);
                bais.reset(payload);

                int size = myInputStream.readInt();
                for (int i = 0; i < size; i++)
                {
                    nDataGroupStatus status = new nDataGroupStatus();
                    status.readExternal(myInputStream);
                    nDataGroupNode node = myRealm.myDataGroupListener.getDataGroup(status.getUniqueId());
                    if (node != null) {
                        node.statusUpdate(status);
                    }
                }
            }
        }
    }		    
		    
    /**
     * Handles "ChannelStatus" for both leaf nodes and service nodes, which share the
     * nChannelStatus record.
     */
    public static final class StoreStatusHandler extends StatusHandler
    {
        
        private final fByteArrayInputStream bais;
        private final fEventInputStream myInputStream;
        
        public StoreStatusHandler(nRealmNode aRealmNode) throws IOException 
        {
            super("ChannelStatus", aRealmNode);
            bais = new fByteArrayInputStream(new byte[1]);
            myInputStream = new fEventInputStream(bais, 1 << 20, true);
        }

        public void processEvent(nConsumeEvent aCe) throws Exception
        {
            if (myRealm == null)
                return;

            nEventProperties props = aCe.getProperties();

            if (props != null)
            {
                byte[] payload = processData(props);
                bais.reset(payload);

                int size = myInputStream.readInt();
                for (int i = 0; i < size; i++)
                {
                    nChannelStatus oChannelStatus = new nChannelStatus();
                    oChannelStatus.readExternal(myInputStream);

                    nLeafNode leafNode = null;
                    nServiceNode serviceNode = null;

                    // The leaf index is checked first. The service index is consulted only when
                    // the leaf index has no entry for the unique id, so an entry whose node is not
                    // an nLeafNode produces no update at all.
                    nPkgLeafNodeIndex tempLeafNodeIndex = (nPkgLeafNodeIndex) myRealm.myLeafNodeIndex.get(oChannelStatus.getUniqueId());
                    if (tempLeafNodeIndex != null)
                    {
                        nNode tNode = tempLeafNodeIndex.myNode;
                        if (tNode != null && tNode instanceof nLeafNode)
                            leafNode = (nLeafNode) tNode;
                    }
                    else
                    {
                        nPkgServiceNodeIndex tempServiceNodeIndex = (nPkgServiceNodeIndex) myRealm.myServiceNodeIndex.get(oChannelStatus.getUniqueId());
                        if (tempServiceNodeIndex != null)
                        {
                            nNode tNode = tempServiceNodeIndex.myNode;
                            if (tNode instanceof nServiceNode)
                                serviceNode = (nServiceNode) tNode;
                        }
                    }

                    if (leafNode != null)
                    {
                        leafNode.statusUpdate(oChannelStatus);
                    }
                    else if (serviceNode != null)
                    {
                        serviceNode.statusUpdate(oChannelStatus);
                    }
                }
            }
        }
    }

    /**
     * Handles "RealmStatus": copies the realm-wide counters, memory figures and times from the
     * event properties into the realm node, then notifies its listeners once.
     */
    public static final class RealmStatusHandler extends StatusHandler
    {
        
        public RealmStatusHandler(nRealmNode aRealmNode)
        {
            super("RealmStatus", aRealmNode);
        }

        public void processEvent(nConsumeEvent aCe) throws Exception
        {
            if (myRealm == null)
                return;

            nEventProperties oAttributes = aCe.getProperties();

            if (oAttributes != null)
            {
                myRealm.myTotalSubscribed = oAttributes.getLong("Consumed");
                myRealm.myTotalPublished = oAttributes.getLong("Published");
                myRealm.myTotalMemory = oAttributes.getLong("Total");
                myRealm.myTotalConnection = oAttributes.getLong("Connections");
                myRealm.myCurrentConnections = oAttributes.getLong("Current");
                myRealm.myFreeMemory = oAttributes.getLong("Free");
                myRealm.myNoThreads = oAttributes.getInt("Threads");
                myRealm.myTotalDirectMemory = oAttributes.getLong("MaxDirect"); 
                // Free direct memory is worked out here rather than sent: with MaxDirect 512 and
                // UsedDirect 128, 384 is stored.
                myRealm.myFreeDirectMemory = (myRealm.myTotalDirectMemory - oAttributes.getLong("UsedDirect")); 
                myRealm.myStartTime = new Date(oAttributes.getLong("Start"));
                myRealm.myServerTime = new Date(oAttributes.getLong("Now"));
                // When the realm count changes, updateRealms runs before the new count is stored,
                // so it still sees the previous value in myNoOfRealms.
                if (myRealm.myNoOfRealms != oAttributes.getInt("Realms"))
                {
                    myRealm.updateRealms();
                    myRealm.myNoOfRealms = oAttributes.getInt("Realms");
                }

                myRealm.gc_count = oAttributes.getLong("GCCount");
                myRealm.gc_time = oAttributes.getLong("GCTime");
                myRealm.isPausedPublishing = oAttributes.getBoolean("PausedPublishing");
                // The realm sends CpuLoad only when it has CPU figures, and the event memory
                // figures only while it monitors event memory.
                if (oAttributes.containsKey("CpuLoad"))
                    myRealm.cpuUsage = oAttributes.getDouble("CpuLoad");
                if (oAttributes.containsKey("UsageValue"))
                {
                    myRealm.myUsedEventMemory = oAttributes.getLong("UsageValue");
                    myRealm.myMaxCacheMemory = oAttributes.getLong("UsageMaxValue");
                }
                // Called after every field is set, so listeners see all of this event's figures.
                myRealm.triggerUpdates(null, false);
            }
        }
    }
    
    /**
     * The realm's cluster figures (queued cluster requests, waiting client requests, queued
     * cluster events, seconds since the last broadcast and request), sent while it is clustered.
     */
    public static final class ClusterStatusHandler extends StatusHandler
    {

        public ClusterStatusHandler(nRealmNode aRealm)
        {
            super("ClusterStatus", aRealm);
        }

        public void processEvent(nConsumeEvent aCe) throws Exception
        {
            // Events are ignored unless the realm is clustered; otherwise the figures are passed,
            // together with this realm's name, to the cluster object.
            if (myRealm == null || !myRealm.isClustered())
                return;

            nEventProperties props = aCe.getProperties();

            if (props != null)
            {
                myRealm.getCluster().updateStatus(myRealm.getName(), props.getInt("QueueSize"), props.getInt("ClientSize"),
                        props.getInt("CommQSize"), props.getLong("BTime"), props.getLong("RTime"));
            }
        }
    }

    /**
     * Handles "ThreadPool": stores the event's whole property set on the realm as its thread
     * details, replacing the previous set, instead of copying single values.
     */
    public static final class ThreadPoolStatusHandler extends StatusHandler
    {
        
        public ThreadPoolStatusHandler(nRealmNode aRealm)
        {
            super("ThreadPool", aRealm);
        }

        public void processEvent(nConsumeEvent aCe) throws Exception
        {
            if (myRealm == null)
                return;

            nEventProperties props = aCe.getProperties();

            if (props != null)
            {
                myRealm.myThreadDetails = props;
            }
        }
    }
}
