package com.zalvavio.nirvana.server.webSockets;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.http.fBaseCometDriver;
import com.zalvavio.foundation.drivers.http.fWebSocketInputStream;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fConnectionAsyncQueuedReadHandler;
import com.zalvavio.foundation.io.fConnectionAsyncReadHandler;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fOutOfBandEventHandler;
import com.zalvavio.foundation.io.javascript.fStreamWrapperInterface;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.security.fDriverConnectionMonitor;
import com.zalvavio.foundation.security.fDriverMonitorEntry;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nHeartBeat;
import com.zalvavio.nirvana.base.events.nPing;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nStreamStatusUpdate;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.server.plugins.nPluginManager;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.dataGroups.cDataGroupManager;
import com.zalvavio.nirvana.server.tlr;
import com.zalvavio.nirvana.server.webSockets.queue.wQueueCommit;
import com.zalvavio.nirvana.server.webSockets.queue.wQueueRollback;
import com.zalvavio.nirvana.server.webSockets.queue.wQueueTransactionalUserSubscribe;
import com.zalvavio.nirvana.server.webSockets.queue.wQueueUserSubscribe;
import com.zalvavio.nirvana.server.webSockets.representation.JSONConverter;
import com.zalvavio.nirvana.server.webSockets.wEvents.wBaseEvent;
import com.zalvavio.nirvana.server.webSockets.wEvents.wClientCloseEvent;
import com.zalvavio.nirvana.server.webSockets.wEvents.wFindAndSubscribe;
import com.zalvavio.nirvana.server.webSockets.wEvents.wInitialHandshake;
import com.zalvavio.nirvana.server.webSockets.wEvents.wKeepAlive;
import com.zalvavio.nirvana.server.webSockets.wEvents.wPublishRequest;
import com.zalvavio.nirvana.server.webSockets.wEvents.wTXIsCommitted;
import com.zalvavio.nirvana.server.webSockets.wEvents.wTXPublishCommit;
import com.zalvavio.nirvana.server.webSockets.wEvents.wUnsubscribe;
import com.zalvavio.nirvana.server.webSockets.wEvents.wUserSubscribe;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

/**
 * JavaScript Event Factory. 
 */
public class wEventFactory extends fBaseEventFactory
{

    //global variable to store the time to wait for the client to connect
    private static long sMyTimeToWaitForClient = 2*60*1000L;
    //global variable to hold the number of unauthorized attempts allowed by a single source
    private static int sMyMaxUnauthorisedCount = 100;
    //the function code fpr the command JSON'd at the client and read at the server
    private static final byte sFunctionCode = 70;
    
    //command byte representing that the command is Queue command
    private static final byte sQueue = 81;  //Q
    private static final byte sTransactionalQueue = 89;  //Y  
    //make our monitor under which all not yet authenticated clients are created
    private static final fDriverConnectionMonitor sMyMonitor = new fDriverConnectionMonitor("Javascript Client Monitor", sMyMaxUnauthorisedCount, sMyTimeToWaitForClient, 3);


    
    /**
     * Myrequests is a hash of synchronous requests by there request id's. Requests whose time has run out
     * are cleared out in the keep alive method. We have the hash so that responses can be matched
     * back to the client request that caused them.
     */
    private final Long2ObjectOpenAddressingHashMap<wBaseEvent> myRequests;

    private final fDriver        myDriver;
    private final boolean isNoResponeToKeepAlive;
    private final boolean isURLEncoded;
    private final boolean webSocketStreamInput;
    private final fStreamWrapperInterface myOutputStream;
    private final fDriverMonitorEntry myEntry;

    private fEventOutputStream useForStats;
    private volatile int myMaxBufferSize;
    /**
     * This stores the next request ID to hand out
     */
    private int sMyRequestIds = 0;
    private boolean logRequests;
    private boolean isInitialised;
    private byte[] myStreamId;
    private int protocolVersion;
    
    //set for clients with a protocol version below 10, passed on to the JSON encoding of events
    private boolean oldLongSupport = false;


    /**
     * Returns the alias as a byte array for the given channel id
     * @return an array of bytes some of which is the alias UTF-8 encoded, or null if the channel is not found
     */
    public final byte[] getStoreAlias(long id){
		cChannelList pulled = tlr.getInstance().get_nChannel(id);
		if (pulled==null) return null;
		return pulled.getAlias();
	}

/**
 * Sets the stream whose byte count is updated with the bytes sent after each write.
 * @param theStream
 */
    public void setEventOutputStream(fEventOutputStream theStream)
    {
        useForStats = theStream;
    }

    
    /**
     * Creates an event factory for javascript connections
     * 
     * @param driver the connection driver
     * @throws IOException the IO exception
     */
    public wEventFactory(fDriver driver) throws IOException
    {
        this(driver, false, false);
    }

    /**
     * Creates an event factory for javascript connections
     * 
     * @param driver the connection driver
     * @param isNoResponeToKeepAlive defines if the response come back from the keep alive event
     * @param isURLEncoded defines if the request is URL encoded or not
     * @throws IOException the IO exception
     */
    
    public wEventFactory(fDriver driver, boolean isNoResponeToKeepAlive, boolean isURLEncoded) throws IOException
    {
        this(driver, isNoResponeToKeepAlive, isURLEncoded, false);
    }
    
    /**
     * Creates an event factory for javascript connections
     * 
     * @param driver the connection driver
     * @param isNoResponeToKeepAlive defines if the response come back from the keep alive event
     * @param isURLEncoded defines if the request is URL encoded or not
     * @param webSocketStreamInput whether the driver has a web socket style input stream or not
     * @throws IOException the IO exception
     */
    public wEventFactory(fDriver driver, boolean isNoResponeToKeepAlive, boolean isURLEncoded, boolean webSocketStreamInput) throws IOException
    {
        myDriver = driver;
        myEntry = new fDriverMonitorEntry(myDriver);
        sMyMonitor.add(myEntry);
        myOutputStream = (fStreamWrapperInterface)myDriver.getOutputStream();
        this.isURLEncoded = isURLEncoded;
        this.isNoResponeToKeepAlive = isNoResponeToKeepAlive;
        this.webSocketStreamInput = webSocketStreamInput;
        myRequests = new Long2ObjectOpenAddressingHashMap<wBaseEvent>();
        logRequests = false;
    }

    /**
     * Gets the nextID to be assigned to a synchronous request from the WS client
     */
    public final int getRequestId(){
    	return sMyRequestIds++;

    	
    }
    
    /**
     * Sets the stream id for this session.
     * 
     * @param streamId
     *            The id as an array of UTF8 bytes
     */
    public final void setStreamId(byte[] streamId)
    {
        myStreamId = streamId;
    }

    /**
     * Gets the stream id for this session.
     * 
     * @return array of bytes representing UTF8 aEncoded stream id for this session.
     */
    public final byte[] getStreamId()
    {
        if (myStreamId == null)
        {
            myStreamId = new byte[0];
        }
        return myStreamId;
    }

    @Override
    public final void close()
    {
        sMyMonitor.remove(myEntry);
    }

    @Override
    public final int getEventId(fBaseEvent anEvent)
    {
        return 0;
    }

    @Override
    public final fBaseEvent getEvent(int anID)
    {
        return null;
    }

    /**
     * Hands an event to the driver's listener as if it had been read from the client.
     * if the driver is awaiting async requests then we should offer back to the driver. 
     * @param anEvent the event 
     */
    public final synchronized void pushEventForRead(nEvent anEvent) {
    	if(wConstants.sDebug) System.err.println("Processing "+anEvent.getClass().toString());
        if (myDriver.getListener() instanceof fConnectionAsyncReadHandler)
        {
            ((fConnectionAsyncQueuedReadHandler)myDriver.getListener()).pushEventForRead(anEvent);
        } 
					
    }

    
    @Override
    public final fBaseEvent read(fConnection aConn, fOutOfBandEventHandler[] anOOB) throws IOException {
    	int numberToReadIn;
    	
    	//for webSockets we can use available as we know that the package will be readable if the outstream has written. 
    	//there is no more than 1 event written or none in which case we should return null;
    	if (webSocketStreamInput)
    		numberToReadIn = aConn.eventIn.available();
    	else{
			 //get the amount of stuff
			 numberToReadIn = ((aConn.eventIn.read() & 0xff) << 24) |
			                        ((aConn.eventIn.read() & 0xff) << 16) |
			                        ((aConn.eventIn.read() & 0xff) << 8) |
			                        (aConn.eventIn.read() & 0xff);
    	}
    	if (numberToReadIn < 1) {
    		//nothing to read
    		return null;
    	}
    	int maxBufferSize = myMaxBufferSize;
    	if (maxBufferSize > 0 && numberToReadIn > maxBufferSize) {
    		throw new IOException("Event size " + numberToReadIn + " exceeds maximum buffer size " + maxBufferSize);
    	}
    	

        byte[] myByteBuffer = fMemoryManager.getInstance().allocateBuffer(numberToReadIn);
        //get the bytes from the wire
        aConn.eventIn.read(myByteBuffer );
        if(wConstants.sDebug) System.err.println("Read Buffer : <"+fStringByteConverter.convert(myByteBuffer)+">");
        wParameters pairs = new wParameters(myByteBuffer, isURLEncoded);
        //based on the pairs create the required event
        wBaseEvent sourceEvent = getWebEvent(pairs, aConn);

        if(wConstants.sDebug){
        	int sEvent = pairs.getInt(sFunctionCode);
        	if(sourceEvent == null && sEvent==30)
        		System.err.println("Processing Javascript session close : "+fStringByteConverter.convert(myByteBuffer));
        	else if (sourceEvent == null)
        		System.err.println("Unhandled webSocket Request : "+fStringByteConverter.convert(myByteBuffer));
        	else
        		System.err.println("Processing JavaScript request " + sourceEvent.getClass().toString());
        }
        fBaseEvent nirvanaEvent = null;
        if (sourceEvent != null && (!isNoResponeToKeepAlive || !(sourceEvent instanceof wKeepAlive)))
        {
            nirvanaEvent = sourceEvent.getNirvanaEvent();
            //this takes care of all the synchronous events we receive from the user through the javascript client
            if (nirvanaEvent instanceof nSynchronous)
            {
                synchronized (myRequests)
                {
                    myRequests.put(((nSynchronous) nirvanaEvent).getRequestId(), sourceEvent);
                }
            }
            else if (nirvanaEvent.getId() == nEventFactory.PUBLISH_REQUEST)
            {
                //this is used to process the publish events to the client
                //this PING event gets triggered only if our client requested a reply for his publish
            	//and then when the ping gets processed we look for the publish in our tables
                //(using the mapping we keep for him from our pplish to his publish) and respond back 
                //to that original queued request
               nPing ping = new nPing(getRequestId());
               ((nPublished) nirvanaEvent).setJSRequestIDMapping(ping.getRequestId());
               pushEventForRead(ping);
               synchronized (myRequests)
               {
                   myRequests.put(ping.getRequestId(), sourceEvent);
               }
            }else if(wConstants.sDebug)System.err.println("WE HAVE NO ID");
        }
		return nirvanaEvent;
    }
    
    /**
     * Used for transforming an outgoing event into the correct format for the JavaScript adaptor.
     * 
     * @param anEvent
     *            The outgoing event.
     * @param aStats
     *            The output stream of the connection.
     * @throws IOException
     *             In case of an error. However it is unlike this will be thrown.
     */
    @Override
    public final void write(fBaseEvent anEvent, fEventOutputStream aStats) throws IOException
    {
    	synchronized(myOutputStream){
            try {
                //If this is a synchronous then it is a response to a client request
                if (anEvent instanceof nSynchronous)
                {
                    wBaseEvent myEvent;
                    //Get the request id from the response so we know to which request this response belongs to
                    synchronized(myRequests){
                        myEvent = myRequests.remove(((nSynchronous)anEvent).getRequestId());
                    }
                    //if the request was removed due to not getting response in required period of time
                    //then it will not be found and the response is dropped.
                    if (myEvent != null)
                    {
                        //pass the response to the particular event
                        myEvent.sendResponse(anEvent, myOutputStream);
                        myOutputStream.flushImmediately();
                        if(myEvent instanceof wInitialHandshake){
                        	if(((wInitialHandshake)myEvent).isFailedHandshake()){
                        		myOutputStream.flush();//flush the response before closing the driver on a failed handshake
                        		myDriver.close();
                        	}else
                        	sendDefaultGroupAlias();
                        }
                    }
                }  
                else if (anEvent.getId() == nEventFactory.PUBLISHED || anEvent.getId() == nEventFactory.PUBLISHED_JOIN)
                {
                    //an EID of -2 means the event is not sent to the client
                    nPublished nPublished = ((nPublished)anEvent);
                    if (nPublished.getEID() == -2)
                    {
                        return;
                    }
                    myOutputStream.writeStartEvent(wConstants.sHandleJSONEvents);
                    if(nPublished.isDDD()){
                    	if(nPublished.getChannelAttributesId() == 1){
                            myOutputStream.write(streamEvent(nPublished, myStreamId));
                    	}else{
                    		myOutputStream.write(streamEvent(nPublished, nPublished.getResourceAlias()));
                    	}
                    }else{
                        myOutputStream.write(streamEvent(nPublished, getStoreAlias(nPublished.getChannelAttributesId()))); //we compose the event and pass the alias along.
                    }
                    myOutputStream.writeEndEvent();
                }else if (anEvent.getId() == nEventFactory.HEARTBEAT){
                    myOutputStream.writeStartEvent(wConstants.sKeepAliveStart);
					myOutputStream.writeString();
                    myOutputStream.writeEndEvent();
                    }
                else if (anEvent.getId() == nEventFactory.DATA_GROUP_UPDATE){//its the stream status update or in layman terms new groups created so we need to propagate the aliases 
                	sendGroupAliases((nStreamStatusUpdate) anEvent);
                }else{
                	//We do not recognise this event 
                	if(wConstants.sDebug) System.err.println("Unprocessed event "+ anEvent.getClass().toString());
                }
            } 
            catch (IOException e)
            {
                if(wConstants.sDebug)e.printStackTrace(System.err);
                throw e;
            }catch (fException e) {
            	throw new IOException (e);
            }catch(NullPointerException e){
            	if(wConstants.sDebug)System.err.println("wEventFactory.write: Null Pointer raised whilst attempting to encode event");
            	throw e;
            }
        }
    	
        useForStats.setByteCount(myOutputStream.getBytesSent());
    }

    private void sendGroupAliases(nStreamStatusUpdate statusUpdate) throws IOException {
        long[] ids = statusUpdate.getIDs();
        for (int idx=0;idx<ids.length;idx++) {
            writeDataGroupAlias(fStringByteConverter.convert(statusUpdate.getNames()[idx]), cDataGroupManager.getGroup(ids[idx]).getAlias());
        }
    }

    private void sendDefaultGroupAlias() throws IOException {
        writeDataGroupAlias(wConstants.sDefaultDataGroupName, cDataGroupManager.getInstance().getDefaultGroup().getAlias());
    }

    private void writeDataGroupAlias(byte[] dataGroupName, byte[] dataGroupAlias)
            throws IOException {
        myOutputStream.writeStartEvent(wConstants.sSetResourceAlias);
        myOutputStream.writeInt(wConstants.sDataGroupEvent);
        myOutputStream.writeArraySeparator();
        myOutputStream.writeString(dataGroupName);
        myOutputStream.writeArraySeparator();
        myOutputStream.writeString(dataGroupAlias);
        myOutputStream.writeEndEvent();
    }
    

	@Override
	/**
	 * Every so often we construct one of these. Each time, we go through the list and remove all the 
	 * requests that had their time run out. 
	 */
	public final fBaseEvent getKeepAlive() {
		synchronized (myRequests) {
			Iterator<wBaseEvent> iterator = myRequests.values().iterator();
			while (iterator.hasNext()) {
				wBaseEvent value = iterator.next();
				if (value.getRequestTime() < fTimer.currentTimeMillis()) {
					if(wConstants.sDebug) System.err.println("Unprocessed WebSocket request "+value.getClass().toString() +" removing");
					iterator.remove();
				}
			}
		}
		return new nHeartBeat(0, 0, 0);
	}

    
    /**
     * streams out published and DDD events to the JavaScript client
     * Uses the additional information stored in the nPublished to generate the required JSON.
     * @param anEvent event to be posted to the client
     * @param alias An array of bytes which is the UTF-8 representation of the Alias of the target Channel or DataGroup (Dependent on anEvent Type)
     * @return a set of byte[] containing the JSON string
     */
    public final byte[] streamEvent(nPublished anEvent, byte[] alias) {
        byte[] toSend = anEvent.getJSON(oldLongSupport);
        if (toSend==null) {
            toSend = JSONConverter.toJSON(anEvent, anEvent.isDDD(), alias, oldLongSupport);
            anEvent.setJSON(toSend, oldLongSupport);
        }
        return toSend;
    }

    private wBaseEvent getWebEvent(wParameters someParams, fConnection aConnection){
        wBaseEvent myEvent = null;
        switch (someParams.getInt(sFunctionCode)) {
            case 1:
                if (isInitialised) {
                    //a second handshake on an initialised session closes it
                    myEvent = new wClientCloseEvent(someParams,this);
                }
                else {
                    //store the information from the initial handshake message
                    wInitialHandshake initHandshake = new wInitialHandshake(someParams,this);
                	if (!webSocketStreamInput && (aConnection.getDriver() instanceof fBaseCometDriver)){
                		initHandshake.setCookie(((fBaseCometDriver)aConnection.getDriver()).getCookieAsBytes());
                	}
                	String name =initHandshake.getSubject();
                    myEvent = initHandshake;
                    //set the subject on the driver for keeping track of which user is connected to server through a driver 
                    // the module id is the id of the current driver without the port number
                    String moduleId = aConnection.getDriver().getId();
                    int pos = moduleId.indexOf(':');
                    if (pos != -1){
                        moduleId  = moduleId.substring(0, pos);
                    }
                    fSubject subject = new fSubject(name, moduleId);
                    aConnection.getDriver().setSubject(subject);
                    if (wConstants.isEnableLogging()) {
                    	logRequests = initHandshake.logClientRequests();
                    }
                    isInitialised = true;
                    //unregister from the monitor. We MUST!!!
                    sMyMonitor.remove(myEntry);
                    protocolVersion = initHandshake.getProtocolVersion();
                    if(protocolVersion <10){
                    	oldLongSupport = true;
                    }
                }
                break;
            case 2: {// Add sub
            	
            	if (someParams.getBoolean(sQueue)){ //is there a Q in the message
                    if (someParams.getBoolean(sTransactionalQueue)){ //is there a Y in the message    	
                    	myEvent = new wQueueTransactionalUserSubscribe(someParams,this);
                    } 
                    else{
                    	myEvent = new wQueueUserSubscribe(someParams, this);
                    }
                }
                else {
                    myEvent = new wUserSubscribe(someParams, this);
                }
                break;
            }
            case 3:
                myEvent = new wKeepAlive(someParams,this);
                break;
            case 5: { // Add Batch Subscribe
                myEvent = new wFindAndSubscribe(someParams,this);
                break;
            }
            case 14: // Publish
                myEvent = new wPublishRequest(someParams,this);
                break;
            case 15: //Unsubscribe
                myEvent = new wUnsubscribe(someParams,this);
                break;
            case 16: //Subscriber Commit
                myEvent = new wQueueCommit(someParams, this);
                break;
            case 17: //Subscriber Roll Back
                myEvent = new wQueueRollback(someParams, this);
                break;
            case 20: //TX Publish
                myEvent = new wTXPublishCommit(someParams,this);
                break;
            case 24: //TX Check is comitted
                myEvent = new wTXIsCommitted(someParams,this);
                break;
            case 30: // Close
                myEvent = new wClientCloseEvent(someParams,this);
                break;
            default:
            	if(wConstants.sDebug)System.err.println("ERROR: Received F="+someParams.getInt(sFunctionCode)+ " Command from JS but no handler for it on server ");
        }
        if(myEvent != null && wConstants.isEnableLogging() && logRequests)
            log(myEvent.toString());
        return myEvent;
    }
    
    private void log(String request) {
        if (wConstants.isEnableLogging() && logRequests) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(myDriver.getConnectionDetails().getHost());
            buffer.append(" - - ");
            buffer.append(" [");
            buffer.append((new Date()).toString());
            buffer.append("] \"");
            buffer.append(myDriver.getType());
            buffer.append(" ");
            buffer.append(request);
            buffer.append("\"\n");
            if (nPluginManager.getAccessLog() != null){
            	synchronized (nPluginManager.getAccessLog()) {
                	try {
						nPluginManager.getAccessLog().write(buffer.toString());
            			nPluginManager.getAccessLog().flush();
            		}
                	catch (IOException e) {
						fLogger.println(e);
					}
            	}
            }
        }
    }

    @Override
    public final int getVersion()
    {
        return protocolVersion;
    }

    @Override
    public final boolean isMulticastEnabled()
    {
        return false;
    }

    @Override
    public void setMaxBufferSize(int aConnectionBufferSize) {
	myMaxBufferSize = aConnectionBufferSize;
	if (webSocketStreamInput) {
		try {
			((fWebSocketInputStream)myDriver.getInputStream()).setMaxBufferSize(aConnectionBufferSize);
		} catch (IOException e) {
			// Nothing can be done
		}
	}	
		
    }
}
