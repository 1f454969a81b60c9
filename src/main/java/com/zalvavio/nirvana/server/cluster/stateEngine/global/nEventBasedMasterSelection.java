/*
 * Picks a cluster master by which member has seen the most recent cluster request id.
 * analyseLattice first takes any master the inherited scan already finds; otherwise
 * scanForNewMaster ranks members by getLastClusterId, and the inherited validateSelection counts
 * votes for the winner. A winner that is offline, or that sees fewer than half the lattice online,
 * is held back. myQuorumMaster and myWaitTime keep the deadline for that wait between calls, so
 * the lattice must call this repeatedly for a held-back candidate to be accepted or dropped.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.global;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.nAdmin.nLatticeMember;
import com.zalvavio.nirvana.server.ServerStateManager;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.stateEngine.nState;
import com.zalvavio.nirvana.server.config.cConstants;

public class nEventBasedMasterSelection extends nOriginalMasterSelection
{
    
    /**
     * Grace period in milliseconds (60000, one minute) for an offline or under-quorum candidate to
     * come back; it is static and mutable, so every instance shares it.
     */
    public static long sMyOffLineDelay = 60000;

    /**
     * To select a master first try to find one that has its state as slave or
     * recovery this usually means the node has already been through
     * master/slave switching so will have the most up to date information.
     */
    public nEventBasedMasterSelection()
    {
        // The silent parent constructor is used so only this algorithm's audit line is logged.
        super(false);
        fLogger.println(fLogger.sAudit, "Cluster> Using Cluster event id based master selection algorithm");
    }
    
    /**
     * Candidate currently being waited for, compared by reference with lattice members; null means
     * no wait is running.
     */
    private nLatticeMember myQuorumMaster = null;
    /**
     * Absolute deadline in epoch milliseconds for that wait; 0 means none.
     */
    private long myWaitTime = 0;
    
    protected nLatticeMember scanForNewMaster(nLattice aLattice)
    {
        nLatticeMember myPotentialMaster = null;
        // Half the member count as a float, e.g. 5 members give 2.5.
        float mySize = (float) aLattice.myLattice.size() / (float) 2.0;
        for (int i = 0; i < aLattice.myLattice.size(); i++)
        {
            nLatticeMember member = (nLatticeMember) aLattice.myLattice.elementAt(i);
            if (cConstants.clusterDebug)
            {
                fLogger.println(fLogger.sAudit, ("Cluster> " + member.getName() + " last reqID = " + getLastClusterId(member)));
            }
            boolean myBetterCluster = false;
            if (myQuorumMaster == member && myWaitTime != 0)
            {
                // Once the deadline has passed, the stored request id is zeroed so this member
                // stops outranking the others on later scans, and the wait is cleared.
                if ((myWaitTime - System.currentTimeMillis()) < 0)
                {
                    fLogger.println(fLogger.sLog, ("Cluster> Timed out waiting for potential master " + member.getName()));
                    member.setLastClusterRequestId(0);
                    myQuorumMaster = null;
                    myWaitTime = 0;
                }
            }
            if (myPotentialMaster != null)
            {
                // Only a strictly higher id takes over; on a tie the earlier member stays unless
                // it is offline (next check).
                myBetterCluster = ((getLastClusterId(myPotentialMaster)) < (getLastClusterId(member)));
                if (!myPotentialMaster.isOnline() && getLastClusterId(myPotentialMaster) == getLastClusterId(member) )
                {
                    if (cConstants.clusterDebug)
                    {
                        fLogger.println(fLogger.sAudit, "Cluster> Selecting" + member.getName() + " as potential master since previous selected is offline " + myPotentialMaster.getName());
                    }
                    myPotentialMaster = member;
                }
            }
            // The first member becomes the candidate; after that, only a higher id replaces it.
            if (myPotentialMaster == null || myBetterCluster)
            {
                if (myPotentialMaster != null)
                {
                    if (myBetterCluster)
                    {
                        if (cConstants.clusterDebug)
                        {
                            fLogger.println(fLogger.sAudit, "Cluster> Selecting " + member.getName() + " as potential master over " + myPotentialMaster.getName() + " since cluster IDs " + getLastClusterId(member)+" " + getLastClusterId(myPotentialMaster));
                        }
                        myPotentialMaster = member;
                    }
                } else
                {
                    // 2 = slave, 5 = recovery
                    if (member.getState() == nState.sSlaveState || member.getState() == nState.sRecoveryState)
                    {
                        if (cConstants.clusterDebug) fLogger.println(fLogger.sAudit, "Cluster> Selecting " + member.getMaster() + " as potential,since " + member.getName() + " is in slave/recovery and has a master set");
                        // A slave or recovering member stands in for the master it records; if
                        // that name is not in the lattice, member becomes null and no candidate is
                        // taken.
                        member = aLattice.find(member.getMaster());
                    }
                    // 0 = init
                    if (member != null && member.getState() != nState.sInitState)
                    {
                        myPotentialMaster = member;
                    }
                }
            }
        }
        if (myPotentialMaster != null)
        {
            float myOnLine = (float) myPotentialMaster.getNoOnline();
            // Held back if the candidate sees fewer than half the members online or is itself
            // offline, e.g. 4 members give 2.0, so 1 online fails and 2 passes.
            if ((myOnLine < mySize) || (myPotentialMaster.isOnline() == false))
            {
                // Same candidate as the pending wait: only log while the deadline is still ahead;
                // nothing new starts.
                if (myQuorumMaster == myPotentialMaster)
                {
                    if ((myWaitTime - System.currentTimeMillis())>0)
                    {
                        if (myOnLine < mySize)
                        {
                            fLogger.println(fLogger.sLog, "Cluster> Waiting for cluster to achieve quorum");
                        }
                        else
                        {
                            fLogger.println(fLogger.sLog, "Cluster> Waiting for potential master " + myPotentialMaster.getName() + " to rejoin the cluster");
                        }
                    }
                }
                else
                {
                    fLogger.println(fLogger.sLog, "Cluster> Detected potential master " + myPotentialMaster.getName() + " is off line, waiting for node to rejoin cluster in " + sMyOffLineDelay + "ms");
                    // A new candidate starts a fresh wait of sMyOffLineDelay from now.
                    myQuorumMaster = myPotentialMaster;
                    myWaitTime = System.currentTimeMillis()+sMyOffLineDelay;
                }
                // Returning null tells the caller no master is chosen yet.
                myPotentialMaster = null;
            }            
        }
        if (myPotentialMaster != null)
        {
            // An accepted candidate ends any pending wait.
            myQuorumMaster = null;
            myWaitTime = 0;
        }
        if (cConstants.clusterDebug)
        {
            if (myPotentialMaster != null)
            {
                fLogger.println(fLogger.sAudit, "Cluster> Selecting " + myPotentialMaster.getName() + " as potential Master");
            } else
            {
                fLogger.println(fLogger.sAudit, "Cluster> No potential Master selected yet");
            }
        }
        return myPotentialMaster;
    }

    protected long getLastClusterId(nLatticeMember aMember)
    {
        if (aMember.isLocal())
        {
            // The local member's id comes live from the server state manager; others use the id
            // last stored on their lattice entry.
            return (ServerStateManager.getInstance().getClusterRequestId());
        } else
        {
            return (aMember.getLastClusterRequestId());
        }
    }

    public nLatticeMember analyseLattice(nLattice aLattice)
    {
        nLatticeMember myExisting = scanForExistingMaster(aLattice);
        if (myExisting != null)
        {
            nClusterLogger.println(fLogger.sAudit, "Found existing Master in cluster as " + myExisting.getName() + ", setting local state to that of cluster");
            aLattice.setMaster(myExisting.getName());
            return myExisting;
        } else
        {
            myExisting = scanForNewMaster(aLattice);
            // canBeMaster is not enforced; an ineligible member with the newest data can still be
            // chosen, and only a log line notes it.
            if (myExisting != null && !myExisting.canBeMaster())
            {
                fLogger.println(fLogger.sAudit, "Cluster> Ignoring canBeMaster flag since it has the most up to date data");
            }
            if (myExisting != null)
            {
                myExisting = validateSelection(aLattice, myExisting);
            }
        }
        return myExisting;
    }

}
