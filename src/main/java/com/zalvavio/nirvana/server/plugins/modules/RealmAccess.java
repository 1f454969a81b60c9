package com.zalvavio.nirvana.server.plugins.modules;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fCloseListener;
import com.zalvavio.foundation.io.fConnectionQueueListener;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fReconnectionHandler;
import com.zalvavio.foundation.security.fPrincipal;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nPurge;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.cInternalUserRequestHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.plugins.nHTTPInputStream;
import com.zalvavio.nirvana.server.tlr;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * Provides a level of access to the Nirvana Realm for plugins
 *
 */
public class RealmAccess {
    
    private final String myChannelRoot;
   
    
    private static String sMyDefaultUser = "Plugin";
    private final fSubject mySubject;
    
    
    private final dummyConnection myDummy;
    private final sUserRequestHandler myUserRequest;

    
    /**
     * Create a new instance, from the given HTTP input stream
     * 
     * @param aRoot the root channel sub tree to allow access to
     * @param anInputStream the HTTP stream thay may contain credentials
     */
    public RealmAccess(String aRoot, nHTTPInputStream anInputStream) {
        myChannelRoot = aRoot;
        
        String username = anInputStream.getUsername();
        
        if (username == null) {
            username = sMyDefaultUser;
        }
            
        String n = username + "@" + 
                anInputStream.getRemoteAddr();
        
        fPrincipal p = new fPrincipal(n);
        Vector v = new Vector();
        v.add(p);
        mySubject = new fSubject(v,null,null);
        
        myDummy = new dummyConnection();
        myUserRequest = new sUserRequestHandler(myDummy,"loop");
    }
    
    public RealmAccess(String aRoot, String aName, String aRemoteHost) {
        myChannelRoot = aRoot;
        
        String username = aName;
        
        if (username == null) {
            username = sMyDefaultUser;
        }
            
        String n = username + "@" + aRemoteHost;
        
        fPrincipal p = new fPrincipal(n);
        Vector v = new Vector();
        v.add(p);
        mySubject = new fSubject(v,null,null);
        
        myDummy = new dummyConnection();
        myUserRequest = new sUserRequestHandler(myDummy,"loop");        
    }

    /**
     * Returns the channel root available to access
     * 
     * @return the channel root sub tree available
     */
    public String getRoot() {
        return myChannelRoot;
    }


    /**
     * Returns a dummy (local) connection to use when accessing Realm
     * services 
     * 
     * @return the connection to use
     */
    public fBaseConnection getConnection() {
        return myDummy;
    }


    /**
     * Returns a user request handler, for use with Realm services. This pseudo
     * instance is intended to represent the calling entity 
     * 
     * @return the request handler to use
     */
    public nRequestHandler getUserRequest() {
        return myUserRequest;
    }


    /**
     * @return the name of the local realm
     * @throws Exception if the subject is not authorised
     */
    public String getRealmName() throws Exception {
        if (tlr.getInstance().getLocalRealmNode().check(mySubject, nSecureRealm.REALM_ADMIN)){
            return tlr.getInstance().getLocalRealm();
        }
        else {
            throw new Exception("Not Authorised");
        }
    }



    /** 
     * Purge events from a channel
     * 
     * @param aList
     * @param aFirstKey
     * @param aLastKey
     * @param aTag
     * @param aPurgeMatching
     * @throws Exception if the subject lacks the purge ACL
     */
    public void purgeEvents(nChannelList aList, long aFirstKey, long aLastKey, 
            String aTag, boolean aPurgeMatching) throws Exception {
        if (aList.check(mySubject, nChannelList.CHANNEL_PURGE, false)) {
            nPurge purge = new nPurge(aList.getAttributes(),aFirstKey, aLastKey,
                    aTag, aPurgeMatching);
            cInternalUserRequestHandler.getInstance().dispatchEvent(purge, mySubject);
            return;
        }
        
        throw new Exception("Insufficient ACL for purge operation");
    }

    /**
     * Publish a single event to a channel
     * 
     * @param aList
     * @param aEvent
     * @throws Exception if the subject lacks the publish ACL
     */
    public void publishEvent(nChannelList aList, nPublished aEvent) throws Exception {
        if ( aList.check(mySubject, nChannelList.CHANNEL_PUB, false)) {
            cInternalUserRequestHandler.getInstance().dispatchEvent(aEvent, mySubject);
            return;
        }
        
        throw new Exception("Insufficient ACL for publish operation");
    }

    /**
     * Locates an event; -1 selects the first stored event, other keys outside
     * the valid range select the last stored event
     * 
     * @param aList
     * @param aFirstKey
     * @return the located event
     * @throws Exception if the subject is not authorised
     */
    public nPublished locateEvent(nChannelList aList, long aFirstKey) throws Exception {
        if (aList.check(mySubject, nChannelList.CHANNEL_SUB, false)){
            nPublished ev;
            if ((aFirstKey > 0) & (aFirstKey <Long.MAX_VALUE)) {
                ev = (nPublished) aList.getEvent(aFirstKey);
            }
            else if (aFirstKey == -1) {
                ev = (nPublished) aList.getEvent(aList.getEventManager().getFirstStoredKey());
            }
            else {
                ev = (nPublished) aList.getEvent(aList.getEventManager().getLastStoredKey());
            }
            
            return ev;
        }
        
        throw new Exception("Not Authorised");
    }

    /**
     * Fills the given array with a maximum of aValues.length number of
     * events and returns the actual number of events added to the array
     * 
     * @param aList the channel to read from
     * @param aFirstKey the key to start event retrieval
     * @param aValues array to fill with events
     * @return the number of events added
     * @throws Exception if the subject is not authorised
     */
    public int listEvents(nChannelList aList, long aFirstKey, Object[] aValues) throws Exception {
        if (aList.check(mySubject, nChannelList.CHANNEL_SUB, false)){
            int r = 0;
            try {
                r = aList.getEvents(aFirstKey, aValues);
            }
            catch (Exception e) {/* Do nothing */}
            
            return r;
        }
        
        throw new Exception("Not Authorised");
    }
    
    /**
     * Locate a list of {@link nChannelList}s under the specified channel
     * root
     * 
     * @param aChannelRoot the channel root to search below
     * @return a vector of channels found
     */
    public Vector locateChannel(String aChannelRoot) {
        return locateChannel(aChannelRoot, false);
    }
    
    /**
     * Locate a list of {@link nChannelList}s under the specified channel
     * root
     * 
     * @param aChannelRoot the channel root to search below, could address a
     * single channel directly 
     * @param aListenerEnable flag indicating whether the listener ACL should
     * be ignored when locating channels
     * @return a vector of channels found
     */
    public Vector locateChannel(String aChannelRoot, boolean aListenerEnable) {
        
        Vector result = new Vector();
        
        if (!myChannelRoot.equals("/")) {
            
            if (aChannelRoot != null) {
                aChannelRoot = myChannelRoot + aChannelRoot;
            }
            else {
                aChannelRoot = myChannelRoot;
            }
        }
        else if (aChannelRoot == null) {
            aChannelRoot = myChannelRoot;
        }
        
        if (!aChannelRoot.startsWith("/")) {
            aChannelRoot = "/" + aChannelRoot;
        }
        
        Iterator it = tlr.getInstance().getChannels();
        
        
        while (it.hasNext()){
            nChannelList nList = (nChannelList) it.next();
            
            // Skip channels the subject may not listen to, unless the check is disabled
            if (!aListenerEnable && !nList.check(mySubject, nChannelList.CHANNEL_SUB, false)){
                continue;
            }
            
            if (nList.isHidden()) {
                continue;
            }
                
            String name = nList.getName();
            if (!name.startsWith("/")){
                name = "/" +name;
            }
            
            if (name.equals(aChannelRoot)) {
                result.removeAllElements();
                result.add(nList);
                return result;
            }
            
            if (name.startsWith(aChannelRoot)){
                result.add(nList);
            }
        }
        
        return result;        
    }

    /**
     * @return the subject representing the caller
     */
    public fSubject getSubject() {
        return mySubject;
    }
    
    public static class sUserRequestHandler extends nRequestHandler{
        
        public sUserRequestHandler(fBaseConnection aCon, String aProto){
            super(aCon);
            this.myProtocol=aProto;
        }  
    }
    
    public class dummyConnection implements fBaseConnection{

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#setCloseQueued(boolean)
         */
        public void setCloseQueued(boolean b) {
           
            
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#isCloseQueued()
         */
        public boolean isCloseQueued() {
            return true;
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#getSockInputStream()
         */
        public InputStream getSockInputStream() throws fException {
            return null;
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#getSockOutputStream()
         */
        public OutputStream getSockOutputStream() throws fException {
            return null;
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#getInputStream()
         */
        public fEventInputStream getInputStream() {
           
            return null;
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#getOutputStream()
         */
        public fEventOutputStream getOutputStream() {
            
            return null;
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#getSubject()
         */
        public fSubject getSubject() {
            
            return mySubject;
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#getID()
         */
        public String getID() {
            
            return null;
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#getLocalID()
         */
        public String getLocalID() {
            
            return null;
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#close()
         */
        public void close() {
           

        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#isAlive()
         */
        public boolean isAlive() {
            
            return false;
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#write(com.zalvavio.foundation.io.fBaseEvent)
         */
        public boolean write(fBaseEvent ev) throws Exception {
            
            return false;
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#write(com.zalvavio.foundation.io.fBaseEvent, boolean)
         */
        public boolean write(fBaseEvent ev, boolean aFlush) throws Exception {
            
            return false;
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#write(com.zalvavio.foundation.io.fBaseEvent, boolean, boolean)
         */
        public boolean write(fBaseEvent ev, boolean aFlush, boolean aClose) throws Exception {
            
            return false;
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#setUniqueId(long)
         */
        public void setUniqueId(long id) {
           
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#getUniqueId()
         */
        public long getUniqueId() {
            
            return 0;
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#read()
         */
        public fBaseEvent read() throws Exception {
            
            return null;
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#addReconnectionHandler(com.zalvavio.foundation.io.fReconnectionHandler)
         */
        public void addReconnectionHandler(fReconnectionHandler handler) {
           

        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#removeReconnectionHandler(com.zalvavio.foundation.io.fReconnectionHandler)
         */
        public void removeReconnectionHandler(fReconnectionHandler handler) {
           

        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#getDisconnectedList(java.lang.Object)
         */
        public Object getDisconnectedList(Object key) {
           
            return null;
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#reachedLWM()
         */
        public void reachedLWM() {
           

        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#reachedHWM()
         */
        public void reachedHWM() {
           

        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#getQueueSize()
         */
        public long getQueueSize() {
            
            return 0;
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#processObject(java.lang.Object, long)
         */
        public void processObject(Object obj, long size) {

        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#wouldBlock()
         */
        public boolean wouldBlock() {
            
            return false;
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#getSelector()
         */
        public String getSelector() {
            
            return null;
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#getEventTxCount()
         */
        public long getEventTxCount() {
            
            return 0;
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#getEventRxCount()
         */
        public long getEventRxCount() {
            
            return 0;
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#getLastTxTime()
         */
        public long getLastTxTime() {
            
            return 0;
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#getLastRxTime()
         */
        public long getLastRxTime() {
            
            return 0;
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#getTxTimeOut()
         */
        public long getTxTimeOut() {
            return 1;
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#getRxTimeOut()
         */
        public long getRxTimeOut() {
            return 1;
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#setTxTimeOut(long)
         */
        public void setTxTimeOut(long tTimeout) {
            // Do nothing

        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#setRxTimeOut(long)
         */
        public void setRxTimeOut(long tTimeout) {
            // Do nothing

        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#getLastTxEventId()
         */
        public int getLastTxEventId() {
            return 0;
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#getLastRxEventId()
         */
        public int getLastRxEventId() {
            return 0;
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#getOutputByteCount()
         */
        public long getOutputByteCount() {
            return 0;
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#getInputByteCount()
         */
        public long getInputByteCount() {
            return 0;
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#addConnectionQueueListener(com.zalvavio.foundation.io.fConnectionQueueListener)
         */
        public void addConnectionQueueListener(fConnectionQueueListener listener) {
           

        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#addConnectionQueueListener(com.zalvavio.foundation.io.fConnectionQueueListener, boolean, boolean, boolean, boolean, boolean)
         */
        public void addConnectionQueueListener(fConnectionQueueListener listener,
                boolean heartbeat, boolean error, boolean warning, boolean info,
                boolean debug) {
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#addCloseListener(com.zalvavio.foundation.io.fCloseListener)
         */
        public void addCloseListener(fCloseListener listener) {
           
            
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#setBufferSize(int)
         */
        public void setBufferSize(int bufferSize) {

        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#getLastOutputByteCount()
         */
        public long getLastOutputByteCount() {
            return 0;
        }

        /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#getLastInputByteCount()
         */
        public long getLastInputByteCount() {
            return 0;
        }

        public void writeExternal(fEventOutputStream out) throws IOException {
        }

        public void readExternal(fEventInputStream in) throws IOException,
                ClassNotFoundException {
        }
    }
}
