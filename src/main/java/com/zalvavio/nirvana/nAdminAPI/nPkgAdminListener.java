/*
 * Keeps a client-side tree of one realm's channels, queues, services, joins, ACLs, clusters,
 * schedulers, adapters, zones and remote interest in step with the admin events the server sends.
 * adminEvent is the single entry point: it switches on the event id and hands each event to a
 * private handler. The handlers find nodes through the realm's leaf and service indexes or by
 * path, then edit nodes, ACL lists and managers, most of them while holding the realm's namespace
 * lock. The listener holds one realm node, registers for its close notice in the constructor, and
 * drops the reference when that realm closes. Handlers catch and print or log their exceptions, so
 * one bad event does not stop later ones.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.base.events.nAddJoin;
import com.zalvavio.nirvana.base.events.nChangeAttributes;
import com.zalvavio.nirvana.base.events.nDelJoin;
import com.zalvavio.nirvana.base.events.nDeleteChannel;
import com.zalvavio.nirvana.base.events.nDeleteChannels;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nMakeChannel;
import com.zalvavio.nirvana.base.events.nMakeChannels;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nRealm;
import com.zalvavio.nirvana.client.p2p.nServiceFactory;
import com.zalvavio.nirvana.client.p2p.nServiceInfo;
import com.zalvavio.nirvana.nAdmin.events.nACLEntryRequests;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.nAdmin.events.nClusterRequest;
import com.zalvavio.nirvana.nAdmin.events.nControlAdapters;
import com.zalvavio.nirvana.nAdmin.events.nGroupEvent;
import com.zalvavio.nirvana.nAdmin.events.nManageAdapters;
import com.zalvavio.nirvana.nAdmin.events.nRemoteInterestEvent;
import com.zalvavio.nirvana.nAdmin.events.nSchedulerRequest;
import com.zalvavio.nirvana.nAdmin.events.nSecurityEvent;
import com.zalvavio.nirvana.nAdmin.events.nZoneEvent;
import com.zalvavio.nirvana.nAdmin.nAdminEventListener;
import com.zalvavio.nirvana.nAdmin.nAdminSession;
import com.zalvavio.nirvana.nAdmin.nSecureChannel;

import java.util.Enumeration;
import java.util.Vector;

/**
 * <P> nPkgAdminListener is the central class for actually building the entire namespace for a
 * particular realm connection. We listen to the many various events being sent to the admin from
 * the connected realm. These events effect many things from joins to security modifications, if
 * they aren't parsed correctly we can get out of step with the server itself.</P>
 */
class nPkgAdminListener implements nAdminEventListener, nPkgCloseListener{
    
    /**
     * Debugging on ?
     */
    private static final boolean Debug = fEnvironment.isDebugEnabled("AdminAPI");
    
    /**
     * Our realm we are listening for changes on
     */
    private nRealmNode myRealm;
    
    /**
     * Create a new instance of this admin listener
     * @param realm the realm we should listen for events on
     */
    public nPkgAdminListener(nRealmNode realm){
        // The realm must be non-null: the next line dereferences it to register for close notices.
        myRealm = realm;
        // Registering lets closed() clear myRealm. After that, handlers that dereference myRealm
        // throw NullPointerException; they catch it themselves or adminEvent's Throwable catch
        // does.
        myRealm.addCloseListener(this);
    }
    
    /* (non-Javadoc)
     * @see com.zalvavio.nirvana.nAdminAPI.nPkgCloseListener#closed(com.zalvavio.nirvana.nAdminAPI.nRealmNode)
     */
    public void closed(nRealmNode node) {
        // Only the realm this listener was built for clears the field. Close notices for any other
        // node are ignored.
        if(node.equals(myRealm)){
            myRealm = null;
        }
    }

    /* (non-Javadoc)
     * @see com.zalvavio.nirvana.nAdminAPI.nAdminEventListener#adminEvent(com.zalvavio.nirvana.base.events.nEvent)
     */
    public void adminEvent(nEvent event) {
       // Any Throwable from a handler is printed and swallowed so the caller can keep delivering
       // events. This includes a ClassCastException thrown when an event's id does not match its
       // class.
       try
       {
	        //Can get an event as a result of a null API call
	        //If we don't return here we get a nullPointerException
	        //in the 'switch'
	        if(event == null)
	        {
	            return;
	        }
       
            // Each case casts the event to the class its id implies, so the id and the concrete
            // class must agree.
            switch (event.getId()) 
            {
            case nEventFactory.ADD_CHANNEL:
                addChannel((nMakeChannel) event);
                break;
            case nEventFactory.DEL_CHANNEL:
                delChannel((nDeleteChannel) event);
                break;
            case nEventFactory.MOD_CHANNEL:
                modChannel((nChangeAttributes) event);
                break;
            case nEventFactory.ADD_JOIN:
               handleNewJoin((nAddJoin)event);
               break;
            case nEventFactory.DEL_JOIN:
                handleDelJoin((nDelJoin)event);
               break;
            // ADD_REALM and DEL_REALM both only refresh the realm list.
            case nEventFactory.ADD_REALM:
            case nEventFactory.DEL_REALM:
            	myRealm.updateRealms();
    		break;
            // A batch create applies each result through the same addChannel path as a single
            // ADD_CHANNEL. A null results array makes the loop guard stop at once, and elements of
            // other types are skipped. For example, results [make, other, make] give two adds.
            case nEventFactory.ADD_CHANNELS:
                nMakeChannels mcs = (nMakeChannels)event;
                fExternalable[] markers = mcs.getResults();
                for (int i = 0; markers != null && i < markers.length; i++){
                    if (markers[i] instanceof nMakeChannel){
                        addChannel((nMakeChannel)markers[i]);
                    }
                }
                break;
            // This reuses the markers variable declared in the ADD_CHANNELS case, since both cases
            // share the switch's scope. Only nDeleteChannel results go to delChannel.
            case nEventFactory.DEL_CHANNELS:
                nDeleteChannels dcs = (nDeleteChannels)event;
                markers = dcs.getResults();
                for (int i = 0; markers != null && i < markers.length; i++){
                    if (markers[i] instanceof nDeleteChannel){
                        delChannel((nDeleteChannel)markers[i]);
                    }
                }
                break;
           case nEventFactory.SECURITY_REQUEST:
        	   nACLEntryRequests security = (nACLEntryRequests) event;
        	   securityRequest(security);
        	   break;
            case nEventFactory.SECURITY_CHANNEL_ACL:
                modChannelAcl((nSecurityEvent)event);
                break;
            case nEventFactory.SECURITY_REALM_ACL:
                // The event object itself is changed: its name is overwritten with this realm's
                // name before modRealmAcl runs.
                nSecurityEvent e = (nSecurityEvent) event;
                e.setName(myRealm.getName());
                modRealmAcl(e);
            break;
        case nEventFactory.SECURITY_INTERFACE_ACL:
            modInterfaceVia((nSecurityEvent)event);
        break;
        case nEventFactory.SECURITY_CONTAINER_ACL:
            modContainerAcl((nSecurityEvent)event);
            break;
        // Group events go straight to the realm's security group manager. No namespace lock is
        // taken here.
        case nEventFactory.SECURITY_GROUP:
            nGroupEvent groupEvent = (nGroupEvent) event;
            myRealm.getSecurityGroupManager().process(groupEvent);
            break;
            case nEventFactory.MANAGE_ADAPTER:
        	    manageAdapter((nManageAdapters)event);
        	    break;
        	case nEventFactory.CONTROL_ADAPTER:
        	    controlAdapter((nControlAdapters)event);
        	    break;
            case nEventFactory.CLUSTER_EVENT:
                nClusterUpdate((nClusterEvent)event);
            break;
            case nEventFactory.CLUSTER_REQUEST:
                handleClusterEvent((nClusterRequest)event);
            break;
            case nEventFactory.SCHEDULER_REQUEST:
                handleSchedulerEvents((nSchedulerRequest)event);
            break;
            case nEventFactory.MANAGE_REMOTE_INTEREST:
                handleRemoteInterestEvent((nRemoteInterestEvent)event);
            break;
            case nEventFactory.ZONE_EVENT:
                handleZoneEvent((nZoneEvent)event);
            break;
            // Unknown ids are always logged at informative level. They are also echoed to standard
            // error when AdminAPI debugging is on.
            default:{
                if(Debug){
                    System.err.println("Received event we may not need to be processing here..." + event.getClass().toString());
                }
                fLogger.log.report(fLogger.sInformative,"Received event we may not need to be processing here..." + event.getClass().toString());
                break;
            }
                
            }
       } catch (Throwable t) {
		 t.printStackTrace();
	   }
    }
    
    /**
     * Handle cluster commands
     * @param event the cluster event
     */
    private void nClusterUpdate(nClusterEvent event) {
        // When no cluster object exists yet, processCluster is tried once, and a failure abandons
        // the event. Each case below still checks getCluster for null before use, so a realm
        // without a cluster ignores the update.
        if(myRealm.getCluster() == null){
            try{
                myRealm.processCluster();
            }catch(Exception e){
                return;
            }
        }
                
        // A lattice update forwards the event's status payload, and master sets the master by
        // name. A state change sets the state of the named member from the event's source. Any
        // other command is ignored.
        switch(event.getCommand()){
            case nClusterEvent.sLatticeUpdate:{                
                if(myRealm.getCluster() != null){                    
                    myRealm.getCluster().statusUpdate(event.getUpdate());
                }
                break;
            }
            case nClusterEvent.sMaster:{
                if(myRealm.getCluster() != null){
                    myRealm.getCluster().setMaster(event.getName());
                }
                break;
            }
            case nClusterEvent.sStateChange:{                
                if(myRealm.getCluster() != null){
                    myRealm.getCluster().setState(event.getSource(), event.getName());
                }
                break;
            }
            default:break;
        }
    }

    /**
     * Handle a cluster request coming from a cluster node
     * @param request the request to process
     */
    private void handleClusterEvent(nClusterRequest request) {
        // This lazy-loads the cluster the same way nClusterUpdate does, and a processCluster
        // failure drops the request.
        if(myRealm.getCluster() == null){
            try{
                myRealm.processCluster();
            }catch(Exception e){
                return;
            }
        }
        
        switch(request.getCommand()){
            case nClusterRequest.sDestroy:{

                // The warning is logged for every destroy, even when the request carries no
                // cluster name and nothing else happens.
                fLogger.log.report(fLogger.sWarning,"Realm "+ myRealm.getName() + " Got destroy cluster event for cluster " + request.getClusterName());
                if (request.getClusterName() != null){
                    // The cluster is looked up by name through nClusterNode's static find, not
                    // through this realm.
                    nClusterNode node = nClusterNode.find(request.getClusterName());
                    if (node == null){
                        //The realm on which this cluster lives isn't necessarily
                        //in the cluster any more, that is fine, it just means the events
                        //of the destruction of the cluster aren't being passed on
                        //but from this connection we want to take the cluster name away      
                        if (myRealm.getCluster() != null && myRealm.getCluster().getName().equals(request.getClusterName())){
                            //Now remove the actual reference to the cluster
                            myRealm.myClusterNode = null;
                        }                        
                    }else{
                        //This is the node we probably want to get rid of
                        if (node.getName().equals(request.getClusterName())){
                            // delNode detaches this realm from the cluster node before the realm's
                            // myClusterNode is cleared. Both steps sit in the same try, so if
                            // delNode throws, the failure is logged and the reference is kept.
                            try {
                                fLogger.log.report(fLogger.sWarning,"Realm "+ myRealm.getName() + " Destroying local reference to cluster " + request.getClusterName());
                                node.delNode(myRealm);

                                //Now remove the actual reference to the cluster
                                myRealm.myClusterNode = null;                                
                            } catch (Exception e) {
                                fLogger.log.report(fLogger.sFailure,e);
                            }                
                        }
                    }
                }
                break;
            }
            // Creation passes the whole request to nClusterNode's static registry; this realm's
            // own cluster reference is not touched here.
            case nClusterRequest.sCreate:{
                nClusterNode.registerCluster(request);
                break;
            }
            // The remote realm is resolved by name through this realm. It is added only when the
            // cluster has no node of that name yet, so repeated add events do not duplicate
            // membership. An unknown cluster or realm is ignored.
            case nClusterRequest.sAddMember:{
                nClusterNode c = nClusterNode.find(request.getClusterName());
                if(c != null){
                    try {
                        nRealmNode remoteRealm = myRealm.findRealm(request.getRemoteRealmName());
                        if (remoteRealm != null){
                            if (c.findNode(remoteRealm.getName()) == null){
                                c.addNode(remoteRealm);
                            }
                        }
                    } catch (nBaseAdminException e) {
                        fLogger.log.report(fLogger.sFatal,e);
                    }
                }
                break;
            }
            // An insert request is handled exactly like an add member: resolve the remote realm
            // and add it only if absent.
            case nClusterRequest.sInsertRequest:{
                nClusterNode c = nClusterNode.find(request.getClusterName());
                if(c != null){
                    try {
                        nRealmNode remoteRealm = myRealm.findRealm(request.getRemoteRealmName());
                        if (remoteRealm != null){
                            if (c.findNode(remoteRealm.getName()) == null){
                                c.addNode(remoteRealm);
                            }
                        }
                    } catch (nBaseAdminException e) {
                        fLogger.log.report(fLogger.sFatal,e);
                    }
                }
                break;
            }

            // A configuration update goes to the named cluster node, and an unknown cluster name
            // is ignored.
            case nClusterRequest.sUpdate:{
                nClusterNode c = nClusterNode.find(request.getClusterName());
                if(c != null){
                    c.configUpdate(request);   
                }
                break;
            }
            // Other cluster commands change nothing and are only logged at informative level.
            default:{
                fLogger.log.report(fLogger.sInformative,"Cluster Event received " + request.getCommand());
                break;
            }
        }
    }

    /**
     * Modify an interfaces VIA list
	 *
	 * @param e
	 *            the event describing the change
	 */
    private void modInterfaceVia(nSecurityEvent e) {
        // Under the namespace lock, the interface status is found by the event's name. The event's
        // ACL is converted with that interface's converter and merged into its via list. An
        // unknown name does nothing, and any exception is silently dropped.
        try {
            synchronized (myRealm.myNamespaceLock) {
                com.zalvavio.nirvana.nAdminAPI.nInterfaceStatus m = myRealm.myInterfaceManager.findInterface(e.getName());
                if (m != null) {
                    fAclList list = e.getAcl();
                    nACL acl = m.getInterface().convertToAdminAPI(list);
                    m.getInterface().getViaList().merge(acl);
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Handle a new join event
     * 
     * @param join the event to process
     */
    private void handleNewJoin(nAddJoin join) {
        // The source leaf is looked up in this realm's leaf index by the join's channel attributes
        // id. The source must be local; if it is not indexed, the method returns without changing
        // anything.
        try {
	        boolean sourceFound = false;
	        boolean destinationFound = false;
	        nPkgLeafNodeIndex index;
	        nPkgLeafNodeIndex destIndex = null;
	        index = (nPkgLeafNodeIndex) myRealm.myLeafNodeIndex.find(join.getChannelAttributesId());
	        nRealmNode destinationRealm = null;
	        nChannelAttributes destAttributes = join.getDestination();
        
	        // How the destination realm is resolved: null means local and sets destinationRealm to
	        // myRealm. The same name as this realm uses the local index but leaves
	        // destinationRealm null until later. Any other name tries myRealmNodes first, then
	        // scans getRealmList.
	        nRealm destRealm = destAttributes.getRealm();
	        if(destRealm ==null){
	            destinationRealm = myRealm;
	            destIndex = (nPkgLeafNodeIndex) myRealm.myLeafNodeIndex.find(destAttributes.getUniqueId());
	        }else {
	            if(!myRealm.getRealm().getName().equals(destRealm.getName())){
	                destinationRealm = (nRealmNode) myRealm.myRealmNodes.find(destAttributes.getRealm().getName());
	                if (destinationRealm == null) {
	                    // The fallback scan stops at the first realm whose name equals the
	                    // destination's. For example, realm "B" found at position 2 sets
	                    // destinationRealm and looks up the destination id in B's leaf index. No
	                    // match leaves both destinationRealm and destIndex null.
	                    Vector<nRealmNode> realms = myRealm.getRealmList();
	                    for (int i = 0; i < realms.size(); i++) {
	                        if (realms.elementAt(i).getName().equals(destRealm.getName())) {
	                            destinationRealm = realms.elementAt(i);
	                            destIndex = (nPkgLeafNodeIndex) destinationRealm.myLeafNodeIndex.find(destAttributes.getUniqueId());
	                            break;
	                        }
	                    }
	                }else{
	                    destIndex = (nPkgLeafNodeIndex) destinationRealm.myLeafNodeIndex.find(destAttributes.getUniqueId());
	                }
	            }else{
	                // destinationRealm stays null on this branch; it is filled in by findRealm
	                // once the destination has been found.
	                destIndex = (nPkgLeafNodeIndex) myRealm.myLeafNodeIndex.find(destAttributes.getUniqueId());
	            }
	        }
        
	        if(index != null){
	            sourceFound = true;
	        }
	        if(destIndex != null){
	            destinationFound = true;
	        }
    
	        nNode source = null;
	        nNode destination = null;

	        // Joins whose source is not indexed here are ignored.
	        if (!sourceFound){
	            return;
	        }
        
        
	        source = index.myNode;
        
	        // When the destination came from an index, destinationRealm is null only on the
	        // same-name branch, and findRealm fills it in. destRealm cannot be null here, because
	        // that case already set destinationRealm to myRealm.
	        if (destinationFound){
	            destination = destIndex.myNode;
	            if(destinationRealm == null){
	                destinationRealm = myRealm.findRealm(destRealm.getName());
	            }

	        }else{
	            // If the id is not indexed, the destination is looked up by path name inside the
	            // resolved realm. When neither the realm nor the node is found, the join is
	            // ignored.
	            if(destinationRealm == null){
	                destinationRealm = myRealm.findRealm(destRealm.getName());
	            }
	            if(destinationRealm != null){
	                destination = destinationRealm.findNode(destAttributes.getName());
	            }            
	            if (destination == null){
	                return;
	            }
	        }
        
	        // The destination is cast to nLeafNode here and below. Joins to a closed leaf are
	        // dropped before any map is touched.
	        if (((nLeafNode)destination).isClosed){
	            return;
	        }
        
	        // Each path is relative to its own realm, and a single leading slash is stripped from
	        // each.
	        String sourcename = source.getRelativePath(myRealm);
	        String destinationname = destination.getRelativePath(destinationRealm);

	        String realmName = destinationRealm.getName();
	        String selector = join.getSelector();
	        int hopCount = join.getHopCount();
	        boolean purgeable = join.allowPurge();
        
	        if(sourcename.startsWith("/")){
	            sourcename = sourcename.substring(1);
	        }
	        if(destinationname.startsWith("/")){
	            destinationname = destinationname.substring(1);
	        }
        
	        // Trace: source "/a/b" becomes "a/b", and destination "/c" in realm "R" becomes "c".
	        // routeName is then "a/b:c@R>-1", and channame cuts at the first '>' to give
	        // "a/b:c@R".
	        String routeName = sourcename + ":" + destinationname + "@"
	                + realmName +">"+(-1);
	        String channame = routeName.substring(0,routeName.indexOf('>'));
        
	        // Only a destination in channel mode 101 forces purgeable to false. The join's own
	        // flag is kept otherwise.
	        if(((nLeafNode)destination).getAttributes().getChannelMode() == 101){
	            purgeable =  false;
	        }
        
	        // The outbound entry on the source is keyed by channame; the inbound entry on the
	        // destination is keyed "<source path>@<source realm>:<destination path>" (see
	        // nLeafNode.addJoinToInboundJoins). The inbound hop count is one less than the
	        // join's, so a join with hopCount 5 gives an inbound count of 4.
	        nJoinDetails outbound = new nJoinDetails((nLeafNode)destination, selector, true, hopCount, purgeable, join.isArchival());
	        nJoinDetails inbound = new nJoinDetails((nLeafNode)source, selector, false, hopCount-1, purgeable, join.isArchival());
        
	        ((nLeafNode)source).myOutbound.put(channame, outbound);
	        ((nLeafNode)destination).addJoinToInboundJoins(inbound);

	        ((nLeafNode)source).setHasChanged(true);
	        ((nLeafNode)destination).setHasChanged(true); 
        
	        // Both nodes have their join maps updated and are marked changed before either is
	        // notified. Observers of the source therefore already see the inbound side recorded on
	        // the destination.
	        source.notifyObservers(outbound);
	        destination.notifyObservers(inbound);
        } catch (Exception ex)
            {
                // A failure part way through can leave the outbound entry stored without the
                // inbound one; the exception is only printed.
                ex.printStackTrace();
            }           
        }
    
    /**
     * Handle a delete join event
     * 
     * @param join the event to process
     */
    private void handleDelJoin(nDelJoin join) {
        // Source and destination are resolved as in handleNewJoin. The same-realm test is written
        // the other way round here but gives the same outcome, with destinationRealm left null for
        // findRealm to fill.
        try
        {
	        boolean sourceFound = false;
	        boolean destinationFound = false;
	        nPkgLeafNodeIndex index;
	        nPkgLeafNodeIndex destIndex = null;
	        index  = (nPkgLeafNodeIndex) myRealm.myLeafNodeIndex.find(join.getChannelAttributesId());
        
	        nRealmNode destinationRealm = null;
        
	        nChannelAttributes destAttributes = join.getDestinationAttributes();
        
	        nRealm destRealm = destAttributes.getRealm();
	        if(destRealm == null){
	            destinationRealm = myRealm;
	            destIndex = (nPkgLeafNodeIndex) myRealm.myLeafNodeIndex.find(destAttributes.getUniqueId());
	        }else{
	            if(myRealm.getRealm().getName().equals(destRealm.getName())){
	                destIndex = (nPkgLeafNodeIndex) myRealm.myLeafNodeIndex.find(destAttributes.getUniqueId());
	            }else{
	                destinationRealm = (nRealmNode) myRealm.myRealmNodes.find(destAttributes.getRealm().getName());
	                if(destinationRealm == null){
	                    Vector<nRealmNode> realms = myRealm.getRealmList();
	                    for(int i = 0; i < realms.size(); i++){
	                        if(realms.elementAt(i).getName().equals(destRealm.getName())){
	                            destinationRealm = realms.elementAt(i);
	                            destIndex = (nPkgLeafNodeIndex) destinationRealm.myLeafNodeIndex.find(destAttributes.getUniqueId());
	                            break;
	                        }
	                    }
	                }else{
	                    destIndex = (nPkgLeafNodeIndex) destinationRealm.myLeafNodeIndex.find(destAttributes.getUniqueId());
	                }
	            }
	        }
        
	        if(index != null){
	            sourceFound = true;
	        }
	        if(destIndex != null){
	            destinationFound = true;
	        }
	        nNode source = null;
	        nNode destination = null;
        
	        if (sourceFound){
	            source = index.myNode;
	        }else{
	            return;
	        }
        
	        if (destinationFound){
	            destination = destIndex.myNode;
	            if(destinationRealm == null){
	                destinationRealm = myRealm.findRealm(destRealm.getName());
	            }
	        }else{
	            if(destinationRealm == null){
	                destinationRealm = myRealm.findRealm(destRealm.getName());
	            }
	            if(destinationRealm != null){
	                destination = destinationRealm.findNode(destAttributes.getName());
	            }
	            if (destination == null){
	                return;
	            }
	        }

	        if (((nLeafNode)destination).isClosed){
	            return;
	        }

	        String sourcename = source.getRelativePath(myRealm);
	        String destinationname = destination.getRelativePath(destinationRealm);
	        String realmName = destinationRealm.getName();

	        if(sourcename.startsWith("/")){
	            sourcename = sourcename.substring(1);
	        }
	        if(destinationname.startsWith("/")){
	            destinationname = destinationname.substring(1);
	        }

	        String routeName = sourcename + ":" + destinationname + "@"
	                + realmName +">"+(-1);
        
	        String channame = routeName.substring(0,routeName.indexOf('>'));
        
	        // The outbound join is first looked up under the key built like handleNewJoin's, for
	        // example "a/b:c@R". If that misses, the key is rebuilt with
	        // destinationRealm.getRealm().getName() instead of the realm node's name. channame
	        // keeps whichever key was tried last, and it is used by the remove below.
	        nJoinDetails outbound = ((nLeafNode)source).myOutbound.get(channame);
        
	        if(outbound == null){
	            channame = sourcename + ":" + destinationname + "@"
	            + destinationRealm.getRealm().getName();

	            outbound = ((nLeafNode)source).myOutbound.get(channame);
	        }
        
	        if(outbound!= null){
	            ((nLeafNode)source).myOutbound.remove(channame);
	            // The remote node's inbound entry is removed whether or not it exists. Observers
	            // are told only when there was one.
	            // Inbound joins are keyed "<source path>@<source realm>:<destination path>".
	            String inboundKey = ((nLeafNode)source).getAbsolutePath() + "@" + ((nLeafNode)source).getRealm().getName()
	                + ":" + outbound.getRemoteNode().getAbsolutePath();
	            // The inbound key uses absolute paths, unlike the outbound key, which uses
	            // relative paths with the leading slash stripped. A remote node with no matching
	            // inbound entry is neither marked nor notified.
	            nJoinDetails inbound = outbound.getRemoteNode().myInbound.remove(inboundKey);
	            if (inbound != null) {
	                inbound.setRemoved(true);
	                outbound.getRemoteNode().setHasChanged(true);
	                try {
	                    outbound.getRemoteNode().notifyObservers(inbound);
	                } catch (Exception e) {
	                    fLogger.log.report(fLogger.sFailure,e);
	                }
	            }
	        }
	        ((nLeafNode)source).setHasChanged(true);
	        if (outbound != null) {
	            outbound.setRemoved(true);
	            source.notifyObservers(outbound);
	        }
        }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
    }
    
    /**
	 * Handle an event relating to a change in zoning
	 *
	 * @param event
	 *            the event to handle
	 */
    private void handleZoneEvent(nZoneEvent event) {
    	// GET, SET and REPLACE all install a zone built from the event's name and identifier. When
    	// the identifier is null, they clear the zone instead. REMOVE builds a zone from the same
    	// two fields and passes it to removeZone.
    	int id = event.getCommand();
    	switch (id){
	    	case nZoneEvent.ZONE_GET:
	    	case nZoneEvent.ZONE_SET:
	    	case nZoneEvent.ZONE_REPLACE:{
	    		if(event.getUniqueIdentifier() != null){
	    			myRealm.getZoneManager().setZone(new nZone(event.getZoneName(), event.getUniqueIdentifier()));
	    		}else{
	    			myRealm.getZoneManager().setZone(null);
	    		}
	    		break;
	    	}
	    	case nZoneEvent.ZONE_REMOVE:{
	    		myRealm.getZoneManager().removeZone(new nZone(event.getZoneName(), event.getUniqueIdentifier()));
	    		break;
	    	}
	    	// Unknown zone commands change nothing. They are logged only when warning-level
	    	// logging is enabled.
	    	default:{
	    		if(fLogger.canLog(fLogger.sWarning)){
	        		fLogger.log.report(fLogger.sWarning, "Received an unknown ID for zone event: " + id);
	        	}
	    		break;
	    	}
    	}
    }

    /**
	 * Handle an event relating to a change in remote interest
	 *
	 * @param event
	 *            the event to handle
	 */
    private void handleRemoteInterestEvent(nRemoteInterestEvent event) {
            // ADD, GET and REPLACE all pass the event's iterator to update, and DELETE passes it
            // to del. There is no try here, so exceptions reach adminEvent's catch.
            int id = event.getCommand();
            switch (id) {
                case nRemoteInterestEvent.ADD:
                case nRemoteInterestEvent.GET: {
                    myRealm.getRemoteInterestManager().update(event.iterator());
                    break;
                }
                case nRemoteInterestEvent.DELETE: {
                    myRealm.getRemoteInterestManager().del(event.iterator());
                    break;
                }
                case nRemoteInterestEvent.REPLACE: {
                    myRealm.getRemoteInterestManager().update(event.iterator());
                    break;
                }
                default: {
                    if (fLogger.canLog(fLogger.sWarning)) {
                        fLogger.log.report(fLogger.sWarning, "Received an unknown ID for remote interest event: " + id);
                    }
                    break;
                }
            }
    }

    /**
	 * Manage an adapter - Add/Delete/Modify
	 *
	 * @param e
	 *            the adapter event
	 */
    private void manageAdapter(nManageAdapters e) {
        // ADD, DEL and MOD map onto the realm's interface manager, and only ADD and MOD pass the
        // event's status. Unknown commands and any exceptions are silently ignored.
        try {
            int command = e.getCommand();
            fDriverConfig config = e.getConfig();
            switch (command) {
                case nManageAdapters.ADD: {
                    myRealm.getInterfaceManager().addInterface(config, e.getStatus());
                    break;
                }
                case nManageAdapters.DEL: {
                    myRealm.getInterfaceManager().delInterface(config);
                    break;
                }
                case nManageAdapters.MOD: {
                    myRealm.getInterfaceManager().modInterface(config, e.getStatus());
                    break;
                }
                default: {
                    break;
                }
            }
        } catch (Exception ex) {}
    }

    /**
	 * Control adapter operations - Start/Stop, etc
	 *
	 * @param e
	 *            the adapter event
	 */
    private void controlAdapter(nControlAdapters e) {
        /* Base action on command */
        try {
            // The interface is found by the event's name, and an unknown name changes nothing. The
            // catch below drops any exception silently.
            int command = e.getCommand();
            String interfaceName = e.getName();
            nInterfaceStatus status = myRealm.getInterfaceManager().findInterface(interfaceName);
            if (status != null) {
                // STOP, START, PAUSE and RESUME set status codes 0, 1, 2 and 3. ERROR sets the
                // same code 3 as RESUME and then reloads the interface through the manager.
                switch (command) {
                    case nControlAdapters.STOP: {
                        status.setStatus(0);
                        break;
                    }
                    case nControlAdapters.START: {
                        status.setStatus(1);
                        break;
                    }
                    case nControlAdapters.PAUSE: {
                        status.setStatus(2);
                        break;
                    }
                    case nControlAdapters.RESUME: {
                        status.setStatus(3);
                        break;
                    }
                    case nControlAdapters.ERROR: {
                        status.setStatus(3);
                        myRealm.getInterfaceManager().reloadInterface(interfaceName);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Observers are notified whenever the interface was found, including for
                // unrecognised commands that left the status unchanged.
                status.notifyObservers();
            }
        } catch (Exception ex) {}
    }

    /**
     * Modify a channel ACl (add/modify/delete single AclEntry, or set multiple entries)
     *
     * @param e the security event describing the change
     */
    private void modChannelAcl(nSecurityEvent e) {
        try
        {
            // Under the namespace lock, the event's channel id is tried against the leaf index
            // first. Only on a miss is it tried against the service index, and a miss in both does
            // nothing.
            synchronized(myRealm.myNamespaceLock){
                nPkgLeafNodeIndex index = null;
                boolean foundIt = false;

                index = (nPkgLeafNodeIndex) myRealm.myLeafNodeIndex.find(e.getChannelId());

                if (index != null){
                    foundIt = true;
                }
                //Try a channel first
                if (foundIt) {
                    nNode node = index.myNode;
                    //The server may send a single ACL entry rather than the whole ACL
                    fAclList li = e.getAcl();
                    // With no list, a single entry is applied. A remove happens, and notifies
                    // observers, only if an entry with that subject exists. An add first drops any
                    // entry for the same subject and then adds. For example, an update for an
                    // existing subject "u1" ends with one entry and one notification.
                    if (li == null){
                        nACLEntry entry = ((nLeafNode)node).convertToAdminAPI(e.getAclEntry());
                        if(e.removeAcl()){
                            if(((nLeafNode)node).getACLs().contains(entry.getSubject())){
                        	        ((nLeafNode)node).getACLs().remove(entry);
                                ((nLeafNode)node).getACLs().notifyObservers(entry);
                            }
                        }else{
                            if(((nLeafNode)node).getACLs().contains(entry.getSubject())){
                        	    ((nLeafNode)node).getACLs().remove(entry);
                            }
                            ((nLeafNode)node).getACLs().add(entry);
                            ((nLeafNode)node).getACLs().notifyObservers(entry);
                        }
                    }else{
                        // A whole list is merged while holding the ACL's monitor. notifyAll then
                        // wakes threads waiting on the ACL; it needs the monitor, or it throws
                        // IllegalMonitorStateException.
                        nACL acl = ((nLeafNode)node).getACLs();

                        synchronized (acl){
                            acl.merge(((nLeafNode)node).convertToAdminAPI(li));
                            acl.notifyAll();
                        }
                    }
                }else{
                    // This service fallback repeats the leaf logic, with single-entry remove or
                    // replace and whole-list merge, against the service node's ACL.
                    nPkgServiceNodeIndex index2 = (nPkgServiceNodeIndex)myRealm.myServiceNodeIndex.find(e.getChannelId());
                    if (index2 != null){
                        foundIt = true;
                    }
                    if (foundIt){
                        nNode node = index2.myNode;
                        //The server may send a single ACL entry rather than the whole ACL
                        fAclList li = e.getAcl();
                        if (li == null){
                            nACLEntry entry = ((nServiceNode)node).convertToAdminAPI(e.getAclEntry());
                            if(e.removeAcl()){
                                if(((nServiceNode)node).getACLs().contains(entry.getSubject())){
                                    ((nServiceNode)node).getACLs().remove(entry);
                                    ((nServiceNode)node).getACLs().notifyObservers(entry);
                                }
                            }else{
                                if(((nServiceNode)node).getACLs().contains(entry.getSubject())){
                                	    ((nServiceNode)node).getACLs().remove(entry);
                                }
                                ((nServiceNode)node).getACLs().add(entry);
                                ((nServiceNode)node).getACLs().notifyObservers(entry);
                            }
                        }else{
                            nACL acl = ((nServiceNode)node).getACLs();

                            synchronized (acl){
                                ((nServiceNode)node).getACLs().merge(((nServiceNode)node).convertToAdminAPI(li));
                                acl.notifyAll();
                            }
                        }
                    }
                }

            }
        } catch (Throwable t) {
            // Any Throwable is printed and swallowed, and the lock is released as the synchronized
            // block exits.
            t.printStackTrace();
        }
    }

    /**
     * Modify a container ACl (add/modify/delete single AclEntry, or set multiple entries)
     * 
     * @param e the security event describing the change
     */
    private void modContainerAcl(nSecurityEvent e) {
        try
        {
            // The event's name is taken as a container path under the namespace lock. A path
            // naming a non-container throws ClassCastException, which the empty catch drops.
            synchronized(myRealm.myNamespaceLock){
                String path = e.getName();
                nContainer n = (nContainer) myRealm.findNode(path);
                if(n != null){
                     // The traversal starts at the container's children, not at the container's
                     // own ACL.
                     searchNodes(n.getNodes(), e);
                }
            }
        } catch (Exception ex)
        {
        }
    }
    
   
   
    /**
     * Recurse node structure updating ACLs of nodes matching criteria
     * @param nodes the enum of nodes to parse
     * @param e the security event describing the nodes
     */
    private void searchNodes(Enumeration nodes, nSecurityEvent e){
        // This walks depth first through realm nodes and containers. The catch wraps the whole
        // loop, so an exception stops the remaining siblings at this level. Outer levels continue
        // because each recursive call catches its own.
        try {
            while(nodes.hasMoreElements()){
            
                nNode n = (nNode) nodes.nextElement();
                
                if(n instanceof nRealmNode){
                    searchNodes(((nRealmNode)n).getNodes(), e);
                }else if (n instanceof nContainer){                    
                    searchNodes(((nContainer)n).getNodes(), e);
                }else if (n instanceof nLeafNode){
                    nLeafNode node = (nLeafNode)n;
                    //skip if it doesn't match
                    if(!e.isAcl()){
                        nACLEntry temp = node.convertToAdminAPI(e.getAclEntry());
            
                        //if single entry we are removing
                        if(e.removeAcl()){
                            node.getACLs().remove(temp);
                            node.getACLs().sendToObservers(temp);
                        }else{
                            // Any exception from find is treated as not found. An existing
                            // matching entry is removed before the new one is added, so observers
                            // see the entry once.
                            nACLEntry entry = null;
                            try{
                                entry = node.getACLs().find(temp);
                            }catch(Exception ex){}
                            if(entry != null){
                                node.getACLs().remove(temp);
                            }
                
                            node.getACLs().add(temp);
                            node.getACLs().sendToObservers(temp);
                        }
                    }else {
                        if(((node.isChannel() && e.isSetChannels())) || ((node.isQueue() && e.isSetQueues()))){
                            nACL acl = node.getACLs();
                            fAclList list = e.getAcl();
                            acl.merge(node.convertToAdminAPI(list));
                        }
                    } 
                } else if(n instanceof nServiceNode){
                    // The condition reduces to "not a whole list, or isSetServices". Either way
                    // the service ACL is merged with the converted getAcl() list.
                    if((e.isAcl() && e.isSetServices()) || !e.isAcl()){
                        nServiceNode node = (nServiceNode)n;
                        nACL acl = node.getACLs();
                        fAclList list = e.getAcl();
                        acl.merge(node.convertToAdminAPI(list));
                    }        			
                }
            
            }
        } catch (Exception ex)
        {
        }
    }

    /**
     * Process security request events coming in from the server
     * @param request the request event
     * @throws Exception
     */
    private void securityRequest(nACLEntryRequests request) throws Exception{
        // After the realm closes, closed() has nulled myRealm, and security requests are ignored.
        if(myRealm == null){
            return;
        }
                		
        // setRealm selects realm-wide entries. Otherwise the request names node paths whose
        // channels, queues or services are updated.
        if(request.setRealm()){
            // getACLs is called so that myACLs is filled before it is used as a monitor below. A
            // synchronized block on a null field would throw NullPointerException.
            if(myRealm.myACLs == null){
                myRealm.getACLs();
            }
            
            // For a delete, each entry is removed only if its subject is present. notify then
            // wakes a single waiter on the ACL, and observers receive the removed entry.
            if (request.getCommand() == nACLEntryRequests.sDel){
                synchronized (myRealm.myACLs) {
                    fAclEntry[] entries = request.getEntries();
                    for (fAclEntry e:entries){
                        nACLEntry entry = myRealm.convertToAdminAPI(e);
                        if(myRealm.myACLs.contains(entry.getSubject())){
                            myRealm.myACLs.remove(entry);
                            myRealm.myACLs.notify();
                            myRealm.myACLs.notifyObservers(entry);
                        }
                    }
                }            
            }else{
                // Every command other than sDel is applied as a replace: any entry with the same
                // subject is removed, then the new entry is added and announced.
                synchronized (myRealm.myACLs) {
                    fAclEntry[] entries = request.getEntries();
                    for (fAclEntry e:entries){
                        nACLEntry entry = myRealm.convertToAdminAPI(e);
            
                        if(myRealm.myACLs.contains(entry.getSubject())){
                            myRealm.myACLs.remove(entry);                
                        }            
                        myRealm.myACLs.add(entry);
                        myRealm.myACLs.notify();  
                        myRealm.myACLs.notifyObservers(entry);
                    }                
                }
            }            

            
            // After either branch, every thread waiting on the namespace lock is woken.
            synchronized(myRealm.myNamespaceLock){
                myRealm.myNamespaceLock.notifyAll();
            }
        }else{
            // Path forms: "/" means the realm itself, a trailing slash is dropped ("/orders/"
            // gives "/orders"), and paths containing the p2p marker lose a fixed prefix
            // ("-p2p/services/svc" gives "svc"). A path that is not found is skipped.
            String[] nodes = request.getNodes();
            for (String val:nodes){
                nNode n;   
                if(val.equals("/")){
                    n = myRealm;
                }
                else {                
                    if(val.endsWith("/")){
                        n = myRealm.findNode(val.substring(0,val.length()-1));                
                    }else if(val.contains(nRealmNode.p2p)){
                        String name = val.substring("-p2p/services/".length());
                        n = myRealm.findNode(name);
                     }else{
                        n = myRealm.findNode(val);
                    }
                }
                if(n != null){
                    // This calls the nNode overload, which filters by the request's channel, queue
                    // and p2p flags.
                    searchNodes(n,request);
                }            
            }           
            synchronized(myRealm.myNamespaceLock){
                myRealm.myNamespaceLock.notifyAll();
            }
        }
    }
    
    /**
     * Recurse node structure updating ACLs of nodes matching criteria
     * @param n the node to search
     * @param request the request describing the nodes
     */
    private void searchNodes(nNode n, nACLEntryRequests request){
        // Containers are searched recursively down to every leaf and service. Leaves are updated
        // only when the request's flags select channels or queues, and services only when setP2P
        // is true.
        try {
            if (n instanceof nContainer){                

                Enumeration<nNode> nodes = ((nContainer)n).getNodes();
                while(nodes.hasMoreElements()){
                
                    nNode n2 = nodes.nextElement();
                    searchNodes(n2, request);
                }
            }else if (n instanceof nLeafNode){
                nLeafNode node = (nLeafNode)n;
                //skip if it doesn't match
                if(((node.isChannel() && request.setChannels())) || ((node.isQueue() && request.setQueues()))){
                        						
			// sMod collects all entries into one fAclList and merges it under the ACL's monitor,
			// then wakes waiters. Other commands apply entries one by one: sDel removes and
			// announces each entry, and anything else replaces it by find and then adds it.
			if(request.getCommand() == nACLEntryRequests.sMod){
                        	nACL acl = node.getACLs();
                            fAclList list = new fAclList();
                            for(int i=0;i<request.getEntries().length;i++){
                                list.add(request.getEntries()[i]);
                            }
                            
                            synchronized(acl){
                                acl.merge(node.convertToAdminAPI(list));
                                acl.notifyAll();
                            }
		            }else{
                	        fAclEntry[] entries = request.getEntries();
                            for (fAclEntry e:entries){
                                nACLEntry temp = node.convertToAdminAPI(e);
                    
                                //if single entry we are removing
                                if(request.getCommand() == nACLEntryRequests.sDel){
                                    node.getACLs().remove(temp);
                                    node.getACLs().sendToObservers(temp);
                                }else{
                                    nACLEntry entry = null;
                                    try{
                                        entry = node.getACLs().find(temp);
                                    }catch(Exception ex){}
                                    if(entry != null){
                                        node.getACLs().remove(temp);
                                    }
                        
                                    node.getACLs().add(temp);
                                    node.getACLs().sendToObservers(temp);
                                }
                            }                                     
		            }
                }   
            } else if(n instanceof nServiceNode){
                
                // Service nodes follow the same sMod merge, sDel removal, or find-and-replace
                // rules as leaves, but only when setP2P is true.
                if(request.setP2P()){
                    nServiceNode node = (nServiceNode)n;
                    
		    if(request.getCommand() == nACLEntryRequests.sMod){
            	        nACL acl = node.getACLs();
                        fAclList list = new fAclList();
                        
                        for(int i=0;i<request.getEntries().length;i++){
                            list.add(request.getEntries()[i]);
                        }
                        
                        synchronized(acl){
                            acl.merge(node.convertToAdminAPI(list));
                            acl.notifyAll();
                        }
		    } else{
                	fAclEntry[] entries = request.getEntries();
			for (fAclEntry e:entries){
			    nACLEntry temp = node.convertToAdminAPI(e);
				       
                            //if single entry we are removing
                            if(request.getCommand() == nACLEntryRequests.sDel){
                                node.getACLs().remove(temp);
                                node.getACLs().sendToObservers(temp);
                            }else{
                                nACLEntry entry = null;
                                try{
                                    entry = node.getACLs().find(temp);
                                }catch(Exception ex){}
                                if(entry != null){
                                    node.getACLs().remove(temp);
                            	}
				               
                                node.getACLs().add(temp);
                                node.getACLs().sendToObservers(temp);
			        	    }
		                }                                     
		            }
                }
            }
        } catch (Throwable t)
        {
            // Any Throwable is logged as a failure. It ends processing for the rest of this
            // subtree, while siblings visited by the caller's loop continue.
            fLogger.log.report(fLogger.sFailure,t);
        }
    }
    
    /**
     * Modify a realm ACl (add/modify/delete single AclEntry, or set multiple entries)
     * 
     * @param e the security event describing the change
     */
    private void modRealmAcl(nSecurityEvent e) {
        // Under the namespace lock, myACLs is filled through getACLs before it is checked or used.
        try
        {
            synchronized(myRealm.myNamespaceLock){
                String name = e.getName();
                if(myRealm.myACLs == null){
                    myRealm.getACLs();
                }
                
                // Events for any other name are ignored; adminEvent's SECURITY_REALM_ACL case sets the
                // name so this passes.
                if (name.equals(myRealm.getName())) {
                    
                    // A whole list becomes the realm ACL if myACLs is still null. Otherwise it is
                    // merged into the existing list.
                    fAclList li = e.getAcl();
                    
                    if (e.getAcl() != null){
                        if (myRealm.myACLs == null){
                            myRealm.myACLs = myRealm.convertToAdminAPI(li);
                        }else{
                            myRealm.myACLs.merge(myRealm.convertToAdminAPI(li));                          
                        }
                                  
                    }else {
                        
                        // For a single entry, a still-null ACL is first built from the base
                        // realm's own ACL, so the synchronized blocks below have a monitor.
                        if(myRealm.myACLs == null){
                            myRealm.myACLs = myRealm.convertToAdminAPI(myRealm.myBaseRealm.getACL());
                        }
                        
                        // A remove is applied only when the subject exists. It then wakes one
                        // waiter and notifies observers with the removed entry.
                        if(e.removeAcl()){                            
                            synchronized (myRealm.myACLs) {
                                nACLEntry aclEntry = myRealm.convertToAdminAPI(e.getAclEntry());                        
                                if(myRealm.myACLs.contains(aclEntry.getSubject())){
                                    myRealm.myACLs.remove(aclEntry);
                                    myRealm.myACLs.notify();
                                    myRealm.myACLs.notifyObservers(aclEntry);
                                }
                            }
                        }else{
                            
                            // Otherwise the entry replaces any existing entry with the same
                            // subject, and the result is announced once.
                            synchronized (myRealm.myACLs) {
                                nACLEntry aclEntry = myRealm.convertToAdminAPI(e.getAclEntry());                        
                                if(myRealm.myACLs.contains(aclEntry.getSubject())){
                                    myRealm.myACLs.remove(aclEntry);                                
                                }                            
                                myRealm.myACLs.add(aclEntry);
                                myRealm.myACLs.notify();
                                myRealm.myACLs.notifyObservers(aclEntry);
                            }
                        }
                    }                    
                }
            }
        } catch (Exception ex)
        {
            // Exceptions are printed, and the namespace lock is released as the block exits.
            ex.printStackTrace();
        }                    
                
   }

    /**
     * Handle scheduler events
     *
     * @param request the scheduler request
     */
    private void handleSchedulerEvents(nSchedulerRequest request) {
        try{            
            synchronized(myRealm.myNamespaceLock){
                // A delete scans the manager's nodes and stops at the first nScheduler whose name
                // matches. An absent name deletes nothing.
                if(request.getCommand() == nSchedulerRequest.sDel){
                    String name = request.getScheduler();
                    Enumeration nodes = myRealm.myManager.getNodes();
                    boolean foundIt = false;
                    nScheduler scheduler = null;
                    while(nodes.hasMoreElements() && !foundIt)
                    {
                        Object o = nodes.nextElement();
                        if(o instanceof nScheduler){
                            nScheduler local = (nScheduler) o;
                            if(local.getName().equals(name)){
                                foundIt = true;
                                scheduler = local;
                            }
                        }
                    }
                    if(foundIt){
                        myRealm.myManager.delNode(scheduler);
                    }
                }else{
                    // Trace: a scheduler text "0123456789 nightly { ... }" loses its first 10
                    // characters, and the name is everything before the first '{', trimmed:
                    // "nightly". Text without '{' throws StringIndexOutOfBoundsException, which is
                    // printed.
                    if(request.getScheduler() != null){
                        String scheduler = request.getScheduler().substring(10);
                        String name = scheduler.substring(0,scheduler.indexOf("{")).trim();

                        // The node keeps the full scheduler text together with the request's
                        // subject and cluster-wide flag.
                        nScheduler localScheduler =  new nScheduler(myRealm.myManager, name, request.getScheduler(), request.getSubject(), request.isClusterWide());

                        myRealm.myManager.addNode(localScheduler);
                        // The manager is marked changed before its observers are handed the new
                        // scheduler node.
                        myRealm.myManager.setHasChanged(true);
                        myRealm.myManager.notifyObservers(localScheduler);
                    }
                }
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Add a new service node to the tree structure when we have been notified
     * 
     * @param service the channel backing the service
     */
    private void addService(nSecureChannel service){
        // The realm's service factory is created from the session on first use. created records
        // whether this call made it, so the observer is added only once.
        boolean created = false;
        try {
            if(myRealm.myFactory == null){
                myRealm.myFactory = new nServiceFactory(myRealm.mySession);
                created = true;
            }            
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        //Get the factory for this realm
        if(myRealm.myFactory != null){            
            Enumeration e = myRealm.myFactory.getAllServices();
            while(e.hasMoreElements()){
                nServiceInfo info = (nServiceInfo) e.nextElement();
                
                // Each service whose name ends the channel's name is parsed into the tree and
                // indexed under the channel's unique id. Several matching services would each add
                // an index entry with that same id.
                if(service.getName().endsWith(info.getName())){
                    try {
                        nServiceNode node = (nServiceNode) myRealm.parseName(info.getName(), info, myRealm.myFactory, service);
                        myRealm.myServiceNodeIndex.add(new nPkgServiceNodeIndex(service.getAttributes().getUniqueId(), node, node.getName()));
                    } catch (Exception ex) {
                        fLogger.log.report(fLogger.sFatal,ex);
                    }     
                }                
            }            
            // The observer is attached after the first scan, and only when this call created the
            // factory.
            if(created){
                myRealm.myFactory.addObserver(new nPkgServiceObserver(myRealm));
            }
        }
    }

    /**
     * Remove a channel from the tree, when we have been notified it has been removed
     * 
     * @param channel the delete channel event
     */
    private void delChannel(nDeleteChannel channel) {
        try{
	  // Under the namespace lock, the channel is found by its unique id. A channel not in the
	  // index changes nothing, but waiters are still woken below.
	  synchronized(myRealm.myNamespaceLock){
            nPkgLeafNodeIndex index = null;
            boolean foundIt = false;

            index = (nPkgLeafNodeIndex) myRealm.myLeafNodeIndex.find(channel.getChannelAttributes().getUniqueId());
            if(index != null){
                foundIt = true;
            }      
                        
            //We may not be subscribed to this channel/queue
            if(foundIt) {
                
                //Get the node from the index
                nLeafNode node = index.myNode;
                
                //Now the parent will have a pointer to us
                nContainer parent = (nContainer) node.getParent();
                
                // Removal goes from the index, then from the parent, then from the session's
                // channel cache. An exception at any step silently skips the later steps.
                try {
                    //Remove from index
                    myRealm.myLeafNodeIndex.remove(index);
                    
                    //Remove from parent
                    parent.delNode(node);                    
                    
                    ((nAdminSession)myRealm.getSession()).removeCachedChannel(node.getAttributes());
                } catch (Exception ex) {
                    
                }
            }
          
          // Every waiter on the namespace lock is woken, whether or not a node was removed.
          myRealm.myNamespaceLock.notifyAll();
        }         
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Add a new channel node to the tree structure when we have been notified
     * 
     * @param channel the make channel event
     */
    private void addChannel(nMakeChannel channel) {
        try{            
            synchronized(myRealm.myNamespaceLock){          
                // An existing node at the same path is kept only if its attributes match the new
                // ones. Otherwise it is removed, in the same three steps as delChannel, and
                // rebuilt.
                nLeafNode node = (nLeafNode) myRealm.findNode(channel.getChannelAttributes().getName(), false);                
                if(node != null){
                    
                    if(!node.getAttributes().isMatch(channel.getChannelAttributes())){
                        
                        // This looks up the old node's index entry by its unique id. If it is not
                        // indexed, index.myNode throws NullPointerException, which the outer catch
                        // logs.
                        nPkgLeafNodeIndex index = (nPkgLeafNodeIndex) myRealm.myLeafNodeIndex.find(node.getAttributes().getUniqueId());
                        nLeafNode myNode = index.myNode;                
                        nContainer parent = (nContainer) myNode.getParent();
                        
                        try {
                            //Remove from index
                            myRealm.myLeafNodeIndex.remove(index);
                            
                            //Remove from parent
                            parent.delNode(myNode);
                            ((nAdminSession)myRealm.getSession()).removeCachedChannel(myNode.getAttributes());
                            // node is cleared only after every removal step succeeds. If removal
                            // fails, the stale node stays and no new node is built.
                            node = null;
                        } catch (Exception ex) {}   
                    }
                }
                if(node == null){  
                
                    Vector channelStats = null;
                    nSecureChannel s = null;
                    // The session's channel stats are fetched by name. Only entries with exactly
                    // that name are used, and only while the event's unique id is not yet indexed,
                    // so one event adds at most one leaf.
                    channelStats = myRealm.mySession.getChannelStats(channel.getChannelAttributes().getName());
                    
                    for(int i=0;i<channelStats.size();i++){
                        s = (nSecureChannel) channelStats.elementAt(i);
                        //Only add it if it is not already indexed
                        if(s.getName().equals(channel.getChannelAttributes().getName()) && myRealm.myLeafNodeIndex.find(channel.getChannelAttributes().getUniqueId()) == null){
                            
                            // Names containing the p2p marker become service nodes through
                            // addService. All other names are parsed into leaf nodes and indexed
                            // by the stats entry's unique id.
                            if (s.getName().contains(nRealmNode.p2p)) {
                                addService(s);
                            } else {
                                node = (nLeafNode) myRealm.parseName(s.getName(), s);
                                myRealm.myLeafNodeIndex.add(new nPkgLeafNodeIndex(s.getAttributes().getUniqueId(), node));                            
                            } 
                        }
                    }
                }
              // Waiters on the namespace lock are woken whether or not a node was added.
              myRealm.myNamespaceLock.notifyAll();
            }
        }
        catch(Exception e) {
            fLogger.log.report(fLogger.sFailure,e);
        }
    }
    
    /**
     * Receive a notification that a channel attribute has been modified and update the structure
     * 
     * @param attributes the event describing the change
     */
    private void modChannel(nChangeAttributes attributes) {
        try {
            synchronized(myRealm.myNamespaceLock){
                // The change is applied only when a node already exists at the new attributes'
                // name.
                nNode node = myRealm.findNode(attributes.getNewAttributes().getName(), false);
                if(node != null){
                    Vector channelStats = null;
                    nSecureChannel s = null;
                    channelStats = myRealm.mySession.getChannelStats(attributes.getNewAttributes().getName());                    
                                        
                    for(int i=0;i<channelStats.size();i++){
                        s = (nSecureChannel) channelStats.elementAt(i);
                        if(s.getName().equals(attributes.getNewAttributes().getName())){
                                                                    
                            // The old node is found by the event's channel attributes id and
                            // removed from the index and its parent. It is then rebuilt from the
                            // matching stats entry and indexed by that entry's unique id. With no
                            // index hit, nothing changes.
                            nPkgLeafNodeIndex index = (nPkgLeafNodeIndex) myRealm.myLeafNodeIndex.find(attributes.getChannelAttributesId());
                            boolean foundIt = false;
                            if (index != null){
                                foundIt = true;
                            }
                            if (foundIt) {
                                nLeafNode myNode = index.myNode;
                                nContainer parent = (nContainer) myNode.getParent();
                                try {
                                    //Remove from index
                                    myRealm.myLeafNodeIndex.remove(index);
                                    
                                    //Remove from parent
                                    parent.delNode(myNode);                                    
                                } catch (Exception ex) {}   
                                
                                nLeafNode newNode = (nLeafNode) myRealm.parseName(s.getName(), s);
                                myRealm.myLeafNodeIndex.add(new nPkgLeafNodeIndex(s.getAttributes().getUniqueId(), newNode));                                
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            // Exceptions, including one from rebuilding the node, are logged as failures. Waiters
            // on the namespace lock are not woken here.
            fLogger.log.report(fLogger.sFailure,e);
        }
    }

}
