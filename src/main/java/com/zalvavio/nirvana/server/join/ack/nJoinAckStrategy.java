/*
 * Base for join acknowledgement policies: holds the connection that subclasses write acks to, and
 * ack receives each event's EID.
 */
package com.zalvavio.nirvana.server.join.ack;

import com.zalvavio.nirvana.server.io.nConnection;

public abstract class nJoinAckStrategy {

    protected nConnection myConnection;
    
    public nJoinAckStrategy(nConnection myConnection){
        this.myConnection = myConnection;
    }

    public abstract void ack(long eid);
    
}
