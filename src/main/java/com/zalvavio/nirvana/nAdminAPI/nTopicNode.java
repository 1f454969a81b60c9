/*
 * Represents one channel in the admin tree and links it to a client channel obtained from the
 * realm's session in the constructor. Join details and durables are fetched from the server
 * lazily, once each, guarded by gotJoins and gotDurables; after that, durables change through
 * updateDurable, removeDurable and statusUpdate. Durables live in a synchronized,
 * insertion-ordered map keyed by unique id, and observers are notified when one is added or
 * removed. addListener registers one listener on both the realm and the client channel, and undoes
 * the realm step if the channel step fails.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.base.nBaseNamedObject;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nJoinInformation;
import com.zalvavio.nirvana.client.nNameDoesNotExistException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.nAdmin.nDurableStatus;
import com.zalvavio.nirvana.nAdmin.nSecureChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** This subclass represents an channel object
 */
public class nTopicNode extends nLeafNode
{
    /**
     * Set only after a full successful fetch; while true, getDurableFromServer does not contact
     * the server again.
     */
    protected boolean gotDurables = false;
    /**
     * Stays null if the lookup in the constructor fails; the two fetch methods check for this and
     * return quietly.
     */
    private nChannel myClientChannel;
    /**
     * LinkedHashMap keeps durables in the order first seen; the synchronized wrapper guards single
     * calls only, not iteration.
     */
    private final Map<Long, nDurableNode> myDurableList = Collections.synchronizedMap(new LinkedHashMap<Long, nDurableNode>());

    /**
     * Call to delete the channel object
     * @throws nUnsupportedRemoveException thrown if this node cant be removed
     * @throws nNodeException thrown if there was an error on the server
     */
    public void remove(boolean async) throws nUnsupportedRemoveException, nNodeException
    {
        // Walks up parents until it reaches the realm node, which performs the delete; a null
        // parent before that throws NullPointerException.
        nNode aNode = getParent();
        while (!(aNode instanceof nRealmNode))
            aNode = aNode.getParent();
        nRealmNode aRealm = (nRealmNode) aNode;
        try
        {
            aRealm.delLeafNode(this);
        }
        catch (nBaseClientException e)
        {
            // Only the message is carried over into nNodeException; the original exception is not
            // attached.
            throw new nNodeException(e.getMessage());
        }

    }

    public void addListener(nConnectionListener aListener) throws nBaseAdminException
    {
        // A call made while a listener is already set does nothing, so the first listener stays.
        if (myListener == null)
        {
            myListener = new nChannelListener(aListener);
            // Records whether the realm step succeeded, so a failure on the channel can undo it
            // and leave no half-registered listener.
            boolean realmAdded = false;
            try
            {
                myRealm.addConnectionListener(myListener);
                realmAdded = true;
                myClientChannel.addConnectionListener(myListener);
            }
            catch (nBaseClientException e)
            {
                if (realmAdded)
                {
                    try
                    {
                        myRealm.delConnectionListener(myListener);
                    }
                    catch (Exception ignored)
                    {
                    }
                }
                // Clearing the field lets a later call try the registration again.
                myListener = null;
                throw new nBaseAdminException("Failed adding connection listener to channel " + getAttributes().getName(), e);
            }
            catch (nBaseAdminException e)
            {
                myListener = null;
                throw e;
            }
        }
    }

    public void delListener() throws nBaseAdminException
    {
        try
        {
            // Removes from the channel first, then the realm; myListener is cleared only if both
            // succeed.
            myClientChannel.removeConnectionListener();
            myRealm.delConnectionListener(myListener);
            myListener = null;
        }
        catch (nBaseClientException e)
        {
            throw new nBaseAdminException("Unknown exception : removing connection listener from channel " + getAttributes().getName(), e);
        }
    }

    /**
     * @return a list of durables on this channel
     */
    public List<nDurableNode> getDurableList()
    {
        // Returns a copy, so callers can iterate without holding the map's lock.
        return new ArrayList<nDurableNode>(myDurableList.values());
    }

    /**
     * Returns the durable with the name ame 
     * @param aName the name of the durable to find
     * @return the durable
     */
    public nDurableNode getDurable(String aName)
    {
        // Linear scan with a case-sensitive match; returns null when no durable has that name.
        for (nDurableNode aNode : getDurableList())
        {
            if (aNode.getName().equals(aName))
                return aNode;
        }
        return null;
    }

    /** 
     * Am i a channel node?
     * @return true as i am a channel
     */
    public boolean isChannel()
    {
        return true;
    }

    /** 
     * Am i a queue node?
     * @return false as i am not a queue
     */
    public boolean isQueue()
    {
        return false;
    }

    protected void getJoinDetailsFromServer() throws nBaseAdminException
    {
        if (myClientChannel == null || myClientChannel.isStoreObjectInvalid())
        {
            nConstants.logger.debug("No client channel object found, unable to obtain join info");
            return;
        }
        // Joins are fetched only when the runtime supports them, they have not been fetched yet,
        // and a realm is known.
        if (nRuntime.sSupportJoins && !gotJoins && myRealm != null)
        {

            try
            {
                nJoinInformation[] aList = myClientChannel.getJoinInformation();
                // Both lists are cleared before rebuilding, so a repeated fetch does not duplicate
                // entries.
                myOutbound.clear();
                myInbound.clear();
                for (nJoinInformation aJoin : aList)
                {
                    constructJoinInfo(aJoin);
                }
                // Set only after every join is built; if the server call throws, the flag stays
                // false and the next call retries.
                gotJoins = true;
            }
            catch (nBaseClientException e)
            {
                throw new nBaseAdminException("Unknown exception : Obtaining join info " + getAttributes().getName(), e);
            }
        }
    }

    /**
     * Adds a node for an unseen id and notifies observers; for a known id it updates the existing
     * node in place without notifying.
     */
    protected nDurableNode updateDurable(nDurable aDurable)
    {
        nDurableNode aNode = null;
        if (!myDurableList.containsKey(aDurable.getID()))
        {
            aNode = new nDurableNode(aDurable, this);
            myDurableList.put(aNode.getUniqueId(), aNode);
            setHasChanged(true);
            notifyObservers(aNode);
        }
        else
        {
            aNode = myDurableList.get(aDurable.getID());
            aNode.update(aDurable);
        }
        return aNode;
    }

    protected void getDurableFromServer() throws nBaseAdminException
    {
        if (myClientChannel == null || myClientChannel.isStoreObjectInvalid())
        {
            nConstants.logger.debug("No client channel object found, unable to obtain durable info");
            return;
        }
        if (!gotDurables)
        {

            try
            {

                nDurable[] aDurableList = myClientChannel.getDurableManager().getAll();

                for (nDurable aDurable : aDurableList)
                {
                    updateDurable(aDurable);
                }
                // If getAll throws, the flag stays false; a retry re-runs updateDurable, which
                // updates entries already present instead of adding duplicates.
                gotDurables = true;

            }
            catch (nBaseClientException e)
            {
                throw new nBaseAdminException("Unknown exception : Obtaining Durable info " + getAttributes().getName(), e);
            }
        }
    }

    protected nAbstractChannel getBase()
    {
        return myClientChannel;
    }

    protected void setBase(nAbstractChannel aChannel)
    {
        myClientChannel = (nChannel) aChannel;
    }

    protected nTopicNode(String aName, nSecureChannel aChannel, nNode aParent)
    {
        super(aName, aChannel, aParent);

        try
        {
            // Any failure here is logged at debug and swallowed, leaving myClientChannel null; the
            // join fetch is queued with the realm only when updates are enabled.
            myClientChannel = myRealm.mySession.getOrCreateChannel(myChannel.getAttributes());
            if (nRealmNode.enabledUpdates())
            {
                myRealm.addGetJoin(this);
            }
        }
        catch (Exception e)
        {
            nConstants.logger.debug("Failed to get or create topic " + aName + " from server.", e);
        }

    }

    protected void statusUpdate(nDurableStatus aStatus)
    {

        // A status for an id not in the map is ignored.
        nDurableNode aNode = myDurableList.get(aStatus.getUniqueID());
        if (aNode != null)
        {
            aNode.updateStatus(aStatus);
        }
    }

    protected void removeDurable(long aUniqueId)
    {
        nDurableNode aNode = myDurableList.remove(aUniqueId);
        // Observers are notified only when a node was actually removed.
        if (aNode != null)
        {
            setHasChanged(true);
            notifyObservers(aNode);
        }
    }

    protected void updateDurable(nBaseNamedObject aDurable)
    {
        // Converts the named object into a durable for this channel through the session's durable
        // helper, then applies the same add-or-update rule.
        nDurable aSDurable = myRealm.mySession.getDurableHelper().convert(myClientChannel, aDurable);
        if (!myDurableList.containsKey(aSDurable.getID()))
        {
            nDurableNode aNode = new nDurableNode(aSDurable, this);
            myDurableList.put(aNode.getUniqueId(), aNode);
            setHasChanged(true);
            notifyObservers(aNode);
        }
        else
        {
            myDurableList.get(aSDurable.getID()).update(aSDurable);
        }
    }

    public void deleteDurable(nDurableNode aNode) throws nChannelNotFoundException, nSecurityException, nSessionNotConnectedException,
            nSessionPausedException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException,
            nNameDoesNotExistException
    {
        // Deletes the durable on the server only; the local map is not changed here.
        myClientChannel.getDurableManager().delete(aNode.getDurable());
    }
}
