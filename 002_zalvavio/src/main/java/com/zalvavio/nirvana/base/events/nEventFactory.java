/*
 * Maps integer event ids from the wire to event objects and writes events back with their id in
 * front. Each factory builds a table of prototype events, one per id below MAX_EVENT_ID, by
 * calling getObject once per slot; getEvent then clones a prototype through createInstance and
 * stamps the id on it. read pulls the id from a connection, resolves it, passes ids with no event
 * to out-of-band handlers or to the multiplexing switch, and otherwise lets the event read its own
 * body. Per-version factories live in a static array, indexed by version minus
 * LowestSupportedVersion.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fOutOfBandEventHandler;

import java.io.IOException;

/**
 * This is the base factory for other event factories
 * <p>
 * Title: nEventFactory
 * </p>
 * <p>
 * Description: This is the base factory for other event factories
 * </p>
 */
public class nEventFactory extends nBaseEventFactory {

    static public final int Version_10 = 10;

    static public final int Version_11 = 11;

    static public final int Version_12 = 12;

    static public final int Version_13 = 13;

    static public final int Version_14 = 14;

    static public final int Version_15 = 15;
    
    /**
     * The version reported by getVersion, and the one getDefault looks up.
     */
    static public final int MainVersion = Version_15;

    /**
     * Base offset for myFactories: version v lives at index v - 10, so versions 10 to 15 use
     * indexes 0 to 5.
     */
    static public final int LowestSupportedVersion = Version_10;

    /**
     * Built during class initialisation, so getDefault works as soon as the class is loaded.
     */
    static private final nEventFactory[] myFactories = setupFactory();

    static private nEventFactory[] setupFactory()
    {
        // Six slots, one for each version from Version_10 to Version_15.
        nEventFactory[] factories = new nEventFactory[6];
        
        // Only the Version_15 slot, index 5, is filled here; the others stay null until
        // setInstance stores a factory, so getInstance(10) to getInstance(14) return null until
        // then.
        factories[Version_15-LowestSupportedVersion] = new nEventFactory();
        
        
        return factories;
    }
    

    /**
     * 
     * @param version
     * @return get the event factory for a particular version
     */
    public static nEventFactory getInstance(int version)
    {
        // Version 15 maps to index 5. A version outside 10 to 15 gives an index outside 0 to 5,
        // which throws ArrayIndexOutOfBoundsException.
        return myFactories[version - LowestSupportedVersion];
    }

    /**
     * 
     * @return get the default event factory for the version of the code
     */
    public static nEventFactory getDefault()
    {
        return getInstance(MainVersion);
    }

    /**
     * 
     * @param factory
     * @param version
     */
    public static void setInstance(nEventFactory factory, int version)
    {
        // Writers lock the array itself; getInstance reads the slot without taking this lock.
        synchronized (myFactories)
        {
            myFactories[version - LowestSupportedVersion] = factory;
        }
    }

    /**
     * Event type ids written as the leading int of every event on the wire by write and read back
     * by read. Values below MAX_EVENT_ID index myEventGenerator directly.
     */
    public static final int ADD_CHANNEL = 1;

    public static final int DEL_CHANNEL = 2;

    public static final int GET_LAST_EID = 3;

    public static final int PURGE = 4;

    public static final int USER_FIND = 5;

    public static final int MOD_CHANNEL = 6;

    public static final int GET_LAST_STORED_EID = 7;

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
    
    /** server join request */
    public static final int SERVER_JOIN = 60;

    public static final int JOIN_RESTART = 61;
    
    /** Admin/Securty Event for adding the Security Acl at Interface level */
    public static final int SECURITY_INTERFACE_ACL = 62;
    
    public static final int SECURITY_CONTAINER_ACL = 63;
    
    public static final int SECURITY_GROUP = 64;

    public static final int HEARTBEAT = 65;

    public static final int SERVER_HANDSHAKE = 66;

    public static final int CLIENTHEARTBEAT = 67;
    
    /** cluster admin event to check for a quorum */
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
    
    public static final int CLUSTER_INDEX_MANAGEMENT = 84;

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

    public static final int SHARED_DURABLE_RECOVERY = 97;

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
    
    public static final int CHANNEL_NOT_FOUND_EXCEPTION_EVENT = 114;
    
    /** Place holder event */
    public static final int PLACE_HOLDER = 115;
    
    /**
     * Length of myEventGenerator, so the table covers ids 0 to 114 and getEvent returns null for
     * 115 and above.
     */
    public static final int MAX_EVENT_ID = 115;

    /** Multicast out of bound events */
    public static final int OOB_PLACEHOLDER = 150;
    
    /**
     * Prototype table: each slot holds an instance used only to produce fresh events through
     * createInstance.
     */
    protected nEvent myEventGenerator[] = new nEvent[MAX_EVENT_ID];

    public nEventFactory()
    {
        // getObject is overridable, so a subclass's getObject runs here during construction,
        // before that subclass's own fields are initialised.
        for (int i = 0; i < myEventGenerator.length; i++)
        {
            myEventGenerator[i] = getObject(i);
        }
    }

	/**
	 * Get the current version of this event factory
	 *
	 * @return The version of this event factory
	 */
    public int getVersion() {
        // Always MainVersion, whichever myFactories slot this factory was installed under.
        return MainVersion;
    }
    
    /**
	 * @return is multicasting enabled
	 */
	public boolean isMulticastEnabled()
	{
        return true;
	}
    /**
	 * Is compression enabled
	 *
	 * @return If compression is enabled
	 */
    public boolean enableCompression() {
        return true;
    }

	/**
	 * Get the the id of this event
	 *
	 * @param event The event we want the id of
	 * @return The ID
	 */
    public int getEventId(fBaseEvent event) {
        return event.getId();
    }
    
    /**
     * @param id of the event
     * @return the event that corresponds to the id or null if not found
     */
    public nEvent getEvent(int id) {
        // Negative ids and ids at or above 115 give null, which read treats as a possible
        // out-of-band or control id.
        if ((id >= myEventGenerator.length)||(id<0))
        {
            return null;
        }
        // createInstance gives a new object each call, so callers never share the prototype; e.g.
        // getEvent(2) yields a fresh nDeleteChannel whose id is then set to 2.
        nEvent event = myEventGenerator[id].createInstance();
        if (event != null)
        {
            event.setId(id);
        }
        return event;
    }

	
	/**
	 * Read any off the wire events
	 *
	 * @param con The connection to read from
	 */
    public nEvent read(fConnection con, fOutOfBandEventHandler[] myOOBHandlers) throws IOException {
		nEvent event;
		
        // Read the leading event id; the order is the one write uses: id first, then the event
        // body.
        int iEventId = con.eventIn.readInt();
        // A single leading zero int is consumed and the id is taken from the next int; only one
        // zero is skipped.
        if (iEventId==0)
        {
            iEventId = con.eventIn.readInt();
        }
        
		event = getEvent(iEventId);

		boolean skipEvent = false;

		// Only ids with no event, i.e. negative or 115 and above, reach the handlers, and only
		// when the id also indexes a non-null handler in the array.
		if(event == null && myOOBHandlers != null
				&& iEventId >= 0 && iEventId < myOOBHandlers.length
				&& myOOBHandlers[iEventId] != null)
		{
			skipEvent = true;
			// The handler reads whatever it needs from the connection itself, so readExternal must
			// not run for this event afterwards.
			myOOBHandlers[iEventId].handleRequest(con);
		}

		// A placeholder is returned rather than null so callers can tell an id handled out of band
		// from an unknown one.
		if (skipEvent) {
			event = new nOOBPlaceHolder();
		}
		else if (event == null) {
			// Switch of the connection to the multiplexed driver
			if (iEventId == 120) {
                // Locking eventOut serialises this switch with other users of the output stream
                // and is required for the notify and wait calls below.
                synchronized(con.eventOut) {
                    // If a switch to multiplexing is already under way, wake the thread waiting on
                    // eventOut and then wait up to one second; wait releases the lock meanwhile so
                    // that thread can proceed. An interrupt ends the wait early and is ignored.
                    if (con.isChangingToMultiplexing()) {
                        con.eventOut.notify(); // Release initializer 
                        try {
                            con.eventOut.wait(1000); // Wait for client   
                        } catch (InterruptedException ie) {} // IGNORE
                    } else {
                        // Otherwise this side starts the multiplexed driver itself.
                        con.initialiseMultipexedDriver(true, null);
                    }
                }
				// Nothing follows id 120 on the stream for this factory to read, so the
				// placeholder skips readExternal.
				skipEvent = true;
				event = new nOOBPlaceHolder();
			}
			else if (iEventId == 8)
			{
				// Wait for 4 bytes to come in.
                byte[] addrByte = new byte[4];
				// InputStream.read may return fewer bytes than asked for, so the loop below keeps
				// reading until exactly 4 bytes have arrived.
				int totalRead = con.eventIn.read(addrByte);
				while(totalRead != 4)
				{
					int len = con.eventIn.read(addrByte, totalRead, 4 - totalRead);
					// A negative count means end of stream, reported as an IOException instead of
					// looping forever.
					if (len<0)
					{
						throw new IOException("Stream closed");
					}
                    // The four bytes are read only to clear them from the stream; the method then
                    // returns null for this id.
                    totalRead = totalRead + len;
				}
			}
		}
		
		if(event != null && !skipEvent){
			// readExternal reads the body through performRead and then expects a zero frame int,
			// throwing an IOException with a dump of up to 100 following bytes if it sees anything
			// else.
			event.readExternal(con.eventIn);
			return event;
		}
		
		// Here event is a placeholder, or null for an id with no event, no handler and no special
		// meaning.
		return event;
	}

 

    /**
     *  Get a name for the event type.
     * This is used to allow pretty printing of incoming events.
     *  @param id the ID of the event
     * 
     */
    public String getName(int id)
    {
        // Display names for logging. Ids without a case, such as CLIENT_CANCEL_REQUESTS or
        // SERVER_REDIRECT, fall through to null.
        switch (id)
        {
        case ADD_CHANNEL:
            return "Make Channel";

        case DEL_CHANNEL:
            return "Delete Channel";

        case GET_LAST_EID:
            return "Last EID";

        case PURGE:
            return "Purge Channel";

        case USER_FIND:
            return "Find Channel";

        case MOD_CHANNEL:
            return "Modify Channel";

        case GET_LAST_STORED_EID:
            return "Last Stored EID";

        case PUBLISH_REQUEST:
            return "Publish Request";

        case PUBLISHED:
            return "Publish Event";

        // Shares its name with PUBLISHED, so a name does not identify an id uniquely; the same
        // holds for the two "TX Commit" entries.
        case PUBLISHED_JOIN:
            return "Publish Event";

        case USER_SUBSCRIBE:
            return "Subscribe";

        case USER_TX_PUBLISH_REQUEST:
            return "TX Publish Request";

        case USER_TX_COMMIT:
            return "TX Commit";

        case USER_TX_ABORT:
            return "TX Abort";

        case USER_UNSUBSCRIBE:
            return "Unsubscribe";

        case USER_TX_ISCOMMITTED:
            return "Is Committed";

        case USER_TX_PUBLISH_COMMIT:
            return "TX Commit";

        case USER_CONNECTION_REQUEST:
            return "Connection Listener";

        case USER_FLOW_CONTROL:
            return "Flow Control";
            
        case USER_GET_CHANNEL_LIST:
            return "Channel List";

        case ADD_JOIN:
            return "Add Join";

        case DEL_JOIN:
            return "Del Join";

        case USER_GET_JOIN:
            return "Get Join";

        case ADD_REALM:
            return "Add Realm";

        case DEL_REALM:
            return "Del Realm";

        case GET_REALM:
            return "Get Realm";

        case QUEUE_POP:
            return "Queue Pop";

        case QUEUE_DETAILS:
            return "Queue Details";

        case QUEUE_PEEK:
            return "Queue Peek";

        case ADD_CHANNELS:
            return "Make Channels";

        case DEL_CHANNELS:
            return "Delete Channels";

        case PING:
            return "Ping Message";

        case SERVER_JOIN:
            return "Server Join";

        case SECURITY_EXCEPTION:
            return "Security Exception";

        case SERVER_DISCONNECT:
            return "Server Disconnect";

        case REDIRECTION:
            return "Redirection";
            
        case TIMEOUT_VALUES:
            return "Client Timeout values";
            
        case SERVER_HANDSHAKE:
            return "Server Handshake";
        case HEARTBEAT:
            return "HeartBeat";

        case CLIENTHEARTBEAT:
            return "Client Heartbeat";

        case HASQUORUM:
            return "CLuster Quorum Check";

        case EXCEPTION:
            return "Exception";

        case CHANNEL_CONNECTION_UPDATE:
            return "Connection Update";
            
        case FIND_SUBSCRIBE:
            return "Find and Subscribe";

        case MGR_NAMEDSUB:
            return "Named Sub Mgr";

        case ACK_NAMEDSUB:
            return "Ack Event";

        case SHARED_DURABLE_ITERATE:
            return "Shared Durable Iterator";

		case SERVER_EXTENSION:
			return "Server Extension";

        case CHANNEL_ITERATE:
            return "Channel Iterate";
            
        case QUEUE_TRANSACTION:
            return "Queue Transaction";
            
        case DATA_STREAM_PUBLISH:
        	return "Data Stream Publish";
            
        case DATA_GROUP_ADMIN:
            return "Data Group Admin";
        
        case DATA_GROUP_UPDATE:
            return "Data Group Update";

        case SHARED_DURABLE_RECOVERY:
            return "Shared Durable Recovery";
            
        case MULTICAST_CONNECTION_DETAILS:
            return "Client Multicast details event";
        
        case BATCH_PUBLISH:
            return "Batch Publish";
        
        case INDEXED_DURABLE_PURGE:
            return "Indexed Durable Purge";

        case CLUSTER_QUEUE:
            return "Cluster Queue Transaction";

        case CHANNEL_NOT_FOUND_EXCEPTION_EVENT:
            return "Channel not found exception";

            case PLACE_HOLDER:
                return "place holder";

        // Ids above the table, such as 150, can still be named here even though getEvent returns
        // null for them.
        case OOB_PLACEHOLDER:
            return "Multicast OOB";
        }

        return null;
    }

    
    /**
     * @param id of the event
     * @return the event that corresponds to the id, an empty event if unknown, or null for reserved ids
     */
    protected nEvent getObject(int id)
    {
        // Supplies the prototype for each table slot. Subclasses can override it to add or replace
        // event types for their own version.
        switch (id)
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

        // Publish requests and published events share one implementation; the id set by getEvent
        // is what tells them apart.
        case PUBLISH_REQUEST:
            return new nPublished();

        case PUBLISHED:
            return new nPublished();

        case PUBLISHED_JOIN:
            return new nPublishedJoin();

        case USER_SUBSCRIBE:
            return new nUserSubscribe();

        case USER_TX_PUBLISH_REQUEST:
            return new nTXPublishRequest();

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
        
        case TIMEOUT_VALUES:
            return new nTimeOutUpdate();

        case SECURITY_EXCEPTION:
            return new nSecurity();

        case SERVER_DISCONNECT:
            return new nServerDisconnect();

        case REDIRECTION:
            return new nRedirection();

        case SERVER_REDIRECT:
            return new nServerRedirect();

        case HEARTBEAT:
            return new nHeartBeat();

        case SERVER_HANDSHAKE:
            return new nServerHandshake();
        
        case CLIENTHEARTBEAT:
            return new nClientHeartBeat();

        case HASQUORUM:
            return new nHasQuorum();
        case EXCEPTION:
            return new nExceptionEvent();

        case CHANNEL_CONNECTION_UPDATE:
            return new nConnectionUpdate();
            
        case FIND_SUBSCRIBE:
            return new nFindAndSubscribe();
            
        case INDEXED_DURABLE_PURGE:
            return new nIndexedDurablePurgeEvent();

        case MGR_NAMEDSUB:
            return new nManageNamedSub();            

        case ACK_NAMEDSUB:
            return new nAckEvent();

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
            
        case DATA_GROUP_ADMIN :
            return new nDataGroupAdmin();
        
        case DATA_GROUP_UPDATE :
            return new nStreamStatusUpdate();

        case PURGE_REQUEST :
            return new nPurgeRequest();

        case MULTICAST_CONNECTION_DETAILS:
            return new nMulticastDetails();

        case BATCH_PUBLISH:
            return new nBatchPublish();

        case CHANNEL_NOT_FOUND_EXCEPTION_EVENT:
            return new nChannelNotFoundExceptionEvent();

        case PLACE_HOLDER:
            return new nPlaceHolder();

        // Ids reserved for multicast out of band events
        case 120:
        // Ids reserved for out-of-band multicast events map to no event, so read can route them to
        // handlers instead.
        case 121:
            return null;

        }

        // Any id without a case, e.g. 0, 8 or 24, gets an nEmptyEvent, whose body is empty, so
        // reading it consumes only the trailing zero frame int.
        return new nEmptyEvent();
    }

    /**
	 * Returns an instance of the keep alive event.
	 * @return the keep alive event.
	 */
    public nEvent getKeepAlive() {
        // Calls getObject directly rather than getEvent, so setId is not called here; the id is
        // whatever the nHeartBeat constructor sets.
        return getObject(HEARTBEAT);
    }

	/**
	 * 
	 * @return An instance of the event keep alive per connection.
	 */
    public nEvent getKeepAlive(fConnection con) {
        // Builds a heartbeat carrying the connection's current, minimum and maximum response
        // times.
        return new nHeartBeat(
                con.getCurrentResponseTime(),
                con.getMinResponseTime(),
                con.getMaxResponseTime());
    }
    
    /**
     * Set the maximum size of a buffer that can handled by this factory
     * @param size
     */
    public void setMaxBufferSize(int size){
        
    }
    
    /**
     * A simpler method of writing events which should reduce the impact network checks
     * @param event
     * @param eventOut
     * @throws IOException
     */
    public void write(nEvent event, fEventOutputStream eventOut) throws IOException 
    {
        // if this is a deleted event then we don't send it
        if (event.isDeleted()) {
            // Deleted events are dropped silently: neither the id nor any body is written.
            return;
        }
        // The id goes first so the reading side's read can pick the event type before the body
        // arrives.
        eventOut.writeInt(event.getId());
        // writeExternal writes either the cached bytes verbatim, when a cache exists and the
        // stream can compress binary, or performWrite's output followed by a zero int that
        // readExternal checks as the frame byte.
        event.writeExternal(eventOut);
    }

	/**
	 * Closes this factory; there is nothing to release.
	 */
    public void close() {
    }
    
 
}
