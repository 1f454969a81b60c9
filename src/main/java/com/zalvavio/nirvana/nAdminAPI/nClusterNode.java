package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.nConstants;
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
import com.zalvavio.nirvana.nAdmin.events.nClusterRequest;
import com.zalvavio.nirvana.nAdmin.nAdminSession;
import com.zalvavio.nirvana.nAdmin.nLatticeMember;
import com.zalvavio.nirvana.nAdmin.nSecureChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

public final class nClusterNode extends nContainer implements nPkgCloseListener
{
    /**
     * This static registry is shared by all clusters in the process and holds nPkgClusterIndex
     * entries looked up by cluster name.
     */
    private static final SortedVector myClusters = new SortedVector();
    private final List<nClusterEventListener> myListeners = Collections.synchronizedList(new ArrayList<nClusterEventListener>());
    private final List<nClusterConnectionListener> myClusterConnectionListeners = Collections.synchronizedList(new ArrayList<nClusterConnectionListener>());
    private ConnectionListener myConListener;
    private Vector<nClusterStatus> myStatus = new Vector<nClusterStatus>();
    private nRealmNode myMaster;
    private Vector<nClusterNode> myRemoteClusters = new Vector<nClusterNode>();
    private nLogListener myLogListener = null;
    private boolean isDestroyed = false;

    protected final SortedVector mySites = new SortedVector();

    @Override
    public void closed(nRealmNode aNode)
    {
        // Clearing the master makes getMaster(timeOut) wait for a new election.
        if( aNode.equals(myMaster))
        {
            myMaster = null;
        }
    }


    /**
     * Get a list of all known clusters
     * @return a list of all known clusters
     */
    public static Vector getKnownClusters()
    {
        Vector rtn = new Vector();
        for( int i=0;i<myClusters.size();i++)
        {
            nPkgClusterIndex ci = (nPkgClusterIndex) myClusters.elementAt(i);
            rtn.addElement(ci.myNode);
        }
        return rtn;
    }


    /**
     * Clusters can contain one or more realms split across a number of groups known as
     * sites. This method returns the number of sites in the cluster.
     * @return number of sites in the cluster, or 0 if cluster sites are not enabled.
     */
    public int getNoOfSites()
    {
        // Returns 0 while sites are disabled, even if mySites has entries.
        if (!nRuntime.sEnableClusterSites) return 0;
        return mySites.size();
    }


    /**
     * Find a cluster by name
     * @param clusterName name of the required cluster
     * @return the cluster or null
     */
    public static nClusterNode find( String clusterName)
    {
        nPkgClusterIndex ci = (nPkgClusterIndex) myClusters.find(clusterName);
        if( ci != null)
        {
            return ci.myNode;
        }
        return null;
    }


    /**
     * Forms a cluster from the supplied configurations specified, without migrating stores.
     * @param aName
     * @param aConfigurations
     * @return
     * @throws nSessionNotConnectedException
     * @throws nSecurityException
     * @throws nRequestTimedOutException
     * @throws nIllegalArgumentException
     * @throws nSessionPausedException
     * @throws nUnexpectedResponseException
     * @throws nRealmUnreachableException
     * @throws nNameSpaceConflictException
     * @throws nRealmNotFoundException
     */
    public static nClusterNode create(String aName, nClusterMemberConfiguration[] aConfigurations)
    throws nSessionNotConnectedException, nSecurityException, nRequestTimedOutException, nIllegalArgumentException, nSessionPausedException, nUnexpectedResponseException, nRealmUnreachableException, nNameSpaceConflictException, nRealmNotFoundException
    {
        return create(aName, aConfigurations, false);
    }


    /**
     * Forms a cluster from a given configurations specified. This method, unlike the previous one
     * determines whether stores with the same name across the cluster should be migrated. If set
     * to true affected stores are migrated, or if this parameter
     * is set to false the stores are left as they are.
     * @param aName
     * @param aConfigurations
     * @param aMigrateFlag
     * @return
     * @throws nSessionNotConnectedException
     * @throws nSecurityException
     * @throws nRequestTimedOutException
     * @throws nIllegalArgumentException
     * @throws nSessionPausedException
     * @throws nUnexpectedResponseException
     * @throws nRealmUnreachableException
     * @throws nNameSpaceConflictException
     * @throws nRealmNotFoundException
     */
    public static nClusterNode create(String aName, nClusterMemberConfiguration[] aConfigurations, boolean aMigrateFlag)
    throws nSessionNotConnectedException, nSecurityException, nRequestTimedOutException, nIllegalArgumentException, nSessionPausedException, nUnexpectedResponseException, nRealmUnreachableException, nNameSpaceConflictException, nRealmNotFoundException
    {
        return create(aName, aConfigurations, aMigrateFlag, null);
    }


    /**
     * Forms a new cluster from the supplied list of configurations. A number of security and heuristic checks are performed in this method
     * to ensure that the information passed is correct.
     * @param aName
     * @param aConfigurations
     * @param aMigrateFlag
     * @param aClusterConversionStatus
     * @return
     * @throws nSessionNotConnectedException
     * @throws nSecurityException
     * @throws nRequestTimedOutException
     * @throws nIllegalArgumentException
     * @throws nSessionPausedException
     * @throws nUnexpectedResponseException
     * @throws nRealmUnreachableException
     * @throws nNameSpaceConflictException
     * @throws nRealmNotFoundException
     */
    public static nClusterNode create(String aName, nClusterMemberConfiguration[] aConfigurations, boolean aMigrateFlag, nClusterConversionStatus aClusterConversionStatus) throws nSessionNotConnectedException, nSecurityException, nRequestTimedOutException, nIllegalArgumentException, nSessionPausedException, nUnexpectedResponseException, nRealmUnreachableException, nNameSpaceConflictException, nRealmNotFoundException
    {
        // Only an empty array is rejected here.
        if( aConfigurations.length < 1) throw new nIllegalArgumentException("A cluster can only be formed with more than one realm");
        if( aName == null || aName.length() <= 0) throw new nIllegalArgumentException("A cluster name must be supplied.");

        //first check has any realm already got a zone configured on it
        for (nClusterMemberConfiguration aConfiguration : aConfigurations) {
            nRealmNode rNode = aConfiguration.getNode();
            nZone rZone = rNode.getZoneManager().getZone();
            if (rZone != null)
                throw new nIllegalArgumentException("Can not form cluster as realm " + rNode.getName() + " is part of zone " + rZone.getName() + ". Remove the realm from zone before forming the cluster.");
        }


        // Try and ensure we have an active session, then check for realms being added more than once

        for( int i=0;i<aConfigurations.length;i++)
        {
            int count = 0;
            // Each realm is polled once a second. The 11th failed poll throws, so each unconnected
            // realm can add about 11 seconds. Interrupts are swallowed and polling continues.
            while( aConfigurations[i].getNode().isConnected() == false)
            {
                try { Thread.sleep(1000); } catch (InterruptedException e){}

                if( ++count > 10) throw new nSessionNotConnectedException("Unable to establish a connection to "+aConfigurations[i].getNode().getName());
            }

            // A realm listed twice is rejected by exact name match.
            for( int j=0;j<aConfigurations.length;j++)
            {
                if( i != j)
                {
                    if( aConfigurations[i].getNode().getName().equals( aConfigurations[j].getNode().getName()))
                    {
                        throw new nIllegalArgumentException("Can not add the same realm more than once to a cluster : "+aConfigurations[i].getNode().getName());
                    }
                }
            }
        }



        // This one list collects offenders for several checks. A check throws when it adds
        // anything, so each later check starts from an empty list.
        ArrayList<nClusterMemberConfiguration> aUnhappyConfigs = new ArrayList<nClusterMemberConfiguration>();


        // Validate we're not creating a cluster onto ourselves or an existing cluster

        for( nClusterMemberConfiguration aConfiguration : aConfigurations){
            if( aConfiguration.getNode().getCluster() != null)
            {
                if (!aConfiguration.getNode().getCluster().getName().equalsIgnoreCase(aName))
                    throw new nIllegalArgumentException("Cluster Already defined as " + aConfiguration.getNode().getCluster().getName() + " not " + aName);
                else
                    throw new nIllegalArgumentException("Cluster Already defined as " + aName + ", can not create a cluster on an existing cluster");
            }

            // Unauthorised realms are collected so that all of their names appear in one
            // exception.
            if (! aConfiguration.getNode().isAuthorised())
            {
                aUnhappyConfigs.add(aConfiguration);
            }
        }

        if (aUnhappyConfigs.size() != 0)
        {
            StringBuilder aStr = new StringBuilder("");

            for (nClusterMemberConfiguration aCfg : aUnhappyConfigs)
                aStr.append(aCfg.getNode().getName()).append(" ");

            throw new nSecurityException("unauthorised for admin functions on the following realms : " + aStr.toString());
        }


          // Check we don't accidently form a cluster of cluster nodes

        for( nClusterMemberConfiguration aConfiguration : aConfigurations){
            if( aConfiguration.getNode().getCluster() != null)
            {
                if (aConfiguration.getNode().getCluster().getName().equalsIgnoreCase(aName))
                	aUnhappyConfigs.add(aConfiguration);
            }
        }

        //check if all realms in this cluster already exists in cluster
        if (aUnhappyConfigs.size() == aConfigurations.length)
            throw new nSecurityException("All realms are already part of the cluster");


        // Now check to see whether inter realm security is enabled

        for( nClusterMemberConfiguration aConfiguration : aConfigurations)
        {
            boolean isTrue = false;

            // A realm qualifies if at least one of its interfaces allows inter-realm connections.
            Vector interfaces = aConfiguration.getNode().getInterfaceManager().getInterfaces();

            for( int j=0;j<interfaces.size();j++)
            {
                nInterface inter = ((nInterfaceStatus) interfaces.elementAt(j) ).getInterface();
                if( inter.isInterRealmAllow()) isTrue = true;
            }
            if( isTrue == false)
            {
                aUnhappyConfigs.add(aConfiguration);
            }
        }

        if (aUnhappyConfigs.size() != 0)
        {
            StringBuilder aStr = new StringBuilder();

            for (nClusterMemberConfiguration aCfg : aUnhappyConfigs)
                if (aCfg instanceof nClusterMemberConfiguration)
                    aStr.append(aCfg.getNode().getName());
                else
                    aStr.append(aCfg.getNode().getName()).append(" ");

            throw new nIllegalArgumentException("The following realms have no inter realm enabled interfaces : " + aStr);
        }

        nClusterMemberConfiguration aMigrationNode = null;


         // Check how many realms have stores - if more than one throw an exception as we can't migrate


        if (aMigrateFlag)
        {
            // With migration on, at most one realm may hold channels, and that realm becomes
            // aMigrationNode. If no realm holds channels, no node is moved to the front.
            ArrayList aStoreHoldingConfigurations = new ArrayList();

            for( nClusterMemberConfiguration aConfiguration : aConfigurations)
            {
                nRealmNode aNode = aConfiguration.getNode();
                if( aNode.getSession().getChannels().length > 0)
                {
                    aStoreHoldingConfigurations.add(aConfiguration);
                    aMigrationNode = aConfiguration;
                }
            }
            if( aStoreHoldingConfigurations.size() > 1)
            {
                StringBuilder aStr = new StringBuilder();
                for (Object aStoreHoldingConfiguration : aStoreHoldingConfigurations) {
                    aStr.append("Realm ").append(((nClusterMemberConfiguration) aStoreHoldingConfiguration).getNode().getName()).append(" already has stores configured, can not be used\n");
                }
                throw new nIllegalArgumentException("More than one realm has local stores present, can not migrate into a cluster : " + aStr);
            }

        }


        // Add interRealms

        try
        {
            // Every member binds every other member's realm, so 3 realms make 6 addRealm calls.
            // This must finish before any cluster request is sent.
            for( int i=0;i<aConfigurations.length;i++)
            {
                nRealm aRealm = aConfigurations[i].getNode().getRealm();
                Vector v = aConfigurations[i].getNode().mySession.getRealmStats( aRealm.getName() ).getConnections();

                // The array is sized for all connections and filled in two passes.
                // Inter-realm-capable URLs come first with "?inter=true" appended, then the rest,
                // so count ends at v.size(). For connections A (inter), B, C (inter) the result is
                // [A?inter=true, C?inter=true, B].
                String [] cons = new String[ v.size() ];
                int count = 0;

                for( int j=0;j<v.size();j++)
                {
                    fConnectionDetails cd = (fConnectionDetails) v.elementAt( j );
                    if( cd.getAllowForInterRealm() )
                    {
                        cons[count] = cd.toString() + "?inter=true";
                        count++;
                    }
                }

                for( int j=0;j<v.size();j++)
                {
                    fConnectionDetails cd = (fConnectionDetails) v.elementAt( j );
                    if( cd.getAllowForInterRealm() == false)
                    {
                        cons[count] = cd.toString();
                        count++;
                    }
                }

                nRealm toRealm = new nRealm( aRealm.getName(), cons);

                for( int j=0;j<aConfigurations.length;j++)
                {
                    if( j != i)
                    {
                        try
                        {
                            // A realm that is already bound is ignored, so existing bindings do
                            // not stop the loop.
                            aConfigurations[j].getNode().mySession.addRealm(toRealm,aConfigurations[i].getNode().mySession);
                        }
                        catch( nRealmAlreadyBoundException e)
                        {

                        }
                    }
                }
            }
        }
        catch( nBaseClientException e)
        {
            // Any other client exception is reported as nUnexpectedResponseException, keeping only
            // the message.
            throw new nUnexpectedResponseException( e.getMessage() );
        }


        // Group all nClusterable configurations so we can move any clusterable configurations to the head of the array

        nClusterMemberConfiguration [] tmpNodes = new nClusterMemberConfiguration[ aConfigurations.length ];

        // This is a stable partition: master-capable configurations come first, in their original
        // order. tmpNodes[0] is the realm that creates the cluster and that the others join
        // through.
        int ptr = 0;
        for (nClusterMemberConfiguration aConfiguration : aConfigurations) {
            if (aConfiguration.canBeMaster()) {
                tmpNodes[ptr] = aConfiguration;
                ptr++;
            }
        }

        for (nClusterMemberConfiguration aConfiguration : aConfigurations) {
            if (!aConfiguration.canBeMaster()) {
                tmpNodes[ptr] = aConfiguration;
                ptr++;
            }
        }

        // If there is a migration node, we must ensure that it is the FIRST member of the cluster

        if (aMigrationNode != null && tmpNodes[0] != aMigrationNode)
        {
            //swap node from list
            nClusterMemberConfiguration aTmp = tmpNodes[0];
            tmpNodes[0] = aMigrationNode;
            for (int aCtr = 1; aCtr < tmpNodes.length; aCtr++)
            {
                if (tmpNodes[aCtr] == aMigrationNode)
                {
                    tmpNodes[aCtr] = aTmp;
                    break;
                }
            }
        }

        // Now we can create the cluster!
        synchronized( myClusters)
        {
        	nClusterNode aNode = new nClusterNode();
        	
            aNode.myName = aName;
            Exception aException = null;
            boolean aCreated = false;
          
            try
            {
                // The index entry is added before any server call, so find(aName) at the end can
                // return this node. It is removed again on rollback.
                try {myClusters.add( new nPkgClusterIndex(aNode));} catch (Exception ignore) {}
             
                if( tmpNodes[0].getNode().getCluster() == null)
                {
                	
                    ((nAdminSession) tmpNodes[0].getNode().getSession()).createCluster( aName, aMigrateFlag, aClusterConversionStatus );
                    aCreated = true;

                    try {
                    	
                        // Local bookkeeping failures are ignored once the server has created the
                        // cluster.
                        tmpNodes[0].getNode().setCluster( aNode );
                        aNode.addNode( tmpNodes[0].getNode() );
                        tmpNodes[0].getNode().myClusterCfg = tmpNodes[0];
                    } catch (nBaseAdminException ignore) {}
                }

                // For each further member, the first member's session adds it, and only then does
                // the member join naming the first realm. Local membership is recorded after both
                // calls succeed.
                for( int j=1;j<tmpNodes.length;j++)
                {
                    ((nAdminSession) tmpNodes[0].getNode().getSession()).addToCluster(tmpNodes[j].getNode().getRealm(), tmpNodes[j].canBeMaster());
                    ((nAdminSession) tmpNodes[j].getNode().getSession()).joinCluster(aName, tmpNodes[0].getNode().getRealm(), tmpNodes[j].canBeMaster());
                    tmpNodes[j].getNode().setCluster( aNode );
                    aNode.addNode( tmpNodes[j].getNode() );
                    tmpNodes[j].getNode().myClusterCfg = tmpNodes[j];
                }
            }
            catch( Exception e)
            {
            	// Rollback force-deletes the cluster on every member, the first only if this call
            	// created it there, passing a null name. The others drop their cluster stores; the
            	// first turns them back into local ones, as a migration moved its own stores there.
            	// A failure during rollback is ignored, and the original exception is still reported.
            	aException = e;
                myClusters.remove( aNode.getName());
                // Attempt to reset the configuration
                try
                {

                    for( int j=aCreated?0:1;j<tmpNodes.length;j++)
                    {
                        ((nAdminSession) tmpNodes[j].getNode().getSession()).deleteCluster( null, j != 0 );

                        tmpNodes[j].getNode().setCluster( null);
                    }
                }
                catch( nBaseClientException ec)
                {

                }

                // The declared checked types are rethrown unchanged. Any other exception becomes a
                // generic nIllegalArgumentException without its cause.
                if( aException instanceof nSessionNotConnectedException) throw (nSessionNotConnectedException) aException;
                if( aException instanceof nSecurityException) throw (nSecurityException) aException;
                if( aException instanceof nRequestTimedOutException) throw (nRequestTimedOutException) aException;
                if( aException instanceof nIllegalArgumentException) throw (nIllegalArgumentException) aException;
                if( aException instanceof nSessionPausedException) throw (nSessionPausedException) aException;
                if( aException instanceof nUnexpectedResponseException) throw (nUnexpectedResponseException) aException;
                if( aException instanceof nRealmUnreachableException) throw (nRealmUnreachableException) aException;
                if( aException instanceof nNameSpaceConflictException) throw (nNameSpaceConflictException) aException;
                if( aException instanceof nRealmNotFoundException) throw (nRealmNotFoundException) aException;
                throw new nIllegalArgumentException("Unable to construct session");

            }
        }
        return nClusterNode.find( aName);
    }


    /**
     * Get the cluster of the realm reached through the supplied connection string.
     * @param aAttributes
     * @return
     * @throws nBaseAdminException
     * @throws nIllegalArgumentException
     */
    public static nClusterNode getInstance(String aAttributes) throws nBaseAdminException, nIllegalArgumentException
    {
        return getInstance( new nSessionAttributes(aAttributes));
    }


    /**
     * Get an instance of an existing cluster based on a supplied cluster name
     * @param aAttributes
     * @param aClusterName
     * @return
     * @throws nBaseAdminException
     */
    public static nClusterNode getInstance(nSessionAttributes aAttributes,String aClusterName) throws nBaseAdminException
    {
        return new nRealmNode( aAttributes, aClusterName ).getCluster();
    }


    /**
     * Get an instance for an existing cluster based on the supplied session attributes.
     * @param aAttributes
     * @return
     * @throws nBaseAdminException
     */
    public static nClusterNode getInstance(nSessionAttributes aAttributes) throws nBaseAdminException
    {
        return new nRealmNode( aAttributes ).getCluster();
    }


    public void close()
    {
        // Every member session is closed, including nested containers. Then membership and status
        // are cleared and the registry entry is removed.
        closeRemoteSessions( getNodes() );
        myNodes.removeAllElements();
        myStatus.removeAllElements();
        myClusters.remove( getName() );

        // Null out all of our references

        myMaster=null;
        // From here myStatus is null. Only findStatus and delNode check for that.
        myStatus=null;
        // These are static lists, so every realm node in the process is affected, not just this
        // cluster's members.
        nRealmNode.myRealmLists.removeAllElements();
        nRealmNode.myRealmString.removeAllElements();
        synchronized( this)
        {
            // This wakes getMaster(timeOut) waiters. They now see a null master and throw.
            notifyAll();
        }
    }


    /**
     * Adds a new cluster member configuration to this cluster.
     * @param aRealm
     * @throws nSessionNotConnectedException
     * @throws nRequestTimedOutException
     * @throws nSecurityException
     * @throws nBaseClientException
     * @throws nDuplicateChannelNameException
     */
    public void addMember( nClusterMemberConfiguration aRealm) throws nSessionNotConnectedException, nRequestTimedOutException, nSecurityException, nBaseClientException, nDuplicateChannelNameException
    {
        //the target realm must be connected and authorised
        if( !aRealm.getNode().isConnected() || !aRealm.getNode().isAuthorised())
        {
            throw new nSecurityException("Unable to connect to remote realm to add to existing cluster");
        }


        // We're okay to go, just need to add interRealm connectivity at this point
        nRealmNode aFromNode = myMaster;

        //only use myMaster if there are multiple realms in this cluster
        if(myMaster != null  && getSize() == 1){
            aFromNode =(nRealmNode)myNodes.elementAt(0);
        }

        // With no connected source realm this throws and nothing has been changed.
        if(aFromNode == null || !aFromNode.isConnected()) throw new nSessionNotConnectedException("Unable to find a connected realm in cluster "+getName());


        //check that the realms are part of the same zone
        nZone aRealmZone = aRealm.getNode().getZoneManager().getZone();
        nZone aClusterZone = aFromNode.getZoneManager().getZone();

        //allow to add realm only if both cluster and added realm belongs to the same zone
        if(aRealmZone != null && !aRealmZone.equals(aClusterZone)){
            throw new nIllegalArgumentException("Can not add realm "+aRealm.getNode().getName()+" to cluster as they are not in the same zone.");
        }

        //check if local store names match with store names in cluster
        for(nChannelAttributes attr : aRealm.getNode().mySession.getChannels()){
            // Stores are compared by the last path segment, ignoring case. "/a/orders" and
            // "/b/Orders" clash.
            String name = attr.getName().substring(attr.getName().lastIndexOf("/") + 1);
            for(nChannelAttributes clusterAttr : aFromNode.mySession.getChannels()){
               String clusterStoreName = clusterAttr.getName().substring(clusterAttr.getName().lastIndexOf("/") + 1);
               if(name.equalsIgnoreCase(clusterStoreName)){
                   throw new nDuplicateChannelNameException("Cannot add realm " + aRealm.getNode().getName() + " to cluster as local store names match cluster store names");
               }
            }
        }


        // Add inter-realm connectivity between the new realm and every other member of the cluster

        nRealm realm = aRealm.getNode().getRealm();
        // The new realm is bound in both directions with each existing member except one of the
        // same name.
        for( int i=0;i<myNodes.size();i++)
        {
            nRealm toRealm = new nRealm( realm.getName(), realm.getProtocols());
            nRealmNode aToNode = (nRealmNode) myNodes.elementAt(i);
            if( aToNode.getName().equalsIgnoreCase( toRealm.getName() ) == false)
            {
                try
                {
                    aToNode.mySession.addRealm( toRealm, aRealm.getNode().mySession );
                }
                catch( nRealmAlreadyBoundException e){}

                try
                {
                    aRealm.getNode().mySession.addRealm( aToNode.getRealm(), aToNode.mySession );
                }
                catch( nRealmAlreadyBoundException e){}
            }
        }

        ((nAdminSession)aFromNode.getSession()).addToCluster( aRealm.getNode().getRealm(), aRealm.canBeMaster());
        ((nAdminSession)aRealm.getNode().getSession()).joinCluster(getName(), aFromNode.getRealm(), aRealm.canBeMaster());
    }


    /**
     * Returns true if a given realm is part of the cluster
     * @param aRealmNode
     * @return
     * @throws nSecurityException
     * @throws nBaseClientException
     */
    public boolean hasMember(nRealmNode aRealmNode) throws nSecurityException, nBaseClientException
    {
        //the target realm must be connected and authorised
        if( !aRealmNode.isConnected() || !aRealmNode.isAuthorised())
        {
            throw new nSecurityException("Unable to connect to remote realm to add to existing cluster");
        }

        // Membership is tested by element match, while the String overload looks members up by
        // name.
        return (myNodes.indexOf(aRealmNode)!= -1);
    }


    /**
     * Returns true if a given realm is part of the cluster
     * @param name of Realm
     * @return true or false
     */
    public boolean hasMember(String name) throws nBaseClientException
    {
        return myNodes.find(name) != null;
    }

    /**
     * Returns true if a given realm can be master
     * @param aRealmNode
     * @return
     * @throws nSecurityException
     * @throws nBaseClientException
     */
    public boolean canBeMaster(nRealmNode aRealmNode) throws nSecurityException, nBaseClientException
    {
        //the target realm must be connected and authorised
        if( !aRealmNode.isConnected() || !aRealmNode.isAuthorised())
        {
            throw new nSecurityException("Unable to connect to remote realm to add to existing cluster");
        }

        // myClusterCfg is set in create, and a member without it reports false here.
        return (myNodes.indexOf(aRealmNode)!= -1) && aRealmNode.myClusterCfg != null && aRealmNode.myClusterCfg.canBeMaster();
    }

    
    /**
     * Deletes the given realm from the cluster. All realms should be reachable when this method is
     * called. If not, a BaseClientException is thrown and the member is not removed.
     * @param aRealm
     * @throws nBaseClientException
     * @throws nSessionNotConnectedException
     * @throws nSecurityException
     */
    public void deleteMember(nRealmNode aRealm) throws nBaseClientException, nSessionNotConnectedException, nSecurityException
    {
    	deleteMember(aRealm, false);
    }
    
    
    /**
     * Updates the given (already existing in cluster) realm configuration with cluster.
     * All realms should be reachable when this method is
     * called. If not, a BaseClientException is thrown and the member is not modified.
     * @param aMemberCfg
     * @throws nBaseClientException
     * @throws nSessionNotConnectedException
     * @throws nSecurityException
     * @throws nDuplicateChannelNameException 
     */
    public void modifyMember(nClusterMemberConfiguration aMemberCfg) throws nBaseClientException, nDuplicateChannelNameException
    {
    	nRealmNode aRealm = aMemberCfg.getNode();
    	// With no stored configuration this is treated as a plain add. A change in master
    	// capability forces a delete and then a re-add. Otherwise nothing is sent.
    	if (aRealm.myClusterCfg == null) {
    		addMember(aMemberCfg);
    	} else if (aRealm.myClusterCfg.canBeMaster() != aMemberCfg.canBeMaster()) {
    		deleteMember(aRealm, true);
    		addMember(aMemberCfg);
    	}
    }
    
    
    /**
     * Deletes the given realm from the cluster. All realms should be reachable when this method is
     * called. The force flag is passed on with each delete request sent to the realms.
     * @param aRealm
     * @param aForceFlag
     * @throws nBaseClientException
     * @throws nSessionNotConnectedException
     * @throws nSecurityException
     */
    public void deleteMember(nRealmNode aRealm, boolean aForceFlag) throws nBaseClientException, nSessionNotConnectedException, nSecurityException
    {
        Enumeration aRealms = getNodes();


         // Check each realm is reachable so we can remove the cluster

        boolean isValidMember = false;
        // Every member must be connected and authorised before anything is changed. Otherwise this
        // throws with the cluster untouched.
        while( aRealms.hasMoreElements())
        {
            nRealmNode n = (nRealmNode)aRealms.nextElement();

            if( !n.isConnected() || !n.isAuthorised())
            {
                throw new nBaseClientException("Not all realms are reachable. Unable to remove realm from cluster");
            }

            if( aRealm.getName().equalsIgnoreCase(n.getName()))
            {
                isValidMember = true;
                nRealmNode master = n.getCluster().getMaster();
                // The current master cannot be removed.
                if(master != null && master.getName().equalsIgnoreCase(aRealm.getName()))
                    throw new nBaseClientException("Removing the master node from the cluster is not possible. To delete the node change its state to 'Slave' by restarting the node. Slave nodes can be removed from the cluster.");
                
            }
        }

        if (!isValidMember)
        {
            throw new nBaseClientException("Realm is not part of the cluster");
        }


        // First remove the cluster from the realm being deleted

        aRealms = getNodes();

        // The departing realm drops the cluster first. Then every other connected, authorised
        // member drops that realm. Names are compared ignoring case.
        while( aRealms.hasMoreElements())
        {
            nRealmNode n = (nRealmNode)aRealms.nextElement();

            if( aRealm.getName().equalsIgnoreCase(n.getName())) n.mySession.deleteCluster( getName(), aForceFlag );
        }

        // Then remove the other realms

        aRealms = getNodes();

        while( aRealms.hasMoreElements())
        {
            nRealmNode n = (nRealmNode)aRealms.nextElement();

            if( (!aRealm.getName().equalsIgnoreCase(n.getName())) && ( n.isConnected() && n.isAuthorised() ))  n.mySession.deleteCluster(aRealm.getName(), getName(), aForceFlag);
        }
        
        //If the realm is part of any zone, then irrespective of zone delete, remove the realm from zone
        nZone aRealmZone = aRealm.getZoneManager().getZone();
		// The realm also leaves its zone; a failure to leave is only logged.
		if(aRealmZone != null){
			try {
				aRealm.getZoneManager().leaveZone(aRealmZone);
			} catch (nAdminIllegalArgumentException e) {
				fLogger.log.report(fLogger.sWarning, e);
			}
		}
    }

    /**
     * Destroy this cluster - if the cluster is part of a zone this attempt will fail with an exception
     * @throws nBaseClientException
     * @throws nSessionNotConnectedException
     * @throws nSecurityException
     */
    public void destroy() throws nBaseClientException, nSessionNotConnectedException, nSecurityException
    {
        destroy(false);
    }
    

    /**
     * Destroy this cluster, passing the force flag on with each delete request sent to the realms
     * @param forceFlag
     * @throws nBaseClientException
     * @throws nSessionNotConnectedException
     * @throws nSecurityException
     */
    public void destroy(boolean forceFlag) throws nBaseClientException, nSessionNotConnectedException, nSecurityException
    {
    	//First deregister all remote clusters from this cluster
    	if(myRemoteClusters != null){
    		try{
	            for(int i=myRemoteClusters.size()-1; i>=0; i--){
	                nClusterNode remoteCluster = myRemoteClusters.elementAt(i);
	                if(!remoteCluster.isDestroyed)
	                	deregisterRemoteCluster(remoteCluster);
	    		}
    		}catch(Exception ignore){}
    	}
		
    	//If the cluster is part of zone, then destroying the cluster should fail with info - should be removed from zone first
        nRealmNode rn = getMaster();
        nZone cZone;

        Enumeration aItr = getNodes();

        StringBuilder sb = new StringBuilder();

        // Destruction requires a known master and every member connected and authorised. Otherwise
        // all reasons are gathered and thrown together, before any delete is sent. A zone
        // membership throws first.
        boolean isHappy = rn != null;
        if (isHappy  )
        {
            cZone = rn.getZoneManager().getZone();
            if (cZone != null)
                throw new nBaseClientException("Cluster is part of zone " + cZone.getName() + ". Remove the cluster form zone before deleting.");

            while( aItr.hasMoreElements())
            {
                nRealmNode n = (nRealmNode)aItr.nextElement();

                if( !n.isConnected())
                {
                    isHappy = false;
                    sb.append("Not connected to ").append(n.getName()).append("\n");
                }

                if( !n.isAuthorised() )
                {
                    isHappy = false;
                    sb.append("Not authorised on node ").append(n.getName()).append("\n");
                }
            }
        }
        else
        {
            isHappy = false;
            sb.append("Cannot find master node");
        }

        if( isHappy )
        {
            aItr = getNodes();

            while( aItr.hasMoreElements())
            {
                nRealmNode n = (nRealmNode)aItr.nextElement();

                if( n.isConnected() && n.isAuthorised())
                {
                    try{
                        n.mySession.deleteCluster( getName(),forceFlag);
                    }
                    catch(nBaseClientException e)
                    {
                    	// If the cluster is no longer active on the realm we just need to do a client tidy up
                    	if (!(e instanceof nSecurityException) || e.getMessage().contains("Is not active on this realm") == false) throw e;
                    }
                }
            }

            // Local teardown runs only after the deletes were sent: the registry entry goes, then
            // observers and waiters are notified.
            myClusters.remove(getName());
            try
            {
                setChanged();
                notifyObservers();
            }
            catch(Throwable t){t.printStackTrace();}
            myListeners.clear();
            myLogListener = null;
            myMaster = null;
            myNodes.removeAllElements();

            synchronized (this)
            {
                notifyAll();
            }
            
            // Set last. Other clusters' destroy and deregister skip link cleanup for a destroyed
            // cluster.
            isDestroyed = true;
            return;
        }
        throw new nSecurityException(sb.toString());
    }
    
    
    /**
     * Registers a new remote cluster
     * @param remoteCluster
     * @throws Exception
     */
    public void registerRemoteCluster(nClusterNode remoteCluster) throws Exception
    {
        if (remoteCluster == null)
            throw new Exception("Remote Cluster can not be null");
        if( getName().equals(remoteCluster.getName()) ) throw new Exception("Can not join cluster to itself");
        
        // Tracked so that destroy can deregister it later.
        if(myRemoteClusters != null)
        	myRemoteClusters.add(remoteCluster);
        
        Enumeration aItr = getNodes();
        while( aItr.hasMoreElements())
        {
            nRealmNode rn = (nRealmNode)aItr.nextElement();
            nRealm rRealm = rn.getRealm();
            nRealm aRealm = new nRealm(rn.getName(), rRealm.getProtocols());

            Enumeration bItr = remoteCluster.getNodes();
            while( bItr.hasMoreElements())
            {
                nRealmNode cd = (nRealmNode)bItr.nextElement();
                rRealm = cd.getRealm();
                nRealm cRealm = new nRealm(cd.getName(), rRealm.getProtocols());

                // Each pair of realms across the two clusters is bound both ways, skipping realms
                // with the same name. 2 and 3 members make up to 12 calls. Already-bound realms
                // are ignored.
                if( !cd.getName().equalsIgnoreCase(aRealm.getName()) )
                {
                    try
                    {
                        rn.addClusterRealm(cRealm, cd.mySession, remoteCluster.getName(), getName());
                    }
                    catch( nRealmAlreadyBoundException e){}

                    try
                    {
                        cd.addClusterRealm(aRealm, rn.mySession, getName(), remoteCluster.getName());
                    }
                    catch( nRealmAlreadyBoundException e){}
                }
            }
        }
    }
    
    /**
     * Deregisters a remote cluster, deleting store joins to it and the inter-realm links between both clusters
     * @param remoteCluster
     * @throws Exception
     */
    public void deregisterRemoteCluster(nClusterNode remoteCluster) throws Exception
    {
        if (remoteCluster == null)
            throw new Exception("Remote Cluster can not be null");
        if( getName().equals(remoteCluster.getName()) ) throw new Exception("Can not join cluster to itself");

        if(myRemoteClusters != null)
        	myRemoteClusters.remove(remoteCluster);
        
        Enumeration aItr = getNodes();
        // Join cleanup only runs while the remote cluster is not destroyed. The inter-realm
        // unbinding below always runs.
        if (remoteCluster != null && !remoteCluster.isDestroyed)
        {
        while( aItr.hasMoreElements())
        {
            nRealmNode rn = (nRealmNode)aItr.nextElement();

            Vector channels = rn.mySession.getChannelStats(); 
            if(channels != null){
	            for(int i=0; i<channels.size(); i++){
	            	nSecureChannel sChannel = (nSecureChannel)channels.elementAt(i);
	            	
	            	nChannelAttributes cAttrs = new nChannelAttributes(sChannel.getName());
	            	try{
		            	nChannel channel = rn.mySession.findChannel(cAttrs);
		            	nJoinInformation [] ci = channel.getJoinInformation();
		            	// Delete joins whose destination realm is part of the remote cluster
		                for( int c=0;c<ci.length;c++)
		                {
		                	// A destination is read as "channel@realm". One with fewer than two
		                	// tokens throws NoSuchElementException and is skipped.
		                	String dest = ci[c].getDestination();
		                	StringTokenizer tk = new StringTokenizer(dest, "@");
		                	nRealmNode fnd = null;
		                	try{
		                		String chName = tk.nextToken(); 
		                		String rlmName = tk.nextToken();
		                		
		                		//check if the realm is part of this cluster
		                		Enumeration eNum = getNodes();
		                		while(eNum.hasMoreElements()){
		                			fnd = (nRealmNode)eNum.nextElement();
		                			if(fnd.getName().equals(rlmName))
		                				break;
		                			fnd = null;
		                		}
		                		
		                		// Joins to realms of this cluster are kept. Only joins whose realm
		                		// lies in the remote cluster are deleted.
		                		if(fnd == null){
		                			//check if in remote cluster
		                			eNum = remoteCluster.getNodes();
			                		while(eNum.hasMoreElements()){
			                			fnd = (nRealmNode)eNum.nextElement();
			                			if(fnd.getName().equals(rlmName))
			                				break;
			                			fnd = null;
			                		}
			                		if(fnd != null){
			                		cAttrs.setName(chName);
			                		channel.deleteJoin(fnd.mySession.findChannel(cAttrs));
			                		}
		                		}
		                	}catch(NoSuchElementException ignore){}
		                	catch(nIllegalChannelMode e)
		                	{
		                		// nIllegalChannelMode means the destination is a queue, so it is
		                		// looked up as a queue instead.
		                		channel.deleteJoin(fnd.mySession.findQueue(cAttrs));
		                	}
		                }
	            	}catch(Exception ignore){}
            	}
            }
        }
        }

        aItr = getNodes();

        while( aItr.hasMoreElements())
        {
            nRealmNode rn = (nRealmNode)aItr.nextElement();
            nRealm rRealm = rn.getRealm();
            nRealm aRealm = new nRealm(rn.getName(), rRealm.getProtocols());

            Enumeration bItr = remoteCluster.getNodes();
            while( bItr.hasMoreElements())
            {
                nRealmNode cd = (nRealmNode)bItr.nextElement();
                if( !cd.getName().equalsIgnoreCase( rn.getName() ) )
                {
                    // An in-use realm is logged, and every other failure is ignored, so one
                    // binding cannot stop the rest.
                    try { cd.mySession.deleteRealm(aRealm); } catch (nRealmInUseException e){fLogger.println(e);} catch (Throwable ignored){}

                    rRealm = cd.getRealm();

                    nRealm cRealm = new nRealm(cd.getName(), rRealm.getProtocols());
                    try { rn.mySession.deleteRealm(cRealm); } catch (nRealmInUseException e){fLogger.println(e);} catch (Throwable ignored){}

                }
            }
        }
    }
    
    /**
     * Joins two remote clustered stores together with the configuration specified
     * @param sourceStore
     * @param destinationStore
     * @param enableLoopDetection
     * @param socketGroupSize
     * @param filter
     * @param keepMapping
     * @throws Exception
     */
    public void joinRemoteClusterStore(nLeafNode sourceStore, nLeafNode destinationStore, boolean enableLoopDetection, int socketGroupSize, String filter, boolean keepMapping) throws Exception
    {
        if (sourceStore == null) throw new Exception("Source store can not be null");
        if (destinationStore == null) throw new Exception("Destination can not be null");

        if (!sourceStore.isClusterWide()) throw new Exception("Source store is not cluster wide");
        if (!destinationStore.isClusterWide()) throw new Exception("Destination is not cluster wide");

        nClusterNode rCluster = sourceStore.getRealm().getCluster();
        nClusterNode cCluster = destinationStore.getRealm().getCluster();
        
        if (rCluster == null) throw new Exception("Source is not part of a cluster");
        if (cCluster == null) throw new Exception("Destination is not part of a cluster");
        // Both stores must be cluster-wide and in clusters with different names.
        if( cCluster.getName().equals(rCluster.getName()) ) throw new Exception("Can not join stores within the same cluster");

        ((nChannel) sourceStore.getBase()).joinChannel( ((nChannel) destinationStore.getBase()), enableLoopDetection, socketGroupSize, filter, keepMapping);
    }

    /**
     * This method returns the cluster master. It implements a heuristic to return the master when no-one else appears to know
     * @return
     */
    public nRealmNode getMaster()
    {
        // The vote heuristic runs only while a master is known but disconnected. When myMaster is
        // null nothing is recomputed and null is returned.
        if( myMaster != null)
        {
            if( myMaster.isConnected() == false)
            {
                String key = null;
                int max = 0;
                int size = myNodes.size();
                Hashtable reps = new Hashtable();
                for( int i=0;i<myStatus.size();i++)
                {
                    nClusterStatus status = myStatus.elementAt(i);
                    if( status.getElectedMaster() != null)
                    {
                        if( reps.containsKey(status.getElectedMaster()))
                        {
                            Integer cnt = (Integer) reps.remove(status.getElectedMaster());
                            cnt = Integer.valueOf(cnt.intValue()+1);
                            reps.put( status.getElectedMaster(), cnt );
                        }
                        else
                        {
                            reps.put( status.getElectedMaster(), 1 );
                        }
                    }
                }
                for (Object o : reps.entrySet()) {
                    Map.Entry element = (Map.Entry) o;
                    int i = (Integer) element.getValue();

                    if( i > max) {
                        max = i;
                        key = (String) element.getKey();
                    }
                }

                // A disconnected master is replaced only by a strict majority of the member count,
                // using integer division. With 5 members size/2 is 2, so 3 votes are needed; with
                // 4 members 3 are also needed. Among equal counts, whichever entry the Hashtable
                // yields first wins, because the comparison is strictly greater.
                if( max > (size/2))
                {
                    // The winner must be a realm known to this process through the static realm
                    // list. Otherwise myMaster stays on the disconnected node.
                    nRealmNode mst = (nRealmNode) nRealmNode.myRealmLists.find( key );
                    if( mst != null)
                    {
                        myMaster = mst;

                        synchronized( this)
                        {
                            notifyAll();
                        }
                    }
                }
            }
        }
        return myMaster;
    }
    
    
    /**
     * Blocks and waits for a cluster to elect a master. If nothing is found then an exception is thrown
     * @param timeOut
     * @return
     * @throws Exception
     */
    public nRealmNode getMaster(long timeOut) throws Exception
    {
        synchronized (this)
        {
            if (myMaster == null)
            {
                try
                {
                    // This waits once. A timeout of 0 waits until notified, as Object.wait does. A
                    // wake-up with no master, or an interrupt, ends in the exception below.
                    wait(timeOut);
                } catch (InterruptedException ignored)
                {
                }
            }
        }
        if (myMaster == null)
        {
            throw new Exception("Unable to connect to master node");
        }
        return myMaster;
    }

    /**
     * Returns a list of cluster sites
     * @return
     */
    public Iterator getSites()
    {
        // null when sites are disabled, and callers must check for it.
        if (!nRuntime.sEnableClusterSites) return null;
        return new nSiteIterator();
    }


    /**
     * Creates a cluster site - requires a list of members. Listeners will be triggered after this call has succeeded
     * @param siteName
     * @param members
     * @return
     * @throws Exception
     */
    public nClusterSite createSite(String siteName,String members) throws Exception
    {
        if (!nRuntime.sEnableClusterSites) throw new Exception("Cluster Sites are not enabled with this version");
        if( mySites.find(siteName) != null) throw new Exception("Site already known");

        // The site isn't put into mySites here. It appears once updateSite or the request
        // constructor registers it, which the waiting variant polls for.
        nClusterSite site = new nClusterSite(siteName,this);

        site.addMember(members);

        return site;
    }

    public nClusterSite createSite(String siteName, String members, boolean waitFor) throws nRequestTimedOutException, Exception
    {
        nClusterSite s = createSite(siteName, members);
        if(waitFor)
        {
            long startTime = System.currentTimeMillis();
            // Polls every getSLEEP() ms for up to getEVENTWAIT() ms. It checks once more
            // afterwards, so a late arrival still succeeds.
            while ((System.currentTimeMillis() - startTime) < nConstants.getEVENTWAIT())
            {
                if ((getSites() != null) && (getSite(siteName) != null))
                {
                    break;
                }
                Thread.sleep(nConstants.getSLEEP());
            }

            if ((getSites() == null) || (getSite(siteName) == null))
            {
                throw new nRequestTimedOutException();
            }
        }
        return s;
    }


    /**
     * Delete cluster site
     * @param site
     * @throws Exception
     */
    public void deleteSite( nClusterSite site) throws Exception
    {
        if (!nRuntime.sEnableClusterSites) throw new Exception("Cluster Sites are not enabled with this version");
        if( mySites.find(site) == null) throw new Exception("Site already known");

        // Emptying the member list is all this does. The mySites entry itself is not removed here.
        Iterator itr = site.getIterator();

        while( itr.hasNext() )
        {
            itr.next();
            itr.remove();
        }
    }


    /**
     * Sends a cluster request to all connected sessions in the cluster
     * @param r
     * @throws Exception
     */
    protected void sendSiteUpdates(nClusterRequest r) throws Exception
    {
        if (!nRuntime.sEnableClusterSites) throw new Exception("Cluster Sites are not enabled with this version");

        // Sent asynchronously, and only to connected members. Disconnected ones are skipped
        // without error.
        r.setSynchronous(false);

        for( int i=0;i<myNodes.size();i++)
        {
            nRealmNode n = (nRealmNode) myNodes.elementAt(i);

            if( n.isConnected()) n.mySession.sendClusterRequest(r);
        }
    }


    /**
     * This method returns true if the cluster currently has a master
     * @return
     */
    public boolean hasquorum()
    {
        return getMaster() != null;
    }

    /**
     * nCluster constructor
     */
    protected nClusterNode()
    {
    	// Does nothing - here for package visibility
    }


    /**
     * Used to inform all connected nodes that the master is changing. Notifies observers that master election has taken place
     * @param mName
     */
    protected void setMaster(String mName)
    {
        try
        {
            if( mName != null)
            {
                // An unknown name throws nAdminIllegalArgumentException. That is caught below, and
                // the master is left unchanged.
                myMaster = (nRealmNode) findNode( mName );

                if( myMaster != null )
                {
                    // The close listener lets closed() clear the master when its session closes.
                    myMaster.addCloseListener(this);

                    // Waiters are woken before observers and listeners run.
                    synchronized( this)
                    {
                        notifyAll();
                    }

                    setChanged();
                    try { notifyObservers(myMaster); } catch (Throwable t){fLogger.log.report( fLogger.sFailure, t);}

                    for (Object myListener1 : myListeners) {
                        nClusterEventListener l = (nClusterEventListener) myListener1;
                        l.quorumReached(myMaster);
                    }
                }
            }
            else
            {
                // A null name means quorum was lost.
                myMaster = null;
                synchronized( this)
                {
                    notifyAll();
                }

                setChanged();
                try { notifyObservers(); } catch (Throwable t){t.printStackTrace();}

                for (Object myListener : myListeners) {
                    nClusterEventListener l = (nClusterEventListener) myListener;
                    l.quorumLost();
                }
            }
        }
        catch( nAdminIllegalArgumentException e)
        {
            //Master not findable within the cluster
        }
    }

    
    /**
     * Receives and updates the observers when a state change notification is sent from the realm
     * @param rlmName
     * @param state
     */
    protected void setState(String rlmName, String state)
    {
        nRealmNode n = null;
        try
        {
            // Updates for realms that are not members are dropped.
            n = (nRealmNode) findNode( rlmName );
        }
        catch( nAdminIllegalArgumentException e)
        {
            return;
        }

        for (Object myListener2 : myListeners) {
            nClusterEventListener l = (nClusterEventListener) myListener2;
            l.stateChange(n, state);
        }
    }

    /**
     * Processes received configuration updates while the cluster is stable
     * @param rq
     */
    protected synchronized void configUpdate(nClusterRequest rq )
    {
        // A "*" realm with a site name is a site-wide update. It is applied only when the site's
        // prime flag changes, and then every member's status gets the new site and every listener
        // is told.
        if( rq.getRemoteRealmName().equals("*") && rq.getSiteName() != null )
        {
            for( int i=0;i<mySites.size();i++)
            {
                nClusterSite cs = (nClusterSite) mySites.elementAt(i);
                if( cs.getName().equals( rq.getSiteName()) )
                {
                	if( cs.isPrime != rq.isPrimeSite() ) //only trigger updates if site begins/ceases to be PRIME
                	{
                		Iterator aItr = cs.getIterator();
                		while( aItr.hasNext())
                		{
                			String fnd = (String)aItr.next();
                			nClusterStatus s = findStatus(fnd);

                			if( s != null)
                			{
                				s.setSite( updateSite(rq.getSiteName(), fnd, rq.isPrimeSite()) );

                				for (Object myListener : myListeners) {
                					nClusterEventListener l = (nClusterEventListener) myListener;
                					l.statusUpdate(s);
                				}
                			}
                		}
                	}
                }
            }
        }
        else
        {
            nClusterStatus s = findStatus(rq.getRemoteRealmName());
            if( s != null)
            {
                s.setSite( updateSite(rq.getSiteName(), rq.getRemoteRealmName(), rq.isPrimeSite()) );
                for (Object myListener : myListeners) {
                    nClusterEventListener l = (nClusterEventListener) myListener;
                    l.statusUpdate(s);
                }
            }
        }
    }


    /**
     * Register any new site information with the cluster node
     * @param siteName
     * @param realmName
     * @param isPrime
     * @return
     */
    private synchronized nClusterSite updateSite( String siteName, String realmName, boolean isPrime)
    {
        nClusterSite site = null;

        // A null siteName means the realm belongs to no site. It is removed from every site,
        // emptied sites are dropped, and null is returned.
        if( siteName != null)
        {
            site = (nClusterSite) mySites.find(siteName);

            if( site == null)
            {
                site = new nClusterSite(siteName,this);
                site.updateMembers(realmName);
                site.isPrime = isPrime;
                try {mySites.add(site);}catch (Exception ignore){}
            }
            else
            {
                // Repeated updates don't add a realm twice.
                if( site.isMember(realmName) == false) site.updateMembers(realmName);

                if( site.isPrime != isPrime)
                {
                    site.isPrime = isPrime;
                }
            }
        }
        else
        {
        	//Check and remove realm from 'site' configuration
            for( int j=0; j<mySites.size(); j++)
            {
                nClusterSite s = (nClusterSite) mySites.elementAt(j);
                if( s.isMember(realmName) )
                {
                    try {s.delMember(realmName);}catch (Exception ignore){}

                    if(s.myNodes.size() == 0)
                    {
                    	mySites.remove(s);
                    }
                }
            }
        }
        return site;
    }



    /**
     * Receives cluster status updates while the cluster is stable
     * @param status
     */
    protected void statusUpdate(nLatticeMember status)
    {
        nClusterStatus s = findStatus(status.getName());
        if( s != null)
        {
            // The site update, offline marking and master recomputation finish before listeners
            // and observers are told.
            s.statusUpdate(status, updateSite(status.getSiteName(), status.getName(), status.isPrimeSite()));
            handleDisconnectedRealms();
            updateClusterState();
            for (nClusterEventListener aListener : myListeners) {
                aListener.statusUpdate(s);
            }

            synchronized (this) {
                setChanged();
                notifyObservers(s);
            }
        }
    }

    /**
     * Passes the cluster figures a member reported to that member's status.
     */
    void updateStatus(String aName, int aQueueSize, int aClientRequestSize, int aCommsQueueSize, long aBroadcastTime, long aResponseTime)
    {
        for (int i = 0; i < myStatus.size(); i++)
        {
            nClusterStatus status = myStatus.elementAt(i);
            if (status.getName().equals(aName))
            {
                status.updateStatus(aName, aQueueSize, aClientRequestSize, aCommsQueueSize, aBroadcastTime, aResponseTime);
                break;
            }
        }
    }

    /**
     * Goes through the members of the cluster and sets the state of those
     * that are known but not connected to offline
     */
    private void handleDisconnectedRealms() {
        for (int i = 0; i < myStatus.size(); i++)
        {
            nClusterStatus lStatus = myStatus.elementAt(i);
            nRealmNode node = (nRealmNode) myNodes.find(lStatus.getName());
            // Only statuses whose realm node exists and is disconnected are marked OFFLINE.
            if (node != null && !node.isConnected())
                lStatus.setState(nClusterStatus.State.OFFLINE);
        }
    }

    protected void updateClusterState(){
        String master = null;
        for( int i=0; i<myStatus.size(); i++){
            nClusterStatus s = myStatus.elementAt(i);
            //a member has not reported an elected master yet - return
            if(s.getElectedMaster() == null) return;
            // A master is set only when every status reports the same elected master, compared
            // ignoring case. One missing vote or one disagreement leaves myMaster unchanged.
            if(master == null)
                master = s.getElectedMaster();
            else{
                //split brain - return
                if( !master.equalsIgnoreCase(s.getElectedMaster()) ) return;
            }
        }

        //proceed with setting the new master
        nRealmNode n = (nRealmNode) nRealmNode.myRealmLists.find(master);
        if( n  != null )
        {
            myMaster = n;

            synchronized( this)
            {
                notifyAll();
            }
        }
    }

    /**
     * Get the current status of the cluster - finds an ordered list of the members of the cluster
     * @param rlmName
     * @return
     */
    protected nClusterStatus findStatus(String rlmName)
    {
        if( myStatus != null)
        {
            for( int i=0;i<myStatus.size();i++)
            {
                nClusterStatus cs = myStatus.elementAt(i);
                // Realm names are matched ignoring case.
                if( cs.getName().equalsIgnoreCase(rlmName)) return cs;
            }
        }
        return null;
    }


    /**
     * Reports a message to the cluster listeners
     * @param level
     * @param message
     */
    protected void reportToListeners( String level, String message)
    {
        for (Object myListener : myListeners) {
            nClusterEventListener l = (nClusterEventListener) myListener;
            l.report(level, message);
        }
    }


    /**
     * Returns a site for a given site id
     * @param siteId
     * @return
     */
    public nClusterSite getSite(String siteId)
    {
        return (nClusterSite) mySites.find(siteId);
    }


    /**
     * Returns true if this cluster node is online.
     * The cluster is deemed online if there is a valid master identified and that realm is connected
     * @return
     */
    public boolean isOnline(){
        for( int i=0; i<myStatus.size(); i++)
        {
            nClusterStatus cs = myStatus.elementAt(i);
            nRealmNode rn = (nRealmNode) myNodes.find(cs.getName());
            // Online means some status reports MASTER and that realm is currently connected.
            boolean isRealmOnline = rn != null && rn.isConnected();
            if(isRealmOnline && cs.getState().equals(nClusterStatus.State.MASTER.getName())){
                return true;
            }
        }
        return false;
    }


    /**
     * Registers a listener for an aggregated view of the log across the whole cluster.
     * @param listener
     */

    public void addListener(nClusterEventListener listener)
    {
        myListeners.add(listener);
        // Log handlers are installed once, one per current member. The field keeps the last one,
        // and a non-null field stops this from running again.
        if (myLogListener == null) {
            for (int i = 0; i < myNodes.size(); i++) {
                nRealmNode rn = (nRealmNode) myNodes.elementAt(i);
                myLogListener = new nPkgClusterLogHandler(rn);
                rn.addLogListener(myLogListener);
            }
        }
    }

    /**
     * Delete cluster logging listener
     * @param listener
     */
    public void delListener( nClusterEventListener listener)
    {
        myListeners.remove(listener);
    }


    /**
     * Checks if there is any site information in this cluster
     * @return true if there is site information
     */
    public boolean hasSites(){
        return mySites.size() != 0;
    }

    /**
     * Returns the underlying vector holding the status of the members of this cluster
     * @return vector of nClusterStatus
     */
    public Vector<nClusterStatus> getClusterConnectionStatus(){
        // This is the live vector, not a copy, and it is null after close.
        return myStatus;
    }


    /**
     * Closes each realm and then recurses into its children and any nested containers.
     */
    private void closeRemoteSessions(Enumeration aContainer)
    {
        while( aContainer.hasMoreElements())
        {
            Object o = aContainer.nextElement();
            if( o instanceof nRealmNode)
            {
                ((nRealmNode) o).close();

                closeRemoteSessions( (( nRealmNode)o).getNodes() );
            }
            else if ( o instanceof nContainer)
            {
                closeRemoteSessions( (( nContainer)o).getNodes() );
            }
        }
    }

    /**
     * Register the cluster - create nCluster if needed
     * @param rq
     * @return
     */
    protected static synchronized nClusterNode registerCluster( nClusterRequest rq)
    {
        String clusterName = rq.getClusterName();

        // Repeated requests for the same cluster name share one instance.
        if( myClusters.find( clusterName ) != null )
        {
            return ((nPkgClusterIndex) myClusters.find(clusterName)).myNode;
        }

        nClusterNode node = new nClusterNode(rq);

        nPkgClusterIndex index = new nPkgClusterIndex(node);
        try {myClusters.add(index);}catch (Exception ignore){}

        return node;
    }


    /**
     * Internal cluster constructor
     * @param rq
     */
    private nClusterNode( nClusterRequest rq)
    {
        this();
        myName = rq.getClusterName();

        String [] members = rq.getClusterMembers();
        // The realm that sent the request becomes master, if this process knows it.
        nRealmNode m = (nRealmNode) nRealmNode.myRealmLists.find( rq.getRemoteRealmName() );

        if( m != null)
        {
            myMaster = m;
            myMaster.addCloseListener(this);
            synchronized( this)
            {
                notifyAll();
            }
        }

        if( members != null)
        {
            for (int i=0;i<members.length;i++)
            {
                String tmp = members[i];
                // A member entry is "realm" or "realm:site", optionally followed by ":true" or
                // ":false" for prime. For "r1:east:true", index is 2, the suffix is stripped, the
                // site is "east", the realm is "r1" and it is prime. The prime flag is applied
                // only when the site is first created.
                int index = members[i].indexOf(":");
                if( index != -1)
                {
                    boolean isPrime = false;
                    if( tmp.endsWith(":true"))
                    {
                        isPrime = true;
                        tmp = tmp.substring(0,tmp.indexOf(":true"));
                    }
                    if( tmp.endsWith(":false"))
                    {
                        tmp = tmp.substring(0,tmp.indexOf(":false"));
                    }

                    String sd = tmp.substring(index+1);
                    tmp = tmp.substring(0,index);

                    nClusterSite site = getSite(sd);

                    if( site == null)
                    {
                        site = new nClusterSite(sd,this);

                        try {mySites.add(site); site.setPrime(isPrime);}catch (Exception e){e.printStackTrace();}
                    }

                    try
                    {
                    	site.addMember(tmp);
                    }
                    catch(Exception e){e.printStackTrace();}
                }
                // A member is added only if its realm node already exists in this process.
                nRealmNode node = (nRealmNode) nRealmNode.myRealmLists.find( tmp );
                if( node  != null )
                {
                    try
                    {
                        addNode( node);
                    }
                    catch( nBaseAdminException ignored){}
                }
            }
        }
    }

    /**
     * Adds a new node to the cluster. The method fires an event to all cluster listeners informing them of this new cluster member
     * @param newNode
     * @throws nNodeException
     * @throws nBaseAdminException
     */
    protected void addNode( nNode newNode) throws nNodeException, nBaseAdminException
    {
        super.addNode(newNode);

        // Existing statuses record the new member before its own status is created.
        for( int i=0;i<myStatus.size();i++)
        {
            myStatus.elementAt(i).addMember( newNode.getName() );
        }

        nClusterStatus s = new nClusterStatus(newNode.getName());

        for (nClusterEventListener listener : myListeners) {
            listener.memberAdded((nRealmNode) newNode);
        }

        boolean fnd = false;
        // myStatus is kept sorted by name, case-sensitive. Adding b to [a, c] gives [a, b, c].
        for( int i=0;i<myStatus.size();i++)
        {
            nClusterStatus os = myStatus.elementAt(i);
            if( s.getName().compareTo(os.getName()) < 0)
            {
                myStatus.insertElementAt(s, i);
                fnd = true;
                break;
            }
        }
        if( fnd == false) myStatus.add( s);

        try
        {
            setChanged();
            notifyObservers(newNode);
            setChanged();
            notifyObservers(s);
        }
        catch(Throwable t){fLogger.log.report( fLogger.sFailure, t);}
    }


    /**
     * Deletes a node from the cluster. The method fires an event to any cluster listeners that this member has left
     * @param node
     * @throws nBaseAdminException
     * @throws nNodeException
     */
    protected void delNode(nNode node) throws nBaseAdminException, nNodeException
    {
        super.delNode(node);

        if( myStatus == null)
        {
            return;
        }
        // The departing member's status is removed and announced. Every other status drops the
        // member.
        for( int i=0;i<myStatus.size();i++)
        {
            nClusterStatus status = myStatus.elementAt(i);
            if( status.getName().equals(node.getName()))
            {
                myStatus.removeElement(status);

                for (nClusterEventListener listener : myListeners) {
                    listener.memberDeleted((nRealmNode) node);
                }

                setChanged();
                notifyObservers(status);
            }
            else
            {
                status.delMember(node.getName());
            }
        }
    }

    private class nSiteIterator implements java.util.Iterator
    {
        int idx=-1;
        nClusterSite current=null;

        public nSiteIterator(){}

        public boolean hasNext(){
            return (idx+1) < mySites.size();
        }

        public Object next(){
            idx++;
            current = (nClusterSite) mySites.elementAt(idx);
            return current;
        }

        /**
         * This deletes the current site and steps idx back one place once the site has left
         * mySites. current is cleared, so a
         * second remove before next does nothing. Failures are ignored.
         */
        public void remove(){
            if( current != null)
            {
                try
                {
                    deleteSite(current);
                }
                catch(Exception ignore){}

                if( idx >= mySites.size() || mySites.elementAt(idx) != current) idx--;
                current=null;
            }
        }
    }

    /**
     * Relays each connection event to every cluster connection listener, along with the realm the
     * connection belongs to.
     */
    private class ConnectionListener implements nConnectionListener
    {
        public ConnectionListener()
        {

        }

        public void add( nConnectionDetails cd)
        {
            Iterator it = myClusterConnectionListeners.iterator();
            while(it.hasNext())
            {
                nClusterConnectionListener l = (nClusterConnectionListener) it.next();
                l.add( cd.myData.myRealm, cd );
            }
        }

        public void del( nConnectionDetails cd)
        {
            Iterator it = myClusterConnectionListeners.iterator();
            while(it.hasNext())
            {
                nClusterConnectionListener l = (nClusterConnectionListener) it.next();
                l.del( cd.myData.myRealm, cd );
            }
        }
    }

    public void addConnectionListener( nClusterConnectionListener cl) throws nBaseAdminException
    {
        if( myConListener == null)
        {
            myConListener = new ConnectionListener();
        }

        myClusterConnectionListeners.add(cl);

        // One shared relay is registered with every current member on each call. Members added
        // later are not covered.
        for( int i=0;i<myNodes.size();i++)
        {
            ((nRealmNode) myNodes.elementAt(i)).addConnectionListener(myConListener);
        }
    }

    public void addConnectionListenerToAllLeafNodes( nConnectionListener cl) throws nBaseAdminException
    {
        for( int i=0;i<myNodes.size();i++)
        {
            ((nRealmNode) myNodes.elementAt(i)).addConnectionListenerToAllLeafNodes(cl);
        }
    }

    public void addConnectionListenerToAllServiceNodes( nConnectionListener cl) throws nBaseAdminException
    {
        for( int i=0;i<myNodes.size();i++)
        {
            ((nRealmNode) myNodes.elementAt(i)).addConnectionListenerToAllServiceNodes(cl);
        }
    }

    public void delConnectionListener( nClusterConnectionListener cl) throws nBaseAdminException
    {
        // Only the cluster listener is removed. The relay stays registered on the realms.
        myClusterConnectionListeners.remove(cl);
    }
}
