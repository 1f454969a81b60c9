/*
 * Keeps a lazily read local copy of a realm's security groups and sends group changes to the realm
 * session. The register and remove methods only send a request and wrap any failure in
 * nBaseAdminException; they never touch the local store. The store changes only when process
 * applies a pushed nGroupEvent. getStore builds the store under the manager's lock and subscribes
 * the manager to it, so update passes the store's notifications on to this manager's observers.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.client.nSubject;
import com.zalvavio.nirvana.nAdmin.events.nGroupEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * The security groups of a realm. Changes are sent to the realm; the local copy follows the group
 * events the realm pushes back (see process), and observers are told of each change.
 */
public class nSecurityGroupManager extends Observable implements Observer
{
    private final nRealmNode myRealm;
    /**
     * Null until getStore first reads from the realm without error; it is read and written only
     * while holding this manager's monitor.
     */
    private nSecurityGroupStore myStore;

    public nSecurityGroupManager(nRealmNode aRealm)
    {
        myRealm = aRealm;
    }

    /**
     * The groups of the realm, read from the realm on first use
     */
    public Collection<nSecurityGroup> getGroups()
    {
        // The list is new on each call, so adding to or removing from it does not change the
        // store.
        Collection<nSecurityGroup> list = new ArrayList<nSecurityGroup>();
        for (fAclGroup g : getStore().getGroups())
        {
            list.add(new nSecurityGroup(g));
        }
        return list;
    }

    /**
     * The group of that name (any case), or null
     */
    public nSecurityGroup getGroup(String aName)
    {
        fAclGroup g = getStore().getGroup(aName);
        return g == null ? null : new nSecurityGroup(g);
    }

    public void registerSecurityGroup(String aName) throws nBaseAdminException
    {
        registerSecurityGroup(new nSecurityGroup(aName));
    }

    public void registerSecurityGroup(nSecurityGroup aGroup) throws nBaseAdminException
    {
        try
        {
            // The local copy is not updated here; the new group shows up only once process handles
            // the realm's ADD_GROUP event.
            myRealm.mySession.addSecurityGroup(aGroup.getSubject());
        }
        catch (Exception e)
        {
            throw new nBaseAdminException("Failed to add security group " + aGroup.getName(), e);
        }
    }

    public void deregisterSecurityGroup(String aName) throws nBaseAdminException
    {
        try
        {
            myRealm.mySession.removeSecurityGroup(aName);
        }
        catch (Exception e)
        {
            throw new nBaseAdminException("Failed to remove security group " + aName, e);
        }
    }

    public void registerGroupMember(String aGroup, nSubject aMember) throws nBaseAdminException
    {
        try
        {
            myRealm.mySession.AddAclGroupMember(aGroup, aMember.getSubject());
        }
        catch (Exception e)
        {
            throw new nBaseAdminException("Failed to add " + aMember.getName() + " to security group " + aGroup, e);
        }
    }

    public void registerGroupMember(nSecurityGroup aGroup, nSubject aMember) throws nBaseAdminException
    {
        // Only the group's name is sent, so this behaves exactly like the String overload.
        registerGroupMember(aGroup.getName(), aMember);
    }

    public void removeSecurityGroupMember(String aGroup, String aMember) throws nBaseAdminException
    {
        try
        {
            myRealm.mySession.removeAclGroupMember(aGroup, aMember);
        }
        catch (Exception e)
        {
            throw new nBaseAdminException("Failed to remove " + aMember + " from security group " + aGroup, e);
        }
    }

    /**
     * Applies a group event pushed by the realm to the local copy and tells the observers.
     */
    public void process(nGroupEvent aEvent)
    {
        // The field is copied under the lock and the store is then updated outside it; getStore is
        // not called, so a pushed event never causes a read from the realm.
        nSecurityGroupStore store;
        synchronized (this)
        {
            store = myStore;
        }
        if (store == null)
        {
            return; // nothing read yet: the first getGroups reads the current state
        }
        switch (aEvent.getType())
        {
            // Only these five event types change anything or notify observers.
            case nGroupEvent.ADD_GROUP:
                store.addGroups(aEvent.getGroups());
                break;
            case nGroupEvent.REMOVE_GROUP:
                // An event without group names changes nothing, but the break still leads to the
                // notification below, so observers see it anyway.
                if (aEvent.getGroupNames() != null)
                {
                    store.deleteGroups(aEvent.getGroupNames());
                }
                break;
            case nGroupEvent.ADD_GROUP_MEMBER:
                if (aEvent.getGroupNames() != null)
                {
                    store.addGroupMembers(aEvent.getGroupNames(), aEvent.getMembers());
                }
                break;
            case nGroupEvent.REMOVE_GROUP_MEMBER:
                if (aEvent.getGroupNames() != null && aEvent.getMemberNames() != null)
                {
                    store.deleteGroupMembers(aEvent.getGroupNames(), aEvent.getMemberNames());
                }
                break;
            // A status event merges the reported groups into the existing store through the same
            // call as ADD_GROUP.
            case nGroupEvent.GROUPS_STATUS:
                store.addGroups(aEvent.getGroups());
                break;
            // Unknown types return before setChanged, so observers are not told of them.
            default:
                return;
        }
        setChanged();
        notifyObservers(aEvent);
    }

    /**
     * Called by the store that getStore subscribed this manager to; the store's argument is passed
     * on unchanged.
     */
    public void update(Observable aObservable, Object aArg)
    {
        setChanged();
        notifyObservers(aArg);
    }

    private synchronized nSecurityGroupStore getStore()
    {
        if (myStore == null)
        {
            Collection<fAclGroup> groups;
            try
            {
                groups = myRealm.mySession.getSecurityGroups();
            }
            catch (Exception e)
            {
                // As in nRealmNode.getACLGroups, a failed read gives no groups; the next use reads again
                return new nSecurityGroupStore(new Vector<fAclGroup>());
            }
            // A null reply is stored as an empty Vector, so later store calls never work on null.
            myStore = new nSecurityGroupStore(groups == null ? new Vector<fAclGroup>() : groups);
            // This runs only when the store is first kept, so the manager is added as an observer
            // once.
            myStore.addObserver(this);
        }
        return myStore;
    }
}
