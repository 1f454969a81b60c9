/*
 * Keeps the admin-side list of a realm's interfaces other than multicast, built at construction
 * from the plugin details and then the adapter list read over the realm's session. The public add,
 * mod, del, start and stop methods only send requests; the local list changes when the realm's
 * notifications arrive through the package-private addInterface, modInterface and delInterface
 * overloads and update. Every one of those entry points, and the full reload, routes multicast
 * configurations to nMulticastManager. The local add and mod handlers fall back on each other, so
 * a notification lands whether or not its name is already known. Observers get the status object,
 * the removed name, or no argument after a full reload.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPSConfig;
import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.drivers.configuration.fRDMAConfig;
import com.zalvavio.foundation.drivers.configuration.fSSLConfig;
import com.zalvavio.foundation.drivers.configuration.fSharedMemoryConfig;
import com.zalvavio.foundation.drivers.configuration.fSocketConfig;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.nAdmin.nDriverStatus;
import com.zalvavio.nirvana.nAdmin.nPluginDetails;

import java.util.Observable;
import java.util.Vector;

/**
 * The interfaces (adapters) of a realm. It reads them from the realm when made, sends the changes
 * asked of it to the realm, and follows the adapter events and status updates the realm pushes
 * back. Multicast interfaces are kept apart, in the nMulticastManager. Observers are told the
 * nInterfaceStatus added, or the name of the interface removed.
 */
public class nInterfaceManager extends Observable
{
    private final nRealmNode myRealm;
    /**
     * Vector's own methods are synchronized, but find-then-add and clear-then-fill steps lock this
     * vector explicitly so they act as one step.
     */
    private final Vector<nInterfaceStatus> myInterfaces = new Vector<nInterfaceStatus>();
    /**
     * Filled only in the constructor; getPluginConfiguration hands out this vector itself, not a
     * copy.
     */
    private final Vector<nInterfacePluginConfiguration> myPlugins = new Vector<nInterfacePluginConfiguration>();
    private final nMulticastManager myMulticastManager;

    nInterfaceManager(nRealmNode aRealm) throws nBaseAdminException
    {
        myRealm = aRealm;
        myMulticastManager = new nMulticastManager(aRealm);
        // A failure part way through keeps the plugins already added; the exception is not passed
        // on.
        try
        {
            // Plugin details first: the HTTP interfaces read them when built.
            Vector plugins = aRealm.mySession.getPluginConfiguration();
            if (plugins != null)
            {
                for (int i = 0; i < plugins.size(); i++)
                {
                    myPlugins.add(new nInterfacePluginConfiguration((nPluginDetails) plugins.elementAt(i)));
                }
            }
        }
        catch (Exception e)
        {
            // no plugin details (for example no permission): the HTTP interfaces show none
        }
        // Runs after myMulticastManager and myPlugins are set up, because the reload hands
        // multicast configs to the manager and builds HTTP interfaces; a failure here fails the
        // constructor.
        reloadInterfaces();
    }

    /**
     * The interfaces other than multicast, as nInterfaceStatus
     */
    public Vector<nInterfaceStatus> getInterfaces()
    {
        synchronized (myInterfaces)
        {
            // A copy taken under the lock, so callers can iterate while realm notifications change
            // the list.
            return new Vector<nInterfaceStatus>(myInterfaces);
        }
    }

    /**
     * The interface of that name, or null
     */
    public nInterfaceStatus findInterface(String aName)
    {
        synchronized (myInterfaces)
        {
            for (nInterfaceStatus s : myInterfaces)
            {
                // Exact, case-sensitive name match; the first match is returned.
                if (s.getInterface().getName().equals(aName))
                {
                    return s;
                }
            }
        }
        return null;
    }

    public nMulticastManager getMulticastManager()
    {
        return myMulticastManager;
    }

    /**
     * The plugins the realm's HTTP interfaces can serve, as nInterfacePluginConfiguration
     */
    public Vector<nInterfacePluginConfiguration> getPluginConfiguration()
    {
        return myPlugins;
    }

    /**
     * Asks the realm to add the interface. It shows here once the realm reports it added.
     */
    public void addInterface(nInterface aInterface) throws nBaseAdminException
    {
        try
        {
            // convert() builds the configuration sent to the realm; any failure is wrapped with
            // the interface name and kept as the cause.
            myRealm.mySession.addInterface(aInterface.convert());
        }
        catch (Exception e)
        {
            throw new nBaseAdminException("Failed to add interface " + aInterface.getName(), e);
        }
    }

    /**
     * Asks the realm to change the interface to this configuration.
     */
    public void modInterface(nInterface aInterface) throws nBaseAdminException
    {
        try
        {
            myRealm.mySession.modInterface(aInterface.convert());
        }
        catch (Exception e)
        {
            throw new nBaseAdminException("Failed to modify interface " + aInterface.getName(), e);
        }
    }

    /**
     * Asks the realm to remove the interface.
     */
    public void delInterface(nInterface aInterface) throws nBaseAdminException
    {
        try
        {
            myRealm.mySession.delInterface(aInterface.convert());
        }
        catch (Exception e)
        {
            throw new nBaseAdminException("Failed to delete interface " + aInterface.getName(), e);
        }
    }

    /**
     * Asks the realm to start the interface.
     */
    public void startInterface(nInterface aInterface) throws nBaseAdminException, nBaseClientException
    {
        try
        {
            // Only the name is sent; client exceptions pass through unchanged while anything else
            // is wrapped.
            myRealm.mySession.startInterface(aInterface.getName());
        }
        catch (nBaseClientException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new nBaseAdminException("Failed to start interface " + aInterface.getName(), e);
        }
    }

    /**
     * Asks the realm to stop the interface.
     */
    public void stopInterface(nInterface aInterface) throws nBaseAdminException, nBaseClientException
    {
        try
        {
            myRealm.mySession.stopInterface(aInterface.getName());
        }
        catch (nBaseClientException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new nBaseAdminException("Failed to stop interface " + aInterface.getName(), e);
        }
    }

    /**
     * Sends the interface's via list (ACL) to the realm.
     */
    void setACL(fDriverConfig aConfig) throws nBaseAdminException
    {
        try
        {
            myRealm.mySession.setInterfaceACL(aConfig);
        }
        catch (Exception e)
        {
            throw new nBaseAdminException("Failed to set the ACL of interface " + aConfig.getName(), e);
        }
    }

    /**
     * The realm added an interface.
     */
    void addInterface(fDriverConfig aConfig, int aStatus) throws nBaseAdminException
    {
        if (aConfig instanceof fMulticastConfig)
        {
            myMulticastManager.added((fMulticastConfig) aConfig);
            return;
        }
        nInterfaceStatus status = null;
        // The lookup and the add share one lock so two notifications for the same name cannot both
        // add it; findInterface takes the same monitor again, which Java's reentrant locks allow.
        synchronized (myInterfaces)
        {
            if (findInterface(aConfig.getName()) == null)
            {
                status = new nInterfaceStatus(create(aConfig), aStatus, null);
                myInterfaces.add(status);
            }
        }
        // The name was already listed, so the notification is handled as a change and the existing
        // status is updated instead of duplicated.
        if (status == null)
        {
            modInterface(aConfig, aStatus);
            return;
        }
        // Observers are told after the lock is released.
        setChanged();
        notifyObservers(status);
    }

    /**
     * The realm changed an interface.
     */
    void modInterface(fDriverConfig aConfig, int aStatus) throws nBaseAdminException
    {
        if (aConfig instanceof fMulticastConfig)
        {
            myMulticastManager.modified((fMulticastConfig) aConfig);
            return;
        }
        nInterfaceStatus status = findInterface(aConfig.getName());
        // An unknown name is handled as an add; add turns into mod only when the name is found, so
        // normally there is a single hop between the two.
        if (status == null)
        {
            addInterface(aConfig, aStatus);
            return;
        }
        // The existing status object is kept so anyone observing it stays attached; its own
        // observers are told first, then the manager's with the same object.
        status.setInterface(create(aConfig));
        status.setStatus(aStatus);
        status.notifyObservers();
        setChanged();
        notifyObservers(status);
    }

    /**
     * The realm removed an interface.
     */
    void delInterface(fDriverConfig aConfig)
    {
        if (aConfig instanceof fMulticastConfig)
        {
            myMulticastManager.deleted((fMulticastConfig) aConfig);
            return;
        }
        // A name not listed is ignored and no notification is sent.
        nInterfaceStatus status = findInterface(aConfig.getName());
        if (status != null)
        {
            myInterfaces.remove(status);
            setChanged();
            // Observers get the removed name as a String, since the status object is no longer
            // listed.
            notifyObservers(aConfig.getName());
        }
    }

    /**
     * Reads the interface of that name again from the realm.
     */
    public void reloadInterface(String aName) throws nBaseAdminException
    {
        // Reads the whole adapter list and filters by name; if the realm no longer has that name
        // nothing changes here.
        Vector adapters = readAdapters();
        for (int i = 0; i < adapters.size(); i++)
        {
            nDriverStatus ds = (nDriverStatus) adapters.elementAt(i);
            if (ds.getConfig().getName().equals(aName))
            {
                // modInterface takes no error message, so it is set afterwards on whatever status
                // the name now resolves to, including one just added.
                modInterface(ds.getConfig(), ds.getStatus());
                nInterfaceStatus status = findInterface(aName);
                if (status != null)
                {
                    status.setErrorMessage(ds.getErrorMessage());
                }
            }
        }
    }

    /**
     * Reads all the interfaces again from the realm.
     */
    public void reloadInterfaces() throws nBaseAdminException
    {
        // The new list is built fully before myInterfaces is touched, so a config create() rejects
        // throws here and leaves the old list in place.
        Vector adapters = readAdapters();
        Vector<nInterfaceStatus> list = new Vector<nInterfaceStatus>();
        Vector<fMulticastConfig> multicast = new Vector<fMulticastConfig>();
        for (int i = 0; i < adapters.size(); i++)
        {
            nDriverStatus ds = (nDriverStatus) adapters.elementAt(i);
            if (ds.getConfig() instanceof fMulticastConfig)
            {
                multicast.add((fMulticastConfig) ds.getConfig());
            }
            else
            {
                list.add(new nInterfaceStatus(create(ds.getConfig()), ds.getStatus(), ds.getErrorMessage()));
            }
        }
        synchronized (myInterfaces)
        {
            // Cleared and refilled under one lock, so getInterfaces never returns the empty
            // in-between state.
            myInterfaces.clear();
            myInterfaces.addAll(list);
        }
        myMulticastManager.reload(multicast);
        setChanged();
        // No argument means a full reload, unlike the single status or name sent for one change.
        notifyObservers();
    }

    /**
     * Takes the interface status updates (com.zalvavio.nirvana.nAdmin.nInterfaceStatus) the
     * realm broadcasts.
     */
    void update(Vector aStatuses)
    {
        for (int i = 0; i < aStatuses.size(); i++)
        {
            com.zalvavio.nirvana.nAdmin.nInterfaceStatus stats = (com.zalvavio.nirvana.nAdmin.nInterfaceStatus) aStatuses.elementAt(i);
            // A status whose name matches no interface listed here is passed to the multicast
            // manager.
            nInterfaceStatus status = findInterface(stats.getName());
            if (status != null)
            {
                status.update(stats);
            }
            else
            {
                myMulticastManager.update(stats);
            }
        }
    }

    private Vector readAdapters() throws nBaseAdminException
    {
        try
        {
            Vector v = myRealm.mySession.getInterfaces();
            // A null reply from the session is treated as an empty list.
            return v == null ? new Vector() : v;
        }
        catch (Exception e)
        {
            throw new nBaseAdminException("Failed to read the interfaces of " + myRealm.getName(), e);
        }
    }

    /**
     * Builds the admin view of an interface from its configuration.
     */
    private nInterface create(fDriverConfig aConfig) throws nBaseAdminException
    {
        // The first matching instanceof wins, so a config that is an instance of several of these
        // types is built as the earliest one listed.
        if (aConfig instanceof fHTTPSConfig)
        {
            return new nHTTPSInterface((fHTTPSConfig) aConfig, this);
        }
        if (aConfig instanceof fHTTPConfig)
        {
            return new nHTTPInterface((fHTTPConfig) aConfig, this);
        }
        if (aConfig instanceof fSSLConfig)
        {
            return new nSSLInterface((fSSLConfig) aConfig, this);
        }
        if (aConfig instanceof fSocketConfig)
        {
            return new nSocketInterface((fSocketConfig) aConfig, this);
        }
        if (aConfig instanceof fSharedMemoryConfig)
        {
            return new nSharedMemoryInterface((fSharedMemoryConfig) aConfig, this);
        }
        if (aConfig instanceof fRDMAConfig)
        {
            return new nRDMAInterface((fRDMAConfig) aConfig, this);
        }
        // Every caller routes multicast configs away first; any other unlisted configuration type
        // ends up here.
        throw new nAdminIllegalArgumentException("Unknown interface type " + aConfig.getClass().getName());
    }
}
