/*
 * Answers SOAP queries about the realm by delegating to the RealmAccess registered for the
 * constructing thread's name: channel details, a channel count, the realm name and a status
 * snapshot.
 */
package com.zalvavio.nirvana.server.plugins.modules.SOAP;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.server.plugins.modules.RealmAccess;
import com.zalvavio.nirvana.server.plugins.nNirvanaSOAPPlugin;

public class sRealm {
    
    private transient RealmAccess myAccess;
    

    public sRealm() {
        myAccess = nNirvanaSOAPPlugin.getContext(Thread.currentThread().getName());
    }        


    public sChannelDetails[] getChannelDetails(String aChannelName) {
        Vector vS = myAccess.locateChannel(aChannelName);
        
        sChannelDetails[] details = new sChannelDetails[vS.size()];
        
        for (int i=0;i<details.length;i++){
            nChannelList list = (nChannelList) vS.elementAt(i);
            // The root is passed so each detail shows its name relative to it.
            details[i] = new sChannelDetails(list, myAccess.getRoot());
        }
        
        return details;
    }
    
    public int getChannelCount() {
        // An empty name resolves to the access root itself, or "/" when the root is "/", so this
        // counts every visible subscribable channel below it, or 1 if a channel's name equals the
        // root exactly.
        Vector vS = myAccess.locateChannel("");
        if (vS != null){
            return vS.size();
        }
        else {
            return 0;
        }
    }
    
    public String getRealmName() throws Exception {
        return myAccess.getRealmName();
    }
    
    /**
     * Fails with the same authorisation exception as getRealmName, since the status constructor
     * calls it first.
     */
    public sRealmStatus getStatus() throws Exception {
        return new sRealmStatus(myAccess);
    }    
   
}
