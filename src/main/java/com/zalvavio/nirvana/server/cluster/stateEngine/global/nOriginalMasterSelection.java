/*
 * Selects a cluster master by connectivity and votes. analyseLattice first looks for a master that
 * already exists. Failing that, it picks an eligible member that sees more than half the lattice
 * online. Finally it checks how many online members already name that member as master. Either way
 * the chosen name is written into the local realm. A true quorum is flagged on the lattice only
 * when votes exceed half.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.global;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.nAdmin.nLatticeEntry;
import com.zalvavio.nirvana.nAdmin.nLatticeMember;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.stateEngine.nState;
import com.zalvavio.nirvana.server.config.nClusterConfig;

/**
 * Implementation of an master selection algorithm
 * 
 */
public class nOriginalMasterSelection implements nMasterSelection
{

    /**
     * To select a master first try to find one that has its state as slave or
     * recovery this usually means the node has already been through
     * master/slave switching so will have the most up to date information.
     */
    public nOriginalMasterSelection()
    {
        // The public constructor announces this algorithm; the boolean one below is silent so
        // subclasses can log their own line.
        fLogger.println(fLogger.sAudit, "Cluster> Using time based master selection algorithm");
    }

    public nOriginalMasterSelection(boolean aSubClassFlag)
    {
    }

    public nLatticeMember analyseLattice(nLattice aLattice)
    {
        nLatticeMember myExisting = scanForExistingMaster(aLattice);
        if (myExisting != null)
        {
            nClusterLogger.println(fLogger.sAudit, "Found existing Master in cluster as " + myExisting.getName() + ", setting local state to that of cluster");
            // Through nLattice.setMaster, quorum is flagged here only when the existing master is
            // not the local member.
            aLattice.setMaster(myExisting.getName());
            return myExisting;
        } else
        {
            myExisting = scanForNewMaster(aLattice);
            if (myExisting != null && !myExisting.canBeMaster())
            {
                fLogger.println(fLogger.sAudit, "Cluster> Selecting non master enabled node to be master since it has the most up todate data");
            }
            if (myExisting != null)
            {
                myExisting = validateSelection(aLattice, myExisting);
            }
        }
        return myExisting;
    }

    /**
     * A member in master state is returned at once, unless an earlier slave already produced a
     * candidate. For a slave, the last of its entries that is in master state wins. Failing that,
     * the slave's recorded master is used, but only if it is online.
     */
    protected nLatticeMember scanForExistingMaster(nLattice aLattice)
    {

        nLatticeMember myPotentialMaster = null;
        for (int i = 0; i < aLattice.myLattice.size(); i++)
        {
            nLatticeMember member = (nLatticeMember) aLattice.myLattice.elementAt(i);
            // 1 = master, 2 = slave
            if (member.getState() == nState.sMasterState)
            {
                if (myPotentialMaster == null)
                {
                    return member;
                }
            } else if (member.getState() == nState.sSlaveState)
            {
                for (int j = 0; j < member.getEntries().size(); j++)
                {
                    nLatticeMember mbr = aLattice.find(((nLatticeEntry) member.getEntries().elementAt(j)).getName());
                    if (mbr != null && mbr.getState() == nState.sMasterState)
                    {
                        myPotentialMaster = mbr;
                    }
                }
                if (myPotentialMaster == null)
                {

                    myPotentialMaster = aLattice.find(member.getMaster());
                    if (myPotentialMaster != null)
                    {
                        if (!myPotentialMaster.isOnline())
                        {
                            nClusterLogger.println(fLogger.sAudit, "Found existing Master in cluster as " + myPotentialMaster.getName() + ", but have not yet established connection");
                            myPotentialMaster=null;
                        }
                    }

                }
            }

        }
        return myPotentialMaster;
    }

    protected nLatticeMember scanForNewMaster(nLattice aLattice)
    {
        nLatticeMember myPotentialMaster = null;
        // Half the member count, e.g. 3 members give 1.5.
        float mySize = (float) aLattice.myLattice.size() / (float) 2.0;
        for (int i = 0; i < aLattice.myLattice.size(); i++)
        {
            nLatticeMember member = (nLatticeMember) aLattice.myLattice.elementAt(i);
            float myOnLine = (float) member.getNoOnline();
            // Candidates must be allowed to be master and must see strictly more than half online,
            // e.g. 2 of 3.
            if (myOnLine > mySize && myOnLine != 0 && member.canBeMaster())
            {
                if (myPotentialMaster != null)
                {
                    // Among qualifying members, only a strictly higher online count replaces the
                    // current candidate.
                    if (myPotentialMaster.getNoOnline() < member.getNoOnline())
                    {
                        myPotentialMaster = member;
                    }
                } else
                {
                    // 2 = slave, 5 = recovery
                    if (member.getState() == nState.sSlaveState || member.getState() == nState.sRecoveryState)
                    {
                        // A slave or recovering member is replaced by its recorded master; a
                        // missing or init-state master yields no candidate from this member.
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

        return myPotentialMaster;
    }

    /**
     * Checks the selected master to makes sure it is the right selection
     * 
     * @param aLattice
     * @param myPotentialMaster
     * @return nLatticeMember
     */
    protected nLatticeMember validateSelection(nLattice aLattice, nLatticeMember myPotentialMaster)
    {

        // Votes are the candidate itself plus each online member whose recorded master matches its
        // name exactly.
        float mySize = (float) aLattice.myLattice.size() / (float) 2.0;
        // check each lattice member to see if i'm master yet
        float masterCount = 0;
        float primeSiteCount = 0;
        for (int i = 0; i < aLattice.myLattice.size(); i++)
        {
            nLatticeMember member = (nLatticeMember) aLattice.myLattice.elementAt(i);
            if (member.isPrimeSite() && member.isOnline())
            {
                primeSiteCount = primeSiteCount + 1;
            }
            if (member == myPotentialMaster)
            {
                masterCount = masterCount + 1;
            } else
            {
                if (member.isOnline())
                {
                    if (member.getMaster() != null)
                    {
                        if (member.getMaster().equals(myPotentialMaster.getName()))
                        {
                            masterCount = masterCount + 1;
                        }
                    }
                }
            }
        }
        // When the sites option is on and online prime-site members number exactly half, one extra
        // vote is added, e.g. 2 of 4 members.
        if (primeSiteCount == mySize && nClusterConfig.sEnableSites)
        {
            nClusterLogger.println(fLogger.sLog, "Prime Site count has reached 50%, allowing prime site to reach quorum and select " + myPotentialMaster.getName() + " as master");
            masterCount = masterCount + 1;
        }

        // More than half is needed, e.g. 3 votes for 4 members; quorum is then set directly on the
        // lattice field.
        if (masterCount > mySize)
        {
            aLattice.hasquorum = true;
            if (aLattice.myRealm.getMaster() == null)
            {
                nClusterLogger.println(fLogger.sLog, "Setting potential master to " + myPotentialMaster.getName());
                aLattice.myRealm.setMaster(myPotentialMaster.getName());
            } else if (!aLattice.myRealm.getMaster().equalsIgnoreCase(myPotentialMaster.getName()))
            {
                nClusterLogger.println(fLogger.sLog, "Changing potential master to " + myPotentialMaster.getName());
                aLattice.myRealm.setMaster(myPotentialMaster.getName());
            }
        } else
        {
            nClusterLogger.println(fLogger.sLog, "Setting potential master to " + myPotentialMaster.getName() + " yet master count is only " + masterCount + " while we we need more than " + mySize
                    + " for quorum");
            // Without enough votes the master name is still recorded, but hasquorum is left
            // unchanged.
            aLattice.myRealm.setMaster(myPotentialMaster.getName());
        }

        return myPotentialMaster;
    }

}
