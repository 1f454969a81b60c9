/*
 * Rebuilds a realm node's view of its namespace from the server. run polls the realm and channel
 * statistics once a second until they arrive or the realm closes. It then makes sure each non-p2p
 * channel has a leaf node with a matching unique id, and merges the resulting index into the
 * realm's leaf node index with itself as the merge callback, so deleted removes nodes for channels
 * that are gone. After that it adds service nodes for p2p channels, registers a service observer
 * if it created the factory, and starts an update thread for each other realm not yet listed.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.MergeManager;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.client.p2p.nServiceFactory;
import com.zalvavio.nirvana.client.p2p.nServiceInfo;
import com.zalvavio.nirvana.nAdmin.nSecureChannel;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;

import java.util.Enumeration;
import java.util.Vector;

final class nPkgValidateNamespace implements Runnable, MergeManager
{
    private final nRealmNode myRealm;

    public nPkgValidateNamespace(nRealmNode aRealm)
    {
        myRealm = aRealm;
    }

    /**
     * Only removals change the node tree; kept and new index entries need nothing here because run
     * has already placed their nodes.
     */
    public void merge(SortedObject existingItem, SortedObject newItem)
    {

    }

    public void added(SortedObject o)
    {

    }

    /**
     * Called for index entries that are missing from the new index: the entry's node is removed
     * from its parent, and any failure is ignored.
     */
    public void deleted(SortedObject o)
    {
        try
        {
            nNode deletedNode = ((nPkgLeafNodeIndex) o).myNode;
            nContainer parent = (nContainer) deletedNode.getParent();
            parent.delNode(deletedNode);
        }
        catch (Exception e)
        {
        }
    }

    public void run()
    {
        try
        {
            Vector channels = null;

            SortedVector newLeafNodeIndex = null;
            // Cleared before the fetch, so the base realm stays null until fresh statistics
            // arrive.
            myRealm.myBaseRealm = null;

            boolean status = false;

            while (!status)
            {

                // Checked on every pass, so the loop ends without a result if the realm closes
                // while the statistics calls keep failing.
                if (myRealm.isClosed)
                {
                    return;
                }
                try
                {
                    myRealm.myBaseRealm = myRealm.mySession.getRealmStats(myRealm.myName);
                    channels = myRealm.mySession.getChannelStats();
                    newLeafNodeIndex = new SortedVector();
                    status = true;
                }
                catch (Exception e1)
                {
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            if (channels != null)
            {
                for (int i = 0; i < channels.size(); i++)
                {
                    nSecureChannel oTempChannel = (nSecureChannel) channels.elementAt(i);
                    if (!oTempChannel.getName().contains(nRealmNode.p2p))
                    {
                        try
                        {
                            nNode aNewNode = myRealm.findNode(oTempChannel.getName());
                            if (aNewNode instanceof nLeafNode)
                            {
                                nLeafNode leaf = (nLeafNode) aNewNode;
                                // A node at the same path with a different unique id is treated as
                                // stale; it is removed and recreated through parseName, so the
                                // index maps the id to a fresh node.
                                if (leaf.getAttributes().getUniqueId() != oTempChannel.getAttributes().getUniqueId())
                                {
                                    ((nContainer) leaf.getParent()).delNode(aNewNode);
                                    aNewNode = null;
                                }
                            }
                            if (aNewNode == null)
                            {
                                aNewNode = myRealm.parseName(oTempChannel.getName(), oTempChannel);
                            }
                            newLeafNodeIndex.add(new nPkgLeafNodeIndex(oTempChannel.getAttributes().getUniqueId(), (nLeafNode) aNewNode));
                        }
                        catch (Exception ex)
                        {
                            fLogger.log.report(fLogger.sFatal, ex);
                        }
                    }
                }
            }
            myRealm.myLeafNodeIndex.merge(newLeafNodeIndex, this);
            boolean created = false;
            try
            {
                if (myRealm.isClosed)
                {
                    return;
                }
                if (myRealm.myFactory == null)
                {
                    myRealm.myFactory = new nServiceFactory(myRealm.mySession);
                    created = true;
                }
            }
            catch (Exception se)
            {
                se.printStackTrace();
            }

            if (myRealm.myFactory != null)
            {

                Enumeration enu = myRealm.myFactory.getAllServices();
                while (enu.hasMoreElements())
                {
                    nServiceInfo oTempService = (nServiceInfo) enu.nextElement();
                    // A service matches a channel whose name contains the p2p marker and ends with
                    // the service name. A node is added only if none is stored under "p2p" plus
                    // that name.
                    for (int i = 0; i < channels.size(); i++)
                    {
                        nSecureChannel oTempChannel = (nSecureChannel) channels.elementAt(i);

                        if (oTempChannel.getName().contains(nRealmNode.p2p) && oTempChannel.getName().endsWith(oTempService.getName()))
                        {
                            if (myRealm.myNodes.find("p2p" + oTempService.getName()) == null)
                            {
                                try
                                {
                                    nNode oTempNode = new nServiceNode(oTempService, myRealm, myRealm.myFactory, oTempChannel);
                                    myRealm.myNodes.add(oTempNode);
                                }
                                catch (Exception e)
                                {
                                    fLogger.log.report(fLogger.sFatal, e);
                                }
                            }
                        }
                    }
                }

                // The observer is attached only when this run created the factory, so later runs
                // do not register it again.
                if (created)
                {
                    myRealm.myFactory.addObserver(new nPkgServiceObserver(myRealm));
                }
            }

            Vector realms = myRealm.mySession.getRealmStats();
            // Stores the count that RealmStatusHandler compares against when deciding whether to
            // call updateRealms.
            myRealm.myNoOfRealms = realms.size();
            // The lookup in myRealmLists and the thread creation both happen while holding that
            // list's lock.
            synchronized (nRealmNode.myRealmLists)
            {
                for (int i = 0; i < realms.size(); i++)
                {
                    nSecureRealm r = (nSecureRealm) realms.elementAt(i);

                    if ((!r.getName().equalsIgnoreCase(myRealm.getName())) && (nRealmNode.myRealmLists.find(r.getName()) == null) && (!r.getName().equalsIgnoreCase(myRealm.getName())))
                    {
                        myRealm.createPkgThreadUpdate(r);
                    }
                }
            }
        }
        catch (Exception e)
        {
            fLogger.log.report(fLogger.sFatal, e);
        }
    }
}
