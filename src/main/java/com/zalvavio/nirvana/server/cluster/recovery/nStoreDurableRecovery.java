/*
 * Reconciles the local node's durables with a vector of durables received from the cluster. A null
 * vector deletes every local durable. Otherwise four passes run in a fixed order. First,
 * same-named local entries that are not cluster-wide are dropped. Next, the remaining cluster-wide
 * entries are indexed by name. Then any that match a remote entry are updated, and those that do
 * not are deleted. Finally, each remote entry is created where missing and updated. The name-keyed
 * map from the second pass is shared by the last two, and the third pass prunes it so the fourth
 * creates exactly the names it lacks.
 */
package com.zalvavio.nirvana.server.cluster.recovery;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.handler.nConstants;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;
import com.zalvavio.nirvana.server.store.durable.nDurableNameManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class nStoreDurableRecovery
{
    /**
     * An empty, non-null vector takes the reconciliation path, not the wipe: every cluster-wide
     * local durable is removed there, while non-cluster-wide ones survive.
     */
    public static void processDurables(final Vector<nDurableImpl> durables, final cChannelList list) throws IOException {
        nClusterLogger.println(fLogLevel.DEBUG, "Recovery starting");
        if (durables == null) {
            nClusterLogger.println(fLogLevel.LOG, "Removing all known Durable entries on local node");
            deleteAllDurables(list);
        }
        else {
            scanForClusterLocalChanges(list, durables);
            final LinkedHashMap<String, nDurableImpl> myDurables = createRecoveryList(list);
            scanForMissingDurables(durables, myDurables, list);
            createAndUpdate(list, durables, myDurables);
        }
    }
    
    /**
     * Removal goes by unique id. Later passes look only at cluster-wide entries, so a remote
     * durable whose local namesake was dropped here is missing from the index and gets created
     * afresh in createAndUpdate.
     */
    private static void scanForClusterLocalChanges(final cChannelList list, final Vector<nDurableImpl> durables) {
        final nDurableNameManager durableManager = list.getDurableManager();
        for (final nDurableImpl remoteDurable : durables) {
            final nDurableImpl localDurable = durableManager.find(remoteDurable.getName());
            if (localDurable != null) {
                if (localDurable.isClusterWide()) {
                    continue;
                }
                nClusterLogger.println(fLogLevel.LOG, "Located a local Durable but is now cluster wide Removing : Remote:" + remoteDurable.toString() + " Local:" + localDurable.toString());
                durableManager.remove(localDurable.getUniqueId());
            }
        }
    }
    
    /**
     * Insertion order follows the manager's collection. If two cluster-wide durables share a name,
     * the later put overwrites the earlier, and only that one is indexed.
     */
    private static LinkedHashMap<String, nDurableImpl> createRecoveryList(final cChannelList list) {
        final LinkedHashMap<String, nDurableImpl> myDurables = new LinkedHashMap<String, nDurableImpl>();
        nClusterLogger.println(fLogLevel.LOG, "Constructing list of cluster flagged durable entries");
        final java.util.Collection<nDurableImpl> durables = list.getDurableManager().get();
        for (final nDurableImpl localDurable : durables) {
            if (localDurable.isClusterWide()) {
                myDurables.put(localDurable.getName(), localDurable);
            }
        }
        return myDurables;
    }
    
    /**
     * A local entry counts as found only when a same-named remote entry is also equal to it. A
     * same name with unequal content is just logged, so that local is deleted and dropped from the
     * map, and createAndUpdate then rebuilds it from the remote copy.
     */
    private static void scanForMissingDurables(final Vector<nDurableImpl> durables, final LinkedHashMap<String, nDurableImpl> myDurables, final cChannelList list) {
        nClusterLogger.println(fLogLevel.LOG, "Scanning list to remove valid entries so we will be left with only the differences");
        final Iterator<nDurableImpl> it = myDurables.values().iterator();
        while (it.hasNext()) {
            final nDurableImpl localDurable = it.next();
            boolean found = false;
            for (int i = 0; i < durables.size(); ++i) {
                final nDurableImpl remoteDurable = durables.elementAt(i);
                if (localDurable.getName().equals(remoteDurable.getName())) {
                    if (localDurable.equals(remoteDurable)) {
                        found = true;
                        if (nClusterLogger.canLog(fLogLevel.WARN)) {
                            nClusterLogger.println(fLogLevel.WARN, "Found matching entries, updating with Remote: " + remoteDurable.toString() + " with " + localDurable.toString());
                        }
                        try {
                            // A failed update is logged, and the entry still counts as found, so
                            // it is kept.
                            updateDurable(remoteDurable, localDurable);
                        }
                        catch (IOException e) {
                            nConstants.logger.warn(e);
                        }
                    }
                    else {
                        nClusterLogger.println(fLogLevel.LOG, "Found matching names but entries are different Remote: " + remoteDurable.toString() + " with " + localDurable.toString());
                    }
                }
            }
            if (!found) {
                nClusterLogger.println(fLogLevel.WARN, "Removing local durable : " + localDurable.toString());
                list.getDurableManager().remove(localDurable.getUniqueId());
                // Removing through the iterator keeps the LinkedHashMap iteration valid while
                // entries are dropped.
                it.remove();
            }
        }
    }
    
    /**
     * Each remote entry is looked up by name among the survivors, and a new local durable is
     * created if none exists. If creation throws, localDurable stays null and the update is
     * skipped. Entries already updated in scanForMissingDurables are updated a second time here.
     */
    private static void createAndUpdate(final cChannelList list, final Vector<nDurableImpl> durables, final LinkedHashMap<String, nDurableImpl> myDurables) {
        for (int i = 0; i < durables.size(); ++i) {
            final nDurableImpl remoteDurable = durables.elementAt(i);
            nDurableImpl localDurable = myDurables.get(remoteDurable.getName());
            if (localDurable == null) {
                try {
                    if (cConstants.sNamedPriorityDebug) {
                        nConstants.logger.log("Named object not found : " + remoteDurable.getName());
                    }
                    nClusterLogger.println(fLogLevel.WARN, "Creating new Durable Object for " + remoteDurable.toString());
                    localDurable = list.getDurableManager().create(remoteDurable);
                }
                catch (Exception e) {
                    nConstants.logger.warn(e);
                }
            }
            // Logged once per remote entry, even when no local durable exists to update.
            nClusterLogger.println(fLogLevel.WARN, "Updating durable");
            try {
                if (localDurable != null) {
                    updateDurable(remoteDurable, localDurable);
                }
            }
            catch (IOException e2) {
                nConstants.logger.warn(e2);
            }
        }
    }
    
    /**
     * The local durable is the receiver and the remote one the argument. IOException propagates,
     * and each caller catches and logs it.
     */
    private static void updateDurable(final nDurableImpl source, final nDurableImpl target) throws IOException {
        target.update(source);
    }
    
    /**
     * Removes every durable the manager holds, whether cluster-wide or not.
     */
    private static void deleteAllDurables(final cChannelList list) {
        // A copy, because remove changes the manager's collection.
        final java.util.List<nDurableImpl> durables = new java.util.ArrayList<nDurableImpl>(list.getDurableManager().get());
        for (final nDurableImpl localDurable : durables) {
            list.getDurableManager().remove(localDurable.getUniqueId());
        }
    }
}
