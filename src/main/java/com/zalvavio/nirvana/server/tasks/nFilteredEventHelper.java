/*
 * Acts as a connection that can be attached to a channel so published events pass through a
 * filter, notifying observers with itself whenever an event matches. The constructor compiles the
 * filter string into an fFilter and tries to create a ProtobufCacheProxy. Each write overload
 * checks that the event is an nPublished, wraps the match test in allocating and releasing a
 * protobuf dictionary when cProtobufConfig.enabled is set, and returns true whatever the outcome.
 * The other connection methods only return fixed values, so callers see no streams, zero counters
 * and isAlive false.
 */
package com.zalvavio.nirvana.server.tasks;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fCloseListener;
import com.zalvavio.foundation.io.fConnectionQueueListener;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fReconnectionHandler;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.ProtobufCacheProxy;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Observable;

public class nFilteredEventHelper  extends Observable implements fBaseConnection{
     
     /**
      * Compiled form of myFilterStr, set once in the constructor.
      */
     private fFilter myFilter;
     private String myFilterStr;
     /**
      * Only stored and returned by its accessors; nothing here reads it otherwise.
      */
     private boolean closeQueued = false; 
     private ProtobufCacheProxy myProxy;
     
    public void setCloseQueued(boolean flag){
        closeQueued = flag;
    }
    
    public boolean isCloseQueued(){
        return closeQueued;
    }
    
    /**
     * Errors from parsing the filter string propagate to the caller, so no helper exists for a
     * filter that fails to parse; nChannelTrigger logs that case.
     */
    public nFilteredEventHelper(String aFilter) throws Exception{
        
        myFilterStr = aFilter;
        myFilter = new fFilter();
        MessageFilter m = new MessageFilter(aFilter);
        myFilter.addRule(m.createFilter(), 3);
        try {
            // Any Throwable during proxy creation is swallowed, leaving myProxy null.
            myProxy = new ProtobufCacheProxy();
        }
        // A proxy that cannot be created is ignored
        catch (Throwable t1){
            
        }        
    }
    
    public InputStream getSockInputStream()
            throws fException{
        
        return null;
    }

    public OutputStream getSockOutputStream()
            throws fException{
        
        return null;
    }

    public fEventInputStream getInputStream(){
        return null;    
    }
    
     public fEventOutputStream getOutputStream(){
         return null;
     }

    public void setUniqueId(long aId){

    }

    public long getUniqueId(){
        return 0;
    }

    public fSubject getSubject(){        
        // A new subject is created on every call rather than one shared instance.
        return new fSubject("internal@localhost");
    }

    public String getID(){
        return "";
    }

    public String getLocalID(){
        return "";
    }

    public void close(){

    }

    public boolean isAlive(){
        return false;
    }

    public boolean write (fBaseEvent event) throws Exception
    {
        // The static type fBaseEvent selects the write(fBaseEvent, boolean) overload, with
        // persistence requested.
        return write(event, true);
    }

    public boolean write(fBaseEvent event, boolean aPersist, boolean updateReach) throws Exception
    {
        // updateReach has no effect here.
        return write(event, aPersist);
    }


    /**
     * Chosen when the caller's static type is nEvent; its body matches the fBaseEvent overload.
     */
    public boolean write(nEvent aEvent, boolean aPersist)
            throws Exception{
              
        if(aEvent instanceof nPublished){
             if(myFilter!=null){
                 
                // Allocation and release wrap the match test, each guarded by its own read of the
                // same flag.
                if ( com.zalvavio.nirvana.server.config.cProtobufConfig.enabled ) {
                    // Attempt to allocate a Protobuf Dictionary for the Message
                    myProxy.allocateProtobufDict((nPublished)aEvent);
                }
                 
                // Passing this as the argument is what nChannelTrigger.update checks for to record
                // a filter hit.
                if(myFilter.isMatch(aEvent)){
                    setChanged();
                    notifyObservers(this);
                 }
                
                 
                if ( com.zalvavio.nirvana.server.config.cProtobufConfig.enabled ) {
                    // Release the Protobuf Dictionary for the Message
                    myProxy.deallocateProtobufDict((nPublished)aEvent);
                }
            }
        }
        // True is returned whether or not the event matched or was published, so callers cannot
        // tell the outcome from the result.
        return true;
    } 
    
    public fBaseEvent read() throws Exception{
        return null;
    }

    public void addReconnectionHandler(
            fReconnectionHandler aHandler){

    }

    public void removeReconnectionHandler(
            fReconnectionHandler aHandler){

    }

    public Object getDisconnectedList(
            Object aSubscriptionIdList){
        return null;
    }

    public void reachedLWM(){

    }

    public void reachedHWM(){

    }

    public long getQueueSize(){
        return 0;
    }

    public void processObject(
            Object aEventObject, long aDeLay){

    }

    public boolean wouldBlock(){
        return false;
    }

    public String getSelector(){
        return null;
    }

    public long getEventTxCount(){
        return 0;
    }

    public long getEventRxCount(){
        return 0;
    }

    public long getLastTxTime(){
        return 0;
    }

    public long getLastRxTime(){
        return 0;
    }

    /**
     * Timeouts stay 1 whatever the setters below are given, since those setters store nothing.
     */
    public long getTxTimeOut(){
        return 1;
    }

    public long getRxTimeOut(){
        return 1;
    }
    
    public void setTxTimeOut(long aTimeOut){
        
    }

    public void setRxTimeOut(long aTimeOut){
        
    }


    public int getLastTxEventId(){
        return 0;
    }

    public int getLastRxEventId(){
        return 0;
    }

    public long getOutputByteCount(){
        return 0;
    }

    public long getInputByteCount(){
        return 0;
    }


    public void addConnectionQueueListener(
            fConnectionQueueListener aListener){

    }

    public void addConnectionQueueListener(
            fConnectionQueueListener aListener,
            boolean aOneway, boolean aReadLock, boolean aWriteLock,
            boolean aFailOnError, boolean aHandleOnBottomHalf){

    }

    public void addCloseListener(
            fCloseListener aListener){

    }

    public void setBufferSize(int aSize){

    }

    public long getLastOutputByteCount(){
        return 0;
    }

    public long getLastInputByteCount(){
        return 0;
    }

    public void writeExternal(fEventOutputStream aOutput)
            throws java.io.IOException{
    }

    public void readExternal(fEventInputStream aInput)
            throws java.io.IOException, ClassNotFoundException{

    }
    
    public String getFilterString(){
        return myFilterStr;
    }


    public boolean write(fBaseEvent aEvent, boolean aPersist) throws Exception
    {
         // Example: two matching nPublished writes produce two notifications, while events of
         // other types are skipped and still return true.
         if(aEvent instanceof nPublished){
             if(myFilter!=null){
                 
                if ( com.zalvavio.nirvana.server.config.cProtobufConfig.enabled ) {
                    // Attempt to allocate a Protobuf Dictionary for the Message
                    myProxy.allocateProtobufDict((nPublished)aEvent);
                }
                
                if(myFilter.isMatch(aEvent)){
                    setChanged();
                    notifyObservers(this);
                 }

                if ( com.zalvavio.nirvana.server.config.cProtobufConfig.enabled ) {
                    // Release the Protobuf Dictionary for the Message
                    myProxy.deallocateProtobufDict((nPublished)aEvent);
                 }
            }
         }
        return true;
    }
    }
