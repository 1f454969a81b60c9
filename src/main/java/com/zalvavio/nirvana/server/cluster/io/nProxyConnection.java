/*
 * Stands in as an fBaseConnection for a client that lives on another realm node, carrying its
 * identity inside an nClusterEvent rather than a socket. One constructor rebuilds the subject and
 * connection id from a request received from the remote node. Another wraps an outgoing nEvent in
 * a new sData cluster event stamped with that subject and id, the same fields the first
 * constructor reads back. Writes only store the event in the held request, and nearly every other
 * connection method is a no-op or returns a fixed value, so identity (getSubject, getID) is what
 * this class actually computes.
 */
package com.zalvavio.nirvana.server.cluster.io;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fCloseListener;
import com.zalvavio.foundation.io.fConnectionQueueListener;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fReconnectionHandler;
import com.zalvavio.foundation.security.fDefaultSecureObject;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The proxy connection represents a connection to a remote node inside the current realm it gives the ability
 * to indirectly access a connection to a service on the remote realm.
 */
public final class nProxyConnection implements fBaseConnection {


    /**
     * The cluster event that carries both identity and payload; it is null after the no-argument
     * constructor or when built from a null request, and then writes store nothing.
     */
    private final nClusterEvent myRequest;
    private final String myRemoteRealm;
    private final fSubject mySubject;
    private final String conId;
    /**
     * Set and read by callers only; nothing in this class acts on it.
     */
    private boolean closeQueued=false;

    /**
     * Leaves no request, no subject and an empty realm and id, so getSubject falls back to the
     * super user and getID yields ":" followed by that subject's string form.
     */
    public nProxyConnection() {
        myRequest = null;
        myRemoteRealm = "";
        mySubject = null;
        conId = "";
    }
    
    /**
     * Constructor for the proxy connection; the subject and the connection id are taken from the given request
     * 
     * @param name name of the node
     * @param nEvent  request received from the remote node, may be null
     */
    public nProxyConnection(String name, nClusterEvent nEvent) {
        // With no request both subject and id stay null, so the connection later reports the super
        // user and its ID takes the realm-plus-subject form.
        if(nEvent == null) {
            mySubject = null;
            conId = null;
        } else {
            mySubject = nEvent.getSubject();		
            conId = nEvent.getRemoteId();
        }		
        myRemoteRealm = name;
        myRequest = nEvent;	
    }
    
	public String toString() {
		// Returns the raw connection id, which is empty after the no-argument constructor and null
		// when the request was null.
		return conId;
	}

    public nProxyConnection(String name, fSubject mySubject, String conId, nEvent nEvent) {
        myRemoteRealm = name;
        this.mySubject = mySubject;
        this.conId = conId;
        // Wraps the outgoing event in an sData cluster event and stamps it with the subject and
        // id, the same two fields the request-based constructor reads back.
        myRequest = new nClusterEvent(nClusterEvent.sData, nEvent);
        myRequest.setSubject(this.mySubject);
        myRequest.setRemoteId(this.conId);
    }

    /**
     * gets the request to send to the remote node
     * 
     * @return  the request
     */
    public nClusterEvent getRequest() {
        return myRequest;
    }

    public void setCloseQueued(boolean b) {
        closeQueued = b;
    }
    
    public boolean isCloseQueued() {
        return closeQueued;
    }    

    @Override
    public InputStream getSockInputStream() throws fException {	
        return null;
    }

    @Override
    public void setUniqueId(long id)
    {
    }

    @Override
    public long getUniqueId()
    {
        return 0L;
    }
    
    @Override
    public OutputStream getSockOutputStream() throws fException {
        return null;
    }

    @Override
    public fEventInputStream getInputStream() {		
        return null;
    }

    @Override
    public fEventOutputStream getOutputStream() {
        return null;
    }

    @Override
    public fSubject getSubject() {
        // A null subject is replaced by the super user rather than returned.
        if(mySubject!=null) {
            return mySubject;
        }
        return fDefaultSecureObject.getSuperUser();
    }

    @Override
    public String getID() {
        // Only ids longer than one character use the realm:user:id form; for realm r1, user bob
        // and id 42 this gives r1:bob:42, while id 7, an empty id or a null id gives r1: plus the
        // subject's toString.
        if(conId != null && conId.length() > 1) {
            return myRemoteRealm + ":" + getSubject().getUser() + ":" + conId;
        } else {
            return myRemoteRealm + ":" + getSubject().toString();
        }
    }

    @Override
    public String getLocalID() {
        // Same rule as getID, so the local and remote ids of a proxy are always equal.
        if(conId != null && conId.length() > 1) {
            return myRemoteRealm + ":" + getSubject().getUser() + ":" + conId;
        } else {
            return myRemoteRealm + ":" + getSubject().toString();
        }
    }

    @Override
    public void close() {
        return;
    }

    @Override
    public boolean isAlive() {
        return true;
    }

    @Override
    public boolean write(fBaseEvent nEvent) throws Exception {
        // Each write overwrites the payload of the held request instead of sending anything, and
        // reports false in every case; with no request the event is dropped.
        if(myRequest != null) {				
            myRequest.setEvent(nEvent);
        }
        return false;
    }

    /**
     * The flush flag has no effect; the event is stored exactly as in the single-argument write.
     */
    public boolean write(fBaseEvent nEvent, boolean flush) throws Exception {
        if(myRequest != null) {			
            myRequest.setEvent(nEvent);
        }
        return false;
    }

    /**
     * Both flags are ignored.
     */
    public boolean write(fBaseEvent nEvent, boolean asyncTask, boolean remoteOnly) throws Exception {
        if(myRequest != null) {			
            myRequest.setEvent(nEvent);
        }	
        return false;
    }

    @Override
    public fBaseEvent read() throws Exception {
        return null;
    }

    @Override
    public void addReconnectionHandler(fReconnectionHandler fReconnectionhandler) {

    }

    @Override
    public void removeReconnectionHandler(fReconnectionHandler fReconnectionhandler) {

    }

    @Override
    public Object getDisconnectedList(Object obj) {
        return null;
    }

    @Override
    public void reachedLWM() {	
    }

    @Override
    public void reachedHWM() {
    }

    @Override
    public long getQueueSize() {
        return 0;
    }

    @Override
    public void processObject(Object obj, long size) {
    }

    @Override
    public boolean wouldBlock() {
        return false;
    }

    @Override
    public String getSelector() {
        return null;
    }

    @Override
    public long getEventTxCount() {
        return 0;
    }

    @Override
    public long getEventRxCount() {
        return 0;
    }

    @Override
    public long getLastTxTime() {
        return 0;
    }

    @Override
    public long getLastRxTime() {
        return 0;
    }

    @Override
    public long getTxTimeOut() {
        // Timeouts report a fixed 1, and the setters below discard their argument.
        return 1;
    }

    @Override
    public long getRxTimeOut() {
        return 1;
    }

    @Override
    public void setTxTimeOut(long timeout) {
    }

    @Override
    public void setRxTimeOut(long timeout) {
    }

    @Override
    public int getLastTxEventId() {
        return 0;
    }

    @Override
    public int getLastRxEventId() {
        return 0;
    }

    @Override
    public long getOutputByteCount() {
        return 0;
    }

    @Override
    public long getInputByteCount() {
        return 0;
    }

    public void addConnectionQueueListener(
            fConnectionQueueListener __conListener) {

    }

    @Override
    public void addConnectionQueueListener(fConnectionQueueListener listener,
            boolean isDraining, boolean canDrive, boolean poll, boolean LWM, boolean HWM) {

    }

    @Override
    public void addCloseListener(fCloseListener l) {

    }

    @Override
    public void writeExternal(fEventOutputStream out) throws IOException {

    }
    
    @Override
    public void readExternal(fEventInputStream in) throws IOException,
            ClassNotFoundException {

    }

    @Override
    public void setBufferSize(int bufferSize) {
        
    }

    @Override
    public long getLastOutputByteCount() {
        return 0;
    }

    @Override
    public long getLastInputByteCount() {
        return 0;
    }


}
