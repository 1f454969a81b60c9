package com.zalvavio.nirvana.server.cluster.stateEngine.global;

import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.nAdmin.nClusterMember;
import com.zalvavio.nirvana.nAdmin.nLatticeEntry;
import com.zalvavio.nirvana.nAdmin.nLatticeMember;
import com.zalvavio.nirvana.server.ServerStateManager;
import com.zalvavio.nirvana.server.cluster.configuration.nClusterConfiguration;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.cluster.stateEngine.nState;

/**
 * A collection of all node connectivity and state information acquired from the
 * local node and any node connection.
 * 
 */
public final class nLattice
{

    /**
     * Read once, when the class loads.
     */
    private static final boolean sDebug = fEnvironment.isDebugEnabled("Lattice");

    /**
     * Looked up both by member name and by member object.
     */
    protected final SortedVector myLattice;
    /**
     * Set by setMaster and validateSelection, and cleared by resetMaster.
     */
    protected boolean hasquorum = false;
    /**
     * Local node's member. It stays null if aMemberName is not configured, yet most methods
     * dereference it.
     */
    protected nLatticeMember myRealm;
    private nMasterSelection myMasterSelector;

    /**
     * Constructor
     * 
     * @param aMemberName
     *            the name of the cluster member this is running on
     * @param aConfig
     *            the configuration to hold state about
     * @param aEngine
     *            the parent
     */
    public nLattice(String aMemberName, nClusterConfiguration aConfig, nEngine aEngine)
    {
        myLattice = new SortedVector();
        for (int i = 0; i < aConfig.size(); i++)
        {
            nLatticeMember myMember = new nLatticeMember(aMemberName, aConfig.get(i), aEngine, ServerStateManager.getInstance());
            // In a two-member cluster every member starts with Long.MAX_VALUE as its request id.
            // Event-based selection reads the local id from ServerStateManager, so the remote
            // member compares at least as high until its stored id changes.
            if (aConfig.size() == 2)
            {
                myMember.setLastClusterRequestId(Long.MAX_VALUE);
            }
            for (int j = 0; j < aConfig.size(); j++)
            {
                nClusterMember myUTC = aConfig.get(j);
                // Every member starts with an entry for every configured node, each created not
                // online.
                nLatticeEntry myEntry = new nLatticeEntry(myUTC.getName(), false, myUTC);
                myMember.add(myEntry);
            }

            if (myMember.getName().equals(aMemberName))
            {
                myRealm = myMember;
            }
            // A failed add is only logged. The member is left out of the lattice, yet myRealm may
            // still refer to it.
            try
            {
                myLattice.add(myMember);
            } catch (Exception e)
            {
                fLogger.log.report(fLogger.sFatal, e);
            }

        }
        
        // Any value, even empty, selects the original algorithm; only absence selects the
        // event-based one.
        if (System.getProperty("OriginalMasterSelection") != null)
            myMasterSelector = new nOriginalMasterSelection();
        else
            myMasterSelector = new nEventBasedMasterSelection();
    }

    /**
     * Find a lattice member by name
     */
    public synchronized nLatticeMember find(String aName)
    {
        return (nLatticeMember) myLattice.find(aName);
    }

    /**
     * Remove the specified cluster member from the lattice
     * 
     * @param aMember
     *            {@link nClusterMember} to remove
     */
    public synchronized void remove(nClusterMember aMember)
    {
        if (sDebug)
        {
            log("Removing member : " + aMember.toString());
        }

        try
        {
            if (myLattice.find(aMember.getName()) != null)
            {
                myLattice.remove(aMember.getName());
                if (sDebug)
                {
                    log("Removed member : " + aMember.toString() + " Lattice now " + myLattice.size());
                }
            } else
            {
                if (sDebug)
                {
                    log("Member not found : " + aMember.toString());
                }
            }

            for (int i = 0; i < myLattice.size(); i++)
            {
                nLatticeMember mbr = (nLatticeMember) myLattice.elementAt(i);
                for (int j = 0; j < mbr.getEntries().size();)
                {
                    nLatticeEntry entry = (nLatticeEntry) mbr.getEntries().elementAt(j);
                    if (entry.getName().equalsIgnoreCase(aMember.getName()))
                    {
                        mbr.getEntries().remove(entry);
                        if (sDebug)
                        {
                            log("Removing member : " + aMember.toString() + " from Lattice Entry " + entry.getName());
                        }
                    } else
                    {
                        // Advance only when nothing was removed, because a removal shifts the
                        // later entries down.
                        j++;
                    }
                }
            }
        } catch (Exception e)
        {
            nClusterLogger.println(fLogger.sFatal, e);
        }
    }

    /**
     * Add the specified lattice member to the lattice
     * 
     * @param aMember
     *            member to add
     */
    public synchronized void add(nLatticeMember aMember)
    {
        try
        {
            if (sDebug)
            {
                log("Adding member : " + aMember.toString());
            }
            // Replaces an equal member so the lattice holds one copy. Once quorum exists, a
            // newcomer inherits the local node's master.
            if (myLattice.find(aMember) != null)
            {
                myLattice.remove(aMember);
            }
            myLattice.add(aMember);
            if (hasquorum)
            {
                aMember.setMaster(myRealm.getMaster());
            }
        } catch (Exception e)
        {
            nClusterLogger.println(fLogger.sFatal, e);
        }
    }

    /**
     * Get the size of the lattice
     * 
     * @return int lattice size
     */
    public int size()
    {
        return myLattice.size();
    }

    /**
     * Get lattice member entry by index
     * 
     * @return {@link nLatticeMember} at pos
     */
    public nLatticeMember get(int j)
    {
        return (nLatticeMember) myLattice.elementAt(j);
    }

    /**
     * returns true if lattice has a master selected
     */
    public synchronized boolean hasquorum()
    {
        return hasquorum;
    }

    /**
     * Finds the current master for this member
     */
    public synchronized String getMaster()
    {
        return myRealm.getMaster();
    }

    /**
     * Sets the master on this member
     * 
     * @param aMaster
     *            the master to set
     */
    public synchronized void setMaster(String aMaster)
    {
        setMaster(aMaster, false);
    }

    /**
     * Sets the master on this member
     * 
     * @param aMaster
     *            the master to set
     */
    public synchronized void setMaster(String aMaster, boolean aForced)
    {
        // The master is always recorded. Quorum is set only for another node's name or when
        // forced, and is never cleared here.
        myRealm.setMaster(aMaster);
        if (aMaster != null && ((! aMaster.equals(myRealm.getName())) || aForced))
        {
            hasquorum = true;
        }
    }

    /**
     * Used to analyse a lattice and to balance it if necessary
     * 
     * @return nLatticeMember a potential master
     */
    public synchronized nLatticeMember analyseLattice()
    {
        // Balancing first gives the selector members with matching entry sets.
        balanceLattice();
        return myMasterSelector.analyseLattice(this);
    }

    /**
     * Mark node in the lattice as online
     * 
     * @param aNodeName
     */
    public void online(String aNodeName)
    {
        // Updates the local member's own entry for the node, creating one marked online if none
        // exists.
        nLatticeMember myMember = find(myRealm.getName());
        nLatticeEntry myEntry = myMember.find(aNodeName);
        if (myEntry != null)
        {
            myEntry.setOnline();
        } else
        {
            myEntry = new nLatticeEntry(aNodeName, true, myMember.getMember());
            myMember.add(myEntry);
        }
        dumpLattice();
    }

    /**
     * Mark node in the lattice as offline
     * 
     * @param aNodeName
     */
    public void offline(String aNodeName)
    {
        // Expects both the local entry and the node's member to exist.
        find(myRealm.getName()).find(aNodeName).setOffline();
        find(aNodeName).setOffline();
        dumpLattice();
    }

    /**
     * Used to update this member with state information
     */
    public synchronized void update(nLatticeMember aMember)
    {
        // Replaces the stored member with the received copy. If it is the current master,
        // configuration UIDs are refreshed from it.
        if (myLattice.find(aMember) != null)
        {
            myLattice.remove(aMember);
        }
        try
        {
            myLattice.add(aMember);
            String myMaster = nClusterManager.getInstance().getMasterName();
            if (aMember.getName().equals(myMaster))
            {
                nClusterConfiguration.getInstance().updateUIDs(aMember);
            }
        } catch (Exception e)
        {
            nClusterLogger.println(fLogger.sFatal, e);
        }
        ((nLatticeMember) myLattice.find(aMember.getName())).setOnline();
        balanceLattice();
        dumpLattice();
    }

    /**
     * accessor to see if this node needs to send a heartbeat message just to
     * this connection
     * 
     * @param aConnection
     *            the connection name
     * @return boolean true if command should be sent
     */
    public boolean shouldSend(String aConnection)
    {
        // True only when the connection is the first entry of the master's member, compared
        // case-insensitively.
        return ((nLatticeEntry) ((nLatticeMember) myLattice.find(getMaster())).getEntries().elementAt(0)).getName().equalsIgnoreCase(aConnection);
    }

    /**
     * Resets cluster master discovery
     */
    public synchronized void resetMaster()
    {
        hasquorum = false;
        // setMaster(null) never sets quorum, so it stays false.
        setMaster(null);
    }

    /**
     * Used to balance lattice members
     */
    private void balanceLattice()
    {
        // The member with the most entries is the reference; on a tie the earliest is kept.
        nLatticeMember myMaster = null;
        for (int k = 0; k < myLattice.size(); k++)
        {
            nLatticeMember member = (nLatticeMember) myLattice.elementAt(k);
            if (myMaster == null)
            {
                myMaster = member;
            }
            if (myMaster.getEntries().size() < member.getEntries().size())
            {
                myMaster = member;
            }
        }
        if (myMaster != null)
        {
            for (int k = 0; k < myLattice.size(); k++)
            {
                nLatticeMember member = (nLatticeMember) myLattice.elementAt(k);
                // Only entry counts are compared, so equal counts with different names are not
                // patched.
                if (member != myMaster && member.getEntries().size() != myMaster.getEntries().size())
                {
                    addEntry(myMaster, member, myRealm.getName().equals(member.getName()));
                }
            }
        }
    }

    /**
     * Adds information to the lattice
     * 
     * @param aLatticeMember
     *            source of information
     * @param aMember
     *            node to add information to
     * @param aMakeCluster
     *            add information to the local state, otherwise just to the
     *            lattice
     */
    private static void addEntry(nLatticeMember aLatticeMember, nLatticeMember aMember, boolean aMakeCluster)
    {
        for (int k = 0; k < aLatticeMember.getEntries().size(); k++)
        {
            nLatticeEntry myEntry = (nLatticeEntry) aLatticeMember.getEntries().elementAt(k);
            if ((nLatticeEntry) aMember.getEntries().find(myEntry) == null)
            {
                try
                {
                    // For the local member, missing nodes go through nClusterManager.newMember,
                    // carrying the local member's canBeMaster flag. Other members just get an
                    // offline entry.
                    if (aMakeCluster)
                    {
                        nClusterMember myMember = new nClusterMember(myEntry.getName(), aMember.canBeMaster());
                        nClusterManager.getInstance().newMember(myMember, null);
                    } else
                    {
                        aMember.add(new nLatticeEntry(myEntry.getName(), false, aMember.getMember()));
                    }
                } catch (Exception e)
                {
                    fLogger.log.report(fLogger.sFatal, e);

                }
            }
        }
    }

    /**
     * Get the number of online lattice members
     * 
     * @return count of online lattice members
     */
    public synchronized int getNoOnLine()
    {
        int cnt = 0;
        for (int i = 0; i < myLattice.size(); i++)
        {
            if (((nLatticeMember) myLattice.elementAt(i)).isOnline()) cnt++;
        }
        return cnt;
    }

    /**
     * Log the lattice state to common logs
     */
    private synchronized void dumpLattice()
    {
        // Builds the dump only when the log level is 1 or lower.
        if (fLogger.getLogLevel() > 1) return;
        StringBuffer buff = new StringBuffer();
        buff.append("Cluster State Change:\nName\tConnected\tMaster\tState");
        for (int i = 0; i < myLattice.size(); i++)
        {
            nLatticeMember member = (nLatticeMember) myLattice.elementAt(i);
            buff.append("\n");
            buff.append(member.getName());
            buff.append("\t");
            for (int j = 0; j < member.getEntries().size(); j++)
            {
                nLatticeEntry entry = (nLatticeEntry) member.getEntries().elementAt(j);
                if (j > 0) buff.append(",");
                if (entry.isOnline())
                {
                    buff.append("Yes");
                } else
                {
                    buff.append("No");
                }
            }
            buff.append("\t");
            buff.append(member.getMaster());
            buff.append("\t");
            // States other than 0 to 5 append nothing.
            switch (member.getState())
            {
            case nState.sInitState:
                buff.append("Init");
                break;
            case nState.sMasterState:
                buff.append("Master");
                break;
            case nState.sSlaveState:
                buff.append("Slave");
                break;
            case nState.sOffLineState:
                buff.append("Offline");
                break;
            case nState.sOnlineState:
                buff.append("Online");
                break;
            case nState.sRecoveryState:
                buff.append("Recovery");
                break;
            }
        }
        nClusterLogger.println(fLogger.sInformative, buff.toString());
    }

    /**
     * Reset the lattice for this server
     */
    public void removeAll()
    {
        // Leaves myRealm and hasquorum unchanged.
        myLattice.removeAllElements();
    }

    /**
     * @return the realm This node
     */
    public nLatticeMember getLocal()
    {
        return myRealm;
    }

    /**
     * Is the master connected to the cluster
     * 
     * @return true If the master is online
     */
    public boolean isMasterOnline()
    {
        // False when no master is set or the master is not in the lattice.
        if (myRealm.getMaster() == null)
        {
            return false;
        }

        nLatticeMember m = (nLatticeMember) myLattice.find(myRealm.getMaster());

        if (m == null) { return false; }

        return m.isOnline();
    }

    /**
     * Logs a debug message
     * 
     * @param aMsg
     */
    private static void log(String aMsg)
    {
       fLogger.println(fLogger.sLog,aMsg);
    }

}
