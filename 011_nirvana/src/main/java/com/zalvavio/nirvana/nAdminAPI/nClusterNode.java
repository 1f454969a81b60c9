/*
 * Administers a named cluster of realm nodes: a static sorted index maps cluster names to
 * instances, and each instance keeps its member nodes, one status record per realm name, the
 * current master, its sites and its listener lists. The static create method checks the member
 * configurations, registers every realm with every other, puts the members that can be master
 * first, then asks the first realm to create the cluster and the rest to join it, and rolls back
 * if a step fails. Membership changes go through addNode and delNode, which keep one primary node
 * per realm name, a backup list of same-named duplicates and a reference-counted status record.
 * The master is chosen again from the status records, and threads blocked in getMaster(long) are
 * woken through notifyAll on the instance monitor.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nJoinInformation;
import com.zalvavio.nirvana.client.nNameSpaceConflictException;
import com.zalvavio.nirvana.client.nRealm;
import com.zalvavio.nirvana.client.nRealmAlreadyBoundException;
import com.zalvavio.nirvana.client.nRealmInUseException;
import com.zalvavio.nirvana.client.nRealmNotFoundException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.nAdmin.events.ClusterStatusEvent;
import com.zalvavio.nirvana.nAdmin.events.nClusterRequest;
import com.zalvavio.nirvana.nAdmin.nAdminSession;
import com.zalvavio.nirvana.nAdmin.nLatticeMember;
import com.zalvavio.nirvana.nAdmin.nSecureChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements the close listener so that a closed master realm is forgotten. Member nodes live in
 * the inherited myNodes container, and only one node per realm name is kept there; duplicates go
 * to otherNodes.
 */
public final class nClusterNode extends nContainer implements nPkgCloseListener{
    /**
     * Shared by every instance and looked up by cluster name. create locks this object itself,
     * while registerCluster is static synchronized and so locks the class; close and destroy
     * remove entries without either lock.
     */
    private static final SortedVector<nPkgClusterIndex> myClusters = new SortedVector<nPkgClusterIndex>();
    /**
     * Receives member added and deleted, quorum reached and lost, state change, status update and
     * report callbacks. Callbacks run on whichever thread produced the event.
     */
    private final List<nClusterEventListener> myListeners= Collections.synchronizedList(new ArrayList<nClusterEventListener>());
    private final List<nClusterConnectionListener> myClusterConnectionListeners= Collections.synchronizedList(new ArrayList<nClusterConnectionListener>());
    /**
     * Created on the first addConnectionListener call. The one instance is registered on the
     * member nodes and forwards every event to all entries of myClusterConnectionListeners.
     */
    private ConnectionListener myConListener;
    /**
     * One record per realm name, sorted by name after each insertion. The copy-on-write list lets
     * getMaster, isOnline and the status loops iterate a snapshot while addNode and delNode change
     * the list.
     */
    private final List<nClusterStatus> myStatus = new CopyOnWriteArrayList<nClusterStatus>();
    /**
     * Cached master. It is cleared by closed, getMaster, close and destroy, replaced by
     * replaceMaster when a duplicate node takes over, and set by setMaster, getMaster's vote count
     * and updateClusterState.
     */
    private nRealmNode myMaster;
    /**
     * Clusters linked through registerRemoteCluster; destroy deregisters each one before deleting
     * this cluster.
     */
    private final List<nClusterNode> myRemoteClusters = new Vector<nClusterNode>();
    /**
     * A non-null value marks that addListener has already attached log handlers to the member
     * nodes. It holds only the handler of the last node it visited.
     */
    private nLogListener myLogListener=null;
    /**
     * Set only at the very end of a successful destroy. Other instances read it to skip
     * deregistering links to a cluster that is already gone.
     */
    private boolean isDestroyed = false;

    /**
     * Raw sorted vector of nClusterSite entries, looked up by site name through get.
     */
    final SortedVector mySites = new SortedVector();

    /**
     * Backup nodes keyed by realm name: node objects whose name matches a member already in
     * myNodes. All access to this map and its lists synchronizes on the map itself.
     */
    private final Map<String, List<nRealmNode>> otherNodes = new HashMap<>();

    @Override
    public void closed(nRealmNode aRealm)
    {
        // Compared with equals, so any node equal to the cached master clears it and getMaster has
        // to find a master again.
        if( aRealm.equals( myMaster ) )
            myMaster = null;
    }

    public static Vector getKnownClusters()
    {
        // Copies the cluster nodes out of the static index into a new vector, so callers can
        // change the result without touching the index. No lock is taken while copying.
        Vector tmp = new Vector();
        for (int i = 0; i < myClusters.size(); i++)
        {
            nPkgClusterIndex cIdx = (nPkgClusterIndex) myClusters.elementAt(i);
            tmp.addElement(cIdx.myNode);
        }
        return tmp;
    }

    /**
     * The master's realm list also covers realms in linked clusters; each realm whose cluster is
     * set and is not this instance contributes that cluster. The set drops repeats, so three
     * realms of one remote cluster give one entry.
     */
    public Set<nClusterNode> getKnownRemoteClusters() throws nRealmUnreachableException {
        nRealmNode master = getMaster();
        if (master == null) {
            throw new nRealmUnreachableException();
        }
        Set<nClusterNode> clusters = new HashSet<>();
        for (nRealmNode node :master.getRealmList()) {
            if (node.getCluster() != null && node.getCluster() != this) {
                clusters.add(node.getCluster());
            }
        }
        return clusters;
    }
    
    public int getNoOfSites() {
        // Reports zero when the site feature is off in the runtime, even if mySites holds entries.
        if ( !nRuntime.sEnableClusterSites ) {
            return 0;
        }
        return mySites.size();
    }

    public static nClusterNode find(String aName)
    {
        // Exact lookup in the static index; returns null for an unknown name.
        nPkgClusterIndex cIdx = (nPkgClusterIndex) myClusters.get(aName);
        if (cIdx != null)
            return cIdx.myNode;
        return null;
    }

    public static nClusterNode create(String clusterName, nClusterMemberConfiguration[] allMembers)
            throws nSessionNotConnectedException, nSecurityException, nRequestTimedOutException,
            nIllegalArgumentException, nSessionPausedException, nUnexpectedResponseException,
            nRealmUnreachableException, nNameSpaceConflictException, nRealmNotFoundException
    {
        // Same as create without migrating local stores.
        return create(clusterName,allMembers,false);
    }

    public static nClusterNode create(String clusterName, nClusterMemberConfiguration[] allMembers,boolean migrate)
            throws nSessionNotConnectedException, nSecurityException, nRequestTimedOutException,
            nIllegalArgumentException, nSessionPausedException, nUnexpectedResponseException,
            nRealmUnreachableException, nNameSpaceConflictException, nRealmNotFoundException
    {
        // Same as create without conversion status tracking.
        return create(clusterName,allMembers,migrate,null);
    }
    /**
     * Checks run first and throw before any realm is changed. Realms are then registered with each
     * other, and only then are cluster commands sent. A failure while sending cluster commands
     * starts the rollback in the catch block below.
     */
    public static nClusterNode create(String clusterName, nClusterMemberConfiguration[] allMembers,boolean migrate,nClusterConversionStatus conversionStatus)
            throws nSessionNotConnectedException, nSecurityException, nRequestTimedOutException,
            nIllegalArgumentException, nSessionPausedException, nUnexpectedResponseException,
            nRealmUnreachableException, nNameSpaceConflictException, nRealmNotFoundException
    {
        // Only an empty array is rejected here.
        if (allMembers.length < 1)
            throw new nIllegalArgumentException("A cluster can only be formed with more than one realm");
        if (clusterName == null || clusterName.length() <= 0)
            throw new nIllegalArgumentException("A cluster name must be supplied.");

        // A realm that already belongs to a zone can't join a new cluster; the message names both
        // the realm and the zone.
        for (nClusterMemberConfiguration cMemCfg : allMembers) {
            nRealmNode realm = cMemCfg.getNode();
            nZone realmZone = realm.getZoneManager().getZone();
            if (realmZone != null) {
                throw new nIllegalArgumentException("Can not form cluster as realm " + realm.getName() + " is part of zone " + realmZone.getName() + ". Remove the realm from zone before forming the cluster.");
            }
        }
        
        // Each member gets about eleven seconds to connect: retries is increased after every
        // one-second sleep, and the throw happens when it passes 10, so after the eleventh sleep.
        // Interrupts are swallowed and the wait goes on.
        for (int i = 0; i < allMembers.length; i++)
        {
            int retries=0;
            while (!allMembers[i].getNode().isConnected())
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                }
                retries++;
                if (retries>10)
                    throw new nSessionNotConnectedException("Unable to establish a connection to "+allMembers[i].getNode().getName());
            }
            
            // Compares every pair of members by exact, case-sensitive realm name, so the same
            // realm listed twice fails before anything is sent to the server.
            for (int j = 0 ; j < allMembers.length; j++)
            {
                if (i != j)
                {
                    if (allMembers[i].getNode().getName().equals(allMembers[j].getNode().getName()))
                    {
                        throw new nIllegalArgumentException("Can not add the same realm more than once to a cluster : "+allMembers[i].getNode().getName());
                    }
                }
            }
        }

        // This list is reused by the next three checks. A member that already has a cluster throws
        // at once, so only unauthorised members are collected in this loop.
        ArrayList badNodes = new ArrayList();
        for (nClusterMemberConfiguration allMember : allMembers) {
            if (allMember.getNode().getCluster() != null) {
                if (!allMember.getNode().getCluster().getName().equalsIgnoreCase(clusterName))
                    throw new nIllegalArgumentException("Cluster Already defined as " + allMember.getNode().getCluster().getName() + " not " + clusterName);
                throw new nIllegalArgumentException("Cluster Already defined as " + clusterName + ", can not create a cluster on an existing cluster");
            }
            if (!allMember.getNode().isAuthorised()) {
                badNodes.add(allMember);
            }
        }
        // Reports every unauthorised realm at once, with names separated by spaces.
        if (badNodes.size() != 0)
        {
            StringBuilder msg = new StringBuilder();
            for (Object badNode : badNodes) {
                nClusterMemberConfiguration nCfg = (nClusterMemberConfiguration) badNode;
                msg.append(nCfg.getNode().getName()).append(" ");
            }
            throw new nSecurityException("unauthorised for admin functions on the following realms : " + msg.toString());
        }
        
        // This loop is only reached when the list is empty, because any earlier entry would have
        // thrown above.
        for (nClusterMemberConfiguration allMember : allMembers) {

            if (allMember.getNode().getCluster() != null &&
                    allMember.getNode().getCluster().getName().equalsIgnoreCase(clusterName))
                badNodes.add(allMember);
        }
        if ( badNodes.size() == allMembers.length )
        {
            throw new nSecurityException("All realms are already part of the cluster");
        }

        // Each member needs at least one interface that allows inter-realm traffic; members
        // without one are collected and reported together.
        for (nClusterMemberConfiguration allMember : allMembers) {

            
            Vector ifSts = allMember.getNode().getInterfaceManager().getInterfaces();
            boolean canIFS=false;
            for (int j = 0; j < ifSts.size(); j++)
            {
                nInterfaceStatus ifStatus  = (nInterfaceStatus) ifSts.elementAt(j);
                if (ifStatus.getInterface().isInterRealmAllow())
                {
                    canIFS=true;
                    break;
                }
            }
            if (!canIFS)
            {
                badNodes.add(allMember);
            }
        }
        if (badNodes.size() != 0)
        {
            StringBuilder msg = new StringBuilder();
            for (Object badNode : badNodes) {
                nClusterMemberConfiguration nCfg = (nClusterMemberConfiguration) badNode;
                msg.append(nCfg.getNode().getName());
            }
            throw new nIllegalArgumentException( "The following realms have no inter realm enabled interfaces : "+msg );
        }        
        
        nClusterMemberConfiguration masterCmc = null;
        // When migrating, the realm that already has channels becomes the required first member.
        // Two or more such realms are rejected, because their stores can't be merged. When no
        // realm has channels, masterCmc stays null and normal ordering applies.
        if ( migrate )
        {
            ArrayList storeAmbiguity = new ArrayList();
            for (nClusterMemberConfiguration cMemCfg1 : allMembers) {
                if (cMemCfg1.getNode().getSession().getChannels().length > 0)
                {
                    storeAmbiguity.add(cMemCfg1);
                    masterCmc = cMemCfg1;
                }
            }

            if ( storeAmbiguity.size() > 1 )
            {
                StringBuilder msg = new StringBuilder();
                for (Object anAmbiguity : storeAmbiguity) {
                    nClusterMemberConfiguration nCfg = (nClusterMemberConfiguration) anAmbiguity;
                    msg.append("Realm ").append(nCfg.getNode().getName()).append(" already has stores configured, can not be used\n");
                }
                throw new nIllegalArgumentException("More than one realm has local stores present, can not migrate into a cluster : " + msg);
            }
        }
        
        try
        {
            // For each member, a protocol list is built from its current connections: inter-realm
            // ones first, each with "?inter=true" added, then the rest. The two loops split the
            // connections between them, so every slot is filled. For connections A(inter), B,
            // C(inter) the result is [A?inter=true, C?inter=true, B].
            for (int y = 0; y < allMembers.length; y++)
            {
                nRealm realm = allMembers[y].getNode().getRealm();
                Vector conVector = allMembers[y].getNode().mySession.getRealmStats(realm.getName()).getConnections();
                String[] protocols = new String[conVector.size()];
                int nextPos=0;
                for (int k = 0; k < conVector.size(); k++)
                {
                    fConnectionDetails con = (fConnectionDetails)conVector.elementAt(k);
                    if (con.getAllowForInterRealm())
                    {
                        protocols[nextPos]=con.toString()+"?inter=true";
                        nextPos++;
                    }
                }
                for (int k = 0; k < conVector.size(); k++)
                {
                    fConnectionDetails con = (fConnectionDetails)conVector.elementAt(k);
                    if (!con.getAllowForInterRealm())
                    {
                        protocols[nextPos]=con.toString();
                        nextPos++;
                    }
                }
                realm = new nRealm(realm.getName(),protocols); 
                // Adds member y's realm definition to every other member. A realm that is already
                // bound there is accepted, so running create again over the same realms is not
                // blocked here.
                for (int k = 0; k < allMembers.length; k++)
                {
                    if (k != y)
                    {
                        try
                        {
                            allMembers[k].getNode().mySession.addRealm(realm, allMembers[y].getNode().mySession);
                        }
                        catch(nRealmAlreadyBoundException e){}
                    }
                }
            }
        }
        catch (nBaseClientException e)
        {
            // Any other client failure during cross-registration becomes an unexpected response
            // that keeps the original message.
            throw new nUnexpectedResponseException(e.getMessage());
        }

        // Stable split: members that can be master keep their relative order and come first,
        // followed by the others. For inputs [s1, m1, s2, m2], where m means canBeMaster, the
        // order becomes [m1, m2, s1, s2].
        nClusterMemberConfiguration[] allOrdered = new nClusterMemberConfiguration[allMembers.length];
        int nextPos=0;
        for (nClusterMemberConfiguration allMember : allMembers) {
            if (allMember.canBeMaster())
            {
                allOrdered[nextPos] = allMember;
                nextPos++;
            }
        }
        for (nClusterMemberConfiguration allMember : allMembers) {
            if (!allMember.canBeMaster())
            {
                allOrdered[nextPos] = allMember;
                nextPos++;
            }
        }
        
        // During migration the store-owning member must create the cluster, so it swaps places
        // with whichever member was first. For [m1, m2, s1] with s1 as store owner, the order
        // becomes [s1, m2, m1].
        if (masterCmc != null)
        {
            if (allOrdered[0] != masterCmc)
            {
                nClusterMemberConfiguration cfg = allOrdered[0];
                allOrdered[0] = masterCmc;
                for ( int i = 1; i < allOrdered.length ; i++ )
                {
                    if ( allOrdered[i] == masterCmc)
                    {
                        allOrdered[i] = cfg;
                        break;
                    }
                }
            }
        }
        
        synchronized (myClusters)
        {
            // The instance is put in the static index before any server call, so find at the end
            // returns it. An error from the index insert is ignored.
            nClusterNode orphan = new nClusterNode();
            orphan.myName = clusterName;
            try
            {
                try
                {
                    myClusters.add(new nPkgClusterIndex(orphan));
                }
                catch (Exception e)
                {
                }
                // Only the first member creates the cluster, and only if it is not already in one.
                // A local bookkeeping failure right after creation is ignored, so the server-side
                // cluster stays in place.
                if (allOrdered[0].getNode().getCluster() == null)
                {

                    ((nAdminSession) allOrdered[0].getNode().getSession()).createCluster(clusterName, migrate,conversionStatus);
                    try
                    {
                        allOrdered[0].getNode().setCluster(orphan);
                        orphan.addNode(allOrdered[0].getNode());
                        allOrdered[0].getNode().myClusterCfg = allOrdered[0];
                    }
                    catch (nBaseAdminException e)
                    {
                    }
                }
                // Each later member j is added by the first member and then joins through it.
                // Every member from index 1 up to j-1 and member j then add each other, so all
                // pairs are linked. With three members: at j=1 the first adds 1 and 1 joins; at
                // j=2 the first adds 2, 2 joins, then 1 adds 2 and 2 adds 1.
                for (int j = 1; j < allOrdered.length; j++)
                {
                    ((nAdminSession) allOrdered[0].getNode().getSession()).addToCluster(allOrdered[j].getNode().getRealm(), allOrdered[j].canBeMaster());

                    ((nAdminSession) allOrdered[j].getNode().getSession()).joinCluster(clusterName, allOrdered[0].getNode().getRealm(), allOrdered[j].canBeMaster());
                    allOrdered[j].getNode().setCluster(orphan);
                    orphan.addNode(allOrdered[j].getNode());
                    allOrdered[j].getNode().myClusterCfg=allOrdered[j];
                    for (int k = 1; k < j; k++)
                    {
                        ((nAdminSession) allOrdered[k].getNode().getSession()).addToCluster(allOrdered[j].getNode().getRealm(), allOrdered[j].canBeMaster());
                        ((nAdminSession) allOrdered[j].getNode().getSession()).addToCluster(allOrdered[k].getNode().getRealm(), allOrdered[k].canBeMaster());
                    }
                }
            }
            catch (Exception e)
            {
                // Rollback asks members from index 1 onward to delete their cluster by force and
                // clears their local cluster link, then removes the instance from the index. If
                // one delete throws, the rest of the rollback is skipped, but the original
                // exception is still raised below.
                try {
                    for (int j = 1; j < allOrdered.length; j++) {
                        ((nAdminSession) allOrdered[j].getNode().getSession()).deleteCluster(null, true);
                        allOrdered[j].getNode().setCluster(null);
                    }
                    myClusters.remove(orphan.getName());
                } catch (nBaseClientException ignore){}

                // Exceptions of the declared types are rethrown unchanged; anything else becomes
                // an nIllegalArgumentException.
                if (e instanceof nSessionNotConnectedException)
                    throw ((nSessionNotConnectedException) e);
                if (e instanceof nSecurityException)
                    throw ((nSecurityException) e);
                if (e instanceof nRequestTimedOutException)
                    throw ((nRequestTimedOutException) e);
                if (e instanceof nIllegalArgumentException)
                    throw ((nIllegalArgumentException) e);
                if (e instanceof nSessionPausedException)
                    throw ((nSessionPausedException) e);
                if (e instanceof nUnexpectedResponseException)
                    throw ((nUnexpectedResponseException) e);
                if (e instanceof nRealmUnreachableException)
                    throw ((nRealmUnreachableException) e);
                if (e instanceof nNameSpaceConflictException)
                    throw ((nNameSpaceConflictException) e);
                if (e instanceof nRealmNotFoundException)
                    throw ((nRealmNotFoundException) e);
                    throw new nIllegalArgumentException("Unable to construct session");
            }
        }
        // Returns whatever the static index holds under the name after the steps above.
        return find(clusterName);
    }

    public static nClusterNode getInstance(String anEndpoint) throws nBaseAdminException,nIllegalArgumentException
    {
        // Turns the endpoint string into session attributes and delegates.
        nSessionAttributes sa = new nSessionAttributes(anEndpoint);
        return getInstance(sa);
    }

    public static nClusterNode getInstance(nSessionAttributes attrs, String aRealmName) throws nBaseAdminException
    {
        // Connects a new realm node for the named realm and returns the cluster that the node
        // reports.
        return new nRealmNode(attrs, aRealmName).getCluster();
    }

    public static nClusterNode getInstance(nSessionAttributes attrs) throws nBaseAdminException
    {
        // Same as above, for the realm reached by the attributes alone.
        return new nRealmNode(attrs).getCluster();
    }

    public void close()
    {
        
        // Remote sessions are closed first and outside the lock, walking the whole node tree (see
        // closeRemoteSessions).
        closeRemoteSessions(getNodes());
        synchronized (this)
        {
            // Clears all state while holding the monitor that getMaster(long) waits on. The
            // notifyAll at the end wakes those waiters, and with myMaster now null they throw.
            myNodes.removeAllElements();
            myStatus.clear();
            myClusters.remove(getName());
            myMaster = null;
            synchronized (otherNodes) {
                for (Map.Entry<String, List<nRealmNode>> entry : otherNodes.entrySet()) {
                    entry.getValue().clear();
                }
                otherNodes.clear();
            }
            // These are static lists on nRealmNode, so closing one cluster empties them for every
            // realm node in the process.
            nRealmNode.myRealmLists.removeAllElements();
            nRealmNode.myRealmString.removeAllElements();
            notifyAll();
        }
        
    }

    public void addMember( nClusterMemberConfiguration cfg)
            throws nSessionNotConnectedException, nRequestTimedOutException,
            nSecurityException, nBaseClientException, nDuplicateChannelNameException
    {
        // A member that is not connected or not authorised gets the same security exception. A
        // cluster with no usable master returns without doing anything.
        if (cfg.getNode().isConnected())
        {
            if ( cfg.getNode().isAuthorised() )
            {
                // Uses the cached master, except when the cluster has exactly one node: then that
                // node is used, provided a master is cached at all.
                nRealmNode masterRealm = myMaster;
                if (myMaster != null && getSize() == 1) {
                    masterRealm = (nRealmNode) myNodes.elementAt(0);
                }
                if (masterRealm != null && masterRealm.isConnected())
                {
                    nRealmNode realmToAdd = cfg.getNode();
                    nZone realmZone = realmToAdd.getZoneManager().getZone();
                    nZone masterRealmZone = masterRealm.getZoneManager().getZone();
                    // The realm's zone is checked only when it has one: a zoneless realm may join,
                    // while a zoned realm must be in the master's zone.
                    if (realmZone != null && !realmZone.equals(masterRealmZone)) {
                        throw new nIllegalArgumentException("Can not add realm " + realmToAdd.getName() + " to cluster as they are not in the same zone.");
                    }
                    // Store names are compared by their last path segment, ignoring case;
                    // "/a/orders" on the new realm against "ORDERS" on the master is rejected.
                    nChannelAttributes[] rea = realmToAdd.mySession.getChannels();
                    for (nChannelAttributes attrs : rea) {
                        String name = attrs.getName().substring(attrs.getName().lastIndexOf("/") + 1);
                        nChannelAttributes[] masterRealmStores = masterRealm.mySession.getChannels();
                        for (nChannelAttributes attr : masterRealmStores) {
                            String storeName = attr.getName().substring(attr.getName().lastIndexOf("/") + 1);
                            if (name.equalsIgnoreCase(storeName)){
                                throw new nDuplicateChannelNameException("Cannot add realm " + realmToAdd.getName() + " to cluster as local store names match cluster store names");
                            }
                        }
                    }

                    // A fresh realm definition for the new member is built on every pass. The new
                    // member and each existing node whose name differs then add each other, and
                    // already-bound errors are ignored. This loop does not change myNodes.
                    nRealm myself = cfg.getNode().getRealm();
                    for (int i = 0; i < myNodes.size(); i++)
                    {
                        nRealm realm = new nRealm(myself.getName(), myself.getProtocols());
                        nRealmNode realmNode = (nRealmNode) myNodes.elementAt(i);
                        if (!realmNode.getName().equalsIgnoreCase(realm.getName()))
                        {
                            try
                            {
                                realmNode.mySession.addRealm(realm, cfg.getNode().mySession);
                            }
                            catch (nRealmAlreadyBoundException e)
                            {
                            }
                            try
                            {
                                nRealm realmN = realmNode.getRealm();
                                cfg.getNode().mySession.addRealm(realmN, realmNode.mySession);
                            }
                            catch (nRealmAlreadyBoundException e)
                            {
                            }
                        }
                    }
                    ((nAdminSession)masterRealm.getSession()).addToCluster(cfg.getNode().getRealm(), cfg.canBeMaster());
                    ((nAdminSession)cfg.getNode().getSession()).joinCluster(getName(), masterRealm.getRealm(), cfg.canBeMaster());
                }
            } else
            {
                throw new nSecurityException("Unable to connect to remote realm to add to existing cluster");
            }
        } else
        {
            throw new nSecurityException("Unable to connect to remote realm to add to existing cluster");
        }
    }
    /**
     * Membership test by node. An unreachable or unauthorised node throws instead of returning
     * false.
     */
    public boolean hasMember( nRealmNode rNode)  throws nSecurityException, nBaseClientException
    {
        if (rNode.isConnected())
        {
            if ( rNode.isAuthorised() )
            {
                return myNodes.get(rNode) != null;
            }
        }
        throw new nSecurityException("Unable to connect to remote realm to add to existing cluster");
    }

    /**
     * Membership test by name, with no connection check.
     */
    public boolean hasMember( String name)   throws  nBaseClientException
    {
        return myNodes.get(name) != null;
    }

    /**
     * True only for a current member whose stored cluster configuration allows it to be master.
     * Configurations are stored by create, so a member without one gives false.
     */
    public boolean canBeMaster( nRealmNode rNode)  throws nBaseClientException
    {
        if ( !rNode.isConnected() )
        {
            throw new nSessionNotConnectedException("Not connected to remote realm");
        }
        if ( !rNode.isAuthorised() )
        {
            throw new nSecurityException( "Not authorized to perform this check" );
        }
        return myNodes.get(rNode) != null && rNode.myClusterCfg != null && rNode.myClusterCfg.canBeMaster();
    }

    public void deleteMember(nRealmNode rNode)
            throws nBaseClientException, nSessionNotConnectedException, nSecurityException 
    {
        // Non-forced removal.
        deleteMember(rNode, false);
    }

    /**
     * With no stored configuration the realm is added. Otherwise the realm is re-added, after a
     * forced delete, only when the canBeMaster flag changes; other differences in the
     * configuration are not applied.
     */
    public void modifyMember(nClusterMemberConfiguration cfg)
            throws nBaseClientException,nDuplicateChannelNameException {
        nRealmNode realmNode = cfg.getNode();
        if (realmNode.myClusterCfg == null) {
            addMember(cfg);
        }
        else {
            if (realmNode.myClusterCfg.canBeMaster() != cfg.canBeMaster()) {
                deleteMember(realmNode, true);
                addMember(cfg);
            }
        }
    }

    /**
     * Works in three passes over the members. The first checks that every member is reachable and
     * authorised, that the target is a member and that it is not the master; this pass throws
     * before anything changes. The second asks the target to drop the cluster. The third asks
     * every other reachable member to drop the target by name. Afterwards the target leaves its
     * zone, and a failure there is only logged.
     */
    public void deleteMember(nRealmNode rNode,boolean aForceDelete )
    throws nBaseClientException, nSessionNotConnectedException, nSecurityException
    {
        
        Enumeration e = getNodes();
        boolean alreadyMember=false;
        while (e.hasMoreElements())
        {
            nRealmNode rNodeToCheck = ((nRealmNode) e.nextElement());
            if( !rNodeToCheck.isConnected() || !rNodeToCheck.isAuthorised())
            {
                throw new nBaseClientException( "Not all realms are reachable. Unable to remove realm from cluster" );
            }
            if (rNode.getName().equalsIgnoreCase( rNodeToCheck.getName() ) )
            {
                // The master comes from the cluster reported by the matching node, and names are
                // compared ignoring case.
                nRealmNode master = rNodeToCheck.getCluster().getMaster();
                if ( master != null && master.getName().equalsIgnoreCase( rNode.getName() ) )
                {
                    throw new nBaseClientException( "Removing the master node from the cluster is not possible. To delete the node change its state to 'Slave' by restarting the node. Slave nodes can be removed from the cluster." );
                }
                alreadyMember=true;
            }
        }
        if ( !alreadyMember )
        {
            throw new nBaseClientException( "Realm is not part of the cluster" );            
        }
        e = getNodes();
        while (e.hasMoreElements())
        {
            nRealmNode rNodeToCheck = ((nRealmNode) e.nextElement());
            if (rNode.getName().equalsIgnoreCase(rNodeToCheck.getName()))
            {
                rNodeToCheck.mySession.deleteCluster(getName(), aForceDelete);
            }
        }
        e = getNodes();
        while (e.hasMoreElements())
        {
            nRealmNode rNodeToCheck = ((nRealmNode) e.nextElement());
            if (!rNode.getName().equalsIgnoreCase(rNodeToCheck.getName()))
            {

                if( rNodeToCheck.isConnected() && rNodeToCheck.isAuthorised())
                {
                    rNodeToCheck.mySession.deleteCluster(rNode.getName(), getName(), aForceDelete);
                }
            }
        }
        
        nZone z = rNode.getZoneManager().getZone();
        if (z != null) {
            try {
                rNode.getZoneManager().leaveZone(z);
            } catch (nAdminIllegalArgumentException e1) {
                nConstants.logger.warn(e1);
            }
            
        }
    }

    /**
     * Non-forced destroy.
     */
    public void destroy()
            throws nBaseClientException, nSessionNotConnectedException, nSecurityException
    {
        destroy(false);
    }

    public void destroy(boolean force)
            throws nBaseClientException, nSessionNotConnectedException, nSecurityException 
    {
        // Links to other clusters are removed first, on a copy of the list, because
        // deregisterRemoteCluster removes entries from myRemoteClusters. Failures are ignored.
        if ( myRemoteClusters != null)
        {
            try
            {
                for (nClusterNode cRemote : new ArrayList<>(myRemoteClusters)) {
                    if (!cRemote.isDestroyed) {
                        deregisterRemoteCluster(cRemote);
                    }
                }
            }
            catch(Exception e){}
        }
        nRealmNode master = getMaster();
        Enumeration e = getNodes();
        StringBuilder sb = new StringBuilder();
        boolean status = true;
        // Without a master the destroy fails with a security exception. A master in a zone throws
        // at once. Otherwise every member must be connected and authorised, and all problems are
        // gathered into one message.
        if (master == null)
        {
            status = false;
            sb.append("Cannot find master node");
        } else
        {
            nZone z = master.getZoneManager().getZone();
            if (z!=null) {
                throw new nBaseClientException("Cluster is part of zone " + z.getName() + ". Remove the cluster form zone before deleting.");
            }
            while (e.hasMoreElements())
            {
                nRealmNode rNode = (nRealmNode) e.nextElement();
                if( !rNode.isConnected())
                {
                    sb.append("Not connected to ").append(rNode.getName()).append("\n");
                    status = false;
                }
                if ( !rNode.isAuthorised() )
                {
                    sb.append("Not authorised on node ").append(rNode.getName()).append("\n");
                    status = false;
                }
            }
        }
        if (status)
        {
            e = getNodes();
            while (e.hasMoreElements())
            {
                nRealmNode rNode = (nRealmNode) e.nextElement();
                // A security error that says the cluster is not active on a realm is tolerated, as
                // are client errors that are not security errors; any other security error stops
                // the destroy and leaves local state as it was.
                if( rNode.isConnected() && rNode.isAuthorised())
                {
                    try
                    {
                        rNode.mySession.deleteCluster(getName(), force);
                    }
                    catch(nBaseClientException ne)
                    {
                        if (ne instanceof nSecurityException)
                        {
                            if(! ne.getMessage().contains( "Is not active on this realm" )) throw ne;
                        }
                    }
                }
            }
            // After the server deletes, the instance is dropped from the index. Observers are told
            // once with no argument, then listeners, master, nodes and backups are cleared and
            // waiters are woken.
            myClusters.remove(getName());
            try
            {
                setChanged();
                notifyObservers();
            }
            catch(Throwable t){t.printStackTrace();}
            myListeners.clear();
            myLogListener=null;
            myMaster = null;
            myNodes.removeAllElements();
            synchronized (otherNodes) {
                for (Map.Entry<String, List<nRealmNode>> entry : otherNodes.entrySet()) {
                    entry.getValue().clear();
                }
                otherNodes.clear();
            }
            synchronized (this)
            {
                notifyAll();
            }
            // Set last, so other clusters still deregister from this one while the destroy is
            // running.
            isDestroyed=true;
        } else
        {
            throw new nSecurityException(sb.toString());
        }
    }

    /**
     * Every local realm and every remote realm with a different name add each other as cluster
     * realms, in both directions, each passing the two cluster names. Already-bound errors are
     * ignored. The remote cluster is recorded before the cross-registration starts.
     */
    public void registerRemoteCluster( nClusterNode cRemote ) throws Exception
    {
        if (cRemote == null)
            throw new Exception("Remote Cluster can not be null");
        if (this.getName().equals(cRemote.getName()))
        {
            throw new Exception("Can not join cluster to itself");
        }
        myRemoteClusters.add(cRemote);
        Enumeration e = getNodes();
        while (e.hasMoreElements())
        {
            nRealmNode rNode = (nRealmNode) e.nextElement();
            nRealm remote = new nRealm(rNode.getName(), rNode.getRealm().getProtocols());

            Enumeration er = cRemote.getNodes();
            while (er.hasMoreElements())
            {
                nRealmNode erNode = (nRealmNode) er.nextElement();
                nRealm erRealm = new nRealm(erNode.getName(), erNode.getRealm().getProtocols());
                if ( !erNode.getName().equalsIgnoreCase(remote.getName()))
                {
                    try
                    {
                        rNode.addClusterRealm(erRealm, erNode.mySession, cRemote.getName(), this.getName());
                    }
                    catch(nRealmAlreadyBoundException nrab){}
                    try
                    {
                        erNode.addClusterRealm(remote, rNode.mySession, this.getName(), cRemote.getName());
                    }
                    catch(nRealmAlreadyBoundException nrab){}
                }
            }
        }
    }

    /**
     * Skipped when the remote cluster is already destroyed. Otherwise each local realm's channel
     * joins that point into the remote cluster are deleted. Last, local and remote realms remove
     * each other's realm definitions; an in-use error is logged and any other error is ignored.
     */
    public void deregisterRemoteCluster( nClusterNode cRemote ) throws Exception
    {
        if (cRemote == null)
            throw new Exception("Remote Cluster can not be null");
        if (this.getName().equals(cRemote.getName()))
        {
            throw new Exception("Can not join cluster to itself");
        }
        if ( myRemoteClusters != null)
        {
            myRemoteClusters.remove( cRemote );
        }
        Enumeration e = getNodes();
        if (!cRemote.isDestroyed)
        {
            while (e.hasMoreElements())
            {
                nRealmNode realmA = (nRealmNode) e.nextElement();
                // Walks every channel of the local realm and reads its join destinations. Any
                // failure for one channel skips that channel only.
                Vector outSubs = realmA.mySession.getChannelStats();
                if (outSubs != null)
                {
                    for (int xy = 0; xy < outSubs.size(); xy++)
                    {
                        nSecureChannel sc = (nSecureChannel)outSubs.elementAt(xy);
                        nChannelAttributes ca = new nChannelAttributes(sc.getName());
                        try
                        {
                            nChannel cl = realmA.mySession.findChannel(ca);
                            nJoinInformation[] joins = cl.getJoinInformation();
                            for (nJoinInformation join : joins) {
                                // A destination has the form "channel@realm", so "orders@realmB"
                                // gives channel "orders" and realm "realmB". A destination without
                                // "@" makes nextToken throw, and that join is skipped.
                                StringTokenizer st = new StringTokenizer(join.getDestination(), "@");
                                nRealmNode node = null;
                                try {
                                    String channel = st.nextToken();
                                    String realm = st.nextToken();
                                    Enumeration realms = getNodes();
                                    // First checks whether the destination realm belongs to this
                                    // cluster; a match leaves node set and keeps the join.
                                    while (realms.hasMoreElements()) {
                                        node = (nRealmNode) realms.nextElement();
                                        if (node.getName().equals(realm))
                                            break;
                                        else
                                            node = null;
                                    }

                                    // Only joins whose destination lies in the remote cluster are removed
                                    if (node == null) {
                                        realms = cRemote.getNodes();
                                        while (realms.hasMoreElements()) {
                                            node = (nRealmNode) realms.nextElement();
                                            if (node.getName().equals(realm))
                                                break;
                                            else
                                                node = null;
                                        }
                                        if (node != null) {
                                            ca.setName(channel);
                                            cl.deleteJoin(node.mySession.findChannel(ca));
                                        }
                                    }
                                }
                                catch (NoSuchElementException nse) {
                                } catch (nIllegalChannelMode nicm) {
                                    // When the destination turns out to be a queue, the channel
                                    // lookup throws the channel-mode error and the join is deleted
                                    // against the queue with the same name instead.
                                    cl.deleteJoin(node.mySession.findQueue(ca));

                                }
                            }
                        } catch (Exception e2) {
                        }
                    }
                }
            }
        }
        e = getNodes();
        while (e.hasMoreElements())
        {
            nRealmNode rNode = (nRealmNode) e.nextElement();
            // The realm-definition removal runs even when the remote cluster is destroyed, using
            // the same pair rule as registration: realms with equal names are skipped.
            nRealm remote = new nRealm(rNode.getName(), rNode.getRealm().getProtocols());

            Enumeration er = cRemote.getNodes();
            while (er.hasMoreElements())
            {
                nRealmNode erNode = (nRealmNode) er.nextElement();
                if ( !erNode.getName().equalsIgnoreCase(remote.getName()))
                {
                    try
                    {
                        erNode.mySession.deleteRealm(remote);
                    }
                    catch (nRealmInUseException nrab){
                        nConstants.logger.warn(nrab);
                        }
                    catch (Throwable t){}
                    nRealm myRealm = new nRealm(erNode.getName(), erNode.getRealm().getProtocols());

                    try
                    {
                        rNode.mySession.deleteRealm(myRealm);
                    }
                    catch (nRealmInUseException nrab){
                        nConstants.logger.warn(nrab);
                        }
                    catch (Throwable t){}
                }
            }
        }
    }

    /**
     * Both stores must belong to clusters, and those clusters must have different names. The join
     * itself is made on the source channel with the caller's mirror, quantity, filter and
     * durability settings.
     */
    public void joinRemoteClusterStore( nLeafNode src, nLeafNode dest, boolean mirror, int quantity, String filter, boolean isDurable )  throws Exception
    {
        if (src == null)
            throw new Exception("Source store can not be null");
        if (dest == null)
            throw new Exception("Destination can not be null");
        nClusterNode srcCluster = ((nRealmNode)src.getRealm()).getCluster();
        nClusterNode dstCluster = ((nRealmNode)dest.getRealm()).getCluster();

        if ( srcCluster == null ) 
        {
            throw new Exception("Source is not part of a cluster");
        }
        else if ( dstCluster == null )
        {
            throw new Exception("Destination is not part of a cluster");            
        }
        else if ( dstCluster.getName().equals( srcCluster.getName() ) )
        {
            throw new Exception("Can not join stores within the same cluster");                        
        }
        ((nChannel)src.getBase()).joinChannel((nChannel)dest.getBase(), mirror, quantity,filter, isDurable );
    }
    
    /**
     * The cached master is kept only while it is connected and its status says MASTER, compared
     * ignoring case; otherwise the cache is cleared. Then each connected realm in MASTER state is
     * given one vote for every status naming it as elected master, and it is taken when votes
     * exceed half the record count with integer division. With 5 records 3 votes are needed (3 >
     * 2); with 4 records 3 are also needed (3 > 2). A later record in name order can replace an
     * earlier winner.
     */
    public nRealmNode getMaster()
    {
        nRealmNode master = myMaster;
        if (master != null)
        {
            nClusterStatus sts = findStatus(master.getName());
            if (sts != null && master.isConnected() && nClusterStatus.State.MASTER.getName().equalsIgnoreCase(sts.getState()))
            {
                return master;
            }
            myMaster = null;
        }
        for (nClusterStatus sts : myStatus) {
            if (sts.getState().equalsIgnoreCase(nClusterStatus.State.MASTER.getName())) {
                nRealmNode realm = (nRealmNode) myNodes.get(sts.getName());
                if (realm != null && realm.isConnected()) {
                    int votes = 0;
                    for (nClusterStatus sts2 : myStatus) {
                        if ( sts2.getElectedMaster() != null && sts2.getElectedMaster().equalsIgnoreCase(sts.getName()))
                            votes++;
                    }
                    if (votes > (myStatus.size() / 2))
                    {
                        myMaster = realm;
                        synchronized (this) {
                            notifyAll();
                        }
                    }
                }
            }
        }
        return myMaster;
    }

    /**
     * Waits at most once, and only when no master is cached; a timeout of 0 waits until a
     * notifyAll. The result is read from the field without recounting votes. Interrupts are
     * swallowed, and a still-missing master throws.
     */
    public nRealmNode getMaster(long timeout) throws Exception
    {
        synchronized (this)
        {
            if (myMaster == null)
            {
                try{wait(timeout);}catch(InterruptedException e){}
            }
        }
        if (myMaster == null)
            throw new Exception("Unable to connect to master node");
        return myMaster;
    }

    public java.util.Iterator getSites()
    {
        // Returns null when the site feature is off; otherwise the iterator reads mySites live, by
        // index.
        if ( !nRuntime.sEnableClusterSites )
        {
            return null;
        }
        return new nSiteIterator();
    }
    
    /**
     * The name is checked against known sites, then a new site is built for this cluster and the
     * realm is added to it. mySites is not changed here.
     */
    public nClusterSite createSite(String aSiteName, String aRealmName) throws Exception
    {
        if ( !nRuntime.sEnableClusterSites )
        {
            throw new Exception("Cluster Sites are not enabled with this version");
        }
        else if ( mySites.get(aSiteName) != null )
        {
            throw new Exception("Site already known");
        }
        else
        {
            nClusterSite cSite = new nClusterSite(aSiteName,this);
            cSite.addMember(aRealmName);
            return cSite;
        }
    }
    
    /**
     * With wait set, polls getSite every SLEEP period until EVENTWAIT has passed. The site is
     * taken as present once getSite finds its name, and a timeout exception follows if it never
     * appears.
     */
    public nClusterSite createSite(String aSiteName, String aRealmName, boolean wait) throws nRequestTimedOutException, Exception
    {
        nClusterSite site = createSite(aSiteName, aRealmName);
        if (wait)
        {
            long t = System.currentTimeMillis()+com.zalvavio.nirvana.base.nConstants.getEVENTWAIT();
            while (System.currentTimeMillis() < t)
            {
                if (getSites() != null)
                {
                    if ( getSite(aSiteName)!=null )
                        break;
                }
                Thread.sleep(com.zalvavio.nirvana.base.nConstants.getSLEEP());
            }
            if (getSites() == null)
            {
                throw new nRequestTimedOutException();
            }
            else
            {
                if ( getSite(aSiteName)==null )
                    throw new nRequestTimedOutException();
            }
        }
        return site;
    }

    /**
     * Empties the site by removing each of its members through the site's own iterator.
     */
    public void deleteSite(nClusterSite aSite) throws Exception
    {
        if ( !nRuntime.sEnableClusterSites )
        {
            throw new Exception("Cluster Sites are not enabled with this version");
        }
        else if ( mySites.get(aSite) == null )
        {
            throw new Exception("Site '"+aSite.getName()+"' not defined in "+getName());
        }
        Iterator iter = aSite.getIterator();
        while ( iter.hasNext() )
        {
            iter.next();
            iter.remove();
        }
    }

    protected void sendSiteUpdates( nClusterRequest aClusterRequest ) throws Exception
    {
        if ( !nRuntime.sEnableClusterSites )
        {
            throw new Exception("Cluster Sites are not enabled with this version");
        }
        // Requests are sent without waiting for replies; members that are not connected are
        // skipped without error.
        aClusterRequest.setSynchronous(false);
        for (int y = 0; y < this.myNodes.size(); y++)
        {
            nRealmNode rNode = (nRealmNode) myNodes.elementAt(y);
            if( rNode.isConnected() )
            {
                rNode.mySession.sendClusterRequest(aClusterRequest);
            }
        }
    }
    
    public boolean hasquorum()
    {
        // Same test as getMaster, so calling it can also update or clear the cached master.
        return getMaster() != null;
    }

    public void addConnectionListener(nClusterConnectionListener aConnectionListener) throws nBaseAdminException
    {
        // The single forwarding listener is registered on each current member on every call; nodes
        // added later are not covered by this call.
        if (this.myConListener == null) {
            this.myConListener = new ConnectionListener();
        }
        myClusterConnectionListeners.add(aConnectionListener);
        for (int i = 0; i < this.myNodes.size(); i++)
        {
            nRealmNode rNode = (nRealmNode) myNodes.elementAt(i);
            rNode.addConnectionListener(this.myConListener);
        }
    }

    public void addConnectionListenerToAllLeafNodes(nConnectionListener aConnectionListener) throws nBaseAdminException
    {
        // Passed straight to each current member and not recorded here, so delConnectionListener
        // doesn't affect it.
        for (int i = 0; i < this.myNodes.size(); i++)
        {
            nRealmNode rNode = (nRealmNode) myNodes.elementAt(i);
            rNode.addConnectionListenerToAllLeafNodes(aConnectionListener);
        }
    }

    public void delConnectionListener(nClusterConnectionListener aConnectionListener) throws nBaseAdminException
    {
        // Only removes the cluster-level listener; the forwarding listener stays on the nodes.
        myClusterConnectionListeners.remove(aConnectionListener);
    }

    public void addListener(nClusterEventListener cListener)
    {
        // Log handlers are attached to every current member only when the first listener arrives.
        // delListener does not detach them.
        this.myListeners.add(cListener);
        if ( myLogListener == null)
        {
            for (int i = 0; i < this.myNodes.size(); i++)
            {
                nRealmNode rNode = (nRealmNode) myNodes.elementAt(i);
                myLogListener = new nPkgClusterLogHandler(rNode);
                rNode.addLogListener(myLogListener);
            }
        }
    }

    public void delListener(nClusterEventListener cListener)
    {
        this.myListeners.remove(cListener);
    }

    public Vector<nClusterStatus> getClusterConnectionStatus()
    {
        // Returns a copy, so callers may change it without touching the status list.
        return new Vector<>(myStatus);
    }

    /**
     * Walks the node tree depth first: realm nodes are closed and then their children visited,
     * while other containers are only visited.
     */
    private void closeRemoteSessions(Enumeration e)
    {
        
        while(e.hasMoreElements())
        {
            Object o = e.nextElement();
            if (o instanceof nRealmNode)
            {
                ((nRealmNode)o).close();
                closeRemoteSessions(((nRealmNode)o).getNodes());
            } else if (o instanceof nContainer)
            {
                closeRemoteSessions(((nContainer)o).getNodes());
            }
        }
        
    }

    /**
     * Returns the existing instance when the name is already indexed; otherwise builds one from
     * the request and indexes it, ignoring insert errors.
     */
    protected static synchronized nClusterNode registerCluster(nClusterRequest aClusterRequest)
    {
        String clusterName = aClusterRequest.getClusterName();
        if (myClusters.get(clusterName) != null)
            return ((nPkgClusterIndex)myClusters.get(clusterName)).myNode;
        nClusterNode newNode = new nClusterNode(aClusterRequest); 
        nPkgClusterIndex cIdx = new nPkgClusterIndex(newNode);
        try
        {
            myClusters.add(cIdx);
        }
        catch (Exception e){}
        return newNode;
    }

    /**
     * The master is taken from the static realm list by the sending realm's name and gets this
     * cluster as close listener. Member entries have the form "realm:site", optionally ending in
     * ":true" for the prime site or ":false". For "realmA:siteX:true", pos is 6, the flag is
     * stripped to give "realmA:siteX", the site is "siteX" and the realm "realmA". An entry
     * without ":" is used whole as a realm name.
     */
    private nClusterNode(nClusterRequest aClusterRequest)
    {
        this();
        myName = aClusterRequest.getClusterName();
        String[] cMembers = aClusterRequest.getClusterMembers();
        nRealmNode master = (nRealmNode) nRealmNode.myRealmLists.get(aClusterRequest.getRemoteRealmName());
        if (master != null)
        {
            myMaster = master;
            myMaster.addCloseListener(this);
            synchronized (this)
            {
                notifyAll();
            }
        }
        if (cMembers != null)
        {
            nClusterSite prime = null;
            for (String mem : cMembers) {
                String str1 = (String) mem;
                int pos = str1.indexOf(":");
                if (pos != -1) {
                    boolean isPrime = false;
                    if (str1.endsWith(":true")) {
                        isPrime = true;
                        str1 = str1.substring(0, str1.indexOf(":true"));
                    }
                    if (str1.endsWith(":false")) {
                        str1 = str1.substring(0, str1.indexOf(":false"));
                    }
                    String siteName = str1.substring(pos + 1);
                    str1 = str1.substring(0, pos);
                    nClusterSite exist = getSite(siteName);
                    if (exist == null) {
                        exist = new nClusterSite(siteName, this);
                        try {
                            com.zalvavio.nirvana.base.nConstants.logger.info("Adding site " + siteName + " for realm " + mem);
                            mySites.add(exist);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The prime flag is remembered only when the site is created in this loop.
                        if (isPrime)
                            prime = exist;
                    }
                    try {
                        exist.addMember(str1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Only realms already in the static realm list become member nodes, and add errors
                // are ignored.
                nRealmNode node = (nRealmNode) nRealmNode.myRealmLists.get(str1);
                if (node != null) {
                    try {
                        this.addNode(node);
                    } catch (nBaseAdminException e) {
                    }
                }
            }
            // The prime flag is applied after all members are placed, to the site with the
            // matching name.
            if (prime != null) {
                for (int i = 0; i < mySites.size(); i++) {
                    nClusterSite exist = (nClusterSite) mySites.elementAt(i);
                    if (exist.getName().equals(prime.getName())) {
                        try {
                            exist.setPrime(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Under the otherNodes lock: the same node object again is ignored. A different object with a
     * known name goes to the backup list, unless it is already there. It takes the primary slot
     * instead, moving the old one to backup, when it is connected and the current one is not. A
     * new name goes into myNodes. Then every status gains the name, and that name's status counter
     * is increased, or a status is created. Listeners and observers are told outside the lock, and
     * only when a status was created.
     */
    @Override
    protected void addNode(nNode aNode) throws nBaseAdminException {
        boolean addingNewStatus = false;
        nClusterStatus stat;

        synchronized (otherNodes) {
            nNode realm = findNode(aNode);
            boolean realmNodeAlreadyExists = realm != null;
            if (realmNodeAlreadyExists) {
                if (realm == aNode) {
                    return;
                }
                List<nRealmNode> otherRealmNodesList = getOtherRealmNodesList(aNode.getName());
                boolean isRealmNodeAlreadyInBackupCache = isRealmNodeInOtherNodesList(aNode, otherRealmNodesList);

                if (isRealmNodeAlreadyInBackupCache) {
                    return;
                }

                if (((nRealmNode) aNode).isConnected() && !((nRealmNode) realm).isConnected()) {
                    swapFoundAndNewRealmNode(realm, aNode, otherRealmNodesList);
                } else {
                    otherRealmNodesList.add((nRealmNode) aNode);
                }
            } else {
                super.addNode(aNode);
            }
            // Runs before a missing status is created, so only the records that already existed
            // get the name here.
            addMemberToStatuses(aNode.getName());
            stat = findStatus(aNode.getName());
            if (stat != null) {
                stat.incrementStatusCounter();
            } else {
                stat = addStatusForRealmNode(aNode.getName());
                addingNewStatus = true;
            }
        }

        if (addingNewStatus) {
            for (nClusterEventListener listener : this.myListeners) {
                listener.memberAdded((nRealmNode) aNode);
            }
            try {
                this.setChanged();
                this.notifyObservers(aNode);
                this.setChanged();
                this.notifyObservers(stat);
            } catch (Throwable tt) {
                nConstants.logger.error(tt);
            }
        }
    }

    /**
     * Under the otherNodes lock: removing the primary node promotes the oldest backup, and
     * removing a backup drops it from its list. The status counter is then lowered; at 1 the
     * status is removed and its name taken out of every other record, and only then are listeners
     * and observers told. The status step runs even when the node was not found.
     */
    @Override
    protected void delNode(nNode aNode) throws nBaseAdminException {
        boolean deletingExistingStatus = false;
        nClusterStatus stat;

        synchronized (otherNodes) {
            nNode realm = findNode(aNode);
            boolean realmNodeExists = realm != null;
            if (realmNodeExists) {
                if (realm == aNode) {
                    super.delNode(aNode);
                    replaceDeletedNode(aNode);
                } else {
                    removeNodeFromOtherNodesList(aNode);
                }
            }

            stat = findStatus(aNode.getName());
            if (stat != null) {
                if (stat.getStatusCounter() == 1) {
                    myStatus.remove(stat);
                    deletingExistingStatus = true;
                    for (nClusterStatus sts : this.myStatus) {
                        sts.delMember(aNode.getName());
                    }
                } else {
                    stat.decrementStatusCounter();
                }
            }
        }

        if (deletingExistingStatus) {
            for (nClusterEventListener listener : this.myListeners) {
                listener.memberDeleted((nRealmNode) aNode);
            }
            this.setChanged();
            this.notifyObservers(stat);
        }
    }

    private List<nRealmNode> getOtherRealmNodesList(String aName) {
        // Creates and stores an empty list for a new name, so lookups through this method add map
        // entries.
        return this.otherNodes.computeIfAbsent(aName, k -> new java.util.ArrayList<>());
    }

    private boolean isRealmNodeInOtherNodesList(nNode aNode, List<nRealmNode> aList) {
        // Matches by object identity, not equals, so a separate but equal node object counts as
        // new.
        for (nRealmNode node :aList) {
            if(node == aNode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the parent's add and delete so no status counters change, then passes the master role
     * to the new primary if the old one held it.
     */
    private void swapFoundAndNewRealmNode(nNode aRealmA, nNode aRealmB, List<nRealmNode> aList) throws nBaseAdminException {
        super.delNode(aRealmA);
        super.addNode(aRealmB);
        aList.add((nRealmNode) aRealmA);
        replaceMaster(aRealmA, (nRealmNode)aRealmB);
    }

    private void addMemberToStatuses(String name) {
        for (nClusterStatus sts : this.myStatus) {
            sts.addMember(name);
        }
    }

    /**
     * Sorted by name with a case-sensitive comparator, while findStatus matches ignoring case.
     */
    private nClusterStatus addStatusForRealmNode(String aName) {
        nClusterStatus stat = new nClusterStatus(aName);
        myStatus.add(stat);
        this.myStatus.sort(Comparator.comparing(nClusterStatus::getName));
        return stat;
    }

    /**
     * Removes by identity and drops the map entry once the list is empty, so close and destroy
     * find no stale keys.
     */
    private void removeNodeFromOtherNodesList(nNode aRealmA) {
        List<nRealmNode> otherNodesList = otherNodes.get(aRealmA.getName());
        if (otherNodesList != null) {
            Iterator<nRealmNode> iterator = otherNodesList.iterator();
            while (iterator.hasNext()) {
                if (iterator.next() == aRealmA) {
                    iterator.remove();
                    break;
                }
            }

            if (otherNodesList.isEmpty()) {
                otherNodes.remove(aRealmA.getName());
            }
        }
    }

    /**
     * The oldest backup, at index 0, becomes the primary and takes over the master role from the
     * deleted node. With no backup, a deleted master is cleared so getMaster searches again.
     */
    private void replaceDeletedNode(nNode aRealmA) throws nBaseAdminException {
        List<nRealmNode> otherNodesList = otherNodes.get(aRealmA.getName());
        if (otherNodesList != null && !otherNodesList.isEmpty()) {
            nRealmNode newNode = otherNodesList.remove(0);

            if (otherNodesList.isEmpty()) {
                otherNodes.remove(aRealmA.getName());
            }

            // Add the new node
            super.addNode(newNode);
            replaceMaster(aRealmA, newNode);
        } else if (isRealmNodeCurrentMaster(aRealmA)) {
            myMaster = null;
        }
    }

    private void replaceMaster(nNode oldNode, nRealmNode newNode) {
        if (isRealmNodeCurrentMaster(oldNode)) {
            myMaster = newNode;
        }
    }

    private boolean isRealmNodeCurrentMaster(nNode aRealmA) {
        // Identity comparison; a different object with the same name is not treated as master.
        return myMaster == aRealmA;
    }

    private nClusterNode()
    {

    }

    /**
     * For a name, the member node becomes master; waiters are woken, observers get the node and
     * listeners get quorumReached. If no node is found, myMaster ends up null with no event. A
     * null name clears the master, wakes waiters and sends quorumLost. A lookup error leaves
     * everything as it was.
     */
    protected void setMaster(String aRealmName)
    {
        try
        {
            if ( aRealmName!= null )
            {
                myMaster = (nRealmNode) findNode(aRealmName);
                if (myMaster != null)
                {
                    myMaster.addCloseListener(this);
                    synchronized (this)
                    {
                        notifyAll();
                    }
                    setChanged();
                    try
                    {
                        notifyObservers(myMaster);
                    }
                    catch(Throwable tt){nConstants.logger.error(tt);}
                    for (nClusterEventListener cl : this.myListeners) {
                        cl.quorumReached(myMaster);
                    }
                }
            } else
            {
                myMaster = null;
                synchronized (this)
                {
                    notifyAll();
                }
                setChanged();
                try
                {
                    notifyObservers();
                } catch (Throwable tt)
                {
                    tt.printStackTrace();
                }
                for (nClusterEventListener cl : this.myListeners) {
                    cl.quorumLost();
                }
            }
        }
        catch(nAdminIllegalArgumentException e){}
    }

    protected void setState(String aRealmName, String aState)
    {
        nRealmNode rn;
        try
        {
            // An unknown realm name returns quietly; listeners get the state change only for
            // member nodes.
            rn = (nRealmNode) findNode(aRealmName);
        }
        catch(nAdminIllegalArgumentException e){return;}
        for (nClusterEventListener cl : myListeners) {
            cl.stateChange(rn, aState);
        }
    }



    /**
     * A "*" request with a site name updates every status-holding member of that site, but only
     * when the request's prime flag differs from the site's. Any other request updates the single
     * named realm. Each updated status is sent to listeners.
     */
    protected synchronized void configUpdate(nClusterRequest req)
    {
        if (req.getRemoteRealmName().equals("*") && req.getSiteName() != null) {
            for (int i = 0; i < mySites.size(); i++) {
                nClusterSite site = (nClusterSite) mySites.elementAt(i);
                if (site.getName().equals(req.getSiteName())) {
                    if (site.isPrime != req.isPrimeSite()) {
                        Iterator iter = site.getIterator();
                        String rMem;
                        while (iter.hasNext()) {
                            rMem = (String) iter.next();
                            nClusterStatus sts = findStatus(rMem);
                            if (sts != null) {
                                nClusterSite newSite = this.updateSite(req.getSiteName(), rMem, req.isPrimeSite());
                                sts.setSite(newSite);
                                for (nClusterEventListener cl : myListeners) {
                                    cl.statusUpdate(sts);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            nClusterStatus sts = findStatus(req.getRemoteRealmName());
            if (sts != null) {
                nClusterSite newSite = this.updateSite(req.getSiteName(), req.getRemoteRealmName(), req.isPrimeSite());
                sts.setSite(newSite);
                for (nClusterEventListener cl : myListeners) {
                    cl.statusUpdate(sts);
                }
            }
        }
    }

    /**
     * With a site name, creates the site with the realm and prime flag, or adds the realm to the
     * existing site and copies the flag. Without a site name, removes the realm from every site
     * and drops sites left empty, then returns null so the status loses its site.
     */
    private synchronized nClusterSite updateSite(String aClusterSiteName, String aRealm, boolean isPrime)
    {
        nClusterSite site = null;
        if ( aClusterSiteName!= null )
        {
            site = (nClusterSite) this.mySites.get(aClusterSiteName);
            if ( site == null )
            {
                site = new nClusterSite(aClusterSiteName,this);
                site.memberAddition(aRealm);
                site.isPrime=isPrime;
                try
                {
                    com.zalvavio.nirvana.base.nConstants.logger.info("Adding site "+aClusterSiteName+" and updating membership for for realm "+aRealm);
                    mySites.add(site);
                }catch(Exception e) {}
            }
            else
            {
                com.zalvavio.nirvana.base.nConstants.logger.info("Site "+aClusterSiteName+" already defined, updating membership for realm "+aRealm);
                if ( !site.isMember(aRealm) )
                {
                    site.memberAddition(aRealm);
                }
                if ( site.isPrime != isPrime)
                {
                    site.isPrime=isPrime;
                }
            }
        }
        else
        {
            for ( int x = 0; x < mySites.size(); x++ )
            {
                nClusterSite candidate = (nClusterSite) mySites.elementAt(x);
                if ( candidate.isMember(aRealm) )
                {
                    candidate.memberDeletion(aRealm);
                    if ( siteHasNoMembers( candidate ) )
                    {
                        mySites.remove(candidate);
                    }
                }
                else if (com.zalvavio.nirvana.base.nConstants.logger.isInfoEnabled())
                {
                    com.zalvavio.nirvana.base.nConstants.logger.info("Realm "+aRealm+" is not a member of site: "+candidate);
                }
            }
        }
        return site;
    }

    /**
     * Updates only realms with a status record: site, then record, then offline marking, then
     * master choice, then listeners, then observers under the instance lock.
     */
    protected void statusUpdate(nLatticeMember member)
    {
        nClusterStatus aClusterStatus = findStatus(member.getName());
        if ( aClusterStatus != null )
        {
            nClusterSite site = updateSite(member.getSiteName(),member.getName(),member.isPrimeSite());
            aClusterStatus.statusUpdate(member,site);
            handleDisconnectedRealms();
            updateClusterState();
            for (nClusterEventListener cl : myListeners) {
                cl.statusUpdate(aClusterStatus);
            }
            synchronized ( this )
            {
                setChanged();
                notifyObservers(aClusterStatus);
            }
        }
    }
    
    private void handleDisconnectedRealms() {
        // A member node that is not connected is marked OFFLINE whatever its last reported state
        // was.
        for (nClusterStatus status : myStatus) {
            nRealmNode rNode = ((nRealmNode)myNodes.get(status.getName()));
            if (rNode != null && !rNode.isConnected()) {
                status.setState(nClusterStatus.State.OFFLINE);
            }
        }
    }

    /**
     * Sets the master only when every status names the same elected master, ignoring case:
     * "realmA", "REALMA", "realmA" gives realmA. One missing or differing vote leaves the master
     * as it is. The node comes from the static realm list, not from this cluster's members.
     */
    private void updateClusterState() {
        String electedMaster = null;
        for (nClusterStatus status : myStatus) {
            if (status.getElectedMaster()==null){
                return;
            }
            if (electedMaster == null) {
                electedMaster = status.getElectedMaster();
            }
            else {
                if (!electedMaster.equalsIgnoreCase(status.getElectedMaster())) {
                    return;
                }
            }
        }
        nRealmNode master = ((nRealmNode)nRealmNode.myRealmLists.get(electedMaster));
        if ( master != null ) {
            myMaster = master ;
            synchronized (this) {
                notifyAll();
            }
        }
    }

    /**
     * Linear search ignoring case; returns null when no record matches.
     */
    protected nClusterStatus findStatus(String aName) 
    {
        for (nClusterStatus sts : this.myStatus) {

            if (sts.getName().equalsIgnoreCase(aName)) {
                return sts;
            }
        }
        return null;
    }

    /**
     * Passes the message and state to every cluster event listener.
     */
    protected void reportToListeners(String message, String state) {
        for (nClusterEventListener cl : myListeners) {
            cl.report( message, state );
        }
    }
    
    public nClusterSite getSite(String aSiteName)
    {
        // Returns null for an unknown site name.
        return (nClusterSite)mySites.get(aSiteName);
    }

    /**
     * Walks mySites by index, so sites added during iteration are seen. remove moves the index
     * back one, so that if the site left mySites the next call reads the element that moved into
     * its slot.
     */
    private class nSiteIterator implements Iterator
    {
        int idx=-1;
        nClusterSite current=null;
        public boolean hasNext()
        {
            if ((idx+1)<mySites.size())
            {
                return true;
            }
            return false;
        }

        public Object next()
        {
            idx++;
            current = (nClusterSite) mySites.elementAt(idx);
            return current;
        }

        public void remove()
        {
            if ( current != null )
            {
                try
                {
                    deleteSite(current);
                }
                catch(Exception e){}
                current=null;
                idx--;
            }
        }
        
    }

    /**
     * Forwards each connection added or removed on any member to every cluster connection
     * listener, along with the realm from the connection details.
     */
    private class ConnectionListener implements nConnectionListener
    {
        public void add(nConnectionDetails aConDetails)
        {
            Iterator iter = myClusterConnectionListeners.iterator();
            while (iter.hasNext())
            {
                nClusterConnectionListener cclc = (nClusterConnectionListener) iter.next();
                cclc.add(aConDetails.myData.myRealm,aConDetails);
            }
        }

        public void del(nConnectionDetails aConDetails)
        {
            Iterator iter = myClusterConnectionListeners.iterator();
            while (iter.hasNext())
            {
                nClusterConnectionListener cclc = (nClusterConnectionListener) iter.next();
                cclc.del(aConDetails.myData.myRealm,aConDetails);
            }
        }

    }

    /**
     * True when any connected member's status equals the MASTER name exactly. Unlike getMaster, no
     * votes are counted and the cache is not touched.
     */
    public boolean isOnline()
    {
        for (nClusterStatus sts : myStatus) {
            nRealmNode realm = (nRealmNode) myNodes.get(sts.getName());
            boolean isConnected = realm != null && realm.isConnected();
            if (isConnected) {
                nClusterStatus status = sts;
                if ( status.getState().equals(nClusterStatus.State.MASTER.getName()))
                {
                    return true; 
                }
            }
        }
        return false;
    }

    public boolean hasSites()
    {
        // Counts sites whether or not the site feature is enabled, unlike getNoOfSites.
        return mySites.size() != 0;
    }
    
    void updateStatus(String name, ClusterStatusEvent cse)
    {
        // Updates only the first record whose name matches exactly, case-sensitive.
        for (nClusterStatus sts : myStatus) {
            if (sts.getName().equals(name)) {
                sts.updateStatus(name, cse);
                break;
            }
        }
    }

    private boolean siteHasNoMembers(nClusterSite aSite) {
        // A site counts as empty when its own node container holds no members; updateSite then
        // drops it from mySites.
        return aSite.myNodes.size() == 0;
    }

}
