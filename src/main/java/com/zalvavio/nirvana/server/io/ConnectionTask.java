/*
 * Runs the connect callbacks for one physical connection as a queued task. execute walks the
 * supplied callback list in order and passes each callback the remote realm, the connection's
 * subject and its connection id. It stops early if the connection has closed or if a callback
 * throws, and in the second case it resets the connection. Whatever happens, the multiplexer is
 * told that the connection step is complete, and reQueue always answers false.
 */
package com.zalvavio.nirvana.server.io;

import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;

import java.util.Iterator;
import java.util.List;

/**
 * Task for executing a connect callback on a different thread.
 */
public class ConnectionTask implements fTask{

    private final nConnectionMultiplexer myMultiplexer;
    private final nPhysicalConnection  myPhysicalConnection;
    private final List<nConnectionCallback> myCallbacks;
    private final nSecureRealm myRealm;
    
    ConnectionTask(nSecureRealm remoteRealm, nConnectionMultiplexer nConnectionMultiplexer , nPhysicalConnection nPhysicalConnection, List<nConnectionCallback> callbacks){
        this.myPhysicalConnection = nPhysicalConnection;
        this.myCallbacks = callbacks;
        this.myRealm  = remoteRealm;
        this.myMultiplexer = nConnectionMultiplexer;
    }
    
    @Override
    public void execute() {
        try{
            fSubject subject = this.myPhysicalConnection.getSubject();
            String nodeName = this.myPhysicalConnection.getConnectionId();
            for (Iterator<nConnectionCallback> iterator = this.myCallbacks.iterator(); iterator.hasNext();) {
                nConnectionCallback callback = iterator.next();
                try{
                    // This is checked before every callback rather than once, so a connection
                    // dropped partway through skips the remaining callbacks; the return still runs
                    // the finally block.
                    if (this.myPhysicalConnection.isClosed() || !this.myPhysicalConnection.isConnected()){
                        //connection has been closed before ConnectionTask has had a chance to run.
                        return;
                    }
                    callback.connected(myRealm, subject, nodeName);
                }catch(Throwable t){
                    nConstants.logger.fatal("nConnectionMultiplexer : Exception thrown during connect callback : "+ t.getMessage());
                    // One failing callback resets the whole physical connection and abandons the
                    // rest of the list.
                    this.myPhysicalConnection.reset();
                    return;
                }
            }
        }catch(Exception e){
            nConstants.logger.error(e);
        }finally{
            this.myMultiplexer.connectionComplete();
        }
        
    }

    @Override
    public boolean reQueue() {
        return false;
    }

}
