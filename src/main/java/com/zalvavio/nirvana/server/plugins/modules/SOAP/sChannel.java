/*
 * Gives SOAP callers channel reads, counts and publishing through the RealmAccess registered for
 * the current thread. Each method first resolves the name with locateChannel, which prefixes the
 * access root and keeps only visible channels the subject may subscribe to. It goes on only when
 * exactly one channel results, and publish also checks the publish ACL before dispatching.
 */
package com.zalvavio.nirvana.server.plugins.modules.SOAP;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.plugins.modules.RealmAccess;
import com.zalvavio.nirvana.server.plugins.nNirvanaSOAPPlugin;

public class sChannel  {
    
    private transient RealmAccess myAccess;

    /**
     * The access context is looked up by the name of the constructing thread, so an instance must
     * be created on the thread serving the request whose credentials it should use.
     */
    public sChannel() {
       myAccess = nNirvanaSOAPPlugin.getContext(Thread.currentThread().getName());
    }
    
    public sEvent[] getEvents(String aChannelName, int aMaxEventCount, long aFirstKey) throws Exception {
        
        Vector channels = myAccess.locateChannel(aChannelName);
        
        // Besides an exact name match, a prefix that matches exactly one visible channel also
        // yields a single entry and is accepted.
        if (channels.size() != 1) {
            throw new Exception ("No channel located");
        }
        
        nChannelList list = (nChannelList) channels.elementAt(0);
        // The array size caps how many events come back; zero gives an empty result and a negative
        // count throws NegativeArraySizeException.
        Object[] results = new Object[aMaxEventCount];
        
        // A key of -1 starts from the oldest stored event, e.g. with keys 5 to 9 stored, reading
        // begins at 5.
        if (aFirstKey == -1) {
            aFirstKey = list.getEventManager().getFirstStoredKey();
        }
        
        int no = list.getEvents(aFirstKey, results);
        
        // Only the first no slots were filled, so the rest of results is ignored.
        sEvent[] evs = new sEvent[no];
        for (int i=0;i<no;i++) {
            nPublished ev = (nPublished) results[i];
            evs[i] = new sEvent(ev);
        }
        
        return evs;
    }
    
    public long getEventCount(String aChannelName) throws Exception{
        
        Vector channels = myAccess.locateChannel(aChannelName);
        
        // Any size other than one, including zero for an unknown or unreadable name, is reported
        // as not found.
        switch (channels.size()) {
        case 1 : 
            nChannelList list = (nChannelList) channels.elementAt(0);
            return list.getEventManager().getNoEvents();
                
        default : 
            throw new Exception ("No channel found");
        }  
    }
    
    public long getLastEID (String aChannelName) throws Exception {
        Vector channels = myAccess.locateChannel(aChannelName);
        
        switch (channels.size()) {
        case 1 : 
            nChannelList list = (nChannelList) channels.elementAt(0);
            return list.getLastEID();
                
        default : 
            throw new Exception ("No channel found");
        }  
    }
    
    public void publish(String aChannelName, sEvent anEvent) throws Exception {
        Vector channels = myAccess.locateChannel(aChannelName);
        
        switch (channels.size()) {
        case 1 : 
            nChannelList list = (nChannelList) channels.elementAt(0);
            // locateChannel only checked subscribe rights, so publishing needs both the subscribe
            // and the publish ACL.
            if (!list.check(myAccess.getSubject(), nChannelList.CHANNEL_PUB, false)) {
                throw new Exception("Insufficient ACL for publish operation");
            }
            // The tag is encoded with the platform default charset, matching the decoding in
            // sEvent's constructor.
            nPublished p = new nPublished(list.getAttributes().getUniqueId(), anEvent.getTag().getBytes(),
                    anEvent.getData(), (byte)0, null, 0, true, null);
            
            // The dispatch runs as the plugin's request handler, whose connection reports the
            // RealmAccess subject.
            nRequestHandler handler = myAccess.getUserRequest();
            nEventDispatcher.getInstance().dispachEvent(handler, p, 10);
            break;
        default : 
            throw new Exception ("No channel found");
        }  
    }
      
}
