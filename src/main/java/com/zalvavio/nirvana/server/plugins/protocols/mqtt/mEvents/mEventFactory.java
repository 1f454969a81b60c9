/*
 * Decodes incoming MQTT packets into mBaseEvent objects, passes them to an mEventDispatcher to get
 * realm events, and writes realm responses and MQTT replies back to the client. read and write
 * share the myRequests map: read files each synchronous realm request under a fresh request id,
 * and write removes it when the realm answers, wakes any waiter and lets the original packet build
 * its reply. All writes to the output stream are serialized on the factory's own monitor. close
 * tears down session registration, the driver, the client context and cluster state, and runs its
 * teardown only once.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fOutOfBandEventHandler;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.auth.fAuthentication;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nHeartBeat;
import com.zalvavio.nirvana.base.events.nRemoteClientStateEvent;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.base.events.nServerDisconnect;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.events.nTXCommit;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.server.api.protocol.ProtocolDriver;
import com.zalvavio.nirvana.server.api.protocol.ProtocolEventFactory;
import com.zalvavio.nirvana.server.api.protocol.ProtocolHelper;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mConnection;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mBaseEvent;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mBaseRequestEvent;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mDisconnect;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mInitialHandshake;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mKeepAlive;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mPubAck;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mPublishComplete;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mPublishReceived;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mPublishRelease;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mPublished;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mUserSubscribe;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mUserUnsubscribe;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.handlers.mEventDispatcher;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.session.mSessionStateManager;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mMQTTDriver;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mMQTTKeepAliveTimeOut;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.io.IOException;
import java.io.InputStream;

public abstract class mEventFactory extends ProtocolEventFactory
{
    protected final ProtocolDriver myDriver;
    protected long myTimeout;
    protected int mySessionId;
    private final mClientContext myContext;
    /**
     * Pending synchronous realm requests keyed by request id. read inserts and write removes, both
     * while holding the map's own monitor.
     */
    private final Long2ObjectOpenAddressingHashMap<mRequestReply> myRequests = new Long2ObjectOpenAddressingHashMap<mRequestReply>();
    private final mServerRequestManager myRequestManager = new mServerRequestManager();
    /**
     * Incremented once per synchronous request in read and never reset, so ids grow for the life
     * of the factory and wrap on int overflow.
     */
    private int myRequestId;
    private mConnection myConnection;
    /**
     * Set true by readEvent when the first mInitialHandshake arrives, so a second one is treated
     * as a protocol violation. close clears it.
     */
    protected boolean isConnected;
    /**
     * When true, close passes false to myContext.close; otherwise it passes true.
     */
    private boolean isClientDisconnect;
    private boolean isCleanSession = false;
    /**
     * Guards close so that later calls, including the ones made from readEvent and write, return
     * without repeating the teardown.
     */
    private boolean isClosed = false;
    private final mEventDispatcher myDispatcher;
    private long myServerSessionId;


    /**
     * Starts as the driver's stream; setConnection replaces it with the connection's stream. Every
     * packet written by this factory goes through it.
     */
    private fEventOutputStream myOS;

    public mEventFactory(ProtocolDriver aDriver)
    {
        myContext = new mClientContext(this);
        myTimeout = fConnection.getKeepAlive();
        isConnected = false;
        isClientDisconnect = false;
        myDispatcher = new mEventDispatcher(this);
        myDriver = aDriver;
        // The driver must be an mMQTTDriver, or this cast throws ClassCastException.
        myOS = ((mMQTTDriver)myDriver).getEventOutputStream(); 
    }

    public void close()
    {    	
    	close(false);
    }
    
    
    @Override
    public void close(boolean retainClientId)
    {
    	// The flag is set before any teardown step, so a failure later in close does not allow a
    	// second attempt.
    	if (isClosed) {
    		return;
    	}
    	
    	isClosed = true;
        
        try
        {
        	mSessionStateManager.getInstance().deregister(this);
            if (mConstants.sDebug){
                DebugLog("Closing mEventFactory for Client " + myContext.getClientID());
            }
    
            
            try {
            	// Driver failures are swallowed so that closing the context, the cluster notice
            	// and the finally block still run.
            	if (myDriver != null && !myDriver.isClosed()) {
            		myDriver.close();
            	}
            }
            catch (Exception e) {
            }
            
            myContext.close(!isClientDisconnect);   
    
            // A disconnect notice goes out only in a started cluster with a known client id, and
            // isConnected is cleared first so it is sent at most once.
            if(ProtocolHelper.isClustered() && nClusterManager.isStarted() && myContext.getClientID()!=null)
            {
                if(isConnected){
                    isConnected=false;
                    nRemoteClientStateEvent rcse = new nRemoteClientStateEvent();
                    rcse.setState(2L);
                    fEventDictionary dict = rcse.getDictionary();
                    dict.put("ClientID", myContext.getClientID());
                    dict.put("Realm", ProtocolHelper.getRealmName());
                    nServerDisconnect ne = new nServerDisconnect();
                    ne.setState(rcse);
                    ne.setSynchronous(false);
                    myRequestManager.userDispatchEvent(ne, this, false);
                }
            }
        } 
        finally
        {
            // The finally block runs even if teardown throws, so keep-alive tracking always stops
            // and, unless retainClientId is set, the client id is released for this factory's
            // mySessionId.
            isConnected = false;
            mMQTTKeepAliveTimeOut.getInstance().removeConnection(this);    
            
            if (!retainClientId) {
                mSessionStateManager.getInstance().releaseClientId(myContext.getClientID(), mySessionId);            	
            }
        }
    }
    
    /**
     * Maps the 4-bit packet type to a new packet object bound to this factory. CONNECT, CONNACK,
     * SUBACK, UNSUBACK, PINGRESP and both reserved values give null, which readEvent turns into an
     * IOException.
     */
    public fBaseEvent getEvent(int type)
    {
        switch (type)
        {
            case mBaseEvent.PUBLISH:
                return new mPublished(this);
            case mBaseEvent.PUBACK:
                return new mPubAck(this);
            case mBaseEvent.PUBREC:
                return new mPublishReceived(this);
            case mBaseEvent.PUBREL:
                return new mPublishRelease(this);
            case mBaseEvent.PUBCOMP:
                return new mPublishComplete(this);
            case mBaseEvent.SUBSCRIBE:
                return new mUserSubscribe(this);
            case mBaseEvent.UNSUBSCRIBE:
                return new mUserUnsubscribe(this);
            case mBaseEvent.PINGREQ:
                return new mKeepAlive(this);
            case mBaseEvent.DISCONNECT:
                return new mDisconnect (this);


        }
        return null;
    }

    /**
     * Stores the server session id used by getSessionId and DebugLog; the result tells whether the
     * client context already holds state.
     */
    public boolean sessionAccepted(long aSessionId)
    {
        myServerSessionId = aSessionId;
        return myContext.hasState();
    }

    
    public void setClientID(String clientID)
    {
        myContext.open(clientID);
    }
    
    /**
     * Null or blank user names become anonymous. With no password, or with authentication
     * disabled, the subject is built with two arguments; otherwise a failed check throws
     * fAuthenticationException and a successful one passes true as the third argument.
     */
    public fSubject createSubject(String anAddress, String anUserName, String aPassword) throws fAuthenticationException, IOException {

    	String username = anUserName;
    	
    	if (username == null || username.trim().isEmpty()) {
    		username = "anonymous";
    	}
    	
        if(aPassword == null || !fAuthentication.authenticationEnabled){
            return new fSubject(username, anAddress);
        }
        
        if (!fAuthentication.authenticate(username, aPassword)) {
        	throw new fAuthenticationException("Authentication failed on MQTT user=" + username);
        }
        
        return new fSubject(username, anAddress, true);
    }
    
    /**
     * The flag is always recorded; a clean session resets stored state only once a client id is
     * known. Any failure while resetting is logged and rethrown as IllegalStateException.
     */
    public void setSessionState(boolean isCleanSession)
    {
        try 
        {
        	this.isCleanSession = isCleanSession;
        	if (isCleanSession) {
        		if (myContext.getClientID() != null) {
        			mSessionStateManager.getInstance().resetSession(myContext.getClientID());
        		}
        	}
        }
        catch (Exception e) {
        	mConstants.DebugLog(e);
        	throw new IllegalStateException("Could not load session state");
        }
    }

    public int getEventId(fBaseEvent anEvent)
    {
        return 0;
    }

    public int getVersion()
    {
        return 0;
    }


    public boolean isMulticastEnabled()
    {
        return false;
    }


    /**
     * The long timeout is cast to int for the driver, so values above Integer.MAX_VALUE wrap.
     */
    public void setTimeout(long timeout)
    {
        this.myTimeout = timeout;
        myDriver.setTimeout((int)this.myTimeout);
    }


    public void setClientDisconnect(boolean isClientDisconnect)
    {
        this.isClientDisconnect = isClientDisconnect;
    }
    
    

    /**
     * Asks the session manager to allocate the id with the arguments -1L and 0; false means it is
     * refused because another connection holds the same id.
     */
    public boolean validateClientID(String clientID)
    {
        if (!mSessionStateManager.getInstance().allocateClientId(clientID, -1L, 0))
        {
            DebugLog("Invalid ClientID for MQTT Connection - a connection with the same ClientID already exists on the server. (ClientID is currently set to " + clientID + ")");
            return false;
        }
        return true;
    }


    /**
     * Reads one packet, lets the dispatcher turn it into a realm event, and for synchronous events
     * assigns the next request id and files an mRequestReply so write can later match the
     * response. Returns the realm event, which may be null.
     */
    @Override
    public fBaseEvent read(fConnection aConnection, fOutOfBandEventHandler[] theExternalHandlers) throws Exception
    {
        mBaseEvent event = readEvent(myDriver.getInputStream());
        validate(event);        
        nEvent nirvanaResponse = myDispatcher.dispatch(event);        
        
        // The request id must be set before the reply is stored, because reply.getId reads it back
        // from the event.
        if (nirvanaResponse instanceof nSynchronous) {
        	nSynchronous sync = (nSynchronous)nirvanaResponse;
        	sync.setRequestId(myRequestId++);
        	mRequestReply reply = new mRequestReply(sync, event);
            
            synchronized(myRequests) {
            	myRequests.put(reply.getId(), reply);
            }
        }
        
        // With no realm event and no connection nothing is recorded; a publish that yields no
        // realm event records the fixed id 10.
        if ((nirvanaResponse != null) && (myConnection != null)) {
        	myConnection.myLastRxEventId = nirvanaResponse.getId();
        }
        else {
        	if (event instanceof mPublished && myConnection != null) {
        		myConnection.myLastRxEventId = 10;
        	}
        }
        
        return nirvanaResponse;
    }

    /**
     * Hook for subclasses to reject a packet by throwing; here it accepts every packet.
     */
    public void validate(mBaseEvent event) throws IOException {
    	      
	}

	public mBaseEvent readEvent(InputStream anInputStream) throws IOException{
        
    	// For example 0x32 gives type 3 (PUBLISH) and flags 2, which readExternal decodes as QoS
    	// 1. At end of stream read returns -1, both nibbles become 15, getEvent gives null, and
    	// the end-of-stream message is chosen.
    	int mqttoptions = anInputStream.read();
        short flags = (short)(mqttoptions & 0xF);       
        short messageType = (short)(mqttoptions >> 4 & 0xF);
        
        mBaseEvent  mEvent =  (mBaseEvent)getEvent(messageType);        
        if (mEvent == null) {
        	throw new IOException(mqttoptions < 0 ? "End of stream" : "Unsupported MQTT message type " + messageType);
        }
        mEvent.setReserved(flags);
        		
        // A second handshake on a live session marks it client-disconnected, closes it and throws,
        // before any of the packet body is read.
        if (mEvent instanceof mInitialHandshake) {
        	if (isConnected) {
                if (mConstants.sDebug){
                    DebugLog("Protocol Violation");
                }
                setClientDisconnect(true);
                close();
                throw new IOException("Protocol violation detected");        		
        	}
        	else {
        		isConnected = true;
        	}
        }
        
        // Only the low nibble is passed, so readExternal sees just the flag bits and then reads
        // the remaining length from the stream.
        mEvent.readExternal((byte)(mqttoptions & 0xF), anInputStream);
        
        
        if (mConstants.sDebug){
            DebugLog("Read MQTT event " + mEvent.getMessageTypeName()
                     + " DUP:" + mEvent.isDUPFlag()
                     + " RETAIN:" + mEvent.isRetainFlag()
                     + " QOS:" + mEvent.getQOS()
                     + " MessageID:" + mEvent.getMessageID());
        }
        return mEvent;
    }

    /**
     * Sends the packet's prebuilt reply bytes. Holding the factory monitor keeps concurrent
     * writers from interleaving bytes; setLastWrite and logging run outside it.
     */
    public void write(mBaseEvent aEvent) throws IOException
    {
    	synchronized(this) {
    		myOS.write(aEvent.getResponse());
    		myOS.flush();
    	}
        myDriver.setLastWrite();
        if (mConstants.sDebug){
            DebugLog("Written MQTT event " + aEvent.getMessageTypeName()
                     + " DUP:" + aEvent.isDUPFlag()
                     + " RETAIN:" + aEvent.isRetainFlag()
                     + " QOS:" + aEvent.getQOS()
                     + " MessageID:" + aEvent.getMessageID());
        }
    }

    /**
     * Publish packets serialize themselves through writeExternal instead of getResponse, under the
     * same monitor as other writes.
     */
    public void write(mPublished aEvent) throws IOException
    {
    	synchronized(this) {
    		aEvent.writeExternal(myOS);
    		myOS.flush();
    	}
        myDriver.setLastWrite();
        if (mConstants.sDebug){
            DebugLog("Written MQTT event " + aEvent.getMessageTypeName()
                     + " DUP:" + aEvent.isDUPFlag()
                     + " RETAIN:" + aEvent.isRetainFlag()
                     + " QOS:" + aEvent.getQOS()
                     + " MessageID:" + aEvent.getMessageID());
        }
    }

    /**
     * Sends a realm event to the client. Nulls and heartbeats are dropped, publishes go straight
     * out, and synchronous events are matched to their pending request: the waiter is woken, the
     * MQTT request may build its own reply, and otherwise the request manager or the switch below
     * decides.
     */
    public void write(fBaseEvent anEvent, fEventOutputStream theOS) throws IOException
    {    	
    	
    	// Event ids are recorded before the closed check, so they change even when the write then
    	// fails; every mBaseEvent records the fixed id 10.
    	if ((anEvent != null) && (myConnection != null)) {
    		if (anEvent instanceof mBaseEvent) {
    			myConnection.myLastTxEventId = 10;
    		}
    		else {
    			myConnection.myLastTxEventId = anEvent.getId();
    		}    		
    	}    	    	
    	    	
        // A closed driver fails the write with IOException. setLastWrite runs even for null events
        // and heartbeats, which are then dropped.
        if(myDriver.isClosed())
            throw new IOException("Session Closed");
        myDriver.setLastWrite();
        
        if(anEvent == null){
            return;
        }
        if(anEvent.getId() == nEventFactory.HEARTBEAT){
            return;
        }
        
        if (anEvent instanceof mPublished) {
        	write((mPublished)anEvent);
        	return;
        }

        mRequestReply reply = null;
        if (anEvent instanceof nSynchronous) {
	        synchronized (myRequests)
	        {
	            // Removing the entry means each pending request is matched at most once.
	            reply = myRequests.remove(((nSynchronous)anEvent).getRequestId());
	        }            
        }
        
        if (reply != null) {
            
            // Stores the response and wakes one thread waiting on this reply object.
            synchronized(reply) {
            	reply.setResponse(anEvent);
            	reply.notify();
            }            
            
        }

        if (reply != null) {        	
        	mBaseEvent request = reply.getMQTTRequest();
        	
        	if (request instanceof mBaseRequestEvent) {
        		// A non-null packet from the request is written and ends handling, skipping the
        		// switch below.
        		mBaseEvent response = ((mBaseRequestEvent)request).handleNirvanaResponse(reply);
        		if (response != null) {
        			write(response);
        			return;
        		}
        	}   
        	// An exception that answers an nRemoveSub is swapped for the request itself, so the
        	// rest of the method sees the nRemoveSub event instead of the exception.
        	if (anEvent.getId() == nEventFactory.EXCEPTION) {
        		if (reply.getRequest() instanceof nRemoveSub) {
        			reply.setResponse(reply.getRequest());
        			anEvent = reply.getResponse();
        		}        		
        	}
        }
        
        // Only events the request manager does not consume reach the switch. Each branch returns
        // unless it breaks, and breaking leads to the PublishComplete reply below.
        if(!handleResponse((nEvent)anEvent))
        {
            switch (anEvent.getId())
            {
                case nEventFactory.PUBLISHED:
                case nEventFactory.PUBLISHED_JOIN:
                {
                    fLogger.println(fLogger.sFatal,"MQTT Client " + getClientID() + " received a publish, should not be taking this path");
                    return;
                }
                case nEventFactory.EXCEPTION:
                {
                    nExceptionEvent ne = (nExceptionEvent)anEvent;
                    if(mConstants.sDebug)
                    {
                        nBaseClientException e = nExceptionFactory.getException(ne.getExceptionId(), ne.getMessage());
                        DebugLog("WARNING : "+e.getClass().getName()+" "+e.getMessage());
                    }

                    // For an exceeded-limit exception, the DisconnectClientsOnPublishFailure
                    // setting chooses between closing the session and logging. On the logging path
                    // a transaction commit breaks and is still answered, while any other request
                    // returns with no reply.
                    if(ne.getExceptionId() == nExceptionFactory.nExceededLimit)
                    {
                    		if(reply != null && reply.getRequest().getId() == nEventFactory.USER_TX_COMMIT) {
                    			nTXCommit reqEvt = (nTXCommit)reply.getRequest();
                    			// A channel that can no longer be found is logged under the name
                    			// <Deleted>.
                    			cChannelList channel = tlr.getInstance().get_nChannel(reqEvt.getChannelAttributesId());                    	
                    			String topicName;
                    			if(channel != null) {
                    				topicName = channel.getName();
                    			}
                    			else {
                    				topicName = "<Deleted>";
                    			}
                    			
                    			if(mConstants.isDisconnectClientsOnPubFailure())
                    			{
                    				fLogger.println(fLogger.sFatal,"MQTT Client " + getClientID() + " received an exception on Publish QoS:2 on topic " + topicName + ", closing MQTT session");
                    				close();
                    				return;
                    			}
                    			else
                    			{
                    				fLogger.println(fLogger.sFatal,"MQTT Client " + getClientID() + " received an exception on Publish QoS:2 on topic " + topicName + ", ignoring that since Protocol MQTT Config -> DisconnectClientsOnPublishFailure is set to false.");
                    				break;
                    			}
                    			
                    		} else if(mConstants.isDisconnectClientsOnPubFailure()) {
                                fLogger.println(fLogger.sFatal,"MQTT Client " + getClientID() + " received an exception on Publish, closing MQTT session");
                                close();
                                return;
                            }
                            else
                            {
                            	fLogger.println(fLogger.sFatal,"MQTT Client " + getClientID() + " received an exception on Publish, ignoring that since Protocol MQTT Config -> DisconnectClientsOnPublishFailure is set to false.");
                            	return;
                            }
                    }
                    break;
                }
                // Ids 72 and 86 are passed to the request manager's handleResponse again, here
                // through getRequestManager, and nothing is written.
                case 72:
                case 86:
                {
                	getRequestManager().handleResponse((nEvent)anEvent);
                	return;
                }
                // Id 14, and exceptions whose branch breaks, fall through to the PublishComplete
                // reply.
                case 14:
                    break;
                default:
                {

                    if(mConstants.sDebug)
                    {
                        DebugLog("Unhandled Nirvana event : " + anEvent.getClass().toString());
                    }
                    return;
                }

            }
            
            // Answer the pending PublishRelease with a PublishComplete
            mPublishRelease request = (mPublishRelease)reply.getMQTTRequest();
            write(new mPublishComplete(request, this));
            
        }
    }
    
    /**
     * True when the request manager consumed the event, in which case write skips the switch.
     */
    public boolean handleResponse(nEvent anEvent) {    	    	
        return myRequestManager.handleResponse(anEvent);
    }

	public mServerRequestManager getRequestManager() {
		return myRequestManager;
	}

	public String getClientID() {
		return myContext.getClientID();
	}

	public long getKeepAliveTime() {
		return myTimeout;
	}

	public fBaseEvent getKeepAlive() {
		return new nHeartBeat(0, 0, 0);
	}

	public boolean isCleanSession() {
		return isCleanSession;
	}
	
	public long getSessionId() {
		return myServerSessionId;
	}
	
	public fDriver getDriver() {
		return myDriver;
	}

	public boolean isQueueRequired() {
		return true;
	}

	public void DebugLog(String message) {
		mConstants.DebugLog(message, myServerSessionId);
	}

	public mClientContext getContext() {
		return myContext;
	}

	/**
	 * Also swaps the output stream, so later writes go to the connection's stream; passing null
	 * throws NullPointerException here.
	 */
	public void setConnection(mConnection connection) {
		myConnection = connection;
		myOS = myConnection.getOutputStream();
	}

	public void checkForInterest(cChannelList aChannel) {
		myContext.getSubscriptionManager().checkForInterest(aChannel);
	}

	public void removeInterest(cChannelList aChannel) {
		// Unlike checkForInterest, this returns quietly when the context or its subscription
		// manager is missing.
		if (myContext!=null && myContext.getSubscriptionManager()!=null) myContext.getSubscriptionManager().removeInterest(aChannel);
	}
}
