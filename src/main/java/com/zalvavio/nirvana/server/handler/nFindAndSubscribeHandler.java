/*
 * Resolves several channel subscriptions in one request: each entry is checked for existence, mode
 * and permission, and all results are written back to the client in one reply. Then, for each
 * channel that passed, an nUserSubscribe is built and sent through the dispatcher singleton as if
 * the client had sent it.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nFindAndSubscribe;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nSubscriptionAttributes;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.nNamedSubscriber;
import com.zalvavio.nirvana.server.tlr;

public class nFindAndSubscribeHandler extends nHandler {

    public nFindAndSubscribeHandler() {
    }

    public void registerForEvents(nEventDispatcher d) {
        fLogger.log.report(fLogger.sSuccess, "Registering User event handler");
        d.addEventHandler(nEventFactory.FIND_SUBSCRIBE, this, "Find and Subscribe");
    }


    public boolean handleEvent(nRequestHandler r, nEvent ev, long rid) {
        nFindAndSubscribe rev = (nFindAndSubscribe) ev;
        fSubject sub = r.getConnection().getSubject();
        nSubscriptionAttributes[] attribs = rev.getSubscriptionAttributes();
        cChannelList[] chan = new cChannelList[attribs.length];
        fExternalable[] res = new fExternalable[attribs.length];
        // Lookups and permission checks run while holding the lock on the realm object, so the
        // channels are all resolved under one lock.
        synchronized (tlr.getInstance()) {
            for(int i=0;i<attribs.length;i++){
                chan[i] = tlr.getInstance().get_nChannel(attribs[i].getChannelName());
                if(chan[i] != null){
                    // Check channel mode; queues (mode 101) are only served to Javascript clients
                    if(chan[i].getAttributes().getChannelMode() != nConstants.CHAN_MODE_QUEUE){
                        // A channel that fails a check is replaced by null in chan, so the
                        // subscribe loop below skips it while its res entry carries the error.
                        if (chan[i].check(sub, nChannelList.CHANNEL_SUB, true)) 
                            res[i] = chan[i].getAttributes();
                        else{
                            res[i] = new nSecurity("SECURITY: No privilege for attempted operation:" + sub.toString() + " Operation : Subscribe", 0);
                            chan[i] = null;
                        }
                    }
                    else{
                        if(r.isJavascript()){
                            if (chan[i].check(sub, nChannelList.CHANNEL_POP,true)) 
                                res[i] = chan[i].getAttributes();
                            else{
                                res[i] = new nSecurity("SECURITY: No privilege for attempted operation:" + sub.toString() + " Operation : Pop", 0);
                                chan[i] = null;
                            }
                        }else{
                            res[i] = new nExceptionEvent(nExceptionFactory.nIllegalChanMode,"Object is a Queue : "+attribs[i].getChannelName(), 0);
                            chan[i] = null;
                        }
                    }
                }
                else{
                    // A missing channel stays null in chan and gets a channel-not-found exception
                    // event as its result.
                    res[i] = new nExceptionEvent(nExceptionFactory.nChannelNotFound, "Channel Not Found : "+attribs[i].getChannelName(), 0);
                }
            }
        }
        // The reply carries one result per requested channel, in request order; the subscription
        // attributes are cleared from it, while the local attribs array keeps them for the loop
        // below.
        rev.setAttributes(res);
        rev.setSubscriptionAttributes(null);
        try{
            // Failures to write the reply are ignored, and the subscriptions are still made.
            r.getConnection().write(rev);
        }catch(Exception ex){}
        fBaseConnection con = r.getConnection();
        for(int i=0;i<chan.length;i++){
            if(chan[i] != null){
                String selector = attribs[i].getSelector();
                try{
                    // -1 is used when no named subscriber is given or none with that name exists
                    // on the channel.
                    long nId = -1;
                    if(!attribs[i].getNamedSubscriberName().isEmpty()){
                        nNamedSubscriber ns= chan[i].getNamedManager().find(attribs[i].getNamedSubscriberName());
                        if(ns != null)
                            nId = ns.getUniqueId();
                    }
                    nUserSubscribe us = new nUserSubscribe(chan[i].getAttributes(), attribs[i].getEID(), selector,nId,con.getUniqueId(),false);
                    // The subscribe reply is turned off because the client already got this
                    // request's combined result.
                    us.setReply(false);
                    // The subscription goes through the dispatcher like a client event, using the
                    // connection's unique id as the request id; a failure for one channel is
                    // logged and the rest continue.
                    nEventDispatcher.getInstance().dispachEvent(r, us, con.getUniqueId());
                }catch(Exception ex){
                    fLogger.println(ex);
                }
            }
        }
        if(rev.getCallback() != null)
            rev.getCallback().response(rev, rev);
        // Always false, so this request itself is never added to the admin queue.
        return false;
    }

}
