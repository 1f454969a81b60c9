package com.zalvavio.nirvana.server.store;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.collections.ByteArrayWrapper;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fFilterConnection;
import com.zalvavio.foundation.io.fReconnectionHandler;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.persist.fBufferedEventManager;
import com.zalvavio.foundation.persist.fEventIterator;
import com.zalvavio.foundation.persist.fEventManagementThread;
import com.zalvavio.foundation.persist.fMemoryMappedManager;
import com.zalvavio.foundation.persist.fMixedEventManager;
import com.zalvavio.foundation.persist.fOffHeapManager;
import com.zalvavio.foundation.persist.fPersistantEventManager;
import com.zalvavio.foundation.persist.fRelayEventManager;
import com.zalvavio.foundation.persist.fReliablenEventManager;
import com.zalvavio.foundation.security.fDeregisterGroupUpdate;
import com.zalvavio.foundation.security.fSecurityGroupManager;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.system.memory.Constants;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nPublishedJoin;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nChannelKey;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nChannelStatus;
import com.zalvavio.nirvana.base.nConnectionArray;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nException;
import com.zalvavio.nirvana.base.nGroupedConnectionList;
import com.zalvavio.nirvana.base.nMulticastStateListener;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.cluster.fanout.nClusterQueueEngine;
import com.zalvavio.nirvana.server.cluster.io.nQueueInterceptConnection;
import com.zalvavio.nirvana.server.cluster.io.nQueueRequestConnection;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.fanout.nAsyncTransactionQueueDelivery;
import com.zalvavio.nirvana.server.fanout.nChannelEngine;
import com.zalvavio.nirvana.server.fanout.nConnectionDelivery;
import com.zalvavio.nirvana.server.fanout.nFanoutEngine;
import com.zalvavio.nirvana.server.fanout.nJMSChannelEngine;
import com.zalvavio.nirvana.server.fanout.nQueueDelivery;
import com.zalvavio.nirvana.server.fanout.nQueueEngine;
import com.zalvavio.nirvana.server.fanout.nUpdateChannelEngine;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.interest.nRemoteInterestManager;
import com.zalvavio.nirvana.server.join.nJoinHandler;
import com.zalvavio.nirvana.server.join.nLocalJoinEventHandler;
import com.zalvavio.nirvana.server.join.nRemoteJoinEventHandler;
import com.zalvavio.nirvana.server.recovery.cRecoveryDaemon;
import com.zalvavio.nirvana.server.recovery.nRecoveryData;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;
import com.zalvavio.nirvana.server.store.durable.nDurableNameManager;
import com.zalvavio.nirvana.server.store.helper.nIteratorConnection;
import com.zalvavio.nirvana.server.store.transaction.cTXClusterRequestQueue;
import com.zalvavio.nirvana.server.store.transaction.nQueueCommitManager;
import com.zalvavio.nirvana.server.tlr;
import com.zalvavio.nirvana.server.transactions.cTXHandler;
import com.zalvavio.nirvana.server.transactions.cTXManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Server side store for a channel or queue, tracking its connections, interest and event store
 */
public final class cChannelList extends nChannelList
{
    /** provide connection grouping on classic channels */
    public static boolean sEnableConnectionGrouping = true; 

    /** The window size of the iterator */
    public static int sIteratorWindowSize = 100;

    private static boolean sSharedDurableHonourCapacity = true;
    private static long scTotalConnections;

    /**
     * Has shared durable forced honour capacity
     * @return
     */
    public static boolean isSharedDurableHonourCapacity()
    {
        return sSharedDurableHonourCapacity;
    }

    /**
     * Set if shared durable store allows capacity overwrite
     * @param honourCapacity
     */
    public static void setSharedDurableHonourCapacity(boolean honourCapacity)
    {
        sSharedDurableHonourCapacity = honourCapacity;
    }

    private final static AtomicLong sAliasCounter = new AtomicLong(0);
    private static final boolean sCacheOnReload;
    private static final boolean sEnableCaching;

    static
    {
        boolean cor = false;
        // The flag defaults to true. A value that does not parse as true turns it off.
        String value = fEnvironment.getProperty("CacheOnReload", "true");
        if(value != null && value.length() > 0)
        {
            cor = Boolean.parseBoolean(value);
        }
        sCacheOnReload = cor;

        boolean ec = false;
        value = fEnvironment.getProperty("EnableCaching", "true");
        if(value != null && value.length() > 0)
        {
            ec = Boolean.parseBoolean(value);
        }
        sEnableCaching = ec;
    }

    /**
     * gets the total number of connections made to stores
     * @return number of connections
     */
    public static long getTotalConnections()
    {
        return scTotalConnections;
    }

    private static byte[] setupAlias()
    {
        // Aliases are "g" plus a counter shared by the whole process, so the first store gets "g1"
        // and no two stores share one.
        return fStringByteConverter.convert("g"+sAliasCounter.incrementAndGet());
    }

    private final transient byte[] myAlias = setupAlias();

    private boolean isDeleted = false;
    private nFanoutEngine myFanoutEngine;
    
    /* Commit Manager List for Pop Queues */
    private LinkedHashMap<String, nQueueCommitManager> myQueueCommitList;
    /* Queue Timeout Manager */
    private nQueueTimeoutManager myQTM;
    
    /* Queue Requests */
    private final List<nConnectionDelivery> myQueueRequests = new ArrayList<nConnectionDelivery>();
    /* Transaction Manager */
    private cTXHandler myTransactionManager;
    /* Named subscribers for durables */
    private nNamedSubscriberMgr myNamedSubscribers;
    /* Durables of the store, by name and id */
    private nDurableNameManager myDurableManager;
    /* The durable this store is the shared queue of, if any */
    private nDurableImpl mySharedDurable;
    /* Open channel iterators by connection and id */
    private cStoreIteratorManager myIteratorManager;
    /* Channel Iterators */
    private nConnectionArray channelIterators;
    /* Protection for multiple joins */
    private final Vector<nJoinHandler> currentJoins = new Vector<nJoinHandler>();
    private nConnectionArray connectionListeners;
    private nConnectionArray purgeListeners;
    private Long2ObjectOpenAddressingHashMap<Vector> transactions;
    private boolean clusterInterest; //cached status
    private boolean clusterNeedToStore; //cached status

    /* variables used by the hasPermission check */
    private transient fSubject myLastCheck;
    private transient long myLastPerm;
    private transient boolean myLastResult;

    private cChannelInterestListener myInterestListener;
    private nMulticastStateListener myMulticastListener;
    private final StoreTask myStoreTask = new StoreTask(this);
    private cJMSEngineWorker myJMSWorker = null;

    private Object myWriteLock;
    private int myWriteLockCount = 0;
    private boolean hasRecovered = false;
    private boolean recoveryStarted = false;
    private boolean noCapacityOverwrite = false;
    private boolean forceClientWait = false;
    private boolean syncWrites = false;
    private int myClusterQueueId =-1;

    private ArrayList<cDeleteListener> myDeleteListeners = new ArrayList<cDeleteListener>();
  
    /* Cluster Transaction requests coming to this store */
    private cTXClusterRequestQueue myTXClusterQueue; 
    private nIndexManagement myEventManager;
    private fEventManagementThread myEventThread;
    private cEventCacheCreator myCacheCreator;
    private boolean invalidatedACLCache;
    private final Object joinMutex = new Object();
    private final Boolean stampDictionary;

    /**
     * create a new channel using the specified attributes, 
     * creates a new array of connections to empty, 
     * restart this channel
     * 
     * @param attrib the channel attributes
     */
    public cChannelList(nChannelAttributes attrib )
    {
        this(attrib, -1);
    }

    /**
     * create a new channel using the specified attributes, 
     * creates a new array of connections to empty, 
     * restart this channel
     * 
     * @param attrib the channel attributes
     * @param lastEid  
     */
    public cChannelList(nChannelAttributes attrib, long lastEid)
    {
        this(attrib, lastEid, true);
    }

    /**
     * create a new channel using the specified attributes,
     * @param attributes
     * @param startEid
     * @param autoRestart if it wants its store to auto restart
     */
    public cChannelList(nChannelAttributes attributes, long startEid, boolean autoRestart)
    {
        super(attributes);
        myAttributes = attributes;

        // Metadata value -1 forces dictionary stamping off and 1 forces it on. Any other value
        // leaves stampDictionary null, so getStampDictionary falls back to the server-wide
        // setting.
        switch (myAttributes.getMetaData().getInt("StampDictionary"))
        {
            case nConstants.DICTIONARY_STAMPING_DISABLED:
            stampDictionary = false;
            break;
            case nConstants.DICTIONARY_STAMPING_ENABLED:
            stampDictionary = true;
            break;
            default:
            stampDictionary = null;
            break;
        }

        // Without a data directory the constructor returns before setup(), so the event manager,
        // connection lists and event store stay unset.
        if(fEnvironment.getDataDir() == null)
        {
            fLogger.log.report(fLogger.sLog,"DATADIR is not defined");
            return;
        }
        setup();
        if (autoRestart){
            try {
                restart( startEid );
            } catch (Exception e) {
                fLogger.log.report(fLogger.sFailure, e);
            }
        }
    }

    /**
     * initialise this channel from the event input stream
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public cChannelList( fEventInputStream in ) throws IOException, ClassNotFoundException
    {
        this(in, null);
    }

    /**
     * initialise this channel from the event input stream
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public cChannelList( fEventInputStream in, fSecurityGroupManager manager ) throws IOException, ClassNotFoundException
    {
        streamStatic(in);
        // Same mapping as the attribute constructor; it must run after streamStatic has filled in
        // myAttributes.
        switch (myAttributes.getMetaData().getInt("StampDictionary"))
        {
            case nConstants.DICTIONARY_STAMPING_DISABLED:
            stampDictionary = false;
            break;
            case nConstants.DICTIONARY_STAMPING_ENABLED:
            stampDictionary = true;
            break;
            default:
            stampDictionary = null;
            break;
        }
        setup();
    }

    /**
     * gets the index manager
     * @return the index manager
     */
    public nIndexManagement getEventIndexManager ()
    {
        return myEventManager;
    }

    /**
     * gets the alias of this store
     * @return this aliases
     */
    public byte[] getAlias()
    {
        return myAlias;
    }
    
    /**
     *  Acquires the re-entrant write lock of this store for the current thread
     */
    public synchronized void requestWriteLock()
    {
        // Re-entrant: the owning thread only increases the hold count. Other threads wait on this
        // monitor, which is released while waiting, and re-check at least once a second even if no
        // notify arrives.
        while (myWriteLock != null)
        {
            if (myWriteLock == Thread.currentThread())
            {
                myWriteLockCount++;
                return;
            }
            try
            {
                wait(1000);
            }
            catch (InterruptedException e)
            {
            }
        }
        myWriteLock = Thread.currentThread();
        myWriteLockCount = 1;
    }

    /**
     *  Releases one hold of the write lock of this store
     */
    public synchronized void releaseWriteLock()
    {
        myWriteLockCount--;
        if (myWriteLockCount == 0)
        {
            myWriteLock = null;
            notify();
        }
    }
    
    /**
     * determines if the force client wait flag is set
     * @return have we set force client wait
     */
    public boolean isForceWaitSet()
    {
        return forceClientWait;
    }

    /**
     * informs the force client wait fag
     * @param value the setting to assign to force wait
     */
    public void setForceWait(boolean value)
    {
        forceClientWait = value;
    }
    
    /**
     * gets the cluster queue id 
     * @return the cluster queue id
     */
    public int getClusterQueueId()
    {
        return myClusterQueueId;
    }

    /**
     * sets the cluster queue id
     * @param value the value to assign
     */
    public void setClusterQueueId(int value)
    {
        myClusterQueueId = value;
    }

    /**
     * gets the transaction manager 
     * @return the transaction handler manager
     */
    public cTXHandler getTransactionManager()
    {
        // The handler is chosen on first use from the cluster-wide flag and kept, even if that
        // flag changes later.
        if (myTransactionManager == null)
        {
            if (getAttributes().isClusterWide())
                myTransactionManager = cTXManager.getInstance().getManager("cluster");
            else
                myTransactionManager = cTXManager.getInstance().getManager("local");
        }
        return myTransactionManager;
    }

    /**
     * validate the subjects permission against a channel
     * @param s the subject to check
     * @param perm the permission to check
     * @param cluster is this for a cluster
     */
    @Override
    public boolean  check(fSubject s, long perm, boolean cluster){
        // The everyone-permission flag follows the server constant at each check, so changes to
        // the constant take effect without restarting the store.
        if(ignoreEveryonePermission != cConstants.sIgnoreEveryoneUserIfExplicit){
            ignoreEveryonePermission = cConstants.sIgnoreEveryoneUserIfExplicit;
        }
        // The permission result is cached for the last subject and permission pair only, comparing
        // the subject by identity. Any other pair, or a set invalidation flag, checks again and
        // replaces the cache.
        synchronized (this)
        {
            if ((s == myLastCheck) && (perm == myLastPerm) && !invalidatedACLCache)
                return myLastResult;
        }
        // With ACL override on, a subject passing the realm node check for permission 8 is
        // allowed without touching the cache.
        if (cConstants.sAllowACLOverride)
        {
            if (tlr.getInstance().getLocalRealmNode().check(s, 8L))
                return true;
        }
        boolean lr = super.check(s, perm, cluster);
        synchronized (this)
        {
            myLastCheck = s;
            myLastPerm = perm;
            myLastResult = lr;
        }
        return lr;
    }

    /**
     * gets the event manager thread
     * @return the thread used to perform this operation
     */
    public final fEventManagementThread getEventManagementThread()
    {
        return myEventThread;
    }

    /**
     * sets the event manager thread
     * @param thread the thread used to perform this operation
     */
    public final void setEventManagementThread(fEventManagementThread thread)
    {
        myEventThread = thread;
    }

    /**
     * registers the multicast listener
     * @param callback the callback to inform
     */
    public void registerMulticastListener(nMulticastStateListener callback)
    {
        myMulticastListener = callback;
    }

    /**
     * unregisters the multicast listener
     */
    public void deregisterMulticastListener()
    {
        myMulticastListener = null;
    }

    /**
     * regiesters an interest listener
     * @param callback 
     */
    public void registerInterestListener(cChannelInterestListener callback)
    {
        myInterestListener = callback;
    }

    /**
     * unregisters the listener
     */
    public void deregisterInterestListener()
    {
        myInterestListener = null;
    }

    /**
     * gets the interest on the cluster
     * @return 
     */
    public boolean getClusterInterest()
    {
        return clusterInterest;
    }

    /**
     * gets any need to store for this cluster
     * @return 
     */
    public boolean getClusterNeedToStore()
    {
        return clusterNeedToStore;
    }

    /**
     * sets the clusters interest and also the need to store
     * @param interest 
     * @param needToStore 
     */
    public void setClusterOverride(boolean interest, boolean needToStore)
    {
        setClusterOverride(interest, needToStore, false);
    }

    public synchronized void addDeleteListener(cDeleteListener listener)
    {
        myDeleteListeners.add(listener);
    }


    /**
     * sets the clusters interest and also the need to store
     * @param interest 
     * @param needToStore 
     */
    public void setClusterOverride(boolean interest, boolean needToStore, boolean skipStoreTask)
    {
        // The cluster flags are changed under the store lock; the interest manager is told only
        // after the lock is released.
        synchronized(this)
        {
            _setClusterOverride(interest, needToStore, skipStoreTask);
        }
        // Cannot notify my listeners while locked (could cause possible deadlock)
        notifyInterestManagerOfChange();
    }

    /**
     * sets the clusters interest and also the need to store, but doesn't notifiy listeners
     * @param interest
     * @param needToStore
     */
    private void _setClusterOverride(boolean interest, boolean needToStore, boolean skipStoreTask)
    {
        // Nothing happens unless either cluster flag actually changes.
        if ((clusterInterest != interest) || (clusterNeedToStore != needToStore))
        {
            clusterInterest = interest;
            clusterNeedToStore = needToStore;
            // When the cluster no longer shows interest, the local interest flags are cleared too.
            if (hasInterest && (clusterInterest != hasInterest))
            {
                setHasInterest(false,false);
            }
            // If the cluster still needs storage, or the caller asked to skip it, a pending store
            // task is left alone. Otherwise it is cancelled and interest is worked out again from
            // the local state.
            if (clusterNeedToStore || skipStoreTask)
            {
                // Go on
            }
            else
            {
                if (myStoreTask.isScheduled())
                {
                    fThreadScheduler.getInstance().delTask(myStoreTask);
                    myStoreTask.isScheduled = false;
                }
                testForInterest(false);
            }
        }
    }

    /**
     * validate the current list of connections that are attached to this channel
     */
    public void validateConnections()
    {
        // Invalidate all ACL caches, so that we dont have stale subject
        //    information held in the cache for interest listeners.
        myLastCheck = null;
        myLastPerm = 0;
        
        Vector sessions = new Vector();
        // Offending connections are only collected while the store and list locks are held. They
        // are closed later by SessionTerminator on the common pool, so closing sessions never runs
        // under these locks.
        synchronized (this)
        {
            for (fBaseConnection bc: channelConnections.getArray())
            {
                if (!check(bc.getSubject(),64L, false))
                        sessions.add(bc);
            }
            
            synchronized (recoveryConnectionsLock)
            {
                for (int x=0;x < recoveryConnections.size();x++)
                {
                    Object rc = recoveryConnections.get(x);
                    if (rc instanceof nQueueDelivery)
                    {
                        nQueueDelivery qd = (nQueueDelivery)rc;
                        if (qd.getConnection().getSubject() != null)
                        {
                            if (!check(qd.getConnection().getSubject(),1024L, false))
                                sessions.add(qd.getConnection());
                        }
                    }
                }
            }
            synchronized(myQueueRequests)
            {
                for (int x=0;x < myQueueRequests.size();x++)
                {
                    nConnectionDelivery cd = myQueueRequests.get(x);
                    if (cd instanceof nQueueDelivery)
                    {
                        nQueueDelivery qd = (nQueueDelivery)cd;
                        fSubject s = qd.getConnection().getSubject();
                        if (s != null)
                        {
                            if (!check(s,1024L, false))
                            {
                                sessions.add(qd.getConnection());
                            }
                        }
                    }
                }
            }
        }
        fThreadPool.getCommonThreadPool().addTask(new SessionTerminator(sessions));
    }
    
    /**
     * gets the fannout engine
     * @return the engine 
     */
    public nFanoutEngine getFanoutEngine()
    {
        return myFanoutEngine;
    }

    /**
     * restart this channel
     */
    public void restart()
    {
        restart(-1);
    }

    /**
     * restart this channel
     * @param lastId the starting ID to use the engine
     */
    public void restart(long lastId)
    {
        restart1(lastId);
        // With no cluster running, both cluster flags are forced to false and the interest manager
        // is told about the change.
        if (!nClusterManager.isStarted())
        {
            _setClusterOverride(false, false,false);
            notifyInterestManagerOfChange();
        }
    }

    /**
     * create the fannout engine
     */
    private void createFanoutEngine()
    {
        // Mode 100 gets one of the channel engines. The JMS engine also gets a worker, which
        // executeCleanup and canStore use to clear space.
        if (getAttributes().getChannelMode() == nConstants.CHAN_MODE_NORMAL)
        {
            if (getAttributes().isUseJMSEngine())
            {
                try
                {
                    fLogger.println(fLogger.sLog,"Startup: Using JMS Style fanout engine for " + getAttributes().getFullName());
                }
                catch (nBaseClientException e)
                {
                }
                myFanoutEngine = new nJMSChannelEngine(this);
                myJMSWorker = new cJMSEngineWorker(this);
            }
            else
            {
                if (getAttributes().isEventUpdateEngine() && getAttributes().getChannelMode() == nConstants.CHAN_MODE_NORMAL)
                {
                    myFanoutEngine = new nUpdateChannelEngine(this);
                    // The update engine is registered to receive events as the store is restored;
                    // restart1 removes it once loading is done.
                    myEventManager.setRestoreListener((nUpdateChannelEngine)myFanoutEngine);
                }
                else
                {
                    myFanoutEngine = new nChannelEngine(this);
                }
            }
        }
        else
        {
            // Every mode other than 100 gets queue engines and a new commit manager map. On a
            // second restart this replaces the map and drops the managers it held.
            myQueueCommitList = new LinkedHashMap<String, nQueueCommitManager>();
            if (getAttributes().isClusterWide())
            {
                myFanoutEngine = new nClusterQueueEngine(this); // Cluster Queue
            }
            else
            {
                myFanoutEngine = new nQueueEngine(this); // Queue
            }
        }
    }

    /**
     * replaces a cluster queue engine with a local queue engine
     */
    public void resetFanoutEngine()
    {
        // Only a cluster queue engine is replaced. Channel engines and local queue engines are
        // left alone.
        if (getAttributes().getChannelMode() != nConstants.CHAN_MODE_NORMAL)
        {
            if (myFanoutEngine instanceof nClusterQueueEngine)
                myFanoutEngine = new nQueueEngine(this); // Queue
        }
    }

    /**
     * restart this channel
     * @param lastId the id to start at
     */
    protected void restart1(long lastId )
    {
        // A publish key name is cut at its first "[" before it is registered; for example
        // "price[2]" becomes "price", with the depth taken from the key.
        if(myAttributes.getPublishKeys() != null) {
            for (int i=0;i<myAttributes.getPublishKeys().length;++i) {
                String firstChar = myAttributes.getPublishKeys()[i].getName();
                int strLocation;
                strLocation = firstChar.indexOf("[");
                if(strLocation != -1){
                    firstChar = firstChar.substring(0,strLocation);
                }

                myEventManager.addKey(new nChannelKey(firstChar, myAttributes.getPublishKeys()[i].getDepth()));
            }
        }
        createFanoutEngine();

        // A store file in the older "<name>.mem" layout is renamed to "<name><unique id in
        // hex>.mem"; for example a store "orders" with unique id 255 becomes "ordersff.mem". A
        // failed rename is only logged.
        String file = fEnvironment.getDataDir() + File.separator + myAttributes.getName() + ".mem";
        // newName is the base file name for every store type below, so it must match the name
        // confirmUniqueID passes to performMaintenance.
        String newName = fEnvironment.getDataDir() + File.separator + myAttributes.getName() + Long.toHexString(myAttributes.getUniqueId());
        File f = new File(file);
        if (fFile.exists(f))
        {
            if (f.renameTo(new File(newName+".mem")))
                fLogger.log.report(fLogger.sLog,"Renamed channel file to new format " + newName);
            else
                fLogger.log.report(fLogger.sLog,"Renamed channel file to new format " + newName + " failed");
        }

        boolean localCacheOnReload = false;
        boolean localEnableCaching = fBufferedEventManager.getAllowCaching();
        boolean localEnableStoreBuffer = fBufferedEventManager.getEnableBufferedReads();
        int localStoreBufferSize = fBufferedEventManager.getBufferSize();

        int batchSyncSize = fBufferedEventManager.getDefaultBatchSize();
        int batchSyncTime = fBufferedEventManager.getMaxTimeBetweenSync();
        int slotSize = 512;
        int slots = 100;

        fEventDictionary md = myAttributes.getMetaData();
        if (md != null)
        {
            // Store metadata is read only for types 1, 2, 3, 4, 7 and 8. Any other type, such as
            // 5, keeps the global defaults.
            switch(myAttributes.getType())
            {
                case nConstants.CHAN_RELIABLE:
                case nConstants.CHAN_PERSISTENT:
                case nConstants.CHAN_MIXED:
                case nConstants.CHAN_SIMPLE:
                case nConstants.CHAN_OFF_HEAP:
                case nConstants.CHAN_PAGED:
                    if (md.containsKey("SyncOnWrite"))
                    {
                        syncWrites = md.getBoolean("SyncOnWrite");
                        if (syncWrites)
                            fLogger.println(fLogger.sLog,"Startup> Enabling sync on write for " + getName() + ", This will impact overall write performance on this store");
                    }
                    if (md.containsKey("SyncBatchSize"))
                    {
                        batchSyncSize = md.getInt("SyncBatchSize");

                    }
                    if (md.containsKey("SyncTime"))
                    {
                        batchSyncTime = md.getInt("SyncTime");
                    }
                    if (md.containsKey("CacheOnReload"))
                    {
                        localCacheOnReload = md.getBoolean("CacheOnReload");
                        if (localCacheOnReload)
                            fLogger.println(fLogger.sLog,"Startup> Enabling cache on reload for " + getName());
                    }
                    // HonourCapacity is only read when a positive event limit is configured; with
                    // a limit of 0 it stays off.
                    if (md.containsKey("HonourCapacity") && myAttributes.getMaxEvents() > 0)
                    {
                        noCapacityOverwrite = md.getBoolean("HonourCapacity");
                        if (noCapacityOverwrite)
                            fLogger.println(fLogger.sLog,"Startup> Enabling capacity honoring for " + getName() + ", This will ensure no events can be published onto this store while it has reached it's capacity");
                    }
                    if (md.containsKey("EnableCaching"))
                    {
                        localEnableCaching = md.getBoolean("EnableCaching");
                        if (!localEnableCaching)
                            fLogger.println(fLogger.sLog,"Startup> Disabling caching for " + getName() + ", This will impact overall read performance on this store");
                    }
                    if (md.containsKey("EnableStoreBuffering"))
                    {
                        localEnableStoreBuffer = md.getBoolean("EnableStoreBuffering");
                        if (!localEnableStoreBuffer)
                            fLogger.println(fLogger.sLog,"Startup> Disabling read buffering for " + getName() + ", This will impact overall read performance on this store");
                    }
                    if (md.containsKey("StoreBufferSize"))
                    {
                        localStoreBufferSize = (int)md.getLong("StoreBufferSize");
                        if (localStoreBufferSize != fBufferedEventManager.getBufferSize()) 
                            fLogger.println(fLogger.sLog,"Startup> Adjusting read buffer size for " + getName() + " to " + localStoreBufferSize);
                    }
                    break;
            }
        }

        // The process-wide switches win over per-store metadata. A store asking for cache on
        // reload or caching still gets it turned off when the global flag is false.
        if (!sCacheOnReload)
        {
            if (localCacheOnReload)
                fLogger.println(fLogger.sAudit,"Cache on reload is being overridden and disabled for " + getName());
            localCacheOnReload = false;
        }
        if (!sEnableCaching)
        {
            if(localEnableCaching)
                fLogger.println(fLogger.sAudit,"Enable caching is being overridden and disabled for " + getName());
            localEnableCaching = false;
        }
        int type = myAttributes.getType();
        long maxEvents = myAttributes.getMaxEvents();
        // With HonourCapacity on, the event store is built with a limit of 0 and so never drops
        // events itself. canStore then applies the configured limit by delaying and rejecting
        // publishers.
        if (noCapacityOverwrite)
        {
            maxEvents = 0;
            fLogger.println(fLogger.sAudit,"Startup> Configuring store to dynamically allow capacity to exceed specified limit for " + getName());
        }
        long ttl = myAttributes.getTTL();
        switch (type)
        {
            // Persistant Only
            case nConstants.CHAN_PERSISTENT:
                myEventStore = new fPersistantEventManager(newName, nEventFactory.getDefault(), lastId, myEventManager, ttl, maxEvents, syncWrites, localEnableCaching, localEnableStoreBuffer, localStoreBufferSize, localCacheOnReload);
            break;
            // MemSync Store
            case nConstants.CHAN_RELIABLE:
            case nConstants.CHAN_SIMPLE:
                myEventStore = new fReliablenEventManager(newName,type==nConstants.CHAN_RELIABLE, lastId, myEventManager, ttl, maxEvents);
                break;
            // Relay Store
            case nConstants.CHAN_TRANSIENT:
                myEventStore = new fRelayEventManager(newName);
                break;
            // MixedStore Store
            case nConstants.CHAN_MIXED:
                myEventStore = new fMixedEventManager(newName, nEventFactory.getDefault(), lastId, myEventManager, ttl, maxEvents,(syncWrites),(localEnableCaching),(localEnableStoreBuffer), localStoreBufferSize, (localCacheOnReload));
            break;
            // Offheap store
            case nConstants.CHAN_OFF_HEAP:
                // If the off-heap store cannot be built, an IOException falls back to a reliable
                // store, so the channel still starts.
                try
                {
                    myEventStore = new fOffHeapManager(newName, nEventFactory.getDefault(), myEventManager, ttl, maxEvents,localEnableCaching);
                }
                catch (IOException e)
                {
                    fLogger.println(fLogger.sAudit,"Unable to load OffHeap Event Store, deferring to Reliable Event Store - " + e);
                    myEventStore = new fReliablenEventManager(newName, true, lastId, myEventManager, ttl, maxEvents);
                }
                break;
            // Memory mapped store
            case nConstants.CHAN_PAGED:
                // The memory-mapped store falls back to the persistent store when mapping is not
                // supported or its constructor throws.
                try
                {
                    if (Constants.sMappingSupported)
                        myEventStore = new fMemoryMappedManager(newName, nEventFactory.getDefault(), myEventManager, lastId, ttl, maxEvents,slotSize,slots);
                    else
                        fLogger.println(fLogger.sAudit,"Unable to load Memory Mapped Event Store, functionality not supported on this platform due to JDK bugs");
                }
                catch (Exception e)
                {
                    fLogger.println(fLogger.sAudit,"Unable to load Memory Mapped Event Store, deferring to Persistent Event Store - " + e);
                }
                if (myEventStore == null)
                    myEventStore = new fPersistantEventManager(newName, nEventFactory.getDefault(), lastId, myEventManager, ttl, maxEvents, syncWrites, localEnableCaching, localEnableStoreBuffer, localStoreBufferSize, localCacheOnReload);
                break;
        }

        // Corruption is checked before the sync settings and the format update are applied, so
        // maintenance runs on the freshly opened files.
        checkForCorruption();

        if (myEventStore instanceof fBufferedEventManager)
        {
            fBufferedEventManager bem = (fBufferedEventManager)myEventStore;
            bem.setSyncBatchSize(batchSyncSize);
            bem.setSyncBatchTime(batchSyncTime);
        }

        if (myEventStore.hasOldVersion())
        {
            // The log level is raised to 7 only so the format-update messages are printed, then
            // restored to the caller's level.
            int level = fLogger.getLogLevel();
            fLogger.setLogLevel(7);
            fLogger.println(fLogger.sLog,"Store will now be updated to new format " + getName());
            myEventStore.performMaintenance();
            fLogger.println(fLogger.sLog,"Store completed update to new format " + getName());
            fLogger.setLogLevel(level);
        }

        // The status last EID is taken from the store only after loading and any maintenance, so
        // it reflects the store as reloaded.
        myStatus.setLastEid(myEventStore.getLastKey());

        restarted = true;

        // The update engine is the restore listener only while the store loads in this method; it
        // is cleared here, so later reloads do not call it unless createFanoutEngine sets it
        // again.
        myEventManager.setRestoreListener(null);
    }
    
    /**
     * check for corruption in the store, and perform maintenance if deemed needed
     */
    private void checkForCorruption()
    {
        
        if ((myEventStore instanceof fBufferedEventManager) && ((fBufferedEventManager)myEventStore).isCorrupted())
        {
            fLogger.log.report(fLogger.sLog, "The file " + getName() + " appears to be a corrupt channel/queue. Attempting a store maintenance to correct problem."); 
            myEventStore.performMaintenance();
        }
    }

    /**
     * Determines if this stores files are corrupt
     * @return true if corrupt 
     */
    public boolean isCorrupt()
    {
        if (myEventStore != null && (myEventStore instanceof fBufferedEventManager))
            return ((fBufferedEventManager)myEventStore).isCorrupted();
        return false;
    }
    

    /**
     * add an element to the recovery list
     */
    public final synchronized void putRecoveryConnection(nConnectionDelivery value)
    {
        synchronized (recoveryConnectionsLock)
        {
            if(!recoveryConnections.contains(value)) {
                recoveryConnections.add(value);
                
            }
        }
        testForInterest(false);
    }

    /**
     * add an element to the recovery list
     */
    public final synchronized void putRecoveryConnection(fBaseConnection value)
    {
        synchronized (recoveryConnectionsLock)
        {
            if(!recoveryConnections.contains(value)) {
                recoveryConnections.add(value);
            }
        }
        testForInterest(false);
    }

    /**
     * removes a specific object from the recovery queue
     */
    public final synchronized void removeRecoveryConnection(int i)
    {
        synchronized (recoveryConnectionsLock)
        {
            recoveryConnections.remove(i);
        }
    }

    /**
     * removes a specific object from the recovery queue
     */
    public final synchronized void removeRecoveryConnection(nConnectionDelivery value)
    {
        boolean rc;
        synchronized (recoveryConnectionsLock)
        {
            rc = recoveryConnections.remove(value);
        }
        // As above, forcing storage only when the delivery was actually in the list.
        if (rc)
            testForInterest(true);
    }

    /**
     * removes a specific object from the recovery queue
     */
    public final synchronized void removeRecoveryConnection(fBaseConnection value)
    {
        // The removal is by equality first. If nothing was removed, only the first entry with the
        // same connection ID is removed, to cover a connection that reconnected as a new object.
        boolean retVal = false;
        synchronized (recoveryConnectionsLock)
        {
            int size = recoveryConnections.size();
            recoveryConnections.remove(value);
            if(size == recoveryConnections.size()) {
                // we may also be looking for another recovery attempt with this connection
                for (int u=0;u<recoveryConnections.size();u++) {
                    Object q = recoveryConnections.get(u);
                    if(q instanceof fBaseConnection && ((fBaseConnection)q).getID().equals(value.getID())) {
                        recoveryConnections.remove(u);
                        retVal = true;
                        break;
                    }
                }
            } else {
                retVal = true;
            }
        }
        // Interest is tested with forceStore only when something was removed, so events keep being
        // stored after a recovering client leaves.
        if (retVal)
            testForInterest(true);
    }

    /**
     * gets the size of the recovery vector
     * @return
     */
    public synchronized int getRecoveryConnectionSize()
    {
        return recoveryConnections.size();
    }

    /**
     * gets a specific object from the recovery queue
     */
    public synchronized Object getRecoveryConnection(int i)
    {
        synchronized (recoveryConnectionsLock)
        {
            return recoveryConnections.get(i);
        }
    }

    /**
     * gets a specific object from the recovery queue
     * note this method searches the recoveryConnections vector for the connection so a
     * set of unique connection id's must be used
     */
    public synchronized Object getRecoveryConnection(fBaseConnection value)
    {
        // Matching depends on what the delivery wraps. An intercept connection matches itself or
        // the connection it wraps, a request connection matches by ID ignoring case, and any other
        // connection matches by identity. Bare connections match by identity or by ID ignoring
        // case.
        synchronized (recoveryConnectionsLock)
        {
            for (int x = 0; x < recoveryConnections.size(); x++) {
                Object al = recoveryConnections.get(x);
                if(al instanceof nConnectionDelivery) {
                    nConnectionDelivery cd = (nConnectionDelivery)al;

                    if (cd.getConnection() instanceof nQueueInterceptConnection) {
                        if (cd.getConnection() == value)
                            return al;
                        else if (((nQueueInterceptConnection)cd.getConnection()).getConnection() == value)
                            return al;
                    } else if (cd.getConnection() instanceof nQueueRequestConnection) {
                        if (((nQueueRequestConnection)cd.getConnection()).getID().equalsIgnoreCase(value.getID()))
                            return al;
                    } else if (cd.getConnection() == value) {
                        return al;
                    }
                } else if (al instanceof fBaseConnection) {

                    if (al == value)
                        return al;
                    else if (((fBaseConnection)al).getID().equalsIgnoreCase(value.getID()))
                        return al;
                }
            }
            return null;
        }
    }

    /**
     *gets the individual event joins associated with the channel
     * @return the vector of joins for this channel
     */
    @Override
    public Vector<nJoinHandler> loadJoinInfo(){
        Vector<nJoinHandler> fh = new Vector<nJoinHandler>();
        // Build the status info for the joins
        for(int i=0;i<getJoins().size();i++) {
            nJoinHandler jh = getJoins().elementAt(i);
            if (jh instanceof nLocalJoinEventHandler) {
                nLocalJoinEventHandler joinHandlerLoop = (nLocalJoinEventHandler)jh;
                if (joinHandlerLoop.getDestination().isClusterWide()) {
                    if (joinHandlerLoop.getSource().isClusterWide()) {
                        fh.add(joinHandlerLoop);
                    }
                }
            }
        }
        return fh;
    }

    /**
     *gets the remote joins associated with the channel
     * @return the vector of joins for this channel
     */
    @Override
    public Vector<nJoinHandler> loadRemoteJoinInfo(){
        Vector<nJoinHandler> fh = new Vector<nJoinHandler>();
        // Build the status info for the remote joins
        for(int i=0;i<getJoins().size();i++) {
            nJoinHandler jh = getJoins().elementAt(i);
            if (jh instanceof nRemoteJoinEventHandler) {
                fh.add((nRemoteJoinEventHandler)jh);
            }
        }
        return fh;
    }

    /**
     * is multicasting enabled on this channel
     * @return
     */
    public boolean isMulticastEnabled()
    {
        return myAttributes.getMetaData().containsKey("EnableMulticast") && myAttributes.getMetaData().getBoolean("EnableMulticast");
    }

    /**
     *  add a queue request connection
     * @param o the delivery to add
     */
    public final void addQueueRequest(nConnectionDelivery o)
    {
        synchronized (myQueueRequests)
        {
            myQueueRequests.add(o);
            // The timeout manager is created on the first request and watches the same request
            // list.
            if(myQTM == null) {
                myQTM = new nQueueTimeoutManager(myQueueRequests);
            }
            myQTM.setQueued();
            // The first queued request switches both interest flags on and tells the interest
            // listener straight away.
            if(myQueueRequests.size() !=0 && !hasInterest) {
                setHasInterest(true, true);
                if(myInterestListener != null) {
                    myInterestListener.interestHasChanged(this, hasInterest, needToStore);
                }
            }
            if (cConstants.debug)
                fLogger.println(fLogger.sAudit, "Added queue request for " + o.getConnection().getID() + " " + o.getId());
        }
    }
    
    /**
     * Sets the hasinetrest flags
     * @param global
     * @param local
     */
    private void setHasInterest(boolean global, boolean local)
    {
        hasInterest = global;
        hasLocalInterest = local;
        notifyInterestManagerOfChange();
    }

    /**
     * informs the interest manager if this channel becomes interesting
     */
    private void notifyInterestManagerOfChange()
    {
        if (nRemoteInterestManager.hasStarted())
        {
            nRemoteInterestManager.getInstance().setInterest(this, hasLocalInterest);
        }
    }

    /**
     * converts a connection into the equivilent delivery object
     * @param value
     * @return
     */
    public final nConnectionDelivery findQueueDelivery(fBaseConnection value) {
        synchronized (myQueueRequests)
        {
            for (int x = 0; x < myQueueRequests.size(); x++)
            {
                nConnectionDelivery cd = myQueueRequests.get(x);
                if(cd.getConnection() != null) {
                    if (cd.getConnection().getID().equalsIgnoreCase(value.getID()))
                    {
                        return cd;
                    }
                }
            }
            return null;
        }
    }

    /**
     *  removes the associated queue subscriber, 
     *  also closes any queue requests associated
     *  @param bc the connection to check
     */
    public final boolean removeQueueSubscriber(fBaseConnection bc)
    {
        return removeQueueSubscriber(bc, true);
    }
    
    /**
     *  removes the associated queue subscriber, 
     *  also closes any queue requests associated
     *  @param bc the connection to check
     *  @param deleteConnection also remove the connection from the channel connections
     */
    public final boolean removeQueueSubscriber(fBaseConnection bc, boolean deleteConnection)
    {
        boolean retVal = false;
        synchronized (myQueueRequests)
        {
            // Each request's own connection is unwrapped from a filter or intercept wrapper before
            // the identity comparison with bc.
            for (int x=0;x < myQueueRequests.size();x++)
            {
                nConnectionDelivery cd = myQueueRequests.get(x);
                fBaseConnection bo = null;
                nEvent qRequest = cd.getRequest();
                if(qRequest != null) {
                    if (qRequest instanceof nPopQueue) 
                        bo = ((nPopQueue)qRequest).getConnection();
                    else if (qRequest instanceof nChannelIterate)
                        bo = ((nChannelIterate)qRequest).getConnection();
                }
                if(bo != null) {

                    if (bo instanceof fFilterConnection) {
                        bo = ((fFilterConnection)bo).getConnection();
                    } else if (bo instanceof nQueueInterceptConnection) {
                        bo = ((nQueueInterceptConnection)bo).getConnection();
                    }

                    if (bo == bc)
                    {
                        closeRequestByConnection(qRequest, bo);
                        myQueueRequests.remove(x);
                        // A transactional async delivery is closed before it is rolled back.
                        if(cd instanceof nAsyncTransactionQueueDelivery){
                            nAsyncTransactionQueueDelivery ad = (nAsyncTransactionQueueDelivery)cd;
                            ad.close();
                            ad.rollback(-1);
                        }
                        // The loop index steps back after a removal so the next entry is not
                        // skipped; every matching request is removed, not just the first.
                        x--;
                        myStatus.setCurrentQueueRequests(getQueueRequestsSize());
                        // Don't break, still need to ensure all are removed
                    }
                }
            }
        }
        // The commit manager kept under this connection's ID is rolled back and removed too.
        if (myQueueCommitList != null)
        {
            nQueueCommitManager qcm = myQueueCommitList.get(bc.getID());
            if (qcm != null)
                delCommitManager(qcm);
        }

        // When deleteConnection is false, the connection stays in the channel connections; only
        // its queue requests and recovery entries are cleaned up.
        if(deleteConnection) {
            // A connection with no subject is removed without a user key.
            if(bc.getSubject() == null) {
                if (myFanoutEngine instanceof nChannelEngine)
                    ((nChannelEngine)myFanoutEngine).getAsyncEngine().removeDisconnectedConnection(bc);
                retVal = channelConnections.removeConnection(bc.getID(), null, bc) != null;
            } else {
                if (myFanoutEngine instanceof nChannelEngine)
                    ((nChannelEngine)myFanoutEngine).getAsyncEngine().removeDisconnectedConnection(bc);
                retVal = channelConnections.removeConnection(bc.getID(),  bc.getSubject().getUserByteWrapper(), bc) != null;
            }
        }

        // Remove from the recovery sections too...

        synchronized(this) {
            synchronized(recoveryConnectionsLock)
            {
                if (recoveryConnections == null)
                    return retVal;
                for (int x=0;x < recoveryConnections.size();x++)
                {
                    Object o = recoveryConnections.get(x);

                    // Only the first recovering transactional delivery for this connection ID is
                    // removed, then closed, and its commit manager rolled back.
                    if (o instanceof nAsyncTransactionQueueDelivery)
                    {
                        nAsyncTransactionQueueDelivery ad = (nAsyncTransactionQueueDelivery)o;
                        if (ad.getConnection().getID().equalsIgnoreCase(bc.getID()))
                        {
                            recoveryConnections.remove(x);
                            ad.close();
                            if (ad.getCommitManager() != null)
                                ad.getCommitManager().rollback(0);
                            break;
                        }
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * returns the number of connection that are waiting synchronously for data
     * @return
     */
    public final long getQueueRequestsSize()
    {
        synchronized (myQueueRequests)
        {
            return myQueueRequests.size();
        }
    }

    /**
     * adds a queue delivery to the channels subscriber list, 
     * creates a timeout manager for the queue if one is not currently present
     * @param o the delivery to add to the channel
     */
    public void addQueueDelivery(nConnectionDelivery o)
    {
        synchronized (myQueueRequests)
        {
            // The connection totals only grow when the delivery was not already queued, so adding
            // the same delivery twice does not double-count it.
            if(!myQueueRequests.contains(o))
            {
                myQueueRequests.add(o);
                myStatus.setTotalNoOfConnections(myStatus.getTotalNoOfConnections()+1);
                myStatus.setCurrentQueueRequests(getQueueRequestsSize());
            }

            if(myQueueRequests.size() !=0 && !hasInterest) {
                setHasInterest(true, true);
                if(myInterestListener != null) {
                    myInterestListener.interestHasChanged(this, hasInterest, needToStore);
                }
            }

        }
    }
    /**
     * gets the queue delivery at the given index
     * @param index
     * @return
     */
    public nConnectionDelivery getQueueDelivery(int index)
    {
        synchronized (myQueueRequests)
        {
            return myQueueRequests.get(index);
        }
    }
    /**
     * is this delivery being served by the queue manager
     * @param cd the delivery to find
     * @return
     */
    public boolean containsQueueDelivery(nConnectionDelivery cd){
        synchronized (myQueueRequests)
        {
            return myQueueRequests.contains(cd);
        }
    }
    /**
     * delete a queue delivery from the current queue engine
     * @param cd the delivery to remove
     */
    public void delQueueDelivery(nConnectionDelivery cd)
    {

        synchronized (myQueueRequests)
        {
            myQueueRequests.remove(cd);
            // Interest is only re-tested when the last queue request leaves and there are no
            // direct connections either.
            if(myQueueRequests.size() == 0 && hasInterest && channelConnections.size() == 0)
            {
                testForInterest(false);
                if(myInterestListener != null) {
                    myInterestListener.interestHasChanged(this, hasInterest, needToStore);
                }
            }
        }
    }

    /**
     *   Closes all outstanding queue requests
     */
    private void closeAllQueueRequests()
    {
        synchronized (myQueueRequests)
        {
            for (nConnectionDelivery cd: myQueueRequests)
            {
                closeRequest(cd.getRequest());
            }
        }
    }

    /**
     *   Sends the request back on the connection it came from
     */
    private void closeRequest(nEvent request)
    {
        fBaseConnection bc = null;
        if (request instanceof nPopQueue)
            bc = ((nPopQueue)request).getConnection();
        else if (request instanceof nChannelIterate)
            bc = ((nChannelIterate)request).getConnection();
        if(bc != null) {
            if (bc instanceof fFilterConnection) {
                bc =  ((fFilterConnection)bc).getConnection();
            } else if (bc instanceof nQueueInterceptConnection) {
                bc = ((nQueueInterceptConnection)bc).getConnection();
            }
            try {
                bc.write(request);
            } catch (Exception e) {
                fLogger.log.report(fLogger.sInformative, "closeRequest: Exception while sending event on connection remove");
                fLogger.log.report(fLogger.sInformative, e);
            }
        }
    }

    /**
     *   Sends the request back on the given connection
     */
    private void closeRequestByConnection(nEvent request, fBaseConnection bc)
    {
        if(bc == null) {
            closeRequest(request);
        }else {
            try {
                bc.write(request);
            } catch (Exception e) {
                fLogger.log.report(fLogger.sInformative, "closeRequestByConnection: Exception while sending event on connection remove");
                fLogger.log.report(fLogger.sInformative, e);
            }
        }
    }
    /**
     * adds a new queue commit manager
     * @param qcm
     */
    public synchronized void addCommitManager(nQueueCommitManager qcm)
    {
        try
        {
            if (myQueueCommitList == null)
                myQueueCommitList = new LinkedHashMap<String, nQueueCommitManager>();
            myQueueCommitList.put(qcm.getId(), qcm);
        }
        catch (Exception e)
        {
            fLogger.log.report(fLogger.sFailure,"Could not create commit manager");
            fLogger.log.report(fLogger.sFailure,e);
        }
    }
    /**
     * gets a commit manager
     * @param name
     * @return
     */
    public synchronized nQueueCommitManager getCommitManager(String name)
    {
        if (myQueueCommitList == null) return null;
        return myQueueCommitList.get(name);
    }
    /**
     * deletes a commit manager
     * @param qcm
     */
    public synchronized void delCommitManager(nQueueCommitManager qcm)
    {
        qcm.rollback(0);
        if (myQueueCommitList != null)
            myQueueCommitList.remove(qcm.getId());
    }

    /**
     * gets all of the commit managers
     * @return
     */
    public synchronized List<nQueueCommitManager> getAllCommitManagers()
    {
        ArrayList<nQueueCommitManager> list = new ArrayList<nQueueCommitManager>();
        for (nQueueCommitManager l: myQueueCommitList.values())
            list.add(l);

        synchronized (myQueueRequests)
        {
            for (int x=0;x < myQueueRequests.size();x++)
            {
                nConnectionDelivery cd = myQueueRequests.get(x);
                if (cd instanceof nAsyncTransactionQueueDelivery)
                {
                    nAsyncTransactionQueueDelivery ad = (nAsyncTransactionQueueDelivery)cd;
                    if (ad.getCommitManager() != null)
                    {
                        list.add(ad.getCommitManager());
                    }
                }
            }
        }

        synchronized (recoveryConnectionsLock)
        {
            for (int x=0;x < recoveryConnections.size();x++)
            {
                Object o = recoveryConnections.get(x);
                if (o instanceof nAsyncTransactionQueueDelivery)
                {
                    nAsyncTransactionQueueDelivery ad = (nAsyncTransactionQueueDelivery)o;
                    if (ad.getCommitManager() != null)
                        list.add(ad.getCommitManager());
                }
            }
        }
        return list;
    }

    /**
     * gets the commit manager
     * @param bc the connection to check
     * @return null if there is not a queue commit manager associated with the connection
     */
    public synchronized nQueueCommitManager getCommitManager(fBaseConnection bc)
    {
        if (myQueueCommitList == null)
            return null;

        nQueueCommitManager qcm = myQueueCommitList.get(bc.getID());

        if (qcm == null) {
            synchronized (myQueueRequests) {
                for (int x=0;x < myQueueRequests.size();x++)
                {
                    nConnectionDelivery cd = myQueueRequests.get(x);
                    if (cd instanceof nAsyncTransactionQueueDelivery)
                    {
                        nAsyncTransactionQueueDelivery ad = (nAsyncTransactionQueueDelivery)cd;
                        if (ad.getConnection().getID().equalsIgnoreCase(bc.getID()))
                        {
                            qcm = ad.getCommitManager();
                            break;
                        }
                    }
                }
            }
        }

        if (qcm == null) {
            synchronized (recoveryConnectionsLock) {
                for (int x=0;x < recoveryConnections.size();x++)
                {
                    Object o = recoveryConnections.get(x);
                    if (o instanceof nAsyncTransactionQueueDelivery)
                    {
                        nAsyncTransactionQueueDelivery ad = (nAsyncTransactionQueueDelivery)o;
                        if (ad.getConnection().getID().equalsIgnoreCase(bc.getID()))
                        {
                            qcm = ad.getCommitManager();
                            break;
                        }
                    }
                }
            }
        }
        return qcm;
    }
    /**
     * displays all of the commit managers
     */
    public synchronized void displayCommitManager()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Dumping commit managers for ").append(getName());
        for (nQueueCommitManager l: myQueueCommitList.values())
            sb.append(l.toString());

        synchronized (myQueueRequests)
        {
            for (int x=0;x < myQueueRequests.size();x++)
            {
                nConnectionDelivery cd = myQueueRequests.get(x);
                if (cd instanceof nAsyncTransactionQueueDelivery)
                {
                    nAsyncTransactionQueueDelivery ad = (nAsyncTransactionQueueDelivery)cd;
                    sb.append("**** Queue Delivery *****\n");
                    sb.append(ad.getCommitManager().toString());
                }
                else
                {
                    sb.append("**** Queue Delivery *****\n");
                    sb.append(cd.toString());
                }
            }
        }
        fLogger.println(fLogger.sLog,sb.toString());
    }

    /**
     * returns the commit manager object
     * @return
     */
    public LinkedHashMap<String, nQueueCommitManager> getCommitManager()
    {
        return myQueueCommitList;
    }
    /**
     * gets the named subscriber manager to allow the data to be updated
     * @return the manager for the named subscribers associated to this channel
     */
    public final nNamedSubscriberMgr getNamedManager()
    {
        // Created on first use. Only types 1, 2 and 3 keep named subscribers on disk, in "<data
        // dir>/<store name>.nsb"; all other types keep them in memory only.
        if(myNamedSubscribers == null) {
            int type = myAttributes.getType();
            boolean disk = type == 3 || 
            type == 2 || 
            type == 1;
            myNamedSubscribers = new nNamedSubscriberMgr(fEnvironment.getDataDir() + File.separator + myAttributes.getName() + ".nsb", getLastEID(),disk, this);
        }
        return myNamedSubscribers;
    }
    /**
     * gets the durable manager of this store, loading its saved durables on first use. Types 1, 2
     * and 3 keep them on disk in "<data dir>/<store name><hex id>.dur"; all other types in memory only.
     * @return the durable manager of this store
     */
    public final synchronized nDurableNameManager getDurableManager()
    {
        if(myDurableManager == null) {
            int type = myAttributes.getType();
            boolean disk = type == 3 || type == 2 || type == 1;
            myDurableManager = nDurableNameManager.createInstance(fEnvironment.getDataDir() + File.separator + myAttributes.getName() + Long.toHexString(myAttributes.getUniqueId()) + ".dur", getLastEID(), disk, myAttributes.getUniqueId(), this);
        }
        return myDurableManager;
    }

    /**
     * @return true once the durable manager of this store has been created
     */
    public final synchronized boolean hasDurableManager()
    {
        return myDurableManager != null;
    }

    /**
     * marks this store as the shared queue holding the events of a durable
     * @param durable the durable served by this store
     */
    public void setNamedSubscriber(nDurableImpl durable)
    {
        mySharedDurable = durable;
        setNamedSubscriber(durable != null);
    }

    /**
     * loads the durables of this store, called once the realm has loaded its stores
     */
    public void startDurables()
    {
        getDurableManager();
    }

    /**
     * called once a new store is set up and registered, so its interest is known
     */
    public void completeStartup()
    {
        testForInterest(false);
    }

    /**
     * gets the manager of the channel iterators open on this store
     * @return the iterator manager
     */
    public final synchronized cStoreIteratorManager getIteratorManager()
    {
        if(myIteratorManager == null) {
            myIteratorManager = new cStoreIteratorManager(this);
        }
        return myIteratorManager;
    }

    /**
     * @return true once the store has been closed or destroyed
     */
    public boolean isClosed()
    {
        return myEventStore == null || !myEventStore.isActive();
    }

    /**
     * @return does this store honour its capacity
     */
    public boolean getEffectiveCapacityHonoring()
    {
        return noCapacityOverwrite;
    }

    /**
     * allocates the key of the next event stored in this store
     * @return the new key
     */
    public long allocateEventKey()
    {
        return getNewEventId();
    }

    /**
     * @return the key of the last event held by the store
     */
    public long getLastAvailableEventKey()
    {
        if (myEventStore == null)
            return -1;
        return myEventStore.getLastStoredKey();
    }

    /**
     * @return the name of the store dead events go to, or null
     */
    public String getDeadEventHandlerName()
    {
        return getDeadEventHandler();
    }

    /**
     * stops sending dead events of this store anywhere
     */
    public void removeDeadEventHandler()
    {
        setDeadEventHandler(null);
    }

    /**
     * @return the connections of the asynchronous transactional queue readers of this store
     */
    public fBaseConnection[] getAsyncDeliveryQueueConnections()
    {
        ArrayList<fBaseConnection> result = new ArrayList<fBaseConnection>();
        synchronized (myQueueRequests)
        {
            for (nConnectionDelivery cd : myQueueRequests)
            {
                if (cd instanceof nAsyncTransactionQueueDelivery)
                {
                    result.add(cd.getConnection());
                }
            }
        }
        return result.toArray(new fBaseConnection[result.size()]);
    }

    /**
     * check for the existence of named subscribers
     * @return
     */
    public final boolean hasNamedSubscribers()
    {
        if(myNamedSubscribers != null) {
            return myNamedSubscribers.get().size() > 0;
        }
        return false;
    }

    /**
     * gets the last event of interest
     * @return the id of the event
     */
    public final synchronized long getLastEIDOfInterest()
    {
        long lowest = getLastEID();
        synchronized (recoveryConnectionsLock)
        {
            for (Object obj : recoveryConnections)
            {
                if(obj instanceof fBaseConnection) {
                    nRecoveryData rd = cRecoveryDaemon.getDaemon().findRecovery((fBaseConnection)obj, this);
                    if (rd != null)
                    {
                        if (rd.getEid()-1 < lowest)
                            lowest = rd.getEid()-1;
                    }
                    else if (obj instanceof fConnection)
                    {
                        // With no recovery data, a matching reconnection handler sets lowest to
                        // its EID minus one without comparing it to the current value.
                        Vector v = ((fConnection)obj).getDisconnectedList();
                        synchronized (v)
                        {
                            for (fReconnectionHandler frh: (Vector<fReconnectionHandler>)v)
                            {
                                if((frh instanceof cClientReconnectionHandler) && ((cClientReconnectionHandler)frh).getChannelList().isMatch(this)){
                                    lowest = ((cClientReconnectionHandler)frh).getEID()-1;
                                    if (nConstants.debug) fLogger.log.report(fLogger.sLog,"We have a connection in recovery but no data so using ID: "+ lowest );
                                }
                            }
                        }
                    }
                }
            }
        }
        for (fBaseConnection bc: channelIterators.getArray())
        {
            if (bc instanceof nIteratorConnection)
            {
                long ack = ((nIteratorConnection)bc).getLastAck();
                if (ack < lowest)
                    lowest = ack;
                // An iterator that has acknowledged nothing, with an ack of -1, forces the result
                // to -1.
                if (ack == -1)
                    lowest = -1;
            }
        }

        Collection<nNamedSubscriber> c = getNamedManager().get();
        if(c.size() > 0) {
            for (nNamedSubscriber bc: c) {

                // Shared named subscribers do not hold back the lowest EID.
                if (!bc.isShared())
                {
                    long ack = bc.getLastAck();
                    if (ack < lowest)
                        lowest = ack;
                }
            }
        }
        synchronized (currentJoins)
        {
            for(int i=0;i<currentJoins.size();i++) {
                nJoinHandler jh = currentJoins.elementAt(i);
                // Only joins that have interest and are active hold back the lowest EID.
                if(jh.hasInterest() && jh.isActive()) {
                    if(jh.getLastAck() < lowest) {
                        lowest = jh.getLastAck();
                    }
                }
            }
        }
        return lowest;
    }


    /**
     * Add a channel iterator to this channels list
     * @param bc
     * @param Id
     * @param sharedDurable
     * @param sEid
     */
    public void addChannelIterator(fBaseConnection bc, long Id, boolean sharedDurable, long sEid)
    {
        // Iterators are keyed as "<connection ID>-<Id>", so one connection can hold several
        // iterators.
        fBaseConnection o = channelIterators.get(bc.getID() +"-"+ Id);
        if (o == null)
        {
            nIteratorConnection ic = new nIteratorConnection(bc, Id, sharedDurable);
            // A start EID of 0 is stored as -1.
            if (sEid == 0){
                ic.setCurrentEid(-1);
            } else {
                ic.setCurrentEid(sEid);
            }
            channelIterators.put(ic);
            testForInterest(false);
        }
        // Populate the ID as we could have reconnected the client
        else if (o instanceof nIteratorConnection)
        {
            nIteratorConnection ic = (nIteratorConnection)o;
            ic.setCurrentEid(-1);
            ic.setLastAck(-1);
        }
    }

    /**
     * Set a channel iterators EID
     * @param bc
     * @param Id
     * @param sEid
     */
    public void setChannelIteratorEid(fBaseConnection bc, long Id, long sEid)
    {
        fBaseConnection o = channelIterators.get(bc.getID() +"-"+ Id);
        if (o != null && o instanceof nIteratorConnection)
            ((nIteratorConnection)o).setCurrentEid(sEid);
    }

    /**
     * Set a channel iterators EID
     * @param bc
     * @param sEid
     */
    public void setChannelIteratorEid(fBaseConnection bc, long sEid)
    {
        // This overload looks up the bare connection ID, so it only finds entries stored without
        // the "-<Id>" suffix.
        fBaseConnection o = channelIterators.get(bc.getID());
        if (o != null && o instanceof nIteratorConnection)
            ((nIteratorConnection)o).setCurrentEid(sEid);

    }


    /**
     * modify the last acknowledgement
     * @param bc
     * @param Id
     * @param lastAck
     */
    public void setChannelIteratorLastAck(fBaseConnection bc, long Id, long lastAck)
    {
        fBaseConnection o = channelIterators.get(bc.getID() +"-"+ Id);
        if (o != null && o instanceof nIteratorConnection)
            ((nIteratorConnection)o).setLastAck(lastAck);
    }

    /**
     * gets all of the channel iterators
     * @return
     */
    public nConnectionArray getChannelIterators()
    {
        return channelIterators;
    }


    /**
     * gets the total number of iterators currently on this channel
     * @return 
     */
    public int getChannelIteratorSize()
    {
        return channelIterators.size();
    }

    /**
     * Delete the channel iterator
     * if force delete it, if not change to an active update
     * @param o
     * @param forceDelete - Force the removal of the connection
     * @return
     */
    public boolean deleteChannelIterator(fBaseConnection o, boolean forceDelete)
    {
        boolean retVal = false;
        ArrayList todelete = null;
        for (Iterator it = channelIterators.iterator(); it.hasNext();)
        {
            fBaseConnection myO = (fBaseConnection)it.next();
            // Matches every iterator whose key starts with this connection's ID and a dash, for
            // example "c1" matches "c1-7" but not "c10-7".
            if (myO.getID().startsWith(o.getID() + "-"))
            {
                if (todelete == null)
                    todelete = new ArrayList();
                todelete.add(myO);
            }
        }
        if (todelete == null || todelete.size() == 0)
            return retVal;
        for (Iterator it = todelete.iterator();it.hasNext();)
        {
            fBaseConnection bo = (fBaseConnection)it.next();
            // With forceDelete, any match unbinds and removes the connection; without it, only
            // iterator connections are removed. In both cases the connection must have a subject.
            if (forceDelete)
            {
                retVal = true;
                getNamedManager().unbind(o);
                channelIterators.removeConnection(bo.getID(), o.getSubject().getUserByteWrapper(), o);
            }
            else
            {
                if (bo instanceof nIteratorConnection)
                {
                    getNamedManager().unbind(o);
                    channelIterators.removeConnection(bo.getID(), o.getSubject().getUserByteWrapper(), o);
                    retVal = true;
                }
            }
            // Queue requests made through the iterator's underlying connection are cleaned up, but
            // that connection is left in the channel connections.
            if (bo instanceof nIteratorConnection)
            {
                removeQueueSubscriber(((nIteratorConnection)bo).getActualConnection(), false);
            }

        }
        if (retVal)
            testForInterest(false);
        return retVal;
    }
    
    /**
     * Delete the channel iterator
     * if force delete it, if not change to an active update
     * @param o
     * @param wId
     * @param forceDelete - Force the removal of the connection
     * @return
     */
    public boolean deleteChannelIterator(fBaseConnection o, long wId, boolean forceDelete)
    {
        boolean retVal = false;
        // Only the single iterator keyed "<connection ID>-<wId>" is affected.
        fBaseConnection bo = channelIterators.get(o.getID() +"-"+ wId);
        if (bo == null)
            return retVal;

        if (forceDelete)
        {
            retVal = true;
            getNamedManager().unbind(o);
            channelIterators.removeConnection(bo.getID(), o.getSubject().getUserByteWrapper(), o);
        }
        else
        {
            if (bo instanceof nIteratorConnection)
            {
                getNamedManager().unbind(o);
                channelIterators.removeConnection(bo.getID(), o.getSubject().getUserByteWrapper(), o);
                retVal = true;
            }
        }
        if (bo instanceof nIteratorConnection)
        {
            removeQueueSubscriber(((nIteratorConnection)bo).getActualConnection(), false);
        }
        if (retVal)
            testForInterest(false);
        return retVal;
    }
    

    /**
     * Increment connection counts
     */
    public final void incrementCounts()
    {
        // Hidden stores are left out of every connection and publish counter.
        if (!isHidden)
        {
            myStatus.incrementConnectionCount();
            myStatus.setTotalNoOfConnections(myStatus.getTotalNoOfConnections()+1);
            synchronized (cChannelList.class)
            {
                scTotalConnections++;
            }
        }
    }

    /**
     * decrement any connection counts
     */
    public final void decrementCounts()
    {
        if (!isHidden)
            myStatus.decrementConnectionCount();
    }

    /**
     * increase any publish count found
     */
    public final void incrementPublishedCount()
    {
        if (!isHidden)
        {
            myStatus.incrementPublishCount();
            nChannelList.incrementTotalEventsPublished(1);
        }
    }

    /**
     * increase any consumption
     */
    public final void incrementSubscribedCount()
    {
        updateEventsConsumed(1);
    }

    /**
     * gets the total number of events published from this store
     * @return
     */
    public final long getEventsPublished()
    {
        return myStatus.getTotalPublished();
    }

    /**
     *  gets the total number of events consumed from this store
     * @return
     */
    public final long getEventsConsumed()
    {
        return myStatus.getTotalConsumed();
    }

    /**
     *  Update the total number of events consumed from this store
     * @param count the number of events consumed
     */
    public final void updateEventsConsumed(long count)
    {
        if (!isHidden)
        {
            myStatus.updateEventsConsumed(count);
            // The count is narrowed to int for the global total.
            nChannelList.incrementTotalEventsConsumed((int)count);
        }
    }

    /**
     *  Increase the counter that keeps track of the amount of times the ACL has been checked
     */
    public final void updateAclCount()
    {
        myStatus.updateAclCount();
    }

    /**
     * get the updated status of this store
     * @return the status, or null if it has not changed
     */
    @Override
    protected final nChannelStatus getStatus()
    {
        if(myStatus == null) {
            myStatus = new nChannelStatus();
        }

        myStatus.setFanoutLatency(getFanoutEngine() == null ? 0 : getFanoutEngine().getFanoutTime());
        myStatus.setUsedSpace(getEventManager() == null ? 0 : getEventManager().usedSpace());
        myStatus.setFree(getEventManager() == null ? 0L : getPercentageFree());
        myStatus.setCacheHit(getEventManager() == null ? 0 : getEventManager().getCacheHitRatio());
        myStatus.setNumberOfEvents(getEventManager() == null ? 0 : getEventManager().getNoEvents());
        myStatus.setUniqueID(getAttributes().getUniqueId());

        // The queue request count is refreshed only for mode 101 stores.
        if (getAttributes().getChannelMode() == nConstants.CHAN_MODE_QUEUE)
            myStatus.setCurrentQueueRequests(getQueueRequestsSize());

        if(myStatus.hasChanged()) {
            // The join list is rebuilt as "key>lastEID" entries only when the status is about to
            // be returned.
            myStatus.getJoins().removeAllElements();
            // Build the status info for the joins add();
            synchronized (currentJoins)
            {
                for(int i=0;i<currentJoins.size();i++) {
                    nJoinHandler jh = currentJoins.elementAt(i);
                    myStatus.getJoins().addElement(jh.getKey()+">"+jh.getLastEID());
                }
            }
            myStatus.setChanged(false);
            return myStatus;
        }
        return null;
    }

    /**
     * Insert a transaction into the store, a transaction is an event/s that will be sent at a later date
     * @param txId the transaction to insert
     * @param txMessage the message that is to be sent
     */
    public final synchronized void insertTX(long txId, Vector txMessage)
    {
        // A transaction ID seen before has the new events appended; otherwise a new list holding a
        // copy of them is stored.
        if (transactions.containsKey(txId))
        {
            Vector ref = transactions.get(txId);
            ref.addAll(txMessage);
        }
        else
        {
            Vector myList = new Vector();
            myList.addAll(0,txMessage);
            transactions.put(txId, myList);
        }
    }

    /**
     * delete a specific transaction from the channel
     * @param txId the transaction to delete
     * @throws nException
     */
    public final synchronized void deleteTX(long txId) throws nException
    {
        // Deleting or reading an unknown transaction ID throws instead of doing nothing.
        if (transactions.containsKey(txId))
        {
            transactions.remove(txId);
        }
        else
            throw new nException("Transaction does not exist");
    }

    /**
     * gets all of the transactions that have not yet completed
     * @param txId
     * @return a vector of event that holds all the data
     * @throws nException
     */
    public final synchronized Vector getTX(long txId) throws nException
    {
        if (transactions.containsKey(txId))
        {
            return transactions.get(txId);
        }
        else
        {
            throw new nException("Transaction does not exist");
        }
    }

    /**
     * add this connection to the channel list
     * @param bc
     */
    public final synchronized void addConnection(fBaseConnection bc)
    {
        // The connection is taken off the async engine's disconnected set, so it is not treated as
        // gone.
        channelConnections.put(bc);
        if (myFanoutEngine instanceof nChannelEngine)
            ((nChannelEngine)myFanoutEngine).getAsyncEngine().removeDisconnectedConnection(bc);
    
        if (myMulticastListener != null && isMulticastEnabled())
        {
            // Filter connections are never given to the multicast listener.
            if(!(bc instanceof fFilterConnection)) {
                myMulticastListener.addClient(this, bc);
            }
        }
        testForInterest(false);

    }

   /**
    * remove a specific client connection
    * @param value the connection
    * @return could we delete it
    */
    public final synchronized boolean deleteConnection(fBaseConnection value)
    {
        return deleteConnection(value, false);
    }
    
    /**
     * remove a specific client connection
     * @param o the connection
     * @return could we delete it
     */
     public final synchronized boolean deleteConnection(fBaseConnection o, boolean needStore)
     {
         return deleteConnection(o, needStore, false);
     }

    /**
     * remove a specific client connection 
     * @param o the connection to remove
     * @return could we delete it
     */
    public final synchronized boolean deleteConnection(fBaseConnection o, boolean needStore, boolean skipAsync)
    {
        if (o == null)
            return false;

        if (myAttributes.getChannelMode() == nConstants.CHAN_MODE_NORMAL) {
            if (channelConnections.containsConnection(o.getID())){
                // skipAsync leaves the async engine's disconnected set untouched.
                if (!skipAsync && myFanoutEngine instanceof nChannelEngine)
                    ((nChannelEngine)myFanoutEngine).getAsyncEngine().removeDisconnectedConnection(o);
                channelConnections.removeConnection(o.getID(), (o.getSubject() != null ? o.getSubject().getUserByteWrapper() : null), o);
                if (myMulticastListener != null && isMulticastEnabled())
                {
                    if(!(o instanceof fFilterConnection)) {
                        myMulticastListener.delClient(o);
                    }
                }
                testForInterest(needStore);
                return true;
            }
        } else {
            removeQueueSubscriber(o);
        }
        return false;
    }
    /**
     * gets the list of clients connections
     * @return the list
     */
    public final fBaseConnection[] getConnections()
    {
        return  channelConnections.getArray();
    }
    /**
     * gets the list of clients connections for the specified user
     * @param userNameWrapper 
     * @return a list of connection for this channel
     */
    public final fBaseConnection[] getConnectionsForUser(ByteArrayWrapper userNameWrapper) {
        return channelConnections.getIterator(userNameWrapper);
    }
    /**
     * gets the list of grouped clients connections
     * @return the list
     */
    public final nConnectionArray[] getGroupedConnections()
    {
        // Grouped lists return their own arrays. A plain list is returned as a one-element array,
        // so callers can always loop over groups.
        if (channelConnections instanceof nGroupedConnectionList)
            return ((nGroupedConnectionList)channelConnections).getConnectionArrays();
        else
        {
            nConnectionArray[] cons = new nConnectionArray[1];
            cons[0] = (nConnectionArray)channelConnections.getInstance();
            return cons;
        }
    }
    /**
     * gets the size of the clients vector
     * @return
     */
    public final int getConnectionSize(){
        return channelConnections.size();
    }
    /**
     * is this connection in recover at the moment
     * @param value the connection
     * @return is it in recovery
     */
    public final boolean inRecovery(fBaseConnection value)
    {

        synchronized (recoveryConnectionsLock)
        {
            for (int x = 0; x < recoveryConnections.size(); x++) {
                nConnectionDelivery cd;
                fBaseConnection bo = null;
                Object o = recoveryConnections.get(x);
                if (o instanceof nConnectionDelivery) {
                    cd = (nConnectionDelivery)o;

                    bo = cd.getConnection();
                    if (bo != null) {
                        if(bo.getID() != null && bo.getID().equalsIgnoreCase(value.getID())) {
                            return true;
                        }
                    }
                } else if (o instanceof fBaseConnection) {
                    // check if connection or if Id is already in recovery.
                    bo = (fBaseConnection)o;

                    if (bo.getID() != null && bo.getID().equalsIgnoreCase(value.getID())) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * does the channel connection contain the given connection object
     * @param bc the object to check
     * @return does it contain it
     */
    public final boolean containsConnection(fBaseConnection bc)
    {
        // Direct connections count only for mode 100 stores. Queue requests match by ID ignoring
        // case, and recovery is checked last.
        if ((myAttributes.getChannelMode() == nConstants.CHAN_MODE_NORMAL) && (channelConnections.getConnection(bc.getID()) != null))
            return true;
        synchronized (myQueueRequests)
        {
            for (int x=0;x < myQueueRequests.size();x++)
            {
                nConnectionDelivery cd = myQueueRequests.get(x);
                fBaseConnection bo = cd.getConnection();

                if (bo != null) {
                    if (bo.getID() != null && bo.getID().equalsIgnoreCase(bc.getID())) {
                        return true;
                    }
                }
            }
        }
        return inRecovery(bc);
    }
    /**
     * finds the specified connection
     * @param sessionId the connection id
     * @return the connection
     */
    public final fBaseConnection findConnection(String sessionId)
    {
        return channelConnections.getConnection(sessionId);
    }

    /**
     * destroy this channel list
     * @param delFile parameter to delete any store files also
     */
    public synchronized void destroy(boolean delFile)
    {
        if (myMulticastListener != null)
        {
            try
            {
                myMulticastListener.resourceDeleted();
            }
            catch (Exception e)
            {
                fLogger.println(e);
            }
        }
        if(myJMSWorker != null){
            myJMSWorker.close();
        }
        if (myTXClusterQueue != null)
            myTXClusterQueue.close();
        // The closed flag is set before the task is cancelled, so a run already under way returns
        // without testing interest.
        myStoreTask.isClosed = true;
        if(myStoreTask.isScheduled()) {
            fThreadScheduler.getInstance().delTask(myStoreTask);
        }
        myStoreTask.isScheduled = false;
        channelConnections.clear();
        synchronized (recoveryConnectionsLock)
        {
            recoveryConnections.clear();
        }

        transactions.clear();

        if(myNamedSubscribers != null){
            myNamedSubscribers.destroy();
            myNamedSubscribers = null;
        }
        if(myDurableManager != null){
            myDurableManager.destroy();
            myDurableManager = null;
        }

        if(myEventStore != null) {
            myEventStore.destroy(delFile);
        }

        // Commit managers are closed only when the files are deleted. A failure closing one is
        // logged and the others are still closed.
        if (delFile && myQueueCommitList != null)
        {
            for (nQueueCommitManager cm : myQueueCommitList.values())
            {
                // The commit managers may still reference EIDs of the deleted store,
                //  so they are closed and dereferenced here.
                try
                {
                    if (cm != null)
                        cm.close();
                }
                catch (Throwable t)
                {
                    fLogger.println(fLogger.sFailure, t);
                }
            }
            myQueueCommitList.clear();
        }

        if(null != myQTM && fThreadScheduler.getInstance().contains(myQTM)) {
            fThreadScheduler.getInstance().delTask(myQTM);
        }


        closeAllQueueRequests();
        
        // A delete listener that throws is ignored, so every listener is called once. The list is
        // then cleared.
        for (int i=0;i<myDeleteListeners.size();i++)
        {
            cDeleteListener d = myDeleteListeners.get(i);
            try
            {
                d.storeDeleted(this);
            }
            catch (Throwable t)
            {
            }
        }
        myDeleteListeners.clear();
        super.destroy();
    }

    /**
     * close the channel
     */
    public synchronized void close()
    {
        if (myTXClusterQueue != null)
            myTXClusterQueue.close();
        if(myJMSWorker != null){
            myJMSWorker.close();
        }
        myInterestListener = null;
        channelConnections.clear();
        synchronized (recoveryConnectionsLock)
        {
            recoveryConnections.clear();
        }

        if(transactions!= null) {
            transactions.clear();
        }

        if(myEventStore != null) {
            myEventStore.close();
        }

        if(myDurableManager != null) {
            myDurableManager.close();
        }

        if (null != myQTM && fThreadScheduler.getInstance().contains(myQTM)) {
            fThreadScheduler.getInstance().delTask(myQTM);
        }

        closeAllQueueRequests();

    }
    /**
     * adds a listener
     * @param bc the purge connection 
     */
    public final void addPurgeListener(fBaseConnection bc)
    {
        purgeListeners.put(bc);
    }
    /**
     * removes a listener
     * @param o the puge connection
     */
    public final void delPurgeListener(fBaseConnection o)
    {
        purgeListeners.removeConnection(o.getID(), (o.getSubject() != null ? o.getSubject().getUserByteWrapper() : null), o);
    }
    /**
     * gets an iterator of purge listeners
     * @return an iterator of purge listeners
     */
    public final fBaseConnection[] getPurgeListeners()
    {
        return purgeListeners.getArray();
    }
    
    public final void addConnectionListener(fBaseConnection o)
    {
        connectionListeners.put(o);
    }
    public final void delConnectionListener(fBaseConnection o)
    {
        connectionListeners.removeConnection(o.getID(), null, o);
    }

    public final fBaseConnection[] getConnectionListeners()
    {
        return connectionListeners.getArray();
    }

    /**
     * adds an join object 
     * @param jh the join handler to use
     */
    public final void addJoin(nJoinHandler jh)
    {
        currentJoins.addElement(jh);
        nRemoteInterestManager.getInstance().joinAdded(jh);
        testForInterest(false);
    }
    
    /**
     * Direct access to the currently joins bound to the store
     * Returns a direct reference to the vector, so we dont create objects
     * @return reference to the currently joins, this Vector is modifiable
     */
    public final Vector<nJoinHandler> getJoins()
    {
        return currentJoins;
    }
    /**
     * removes an join object
     * @param jh the join handler to use
     */
    public final void removeJoin(Object jh)
    {
        currentJoins.remove(jh);
        nRemoteInterestManager.getInstance().joinRemoved((nJoinHandler)jh);
        
        testForInterest(false);
    }
    /**
     *  status if this channel has any joins associated with it
     * @return
     */
    public boolean hasJoins(){
        return currentJoins.size() > 0;
    }

    /**
     * store the object
     * @param value the object to store
     */
    @Override
    public synchronized final void storeEvent(nEvent value)
    {
        storeEvent(value, true);
    }

    /**
     * Atomic store, check the swap EID before storing the data
     * @param value
     * @param swapEid
     */
    public synchronized final void atomicSwapEvent(nEvent value, long swapEid)
    {
        if (value instanceof nPublished) {
            nPublished ae = (nPublished) value;
            if (ae.getHeader() != null && ae.getHeader().isImmediate())
                return;
        }
        incrementPublishedCount();

        myEventStore.atomicSwapEvent(value, swapEid);
        myStatus.setLastEid(myEventStore.getLastKey());
    }

    /**
     * store the object
     * @param value the object to store
     */
    public synchronized final void storeEvent(nEvent value, boolean record)
    {
        if (value instanceof nPublished) {
            nPublished ae = (nPublished) value;
            if (ae.getHeader() != null && ae.getHeader().isImmediate())
                return;
        }
    
        incrementPublishedCount();

        if (record)
        {
            super.storeEvent(value);
        }
        else
        {
            try
            {
                myEventStore.updateEventId();
            }
            catch (IOException e)
            {
                fLogger.println("Unable to set eid");
                fLogger.println(e);
            }
        }
        myStatus.setLastEid(myEventStore.getLastKey());
    }

    /**
     * Default check
     * @return can the event be stored
     */
    public boolean canStore()
    {
        return canStore(false);
    }

    /**
     * Does this store honour its capacity
     * @return true if capacity is honoured
     */
    public boolean getNoCapacityOverwrite(){
        return noCapacityOverwrite;
    }

    /**
     * Cause the JMS engine to try to clear out any persisted events that maybe at capacity
     */
    public void executeCleanup()
    {
        if (myJMSWorker != null)
            myJMSWorker.execute();
    }

    /**
     * are we within our max event limit
     * @return can the message be stored
     */
    public boolean canStore(boolean sharedDurable)
    {
        // Cluster-wide stores skip the capacity check once the cluster has started, unless the
        // caller is storing for a shared durable.
        if (nClusterManager.isStarted() && !sharedDurable && getAttributes().isClusterWide())
        {
            return true;
        }
        // Capacity is only enforced here when HonourCapacity was set; restart1 then gave the store
        // a limit of 0, so this check against the attribute limit is what keeps the count at or
        // below getMaxEvents().
        if(noCapacityOverwrite && ((myEventStore.getNoEvents() >= myAttributes.getMaxEvents()) || !myNamedSubscribers.canSharedDurableStore(sharedDurable))) {
            // The JMS worker is asked to clear out events first, under this store's lock, before
            // the caller starts waiting.
            if(myJMSWorker != null) {
                synchronized (this) {
                    myJMSWorker.execute();
                }
            }
            // Waits at most 100 rounds of 10 ms, so a publisher is held for up to 1000 ms. It
            // stops early once the store drops below its limit or no connection, recovery or queue
            // request is left that could drain it.
            int totalWaits=0;
            // wait while there are consumers that may clear the store
            while ((getRecoveryConnectionSize() != 0 || getConnectionSize() != 0 || getQueueRequestsSize() != 0) && totalWaits < 100 && (myEventStore.getNoEvents() >= myAttributes.getMaxEvents())) {
                totalWaits++;
                try {
                    Thread.sleep(10);
                } catch(InterruptedException e){}
            }
            if(totalWaits !=0 && fLogger.canLog(fLogger.sSuccess)) {
                fLogger.println(fLogger.sSuccess,"Thread delayed for " + totalWaits * 10 + "ms while channel is cleared");
            }
            // The result is computed again after the wait. A store that is still full, or a shared
            // durable that still refuses, rejects the event.
            return (myEventStore.getNoEvents() < myAttributes.getMaxEvents()) && myNamedSubscribers.canSharedDurableStore(sharedDurable);
        }
        return true;
    }
    
    /**
     * has this event been submitted onto the channel by another cluster node
     * @param join the join to check
     * @return has it been seen already
     */
    public final boolean duplicate(nPublishedJoin join)
    {
        return myEventManager.duplicate(join);
    }

    /**
     * Initialise the named objects
     * @return
     */
    @Override
    public SortedVector setupNamedObjects()
    {
        SortedVector channels = new SortedVector();
        // We need to load the named subscribers for the channel... pretend one was created 
        Collection<nNamedSubscriber> subs = getNamedManager().get();
        for (nNamedSubscriber n: subs) {
            if (n.isClusterWide())
            {
                try {
                    channels.add(n);
                } catch (Exception e) {
                }
            }
        }
        return channels;
    }
    /**
     * if there is a file already present confirm that the unique id stored within the channel attributes is the same
     */
    public synchronized void confirmUniqueID()
    {
        // An empty store is never scanned.
        if (getNumberOfEvents() != 0)
        {
            fEventIterator iter = new fEventIterator(myEventStore);
            boolean needMaintenance = false;
            for (int x=0;x < iter.size();x++)
            {
                nPublished ae = (nPublished)iter.elementAt(x);
                if (ae != null)
                {
                    if (ae.getChannelAttributesId() != myAttributes.getUniqueId())
                    {
                        ae.setChannelAttributesId(myAttributes.getUniqueId());
                        try
                        {
                            myEventStore.updateEvent(ae);
                            needMaintenance = true;
                        }
                        catch (fException e)
                        {
                            fLogger.log.report(fLogger.sFatal, e);
                        }
                    }
                }
            }
            if (needMaintenance)
            {
                String file = fEnvironment.getDataDir() + File.separator + myAttributes.getName() + Long.toHexString(myAttributes.getUniqueId());

                myEventStore.performMaintenance(file);
                myStatus.setUniqueID(myAttributes.getUniqueId());
            }
        }
    }

    /**
     *  Gets the Cluster TX Queue
     */
    public synchronized cTXClusterRequestQueue getTXClusterQueue()
    {
        if (myTXClusterQueue == null)
            myTXClusterQueue = new cTXClusterRequestQueue();
        return myTXClusterQueue;
    }
    
    private void setup()
    {
        if (myAttributes.getChannelMode() == nConstants.CHAN_MODE_QUEUE)
            myEventManager = new nQueueEventManager();
        else
            myEventManager = new nChannelEventManager(this);

        myCacheCreator = cEventCacheFactory.allocateCacheCreator();

        // Grouped connection lists are used only for mode 100 stores when grouping is enabled.
        if (myAttributes.getChannelMode() == nConstants.CHAN_MODE_NORMAL && sEnableConnectionGrouping)
            channelConnections = new nGroupedConnectionList();
        else
            channelConnections = new nConnectionArray(null,false);
            
        connectionListeners = new nConnectionArray(null,false);
        purgeListeners = new nConnectionArray(null,false);

        // A copy-on-write list, so the loops over it see a fixed snapshot even when other threads
        // change it.
        recoveryConnections = new CopyOnWriteArrayList<Object>();
        transactions = new Long2ObjectOpenAddressingHashMap<Vector>();

        myStatus = new nChannelStatus(myAttributes, true);

        channelIterators = new nConnectionArray(null,false);

        // Cluster-wide mode 100 JMS stores report interest changes to the cluster manager.
        if (myAttributes.isClusterWide() && myAttributes.getChannelMode() == nConstants.CHAN_MODE_NORMAL && myAttributes.isUseJMSEngine())
            registerInterestListener(nClusterManager.getInstance());

        // The named subscriber manager is created here, because canStore and testForInterest read
        // myNamedSubscribers directly.
        getNamedManager();
    }
    
    /**
     * are there any clients attached or waiting for this channel
     * @return do we have any connections
     */
    public boolean hasConnections() {
        if(myNamedSubscribers != null && myNamedSubscribers.get().size() != 0) {
            return true;
        }
        synchronized (this) {
            synchronized (recoveryConnectionsLock)
            {
                return channelConnections.size() != 0 || recoveryConnections.size() != 0 || channelIterators.size() != 0;
            }
        }
    }
    
    /**
     * test for any interested party or just that we need to store this data
     */
    public void testForInterest(boolean forceStore)
    {
        // Stores in any mode other than 100, and mode 100 stores without the JMS engine, always
        // report both global and local interest and always need to store.
        boolean changed = false;
        boolean newHasInterest = hasInterest;
        boolean newHasLocalInterest;

        if (getAttributes().getChannelMode() != nConstants.CHAN_MODE_NORMAL || !getAttributes().isUseJMSEngine() ) {
            needToStore = true;
            newHasInterest = true;
            newHasLocalInterest = true;
        } else {
            synchronized (this){
                boolean originalInterest = this.hasInterest;
                boolean originalNeedToStore = this.needToStore;
                boolean hasActiveJoins = false;

                // Only named subscribers that are not shared count toward interest and storage. A
                // store whose named subscribers are all shared behaves as if it had none here.
                boolean hasNamedSubscribers = getNamedManager() != null && myNamedSubscribers.get().size() != 0;
                // Only non shared named subscribers count as interest
                if(hasNamedSubscribers) {
                    hasNamedSubscribers = false;
                    for (nNamedSubscriber nSubscriber: myNamedSubscribers.get()) {
                        if (!nSubscriber.isShared()) {
                            hasNamedSubscribers = true;
                            break;
                        }
                    }
                }
                boolean hasExternalJoins = currentJoins.size() != 0;
                boolean hasIntJoins = false;
                if (hasExternalJoins) {
                    hasExternalJoins = false;
                    synchronized(currentJoins) {
                        for (nJoinHandler jh : currentJoins) {

                            // A join counts as active unless it is a local join handler, or it was
                            // created by the interest manager and currently has no interest.
                            if ((!jh.wasCreatedByInterestManager() || jh.hasInterest()) && (!(jh instanceof nLocalJoinEventHandler)))
                                hasActiveJoins = true;

                            // A join made by the interest manager that has interest gives global
                            // interest only. An interested join made any other way also gives
                            // local interest and ends the scan.
                            if (jh.hasInterest()) {
                                if (!jh.wasCreatedByInterestManager()) {
                                    hasExternalJoins = true;
                                    break;
                                }
                                else
                                {
                                    hasIntJoins = true;
                                }
                            }
                        }
                    }
                }

                int recoveryConnectionSize;
                synchronized (recoveryConnectionsLock)
                {
                    recoveryConnectionSize = recoveryConnections.size();
                }
                // Local interest comes from direct connections, recovering connections, iterators,
                // unshared named subscribers and external joins.
                newHasLocalInterest = channelConnections.size() != 0 || recoveryConnectionSize != 0 || channelIterators.size() != 0 || hasNamedSubscribers || hasExternalJoins;

                if (newHasLocalInterest || hasIntJoins) {
                    if(!originalInterest) {
                        newHasInterest = true;
                        if(fLogger.canLog(fLogger.sInformative)) {
                            fLogger.println(fLogger.sInformative,"Change from no interest to interest for "+getName());
                        }
                    }
                }  else {
                    if (originalInterest){
                        newHasInterest = false;
                        if(fLogger.canLog(fLogger.sInformative)) {
                            fLogger.println(fLogger.sInformative,"Change from interest to NO interest for "+getName());
                        }
                    }
                }

                // Consumers that read from the store, such as active joins, named subscribers,
                // iterators and recovering connections, keep storage on.
                if(hasActiveJoins || hasNamedSubscribers || channelIterators.size() != 0 || recoveryConnectionSize != 0) {
                    if(!needToStore) {
                        if(fLogger.canLog(fLogger.sInformative)) {
                            fLogger.println(fLogger.sInformative,"Change need to store to true from false for synchronous delivery : "+getName());
                        }
                        needToStore = true;
                    }
                } else {
                    // forceStore keeps storage on after a disconnect and schedules the store task.
                    // When that task runs, testForInterest may turn storage off again.
                    if(forceStore) {
                        needToStore = true;
                        if(fLogger.canLog(fLogger.sInformative)) {
                            fLogger.println(fLogger.sInformative,"Change need to store to true Since client disconnected : "+getName());
                        }
                        myStoreTask.schedule();
                    } else if (needToStore && !myStoreTask.isScheduled()) {
                        fLogger.println(fLogger.sInformative,"Change need to store to false from true for synchronous delivery : "+getName());
                        needToStore = false;
                    }
                }
                // The listener is called only after the synchronized block ends, and only when
                // interest or need to store changed.
                if (newHasInterest != originalInterest || (needToStore != originalNeedToStore)) 
                    if(myInterestListener != null) {
                        changed = true;
                    }
            }
            if(changed) {
                myInterestListener.interestHasChanged(this, newHasInterest, needToStore);
            }
        }
        // The interest flags are always written and the interest manager told, even when nothing
        // changed.
        setHasInterest(newHasInterest, newHasLocalInterest);
    }

    /**
     * @return true if this store has local interest
     */
    public boolean hasLocalInterest()
    {
        return hasLocalInterest;
    }

    /**
     * set the has recovered flag
     * @param hasRecovered set the flag
     */
    public void setRecovered(boolean hasRecovered) {
        setRecovered(hasRecovered, false);
    }
    
    /**
     * @param hasRecovered
     * @param testInterestNow schedule test for interest now
     */
    public void setRecovered(boolean hasRecovered, boolean testInterestNow) {
        this.hasRecovered = hasRecovered;
        if(hasRecovered) {
            if (!testInterestNow)
            {
                needToStore = true;
                myStoreTask.schedule();
            }
            else
            {
                needToStore = true;
                testForInterest(false);
            }
        }
    }

    /**
     * gets the data recovered flag
     * @return was the recovery flag set
     */
    public boolean isRecovered() {
        // Stores that are not cluster-wide always count as recovered.
        return !myAttributes.isClusterWide() || hasRecovered;
    }

    /**
     * set the recovery started flag
     * @param recoveryStarted
     */
    public void setRecoveryStarted(boolean recoveryStarted) {
        this.recoveryStarted = recoveryStarted;
    }

    /**
     * gets the recovered status
     * @return true if the recovery has started
     */
    public boolean getRecoveryStarted() {
        return recoveryStarted;
    }

    /**
     * update the last event id
     */
    public synchronized void setLastEID(long eid) throws IOException
    {
        myEventStore.setLastEID(eid);
        myStatus.setLastEid(eid);
    }

    public void updateStatusWithEid(long eid)
    {
        myStatus.setLastEid(eid);
    }

    /**
     * Applied to a running buffered store at once. Otherwise the value is kept for restart1, where
     * SyncOnWrite metadata can replace it.
     */
    public void setSync(boolean sync)
    {
        syncWrites = sync;
        if (isRestarted() && myEventStore instanceof fBufferedEventManager)
            ((fBufferedEventManager)myEventStore).setSyncFlag(syncWrites);
    }

    /**
     * Has no effect before the store is restarted.
     */
    public void setSyncBatchSize(int size)
    {
        if (isRestarted() && myEventStore instanceof fBufferedEventManager)
            ((fBufferedEventManager)myEventStore).setSyncBatchSize(size);
    }

    /**
     * Has no effect before the store is restarted.
     */
    public void setSyncBatchTime(int time)
    {
        if (isRestarted() && myEventStore instanceof fBufferedEventManager)
            ((fBufferedEventManager)myEventStore).setSyncBatchTime(time);
    }

    public boolean getStampDictionary()
    {
        // A null per-store setting means the StampDictionary metadata was neither -1 nor 1.
        return stampDictionary != null ? stampDictionary : cConstants.sStampDictionary;
    }

    public void createCache(nPublished ev)
    {
        myCacheCreator.createCache(ev, true);
    }

    private class StoreTask extends fScheduledTask
    {
        private boolean isScheduled = false;
        protected boolean isClosed = false;
        private final cChannelList myChannelList;
        public StoreTask(cChannelList list)
        {
            myChannelList = list;
        }

        /**
         * Does nothing after destroy. Otherwise, while not already scheduled, it turns storage on
         * and schedules one run after the store's TTL, or after the default event wait when TTL is
         * 0.
         */
        public void schedule()
        {
            if(isClosed)
                return;
            synchronized (myChannelList) {
                if (!isScheduled) {
                    needToStore = true;
                    // A store that has not been restarted is checked through nHandler first,
                    // because the log line below reads the event store.
                    if(!cChannelList.this.isRestarted()) {
                        nHandler.checkRestarted(myChannelList);
                    }
                    fLogger.println(fLogger.sInformative,"Change need to store to true after disconnect eid ["+myEventStore.getLastStoredKey()+"] "+cChannelList.this.getAttributes().getName());
                    isScheduled = true;
                    long resceduleTime = myEventStore.getTTL() == 0 ? cConstants.getEVENTWAIT() : myEventStore.getTTL();
                    fThreadScheduler.getInstance().addTask(this, resceduleTime);
                }
            }
        }

        @Override
        public String getName() {
            return "Event Store status monitor for "+cChannelList.this.getName();
        }

        /**
         * Clears the scheduled flag so a later schedule() adds the task again, then works out
         * interest without forcing storage.
         */
        public void execute()
        {
            if(isClosed)
                return;
            synchronized (myChannelList) {
                isScheduled = false;
            testForInterest(false);
            }
        }

        @Override
        public long reSchedule()
        {
            // Returns -1 from reSchedule; schedule() adds the task again when it is needed.
            return -1;
        }

        public boolean isScheduled()
        {
            return isScheduled;
        }
    }

    /**
     * Closes each collected session in turn on a pool thread. reQueue returning false means the
     * task is not requeued after it runs.
     */
    private static class SessionTerminator implements fTask
    {
        private final Vector myList;
        public SessionTerminator(Vector list)
        {
            myList = list;
        }

        public void execute()
        {
            for (int x=0;x < myList.size();x++)
            {
                fBaseConnection bc = (fBaseConnection)myList.elementAt(x);
                fLogger.println(fLogger.sLog,"Closing connection "+bc.getID()+" due to security change");
                cUserRequestHandler.closeSession(bc);
                fLogger.println(fLogger.sLog,"Closed connection "+bc.getID()+" due to security change");
            }
        }

        public boolean reQueue() {
            return false;
        }
    }
    
    /**
     * flag for the Observer Interface
     * @param o
     * @param arg
     */
    @Override
    public void update(Observable o, Object arg)
    {
    
        // Any observed change invalidates the ACL cache and re-checks every attached connection.
        if(!(arg instanceof fDeregisterGroupUpdate))
        {
            invalidatedACLCache = true;
        }
        // the realm has been changed so we need to invalidate our cache
        invalidatedACLCache= true;
        // there has been a change to the ACL structures we need to check this against the connections currently 
        // using the channel.
        validateConnections();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Name: ").append(myAttributes.toString()).append("\n");
        return sb.toString();
    }

    public boolean isDeleted()
    {
        return isDeleted;
    }

    /**
     * marks the store as deleted
     */
    public void setDeleted()
    {
        setDeleted(true);
    }

    public void setDeleted(boolean b) 
    {
        isDeleted = b;
    }

    public Object getJoinMutex()
    {
        return joinMutex;
    }
}
