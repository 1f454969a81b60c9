/*
 * Keeps one status entry per multicast interface name, fed by the package-private callbacks added,
 * modified, deleted, reload and update. The public add, modify and delete calls only send the
 * wrapped configuration to the realm session and leave the local list alone, so it changes only
 * when a callback arrives. Each callback that changes the list or a status tells the observers
 * after releasing the list lock.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.nirvana.nAdmin.nMulticastStatus;

import java.util.Observable;
import java.util.Vector;

/**
 * The multicast interfaces of a realm, kept by the nInterfaceManager apart from the others.
 * Changes asked of it are sent to the realm; the local list follows what the realm reports.
 * Observers are told after each change.
 */
public class nMulticastManager extends Observable
{
    private final nRealmNode myRealm;
    /**
     * Guarded by synchronizing on the vector itself; the public readers hand out copies.
     */
    private final Vector<nMulticastConfigurationStatus> myConfigs = new Vector<nMulticastConfigurationStatus>();

    nMulticastManager(nRealmNode aRealm)
    {
        myRealm = aRealm;
    }

    public Vector<nMulticastConfiguration> getMulticastConfigurations()
    {
        // Builds a new vector under the lock so callers can iterate it freely; the configuration
        // objects in it are the live ones, not copies.
        Vector<nMulticastConfiguration> v = new Vector<nMulticastConfiguration>();
        synchronized (myConfigs)
        {
            for (nMulticastConfigurationStatus s : myConfigs)
            {
                v.add(s.getConfiguration());
            }
        }
        return v;
    }

    public Vector<nMulticastConfigurationStatus> getMulticastConfigurationStatus()
    {
        synchronized (myConfigs)
        {
            return new Vector<nMulticastConfigurationStatus>(myConfigs);
        }
    }

    /**
     * The multicast interface of that name, or null
     */
    public nMulticastConfiguration findInterface(String aName)
    {
        nMulticastConfigurationStatus s = find(aName);
        return s == null ? null : s.getConfiguration();
    }

    public void addMulticastConfiguration(nMulticastConfiguration aConfig) throws nBaseAdminException
    {
        try
        {
            // Sends only; any exception, runtime ones included, is wrapped with the interface
            // name, and the list stays unchanged until added is called.
            myRealm.mySession.addInterface(aConfig.getConfig());
        }
        catch (Exception e)
        {
            throw new nBaseAdminException("Failed to add multicast interface " + aConfig.getName(), e);
        }
    }

    public void modifyMulticastConfiguration(nMulticastConfiguration aConfig) throws nBaseAdminException
    {
        try
        {
            myRealm.mySession.modInterface(aConfig.getConfig());
        }
        catch (Exception e)
        {
            throw new nBaseAdminException("Failed to modify multicast interface " + aConfig.getName(), e);
        }
    }

    public void delMulticastConfiguration(nMulticastConfiguration aConfig) throws nBaseAdminException
    {
        try
        {
            myRealm.mySession.delInterface(aConfig.getConfig());
        }
        catch (Exception e)
        {
            throw new nBaseAdminException("Failed to delete multicast interface " + aConfig.getName(), e);
        }
    }

    void added(fMulticastConfig aConfig)
    {
        synchronized (myConfigs)
        {
            // Removing any entry of the same name before appending keeps at most one entry per
            // name; the replacement moves to the end with a fresh status whose figures read 0.
            nMulticastConfigurationStatus s = find(aConfig.getName());
            if (s != null)
            {
                myConfigs.remove(s);
            }
            myConfigs.add(new nMulticastConfigurationStatus(new nMulticastConfiguration(aConfig)));
        }
        setChanged();
        notifyObservers();
    }

    void modified(fMulticastConfig aConfig)
    {
        // Treated as a fresh add, so a modified interface also loses its previous status figures
        // until the next update.
        added(aConfig);
    }

    void deleted(fMulticastConfig aConfig)
    {
        synchronized (myConfigs)
        {
            nMulticastConfigurationStatus s = find(aConfig.getName());
            if (s == null)
            {
                // An unknown name changes nothing and tells no observer.
                return;
            }
            myConfigs.remove(s);
        }
        setChanged();
        notifyObservers();
    }

    void reload(Vector<fMulticastConfig> aConfigs)
    {
        synchronized (myConfigs)
        {
            // Rebuilds the list from scratch, so every status resets to 0, and observers are told
            // even when the new list is empty.
            myConfigs.clear();
            for (fMulticastConfig c : aConfigs)
            {
                myConfigs.add(new nMulticastConfigurationStatus(new nMulticastConfiguration(c)));
            }
        }
        setChanged();
        notifyObservers();
    }

    /**
     * Takes a status update the realm sent for one of the multicast interfaces.
     */
    void update(com.zalvavio.nirvana.nAdmin.nInterfaceStatus aStats)
    {
        // The snapshot is built before the checks; stats for an unknown name or for a status that
        // is not multicast are dropped without telling observers.
        nMulticastStatus status = new nMulticastStatus(aStats);
        nMulticastConfigurationStatus s = find(aStats.getName());
        if (s != null && status.isMulticast())
        {
            s.update(status);
            setChanged();
            notifyObservers();
        }
    }

    /**
     * The lock is reentrant, so added and deleted can call this while already holding it; a null
     * name matches no entry and gives null.
     */
    private nMulticastConfigurationStatus find(String aName)
    {
        synchronized (myConfigs)
        {
            for (nMulticastConfigurationStatus s : myConfigs)
            {
                if (s.getMulticastName().equals(aName))
                {
                    return s;
                }
            }
        }
        return null;
    }
}
