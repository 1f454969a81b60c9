package com.zalvavio.nirvana.server.cluster.stateEngine;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.nAdmin.nClusterMember;
import com.zalvavio.nirvana.nAdmin.nLatticeEntry;
import com.zalvavio.nirvana.nAdmin.nLatticeMember;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.ServerStateManager;
import com.zalvavio.nirvana.server.cluster.configuration.nClusterConfiguration;
import com.zalvavio.nirvana.server.cluster.io.nClusterConnectionManager;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.cluster.stateEngine.global.nLattice;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.config.nClusterConfig;
import com.zalvavio.nirvana.server.io.nConnection;
import com.zalvavio.nirvana.server.io.nConnectionCallback;
import com.zalvavio.nirvana.server.tlr;

import java.io.IOException;
import java.util.Observable;

public final class nStateManager extends Observable implements nConnectionCallback
{
    private final nClusterConnectionManager myConnectionManager;
    private final nClusterLatticeUpdate myClusterMonitor;
    private nClusterConfiguration myConfig;
    private nLattice myClusterLattice;
    private String myLocalName;
    private nEngine myLocalEngine;

    private boolean hasLatticeChanged;
    private boolean masterSet;
    private boolean amMaster = false; 
    private boolean hasStarted = false;
    private boolean isClusterStable = false;

    private boolean isRunning = true;

    /**
     * This is the default delay before we request mastership 
     * after a lattice update results in a master being voted in
     */
    public static long sMyInitialDelay = 10000L;
    
    /**
     * This is the default timeout value we give cluster nodes to come online, thereafter
     * any cluster nodes absent from cluster are dropped out and the cluster is reset
     */
    public static long sMyFormationDelay = 300000L;
    
    /**
     * Create a new nStateManager
     * @param connectionManager the connection manager
     * @param mgr the cluster manager
     */
    public nStateManager(nClusterConnectionManager connectionManager, nClusterManager mgr)
    {   
        hasLatticeChanged = false;
        masterSet = false;
        myConfig = tlr.getInstance().getClusterConfig();
        myLocalEngine = new nEngine(mgr);
        myConnectionManager = connectionManager;
        myClusterMonitor = new nClusterLatticeUpdate();
        // Without a local config entry, monitoring starts later, from addMember.
        if(myConfig.getLocal()!=null)
            startState();
    }
    
    
    /**
     * Starts state monitoring 
     */
    private synchronized void startState()
    {
        // Guards against starting twice, since the constructor and addMember can both call this.
        if(!hasStarted)
        {
            hasStarted = true;
            nClusterLogger.println("Cluster State Manager: Starting state monitoring");
            if(myConfig==null)
                myConfig = tlr.getInstance().getClusterConfig();
            // With no local config entry, the realm name comes from tlr instead.
            if(myConfig.getLocal()==null)
                myLocalName = tlr.getInstance().getLocalRealm();
            else
                myLocalName = myConfig.getLocal().getName();
            myClusterLattice = new nLattice(myLocalName, myConfig, myLocalEngine);
            hasLatticeChanged = true;
            // The monitor first runs 2000 ms after start.
            fThreadScheduler.getInstance().addTask(myClusterMonitor, 2000);
        }
    }
    
    /**
     * Adds a nClusterMember to the lattice, this method will create a member
     * entry for the local realm if one does not already exist. If an entry exists
     * in our lattice for this member then we establish a connection to it.
     * 
     * @param member the cluster member to add  
     */
    public synchronized void addMember(nClusterMember member)
    {
        if(!hasStarted)
            startState();
        
        try
        {
            nLatticeMember mem = null;        
            // A new member gets one entry for every configured member and starts offline.
            if((mem = myClusterLattice.find(member.getName()))==null)
            {
                mem = new nLatticeMember(myLocalName,member, myLocalEngine, ServerStateManager.getInstance());
                mem.setOffline();
                for(int x=0; x<myConfig.size(); x++)
                {
                    nClusterMember groupMember = myConfig.get(x);
                    nLatticeEntry entry = new nLatticeEntry(groupMember.getName(), false, groupMember);
                    mem.add(entry);             
                }       
                myClusterLattice.add(mem);
            } 
            // No connection is opened to the local realm itself.
            if(!member.getName().equals(myLocalName))
                new DelayedConnection(member);
            nLatticeMember latMem = myClusterLattice.find(myLocalName);
            // The local lattice member also needs an entry for the new member.
            if(latMem!=null && latMem.find(member.getName())==null)
            {
                nLatticeEntry l = new nLatticeEntry(member.getName(), false, member);
                latMem.add(l);                
            }         
        }
        catch(Throwable t)
        {
            fLogger.println(t);
        }
        // Runs even when adding threw, so a lone member can still become master.
        checkMaster(member);       
    }
    
    /**
     * Returns the cluster config
     * @return the cluster config
     */
    public nClusterConfiguration getConfig()
    {
        return myConfig;
    }
    
    /**
     * Adds a cluster state listener to the cluster.
     * @param listener the listener instance
     */
    public void addListener(nClusterStateListener listener)
    {
        myLocalEngine.addListener(listener);
    }
    
    /**
     * Deletes the specified cluster listener
     * @param listener the listener instance
     */
    public void delListener(nClusterStateListener listener)
    {
        myLocalEngine.delListener(listener);
    }
    
    /**
     * Updates the specified realm 
     * 
     * @param latMem the updated member 
     */
    public void updateRealm(nLatticeMember latMem)
    {
        nClusterLogger.println(fLogger.sInformative,"Cluster State Manager: Update received for "+latMem.getName()+" Current Master = "+latMem.getMaster());
        // Lattice changes are made under the monitor task's lock, and observers are notified under
        // this object's lock.
        synchronized(myClusterMonitor)
        {
            myClusterLattice.update(latMem);
        }
        if(fLogger.canLog(fLogger.sSuccess))
            nClusterLogger.println(fLogger.sSuccess,"Cluster State Manager: State = "+myLocalEngine.getState()+" Master = "+myClusterLattice.getMaster());
        
        synchronized(this)
        {
            this.setChanged();
            this.notifyObservers();
        }
    }
    
    /**
     * Entry point for votes and other master messages
     * @param msg the message 
     */
    public void vote(String msg)
    {
        try
        {   
            // Without quorum any vote is taken as the master. With quorum it is accepted only when
            // no master is set or it names the same master.
            if(!myClusterLattice.hasquorum())
            {
                nClusterLogger.println(fLogger.sAudit,"Cluster State Manager: Setting local master to "+msg);
                myClusterLattice.setMaster(msg);
                masterSet=true;
            }
            else
            {
                if(myClusterLattice.getMaster()==null||msg.equalsIgnoreCase(myClusterLattice.getMaster()))
                {
                    nClusterLogger.println(fLogger.sAudit,"State Manager: Master agreed "+myClusterLattice.getMaster());
                    masterSet = true;
                }
                else
                {
                    // A differing vote is ignored while the current master is online. Otherwise
                    // the master is cleared and the lattice marked changed.
                    if(myClusterLattice.hasquorum()&&myClusterLattice.isMasterOnline())
                    {
                        nClusterLogger.println(fLogger.sAudit,"Cluster State Manager: Ignoring vote for master of "+msg+", since cluster is currently viable as it is");
                    }
                    else
                    {
                        hasLatticeChanged = true;
                        nClusterLogger.println(fLogger.sAudit,"Cluster State Manager: Reseting master since realms don't agree");
                        myClusterLattice.resetMaster();
                    }
                }
            }
        }
        catch(Exception e)
        {
            nClusterLogger.println(fLogger.sFatal,e);
        }
    }
    
    /**
     * Entry point for master vote messages sent from other realms
     * @param realm the realm that the master candidate is located on
     * @param masterNom the nominated master
     */
    public void masterVote(String realm,String masterNom)
    {
        nClusterLogger.println(fLogger.sAudit,"State Manager: Master Vote recieved "+realm+" "+masterNom);

        synchronized(myClusterMonitor)
        {
            nLatticeMember nom = myClusterLattice.find(realm);
            nom.setMaster(masterNom);

            int votesRcvd=0;
            int nirvanaSiteMembers = 0;
            for(int x=0;x<myClusterLattice.size();x++)
            {
                nLatticeMember counted = myClusterLattice.get(x);
                if(counted.isOnline())
                {
                    if(counted.getMaster()!=null&&counted.getMaster().equalsIgnoreCase(myConfig.getLocal().getName()))
                        votesRcvd++;
                    if(counted.isPrimeSite())
                        nirvanaSiteMembers++;
                }
            }
            // Site members on the prime site get 1 additional vote
            float f = myConfig.size()/2f;
            if(nirvanaSiteMembers>=f && nClusterConfig.sEnableSites)
                votesRcvd++;

            // A vote count of more than half the configured size wins. With 5 members that means 3
            // votes; with 4 members, 3 (or 2 plus the prime-site vote).
            if(votesRcvd>myConfig.size()/2f)
            {
                // need to handle case where you are getting master vote but you are currently a slave (2) or recovering (5)
                if(myLocalEngine.getState()==nState.sSlaveState||myLocalEngine.getState()==nState.sRecoveryState)
                {
                    nClusterLogger.println(fLogger.sAudit,"State Manager: Master vote for local node, yet node is slave in cluster ignoring and requesting revote by remote realm");
                    nConnection conn = myConnectionManager.getConnection(realm);
                    if(conn!=null)
                        conn.reset();
                }
                else
                {
                    nClusterLogger.println(fLogger.sAudit,"State Manager: Claiming cluster master state");
                    amMaster = true;
                }
            }
        }
    }
    
    void broadcastLattice()
    {
        broadcastLattice(false);    
    }
    
    
    /**
     * Broadcasts a cluster update event
     */
    private void broadcastLattice(boolean serverBucketOnly)
    {        
        // Event 9 carries the local realm's lattice member.
        nClusterEvent evt = new nClusterEvent(nClusterEvent.sLatticeUpdate, myClusterLattice.find(myConfig.getLocal().getName()));
        broadcastChange(evt, serverBucketOnly);
    }
    
    /**
     * Broadcast a change in the cluster state
     * 
     * @param evt the event indicating the state change
     */
    private void broadcastChange(nClusterEvent evt)
    {
        broadcastChange(evt, false);
    }
    
    /**
     * Broadcast a change in the cluster state
     * 
     * @param evt the event indicating the state change
     */
    private void broadcastChange(nClusterEvent evt, boolean serverBucketOnly)
    {
        evt.setSource(myLocalName);
        if(!serverBucketOnly)
            myConnectionManager.broadcast(evt);            
            
        nEngine.sendToAdmin(evt);
    }
    
    /**
     * Returns the current master in cluster
     * @return the master node for the cluster
     */
    public String getMaster()
    {
        try
        {
            return myClusterLattice.getMaster();            
        }
        catch(Exception e)
        {
            nClusterLogger.println(fLogger.sFatal,e);         
            return null;
        }
    }
    
    /**
     * Disconnects the specified member and removes it from the lattice
     * @param member the member to remove
     */
    public void delMember(nClusterMember member)
    {
        // The connection is closed and the member marked offline before it is removed.
        disconnected(member.getName());
        if(myClusterLattice.find(member.getName())!=null)
            myClusterLattice.remove(member);
        checkMaster(member);
    }
    
    /**
     * Ensures that the lattice is viable
     */
    private void checkMaster(nClusterMember member)
    {
        // A lattice of one makes that member master. If it is local, amMaster makes the next tick
        // claim mastership.
        if(myClusterLattice.size()==1)
        {
            try
            {
                myClusterLattice.setMaster(member.getName());
            }
            catch(Exception e)
            {
                nClusterLogger.println(fLogger.sFatal,e);
            }

            if(myLocalName.equalsIgnoreCase(member.getName()))
              amMaster = true;            
        }
    }
    
    /**
     * Destroys this state engine
     */
    public void destroy()
    {
        isRunning = false;
        
        if(myClusterLattice!=null)
        {
            myClusterLattice.removeAll();
        }
    }
    
    /**
     * Returns details of this realms member status in the cluster
     * @return details of this realms member status in the cluster
     */
    public nLatticeMember getStatus()
    {
        return myClusterLattice.getLocal();
    }

    /**
     * Determines whether a viable cluster lattice has been formed
     * @return true if consensus has been reached
     */
    public boolean hasquorum()
    {
        return myClusterLattice.hasquorum();
    }

    /**
     * Callback from connection manager indicating that a connection was established with the specified realm
     * @param target the realm
     * @param subject the remote users subject
     * @param targetSid the sessionId on the remote realm
     */
    public void connected(nSecureRealm target, fSubject subject, String targetSid)
    {
        connected(target.getName());
    }

    /**
     * Returns the state of the specified realm
     * @param realm the realm to locate
     * @return the state of the specified realm
     */
    public nLatticeMember getNodeState(String realm)
    {
        return myClusterLattice.find(realm);
    }
    
    /**
     * Callback from internal processes indicating that a connectionhas been established with the specified realm
     * @param realm the realm name
     */
    public void connected(String realm)
    {
        if(!isRunning)
            return;
        
        synchronized(myClusterMonitor)
        {             
            // Only the side whose name sorts higher dials out: a remote realm that sorts before
            // the local name is connected to here, and otherwise this side waits for the remote to
            // connect in. This keeps two realms from opening links to each other at the same time.
            if(realm.compareTo(myLocalName)<0)
            {
                try
                {
                    myConnectionManager.createConnection(realm);
                }
                catch (IOException e)
                {
                    fLogger.log.report(fLogger.sFatal, e);
                    return;
                }
            }
            else
            {
                fLogger.log.report(fLogger.sLog,String.format("nStateManager: waiting for remote connection from realm %s",realm));
                // The wait allows up to 100 sleeps of 100 ms, about 10 seconds, and holds the
                // myClusterMonitor lock the whole time.
                int attempts = 0;
                while (myConnectionManager.getConnection(realm)==null && attempts < 100)
                {
                    try
                    {
                        Thread.sleep(100);
                        attempts++;
                    }
                    catch (InterruptedException e)
                    {
                        fLogger.log.report(fLogger.sFatal, e);
                    }
                }
            }
            // With no connection, the realm is not marked online and observers are not notified.
            if(myConnectionManager.getConnection(realm)==null) {
                return;
            } 
            myClusterLattice.online(realm);            
            broadcastLattice();           
            myLocalEngine.connected(realm);
        }
        this.setChanged();
        this.notifyObservers(realm);
    }
    
    /**
     * Same steps as the end of connected(String), used after DelayedConnection has made the link
     * itself.
     */
    private void updateConnection(String realm)
    {
        myClusterLattice.online(realm);            
        broadcastLattice();           
        myLocalEngine.connected(realm);
        this.setChanged();
        this.notifyObservers(realm);
    }
    
    /**
     * Callback from connection manager indicate that the specified realm connection has been severed
     * @param realm the realm that has been disconnected
     */
    public synchronized void disconnected(nSecureRealm realm)
    {
        if(!isRunning)
            return;
        
        disconnected(realm.getName());
        myLocalEngine.disconnected(realm);
    }
    
    /**
     * Callback from connection manager indicate that the specified realm connection has been severed
     * @param realm the realm that has been disconnected
     */
    private void disconnected(String realm)
    {
        nClusterLogger.println(fLogger.sInformative,"Realm "+realm+" now offline");
        myConnectionManager.closeConnection(realm);
        synchronized(myClusterMonitor)
        {
            myClusterLattice.offline(realm);
            
            if(isClusterStable) {
                
                int sitesOnline = myClusterLattice.getNoOnLine();
                int siteMemberCount = 0;
                for(int x=0;x<myClusterLattice.size();x++) {
                    nLatticeMember members = myClusterLattice.get(x);
                    if (members.isOnline() && members.isPrimeSite()) {
                        siteMemberCount++;
                    }
                }
                // The bonus applies only when online prime-site members are exactly half the
                // lattice size. For example, a size of 4 needs exactly 2; an odd size gives x.5,
                // so the bonus never applies.
                if (siteMemberCount == myClusterLattice.size()/2.0f && nClusterConfig.sEnableSites) {
                    sitesOnline++;
                }
                
                // A non-master resets only when the lost realm was the master.
                boolean reset = realm.equalsIgnoreCase(myClusterLattice.getMaster())?true:false; 
                if(isMaster()) {     
                    // The master resets when no more than half are left, using integer division.
                    // With size 5 that means 2 or fewer online; with size 4, 2 or fewer after any
                    // bonus.
                    reset = sitesOnline <= myClusterLattice.size()/2;
                }
                
                if(reset) {
                    nClusterLogger.println(fLogger.sInformative,"Cluster State Manager: Lost master realm, quorum vote requested");
                    
                    // Only resetAll if we were the master (state 1)
                    if (myLocalEngine.getState() == nState.sMasterState) {
                        myConnectionManager.resetAll();
                    }

                    myClusterLattice.resetMaster();
                    myClusterMonitor.reset();
                    isClusterStable = false;
                    try
                    {
                        if(cConstants.clusterDebug)
                            System.out.println("Going into offline because we have lost quorum or the master is offline");
                        myLocalEngine.setState(nState.sOffLineState);
                    }
                    catch(Exception e)
                    {
                        nClusterLogger.println(fLogger.sFatal,e);
                    }
                }           
            }
            else
            {
                // Slave (2), master (1) or recovery (5) go offline (3)
                switch (myLocalEngine.getState())
                {
                    case nState.sSlaveState:
                    {
                        
                    }
                    case nState.sMasterState:
                    {
                        
                    }
                    case nState.sRecoveryState:
                    {
                        myLocalEngine.setState(nState.sOffLineState);
                        if(cConstants.clusterDebug)
                            System.out.println("Going into offline cluster is not stable and we are in a normal mode");
                    }
                }            
            }         
            // Passing true skips the realm broadcast, so the change reaches the admin side only.
            broadcastLattice(true);
        }
        hasLatticeChanged = true;
        setChanged();
        notifyObservers(realm);
    }

    /**
     * Returns true if this realm is current cluster master
     * @return whether this realm is cluster master
     */
    public boolean isMaster()
    {
        // State 1 is treated as master.
        return myLocalEngine.getState()==nState.sMasterState?true:false;
    }
    
    /**
     * Returns true if this realm is current cluster slave
     * @return whether this realm is cluster slave
     */
    public boolean isSlave()
    {
        return myLocalEngine.getState()==nState.sSlaveState?true:false;
    }

    /**
     * Handles a prior request for mastership from another cluster realm
     * @param evt the master event
     */
    public void handleMasterRequest(nClusterEvent evt)
    {        
        // Master requests are acted on only in states 3 and 4.
        if(myLocalEngine.getState()!=nState.sOffLineState&&myLocalEngine.getState()!=nState.sOnlineState)
        {
            nClusterLogger.println("Ignoring master request");            
        }
        else
        {
            try
            {
                nClusterLogger.println("Received a master event requesting "+evt.getName()+" as master");
                nClusterLogger.println(fLogger.sInformative,"Setting master to "+evt.getName());

                masterSet = true;
                myClusterLattice.setMaster(evt.getName());
                // Keeps the local member's master in step with the lattice.
                if(!myClusterLattice.getLocal().getMaster().equalsIgnoreCase(evt.getName()))
                    myClusterLattice.getLocal().setMaster(evt.getName());
                isClusterStable = true;                       
                nConnection conn = myConnectionManager.getConnection(evt.getName());
                // Moves to state 5 only with a live link to the new master; otherwise the state is
                // left unchanged.
                if (conn != null && conn.isAlive()) {
                    myLocalEngine.setState(nState.sRecoveryState);
                }
                else {
                    nClusterLogger.println(fLogger.sFatal,"Unable to locate connection for master "+evt.getName());
                }
            } catch (Exception e)
            {
                nClusterLogger.println(fLogger.sFatal,e);
            }
        }
    }

    /**
     * Returns the cluster engine
     * @return the cluster engine
     */
    public nEngine getEngine()
    {
        return myLocalEngine;
    }

    /**
     * Suspends cluster state monitoring
     */
    public void suspend()
    {
        isRunning = false;
    }

    /**
     * Updates the current realm uid's
     */
    void updateUIDs()
    {
        nLatticeMember master = getNodeState(getMaster());
        if(master!=null)
            nClusterConfiguration.getInstance().updateUIDs(master);
    }
    
    /**
     * This is the state managers main execution thread
     */
    public final class nClusterLatticeUpdate extends fScheduledTask
    {
        private String currentPotential = null;
        private boolean requestMaster = false;
        private long requestedMaster = 0L;
        private int lastUpdate = 0;
        private int myResetCounter = 0;
        
        @Override
        public long reSchedule()
        {
            // state 5 is recovery
            if(myLocalEngine.getState()==nState.sRecoveryState)
            {
                // A last-update time more than two minutes in the future is refreshed.
                if(nRecoveryContext.getInstance().getLastUpdate()>(System.currentTimeMillis()+2*60*1000))
                    nRecoveryContext.getInstance().setLastUpdate();
                
                if (cConstants.clusterDebug)
                {
                    fLogger.println(fLogger.sAudit, "Still in recovery, waiting for slave mode transition");
                    nRecoveryContext.getInstance().dump();
                }
            }
            
            // Runs every 1000 ms; returning -1 after destroy or suspend stops the task.
            if(isRunning)
                return 1000;
            return -1;
        }
        
        private void latticeChanged()
        {
            hasLatticeChanged = false;
            broadcastLattice();          
            // With quorum, a missing master or a missing local config entry clears the master so
            // voting starts again.
            if(myClusterLattice.hasquorum())
            {
                if(myClusterLattice.getMaster()==null)
                    myClusterLattice.resetMaster();
                else if(myConfig.getLocal()==null)
                    myClusterLattice.resetMaster();
            }
        }
        
        private void requestMaster()
        {
            requestMaster = false;
            // Event 7 is broadcast to all realms and to admin.
            broadcastChange(new nClusterEvent(nClusterEvent.sRequestVote, myConfig.getLocal().getName()));
            //For clustering of 2 nodes
            if(myClusterLattice.size()==2)
            {
                if(myClusterLattice.hasquorum())
                {    
                    claimMaster();
                }   
            }             
        }
        
        private void claimMaster()
        {
            // Here this is the monitor task, the same lock that updateRealm, masterVote and
            // connected take.
            synchronized(this)
            {
                // Cleared first so a claim runs only once per grant from masterVote or
                // checkMaster.
                amMaster = false; 
                try
                {
                    myLocalEngine.setState(nState.sMasterState);
                    isClusterStable = true;
                    if(!myClusterLattice.getMaster().equals(myLocalName))
                    {
                        myClusterLattice.setMaster(myLocalName);
                    }
                    else
                    {
                        // When the lattice already names the local realm, the two-argument form is
                        // used instead.
                        myClusterLattice.setMaster(myLocalName, true);
                    }
                    
                }
                catch(Exception e)
                {
                    nClusterLogger.println(fLogger.sFatal,e);
                }

            }
            setChanged();
            notifyObservers();
        }
        
        private void setMaster()
        {
            // Cleared first so each agreed master is voted for only once.
            masterSet = false; 
            try
            { 
                nClusterLogger.println(fLogger.sAudit,"State Manager: Voting for master "+myClusterLattice.getMaster());
                // Event 8 goes only to the master named in the lattice.
                myConnectionManager.request(myClusterLattice.getMaster(), new nClusterEvent(nClusterEvent.sVote,myClusterLattice.getMaster()), null);   
            }
            catch(Exception e)
            {
                nClusterLogger.println(fLogger.sFatal,e);
            }
        }
        
        @Override
        public String getName()
        {        
            return "Cluster State monitor";
        }
        
        @Override
        public void execute()
        {
            if(!isRunning)
               return;
            
            // Lattice has changed, we need to reset out master.
            boolean resetSocket = false;
            if(hasLatticeChanged)
            {
                resetSocket = true;
                // A lattice change clears the request deadline, so a master request can follow as
                // soon as things settle.
                requestedMaster = 0L;
            }
            // Lock order is the monitor task first, then the engine's manager.
            synchronized(this)
            {
                synchronized(myLocalEngine.myManager)
                {
                    // We already have a master and we think we are a slave (2) or master (1) of the cluster.
                    if (myClusterLattice.hasquorum() && myClusterLattice.isMasterOnline() && (myLocalEngine.getState() == nState.sMasterState || myLocalEngine.getState() == nState.sSlaveState) && !resetSocket) {
                        myResetCounter = 0;
                        // Does local state agree with cluster state?
                        nLatticeMember local = myClusterLattice.getLocal();
                        boolean iAmMaster = local.getMaster().equalsIgnoreCase(local.getName());
                        int noMasterConflicts = 0;
                        nLatticeMember masterFound = null;
                        for(int x=0; x<myClusterLattice.size(); x++) {
                            nLatticeMember latMem = myClusterLattice.get(x);
                            if (latMem.getState() == nState.sMasterState) {
                                masterFound = latMem;
                            }
                            if(!latMem.getName().equalsIgnoreCase(myLocalName)) {
                                // We consider ourselves master but someone else doesn't, we have a problem
                                if(iAmMaster && latMem.getMaster() != null && !latMem.getMaster().equalsIgnoreCase(local.getName())) {
                                    noMasterConflicts++;
                                }
                            }
                        }
                        // Something is out of sync we need to reset our connections
                        if((local.getState() == nState.sSlaveState||local.getState() == nState.sMasterState)&&masterFound!=null&&!local.getMaster().equalsIgnoreCase(masterFound.getName())) {
                            // Setting the count to 2 forces the reset below when local master
                            // disagrees with the realm in state 1.
                            noMasterConflicts = 2;
                        }
                        // A single peer naming a different master is tolerated; two or more
                        // trigger a reset.
                        if (noMasterConflicts > 1) {
                            myConnectionManager.resetAll();
                        }
                    }
                    else {
                        // Analyse the clusters status.
                        nLatticeMember aMember = null;
                        if((aMember=myClusterLattice.analyseLattice())!=null)
                        {
                            String newPotential = aMember.getName();
                            if(newPotential !=null)
                            {
                                if(currentPotential==null)
                                {
                                    currentPotential = newPotential;
                                    hasLatticeChanged = true;

                                }
                                else
                                {
                                    hasLatticeChanged = !currentPotential.equals(newPotential);
                                    currentPotential = newPotential;
                                    if(!hasLatticeChanged)
                                    {
                                        lastUpdate++;
                                        myResetCounter++;
                                        // Forces a rebroadcast about every 11 ticks while the
                                        // candidate is unchanged.
                                        if(lastUpdate>10)
                                        {
                                            lastUpdate = 0;
                                            hasLatticeChanged = true;
                                        }
                                        // The counter grows once per one-second tick while the
                                        // same candidate stays unresolved. 300000/1000 gives 300
                                        // ticks, about five minutes, before all links are reset.
                                        if(myResetCounter > sMyFormationDelay/1000)
                                        {
                                            myResetCounter = 0;
                                            nClusterLogger.println(fLogger.sAudit, "Cluster State Manager: Failed to establish viable cluster, resetting links");
                                            myConnectionManager.resetAll();
                                        }
                                    }
                                }
                                if(!hasLatticeChanged)
                                {
                                    if(myClusterLattice.hasquorum()&&myClusterLattice.getMaster()!=null&&myClusterLattice.getMaster().equals(myLocalName))
                                    {
                                        // requestedMaster holds the earliest tick for the next
                                        // request. Each request pushes it out by sMyInitialDelay,
                                        // so requests are spaced apart.
                                        if(requestedMaster<fTimer.getTicks()&&myLocalEngine.getState() != nState.sMasterState)
                                        {
                                            nClusterLogger.println(fLogger.sAudit,"Cluster State Manager: Requesting Master state");
                                            requestMaster = true;
                                            requestedMaster = fTimer.getTicks()+sMyInitialDelay;
                                            // A realm still in state 2 must drop its links and go
                                            // to state 3 before asking to be master.
                                            if (myLocalEngine.getState() == nState.sSlaveState){
                                                nClusterLogger.println(fLogger.sAudit,"Cluster State Manager: Requesting Master state, yet current state is slave, resetting current cluster state and changing state to offline");
                                                myConnectionManager.resetAll();  
                                                myLocalEngine.setState(nState.sOffLineState);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Only one action runs per tick, in this priority: lattice rebroadcast, master
            // request, claim, then vote.
            if(hasLatticeChanged)
            {
                latticeChanged();
            }
            else if(requestMaster)
            {
                requestMaster();               
            }
            else if(amMaster)
            {
                claimMaster();
            }
            else if(masterSet)
            {
                setMaster();            
            }
        }
        
        public void reset()
        {
            currentPotential = null;
            requestMaster = false;
            requestedMaster = 0;
        }
    }
    /**
     * Maintains a delayed connection to a cluster group member
     */
    public final class DelayedConnection extends fScheduledTask
    {
        private final nClusterMember myMember;
        
        /**
         * Create a new cluster connection for the specified cluster member
         * @param member the cluster member
         */
        DelayedConnection(nClusterMember member)
        {
            myMember = member;
            // First attempt runs 1000 ms after creation.
            fThreadScheduler.getInstance().addTask(this, 1000);
        }
        
        @Override
        public String getName()
        {            
            return "Cluster connection task";
        }
        
        @Override
        public void execute()
        {
            // Connects only when the member is reported online; otherwise the next attempt waits
            // for reSchedule.
            if(nClusterConnectionManager.isOnline(myMember.getName()))
            {
                try
                {
                    if(myConnectionManager.createConnection(myMember.getName())!=null)
                    {
                        updateConnection(myMember.getName());
                    }
                }
                catch (Exception e)
                {
                    fLogger.println(fLogger.sSuccess, e);
                }
            }
        }
        
        @Override
        public long reSchedule()
        {
            // Retries every 2000 ms until the lattice shows the member online.
            nLatticeMember latMem = myClusterLattice.find(myMember.getName());
            if(latMem==null || latMem.isOnline())
                return -1;
            return 2000;
        }
    }    

}
