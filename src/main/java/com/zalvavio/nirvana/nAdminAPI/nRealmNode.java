/*
 * Models one realm in an administration namespace tree, backed by one admin session to that
 * realm's server. Constructing through the public attribute constructors calls connectToRealm,
 * which opens the session, loads configuration groups, channels, queues, service channels, data
 * groups and the other realms the server reports, then records the node in JVM-wide static lists
 * that other realm nodes consult to link to it or avoid creating it twice. Namespace-changing
 * calls (channel and queue creation or deletion, realm ACL changes) hold myNamespaceLock, send the
 * request through the session, then wait on that lock for a bounded time before looking up the
 * result, so a notify on the lock or the timeout ends the wait. The statistic getters return
 * protected fields that this class itself never assigns. doClose tears everything down once, under
 * the same sessionInitLck that connectToRealm holds, and removes the node from the static lists.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.foundation.security.fPrincipal;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.nException;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAlreadyExistsException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nConstants;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nDataGroupListener;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nJoinInformation;
import com.zalvavio.nirvana.client.nNameSpaceConflictException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nRealm;
import com.zalvavio.nirvana.client.nRealmAlreadyBoundException;
import com.zalvavio.nirvana.client.nRealmNotFoundException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.client.nUnknownRemoteRealmException;
import com.zalvavio.nirvana.client.p2p.nServiceFactory;
import com.zalvavio.nirvana.client.p2p.nServiceInfo;
import com.zalvavio.nirvana.nAdmin.events.nAdminEventFactory;
import com.zalvavio.nirvana.nAdmin.events.nClusterRequest;
import com.zalvavio.nirvana.nAdmin.events.nDiagEvent;
import com.zalvavio.nirvana.nAdmin.nAdminSession;
import com.zalvavio.nirvana.nAdmin.nAdminSessionFactory;
import com.zalvavio.nirvana.nAdmin.nSecureChannel;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.nAdmin.nStatusChannel;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm;

import javax.xml.datatype.DatatypeConfigurationException;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class nRealmNode extends nContainer implements nRemovable {
    /**
     * Upper bound in milliseconds (ten seconds) that the realm ACL add, delete and modify calls
     * wait on myNamespaceLock after sending their request; a notify on the lock ends the wait
     * sooner, and reaching the bound is not treated as an error.
     */
    protected static final long myACLWaitDelay = 10000;    
    /**
     * JVM-wide list of realm nodes mounted at the root (null or "/" mount point) that finished
     * connecting. connectToRealm, loadRealms and doClose change or read it while holding its own
     * monitor; registerQueue uses it to find the node for a redirected queue session.
     */
    protected static final SortedVector myRealmLists = new SortedVector();
    /**
     * JVM-wide record of realms whose creation a node has already scheduled, so a second node that
     * sees the same realm waits for it instead of scheduling it again. Entries are added as
     * nSecureRealm objects and removed by realm name.
     */
    protected static final SortedVector myRealmString = new SortedVector();
    /**
     * Connection details keyed by connection id; read by getConnectionDetails and cleared by
     * cleanup, while nothing in this class adds entries.
     */
    protected Hashtable<String, nConnectionDetails> myConnections = new Hashtable<String, nConnectionDetails>();    
    protected nRealm myRealm;                             
    /**
     * Admin session to the server. connectToRealm sets it and sets it back to null when init fails
     * or loading fails on a connected session, and doClose nulls it, so every caller may meet null
     * after those paths.
     */
    protected nAdminSession mySession;                       
    /**
     * Admin-side view of the realm ACL, built lazily from myBaseRealm by getACLs or replaced by
     * setACLs; null until one of them runs, which removeLocalGroupReferences tolerates by
     * swallowing the resulting error.
     */
    protected nACL myACLs = null;    
    /**
     * Index of this realm's channels and queues keyed by the server's unique id. loadChannels,
     * registerChannel and registerQueue add to it; delLeafNode checks membership, findNodeById
     * looks up by id, and the channel and queue counts walk it.
     */
    protected final SortedVector myLeafNodeIndex = new SortedVector();
    /**
     * Index of service nodes built from channels whose names contain the p2p marker; only
     * loadChannels fills it, and getServicesList returns its nodes in index order.
     */
    protected final SortedVector myServiceNodeIndex = new SortedVector();
    /**
     * Service factory created in loadChannels only when enhanced admin functions are enabled;
     * doClose closes it and nulls it.
     */
    protected nServiceFactory myFactory = null;
    protected nInterfaceManager myInterfaceManager; 
    protected nRemoteInterestManager myRemoteInterestManager;
    protected nZoneManager myZoneManager;
    /**
     * Size of the last realm list fetched by loadRealms or updateRealms, counted before this
     * realm's own entry is skipped.
     */
    protected int myNoOfRealms;
    /**
     * Security descriptor of this realm, fetched in loadChannels; getACLs converts its ACL and
     * setACLs clears and rebuilds it before sending it back through the session.
     */
    protected nSecureRealm myBaseRealm;

    /**
     * Single mapper that fans out to all user connection listeners; registered with the session
     * when created and unregistered and nulled when its last listener is removed.
     */
    protected nPkgListenerMapper myListener = null;    
    protected nPkgDataGroupListener myDataGroupListener = null;
    /**
     * Created afresh at each connectToRealm before the session, because createSession passes it to
     * the admin session factory.
     */
    private nPkgReconnectHandler myReconnectHandler = null;
    /**
     * User audit listeners. One shared nPkgAuditListener is registered with the session while this
     * vector has been added to, and delAuditListener unregisters it once the vector is empty.
     */
    protected final Vector<nAuditListener> myAuditListeners = new Vector<nAuditListener>();
    /**
     * Configuration groups read by connectToRealm; stays null when async updates are disabled.
     * findConfigGroup checks for null, while getConfigGroups, getConfigGroup and
     * getConfigGroupsLength dereference it directly.
     */
    protected SortedVector myConfigObjects;          
    protected String myUsername;
    private final String myPassword;

    /**
     * Other realm nodes reachable from this one. getRealmList sorts them, isMemberOfRealmList
     * matches names against them, checkWaitingRealms and the realm loaders add to them, and
     * removeUnusedRealmNodes drops those the server no longer reports.
     */
    protected final SortedVector myRealmNodes = new SortedVector();
    /**
     * Link nodes pointing at other realms. Nothing here adds to it; doClose detaches and closes
     * each, removeUnusedLinkNodes drops stale ones, and registerChannel searches it for the realm
     * behind a redirected session.
     */
    protected final SortedVector myLinkNodes = new SortedVector();
    /**
     * Starts true and is only ever set to false: on a security failure during session init or a
     * loading failure in connectToRealm. Once false, connectToRealm returns at once without
     * opening a session.
     */
    private boolean isAuthorised = true;
    /**
     * Set true by createNameSpace after loading even when loading threw, and by connectToRealm's
     * load-failure path; waitForNameSpace rechecks it after each wake-up on myCompletedObject.
     */
    private boolean isNamespaceComplete = false;                 

    /**
     * Taken from the Embedded entry of the EnvironmentConfig group; when true, loadChannels does
     * not create the scheduler manager.
     */
    private boolean isEmbedded = false;

    /**
     * Statistics from here to isPausedPublishing are returned by the getters below; this class
     * never assigns them, so they keep their defaults (0, false, null) unless other code sets
     * them.
     */
    protected int myNoThreads;
    protected long myTotalSubscribed;
    protected long myTotalPublished;
    protected long myTotalConnection;
    protected long myCurrentConnections;    
    protected long gc_count;
    protected long gc_time;
    protected long myTotalDirectMemory;    
    protected long myFreeDirectMemory; 
    protected long myTotalMemory;
    protected long myFreeMemory;    
    protected long myUsedEventMemory;
    protected long myMaxCacheMemory;
    protected double cpuUsage;
    protected boolean isPausedPublishing;
    /**
     * The realm nodes a user connected (not those found through other realms), by name. Shared by
     * every instance in the JVM.
     */
    protected static final HashMap<String, HashSet> myUserConnectedRealmNodes = new HashMap<String, HashSet>();
    protected Date myStartTime;
    protected Date myServerTime;
    /**
     * Monitor the waitForNameSpace methods wait on; waking them is left to whatever code notifies
     * this object.
     */
    protected final Object myCompletedObject = new Object();
    /**
     * Session attributes used each time the admin session is created; also included in the message
     * when session init fails.
     */
    protected nSessionAttributes myAttr;
    private nPkgLogListener myLogListener;
    private nPkgLogListener myAccessListener;
    private nPkgLogListener myErrorListener;
    private nPkgLogListener myPluginListener;    

    private nPkgAuditListener myAuditListener;    
    private nPkgConfigListener myCfgListener = null;

    /**
     * Collects join information passed to addJoin; cleanup sets it to null, after which addJoin
     * drops new joins.
     */
    private nPkgIncompleteJoinQueue incompleteJoins = new nPkgIncompleteJoinQueue();    
    /**
     * Retrieves join information for leaf nodes queued by addGetJoin; executed after loadChannels
     * indexes the channels and closed in cleanup.
     */
    private nPkgGetJoins getJoins = new nPkgGetJoins();
    /**
     * Retrieves durable information for channel nodes queued by addGetJoin; executed after channel
     * loading and closed in cleanup.
     */
    private nPkgGetDurable getDurables = new nPkgGetDurable();
    /**
     * Status broadcast interval, default 1000; replaced by the StatusBroadcast entry of the Global
     * Values group when connectToRealm finds that group.
     */
    protected long updateInterval = 1000L;
    /**
     * Marker identifying service channels by name. With the SHOWP2P system property set the marker
     * becomes -p2p2, so a channel whose name contains -p2p but not -p2p2 no longer counts as a
     * service and loadChannels indexes it as an ordinary leaf node.
     */
    protected static final String p2p = (System.getProperty("SHOWP2P")!=null?"-p2p2":"-p2p");

    /**
     * Lock held around namespace changes. Creation, deletion and ACL methods wait on it with a
     * timeout after sending their request, which releases it while waiting, so a notify on it can
     * end those waits early.
     */
    protected final Object myNamespaceLock = new Object();
    /**
     * Scheduler manager; null when scheduling is disabled, the server is embedded, the server
     * refused it with a security error, or after cleanup.
     */
    protected nSchedulerManager myManager;
    /**
     * Cluster member configuration made by processCluster; doClose nulls the field before closing
     * the object it held.
     */
    protected nClusterMemberConfiguration myClusterCfg;
    protected nClusterNode myClusterNode;    
    /**
     * Thread statistics as a property set. Pool entries are nested property sets read by
     * getThreadPoolDetails; the scalar getters read named entries and return 0 while this is null.
     */
    protected nEventProperties myThreadDetails;
    protected nDataGroupNode defaultGroup = null;    
    /**
     * Notified with this node near the end of doClose and then cleared; addCloseListener keeps it
     * free of duplicates.
     */
    private final Vector<nPkgCloseListener> closeListeners = new Vector<nPkgCloseListener>();
    /**
     * JVM-wide switch read once per connectToRealm: when false, no configuration groups are loaded
     * and no configuration listener is registered.
     */
    private static boolean sMyEnableUpdates = true;
    /**
     * Makes doClose run only once; a closed node found in the shared realm list is replaced there
     * by a newly connecting node.
     */
    protected boolean isClosed = false;

    private nSecurityGroupManager securityGroupManager;
    private nDataGroupsContainer myDataGroupsContainer;
    /**
     * Names of realms another node had already scheduled for creation when this node met them;
     * checkWaitingRealms moves each into myRealmNodes once it appears in the shared realm list.
     */
    private final ArrayList<String> waitingOnRealms = new ArrayList<String>();

    /**
     * Serialises connectToRealm with doClose, so a session is never being opened and torn down on
     * the same node at the same time.
     */
    private final Object sessionInitLck = new Object();
    /**
     * Pending creation jobs for other realms. delCloseListener removes an object from it too, and
     * doClose waits up to about ten seconds, in one-second sleeps, for it to empty.
     */
    private final List<nPkgThreadUpdate> realmCreationThreads = Collections.synchronizedList(new ArrayList<nPkgThreadUpdate>());


    /**
     * Affects only nodes that connect after the call, since connectToRealm reads the flag once at
     * the configuration-loading step.
     */
    public static void setAsyncUpdateFlag(final boolean enableUpdates)
    {
        sMyEnableUpdates = enableUpdates;
    }

    public static boolean getAsyncUpdateFlag()
    {
        return sMyEnableUpdates;
    }

    public static boolean enabledUpdates()
    {
        return sMyEnableUpdates;
    }

    /**
     * Builds a node with no attributes, parent or credentials; connect is not called, so no
     * session exists until connectToRealm runs.
     */
    protected nRealmNode()
    {
        this(null, null, null, null);
    }

    public nRealmNode(final nSessionAttributes attr) throws nBaseAdminException
    {
        this(attr, (String)null);
    }

    public nRealmNode(final nSessionAttributes attr, final String username) throws nBaseAdminException
    {
        this(attr, username, null);
    }

    /**
     * Only this constructor, and the two shorter public ones that delegate to it, connect at
     * construction; the constructors taking a parent only store their arguments.
     */
    public nRealmNode(final nSessionAttributes attr, final String username, final String password) throws nBaseAdminException
    {
        this(attr, null, username, password);
        create();
    }

    /**
     * Connects, then takes the name the server reports and builds the security group manager. Any
     * exception after connecting is swallowed, including the one raised when connectToRealm
     * returned early with no session, leaving the name as connectToRealm set it and the manager to
     * be created lazily.
     */
    private void create() throws nBaseAdminException
    {
        connectToRealm();

        try{
            myName = mySession.getServerRealmName();  
            securityGroupManager = new nSecurityGroupManager(this);
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Never throws: any Throwable from doClose is logged at informative level.
     */
    public void close()
    {
        try
        {
            doClose();
        }
        catch (Throwable e)
        {
            fLogger.log.report(fLogger.sInformative,
                    "Realm close failed - " + e);
        }


    }

    /**
     * Tears the node down at most once, in a fixed order: leave the user-node map, then, under
     * sessionInitLck, detach and close the session and factory, close child realm sessions and
     * link nodes, tell close listeners, wait for pending realm creations, leave the shared lists
     * and the cluster, and finally drop references.
     */
    private void doClose()
    {
        if (isClosed) return;

        isClosed = true;
        // Removal from the user-node map happens before taking the lock and uses the current name,
        // matching the key addUserNode used.
        removeUserNode(this);

        synchronized (sessionInitLck)
        {
            try
            {
                if (mySession != null)
                {
                    // The admin event listener is removed first, so no admin event reaches this
                    // node while the rest is being torn down.
                    mySession.delAdminEventListener();
                    // One final stats request on a still-connected session; its client error is
                    // ignored so shutdown continues.
                    if (mySession.isConnected())
                    {
                        try
                        {
                            mySession.getServerStats();
                        }
                        catch (nBaseClientException e)
                        {}
                    }

                    // The session is closed both through the admin factory and directly; an
                    // exception from either skips the factory close and is logged.
                    nAdminSessionFactory.close(mySession);
                    mySession.close();
                }
                if(myFactory != null) {
                    myFactory.close();
                }
            }
            catch (Exception e)
            {
                fLogger.log.report(fLogger.sInformative,
                        "Realm close failed - " + e);
            }

            //This closes and removes children
            closeRemoteSessions(getNodes());

            // Each link node is taken out of the link index and out of myNodes before it is
            // closed, so the loop ends when the index is empty.
            while (myLinkNodes.size() != 0)
            {
                final nLinkNode node = (nLinkNode) myLinkNodes.remove(0);
                //Detach the link node from this realm and close it
                this.myNodes.remove(node);
                node.close();
            }

            // Close listeners run while the cluster, realm and index references are still set;
            // cleanup clears those later.
            for (int i = 0; i < closeListeners.size(); i++)
            {
                closeListeners.elementAt(i).closed(this);
            }

            //Give pending realm creation threads up to ten seconds to finish
            for(int i = 0 ; realmCreationThreads.size() > 0 && i < 10 ; i++)
            {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {}
            }

            closeListeners.removeAllElements();
            myLinkNodes.removeAllElements();

            // The node leaves the shared realm list and the pending-creation record under the
            // list's lock; the realm name is used when a realm is set, otherwise the node name.
            synchronized (myRealmLists)
            {
                myRealmLists.remove(this);
                if (myRealm!=null)
                    myRealmString.remove(myRealm.getName());
                else
                    myRealmString.remove(getName());
            }

            //Remove from cluster
            if (myClusterNode!=null)
            {
                // A cluster removal failure is ignored so shutdown continues.
                try
                {
                    myClusterNode.delNode(this);
                }
                catch (nBaseAdminException e)
                {
                }
            }

            // Session and factory are dropped only after every step above that may still use them.
            mySession = null;
            this.myFactory = null;
            if (myClusterCfg!=null)
            {
                // The field is cleared before closing the configuration, so it no longer refers to
                // it even if close throws.
                final nClusterMemberConfiguration cfg = myClusterCfg;
                myClusterCfg = null;
                cfg.close();
            }

            if (myConfigObjects!=null)
                myConfigObjects.removeAllElements();

            //Dereference the container objects to help the GC
            cleanup();

            //Dereference the Parent
            this.myParent = null;
        }
    }

    /**
     * Null clean up for quick gc
     */
    private void cleanup()
    {
        // Empties this node's indexes and nulls its managers and references; link nodes and close
        // listeners were already handled by doClose.
        this.myLeafNodeIndex.removeAllElements();
        this.myServiceNodeIndex.removeAllElements();
        this.myAuditListeners.removeAllElements();
        this.myClusterNode = null;
        this.myConnections.clear();   
        this.myRealmNodes.removeAllElements();
        this.myRealm = null;
        this.myBaseRealm = null;
        this.closeListeners.removeAllElements();
        this.myManager = null;
        this.myInterfaceManager = null;
        this.myRemoteInterestManager = null;
        this.myZoneManager = null;
        this.myClusterCfg = null;

        // The incomplete-join queue is only dropped, which turns later addJoin calls into no-ops.
        if(incompleteJoins != null)
        {
            incompleteJoins = null;
        }

        // The join and durable retrievers are closed before being dropped, so their work stops
        // along with the node.
        if(getJoins != null)
        {
            this.getJoins.close();
        }
        this.getJoins = null;
        if(getDurables != null)
        {
            this.getDurables.close();
        }
        this.getDurables = null;
    }

    /**
     * Duplicates are ignored, so each listener is notified once in doClose.
     */
    protected void addCloseListener(final nPkgCloseListener listener)
    {
        if (!closeListeners.contains(listener))
        {
            closeListeners.add(listener);
        }
    }

    /**
     * The same object is also removed from realmCreationThreads, shrinking the list that doClose
     * waits to empty.
     */
    protected void delCloseListener(final nPkgCloseListener listener)
    {
        closeListeners.remove(listener);
        realmCreationThreads.remove(listener);
    }    

    public long getFreeMemory()
    {
        return myFreeMemory;
    }

    /**
     * @return the details of the connection with that id, or null
     */
    public nConnectionDetails getConnectionDetails(String connectionId)
    {
        return myConnections.get(connectionId);
    }

    /**
     * @return the memory the realm's events use, as last reported (0 if the realm does not
     * monitor it)
     */
    public long getUsedEventMemory()
    {
        return myUsedEventMemory;
    }

    /**
     * @return the most memory the realm's events may use, as last reported
     */
    public long getMaxHeapMemory()
    {
        return myMaxCacheMemory;
    }

    /**
     * Used event memory as a percentage of the most it may use, and 0 when that is 0. Example: 256
     * of 1024 gives 25.0.
     */
    public double getHeapPercentage()
    {
        double per = 0.0D;
        if (myMaxCacheMemory != 0L)
            per = (double) myUsedEventMemory / myMaxCacheMemory * 100.0D;
        return per;
    }

    /**
     * @return the realm's CPU load, as last reported
     */
    public double getCPUUsage()
    {
        return cpuUsage;
    }

    /**
     * @return true if the realm has paused publishing
     */
    public boolean isServerPausedPublishing()
    {
        return isPausedPublishing;
    }


    public long getFreeDirectMemory()
    {
        return myFreeDirectMemory;
    }


    public long getTotalDirectMemory()
    {
        return myTotalDirectMemory;
    }


    /**
     * Counts indexed leaf nodes that report themselves as channels; getNoOfQueues counts the rest,
     * so for an unchanged index the two add up to its size.
     */
    public int getNoOfChannels()
    {
        int result = 0;
        for (int i = 0; i < myLeafNodeIndex.size(); i++)
        {
            if (((nPkgLeafNodeIndex)myLeafNodeIndex.elementAt(i)).myNode.isChannel())
                result++;
        }
        return result;
    }


    public int getNoOfQueues()
    {
        int result = 0;
        for (int i = 0; i < myLeafNodeIndex.size(); i++)
        {
            if (!((nPkgLeafNodeIndex)myLeafNodeIndex.elementAt(i)).myNode.isChannel())
                result++;
        }
        return result;
    }


    public int getConfigGroupsLength()
    {
        return myConfigObjects.size();
    }

    public long getNoOfThreads()
    {
        return myNoThreads;
    }

    /**
     * Treats each key of the thread details whose value is itself a property set as a pool name
     * and builds one nThreadPool from its Size, Idle, Queue and Total entries; keys holding plain
     * values are skipped. Returns an empty vector while no details have arrived.
     */
    public Vector<nThreadPool> getThreadPoolDetails()
    {
        final Vector<nThreadPool> details = new Vector<nThreadPool>();
        if (myThreadDetails!=null)
        {       	
            Enumeration keys = myThreadDetails.getKeysAsStrings();
            while(keys.hasMoreElements()){
                String poolName = (String) keys.nextElement();
                Object obj = myThreadDetails.get(poolName);
                if (obj instanceof nEventProperties){
                    nEventProperties props = (nEventProperties)obj;
                    int size = props.getInt("Size");
                    int idle =  props.getInt("Idle");
                    int queued = props.getInt("Queue");
                    long reusedCount = props.getLong("Total");
                    details.add(new nThreadPool(poolName,size,idle,queued,reusedCount));
                }
            }
        }
        return details;
    }

    /**
     * This getter and the counter getters below each read one named entry of the thread details
     * and return 0 while no details have arrived.
     */
    public long getInternalSchedulerSize(){
        if (myThreadDetails!=null)
            return myThreadDetails.getLong("Scheduler");
        else
            return 0;
    }

    public long getFanoutBacklog(){
        if (myThreadDetails!=null)
            return myThreadDetails.getLong("FanoutQueue");
        else 
            return 0;
    }

    public int getReUsedThreads()
    {
        if (myThreadDetails!=null)
            return myThreadDetails.getInt("Reused");
        else
            return 0;
    }

    public int getVendedThreads()
    {
        if (myThreadDetails!=null)
            return myThreadDetails.getInt("Vended");
        else
            return 0;
    }    

    public int getQueuedThreads()
    {
        if (myThreadDetails!=null)
            return myThreadDetails.getInt("Queued");
        else
            return 0;
    }

    public long getBuffersCreated()
    {
        if (myThreadDetails!=null)
            return myThreadDetails.getLong("BufCre");
        else
            return 0;
    }

    /**
     * True once processCluster found a cluster name or setCluster supplied a cluster; cleanup
     * nulls it on close.
     */
    public boolean isClustered()
    {
        return myClusterNode != null;
    }

    public long getBuffersReused()
    {
        if (myThreadDetails!=null)
            return myThreadDetails.getLong("BufReused");
        else
            return 0;
    }

    public Date getStartTime()
    {
        return myStartTime;
    }

    public Date getServerTime()
    {
        return myServerTime;
    }

    public long getTotalConnections()
    {
        return myTotalConnection;
    }

    public long getTotalMemory()
    {
        return myTotalMemory;
    }

    public long getTotalGCCount()
    {
        return gc_count;
    }


    public long getTotalGCTime()
    {
        return gc_time;
    }


    public long getTotalPublished()
    {
        return myTotalPublished;
    }

    public long getTotalSubscribed()
    {
        return myTotalSubscribed;
    }

    public boolean isAnEmbeddedServer()
    {
        return isEmbedded;
    }

    /**
     * Add an ACL to a Realm
     * 
     * @param acl the ACL to add to the Realm
     * @throws nInsufficientPrivilegesException
     * @throws nNodeException
     * @throws nBaseAdminException
     */
    public void addRealmACLEntry(final nACLEntry acl) throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException
    {   
        // Wraps the single entry in a new list so it goes through the same convert, send and wait
        // steps as addRealmACLEntries.
        nACL list = new nACL();
        list.add(acl);
        addRealmACLEntries(list);
    }

    /**
     * Add ACLs to a Realm
     * 
     * @param acl the ACL to add to the Realm
     * @throws nInsufficientPrivilegesException
     * @throws nNodeException
     * @throws nBaseAdminException
     */
    public void addRealmACLEntries(final nACL acl) throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException
    {
        // Converts each admin entry to a foundation ACL entry, sends them in one request and then
        // waits on the namespace lock for up to myACLWaitDelay; wait releases the lock, so a
        // notify on it ends the wait early. Any Throwable, including a security refusal, is
        // rethrown as nBaseAdminException with the cause attached.
        try
        {
            synchronized (myNamespaceLock)
            {
                final fAclEntry entries[] = new fAclEntry[acl.size()];
                for (int i = 0; i < entries.length; i++)
                {
                    entries[i] = convertTofAclList(acl.get(i));
                }

                mySession.addRealmACL(entries);
                // Returning at the timeout is not distinguished from a notify; the method
                // completes either way.
                myNamespaceLock.wait(nRealmNode.myACLWaitDelay);		
            }
        } 
        catch (Throwable e) {				
            throw new nBaseAdminException("Failed to perform the ACL request",e);
        }
    }    

    /**
     * Remove an ACL from a Realm
     * 
     * @param acl the ACL to remove from the Realm
     * @throws nInsufficientPrivilegesException
     * @throws nNodeException
     * @throws nBaseAdminException
     */
    public void removeRealmACLEntry(final nACLEntry acl) throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException
    {   
        nACL list = new nACL();
        list.add(acl);
        removeRealmACLEntries(list);
    }

    /**
     * Remove ACLs from a Realm
     * 
     * @param acl the ACL to remove from the Realm
     * @throws nInsufficientPrivilegesException
     * @throws nNodeException
     * @throws nBaseAdminException
     */
    public void removeRealmACLEntries(final nACL acl) throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException
    {
        // Same conversion and bounded wait as addRealmACLEntries, but the session is asked to
        // delete the entries.
        try
        {
            synchronized (myNamespaceLock)
            {
                final fAclEntry entries[] = new fAclEntry[acl.size()];
                for (int i = 0; i < entries.length; i++)
                {
                    entries[i] = convertTofAclList(acl.get(i));
                }
                mySession.delRealmACL(entries);
                myNamespaceLock.wait(nRealmNode.myACLWaitDelay);		
            }
        } 
        catch (Throwable e) {				
            throw new nBaseAdminException("Failed to perform the ACL request",e);
        }
    }    

    /**
     * Modify an ACL on the Realm
     * 
     * @param acl the ACL to modify
     * @throws nInsufficientPrivilegesException
     * @throws nNodeException
     * @throws nBaseAdminException
     */
    public void modRealmACLEntry(final nACLEntry acl) throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException
    {   
        nACL list = new nACL();
        list.add(acl);
        modRealmACLEntries(list);
    }

    /**
     * Modify ACLs on the Realm
     * 
     * @param acl the ACL to modify
     * @throws nInsufficientPrivilegesException
     * @throws nNodeException
     * @throws nBaseAdminException
     */
    public void modRealmACLEntries(final nACL acl) throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException
    {
        // Sends the converted entries through the same session call addRealmACLEntries uses, then
        // waits in the same bounded way.
        try
        {
            synchronized (myNamespaceLock)
            {
                final fAclEntry entries[] = new fAclEntry[acl.size()];
                for (int i = 0; i < entries.length; i++)
                {
                    entries[i] = convertTofAclList(acl.get(i));
                }

                mySession.addRealmACL(entries);
                myNamespaceLock.wait(nRealmNode.myACLWaitDelay);		
            }
        } 
        catch (Throwable e) {				
            throw new nBaseAdminException("Failed to perform the ACL request",e);
        }
    }

    /**
     * Overwrite the ACLs on the Realm
     * 
     * @param acls the new set of ACLs
     * @throws nInsufficientPrivilegesException
     * @throws nBaseAdminException
     */
    public void setACLs(final nACL acls) throws nInsufficientPrivilegesException, nBaseAdminException
    {   
        // Locks the cached list, or the new one when none is cached. A different list replaces the
        // cache and is marked changed; if changedShape then reports no change, nothing is sent.
        // Otherwise the base realm is cleared, its ACL rebuilt from the list and sent, and
        // resetChange is called only after a successful send. Errors whose message contains
        // SECURITY become nInsufficientPrivilegesException; other send errors become
        // nBaseAdminException naming the realm.
        synchronized (myACLs != null ? myACLs : acls)
        {
            if (myACLs != acls)
            {
                myACLs = acls;
                myACLs.hasChanged = true;
            }

            if (!myACLs.changedShape()) return;

            try {
                myBaseRealm.clear();
                convertTofAclList(myACLs,myBaseRealm.getACL());
            } catch (Throwable e) {				
                throw new nBaseAdminException("Failed to convert ACL request",e);
            }

            try 
            {
                mySession.setRealmACL(myBaseRealm);				

                myACLs.resetChange();
            } 
            catch (Exception e) 
            {
                String msg = e.getMessage();
                if (msg != null && msg.contains("SECURITY"))
                    throw new nInsufficientPrivilegesException("Realm:"+getName()+" Exception : "+e);
                else
                    throw new nBaseAdminException("Realm:"+getName()+" Exception",e);
            }
        }
    }

    /**
     * Null when configuration was never loaded or no group has the given name.
     */
    public nConfigGroup findConfigGroup(final String name)
    {
        if (myConfigObjects != null)
            return (nConfigGroup) myConfigObjects.find(name);
        else
            return null;
    }

    /**
     * Finds a nNode with the supplied name from this realm. Note that this
     * method does NOT wait on the name space load to avoid hanging calling 
     * code. This results in a potential that the request might return null 
     * when the node does indeed reside on the server
     * 
     * @param nodeName the requested node name
     * @return a nNode objects that matches the request
     */
    @Override
    public nNode findNode(final String nodeName) throws nAdminIllegalArgumentException
    {
        return findNode(nodeName, false);
    }

    /**
     * Finds a nNode with the supplied name from this realm. 
     * If wait is set and the node is not found, retries for up to 50 waits
     * of 100ms on the namespace lock.
     * 
     * @param nodeName the requested node name
     * @param wait - if true will keep retrying for a limited time until the node is found
     * @return a nNode objects that matches the request
     */
    public nNode findNode(final String nodeName, final boolean wait) throws nAdminIllegalArgumentException
    {
        // Looks the name up through the container first. Only on a miss with wait set does it take
        // the namespace lock and re-check after each wake-up, at most 50 times; each wait lasts at
        // most 100 ms, so it gives up after about 50 x 100 = 5000 ms, sooner when a notify
        // precedes a successful lookup. An interrupt ends the retries and returns whatever was
        // found, possibly null.
        nNode result = super.findNode(nodeName);

        if (result==null)
        {
            if (wait)
            {
                synchronized(myNamespaceLock)
                {
                    int i=0;
                    try{
                        while(result==null && i<50){
                            myNamespaceLock.wait(100);
                            result = super.findNode(nodeName);
                            i++;
                        }
                    }
                    catch(InterruptedException e){

                    }
                }
            } 
        }
        return result;
    }


    public Enumeration getConfigGroups()
    {
        return myConfigObjects.elements();
    }

    public nConfigGroup getConfigGroup(final String name)
    {
        return (nConfigGroup)myConfigObjects.find(name);
    }

    /**
     * Refuses a read-only group before any request; otherwise sends only this group's base
     * configuration object, turning security and other client errors into nConfigurationException
     * carrying just their text.
     */
    public void commitConfig(final nConfigGroup group) throws nConfigurationException {
        final Vector<fConfigObject> outArray = new Vector<fConfigObject>();

        if (group.isReadOnly()){
            throw new nConfigurationException("Config group is read only "+group.getName());
        }

        outArray.addElement(group.getBaseConfigObject());			
        try {
            mySession.setConfiguration(outArray);
        }
        catch(nSecurityException e){
            throw new nConfigurationException(e.toString());
        } catch (nException e) {
            throw new nConfigurationException(e.toString());
        }
    }

    public nSchedulerManager getSchedulerManager()
    {
        return myManager;
    }

    /**
     * Creates the channel while holding the namespace lock, waits up to the global event wait
     * time, then finds or indexes the matching leaf node. Creation errors propagate to the caller;
     * registration errors are logged as fatal and give null. An interrupt during the wait is
     * ignored and registration still runs.
     */
    public nLeafNode createChannel(final nChannelAttributes ca) throws nUnknownRemoteRealmException,
    nSecurityException, nChannelAlreadyExistsException,
    nSessionPausedException, nSessionNotConnectedException,
    nUnexpectedResponseException, nRequestTimedOutException,
    nIllegalArgumentException
    {
        nLeafNode result = null;

        synchronized(myNamespaceLock)
        {
            nChannel channel = mySession.createChannel(ca);
            try{
                myNamespaceLock.wait(nConstants.getEVENTWAIT());
            }
            catch(InterruptedException e){}

            try
            {
                result = registerChannel(this,channel);				
            }
            catch (nBaseAdminException e)
            {
                fLogger.log.report(fLogger.sFatal, e);
            }
            catch (nBaseClientException e)
            {
                fLogger.log.report(fLogger.sFatal, e);
            }
        }
        return result;
        }

    /**
     * Before creating, sets the dead event handler on the attributes from the given node's base
     * channel or base queue; a null node, or one that is neither, leaves the attributes as given.
     * Any error after creation, an interrupt included, is logged and gives null.
     */
    public nLeafNode createChannel(final nChannelAttributes ca, final nLeafNode deadEventHandler) throws nUnknownRemoteRealmException,
    nSecurityException, nChannelAlreadyExistsException,
    nSessionPausedException, nSessionNotConnectedException,
    nUnexpectedResponseException, nRequestTimedOutException,
    nIllegalArgumentException
    {
        nLeafNode result = null;

        synchronized(myNamespaceLock)
        {
            if(deadEventHandler!=null && deadEventHandler.isChannel()){
                ca.setDeadEventHandler(((nChannel) deadEventHandler.getBase()));
            }else if(deadEventHandler!=null && deadEventHandler.isQueue()){
                ca.setDeadEventHandler(((nQueue) deadEventHandler.getBase()));
            }

            nChannel channel = mySession.createChannel(ca);
            try{
                myNamespaceLock.wait(nConstants.getEVENTWAIT());
                result = registerChannel(this,channel);				
            }
            catch(Exception e){
                fLogger.log.report(fLogger.sFatal, e);
            }
        }
        return result;
        }

    /**
     * The timeout goes to the server request only; the wait afterwards still uses the global event
     * wait time. Errors after creation are logged at failure level and give null.
     */
    public nLeafNode createChannel(final nChannelAttributes ca, final long timeout) throws nUnknownRemoteRealmException,
    nSecurityException, nChannelAlreadyExistsException,
    nSessionPausedException, nSessionNotConnectedException,
    nUnexpectedResponseException, nRequestTimedOutException,nIllegalArgumentException
    {
        nLeafNode result = null;

        synchronized(myNamespaceLock)
        {
            nChannel channel = mySession.createChannel(ca,timeout);
            try
            {
                myNamespaceLock.wait(nConstants.getEVENTWAIT());
                result = registerChannel(this,channel);				
            }
            catch(Exception e)
            {
                fLogger.log.report(fLogger.sFailure, e);
            }
        }
        return result;
        }

    /**
     * Combines the dead event handler setup with the timeout creation; post-creation errors are
     * logged and give null.
     */
    public nLeafNode createChannel(final nChannelAttributes ca, final long timeout,final nLeafNode deadEventHandler) throws nUnknownRemoteRealmException,
    nSecurityException, nChannelAlreadyExistsException,
    nSessionPausedException, nSessionNotConnectedException,
    nUnexpectedResponseException, nRequestTimedOutException,nIllegalArgumentException
    {
        nLeafNode result = null;

        synchronized(myNamespaceLock)
        {
            if(deadEventHandler!=null && deadEventHandler.isChannel()){
                ca.setDeadEventHandler(((nChannel) deadEventHandler.getBase()));
            }else if(deadEventHandler!=null && deadEventHandler.isQueue()){
                ca.setDeadEventHandler(((nQueue) deadEventHandler.getBase()));
            }

            nChannel channel = mySession.createChannel(ca,timeout);
            try
            {
                myNamespaceLock.wait(nConstants.getEVENTWAIT());
                result = registerChannel(this,channel);				
            }
            catch(Exception e)
            {
                fLogger.log.report(fLogger.sFailure, e);
            }
        }
        return result;
        }

    /**
     * After registering, applies the given ACL to the new node. If applying it fails, the error is
     * logged and the already registered node is still returned; if registration found no node and
     * an ACL was given, the resulting error is logged and null is returned.
     */
    public nLeafNode createChannel(final nChannelAttributes ca, final long timeout, final nACL acl)
    throws nUnknownRemoteRealmException, nSessionPausedException,
    nSecurityException, nChannelAlreadyExistsException,
    nSessionNotConnectedException, nUnexpectedResponseException,
    nRequestTimedOutException,nIllegalArgumentException
    {
        nLeafNode result = null;

        synchronized(myNamespaceLock)
        {
            nChannel channel = mySession.createChannel(ca,timeout);
            try
            {
                myNamespaceLock.wait(nConstants.getEVENTWAIT());
                result = registerChannel(this,channel);				
                if (acl!=null)
                    result.setACLs(acl);
            }
            catch(Exception e)
            {
                fLogger.log.report(fLogger.sFailure, e);
            }
        }
        return result;
        }

    /**
     * Dead event handler setup, timeout creation and ACL application combined, with the same
     * logging and return rules as the ACL variant.
     */
    public nLeafNode createChannel(final nChannelAttributes ca, final long timeout, final nACL acl,final nLeafNode deadEventHandler)
    throws nUnknownRemoteRealmException, nSessionPausedException,
    nSecurityException, nChannelAlreadyExistsException,
    nSessionNotConnectedException, nUnexpectedResponseException,
    nRequestTimedOutException,nIllegalArgumentException
    {
        nLeafNode result = null;

        synchronized(myNamespaceLock)
        {
            if(deadEventHandler!=null && deadEventHandler.isChannel()){
                ca.setDeadEventHandler(((nChannel) deadEventHandler.getBase()));
            }else if(deadEventHandler!=null && deadEventHandler.isQueue()){
                ca.setDeadEventHandler(((nQueue) deadEventHandler.getBase()));
            }

            nChannel channel = mySession.createChannel(ca,timeout);
            try
            {
                myNamespaceLock.wait(nConstants.getEVENTWAIT());
                result = registerChannel(this,channel);				
                if (acl!=null)
                    result.setACLs(acl);
            }
            catch(Exception e)
            {
                fLogger.log.report(fLogger.sFailure, e);
            }
        }
        return result;
        }


    /**
     * Like createChannel, but registers through registerQueue and then sets the server queue
     * object as the node's base. Any error after creation, including an unknown redirected realm,
     * is logged and gives null.
     */
    public nLeafNode createQueue(final nChannelAttributes ca) throws nUnknownRemoteRealmException,
    nSecurityException, nChannelAlreadyExistsException,
    nSessionPausedException, nSessionNotConnectedException,
    nUnexpectedResponseException, nRequestTimedOutException,nIllegalArgumentException
    {
        nLeafNode result = null;
        synchronized(myNamespaceLock)
        {
            nQueue queue = mySession.createQueue(ca);
            try
            {	
                myNamespaceLock.wait(nConstants.getEVENTWAIT());
                result = registerQueue(this,queue);
                result.setBase(queue);
            }
            catch(Exception e)
            {
                fLogger.log.report(fLogger.sFailure, e);
            }
        }
        return result;
        }

    /**
     * The ACL is applied before the base is set, so if applying it throws, setBase is skipped and
     * the registered node is returned without the new queue as its base.
     */
    public nLeafNode createQueue(final nChannelAttributes ca, final nACL acl) throws nUnknownRemoteRealmException, nSecurityException,nChannelAlreadyExistsException,
    nSessionPausedException, nSessionNotConnectedException,nUnexpectedResponseException, nRequestTimedOutException,nIllegalArgumentException
    {
        nLeafNode result = null;
        synchronized(myNamespaceLock)
        {
            nQueue queue = mySession.createQueue(ca);
            try
            {	
                myNamespaceLock.wait(nConstants.getEVENTWAIT());
                result = registerQueue(this,queue);
                if (acl!=null)
                    result.setACLs(acl);

                result.setBase(queue);
            }
            catch(Exception e)
            {
                fLogger.log.report(fLogger.sFailure, e);
            }
        }
        return result;
        }

    public void delLeafNode(final nLeafNode node) throws nUnknownRemoteRealmException, nSecurityException,
    nChannelNotFoundException, nSessionNotConnectedException,
    nUnexpectedResponseException, nSessionPausedException,
    nRequestTimedOutException,nIllegalArgumentException
    {
        // A null node is rejected before any lock or server call.
        if(node == null){
            throw new nIllegalArgumentException("Non-existing node can not be deleted. Provide a valid non null nLeafNode instance.");
        }

        synchronized(myNamespaceLock)
        {
            // The node must be in this realm's leaf index by unique id; a node from another realm
            // is rejected here as unknown.
            nPkgLeafNodeIndex leaf = (nPkgLeafNodeIndex)myLeafNodeIndex.find(node.getAttributes().getUniqueId());
            if(leaf == null)
            {
                throw new nIllegalArgumentException("The node specified is unknown");
            }

            // Every outbound join is deleted from the server before the node itself; joins whose
            // remote realm cannot be found are skipped.
            Enumeration deltObs = node.getOutboundJoins();
            nLeafNode rem;
            nJoinDetails details;

            while(deltObs.hasMoreElements())
            {
                details = (nJoinDetails)deltObs.nextElement();
                rem = details.getRemoteNode();

                try // try/catch for non existing nodes
                {
                    // For outbound joins this node is the source and is used as a channel, while
                    // the remote end may be a channel or a queue.
                    if(rem.isChannel())
                    {
                        ((nChannel) node.getBase()).deleteJoin(((nChannel) rem.getBase()));
                    }else{
                        ((nChannel) node.getBase()).deleteJoin(((nQueue) rem.getBase()));
                    }
                }
                catch (nRealmNotFoundException e) {}
            }

            // Inbound joins are deleted next; a missing realm or a disconnected remote session is
            // ignored for each.
            deltObs = node.getInboundJoins();
            nLeafNode remote;
            while(deltObs.hasMoreElements())
            {
                details = (nJoinDetails)deltObs.nextElement();
                remote = details.getRemoteNode();

                try // try/catch for non existing nodes
                {
                    // For inbound joins the remote end is the source and is used as a channel;
                    // this node is the target, queue or channel.
                    if(node.isQueue()){
                        ((nChannel) remote.getBase()).deleteJoin(((nQueue) node.getBase()));
                    }else{
                        ((nChannel) remote.getBase()).deleteJoin(((nChannel) node.getBase()));
                    }

                } catch (nRealmNotFoundException e) {
                } catch (nSessionNotConnectedException e) {
                }
            }

            // Deletion goes by the node's attributes; a node that is neither channel nor queue
            // sends no delete request.
            if(node.isChannel())
            {
                mySession.deleteChannel(node.getAttributes());
            }else if(node.isQueue()){
                mySession.deleteQueue(node.getAttributes());
            }

            try
            {	
                myNamespaceLock.wait(nConstants.getEVENTWAIT());
            }
            catch(InterruptedException e){}

            // Drops the node from this realm's close listeners so doClose no longer calls it.
            this.closeListeners.remove(node);
        }
    }

    /**
     * Queue creation with a dead event handler taken from the given node's base channel or queue;
     * post-creation errors are logged and give null.
     */
    public nLeafNode createQueue(final nChannelAttributes ca, final nLeafNode deadEventHandler) throws nUnknownRemoteRealmException,
    nSecurityException, nChannelAlreadyExistsException,
    nSessionPausedException, nSessionNotConnectedException,
    nUnexpectedResponseException, nRequestTimedOutException,nIllegalArgumentException
    {
        nLeafNode result = null;
        synchronized(myNamespaceLock)
        {
            if(deadEventHandler!=null && deadEventHandler.isChannel())
            {
                ca.setDeadEventHandler(((nChannel) deadEventHandler.getBase()));
            }else if(deadEventHandler!=null && deadEventHandler.isQueue()){
                ca.setDeadEventHandler(((nQueue) deadEventHandler.getBase()));
            }

            nQueue queue = mySession.createQueue(ca);
            try
            {	
                myNamespaceLock.wait(nConstants.getEVENTWAIT());
                result = registerQueue(this,queue);
                result.setBase(queue);
            }
            catch(Exception e)
            {
                fLogger.log.report(fLogger.sFailure, e);
            }
        }
        return result;
        }

    /**
     * Dead event handler setup, queue creation and ACL application; as in the ACL variant, a
     * failing ACL skips setBase and still returns the registered node.
     */
    public nLeafNode createQueue(final nChannelAttributes ca, final nACL acl, final nLeafNode deadEventHandler) throws nUnknownRemoteRealmException, nSecurityException,nChannelAlreadyExistsException,
    nSessionPausedException, nSessionNotConnectedException,nUnexpectedResponseException, nRequestTimedOutException,nIllegalArgumentException
    {
        nLeafNode result = null;
        synchronized(myNamespaceLock)
        {
            if(deadEventHandler!=null && deadEventHandler.isChannel()){
                ca.setDeadEventHandler(((nChannel) deadEventHandler.getBase()));
            }else if(deadEventHandler!=null && deadEventHandler.isQueue()){
                ca.setDeadEventHandler(((nQueue) deadEventHandler.getBase()));
            }

            nQueue queue = mySession.createQueue(ca);
            try
            {	
                myNamespaceLock.wait(nConstants.getEVENTWAIT());
                result = registerQueue(this,queue);

                if (acl!=null) result.setACLs(acl);

                result.setBase(queue);
            }
            catch(Exception e)
            {
                fLogger.log.report(fLogger.sFailure, e);
            }
        }
        return result;
        }

    public void delSchedulerNode(final nScheduler scheduler) throws nBaseClientException
    {
        // Client exceptions pass through unchanged; any other failure, including the
        // NullPointerException from a null scheduler manager, is wrapped in nBaseClientException
        // with its text.
        synchronized(myNamespaceLock)
        {	
            try {
                myManager.delete(scheduler);
            } catch (nBaseClientException e) {
                throw e;
            } catch (Exception e) {
                throw new nBaseClientException(e.toString());
            }
        }
    }

    /**
     * Returns the ACLs associated with this Realm. The list is converted from
     * the realm's base ACL on the first call and cached afterwards.
     * @throws nAdminIllegalStateException Thrown if the node is not initialised
     */
    public nACL getACLs() throws nBaseAdminException
    {   
        // Locks this node, not the namespace lock, so only the first caller converts the base ACL
        // and later callers get the cached list.
        synchronized (this)
        {
            if (myACLs==null)
            {
                if (myBaseRealm==null)
                    throw new nAdminIllegalStateException("Admin node object is not initialised. Can't getACLs: "+getName());

                myACLs = convertToAdminAPI(myBaseRealm.getACL());			
            }
        }
        return myACLs;     
    }


    /**
     * Returns the Security Groups associated with this Realm, or null if
     * they could not be retrieved from the server
     * @throws nAdminIllegalStateException if the session is not initialised
     */
    public Collection<fAclGroup> getACLGroups() throws nBaseAdminException
    {
        // A missing session throws; a client error from the server yields null instead.
        synchronized (this)
        {       
            try {
                if (mySession==null)
                    throw new nAdminIllegalStateException("The session is not initialised. Can't getACLGroups: "+getName());             
                return mySession.getSecurityGroups(); 
            } catch (nBaseClientException e) {
                return null;
            }       
        }
    }


    /**
     * Adds a connection listener to this realm. See the
     * nConnectionListener class for a list of possible events the realm may
     * raise.
     * <p>
     * 
     * @param listener The listener that will be triggered on connection events
     *            See nConnectionListener for all possible events
     */
    public synchronized void addConnectionListener(final nConnectionListener listener) throws nBaseAdminException
    {
        // One mapper is registered with the session for all connection listeners on first use;
        // later listeners are only added to it.
        if (myListener==null){
            myListener = new nPkgListenerMapper(this);
            myListener.addListener(listener);
            try {
                mySession.addConnectionListener(myListener);
            } catch (nBaseClientException e) {
                throw new nBaseAdminException("Unknown exception : adding connection listener to realm: "+getName(),e);
            }
        }else{
            myListener.addListener(listener);
        }

    }

    /**
     * Adds a connection listener to all the leaf nodes below this Realm node
     * 
     * @param listener The listener that will be triggered on connection events
     *            See nConnectionListener for all possible events
     * @throws nBaseAdminException 
     */
    public void addConnectionListenerToAllLeafNodes(final nConnectionListener listener) throws nBaseAdminException
    {
        addConnectionListenersToLeafNodes(getNodes(), listener);
    }

    /**
     * Walks containers depth-first, adding the listener to each leaf node; the first failure stops
     * the walk, so leaves visited earlier keep the listener.
     */
    private void addConnectionListenersToLeafNodes(final Enumeration nodes, final nConnectionListener listener) throws nBaseAdminException
    {
        Object node = null;
        while (nodes.hasMoreElements())
        {
            node = nodes.nextElement();
            if (node instanceof nLeafNode)    {
                try {
                    ((nLeafNode) node).addListener(listener);
                } catch (nBaseAdminException e) {
                    throw new nBaseAdminException("Unknown exception : adding connection listener to leaf node: "+getName(),e);
                }
            }
            else if (node instanceof nContainer)
                addConnectionListenersToLeafNodes(((nContainer) node).getNodes(), listener);

        }
    }

    /**
     * Adds a connection listener to all the service nodes below this Realm node
     * 
     * @param listener The listener that will be triggered on connection events
     *            See nConnectionListener for all possible events
     * @throws nBaseAdminException 
     */
    public void addConnectionListenerToAllServiceNodes(final nConnectionListener listener) throws nBaseAdminException
    {
        addConnectionListenerToAllServiceNodes(getNodes(), listener);
    }

    /**
     * Same depth-first walk for service nodes; any exception from a service node stops the walk
     * and is wrapped with the realm's name.
     */
    private void addConnectionListenerToAllServiceNodes(final Enumeration nodes ,final nConnectionListener listener) throws nBaseAdminException
    {

        Object node = null;
        while (nodes.hasMoreElements())
        {
            node = nodes.nextElement();
            if (node instanceof nServiceNode){    
                try {
                    ((nServiceNode) node).addListener(listener);
                } catch (Exception e) {
                    throw new nBaseAdminException("Unknown exception : adding connection listener to service node: "+getName(),e);
                }
            }
            else if (node instanceof nContainer)
                addConnectionListenerToAllServiceNodes(((nContainer) node).getNodes(),listener);

        }
    }

    /**
     * Returns true when there is a global ConnectionListener set on this realm
     */
    public boolean hasConnectionListener()
    {
        return myListener != null;
    }

    /**
     * Disconnects the client attached to the given memberId without forcing.
     * 
     * @param memberId - the id of the client to disconnect
     * @throws nBaseAdminException 
     */
    public void removeConnection(final String memberId) throws nBaseAdminException
    {
        removeConnection(memberId, false);
    }

    /**
     * Disconnects the client attached to the given memberId.
     * 
     * @param memberId - the id of the client to disconnect
     * @param force - whether to force the disconnection
     * @throws nBaseAdminException 
     */
    public void removeConnection(final String memberId, final boolean force) throws nBaseAdminException
    {
        // Admin exceptions pass through unchanged; any other failure is wrapped in
        // nBaseAdminException. The same rule holds for rollAuditFile and the two change methods
        // below.
        try {
            mySession.disconnectConnection(memberId, force, false);
        } catch (Exception e) {
            if(e instanceof nBaseAdminException){
                throw (nBaseAdminException)e;
            }
            throw new nBaseAdminException(e);
        }
    }

    /**
     * This sets the logging callback for this realm. The object passed in will
     * be called with nLogEvent objects as required.
     * 
     * @param listener the object to notify
     */
    public synchronized void addLogListener(final nLogListener listener)
    {
        // Registers one shared log listener with the session on first use and adds later listeners
        // to it; the matching del method unregisters it when its last listener leaves. The access,
        // error and plugin listener methods below follow the same pattern.
        if (myLogListener==null){
            myLogListener = new nPkgLogListener();
            myLogListener.addListener(listener);
            mySession.addLogListener(myLogListener);
        }else{
            myLogListener.addListener(listener);
        }

    }

    /**
     * This sets the plugin access callback for this realm. The object passed in
     * will be called with nLogEvent objects as required.
     * 
     * @param listener the object to notify
     */
    public synchronized void addPluginAccessListener(final nLogListener listener)
    {
        if (myAccessListener==null){
            myAccessListener = new nPkgLogListener();
            myAccessListener.addListener(listener);
            mySession.addAccessListener(myAccessListener);
        }else{
            myAccessListener.addListener(listener);
        }

    }

    /**
     * This sets the plugin error callback for this realm. The object passed in
     * will be called with nLogEvent objects as required.
     * 
     * @param listener the object to notify
     */
    public synchronized void addPluginErrorListener(final nLogListener listener)
    {
        if (myErrorListener==null){
            myErrorListener = new nPkgLogListener();
            myErrorListener.addListener(listener);
            mySession.addErrorListener(myErrorListener);
        }else{
            myErrorListener.addListener(listener);
        }

    }

    /**
     * This sets the plugin logging callback for this realm. The object passed in will
     * be called with nLogEvent objects as required.
     * 
     * @param listener the object to notify
     */
    public synchronized void addPluginLogListener(final nLogListener listener)
    {
        if (myPluginListener==null){
            myPluginListener = new nPkgLogListener();
            myPluginListener.addListener(listener);
            mySession.addPluginListener(myPluginListener);
        }else{
            myPluginListener.addListener(listener);
        }
    }

    /**
     * This sets the audit logging callback for this realm.
     * 
     * @param listener the object to notify
     */
    public synchronized void addAuditListener(final nAuditListener listener)
    {
        // Records the listener, then registers the shared audit listener with the session in
        // non-blocking mode on first use only.
        myAuditListeners.addElement(listener);
        if (myAuditListener==null)
        {
            myAuditListener = new nPkgAuditListener(this);
            mySession.addAuditListener(myAuditListener, false);
        }
    }

    /**
     * This sets the audit logging callback for this realm.
     * 
     * @param listener the object to notify
     * @param blocking whether the callback should be blocking
     */
    public synchronized void addAuditListener(final nAuditListener listener, final boolean blocking)
    {
        myAuditListeners.addElement(listener);
        if (myAuditListener==null)
        {
            myAuditListener = new nPkgAuditListener(this);
            mySession.addAuditListener(myAuditListener, blocking);
        }else if (blocking){
            // A later blocking request registers the shared listener with the session again in
            // blocking mode; a later non-blocking request changes nothing at the session.
            mySession.addAuditListener(myAuditListener, blocking);
        }
    }

    /**
     * Rolls the audit log file on this server
     * 
     * @throws nBaseAdminException 
     */
    public void rollAuditFile() throws nBaseAdminException
    {
        try {
            mySession.rollAuditLog();
        } catch (Exception e) {
            if(e instanceof nBaseAdminException){
                throw (nBaseAdminException)e;
            }
            throw new nBaseAdminException(e);
        }
    }

    /**
     * This method removes the log callback for this realm.
     */
    public synchronized void delLogListener(final nLogListener listener)
    {
        // The shared listener is unregistered and cleared only while a session exists and no
        // listeners remain; otherwise it is kept.
        myLogListener.delListener(listener);
        if (mySession!=null&&myLogListener.size()==0){
            mySession.delLogListener(myLogListener);
            myLogListener = null;
        }

    }


    /**
     * This method removes the plugin access callback for this realm.
     */
    public synchronized void delPluginAccessListener(final nLogListener listener)
    {
        myAccessListener.delListener(listener);
        if (myAccessListener.size()==0){
            mySession.delAccessListener(myAccessListener);
            myAccessListener = null;
        }

    }

    /**
     * This method removes the error callback for this realm.
     */
    public synchronized void delPluginErrorListener(final nLogListener listener)
    {
        myErrorListener.delListener(listener);
        if (myErrorListener.size()==0){
            mySession.delErrorListener(myErrorListener);
            myErrorListener = null;
        }

    }

    /**
     * This method removes the plugin log callback for this realm.
     */
    public synchronized void delPluginLogListener(final nLogListener listener)
    {
        myPluginListener.delListener(listener);
        if (myPluginListener.size()==0){
            mySession.delPluginListener(myPluginListener);
            myPluginListener = null;
        }
    }

    /**
     * This method removes the audit callback for this realm.
     */
    public synchronized void delAuditListener(final nAuditListener listener)
    {
        // The shared audit listener is unregistered once the last user listener is removed, so the
        // next add registers a new one.
        myAuditListeners.removeElement(listener);
        if (myAuditListeners.size()==0){
            mySession.delAuditListener(myAuditListener);
            myAuditListener = null;
        }
    }

    /**
     * Requests a change of the transaction file on the server.
     * 
     * @throws nBaseAdminException 
     */
    public void changeTransactionChannel(final int change, final long offset, final int index) throws nBaseAdminException
    {
        try {
            mySession.changeTransactionFile(change, offset, index); 
        } catch (Exception e) {
            if(e instanceof nBaseAdminException){
                throw (nBaseAdminException)e;
            }
            throw new nBaseAdminException(e);
        }
    }

    /**
     * Requests a change of the status file on the server.
     * 
     * @throws nBaseAdminException 
     */
    public void changeStatusChannel(final int change, final long offset, final int index) throws nBaseAdminException
    {
        try {
            mySession.changeStatusFile(change, offset, index); 
        } catch (Exception e) {
            if(e instanceof nBaseAdminException){
                throw (nBaseAdminException)e;
            }
            throw new nBaseAdminException(e);
        }
    }

    /**
     * This removes a connectionListener from this realm.
     * 
     * @param listener - the listener to remove
     * @throws nBaseAdminException 
     */
    public synchronized void delConnectionListener(final nConnectionListener listener) throws nBaseAdminException
    {
        // When the last listener is removed, the mapper is unregistered and cleared, so the next
        // addConnectionListener registers a new one.
        try {
            myListener.delListener(listener);
            if (myListener.size()==0){
                mySession.delConnectionListener(myListener);
                myListener = null;
            }
        } catch (nBaseClientException e) {
            throw new nBaseAdminException(e);
        }
    }

    /**
     * Returns true if the Realm Node is complete false if not
     */
    public boolean isNamespaceComplete()
    {
        return isNamespaceComplete;
    }

    /**
     * Returns true if the admin connection is successfully authorised
     */
    public boolean isAuthorised()
    {
        return isAuthorised;
    }

    /**
     * Waits a maximum timeout for the namespace to be completely loaded.
     * pass -1 for an unlimited wait
     * 
     * To check if the namespace has loaded without blocking check the return of isNamespaceComplete() 
     * @param timeout
     * @throws Exception
     */
    public void waitForNameSpace(final long timeout) throws Exception
    {
        // Returns at once if the namespace is complete. With a timeout other than -1 it waits
        // once, at most that long, and returns whether or not loading finished. With -1 it waits
        // until notified and loops until complete. Per Object.wait, a timeout of 0 also waits
        // until notified, and a negative value other than -1 throws IllegalArgumentException.
        synchronized (myCompletedObject) {
            while(!isNamespaceComplete()){
                if(timeout != -1){

                    myCompletedObject.wait(timeout);
                    break;
                }else{
                    myCompletedObject.wait();
                    if(isNamespaceComplete())
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Waits forever for the namespace in completion
     */
    public void waitForNameSpace(){
        // Interrupts and other exceptions are swallowed, so an interrupt makes this return even
        // though the namespace may be incomplete.
        try{
            waitForNameSpace(-1);
        }catch(Exception e){
        }
    }

    /**
     * Returns true if the Realm Node is complete false if not
     */
    public boolean isEntireNamespaceComplete()
    {
        // True only if this node and, recursively, each realm node that is a direct child are
        // complete; it stops at the first incomplete one. Realms behind link nodes or inside other
        // containers are not checked.
        boolean result = isNamespaceComplete();

        final Enumeration nodes = getNodes();
        while (result && nodes.hasMoreElements())
        {
            Object node = nodes.nextElement();
            if (node instanceof nRealmNode)
                result = ((nRealmNode)node).isEntireNamespaceComplete();
        }

        return result;
    }

    /**
     * Waits a maximum timeout for the namespace to be completely loaded.
     * pass -1 for an unlimited wait
     * 
     * To check if the namespace has loaded without blocking check the return of isEntireNamespaceComplete() 
     * @param timeout
     * @throws Exception
     */
    public void waitForEntireNameSpace(final long timeout) throws Exception
    {
        // Waits for this namespace, then walks child realms with the full timeout each, then polls
        // every 100 ms until the static nPkgThreadUpdate check reports all creations done. The
        // polling budget is timeout minus time already spent: 5000 with 1200 ms spent leaves 3800,
        // about 38 polls. With -1 the budget is Long.MAX_VALUE.
        final long timeNow = System.currentTimeMillis();

        waitForNameSpace(timeout);
        scanChildren(getNodes(),timeout);

        final long timeDiff = System.currentTimeMillis()-timeNow;
        long tOut = timeout==-1?Long.MAX_VALUE:timeout-timeDiff;

        // A budget below -1 skips polling; a budget of -1 or 0 also skips it because the loop
        // needs a positive budget.
        if(tOut<-1)
            return;
        else 
        {
            while (!nPkgThreadUpdate.haveAllCompleted() && tOut>0)
            {
                Thread.sleep(100);
                tOut-=100;
            }
        }
    }

    /**
     * Waits forever for the namespace in completion
     */
    public void waitForEntireNameSpace(){
        try{
            waitForEntireNameSpace(-1);
        }catch(Exception e){
        }
    }

    /**
     * Polls every 500 ms until every indexed leaf node has join information, and throws a plain
     * Exception once a failed check happens more than timeout ms after the start. With timeout
     * 1200, checks at about 0, 500, 1000 and 1500 ms; the one at 1500 throws. Interrupts during
     * sleep are ignored.
     */
    public void waitForJoinInformation(final long timeout) throws Exception{
        final long startTime = System.currentTimeMillis();
        boolean found = false;

        while(!found){
            found = nPkgGetJoins.nodesAllHaveJoinInformation(myLeafNodeIndex);	
            if(!found){
                if((System.currentTimeMillis() - startTime) > timeout){
                    throw new Exception("Timeout reached");
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Long.MAX_VALUE makes the timeout unreachable, so this returns only when all join information
     * is present.
     */
    public void waitForJoinInformation(){
        try{
            waitForJoinInformation(Long.MAX_VALUE);
        }catch(Exception e){
        }
    }

    /**
     * Returns true if the session is currently connected
     */
    public boolean isConnected()
    {
        return (mySession!=null&&mySession.isConnected());
    }

    public void requestThreadDump()
    {
        // Requests a thread dump without waiting for any result; client errors are ignored, as
        // they are for the two diagnostic requests below.
        try {
            mySession.diagnosticRequest(nDiagEvent.sThreadDump);
        } catch (nBaseClientException e) {}
    }

    public void releaseCachedMemory()
    {
        try {
            mySession.diagnosticRequest(nDiagEvent.sMemoryClear);
        } catch (nBaseClientException e) {}
    }

    public void rollLogFile()
    {
        try {
            mySession.diagnosticRequest(nDiagEvent.sRollLogFile);
        } catch (nBaseClientException e) {}
    }

    /** 
     * Returns a list of the current events stacks
     * @return array of nThreadEntry for each client thread currently executing an event
     */
    public nThreadEntry[] getRealmScheduledThreadList()
    {
        // Parses the scheduler diagnostic reply line by line; each "name,count" line becomes one
        // thread entry, so "worker-1, 3" gives name worker-1 and count 3 after trimming. Lines
        // without a comma or with a non-numeric count are skipped, and a client error leaves the
        // result empty.
        final Vector<nThreadEntry> results = new Vector<nThreadEntry>();

        try {
            String tmp = mySession.diagnosticRequest(nDiagEvent.sScheduler);
            while (tmp.length()>0)
            {
                // The line runs up to the next newline, and the line plus that newline are cut off
                // the remaining text.
                String line = tmp.substring(0,tmp.indexOf("\n"));
                tmp = tmp.substring(line.length()+1);
                if (line.length()>0)
                {
                    final int i = line.indexOf(",");
                    if (i != -1)
                    {
                        nThreadEntry entry = null;
                        try
                        {
                            entry = new nThreadEntry(line.substring(0, i), Integer.parseInt(line.substring(i+1).trim()));
                            results.add(entry);
                        }
                        catch (NumberFormatException e)
                        {

                        }
                    }
                }
            }
        } catch (nBaseClientException e) {
        }

        // Copies the collected entries into an array of the same order and size.
        final nThreadEntry[] nReturn = new nThreadEntry[results.size()];
        for (int i=0;i<results.size();i++)
        {
            nReturn[i] = results.elementAt(i);
        }

        return nReturn;
    }

    /**
     * Removes this realm from the namespace.
     * If recursive is passed the removable child nodes are removed first.
     */
    public void remove(final boolean recursive) throws nUnsupportedRemoveException, nNodeException
    {
        // The root node, which has no parent, cannot be removed. With recursive set, every
        // removable child is removed first, each recursively; the realm deletion request then goes
        // through the parent's session, and the parent is cast to a realm node for that.
        if (myParent == null)
        {
            throw new nUnsupportedRemoveException(getName()+" cannot be removed, it is the namespace root");
        }
        else
        {
            if (recursive)
            {
                if (myNodes.size()>0)
                {
                    searchNodes(myNodes.elements());
                }
            }
            final nRealmNode node = (nRealmNode)myParent;

            try {
                node.getSession().deleteRealm(getRealm());
            } catch (nBaseClientException e) {        		
                throw new nNodeException(e.toString());
            }
        }

    }

    public int getCurrentConnections()
    {
        // Narrowed to int, so counts above Integer.MAX_VALUE wrap.
        return (int) myCurrentConnections;
    }

    /**
     * Returns the interface manager.
     */
    public nInterfaceManager getInterfaceManager()
    {
        return myInterfaceManager;
    }

    /**
     * Returns the multicast manager.
     */
    public nMulticastManager getMulticastManager()
    {
        return myInterfaceManager.getMulticastManager();
    }

    /**
     * Returns the nRealm.
     */
    public nRealm getRealm()
    {
        return myRealm;
    }


    /**
     * Returns a Vector of nRealmNodes sorted by name
     */
    public Vector<nRealmNode> getRealmList()
    {
        // Insertion sort into a new vector: each node goes before the first placed node whose name
        // compares greater, otherwise at the end, so equal names keep their original order.
        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
        final Vector<nRealmNode> result = new Vector<nRealmNode>();
        int i, j;
        boolean inserted;

        for (i=0;i<myRealmNodes.size(); i++)
        {
            inserted = false;
            final nRealmNode node = (nRealmNode)myRealmNodes.elementAt(i);
            for (j=0;j<result.size(); j++)
            {
                if (result.elementAt(j).getName().compareTo(node.getName())>0)
                {
                    result.insertElementAt(node,j);
                    inserted = true;
                    break;
                }
            }
            if (!inserted)
                result.addElement(node);
        }
        return result;
    }


    public Vector<nServiceNode> getServicesList()
    {
        final Vector<nServiceNode> result = new Vector<nServiceNode>();

        for (int i=0;i<myServiceNodeIndex.size(); i++)
        {
            result.addElement(((nPkgServiceNodeIndex)myServiceNodeIndex.elementAt(i)).myNode);
        }
        return result;
    }

    /**
     * Returns the nSession for this realm.
     */
    public nSession getSession()
    {
        return mySession;
    }

    public long getUpdateInterval()
    {
        return updateInterval;
    }

    /**
     * Null when no indexed leaf node has that unique id.
     */
    protected nLeafNode findNodeById(final long id)
    {
        final nPkgLeafNodeIndex leafIndex = (nPkgLeafNodeIndex) myLeafNodeIndex.find(id);

        if (leafIndex != null)
        {
            return leafIndex.myNode;
        }

        return null;
    }

    protected nRealmNode(final nSessionAttributes attr, final nNode parent)
    {
        this(attr, parent, null, null);
    }

    /**
     * Stores connection inputs only; nothing connects here. Username and password are kept for
     * creating this session and the creation jobs for other realms.
     */
    public nRealmNode(final nSessionAttributes attr, final nNode parent, final String username, final String password)
    {
        super();
        myParent = parent;
        myAttr = attr;
        myUsername = username;
        myPassword = password;
    }

    private nAdminSession createSession() throws Exception
    {
        return nAdminSessionFactory.createAdmin(myAttr, myReconnectHandler, myUsername, myPassword);	
    }

    /**
     * Opens the admin session and builds the namespace while holding sessionInitLck. In order:
     * close any old session, create and init the new one, attach admin events, read name and
     * realm, load configuration, join the shared realm list, build the interface manager, load the
     * namespace, subscribe to the status channel, read the broadcast interval, process clustering,
     * notify observers and record the user node. Security failures become nAdminSecurityException.
     */
    protected void connectToRealm() throws nBaseAdminException
    {
        synchronized (sessionInitLck)
        {
            nPkgStatusListener listener = null;
            try
            {
                // A previous session is closed through the admin factory before being replaced.
                if (mySession!=null)
                    nAdminSessionFactory.close(mySession);

                // After an authorisation failure this node never reconnects; the method returns
                // quietly.
                if (!isAuthorised) return;
                // Installs the admin event factory globally before the session is created.
                nEventFactory.setInstance(new nAdminEventFactory(), 9);

                // The reconnect handler and status listener are created before the session;
                // createSession needs the handler.
                myReconnectHandler = new nPkgReconnectHandler(this);
                listener = new nPkgStatusListener(this);
                try{
                    mySession = createSession();
                }
                catch(Exception e)
                {
                    if(e instanceof nBaseAdminException)
                    {
                        throw (nBaseAdminException)e;
                    }
                    throw new nBaseAdminException(e);
                }

                // Thread pool size and threading are set on the session before init runs.
                mySession.setThreadPoolSize(2);
                mySession.enableThreading();
                try
                {
                    // A security failure marks the node unauthorised so later connects return
                    // early; any other failure leaves it authorised. Either way the status
                    // listener is told of closure and the session is closed and dropped before
                    // throwing.
                    mySession.init(listener);
                } catch (nSecurityException e) {				
                    listener.closed(this);				
                    isAuthorised = false;
                    nSessionFactory.close(mySession);
                    mySession = null;		
                    final nAdminSecurityException ns = new nAdminSecurityException(e.toString());
                    ns.initCause(e);
                    throw ns;
                }
                catch (Throwable e)
                {
                    listener.closed(this);
                    nSessionFactory.close(mySession);
                    mySession = null;
                    throw new nBaseAdminException("Unable to establish RealmNode connection with "+myAttr, e);
                }
                // Admin events are attached only after init succeeds.
                mySession.addAdminEventListener(new nPkgAdminListener(this));
                String serverName = mySession.getServerRealmName();
                myName = serverName;

                // A realm already set on the node is kept; only when none is set is the server's
                // own realm looked up by its name.
                if (myRealm==null)
                    myRealm = mySession.getRealm(serverName);
                try
                {
                    if (sMyEnableUpdates)
                    {
                        // Groups that fail to parse are skipped silently; the rest are added and a
                        // configuration listener is registered.
                        myConfigObjects = new SortedVector();
                        final Vector<fConfigObject> array = mySession.getConfiguration();
                        for (int i = 0; i < array.size(); i++)
                        {
                            nConfigGroup config;
                            try
                            {
                                config = new nConfigGroup(array.elementAt(i));
                                // Boolean.valueOf gives true only for "true", ignoring case, so
                                // any other value sets isEmbedded to false; a missing entry leaves
                                // it unchanged.
                                if (config.getName().equalsIgnoreCase("EnvironmentConfig"))
                                {
                                    nConfigEntry entry = config.find("Embedded");

                                    if (entry!=null)
                                    {
                                        String embedded = entry.getValue();

                                        isEmbedded =Boolean.valueOf(embedded).booleanValue();
                                    }
                                }

                                myConfigObjects.add(config);
                            }
                            catch (Exception e)
                            {

                            }
                        }
                        myCfgListener = new nPkgConfigListener(this);
                        mySession.addConfigListener(myCfgListener);
                    }
                    // Only realms with no mount point or "/" join the JVM-wide realm list.
                    if(myRealm.getMountPoint()==null || myRealm.getMountPoint().equalsIgnoreCase("/"))
                    {
                        synchronized (myRealmLists)
                        {
                            try {
                                // With no matching listed node, this node is added, its name
                                // leaves the pending-creation record, and every listed node
                                // rechecks its waiting realms. A closed listed node is replaced by
                                // this one; a live one is left alone.
                                final nRealmNode remove = (nRealmNode) myRealmLists.find(this);				            
                                if (remove == null)
                                {			    	
                                    myRealmLists.add(this);
                                    myRealmString.remove(getName());
                                    updateWaitingRealms();
                                }	
                                else if (remove.isClosed)
                                {
                                    //Replace the closed instance with this one
                                    this.myRealmLists.remove(remove);
                                    this.myRealmLists.add(this);
                                }
                            } catch (Exception e) {}
                        }
                    }
                }
                catch (nSecurityException e)
                {
                    // Security errors from this block are rethrown after closing the listener and
                    // end in the outer handler.
                    listener.closed(this);
                    throw e;
                }
                catch (Exception e)
                {
                    // Any other loading failure is logged, marks the node unauthorised and
                    // complete, closes a still-connected session, notifies observers and returns
                    // without building the namespace.
                    fLogger.log.report(fLogger.sFatal, e);
                    listener.closed(this);				
                    isAuthorised = false;
                    isNamespaceComplete = true;
                    if (mySession.isConnected())
                    {
                        nAdminSessionFactory.close(mySession);
                        mySession = null;
                    }
                    triggerUpdates(this,false);
                    return;
                }
                try
                {
                    // A failure to build the interface manager is logged and the connection
                    // continues without one.
                    myInterfaceManager = new nInterfaceManager(this);
                }
                catch (Exception e)
                {
                    fLogger.log.report(fLogger.sFatal, e);
                }

                // Channels, data groups and other realms are loaded before subscribing to the
                // status channel from the position getLastEID reports.
                createNameSpace();
                final nStatusChannel nsc = mySession.findStatusChannel();
                nsc.addSubscriber(listener, nsc.getLastEID());
                // When Global Values exists, the configuration listener observes its
                // StatusBroadcast entry and updateInterval takes its value; a missing entry or
                // non-numeric value throws an unchecked exception out of this method.
                final nConfigGroup global = findConfigGroup("Global Values");
                if(global!=null){
                    final nConfigEntry entry = global.find("StatusBroadcast");
                    entry.addObserver(myCfgListener);
                    updateInterval = Long.parseLong(entry.getValue());
                }

                try
                {
                    // Clustering runs only when the runtime enables it; its failures are logged,
                    // runtime ones at log level, and the connection continues.
                    if (nRuntime.sEnableClustering)
                        processCluster();
                }
                catch (Exception e)
                {
                    if (e instanceof RuntimeException){
                        fLogger.log.report(fLogger.sLog,e);
                    }else{
                        fLogger.log.report(fLogger.sInformative,"Could not use process cluster:"+e);
                    }
                }

                // Remote interest and zone managers are created after the namespace and cluster
                // steps.
                myRemoteInterestManager = new nRemoteInterestManager(this);					    
                myZoneManager = new nZoneManager(this);					    

                // Observers are notified before the node is recorded as user-connected under its
                // name.
                triggerUpdates(this,false);
                addUserNode(this);
            }
            catch(nSecurityException e){
                // Both outer handlers close the status listener when it was created and rethrow as
                // admin exceptions.
                if (listener!=null)
                    listener.closed(this);
                throw new nAdminSecurityException(e);
            }
            catch(nBaseClientException e){
                if (listener!=null)
                    listener.closed(this);
                throw new nBaseAdminException(e);
            }
        }
    }

    /**
     * Asks every node in the shared realm list to resolve realms it was waiting on; connectToRealm
     * calls this holding the list's lock.
     */
    private void updateWaitingRealms() 
    {
        for (int i = 0; i < myRealmLists.size(); i++)
        {
            nRealmNode realmNode = (nRealmNode)myRealmLists.elementAt(i);

            realmNode.checkWaitingRealms();
        }

    }

    /**
     * Each waiting name found in the shared list moves its node into myRealmNodes and drops the
     * name; the index steps back after a removal so no name is skipped. With names [a, b] and a
     * found, a is removed at 0, i drops to -1 then rises to 0, and b is checked next.
     */
    private void checkWaitingRealms() {
        for (int i = 0; i < waitingOnRealms.size(); i++) 
        {
            String realmName = waitingOnRealms.get(i);

            if (myRealmLists.find(realmName) != null)
            {
                try {
                    nRealmNode node = (nRealmNode) myRealmLists.find(realmName);
                    myRealmNodes.add(node);
                    this.waitingOnRealms.remove(i);
                    i--;
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Returns the nClusterNode associated with this nRealmNode if any
     * @return nClusterNode associated with this node or null
     */
    public nClusterNode getCluster()
    {
        return myClusterNode;
    }

    /**
     * Asks the server for cluster status; with no cluster name nothing changes. Otherwise an
     * unknown cluster is registered from the request, or this node is added to a known one that
     * lacks it, the cluster is stored, observers notified, the status passed on, and a member
     * configuration built with the status's canBeMaster value.
     */
    protected void processCluster() throws nBaseClientException, nBaseAdminException{
        nClusterNode clusterNode;
        final nClusterRequest request = mySession.getClusterStatus();
        final String clusterName = request.getClusterName();

        if(clusterName != null){
            //Register the cluster if it is not yet known, otherwise join it
            clusterNode = nClusterNode.find(clusterName);
            if(clusterNode == null){
                clusterNode = nClusterNode.registerCluster(request);
            }else if(clusterNode.findNode(getName()) == null){
                clusterNode.addNode(this);
            }
            myClusterNode = clusterNode;

            setHasChanged(true);
            notifyObservers(myClusterNode);

            clusterNode.statusUpdate(request.getStatus());

            myClusterCfg = new nClusterMemberConfiguration(this,request.getStatus().canBeMaster());
        }
    }

    protected void setCluster(final nClusterNode cluster){
        // Stores the cluster and notifies observers with it.
        myClusterNode = cluster;
        triggerUpdates(myClusterNode,false);
    }

    /**
     * Each createACLEntry overload here builds an nRealmACLEntry, so ACL entries made through a
     * realm node are realm entries.
     */
    @Override
    protected nACLEntry createACLEntry(final String name, final BitSet list) throws nAdminIllegalArgumentException
    {
        return new nRealmACLEntry(name, list);
    }


    /**
     * Static form usable without a node; only the principal's name is kept.
     */
    protected static nACLEntry createACLEntry(final fPrincipal name, final BitSet list) throws nAdminIllegalArgumentException
    {
        return new nRealmACLEntry(name.getName(), list);
    }

    protected static nACLEntry createACLEntryStatic(final nSecurityGroup group, final BitSet list) throws nAdminIllegalArgumentException
    {
        return new nRealmACLEntry(group,list);
    }

    @Override
    protected nACLEntry createACLEntry(final nSecurityGroup group, final BitSet list) throws nAdminIllegalArgumentException
    {
        return new nRealmACLEntry(group,list);
    }

    @Override
    protected nACLEntry createACLEntry(final fAclGroup group, final BitSet list) throws nAdminIllegalArgumentException
    {
        return new nRealmACLEntry(group,list);
    }

    public static nACL createACL()
    {
        return new nACL();
    }

    /**
     * Removes the child and notifies observers with it. Ordering or duplicate errors from the
     * sorted vector, recognised by their exact message text ignoring case, become nNodeException;
     * any other error is wrapped in nBaseAdminException.
     */
    @Override
    protected void delNode(final nNode node) throws nBaseAdminException, nNodeException
    {
        try
        {
            myNodes.remove(node);

            triggerUpdates(node, true);
        }
        catch(Exception e)
        {
            final String msg = e.getMessage();

            if(msg != null && (msg.equalsIgnoreCase("Elements not in order") || msg.equalsIgnoreCase("Duplicates not allowed"))){
                throw new nNodeException(node.getName()+" - "+e);
            }else{
                throw new nBaseAdminException("Unknown exception thrown constructing the realm: "+node.getName(),e);
            }
        }
    }


    /**
     * Marks the node changed and notifies observers with the given object, or with no argument
     * when it is null; observer failures are logged so the caller continues. The removed flag is
     * not read.
     */
    protected void triggerUpdates(final Object type, final boolean removed){	
        setChanged();
        try{
            if(type != null){
                notifyObservers(type);
            }else{
                notifyObservers();
            }
        }catch (Throwable e){
            fLogger.log.report(fLogger.sFailure, e);
        }
    }


    protected void addJoin(final nJoinInformation details, final nLeafNode node){
        // After cleanup nulls the queue, joins are dropped.
        if(incompleteJoins != null){
            incompleteJoins.addJoin(details, node);
        }
    }

    protected void addGetJoin(final nLeafNode node){
        // Queues the node for join retrieval, and channels also for durable retrieval; channel
        // leaf nodes are cast to nTopicNode for that.
        getJoins.getJoins(node);
        if (node.isChannel()) {
            getDurables.getDurable((nTopicNode) node);
        }
    }

    /**
     * Waits until every channel of the realm has its durables read from the server.
     * @throws Exception when the timeout (ms) is reached first
     */
    public void waitForDurableInformation(long timeout) throws Exception
    {
        // Polls every 500 ms until every indexed channel has durable information, throwing a plain
        // Exception once a failed check comes more than timeout ms after the start; interrupts
        // during sleep are ignored.
        long start = System.currentTimeMillis();
        while (!nPkgGetDurable.nodesAllHaveDurable(myLeafNodeIndex))
        {
            if (System.currentTimeMillis() - start > timeout)
            {
                throw new Exception("Timeout reached");
            }
            try
            {
                Thread.sleep(500L);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    public void waitForDurableInformation()
    {
        try
        {
            // Long.MAX_VALUE makes the timeout unreachable, so this returns only when all durable
            // information is present.
            waitForDurableInformation(Long.MAX_VALUE);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Exports the realm's configuration (and what the parameters select of its namespace).
     */
    public NirvanaRealm exportConfiguration(ImportExportParametersBuilder parameters)
        throws DatatypeConfigurationException, nBaseClientException, nBaseAdminException
    {
        return new nRealmXMLExport(this, parameters).doExport();
    }

    /**
     * Imports a realm configuration into this realm (what the parameters select of it).
     */
    public void importConfiguration(NirvanaRealm realmToImport, ImportExportParametersBuilder parameters) throws nBaseAdminException, nBaseClientException
    {
        new nRealmXMLImport(this, parameters, realmToImport).doImport();
    }

    /**
     * Groups nodes by name so several nodes for one realm can be recorded. The set is keyed by
     * getName() at call time, so removeUserNode finds it only if the name is unchanged.
     */
    private static void addUserNode(nRealmNode realmNode)
    {
        synchronized (myUserConnectedRealmNodes)
        {
            HashSet entries = myUserConnectedRealmNodes.get(realmNode.getName());
            if (entries == null)
            {
                entries = new HashSet();
                myUserConnectedRealmNodes.put(realmNode.getName(), entries);
            }
            entries.add(realmNode);
        }
    }

    /**
     * The name key is dropped once its set is empty, so the map holds only names with live nodes.
     */
    private static void removeUserNode(nRealmNode realmNode)
    {
        synchronized (myUserConnectedRealmNodes)
        {
            HashSet entries = myUserConnectedRealmNodes.get(realmNode.getName());
            if (entries != null)
            {
                entries.remove(realmNode);
                if (entries.isEmpty())
                    myUserConnectedRealmNodes.remove(realmNode.getName());
            }
        }
    }

    /**
     * Matches this node by name ignoring case; otherwise searches children and then ancestors.
     */
    protected nRealmNode findRealm(final String name)
    {
        if(getName().equalsIgnoreCase(name)){
            return this;
        }

        return scanForRealm(this, name);
    }

    /**
     * Depth-first search: a link node matches on its target realm's name, child realm nodes match
     * on their realm name and are searched in turn, and other containers are searched recursively.
     * If nothing matches, the nearest realm-node ancestor of this node, not of the node argument,
     * repeats findRealm.
     */
    private nRealmNode scanForRealm(final nContainer node, final String name)
    {
        if(node instanceof nLinkNode){
            nRealmNode realmNode = node.getRealmNode();

            if(realmNode != null && realmNode.myRealm != null)
            {
                if(realmNode.myRealm.getName().equalsIgnoreCase(name))
                {
                    return realmNode;
                }
            }
        }

        for(int i = 0; i< node.myNodes.size(); i++)
        {			
            if(node.myNodes.elementAt(i) instanceof nRealmNode)
            {
                nRealmNode realmNode = ((nRealmNode)node.myNodes.elementAt(i));
                if(realmNode.myRealm.getName().equalsIgnoreCase(name))
                {
                    return realmNode;
                }

                nRealmNode returnNode = scanForRealm(realmNode,name);
                if(returnNode != null){
                    return returnNode;
                }
            }
            else if(node.myNodes.elementAt(i) instanceof nContainer)
            {
                nRealmNode returnNode = scanForRealm(((nContainer)node.myNodes.elementAt(i)),name);

                if(returnNode != null){
                    return returnNode;
                }
            }
        }

        nContainer parent = (nContainer) getParent();

        if(parent != null){
            // Climbs past non-realm containers to the nearest realm-node ancestor.
            while(!(parent instanceof nRealmNode))
            {
                parent = (nContainer) parent.getParent();
            }
        }

        if(parent != null)
        {
            nRealmNode returnNode = ((nRealmNode)parent).findRealm(name);
            if(returnNode != null)
            {
                return returnNode;
            }
        }

        return null;
    }

    /**
     * Loads channels (which also fetch myBaseRealm and the scheduler manager), then data groups,
     * then other realms; an exception skips the remaining loads, but the namespace is marked
     * complete regardless.
     */
    private void createNameSpace()
    {
        try
        {
            loadChannels();			
            loadDataGroups();
            loadRealms();			
        }
        catch (Exception e)
        {
            fLogger.log.report(fLogger.sFatal, e);
        }
        isNamespaceComplete = true;
    }

    /**
     * For each realm the server reports, other than this one and not already linked: mounted
     * realms are always scheduled for creation; root realms found by nNodeUtilities.findRealmNode
     * are linked; otherwise the first node to meet the realm records it and schedules creation,
     * and later nodes wait for it by name. All of this runs under the shared list lock.
     */
    private void loadRealms() throws Exception
    {
        final Vector<nSecureRealm> realmStats = mySession.getRealmStats();

        if (realmStats == null) return;

        myNoOfRealms = realmStats.size();

        synchronized (myRealmLists)
        {	
            for (int i = 0;i<realmStats.size();i++)
            {   	
                final nSecureRealm realm = realmStats.elementAt(i);

                //Skip this realm itself
                if (realm.getName().equalsIgnoreCase(getName()))
                {
                    continue;
                }
                else if (!isMemberOfRealmList(realm.getName()))
                {
                    // The realm's connection list is reordered before any creation job is queued
                    // for it.
                    shuffleConnectionList(realm);

                    if(realm.getMountPoint() != null && !realm.getMountPoint().equalsIgnoreCase("/"))
                    {
                        realmCreationThreads.add(new nPkgThreadUpdate(this, realm, myUsername, myPassword));
                    }
                    else
                    {
                        nRealmNode node = nNodeUtilities.findRealmNode(realm.getName());

                        if (node == null)
                        {
                            if (myRealmString.find(realm) == null)
                            {
                                myRealmString.add(realm);
                                realmCreationThreads.add(new nPkgThreadUpdate(this, realm, myUsername, myPassword));		    			
                            }
                            else
                            {
                                this.waitingOnRealms.add(realm.getName());
                            }
                        }
                        else
                        {
                            myRealmNodes.add(node);	    			
                        }
                    }
                }
            }        
        }
    }

    /**
     * Takes the port after the second colon of this session's remote id and moves the first
     * connection with that port to the front of the vector getConnections returns. For an id
     * "nsp:host:9000" the port is 9000, so a 9000 entry at index 2 moves to index 0. Parse
     * failures, or an id without a second colon, leave the order as is.
     */
    private void shuffleConnectionList(nSecureRealm realm) throws nSessionNotConnectedException 
    {
        String id = mySession.getRemoteId();

        if (id!=null)
        {
            try
            {
                //The port follows the second ':' of the remote id
                int port = Integer.parseInt(id.substring(id.indexOf(":", id.indexOf(":")+1)+1));

                Vector<fConnectionDetails> connections = realm.getConnections();

                for (int i = 0; i < connections.size(); i++)
                {
                    fConnectionDetails details = connections.elementAt(i);

                    if(details.getPort() == port && i != 0)
                    {
                        connections.removeElementAt(i);
                        connections.insertElementAt(details, 0);
                        break;
                    }
                }
            }
            catch(Throwable t){}
        }		
    }

    /**
     * Builds the data group container from the session's data groups with the new listener, wires
     * the container into that listener and creates the default group node.
     */
    private void loadDataGroups() throws nRequestTimedOutException, nSessionPausedException,
    nSessionNotConnectedException, nSecurityException,
    nUnexpectedResponseException, nBaseAdminException
    {


        this.myDataGroupListener = new nPkgDataGroupListener();

        // Holding the listener's monitor means anything synchronizing on the listener blocks until
        // the container and default group exist.
        synchronized (myDataGroupListener)
        {
            this.myDataGroupsContainer =(nDataGroupsContainer)this.parseName(mySession.getDataGroups(this.myDataGroupListener));
            this.myDataGroupListener.setContainer(this.myDataGroupsContainer);
            this.defaultGroup = new nDataGroupNode(mySession.getDefaultDataGroup(), this.myDataGroupsContainer);
        }
    }

    /**
     * Creates the scheduler manager unless scheduling is off or the server is embedded (a security
     * refusal leaves it null), fetches this realm's security descriptor, then indexes every
     * non-service channel as a leaf node. With enhanced admin enabled, each service is matched to
     * service channels whose name ends with the service name and indexed as a service node.
     */
    private void loadChannels() throws Exception
    {
        if (nRuntime.sEnableScheduling && !isEmbedded)
        {
            try
            {
                myManager = new nSchedulerManager(this);
            }
            catch (nSecurityException e)
            {
                myManager = null;
            }
        }

        myBaseRealm = mySession.getRealmStats(myName);

        final Vector<nSecureChannel> channelStats = mySession.getChannelStats();		
        if (channelStats!=null)
        {
            for (int i = 0;i<channelStats.size();i++)
            {
                final nSecureChannel base = channelStats.elementAt(i);
                // Channels with the p2p marker are service channels and are handled in the service
                // step below.
                if (!base.getName().contains(p2p)){
                    try
                    {

                        // A channel that fails to parse or index is logged and the rest continue.
                        nNode node = parseName(base.getName(),base);

                        myLeafNodeIndex.add(new nPkgLeafNodeIndex(base.getAttributes().getUniqueId(), (nLeafNode)node));
                    }
                    catch(Exception e)
                    {
                        fLogger.log.report(fLogger.sFatal, e);
                    }
                }
            }

            // Join and durable retrieval start only when channel stats were returned, after all
            // channels are indexed.
            getJoins.execute();
            getDurables.execute();
        }


        if(nRuntime.sEnhancedAdminFunction){
            try {    		
                myFactory = new nServiceFactory(mySession);
            } catch (Exception e1) {
                fLogger.log.report(fLogger.sFailure, e1);
            }
            if(myFactory != null){
                Enumeration<nServiceInfo> services = myFactory.getAllServices();
                while(services.hasMoreElements()){
                    final nServiceInfo service = services.nextElement();

                    for(int i = 0; i < channelStats.size(); i++){
                        final nSecureChannel base = channelStats.elementAt(i); 
                        // One service can match several service channels, giving one service node
                        // per matching channel.
                        if (base.getName().contains(p2p) && base.getName().endsWith(service.getName())){
                            try
                            {
                                nServiceNode node = (nServiceNode)parseName(service.getName(),service,myFactory,base);
                                myServiceNodeIndex.add(new nPkgServiceNodeIndex(base.getAttributes().getUniqueId(), node,node.getName()));
                            }
                            catch (Exception e)
                            {
                                fLogger.log.report(fLogger.sFatal, e);
                            }
                        }
                    }
                }
                // The factory is observed so later service changes reach this node.
                myFactory.addObserver(new nPkgServiceObserver(this));	
            }
        }
    }


    /**
     * Case-insensitive name match against myRealmNodes only; realms pending creation or waited on
     * are not members.
     */
    protected boolean isMemberOfRealmList(final String name)
    {
        for (int j=0;j<this.myRealmNodes.size();j++)
        {
            if (((nRealmNode)myRealmNodes.elementAt(j)).getName().equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    /**
     * Refreshes other realms from a new server list: adds newly reported ones, then drops link
     * nodes and realm nodes the list no longer names. Errors are logged, a lost connection by
     * message only.
     */
    protected void updateRealms()
    {
        try
        {
            final Vector<nSecureRealm> realmStats = mySession.getRealmStats();

            if (realmStats == null) return;

            myNoOfRealms = realmStats.size();
            addRealmNodes(realmStats);			
            removeUnusedLinkNodes(realmStats);		
            removeUnusedRealmNodes(realmStats);
        }
        catch (Exception e)
        {
            if (e instanceof nSessionNotConnectedException)
            {
                fLogger.log.report(fLogger.sFailure, "updateRealms failed - "+e);
            }else{
                fLogger.log.report(fLogger.sFailure, e);
            }
        }


    }

    /**
     * Stale links are collected first and removed afterwards, so the index is not changed while
     * being walked; a link whose realm node has this realm's name is always kept.
     */
    private void removeUnusedLinkNodes(final Vector<nSecureRealm> realmStats) throws nBaseAdminException
    {
        nLinkNode node;
        boolean found;
        final Vector<nLinkNode> lostLinks = new Vector<nLinkNode>();


        for (int i =0; i < myLinkNodes.size();i++)
        {
            node = (nLinkNode)this.myLinkNodes.elementAt(i);
            if (!node.getRealmNode().getName().equalsIgnoreCase(getName()))
            {
                found = false;
                for (int j=0;j<realmStats.size();j++)
                {
                    if (realmStats.elementAt(j).getName().equalsIgnoreCase(node.getRealmNode().myRealm.getName()))
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    lostLinks.add(node);
            }
        }


        for (final nLinkNode element : lostLinks)
        {	
            myLinkNodes.remove(element);
            delNode(element);
            triggerUpdates(element,false);
        } 
    }

    /**
     * Drops realm nodes the server no longer reports. A dropped node absent from the JVM-wide root
     * list is also removed from the tree, emptied and closed; one that is listed is only unlinked
     * from this node.
     */
    private void removeUnusedRealmNodes(final Vector<nSecureRealm> realmStats) throws Exception
    {
        nRealmNode node;
        boolean found;
        final Vector<nRealmNode> lostLinks = new Vector<nRealmNode>();

        for (int i =0; i < myRealmNodes.size();i++)
        {
            node = (nRealmNode)this.myRealmNodes.elementAt(i);
            if (!node.getName().equalsIgnoreCase(getName()))
            {
                found = false;
                for (final nSecureRealm r : realmStats)
                {
                    if (r.getName().equalsIgnoreCase(node.getName()))
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    lostLinks.add(node);
            }
        }


        for (final nRealmNode element : lostLinks)
        {	
            myRealmNodes.remove(element);

            // Removal from the tree happens before emptying and closing the node.
            if(myRealmLists.find(element) == null){
                removeRealm(element.getName(), this);
                element.myNodes.removeAllElements();
                element.close();
            }

            triggerUpdates(element,false);
        } 
    }

    /**
     * Same decisions as loadRealms, except that connection lists are not reordered, an
     * already-recorded realm is not added to the waiting list, newly linked nodes notify
     * observers, and the shared list lock is not taken.
     */
    private void addRealmNodes(final Vector<nSecureRealm> realmStats) throws Exception
    {
        for (int i = 0;i<realmStats.size();i++)
        {   	
            //Locate each reported realm in the namespace or schedule its creation
            final nSecureRealm realm = realmStats.elementAt(i);

            final String realmName = realm.getName();

            if (realmName.equalsIgnoreCase(getName())) continue;

            if (!isMemberOfRealmList(realmName))
            {			
                if(realm.getMountPoint() != null && !realm.getMountPoint().equalsIgnoreCase("/")){
                    realmCreationThreads.add(new nPkgThreadUpdate(this, realm, myUsername, myPassword));
                }
                else
                {
                    nRealmNode node = nNodeUtilities.findRealmNode(realm.getName());

                    if (node == null)
                    {                     
                        if (myRealmString.find(realm) == null){
                            myRealmString.add(realm);
                            realmCreationThreads.add(new nPkgThreadUpdate(this, realm, myUsername, myPassword));
                        }			    	

                    }
                    else
                    {
                        myRealmNodes.add(node);
                        triggerUpdates(node,false);
                    }
                }     
            }
        }
    }   


    public void createPkgThreadUpdate(nSecureRealm base){
        // Queues a creation job for the given realm with this node's credentials.
        realmCreationThreads.add(new nPkgThreadUpdate(this, base, myUsername, myPassword));
    }

    /**
     * Returns the default DataGroupNode associated with this RealmNode
     */
    public nDataGroupNode getDefaultDataGroup(){
        return defaultGroup;
    }
    /**
     * Returns the data group listener given to the session.
     * 
     * @return the nDataGroupListener
     */
    public nDataGroupListener getDataGroupListener(){
        return myDataGroupListener;
    }

    /**
     * Calls remove(true) on each removable child; the first failure stops the walk and propagates.
     */
    private void searchNodes(final Enumeration<SortedObject> nodes) throws nUnsupportedRemoveException, nNodeException
    { 	
        Object object = null;

        while (nodes.hasMoreElements())
        {
            object = nodes.nextElement();
            if (object instanceof nRemovable)
            {
                ((nRemovable)object).remove(true);
            }
        }
    }

    /**
     * Closes every realm node in the subtree; a realm node's children are walked after it closes,
     * and other containers are walked without being closed.
     */
    private void closeRemoteSessions(final Enumeration children)
    {
        Object child;
        while(children.hasMoreElements())
        {
            child = children.nextElement();
            if(child instanceof nRealmNode){
                ((nRealmNode)child).close();
                closeRemoteSessions(((nRealmNode)child).getNodes());

            } else if(child instanceof nContainer){
                closeRemoteSessions(((nContainer)child).getNodes());
            }

        }
    }

    /**
     * When the channel's session is not the destination's, the destination switches to the realm
     * behind a link node whose server name matches, the last match winning. The destination's
     * stats are scanned for the exact channel name: an already indexed unique id reuses its node,
     * otherwise the stat is parsed into a new leaf node and indexed. Null when nothing matches.
     */
    private nLeafNode registerChannel(nRealmNode dest, final nChannel channel) throws nNodeException, nBaseAdminException, nBaseClientException
    {
        nLeafNode result = null;

        nSecureChannel base;
        // Sessions are compared by identity.
        if (channel.getSession()!=dest.mySession)	
        {
            for (int i = 0; i < myLinkNodes.size();i++)
            {
                final nRealmNode n = ((nLinkNode)myLinkNodes.elementAt(i)).getRealmNode();

                if (n.mySession.getServerRealmName().equalsIgnoreCase(channel.getSession().getServerRealmName()))
                {
                    dest = n;
                }
            }
        }

        final Vector<nSecureChannel> array = dest.mySession.getChannelStats(channel.getName());

        for (int i =0; i < array.size(); i++)
        {
            base = array.elementAt(i);
            if (base.getName().equals(channel.getName()))
            {
                final nPkgLeafNodeIndex leaf = (nPkgLeafNodeIndex) dest.myLeafNodeIndex.find(base.getAttributes().getUniqueId());
                if (leaf == null)
                {
                    result = (nLeafNode)dest.parseName(base.getName(),base);
                    try
                    {
                        dest.myLeafNodeIndex.add(new nPkgLeafNodeIndex(base.getAttributes().getUniqueId(), result));
                    } catch (Exception e) {
                        fLogger.log.report(fLogger.sFatal, e);
                    }
                }
                else
                {
                    result = leaf.myNode;
                }
            }
        }

        return result;
    }

    /**
     * A redirected queue's realm is found in the JVM-wide root list by server realm name, and its
     * absence throws. Unlike registerChannel, the first exact name match is returned at once and
     * indexing errors propagate.
     */
    private nLeafNode registerQueue(nRealmNode dest, final nQueue queue) throws Exception, nNodeException, nBaseClientException
    {
        nLeafNode result = null;

        nSecureChannel base;

        if (queue.getSession()!=dest.mySession)
        {
            dest = (nRealmNode)myRealmLists.find(queue.getSession().getServerRealmName());
            if (dest == null)
                throw new Exception("Unable to locate redirected realm");
        }

        final Vector<nSecureChannel> array = dest.mySession.getChannelStats(queue.getName());

        for (int i =0; i < array.size(); i++)
        {
            base = array.elementAt(i);
            if (base.getName().equals(queue.getName()))
            {
                final nPkgLeafNodeIndex leaf = (nPkgLeafNodeIndex) dest.myLeafNodeIndex.find(base.getAttributes().getUniqueId());
                if (leaf == null)
                {
                    result = (nLeafNode)dest.parseName(base.getName(),base);
                    dest.myLeafNodeIndex.add(new nPkgLeafNodeIndex(base.getAttributes().getUniqueId(), result));
                }
                else
                {
                    result = leaf.myNode;
                }
                return result;
            }
        }
        return result;
    }

    /**
     * Each child realm, and each realm behind a link node, gets the full timeout, so total waiting
     * can exceed it; other containers are searched recursively.
     */
    private void scanChildren(final Enumeration children, final long timeout) throws Exception
    {
        Object child;
        while (children.hasMoreElements())
        {
            child = children.nextElement();
            if (child instanceof nRealmNode)
                ((nRealmNode)child).waitForEntireNameSpace(timeout);
            else if (child instanceof nLinkNode)
                ((nLinkNode)child).getRealmNode().waitForEntireNameSpace(timeout);
            else if (child instanceof nContainer)
                scanChildren(((nContainer)child).getNodes(),timeout);
        }
    }


    /**
     * Depth-first search for realm or link nodes with the given name, ignoring case. A matching
     * realm node is deleted from its parent and from both shared lists; a matching link node only
     * from its parent. A match ends the scan at its own level, while enclosing levels keep
     * scanning their remaining children.
     */
    private void removeRealm(final String name, final nContainer node) throws Exception
    {
        Object child;
        Enumeration children = node.getNodes();

        while (children.hasMoreElements())
        {
            child = children.nextElement();
            if (child instanceof nRealmNode)
            {
                final nRealmNode r = (nRealmNode) child;
                if (r.getName().equalsIgnoreCase(name))
                {
                    final nNode parent = r.myParent;
                    ((nContainer)parent).delNode((nNode)r);
                    myRealmLists.remove(r);
                    myRealmString.remove(r.myRealm.getName());
                    break;
                }
            }
            else if (child instanceof nLinkNode)
            {
                final nLinkNode r = (nLinkNode) child;
                if (r.getName().equalsIgnoreCase(name))
                {
                    final nNode parent = r.myParent;
                    ((nContainer)parent).delNode((nNode)r);
                    break;
                }
            }
            else if(child instanceof nContainer)
            {
                removeRealm(name, (nContainer)child);
            }
        }
    }

    /**
     * Uses the realm name, or the mount point when it is longer than one character, so "/" keeps
     * the name while "/east" gives "/east"; with no realm set it falls back to myName.
     */
    @Override
    protected String getInternalName()
    {
        String result = myName;

        if (myRealm != null)
        {
            result = myRealm.getName();

            if(myRealm.getMountPoint() != null && myRealm.getMountPoint().length()>1){
                result = myRealm.getMountPoint();
            }
        }

        return result;
    }

    /**
     * Returns the nDataGroupsContainer which contains the data group nodes
     * associated with this RealmNode
     */
    public nDataGroupsContainer getDataGroups()
    {
        return this.myDataGroupsContainer;
    }

    /**
     * Consumed events are ignored.
     */
    public void onMessage(final nConsumeEvent ce) {
    }
    /**
     * Method to add a remote Realm node to a cluster.
     * @throws nNameSpaceConflictException
     * @throws nRequestTimedOutException
     * @throws nSessionPausedException
     * @throws nRealmUnreachableException
     * @throws nIllegalArgumentException
     * @throws nSessionNotConnectedException
     * @throws nRealmNotFoundException
     * @throws nUnexpectedResponseException
     * @throws nRealmAlreadyBoundException
     */
    protected void addClusterRealm(final nRealm realm, final nAdminSession wrapRealm, final String path, final String password)
    throws nSecurityException, nNameSpaceConflictException,
    nRequestTimedOutException, nSessionPausedException,
    nRealmUnreachableException, nIllegalArgumentException,
    nSessionNotConnectedException, nRealmNotFoundException,
    nUnexpectedResponseException, nRealmAlreadyBoundException
    {
        // Passes the cluster realm request straight to the session; its exceptions reach the
        // caller unchanged.
        mySession.addRemoteClusterNode(realm, wrapRealm, path, password);
    }

    public nNode findDatagroup(final String name)
    {
        // Searches the data group container; an illegal-argument error is logged and gives null.
        final nDataGroupsContainer dataGroups = getDatagroupContainer();

        nNode node = null;

        try {
            node = dataGroups.findNode(name);
        } catch (nAdminIllegalArgumentException e) {
            fLogger.log.report(fLogger.sFatal, e);
        }

        return node;
    }
    /**
     * Returns the nSecurityGroupManager which is used for security 
     * group matters
     */
    public nSecurityGroupManager getSecurityGroupManager(){
        // Created lazily when create did not make one, for example when create's steps failed.
        if(this.securityGroupManager == null){
            this.securityGroupManager = new nSecurityGroupManager(this);
        }
        return this.securityGroupManager;
    }
    /**
     * For each removed group name, builds an entry for that group with an empty permission set and
     * removes it from every indexed leaf node's ACL and from this realm's ACL, telling observers
     * of each. Errors for a single leaf, for the realm ACL (such as none being cached yet) and for
     * a single name are swallowed so the rest still run.
     */
    protected void removeLocalGroupReferences(final String[] names){

        for (final String element : names)
        {
            try
            {
                final nACLEntry entry = createACLEntry(new nSecurityGroup(element), new BitSet(0));

                for (int j=0;j<myLeafNodeIndex.size();j++)
                {
                    try
                    {
                        final nACL acl = ((nPkgLeafNodeIndex)myLeafNodeIndex.elementAt(j)).myNode.getACLs();
                        synchronized(acl)
                        {
                            acl.remove(entry);
                            acl.sendToObservers(entry);
                        }
                    }
                    catch(Exception e)
                    {}
                }
                try
                {
                    // The realm ACL is both notified as a monitor, waking any thread waiting on
                    // it, and told to notify its observers.
                    synchronized (myACLs)
                    {
                        myACLs.remove(entry);
                        myACLs.notify();
                        myACLs.notifyObservers(entry);
                    }
                }
                catch (Exception e) {}
            }
            catch (Exception e)
            {}
        }

    }

    public nRemoteInterestManager getRemoteInterestManager()
    {
        return myRemoteInterestManager;
    }

    public nZoneManager getZoneManager()
    {
        return myZoneManager;
    }
}
