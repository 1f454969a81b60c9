/*
 * Gives server-side plugin code a per-request identity and permission-checked access to the local
 * realm and its channels. Each constructor builds a subject holding one principal named
 * user@remoteAddress, using "Plugin" when no user is given. It also wraps an inner placeholder
 * connection in a request handler that carries the loop protocol identifier. getRealmName,
 * purgeEvents, publishEvent, locateEvent and listEvents each check the subject against the
 * target's ACL with a numeric permission value and throw a plain Exception on refusal. Purge and
 * publish then hand the event and subject to the internal user request handler singleton, while
 * reads go straight to the channel. locateChannel resolves names relative to the configured
 * channel root and filters by the same kind of check unless told to skip it.
 */
package com.zalvavio.nirvana.server.plugins.modules;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fConnectionDetails;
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
import com.zalvavio.nirvana.server.cInternalUserRequestHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.plugins.nHTTPInputStream;
import com.zalvavio.nirvana.server.tlr;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

public class RealmAccess 
{
    /**
     * User part of the principal name when no username is supplied, giving "Plugin@" followed by
     * the remote address.
     */
    private static String sMyDefaultUser = "Plugin";  
    private final String myChannelRoot;
    /**
     * Holds the single principal built by the constructor; every ACL check uses it, and
     * dummyConnection.getSubject returns it.
     */
    private final fSubject mySubject; 
    private final dummyConnection myDummy; 
    private final sUserRequestHandler myUserRequest;
    
    /**
     * Takes the username and remote address from the HTTP request and otherwise builds state
     * exactly as the three-argument constructor does.
     */
    public RealmAccess(String aChannelRoot, nHTTPInputStream myHTTPParm)
    {
        myChannelRoot = aChannelRoot;
        nHTTPInputStream myInputStream = myHTTPParm;  
        String myUser = myInputStream.getUsername(); 
        if(myUser == null)
        {
            myUser = sMyDefaultUser; 
        }
        // Combining user and address means one user calling from two hosts yields two distinct
        // principal names.
        myUser = myUser+"@"+myInputStream.getRemoteAddr(); 
        fPrincipal myPrinc = new fPrincipal(myUser); 
        Vector myVec = new Vector(); 
        myVec.add(myPrinc); 
        mySubject = new fSubject(myVec); 
        // The connection is created first because the request handler is constructed around it.
        myDummy = new dummyConnection();
        myUserRequest = new sUserRequestHandler(myDummy, fConnectionDetails.PROTOCOL_IDENTIFIER.loop);
    }
    
    /**
     * A null aRemoteAddress is not rejected; string concatenation turns it into the text "null"
     * after the "@".
     */
    public RealmAccess(String aChannelRoot, String username, String aRemoteAddress)
    {
        myChannelRoot = aChannelRoot;
        String myUser = username; 
        if(myUser == null)
        {
            myUser = sMyDefaultUser; 
        }
        myUser = myUser+"@"+aRemoteAddress; 
        fPrincipal myPrinc = new fPrincipal(myUser); 
        Vector myVec = new Vector(); 
        myVec.add(myPrinc); 
        mySubject = new fSubject(myVec); 
        myDummy = new dummyConnection();
        myUserRequest = new sUserRequestHandler(myDummy, fConnectionDetails.PROTOCOL_IDENTIFIER.loop);
    }
    
    public String getRoot() 
    {
        return myChannelRoot; 
    } 
    
    public fBaseConnection getConnection()
    {
        return myDummy; 
    }
    
    public nRequestHandler getUserRequest()
    {
        return myUserRequest; 
    }
    
    /**
     * Returns the local realm's name only when the local realm node grants permission value 16L to
     * the subject.
     */
    public String getRealmName() throws Exception
    {
        if(tlr.getInstance().getLocalRealmNode().check(mySubject, 16L) == false)
        {
            throw new Exception("Not Authorised"); 
        }
        return tlr.getInstance().getLocalRealm();  
    }
    
    /**
     * Needs permission value 128L on the channel, then builds a purge request from the channel
     * attributes, the event id range, the key string and the strict-keys flag, and dispatches it
     * together with the subject.
     */
    public void purgeEvents(nChannelList aChannel, long fromEID, long toEID, String eventKeys, boolean strictKeys) throws Exception
    {
        if(aChannel.check(mySubject, 128L, false) == false)
        {
            throw new Exception("Insufficient ACL for purge operation"); 
        }
        //construct a purge request and dispatch it to the internal request handler 
        nPurge myPurge = new nPurge(aChannel.getAttributes(), fromEID, toEID, eventKeys, strictKeys);
        
        cInternalUserRequestHandler.getInstance().dispatchEvent(myPurge,mySubject); 
    }
    
    /**
     * Needs permission value 32L on the channel; the caller's event is dispatched unchanged along
     * with the subject.
     */
    public void publishEvent(nChannelList aChannel, nPublished anEvent) throws Exception
    {
        if(aChannel.check(mySubject, 32L, false) == false)
        {
            throw new Exception("Insufficient ACL for publish operation"); 
        }
        cInternalUserRequestHandler.getInstance().dispatchEvent(anEvent,mySubject); 
    }
    
    /**
     * Needs permission value 64L, the same value listEvents and locateChannel check. The id picks
     * the event: 1 through Long.MAX_VALUE - 1 is fetched directly, and -1 means the channel's
     * first event. Any other value, such as 0, -5 or Long.MAX_VALUE, means the last available key
     * in the channel's store.
     */
    public nPublished locateEvent(nChannelList aChannel, long aEID) throws Exception
    {
        if(aChannel.check(mySubject, 64L,false) == false)
        {
            throw new Exception("Not Authorised"); 
        }
        if(aEID > 0L && aEID < Long.MAX_VALUE)
        {
            return (nPublished) aChannel.getEvent(aEID);
        }
        else if (aEID == -1L)
        {
            return (nPublished) aChannel.getEvent(aChannel.getFirstEID());
        }
        else
        {
            return (nPublished) aChannel.getEvent(aChannel.getStore().getLastEventAvailableKey());
        } 
    }
    
    /**
     * The channel fills result from startAt and reports how many entries it wrote. Only an ACL
     * refusal throws; any exception from the channel read is swallowed, so a return of 0 covers
     * both an empty range and a failed read.
     */
    public int listEvents(nChannelList aChannel, long startAt, fBaseEvent[] result) throws Exception
    {
        if(aChannel.check(mySubject, 64L,false) == false)
        {
            throw new Exception("Not Authorised"); 
        }
        int eventsReturned = 0;
        try
        {
            eventsReturned = aChannel.getEvents(startAt,result); 
        }
        catch (Exception io)
        {
            // ignore and report no events
        }
        return eventsReturned; 
    }
    
    /**
     * Applies the ACL filter, unlike the two-argument form called with anOverride true.
     */
    public Vector locateChannel(String aName)
    {
        return locateChannel(aName, false); 
    }

    /**
     * Builds the full channel path, then scans every channel of the realm. Hidden channels are
     * always skipped, and unless anOverride is true, so are channels whose ACL does not grant 64L
     * to the subject. Channels whose names start with the path are collected; an exact match
     * discards them and returns just that channel.
     */
    public Vector locateChannel(String aName, boolean anOverride)    
    {
       
        Vector result = new Vector(); 
        String myFinal = aName; 
        // A root other than "/" is prepended as plain text: root "/app" and name "/orders" give
        // "/app/orders", and a null name searches the root itself. With root "/" a given name is
        // used as it stands.
        if(this.myChannelRoot.equals("/") == false)
        {
            if(aName != null)
            {
                myFinal = this.myChannelRoot + aName; 
            } 
            else 
            {
                myFinal = this.myChannelRoot; 
            }
        }
        else if(aName == null)
        {
            myFinal = this.myChannelRoot; 
        }
        // Both the search path and each channel name get a leading slash, so "app/x" and "/app/x"
        // compare equal.
        if(myFinal.startsWith("/") == false)
        {
            myFinal = "/"+myFinal; 
        }
        Iterator iter = tlr.getInstance().getChannels(); 
        while(iter.hasNext())
        {
            nChannelList list = (nChannelList) iter.next(); 
            if(anOverride==false)
            {
                if(list.check(mySubject, 64L, false) == false)
                {
                    continue; 
                }
            } 
            
            if(list.isHidden())
            {
                continue; 
            }
            String name = list.getName(); 
            
            if(name.startsWith("/") == false)
            {
                name = "/"+name; 
            } 
            if(name.equals(myFinal) == true)
            {
                result.removeAllElements(); 
                result.add(list); 
                break; 
            }
            else 
            {
                // The test is a plain string prefix: path "/app/ord" collects "/app/orders" and
                // "/app/ordersOld" alike.
                if(name.startsWith(myFinal) == true)
                {
                  result.add(list); 
                  continue; 
                }
            } 
        } 
        return result; 
    }
    
    public fSubject getSubject()
    {
        return mySubject; 
    }
    
    /**
     * Placeholder connection with no socket: stream getters, ids, the selector and read return
     * null, writes return false, and counters and sizes are 0. Listener, handler and timeout
     * setters ignore their arguments. Being an inner, non-static class lets getSubject return the
     * enclosing instance's subject.
     */
    public class dummyConnection implements fBaseConnection
    {   
        public void setCloseQueued(boolean aFlag){}
        
        /**
         * Reports a close as already queued, while isAlive reports false.
         */
        public boolean isCloseQueued(){return true;}
        
        public InputStream getSockInputStream() throws fException
        {
            return null; 
        }
        
        public boolean writeDelay(fBaseEvent eve) throws java.io.IOException
        {
            return false; 
        }
        
        public OutputStream getSockOutputStream() throws fException
        {
            return null; 
        }
        
        public fEventInputStream getInputStream()
        {
            return null; 
        }
        
        public fEventOutputStream getOutputStream()
        {
            return null; 
        }
        
        public fSubject getSubject()
        {
          return mySubject;
        }
        
        public String getID()
        {
            return null; 
        }
        
        public String getLocalID()
        {
            return null; 
        }
        
        public void close()
        {
            return; 
        }
        
        public boolean isAlive()
        {
            return false; 
        }
        
        public boolean write(fBaseEvent aEvent) throws Exception
        {
            return false; 
        }
        
        
        public boolean write(fBaseEvent aEvent, boolean confirm) throws Exception
        {
            return false; 
        }
        
        public boolean write(fBaseEvent aEvent, boolean confirm, boolean wait)
          throws Exception
        {
            return false; 
        }
        
        public void setUniqueId(long uniqueId)
        {
            return; 
        }
        
        public long getUniqueId()
        {
            return 0L; 
        }
        
        public fBaseEvent read() throws Exception
        {
            return null; 
        }
                  
        public void addReconnectionHandler(fReconnectionHandler handler)
        {
            return; 
        }
        
        public void removeReconnectionHandler(fReconnectionHandler handler)
        {
            return; 
        }
        
        public Object getDisconnectedList(Object key)
        {
            return null; 
        }

        public void reachedLWM()
        {
            return; 
        }
        
        public void reachedHWM()
        {
            return; 
        }
        
        public long getQueueSize()
        {
            return 0L; 
        }
        
        public void processObject(Object object, long id)
        {
            return; 
        }
        
        public boolean wouldBlock()
        {
            return false; 
        }
        
        public String getSelector()
        {
            return null; 
        }
        
        public long getEventTxCount()
        {
            return 0L; 
        }
        
        public long getEventRxCount()
        {
            return 0L; 
        }
        
        public long getLastTxTime()
        {
            return 0L; 
        }
        
        public long getLastRxTime()
        {
            return 0L; 
        }
        
        /**
         * Both timeouts read as 1 rather than 0.
         */
        public long getTxTimeOut()
        {
            return 1L; 
        }
        
        public long getRxTimeOut()
        {
            return 1L; 
        }
        
        public void setTxTimeOut(long aTimeout){}
        
        public void setRxTimeOut(long aTimeout){}
        
        public int getLastTxEventId()
        {
            return 0; 
        }
        
        public int getLastRxEventId()
        {
            return 0; 
        }
        
        public long getOutputByteCount() 
        { 
            return 0; 
        }
        
        public long getInputByteCount() 
        { 
            return 0; 
        }

        public void addConnectionQueueListener(fConnectionQueueListener l) {}

        public void addConnectionQueueListener(fConnectionQueueListener l, boolean b, boolean b1, boolean b2, boolean b3, boolean b4) {}

        public void addCloseListener(fCloseListener cl) {}

        public void setBufferSize(int buffersSize) {}

        public long getLastOutputByteCount()
        {
            return 0;
        }

        public long getLastInputByteCount()
        {
            return 0;
        }

        public void writeExternal(fEventOutputStream out) throws IOException {}

        public void readExternal(fEventInputStream in) throws IOException {}
    } 
    
    /**
     * Request handler bound to the given connection. The inherited protocolIdentifier field is set
     * just after the superclass constructor runs; RealmAccess passes its placeholder connection
     * and the loop identifier.
     */
    public static class sUserRequestHandler extends nRequestHandler
    {
        public sUserRequestHandler(fBaseConnection aConnection, fConnectionDetails.PROTOCOL_IDENTIFIER protocolid)
        {
            super(aConnection);
            this.protocolIdentifier = protocolid; 
        }                    
    }
    
}
