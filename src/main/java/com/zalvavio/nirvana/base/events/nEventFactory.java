/*
 * Maps integer event ids to event classes, and writes events to and reads them from a connection,
 * for protocol version 9; the older levels are the subclasses that follow. The constructor fills a
 * table with one prototype per id through getObject. getEvent asks a prototype for a new event and
 * stamps the id on it. write sends the id followed by the event's payload, and read takes the id
 * first, builds the event and lets it read its own payload. Ids with no event go to plugin
 * handlers or to special handling in read. A static array holds one shared factory per version,
 * and at first only version 9 is filled.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fOutOfBandEventHandler;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

/**
 * Current derivative of the nEventFactory, Has the "latest" event implementations, All old versions of the
 * factory derive from this factory.
 * 
 */
@SuppressWarnings("deprecation")
public class nEventFactory extends fBaseEventFactory
{
    /**
     * Versions 2 to 9 index myFactories at version minus 2, so Version_2 is slot 0 and Version_9
     * is slot 7.
     */
    public static final int Version_2 = 2;
    public static final int Version_3 = 3;
    public static final int Version_4 = 4;
    public static final int Version_5 = 5;
    public static final int Version_6 = 6;
    public static final int Version_7 = 7;
    public static final int Version_8 = 8;
    public static final int Version_9 = 9;

    /**
     * getVersion reports this for the newest factory, and getDefault reads the same slot.
     */
    public static final int MainVersion = Version_9;

    /**
     * One shared factory per version. The static block fills it, with only version 9 set at first;
     * the other slots stay null until setInstance fills them.
     */
    private static final nEventFactory[] myFactories;

    public static fBaseEventFactory getInstance(int aVersion)
    {
        // The version becomes a slot by subtracting 2, so getInstance(5) reads slot 3. Versions 2
        // to 8 give null until setInstance fills them, and a version below 2 or above 9 throws
        // ArrayIndexOutOfBoundsException.
        return myFactories[aVersion - 2];
    }

    public static fBaseEventFactory getDefault()
    {
        // Returns the factory built in setupFactory, unless setInstance has since replaced slot 7.
        return getInstance(Version_9);
    }

    public static void setInstance(nEventFactory aFactory, int aVersion)
    {
        synchronized (mutex)
        {
            // Any version from 2 to 9 can be replaced here, including the version 9 factory that
            // getDefault returns.
            myFactories[aVersion - 2] = aFactory;
        }
    }

    private static nEventFactory[] setupFactory()
    {
        // Eight slots, one for each of Version_2 through Version_9.
        nEventFactory[] factList = new nEventFactory[8];

        // Building the factory runs its constructor, which fills the whole event table, so the
        // default factory is complete before any caller reads it.
        factList[Version_9 - 2] = new nEventFactory();

        // The older versions start with no factory registered.
        factList[Version_8 - 2] = null;
        factList[Version_7 - 2] = null;
        factList[Version_6 - 2] = null;
        factList[Version_5 - 2] = null;
        factList[Version_4 - 2] = null;
        factList[Version_3 - 2] = null;
        factList[Version_2 - 2] = null;

        return factList;
    }


    /**
     * These ids are the integers that write puts ahead of each payload and that read uses to
     * choose the class. Unused numbers such as 24 or 46 have no constant, and getObject gives
     * nEmptyEvent for them.
     */
    public static final int ADD_CHANNEL = 1;
    public static final int DEL_CHANNEL = 2;
    public static final int GET_LAST_EID = 3;
    public static final int PURGE = 4;
    public static final int USER_FIND = 5;
    public static final int MOD_CHANNEL = 6;

    public static final int GET_LAST_STORED_EID = 7;

    /**
     * PUBLISH_REQUEST and PUBLISHED both map to nPublished in getObject; the id that getEvent
     * stamps on the new event is what tells them apart.
     */
    public static final int PUBLISH_REQUEST = 9;
    public static final int PUBLISHED = 10;

    public static final int PUBLISHED_JOIN = 11;
    public static final int USER_SUBSCRIBE = 12;
    public static final int USER_TX_PUBLISH_REQUEST = 13;
    public static final int USER_TX_COMMIT = 14;
    public static final int USER_TX_ABORT = 15;
    public static final int USER_TX_ACK = 16;
    public static final int USER_UNSUBSCRIBE = 17;
    public static final int USER_DISCONNECT = 18;
    public static final int USER_TX_ISCOMMITTED = 19;
    public static final int USER_TX_PUBLISH_COMMIT = 20;
    public static final int USER_CONNECTION_REQUEST = 21;
    public static final int USER_FLOW_CONTROL = 22;
    public static final int USER_GET_CHANNEL_LIST = 23;

    public static final int ADD_JOIN = 25;
    public static final int DEL_JOIN = 26;

    public static final int JOIN_FIND = 27;
    public static final int GET_JOIN = 28;

    public static final int USER_GET_JOIN = 29;

    public static final int ADD_REALM = 30;
    public static final int DEL_REALM = 31;

    public static final int GET_REALM = 32;

    public static final int QUEUE_POP = 33;
    public static final int QUEUE_DETAILS = 34;
    public static final int QUEUE_PEEK = 35;

    public static final int CLIENT_CANCEL_REQUESTS = 36;

    public static final int ADD_CHANNELS = 37;
    public static final int DEL_CHANNELS = 38;
    public static final int PING = 39;

    public static final int SECURITY_EXCEPTION = 40;
    public static final int SERVER_DISCONNECT = 41;
    public static final int REDIRECTION = 42;
    public static final int DISCONNECT_USER = 43;
    public static final int MAINTAIN_CHANNEL = 44;
    public static final int ADMIN_SET_ASYNC_DATA = 45;
    public static final int SERVER_REDIRECT = 47;
    public static final int SECURITY_REQUEST = 49;
    public static final int SECURITY_CHANNEL_ACL = 50;
    public static final int SECURITY_REALM_ACL = 51;
    public static final int REQUEST_CONFIG = 52;
    public static final int SET_CONFIG = 53;
    public static final int UPDATE_CONFIG = 54;
    public static final int SERVER_MAP = 55;
    public static final int REALM_MAP = 56;
    public static final int CHANNEL_MAP = 57;
    public static final int TIMEOUT_VALUES = 58;
    public static final int STATUS_UPDATE = 59;
    public static final int SERVER_JOIN = 60;
    public static final int JOIN_RESTART = 61;


    public static final int SECURITY_INTERFACE_ACL = 62;
    public static final int SECURITY_CONTAINER_ACL = 63;
    public static final int SECURITY_GROUP = 64;

    public static final int HEARTBEAT = 65;
    public static final int SERVER_HANDSHAKE = 66;
    public static final int CLIENTHEARTBEAT = 67;
    public static final int HASQUORUM = 68;
    public static final int REMOTE_CLIENT_STATE = 69;
    public static final int PARENT_REALM = 70;

    public static final int FIND_SUBSCRIBE = 72;

    public static final int EXCEPTION = 75;
    public static final int CHANNEL_CONNECTION_UPDATE = 76;
    public static final int LOG_MESSAGE = 77;
    public static final int AUDIT_EVENT = 78;
    public static final int INDEXED_DURABLE_PURGE = 79;
    public static final int MANAGE_ADAPTER = 80;
    public static final int CONTROL_ADAPTER = 81;
    public static final int GET_ADAPTER = 82;
    public static final int GET_PLUGIN = 83;
    public static final int MGR_NAMEDSUB = 85;
    public static final int ACK_NAMEDSUB = 86;
    public static final int SHARED_DURABLE_ITERATE = 87;
    public static final int SERVER_EXTENSION = 88;

    public static final int CHANNEL_ITERATE = 89;
    public static final int QUEUE_TRANSACTION = 90;
    public static final int DATA_STREAM_PUBLISH = 91;
    public static final int DATA_GROUP_ADMIN = 92;
    public static final int DATA_GROUP_UPDATE = 93;
    public static final int SECURITY_GROUP_UPDATE = 94;
    public static final int PURGE_REQUEST = 95;
    public static final int INTER_REALM_PING = 96;
    public static final int MULTICAST_CONNECTION_DETAILS = 98;
    public static final int BATCH_PUBLISH = 99;
	public static final int ADMIN_CONTAINER = 100;
	
    public static final int CLUSTER_EVENT = 101;
    public static final int CLUSTER_REQUEST = 102;
    public static final int SCHEDULER_REQUEST = 103;
    public static final int DATA_GROUP_CLUSTER_RECOVERY = 104;
    public static final int DIAG_COMMAND = 105;
    public static final int DELAY_TRIGGER = 106;
    public static final int SERVER_EVENT = 107;
    public static final int CLUSTER_QUEUE = 108;
    public static final int CLUSTER_STORE_STATE = 109;
    public static final int CL_STORE_RECOVERY = 110;
    public static final int MANAGE_REMOTE_INTEREST = 111;
    public static final int ZONE_EVENT = 112;
    public static final int TEMP_CHANNELS_INFO = 113;
	public static final int PLACE_HOLDER = 114;

    /**
     * Sizes the event table, which covers ids 0 to MAX_EVENT_ID - 1. getEvent returns null for any
     * id from MAX_EVENT_ID upward.
     */
    public static final int MAX_EVENT_ID = PLACE_HOLDER;

    /**
     * getName labels this id as Multicast OOB. It lies past the table, so read can serve it only
     * through a plugin handler at index 150.
     */
    public static final int OOB_PLACEHOLDER = 150;

    /**
     * Lock for the writes that setInstance makes to myFactories; being protected, subclasses can
     * take the same lock.
     */
    protected static final Object mutex = new Object();
    
    static
    {
        // Static initialisers run in source order, so this runs once, after mutex has been set.
        myFactories = setupFactory();
    }

    /**
     * One prototype per id. getEvent hands out what createInstance returns, not the prototype
     * itself, and a null slot means the id has no event.
     */
    protected nEvent[] myEventGenerator;

    // Tracer processing state mask
    public static final int sTracerMask = 0x80;
    /**
     * The id that getKeepAlive() builds through getObject. Because this is a public instance
     * field, it can be changed for one factory without touching the others.
     */
    public int sHeartBeatId = HEARTBEAT;
    

    /**
     * Creates a new event factory and fills the event generator table
     */
    public nEventFactory()
    {
        // getObject is called from this constructor, so a subclass override runs before that
        // subclass's own constructor body. The overrides shown choose their event from anID alone.
        this.myEventGenerator = new nEvent[MAX_EVENT_ID];
        // Each slot gets whatever getObject returns: a real event, nEmptyEvent for ids with no
        // case, or null where an override declines the id.
        for (int i=0; i<myEventGenerator.length; i++)
            myEventGenerator[i] = getObject(i);
    }

    /**
     * @see com.zalvavio.foundation.io.fBaseEventFactory#getVersion()
     */
    public int getVersion()
    {
        return MainVersion;
    }

    /**
     * @see com.zalvavio.foundation.io.fBaseEventFactory#isMulticastEnabled()
     */
    public boolean isMulticastEnabled()
    {
        // Multicast is on here and in V7 and V8, which inherit this. V6 and V5 return false, and
        // V4, V3 and V2 inherit that.
        return true;
    }

    public nConnectionUpdate getConnectionUpdate(nChannelAttributes anAttrs, String theUserAddr, String aUserName,
            fSubject aSubject, String aConnectionId)
    {
        return new nConnectionUpdate(anAttrs, theUserAddr, aUserName, aSubject, aConnectionId);
    }

    public nConnectionUpdate getConnectionUpdate(nChannelAttributes anAttrs, String theUserAddr, String aUserName,
            fSubject aSubject, String aConnectionId, String theLocalAddr, String theLocalNode, String theLocalIp,
            String theRemoteAddr, String theRemoteNode, boolean isEncrypted, boolean isCompressed)
    {
        // This overload takes no connection name, so an empty string is passed as the name to the
        // fuller constructor.
        return new nConnectionUpdate(anAttrs, theUserAddr, aUserName, aSubject, aConnectionId, "", theLocalAddr,
                theLocalNode, theLocalIp, theRemoteAddr, theRemoteNode, isEncrypted, isCompressed);
    }

    public nConnectionUpdate getConnectionUpdate(nChannelAttributes anAttrs, String theUserAddr, String aUserName,
            fSubject aSubject, String aConnectionId, String aConnectionName, String theLocalAddr, String theLocalNode,
            String theLocalIp, String theRemoteAddr, String theRemoteNode, boolean isEncrypted, boolean isCompressed)
    {
        return new nConnectionUpdate(anAttrs, theUserAddr, aUserName, aSubject, aConnectionId, aConnectionName,
                theLocalAddr, theLocalNode, theLocalIp, theRemoteAddr, theRemoteNode, isEncrypted, isCompressed);
    }

    public nConnectionUpdate getConnectionUpdate(nChannelAttributes anAttrs, String theServerAddr, String theRealmName,
                                                 boolean isConnected)
    {
        // V5 overrides the three user connection overloads but not this one or the next, so every
        // version builds a plain nConnectionUpdate for server-realm and remote health updates.
        return new nConnectionUpdate(anAttrs, theServerAddr, theRealmName, isConnected);
    }

    public nConnectionUpdate getConnectionUpdate(nChannelAttributes anAttrs, String theRemoteServerAddr,
                                                 boolean isHealthy)
    {
        return new nConnectionUpdate(anAttrs, theRemoteServerAddr, isHealthy);
    }

    /**
     * @see com.zalvavio.foundation.io.fBaseEventFactory#enableCompression()
     */
    public boolean enableCompression()
    {
        // Compression is on; V5 and V6 return the same.
        return true;
    }

    /**
     * Each subclass overrides this, handles the ids whose events differ at its version and passes
     * the rest to super. Because the oldest class is asked first, its choice wins: V2 returns
     * nPopQueueV2 for QUEUE_POP, while V3 falls through to V8 and gets nPopQueueV8.
     */
    protected nEvent getObject(int anID)
    {
        switch (anID)
        {
            case ADD_CHANNEL:
                return new nMakeChannel();
            case DEL_CHANNEL:
                return new nDeleteChannel();
            case GET_LAST_EID:
                return new nGetLastEID();
            case PURGE:
                return new nPurge();
            case USER_FIND:
                return new nUserFind();
            case MOD_CHANNEL:
                return new nChangeAttributes();
            case GET_LAST_STORED_EID:
                return new nGetLastStoredEID();
            case PUBLISH_REQUEST:
                return new nPublished();
            case PUBLISHED:
                return new nPublished();
            case PUBLISHED_JOIN:
                return new nPublishedJoin();
            case USER_SUBSCRIBE:
                return new nUserSubscribe();
            case USER_TX_COMMIT:
                return new nTXCommit();
            case USER_TX_ABORT:
                return new nTXAbort();
            case USER_UNSUBSCRIBE:
                return new nRemoveSub();
            case USER_TX_ISCOMMITTED:
                return new nTXIsCommitted();
            case USER_TX_PUBLISH_COMMIT:
                return new nTXPublishCommit();
            case USER_CONNECTION_REQUEST:
                return new nConnectionSubscribe();
            case USER_TX_PUBLISH_REQUEST:
                return new nTXPublishRequest();
            case USER_FLOW_CONTROL:
                return new nFlowControl();
            case USER_GET_CHANNEL_LIST:
                return new nGetChannelList();
            case ADD_JOIN:
                return new nAddJoin();
            case DEL_JOIN:
                return new nDelJoin();
            case USER_GET_JOIN:
                return new nGetJoin();
            case ADD_REALM:
                return new nAddRealm();
            case DEL_REALM:
                return new nDelRealm();
            case GET_REALM:
                return new nGetRealm();
            case QUEUE_POP:
                return new nPopQueue();
            case QUEUE_DETAILS:
                return new nGetDetails();
            case QUEUE_PEEK:
                return new nPeekQueue();
            case CLIENT_CANCEL_REQUESTS:
                return new nCancelRequests();
            case ADD_CHANNELS:
                return new nMakeChannels();
            case DEL_CHANNELS:
                return new nDeleteChannels();
            case PING:
                return new nPing();
            case SECURITY_EXCEPTION:
                return new nSecurity();
            case SERVER_DISCONNECT:
                return new nServerDisconnect();
            case SERVER_REDIRECT:
                return new nServerRedirect();
            case REDIRECTION:
                return new nRedirection();
            case TIMEOUT_VALUES:
                return new nTimeOutUpdate();
            case HEARTBEAT:
                return new nHeartBeat();
            case SERVER_HANDSHAKE:
                return new nServerHandshake();
            case CLIENTHEARTBEAT:
                return new nClientHeartBeat();
            case HASQUORUM:
                return new nHasQuorum();
            case FIND_SUBSCRIBE:
                return new nFindAndSubscribe();
            case EXCEPTION:
                return new nExceptionEvent();
            case CHANNEL_CONNECTION_UPDATE:
                return new nConnectionUpdate();
            case MGR_NAMEDSUB:
                return new nManageNamedSub();
            case ACK_NAMEDSUB:
                return new nAckEvent();
            case INDEXED_DURABLE_PURGE:
                return new nIndexedDurablePurgeEvent();
            case SHARED_DURABLE_ITERATE:
                return new nIndexedDurableViewerEvent();
			case SERVER_EXTENSION:
				return new nServerExtensionEvent();
			case CHANNEL_ITERATE:
				return new nChannelIterate();
			case QUEUE_TRANSACTION:
				return new nQueueTransactionStatus();
			case DATA_STREAM_PUBLISH:
				return new nDataStreamPublish();
			case DATA_GROUP_ADMIN:
				return new nDataGroupAdmin();
			case DATA_GROUP_UPDATE:
				return new nStreamStatusUpdate();
			case PURGE_REQUEST:
				return new nPurgeRequest();                
            case MULTICAST_CONNECTION_DETAILS: 
                return new nMulticastDetails();
			case BATCH_PUBLISH:
				return new nBatchPublish();
		    case PLACE_HOLDER:
		        return new nPlaceHolder();
            // Ids 120 and 121 map to null. Both lie beyond the table, so this affects only direct
            // callers of getObject.
            case 120:
                return null;
            case 121:
                return null;
			// Any other id gets an nEmptyEvent. This includes 0, the unused numbers, and constants
			// with no case here such as SERVER_JOIN or CLUSTER_EVENT.
			default:
                return new nEmptyEvent();
        }
    }

    /**
     * @see com.zalvavio.foundation.io.fBaseEventFactory#getEvent(int)
     */
    public fBaseEvent getEvent(int id)
    {
        // Negative ids, and ids of MAX_EVENT_ID or more, have no slot and give null rather than an
        // exception.
        if (id >= myEventGenerator.length || id < 0)
            return null;

        nEvent myGenerator = myEventGenerator[id];
        // A slot is null where getObject returned null for it, as V2 does for SERVER_REDIRECT.
        if (myGenerator == null)
            return null;

        nEvent myEvent = myGenerator.createInstance();

        if (myEvent != null)
        {
            // Stamping the requested id matters because one class can serve several ids:
            // getEvent(9) and getEvent(10) both come from an nPublished prototype and differ in
            // this id.
            myEvent.setId(id);
        }

        return myEvent;
    }

    /**
     * @see com.zalvavio.foundation.io.fBaseEventFactory#getEventId(fBaseEvent)
     */
    public int getEventId(fBaseEvent e)
    {
        return e.getId();
    }

    public String getName(int id)
    {
        // Returns a display label for an id, or null. Labels need not be unique: PUBLISHED and
        // PUBLISHED_JOIN both give Publish Event, and both commit ids give TX Commit.
        switch (id)
        {
            case (PING):
                return "Ping Message";
            case (ADD_CHANNEL):
                return "Make Channel";
            case (DEL_CHANNEL):
                return "Delete Channel";
            case (GET_LAST_EID):
                return "Last EID";
            case (PURGE):
                return "Purge Channel";
            case (USER_FIND):
                return "Find Channel";
            case (MOD_CHANNEL):
                return "Modify Channel";
            case (GET_LAST_STORED_EID):
                return "Last Stored EID";
            case (PUBLISH_REQUEST):
                return "Publish Request";
            case (PUBLISHED):
                return "Publish Event";
            case (PUBLISHED_JOIN):
                return "Publish Event";
            case (USER_SUBSCRIBE):
                return "Subscribe";
            case (USER_TX_COMMIT):
                return "TX Commit";
            case (USER_TX_ABORT):
                return "TX Abort";
            case (USER_TX_PUBLISH_REQUEST):
                return "TX Publish Request";
            case (USER_TX_ISCOMMITTED):
                return "Is Committed";
            case (USER_TX_PUBLISH_COMMIT):
                return "TX Commit";
            case (USER_CONNECTION_REQUEST):
                return "Connection Listener";
            case (USER_FLOW_CONTROL):
                return "Flow Control";
            case (USER_UNSUBSCRIBE):
                return "Unsubscribe";
            case (USER_GET_CHANNEL_LIST):
                return "Channel List";
            case (ADD_JOIN):
                return "Add Join";
            case (DEL_JOIN):
                return "Del Join";
            case (USER_GET_JOIN):
                return "Get Join";
            case (ADD_REALM):
                return "Add Realm";
            case (DEL_REALM):
                return "Del Realm";
            case (GET_REALM):
                return "Get Realm";
            case (QUEUE_POP):
                return "Queue Pop";
            case (QUEUE_DETAILS):
                return "Queue Details";
            case (QUEUE_PEEK):
                return "Queue Peek";
            case (ADD_CHANNELS):
                return "Make Channels";
            case (DEL_CHANNELS):
                return "Delete Channels";
            case (SECURITY_EXCEPTION):
                return "Security Exception";
            case (SERVER_DISCONNECT):
                return "Server Disconnect";
            case (REDIRECTION):
                return "Redirection";
            case (TIMEOUT_VALUES):
                return "Client Timeout values";
            case (SERVER_JOIN):
                return "Server Join";
            case (HEARTBEAT):
                return "HeartBeat";
            case (SERVER_HANDSHAKE):
                return "Server Handshake";
            case (CLIENTHEARTBEAT):
                return "Client Heartbeat";
            case (HASQUORUM) :
                return "CLuster Quorum Check";
                
            case (FIND_SUBSCRIBE):
                return "Find and Subscribe";
            case (EXCEPTION):
                return "Exception";
            case (CHANNEL_CONNECTION_UPDATE):
                return "Connection Update";
            case (MGR_NAMEDSUB):
                return "Named Sub Mgr";
            case (ACK_NAMEDSUB):
                return "Ack Event";
			case (SERVER_EXTENSION):
				return "Server Extension";
			case (CHANNEL_ITERATE):
			    return "Channel Iterate";
			case (QUEUE_TRANSACTION):
			    return "Queue Transaction";
			case (DATA_STREAM_PUBLISH):
			    return "Data Stream Publish";
			case (DATA_GROUP_ADMIN):
			    return "Data Group Admin";
			case (DATA_GROUP_UPDATE):
			    return "Data Group Update";
			case (MULTICAST_CONNECTION_DETAILS):
			    return "Client Multicast details event";
			case (BATCH_PUBLISH):
			    return "Batch Publish";
			case(CLUSTER_QUEUE):
			    return "Cluster Queue Transaction";
			case(PLACE_HOLDER):
			    return "place holder";
            // 150 is OOB_PLACEHOLDER.
            case 150:
                return "Multicast OOB";
                
                
        }
        // Ids with no case here give null, including table ids such as CLIENT_CANCEL_REQUESTS or
        // PURGE_REQUEST.
        return null;
    }

    /**
     * @see com.zalvavio.foundation.io.fBaseEventFactory#getKeepAlive()
     */
    public fBaseEvent getKeepAlive()
    {
        // This is built straight from getObject rather than from the table, so it is a new event
        // on each call. Its class follows the override chain, so V2 yields nHeartBeatV2, and no id
        // is stamped on it here.
        return getObject(sHeartBeatId);
    }

    public fBaseEvent getKeepAlive(fConnection aConnection)
    {
        // Carries the connection's current, minimum and maximum response times. V2 overrides this
        // to return a no-argument nHeartBeatV2.
        return new nHeartBeat(aConnection.getCurrentResponseTime(), aConnection.getMinResponseTime(), aConnection.getMaxResponseTime());
    }

    /**
     * @see com.zalvavio.foundation.io.fBaseEventFactory#close()
     */
    public void close()
    {
    }

    /**
     * @see com.zalvavio.foundation.io.fBaseEventFactory#write(fBaseEvent, fEventOutputStream)
     */
    public void write(fBaseEvent theEvent, fEventOutputStream theStream) throws IOException
    {
        // Because of the cast, an event that is not an nEvent throws ClassCastException. A deleted
        // event is dropped whole, id included, so the reader never sees it.
        if (((nEvent) theEvent).isDeleted())
        {
            return;
        }
        // The id goes first so that read can pick the class before any payload bytes arrive.
        theStream.writeInt(theEvent.getId());
        theEvent.writeExternal(theStream);
    }


    /**
     * @see com.zalvavio.foundation.io.fBaseEventFactory#read(fConnection, fOutOfBandEventHandler[])
     */
    public fBaseEvent read(fConnection theConnection,
                           fOutOfBandEventHandler[] thePluginHandlers) throws Exception
    {
        // Each message starts with the id that write put there.
        int myNextEvent = theConnection.eventIn.readInt();

        // A leading zero id is skipped and the next id read instead
        if ( myNextEvent == 0 )
        {
            // Only one zero is skipped. A second zero passes on to getEvent(0), which in this
            // class uses the nEmptyEvent prototype in slot 0.
            myNextEvent = theConnection.eventIn.readInt();
        }
        fBaseEvent myEvent = getEvent(myNextEvent);
        if (myEvent == null)
        {
            // Plugin handlers are indexed by id and are consulted only when the factory has no
            // event for that id, so they cannot replace an id that has one. The handler gets the
            // connection to read its request, and the placeholder keeps the result non-null.
            if(thePluginHandlers!=null && myNextEvent >= 0 && myNextEvent < thePluginHandlers.length
                    && thePluginHandlers[myNextEvent]!=null) {
                thePluginHandlers[myNextEvent].handleRequest(theConnection);
                return new nOOBPlaceHolder();
            }
            else if (myNextEvent == 120)
            {
                // Handles id 120 when no handler claims it. Locking eventOut gives its monitor,
                // which notify and wait need. If the connection is already switching to
                // multiplexing, a thread waiting on eventOut is woken and this one waits up to
                // 1000 ms, releasing the lock meanwhile; otherwise the multiplexed driver is
                // started here.
                synchronized ( theConnection.eventOut )
                {
                    if (theConnection.isChangingToMultiplexing())
                    {
                        theConnection.eventOut.notify();
                        theConnection.eventOut.wait(1000);
                    }
                    else
                    {
                        theConnection.initialiseMultipexedDriver(true, null);
                    }
                }
                return new nOOBPlaceHolder();
            }
            else if (myNextEvent == 8)
            {
                // Skip the 4 bytes that follow this id
                byte buffer[] = new byte[4];
                
                // A read may return fewer bytes than asked for, so the loop repeats until all 4
                // bytes are in, and end of stream (-1) becomes an IOException. The event stays
                // null, so read returns null after the skip.
                int byteCount = 0;
                
                while (byteCount != buffer.length)
                {
                    int newByteCount = theConnection.eventIn.read(buffer, byteCount, buffer.length - byteCount);
                    if (newByteCount < 0)
                    {
                        throw new IOException("Stream closed");
                    }
                    byteCount += newByteCount;
                }                
            }
        } 
        else
            myEvent.readExternal(theConnection.eventIn);

        // For any other id with no event, the result is null and no payload bytes are read.
        return myEvent;
    }
}
