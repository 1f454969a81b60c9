/*
 * Processes cluster-management requests from realm administrators, such as creating, converting,
 * joining, listing, updating and destroying a cluster and adding or removing members.
 * registerForEvents binds CLUSTER_REQUEST to this handler and keeps the dispatcher so that later
 * channel changes can be queued on it. handleEvent checks REALM_ADMIN on the local realm node,
 * then routes by command to one private method. Most of those methods call nClusterManager and
 * send the request object back as the reply. Their boolean result goes back to the dispatcher,
 * which adds the event to its admin queue when it is true.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nChangeAttributes;
import com.zalvavio.nirvana.base.events.nDeleteChannel;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.nAdmin.events.nClusterRequest;
import com.zalvavio.nirvana.nAdmin.nClusterMember;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.cluster.configuration.nClusterConfiguration;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.cStoreHelper;
import com.zalvavio.nirvana.server.tlr;

import java.util.Iterator;

/**
 * Handles Cluster administration, creation and status requests, manages
 * adding and deleting members,
 */
public class nClusterManagementHandler extends nHandler {

    /**
     * Set by registerForEvents; processClusterStores uses it to queue nDeleteChannel and
     * nChangeAttributes events, so registration must happen before any destroy command is handled.
     */
    private nEventDispatcher myDispatcher;

    /**
     * Register the handler with the nEventDispatcher for Cluster actions
     * 
     * @param d The nEventDispatcher for this MsgServer
     */
    public void registerForEvents(nEventDispatcher d) {
        fLogger.log.report(fLogger.sSuccess, "Registering Cluster event handler");
        d.addEventHandler(nEventFactory.CLUSTER_REQUEST,
                          this,
                          "Cluster management requests");
        // Kept after registration so that store changes made during a destroy can be posted to
        // this dispatcher's admin queue.
        myDispatcher = d;
    }

    /** Process the selected event */
    public boolean handleEvent(nRequestHandler r, nEvent ev, long rid) {
        // The returned flag starts false and only a successful command sets it;
        // nEventDispatcher.processEvent queues the event for admin processing only when it is
        // true.
        int evTyp = ev.getId();
        boolean admin = false;
        fBaseConnection conn = r.getConnection();
        fSubject sub = conn.getSubject();

        nSecureRealm secNode = aTlr.getLocalRealmNode();
        // Stays 0 unless the event is nSynchronous, so security replies for other event types
        // carry request id 0.
        int reqId = 0;
        if (ev instanceof nSynchronous) {
            nSynchronous syn = (nSynchronous) ev;
            reqId = syn.getRequestId();
        }

        /**
	     * Cluster management requires specific access rights on the
	     * local realm node.
		 */
        if (secNode.check(sub, nSecureRealm.REALM_ADMIN)) {
            // Only CLUSTER_REQUEST is matched; any other event id, or any command not listed
            // below, sends no reply and returns false.
            switch (evTyp) {
                case nEventFactory.CLUSTER_REQUEST:
                    nClusterRequest req = (nClusterRequest) ev;
                    switch (req.getCommand()) {
                        case nClusterRequest.sCreate:
                            admin = createCluster(req, r.getConnection());
                            break;
                        case nClusterRequest.sConverting:
                            admin = convertCluster(req, r.getConnection());
                            break;
                        case nClusterRequest.sAddMember:
                            admin = addCluster(req, r.getConnection());
                            break;
                        case nClusterRequest.sInsertRequest:
                            admin = joinCluster(req, r.getConnection());
                            break;
                        case nClusterRequest.sGetMembers:
                            admin = getMember(req, r.getConnection());
                            break;
                        case nClusterRequest.sDelMember:
                            admin = deleteMember(req, r.getConnection());
                            break;
                        case nClusterRequest.sDestroy:
                            // Destroy is only attempted while the cluster manager is running;
                            // otherwise the client gets an nSecurity reply naming the local realm,
                            // and the result stays false.
                            if(nClusterManager.isStarted())
                                admin = destroy(req, r.getConnection());
                            else{
                                nSecurity sec = new nSecurity("Cluster: Is not active on this realm " + tlr.getInstance().getLocalRealm(), reqId);
                                try {
                                    sendReply(conn, sec);
                                } catch (Exception ex) {}
                            }
                            break;
                        case nClusterRequest.sUpdate:
                            // Unlike the other commands, update gets no connection and sends no
                            // reply; its result is true only when a member was changed.
                            admin = updateCluster(req);
                            break;
                    }
                    break;
            }
        } else {
            // A caller without REALM_ADMIN is logged and sent an nSecurity reply; the text
            // mentions a disconnect, but this branch only replies and returns false.
            fLogger.log.report(fLogger.sSecurity, "nServerEventHandler: SECURITY No privilege for attempted operation:" + sub.toString() + " Operation :Disconnect client");
            nSecurity sec = new nSecurity("SECURITY: No privilege for attempted operation:" + sub.toString() + " Operation : Disconnect client", reqId);
            try {
                sendReply(conn, sec);
            } catch (Exception ex) {}
        }
        return admin;
    }

    /**
     * Fills the request with the cluster name, member list, status and master name and sends it
     * back, but only when the configuration holds more than one member; with one or none the
     * request is returned unchanged. Always returns false, so a listing is never added to the
     * admin queue.
     */
    private boolean getMember(nClusterRequest req, fBaseConnection connection) {
        // reply is the same object as req, so every setter below changes what is sent.
        nClusterRequest reply = req;
        try {
            tlr realm = tlr.getInstance();
            if (realm.getClusterConfig().size() > 1) {
                nClusterConfiguration c = realm.getClusterConfig();
                req.setClusterName(c.getName());
                String[] activeMembers = new String[c.size()];
                for (int a = 0; a < activeMembers.length; a++) {
                    nClusterMember cMember = c.get(a);
                    // The prime-site flag on the reply becomes true if any one member is a prime
                    // site.
                    if(cMember.isPrimeSite()){
                        req.setPrimeSite(true);
                    }
                    // Members with a site are encoded as name:site:prime, for example
                    // "r1:east:true"; members without a site send just their name.
                    if(cMember.getSiteName() != null){
                        activeMembers[a] = cMember.getName()+":"+cMember.getSiteName()+":"+cMember.isPrimeSite();
                    }else{
                        activeMembers[a] = cMember.getName();
                    }
                }
                req.setClusterMembers(activeMembers);
                req.setStatus(nClusterManager.getInstance().getStatus());
                req.setRemoteRealmName(nClusterManager.getInstance().getMasterName());
            }
            sendReply(connection, reply);
        } catch (Exception e) {
            fLogger.log.report(fLogger.sFatal, e);
            nSecurity sec = new nSecurity("SECURITY: " + e.getMessage(), req.getRequestId());
            try {
                sendReply(connection, sec);
            } catch (Exception ex) {}
        }
        return false;
    }

    /**
     * Destroys the cluster, replies, then converts or deletes the cluster-wide stores as the
     * request asks. If sending the reply fails, the stores are not processed, an nSecurity reply
     * is attempted, and the method still returns true.
     */
    private boolean destroy(nClusterRequest req, fBaseConnection connection) {
        nClusterRequest reply = req;
        boolean admin = false;
        try {
            nClusterManager.getInstance().destroy();
            admin = true;
            sendReply(connection, reply);
            processClusterStores(req.getDeleteStore());
        } catch (Exception e) {
            fLogger.log.report(fLogger.sFatal, e);
            nSecurity sec = new nSecurity("SECURITY: " + e.getMessage(),
                                          req.getRequestId());
            try {
                sendReply(connection, sec);
            } catch (Exception ex) {}
        }
        return admin;
    }

    @SuppressWarnings("unchecked")
    private void processClusterStores(boolean delete){
        Vector list = new Vector();
        try {
            tlr.getInstance().getChannelLock().allocateReadAccess();
            Iterator iter = tlr.getInstance().getChannels();
            while(iter.hasNext()){
                cChannelList chan = (cChannelList) iter.next();
                 if(chan.getAttributes().isClusterWide() && !chan.getName().startsWith("/RealmSpecific")){
                    list.add(chan);
                }
            }
        } finally {
            // The read lock is released in finally so that a failure while iterating cannot leave
            // it held; the work below runs outside the lock.
            tlr.getInstance().getChannelLock().deallocateReadAccess();
        }
        for(int i=0;i<list.size();i++){
            if(delete){
                cChannelList chan = (cChannelList) list.elementAt(i);
                fLogger.println("Cluster> Removing store "+chan.getName()+" from Realm");
                chan.destroy();
                aTlr.remove_nChannel(chan.getName());
                // The deletion is queued on the admin queue so that it is recorded like a
                // client-issued channel delete.
                myDispatcher.addToAdminQueue(new nDeleteChannel(chan.getAttributes()));
            }else{
                try {
                    cChannelList chan = (cChannelList) list.elementAt(i);
                    fLogger.println(fLogger.sInformative,"Cluster> Changing state for "+chan.getName()+" from cluster wide to local channel");
                    // The channel is taken out of the registry before its attributes and unique id
                    // change, then added back under the new identity.
                    aTlr.remove_nChannel(chan.getName());
                    // A copy of the attributes is taken before any change so that the
                    // nChangeAttributes event can carry both the old and the new values.
                    nChannelAttributes old = new nChannelAttributes(chan.getAttributes());
                    chan.getAttributes().setClusterWide(false);
                    long oldid = chan.getAttributes().getUniqueId();
                    // A new unique id is generated from the attributes once the cluster-wide flag
                    // is cleared, then confirmed on the channel before the channel is added back.
                    long newid = cStoreHelper.generateUniqueId(chan.getAttributes());
                    chan.getAttributes().setUniqueId(newid);
                    fLogger.println(fLogger.sInformative,"Changing ID from "+oldid+" to "+newid);
                    chan.confirmUniqueID();
                    aTlr.add_nChannel(chan);
                    nChangeAttributes change = new nChangeAttributes(old,chan.getAttributes());
                    myDispatcher.addToAdminQueue(change);
                    chan.resetFanoutEngine();
                    fLogger.println(fLogger.sInformative,"Cluster> Completed state change "+chan.getName());
                } catch (Exception ex) {
                    fLogger.log.report(fLogger.sFatal, ex);
                }
            }
        }
    }


    /**
     * A member name equal to the local realm (case ignored) makes the local realm leave by
     * destroying the cluster manager, but cluster stores are not processed as they are for the
     * destroy command. Any other name is removed through delMember. A null name fails inside the
     * try and produces an nSecurity reply.
     */
    private boolean deleteMember(nClusterRequest req, fBaseConnection connection) {
        nClusterRequest reply = req;
        boolean admin = false;
        try {
            if(req.getRemoteRealmName().equalsIgnoreCase(tlr.getInstance().getLocalRealm())){
                nClusterManager.getInstance().destroy();
            }else{
                nClusterManager.getInstance().delMember(req.getRemoteRealmName(), req);
            }
            admin = true;
            sendReply(connection, reply);
        } catch (Exception e) {
            fLogger.log.report(fLogger.sFatal, e);
            nSecurity sec = new nSecurity("SECURITY: " + e.getMessage(),
                                          req.getRequestId());
            try {
                sendReply(connection, sec);
            } catch (Exception ex) {}
        }
        return admin;
    }

    private boolean createCluster(nClusterRequest req, fBaseConnection connection) {
        try {
            // No reply is sent here on success; the connection is passed to the cluster manager
            // for its own replies. A true result queues the request for admin processing.
            nClusterManager.getInstance().createCluster(req.getClusterName(), req, connection);
            return true;
        } catch (Exception e) {
            fLogger.log.report(fLogger.sFatal, e);
            try {
                sendReply(connection, new nSecurity("SECURITY: " + e.getMessage(), req.getRequestId()));
            } catch (Exception ex) {}
        }
        return false;
    }

    private boolean convertCluster(nClusterRequest req, fBaseConnection connection) {
        try {
            // As with create, success sends no reply from this method; the manager receives the
            // connection.
            nClusterManager.getInstance().convertStatus(req, connection);
            return true;
        } catch (Exception e) {
            fLogger.log.report(fLogger.sFatal, e);
            try {
                sendReply(connection, new nSecurity("SECURITY: " + e.getMessage(), req.getRequestId()));
            } catch (Exception ex) {}
        }
        return false;
    }


    private boolean addCluster(nClusterRequest req, fBaseConnection connection) {
        nClusterRequest reply = req;
        boolean admin = false;
        try {
            // After the member is added, the reply gets the configured cluster name so that the
            // client learns which cluster it joined.
            nClusterManager.getInstance().addMember(req, true);
            admin = true;
            req.setClusterName(tlr.getInstance().getClusterConfig().getName());
            sendReply(connection, reply);
        } catch (Exception e) {
            fLogger.log.report(fLogger.sFatal, e);
            nSecurity sec = new nSecurity("SECURITY: " + e.getMessage(),req.getRequestId());
            try {
                sendReply(connection, sec);
            } catch (Exception ex) {}
        }
        return admin;
    }

    private boolean joinCluster(nClusterRequest req, fBaseConnection connection) {
        nClusterRequest reply = req;
        boolean admin = false;
        try {
            nClusterManager.getInstance().joinCluster(req);
            admin = true;
            sendReply(connection, reply);
        } catch (Exception e) {
            fLogger.log.report(fLogger.sFatal, e);
            nSecurity sec = new nSecurity("SECURITY: " + e.getMessage(),
                                          req.getRequestId());
            try {
                sendReply(connection, sec);
            } catch (Exception ex) {}
        }
        return admin;
    }

    /**
     * Changes site and prime-site settings in the cluster configuration and calls updated() once
     * if anything changed. When sites are disabled nothing is changed and false is returned.
     */
    private boolean updateCluster(nClusterRequest req){
        boolean mod = false;
        if(!nRuntime.sEnableClusterSites){
            fLogger.log.report(fLogger.sFatal, "Sites are disabled, discarding request to modify site configuration");
            return false;
        }
        String name = req.getRemoteRealmName().toLowerCase();
        // "*" applies the request's prime flag to every member whose site equals the request's
        // site; a null site changes nothing.
        if(name.equals("*")){
            String site = req.getSiteName();
            if(site != null){
                fLogger.println("Setting prime flag for "+site+" to "+req.isPrimeSite());
                nClusterConfiguration c = tlr.getInstance().getClusterConfig();
                for(int i =0;i< c.size();i++){
                    nClusterMember mem = c.get(i);
                    if( mem.getSiteName() != null){
                        if(mem.getSiteName().equals(site)){
                            if(mem.isPrimeSite() != req.isPrimeSite()){
                                mod = true;
                                mem.setPrimeSite(req.isPrimeSite());
                            }
                        }
                    }
                }
            }
        } else {
            // The name was lowercased above, so the lookup uses the lowercase form of the
            // requested realm.
            nClusterMember mem = tlr.getInstance().getClusterConfig().find(name);
            if(mem != null){
                // The member is locked so that its site and prime flag are changed together.
                synchronized(mem){
                    if(mem.isPrimeSite() != req.isPrimeSite()){
                        fLogger.println("Setting prime site flag for "+mem.getName()+" to "+req.isPrimeSite());
                        mem.setPrimeSite(req.isPrimeSite());
                        mod = true;
                    }
                    // When both sites are set and differ, the member moves to the new site with
                    // the request's prime flag.
                    if(mem.getSiteName() != null && req.getSiteName() != null){
                        if(!mem.getSiteName().equals(req.getSiteName())){
                            fLogger.println("Setting site for "+mem.getName()+" to "+req.getSiteName()+" with prime flag "+req.isPrimeSite());
                            mem.setSiteName(req.getSiteName());
                            mem.setPrimeSite(req.isPrimeSite());
                            mod = true;
                        }
                    }else{
                        // A member without a site takes the request's site and prime flag; this
                        // counts as a change even when the request's site is also null.
                        if(mem.getSiteName() == null){
                            fLogger.println("Setting site for "+mem.getName()+" to "+req.getSiteName()+" with prime flag "+req.isPrimeSite());
                            mem.setSiteName(req.getSiteName());
                            mem.setPrimeSite(req.isPrimeSite());
                            mod = true;
                        }else{
                            // A member that has a site, in a request without one, has its site
                            // cleared and its prime flag reset to false; for example a member at
                            // "east" and a request with no site end with no site and not prime.
                            fLogger.println("Clearing site information for "+mem.getName());
                            mem.setSiteName(null);
                            mem.setPrimeSite(false);
                            mod = true;
                        }
                    }
                }
            }
        }    
        if(mod)
            tlr.getInstance().getClusterConfig().updated();
        return mod;
    }
}
