/*
 * Serves client requests that create, delete, modify and maintain channels and queues. It also
 * offers static helpers that build or tear down the server's own internal stores.
 * registerForEvents binds six event ids to this handler, and handleEvent casts each incoming event
 * to its request type. It then passes the event, with the connection and the local secure realm,
 * to one private user* method. The user* methods can check realm privileges, redirect names that
 * namespace translation places in another known realm, change the shared registry reached through
 * aTlr, audit the outcome, persist through nHandler.saveState and answer on the connection.
 * Creation requests are serialized on one static mutex, and deletion unhooks joins, dead-event
 * links and subscribers before the store is removed and destroyed.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.persist.fEventManagementThread;
import com.zalvavio.foundation.security.fDefaultSecureObject;
import com.zalvavio.foundation.security.fSecurityManager;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nChangeAttributes;
import com.zalvavio.nirvana.base.events.nDeleteChannel;
import com.zalvavio.nirvana.base.events.nDeleteChannels;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nMakeChannel;
import com.zalvavio.nirvana.base.events.nMakeChannels;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nRealm;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.nAdmin.events.nChannelMaintenance;
import com.zalvavio.nirvana.nAdmin.nNameSpaceRules;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.ProtobufCacheLookup;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.config.cJVMConfig;
import com.zalvavio.nirvana.server.interest.nRemoteInterestManager;
import com.zalvavio.nirvana.server.jmx.mbeans.mNodeStatus;
import com.zalvavio.nirvana.server.join.cRemoteJoinInfo;
import com.zalvavio.nirvana.server.join.nJoinHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelDeleteAgent;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.cStoreHelper;
import com.zalvavio.nirvana.server.store.nDeadEventHandler;
import com.zalvavio.nirvana.server.store.nNamedSubscriber;
import com.zalvavio.nirvana.server.store.transaction.cUnCommitManagerConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class contains the code which deals with the handling any channel
 * related requests from the client API
 */
public final class nChannelMgntEventHandler extends nHandler
{
    public static final String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.154 $";

    /**
     * Any store name containing this marker is a peer-to-peer service to the single create and
     * delete paths. Those paths then demand REALM_MANAGE_P2P_SERVICES instead of
     * REALM_MANAGE_CHANNELS. userCreateChan also lets type 4 through for such names even when
     * simple channels are unsupported. The batch paths make no such distinction.
     */
    private static final String p2p = "-p2p/";
    /**
     * userCreateChan tests the lower-cased attribute name for this text to flag a service-info
     * store. A flagged store gets the 736 Everyone mask when no mask is supplied, and is not
     * announced to nRemoteInterestManager.
     */
    private static final String p2pService = "-p2p/serviceinfo";
    /**
     * Static, so it is shared by every handler instance. handleEvent holds it around ADD_CHANNEL
     * and ADD_CHANNELS, so the contains_nChannel test and the later add_nChannel of two concurrent
     * creates cannot interleave. The static create helpers and the delete paths do not take it.
     */
    private static final Object myNewStoreMutex = new Object();

    @Override
    public void registerForEvents(nEventDispatcher aDispatcher)
    {
        fLogger.log.report(fLogger.sSuccess, "Registering Channel Management Handler");
        aDispatcher.addEventHandler(nEventFactory.DEL_CHANNEL, this, "Delete Channel");
        aDispatcher.addEventHandler(nEventFactory.DEL_CHANNELS, this, "Delete Channels");
        aDispatcher.addEventHandler(nEventFactory.ADD_CHANNEL, this, "Create Channel");
        aDispatcher.addEventHandler(nEventFactory.ADD_CHANNELS, this, "Create Channels");
        aDispatcher.addEventHandler(nEventFactory.MOD_CHANNEL, this, "Change the channel/queue attributes");
        aDispatcher.addEventHandler(nEventFactory.MAINTAIN_CHANNEL, this, "Maintain Channel");
    }

    @Override
    public boolean handleEvent(nRequestHandler aH, nEvent aE, long aClientHandlerID)
    {
        fBaseConnection c = aH.getConnection();
        // The local realm node provides the privilege checks, a subject plus a permission
        // constant, used by the create, delete and modify workers. userMaintainChan receives no
        // realm and makes no privilege check.
        final nSecureRealm realm = aTlr.getLocalRealmNode();
        boolean ret = false;
        switch (aE.getId())
        {
            case nEventFactory.ADD_CHANNEL:
                // Both create paths run under the static mutex, so only one creation is in
                // progress at a time through this handler. A slow create, for example one whose
                // saveState takes long, delays every other create request behind it.
                synchronized (myNewStoreMutex)
                {
                    ret = userCreateChan(c, (nMakeChannel) aE, realm, aH);
                }
                break;
            case nEventFactory.ADD_CHANNELS:
                synchronized (myNewStoreMutex)
                {
                    ret = userCreateChannels(c, (nMakeChannels) aE, realm, aH);
                }
                break;
            case nEventFactory.MOD_CHANNEL:
                // Modify and delete run outside the create mutex. Inside the workers they use the
                // channel lock's read access and the registry's own monitor.
                ret = userModChannel(c, (nChangeAttributes) aE, realm);
                break;
            case nEventFactory.DEL_CHANNEL:
                ret = userDeleteChan(c, (nDeleteChannel) aE, realm);
                break;
            case nEventFactory.DEL_CHANNELS:
                ret = userDeleteChannels(c, (nDeleteChannels) aE, realm);
                break;
            case nEventFactory.MAINTAIN_CHANNEL:
                // When auto-maintenance is disabled the request is dropped with a failure log.
                // Nothing is sent back to the client in either branch, since userMaintainChan
                // sends no reply either.
                if (fEventManagementThread.isEnableAutoMaintenance())
                {
                    ret = userMaintainChan(c, (nChannelMaintenance) aE);
                }
                else
                {
                    fLogger.log.report(fLogger.sFailure, "Maintenance requested but fEventManagementThread AutoMaintenance currently disabled");
                }
                break;
            default:
                fLogger.log.report(fLogger.sFatal, "nUserEventHandler invoked for event unable to be handled " + aE.getId());
        }
        return ret;
    }

    /**
     * Applies a change-attributes request. The request itself is echoed back as the success reply.
     * The failure replies are an nSecurity when the subject lacks REALM_MANAGE_CHANNELS, or
     * nChannelNotFound when no store matches. Returns true only after the change was applied and
     * state saved.
     */
    private static boolean userModChannel(fBaseConnection c, nChangeAttributes attr, nSecureRealm realm)
    {
        boolean ret = false;
        nSynchronous reply = attr;
        final String name = attr.getNewAttributes().getName();
        // A refused request gets an nSecurity reply. If sending that reply throws, the error is
        // swallowed and the connection stays open, whereas a failed send at the end of the method
        // closes it.
        if (!realm.check(c.getSubject(), nSecureRealm.REALM_MANAGE_CHANNELS))
        {
            fLogger.log.report(fLogger.sSecurity, "SECURITY: No privilige for attempted operation :" + c.getSubject().toString() + " Channel management request");
            reply = new nSecurity("SECURITY: No privilege for attempted operation:" + c.getSubject().toString() + " Channel management request",
                    attr.getRequestId());
            try
            {
                sendReply(c, reply);
            }
            catch (Exception e1)
            {
            }
            return ret;
        }

        fLogger.log.report(fLogger.sInformative, "CHANNEL: " + name + " / ID: " + c.getID() + " change attribute request");
        // The store is looked up by the id carried in the request, not by name. When that finds
        // nothing and the request targets the transaction or status channel type, the lookup falls
        // back to the two fixed realm-specific names. This way those internal stores can be
        // changed without knowing their id.
        cChannelList channel = aTlr.get_nChannel(attr.getChannelAttributesId());
        if (channel == null && (attr.getChanType() == nChangeAttributes.TXCHAN || attr.getChanType() == nChangeAttributes.STATUSCHAN))
        {
            if (attr.getChanType() == nChangeAttributes.TXCHAN)
            {
                channel = aTlr.get_nChannel("/RealmSpecific/NirvanaTxChannel");
            }
            else if (attr.getChanType() == nChangeAttributes.STATUSCHAN)
            {
                channel = aTlr.get_nChannel("/RealmSpecific/NirvanaStatusChannel");
            }
        }

        if (channel != null)
        {
            final nChannelAttributes newAttributes = attr.getNewAttributes();
            final nChannelAttributes oldAttributes = channel.getAttributes();
            // TTL, capacity and type differences are only written to the security log here,
            // comparing what the store holds with the incoming values. For example a TTL going
            // from 60000 to 30000 logs "Age changed to 30000ms from 60000ms".
            if (oldAttributes.getTTL() != newAttributes.getTTL())
            {
                fLogger.log.report(fLogger.sSecurity, "Attribute change:" + oldAttributes.getName() + " Age changed to " + newAttributes.getTTL()
                        + "ms from " + oldAttributes.getTTL() + "ms");
            }
            if (oldAttributes.getMaxEvents() != newAttributes.getMaxEvents())
            {
                fLogger.log.report(fLogger.sSecurity, "Attribute change:" + oldAttributes.getName() + " Capacity changed to "
                        + newAttributes.getMaxEvents() + " events from " + oldAttributes.getMaxEvents() + " events");
            }
            if (oldAttributes.getType() != newAttributes.getType())
            {
                fLogger.log.report(fLogger.sSecurity, "Attribute change:" + oldAttributes.getName() + " Type changed to " + newAttributes.getType()
                        + " from " + oldAttributes.getType());
            }

            try
            {
                // The != compares references, so any descriptor object not identical to the stored
                // one counts as a change, even with equal content. The new descriptors are set on
                // the store's own attributes and the protobuf cache is rebuilt for its unique id.
                // An nIllegalArgumentException is logged as a warning, and the method still goes
                // on to save and report success.
                if (oldAttributes.getProtobufDescriptors() != newAttributes.getProtobufDescriptors())
                {
                    fLogger.log.report(fLogger.sSecurity, "Attribute change:" + oldAttributes.getName() + " Protobuf descriptors updated.");
                    channel.getAttributes().setProtobufDescriptors(newAttributes.getProtobufDescriptors());
                    ProtobufCacheLookup.rebuild(channel.getAttributes().getUniqueId());
                }
            }
            catch (nIllegalArgumentException e)
            {
                fLogger.log.report(fLogger.sWarning, "Could not set protobuf descriptor: " + e.getMessage());
            }

            // For the two realm-specific internal channels the store is torn down and built again
            // from the new attributes, which is how their other attribute changes take effect.
            // deleteServerChannel finds the store by its old name. createServerChannel then
            // registers a fresh store with a newly generated unique id.
            if (oldAttributes.getName().equals("/RealmSpecific/NirvanaTxChannel") || oldAttributes.getName().equals("/RealmSpecific/NirvanaStatusChannel"))
            {
                deleteServerChannel(oldAttributes);
                createServerChannel(newAttributes, cConstants.sMyMaintThreshold);
            }
            nHandler.saveState();
            ret = true;
        }
        else
        {
            reply = new nExceptionEvent(nExceptionFactory.nChannelNotFound, "Mod Attributes", attr.getRequestId());
        }
        // Sends either the echoed request or the not-found exception. If the send throws, the
        // connection is closed.
        try
        {
            sendReply(c, reply);
        }
        catch (Exception e)
        {
            c.close();
        }
        return ret;
    }

    /**
     * Deletes one channel or queue. The steps are: normalise the name, check privileges, redirect
     * if another realm owns it, and then, if the store exists, notify its connections and unhook
     * every link to it before removing and destroying it. The reply is the request itself,
     * carrying the stored attributes, on success. Otherwise it is an nSecurity, a redirect, an
     * unknown-realm exception or nChannelNotFound. Returns true only when a store was removed.
     */
    private static boolean userDeleteChan(fBaseConnection c, nDeleteChannel del, nSecureRealm realm)
    {
        boolean ret = false;
        nSynchronous reply = null;
        cChannelList channel = null;
        final nChannelAttributes attr = del.getChannelAttributes();
        String name = attr.getName();
        // In a case-insensitive server the lookup name is lower-cased, so /Orders/EU becomes
        // /orders/eu. Unlike userCreateChan, the attribute name is left as sent. This local name
        // drives the registry lookup, the removal and the audit records.
        if (!cConstants.isCaseSensitive())
        {
            name = name.toLowerCase();
        }
        // Privilege checks run only when the connection has a subject. A subject-less connection
        // goes straight on to the deletion, and the audit records then use AutoDeleteChannel for
        // user and host.
        if (c.getSubject() != null)
        {
            // A -p2p/ name needs the P2P-services permission and is audited as a service failure.
            // Any other name needs channel management, and its failure is audited against channels
            // or queues according to the requested channel mode, CHAN_MODE_NORMAL meaning channel.
            // Send errors on these refusals are ignored.
            if (name.contains(p2p))
            {
                if (!realm.check(c.getSubject(), nSecureRealm.REALM_MANAGE_P2P_SERVICES))
                {
                    fLogger.log.report(fLogger.sSecurity,
                            "SECURITY: No privilige for attempted operation :" + c.getSubject().toString() + " Channel management request");
                    reply = new nSecurity("SECURITY: No privilege for attempted operation:" + c.getSubject().toString() + " Channel management request",
                            del.getRequestId());
                    fAudit.log.audit(c.getSubject().getUser() + "@" + c.getSubject().getHost(), name, fAudit.sServiceFailure, fAudit.sDelete);
                    try
                    {
                        sendReply(c, reply);
                    }
                    catch (Exception e1)
                    {
                    }  
                    return ret;
                }
            }
            else
            {
                if (!realm.check(c.getSubject(), nSecureRealm.REALM_MANAGE_CHANNELS))
                {
                    fLogger.log.report(fLogger.sSecurity,
                            "SECURITY: No privilige for attempted operation :" + c.getSubject().toString() + " Channel management request");
                    reply = new nSecurity("SECURITY: No privilege for attempted operation:" + c.getSubject().toString() + " Channel management request",
                            del.getRequestId());
                    if (del.getChannelAttributes().getChannelMode() == nConstants.CHAN_MODE_NORMAL)
                    {
                        fAudit.log.audit(c.getSubject().getUser() + "@" + c.getSubject().getHost(), name, fAudit.sChannelFailure, fAudit.sDelete);
                    }
                    else
                    {
                        fAudit.log.audit(c.getSubject().getUser() + "@" + c.getSubject().getHost(), name, fAudit.sQueueFailure, fAudit.sDelete);
                    }
                    try
                    {
                        sendReply(c, reply);
                    }
                    catch (Exception e1)
                    {
                    }
                    return ret;
                }
            }
        }

        // Namespace translation may rewrite the attributes against the known realms and mark them
        // external. An external name owned by a realm other than the local one, compared ignoring
        // case here, is not deleted locally. The client gets a redirect if that realm is known, or
        // nUnknownRealm if not. The method then returns false without reaching the final reply.
        nNameSpaceRules.translate(attr, aTlr.get_nRealms());
        if (attr.isExternal())
        {
            final nRealm thisRealm = attr.getRealm();
            if (!thisRealm.getName().equalsIgnoreCase(aTlr.getLocalRealm()))
            {
                // Not local need to redirect
                if (aTlr.contains_nRealm(thisRealm.getName()))
                {
                    sendRedirect(c, thisRealm, del.getRequestId(), attr.getName());
                }
                else
                {
                    fLogger.log.report(fLogger.sFailure, "Unable to locate remote realm:" + thisRealm);
                    final nExceptionEvent ex = new nExceptionEvent(nExceptionFactory.nUnknownRealm, "deleteChannel:" + thisRealm, del.getRequestId());
                    try
                    {
                        sendReply(c, ex);
                    }
                    catch (Exception e1)
                    {
                    }
                }
                return ret;
            }
        }

        // The lookup uses the possibly lower-cased name, so in a case-insensitive server a request
        // for /A/B finds a store registered as /a/b.
        channel = aTlr.get_nChannel(name);

        if (channel != null)
        {
            // The request's attributes are replaced by the stored ones before anything is sent.
            // Notifications, the reply and the channel-or-queue audit decision therefore all use
            // what the server holds, not what the client supplied.
            del.setChannelAttributes(channel.getAttributes());
            // The store's monitor is held while its connections are read and notified. Each
            // non-null connection receives the delete event. A failure for one connection is
            // logged, and the remaining connections are still notified.
            synchronized (channel)
            {
                fBaseConnection[] cons = channel.getConnections();
                // propagate the remove to all clients who have a connection to the channel

                if (cons != null && cons.length > 0)
                {
                    for (int i = 0; i < cons.length; i++)
                    {
                        try
                        {
                            if (cons[i] != null)
                            {
                                sendReply(cons[i], del);
                            }
                        }
                        catch (Throwable t)
                        {
                            fLogger.log.report(fLogger.sFailure, t);
                        }
                    }
                }
            }

            fLogger.log.report(fLogger.sInformative, "Deleted channel " + name);
            try
            {
                // JMX registration is undone only when JMX is enabled. Any error here is ignored,
                // so it cannot stop the deletion.
                if (cJVMConfig.sEnableJMX)
                {
                    mNodeStatus.unregisterNode(channel);
                }
            }
            catch (Throwable e)
            {
            }
            // Removes every join whose source is this store, from the registry by key and from the
            // store. The index never advances, so the loop ends only because channel.removeJoin
            // takes the element out of the same vector and the size drops each pass. A vector of
            // three joins takes three passes, each at index 0.
            Vector allJoins = channel.getJoins();
            if (allJoins != null)
            {
                for (int joinLoop = 0; joinLoop < allJoins.size();)
                {
                    final nJoinHandler temp = (nJoinHandler) allJoins.elementAt(joinLoop);
                    aTlr.removeJoin(temp.getKey());
                    channel.removeJoin(temp);
                }
            }
            // Remote join records whose destination names this store, compared ignoring case, are
            // dropped from the registry.
            final ArrayList rJoins = aTlr.getRJoins();
            if (rJoins != null)
            {
                for (int l = 0; l < rJoins.size(); l++)
                {
                    final cRemoteJoinInfo info = (cRemoteJoinInfo) rJoins.get(l);
                    if (info.getDestination().equalsIgnoreCase(channel.getName()))
                    {
                        aTlr.removeRJoin(info.getKey());
                    }
                }
            }

            // Joins feeding this store from other stores are removed from the registry. Each one
            // is also taken off its source store, found by scanning all stores for a matching
            // unique id; the scan stops at the first match. Read access on the channel lock is
            // taken and released once per join, inside try/finally so an exception cannot leave it
            // held.
            final Vector destinationJoins = aTlr.getDestinationJoins(channel);

            for (int loop = 0; loop < destinationJoins.size(); loop++)
            {
                final nJoinHandler j = (nJoinHandler) destinationJoins.elementAt(loop);
                aTlr.removeJoin(j.getKey());
                try
                {
                    aTlr.getChannelLock().allocateReadAccess();
                    Iterator chIterator = aTlr.getChannels();
                    while (chIterator.hasNext())
                    {
                        cChannelList c1 = (cChannelList) chIterator.next();
                        if (c1.getAttributes().getUniqueId() == j.getSource().getUniqueId())
                        {
                            c1.removeJoin(j);
                            break;
                        }
                    }
                }
                finally
                {
                    aTlr.getChannelLock().deallocateReadAccess();
                }
            }

            // Any store naming this one as its dead-event handler, by exact case-sensitive name,
            // loses that link. Its purge listener is set to null and its handler name cleared, so
            // nothing keeps pointing at the removed store.
            try
            {
                aTlr.getChannelLock().allocateReadAccess();
                Iterator chIterator = aTlr.getChannels();
                while (chIterator.hasNext())
                {
                    final nChannelList c2 = (nChannelList) chIterator.next();
                    if (c2.getDeadEventHandler() != null && c2.getDeadEventHandler().equals(channel.getName()))
                    {
                        c2.getEventManager().addPurgeListener(null);
                        c2.setDeadEventHandler(null);
                    }
                }
            }
            finally
            {
                aTlr.getChannelLock().deallocateReadAccess();
            }
            
            // Close all subscribers for this queue
            try
            {
                // Closing the named subscribers is best-effort. The first exception ends the loop
                // and is logged, and the deletion carries on.
                for (nNamedSubscriber s : channel.getNamedManager().get())
                {
                    s.close();
                }
            }
            catch (Exception e)
            {
                fLogger.println(fLogger.sLog, e);
            }

            // Cluster deletion, registry removal and the success audit happen together under the
            // registry's monitor. The create paths hold that same monitor while adding, so these
            // steps cannot interleave with a registration. The audit chooses channel or queue from
            // the stored channel mode copied into the request earlier.
            synchronized (aTlr)
            {
                if (nClusterManager.isStarted())
                {
                    nClusterManager.getInstance().deleteStore(channel);
                }
                aTlr.remove_nChannel(name);
                String user = "AutoDeleteChannel";
                String host = "AutoDeleteChannel";
                if (c.getSubject() != null)
                {
                    user = c.getSubject().getUser();
                    host = c.getSubject().getHost();
                }
                if (del.getChannelAttributes().getChannelMode() == nConstants.CHAN_MODE_NORMAL)
                {
                    if (fAudit.log.willAudit(fAudit.sChannel))
                    {
                        fAudit.log.audit(user + "@" + host, name, fAudit.sChannel, fAudit.sDelete);
                    }
                }
                else
                {
                    if (fAudit.log.willAudit(fAudit.sQueue))
                    {
                        fAudit.log.audit(user + "@" + host, name, fAudit.sQueue, fAudit.sDelete);
                    }
                }
            }
            // Destruction follows registry removal, so a registry lookup no longer returns the
            // store while it is being destroyed. Auto-delete stores are also handed to the delete
            // agent. The protobuf cache, the remote-realm interest and the uncommitted-transaction
            // records for the store are then cleared. Failures in the cache and interest steps are
            // ignored.
            channel.destroy(true);
            if (channel.getAttributes().isAutoDelete())
            {
                cChannelDeleteAgent.getInstance().delete(channel);
            }
            
            // Remove the cached protobuf data for this store
            try
            {
                ProtobufCacheLookup.removeCache(del.getChannelAttributes().getUniqueId());

            }
            catch (Exception _ex)
            {
                // Ignore
            }
            
            // Clear the store id from remote realms
            try
            {
               nRemoteInterestManager.getInstance().storeRemoved(del.getChannelAttributes().getName());
            }
            catch (Exception _ex)
            {
               // Ignore
            }

            cUnCommitManagerConstants.storeRemoved(channel.getName());

            // State is saved once the store is gone. The request, now carrying the stored
            // attributes, becomes the success reply.
            nHandler.saveState();
            reply = del;
            ret = true;
        }
        else
        {
            // With no store of that name, an auto-delete request is still passed to the delete
            // agent by its attributes, and the client gets nChannelNotFound. A failure audit is
            // written, with AutoDeleteChannel used for any user or host the subject does not
            // supply.
            if (fLogger.canLog(fLogger.sInformative))
            {
                fLogger.log.report(fLogger.sInformative, "Channel not found : " + name + " / ID: " + c.getID());
            }
            if (attr.isAutoDelete())
            {
                cChannelDeleteAgent.getInstance().delete(attr);
            }
            reply = new nExceptionEvent(nExceptionFactory.nChannelNotFound, "DeleteChannel", del.getRequestId());
            String user = "AutoDeleteChannel";
            String host = "AutoDeleteChannel";
            if (c.getSubject() != null && c.getSubject().getUser() != null)
            {
                user = c.getSubject().getUser();
            }
            if (c.getSubject() != null && c.getSubject().getHost() != null)
            {
                host = c.getSubject().getHost();
            }
            if (del.getChannelAttributes().getChannelMode() == nConstants.CHAN_MODE_NORMAL)
            {
                fAudit.log.audit(user + "@" + host, name, fAudit.sChannelFailure, fAudit.sDelete);
            }
            else
            {
                fAudit.log.audit(user + "@" + host, name, fAudit.sQueueFailure, fAudit.sDelete);
            }
        }
        // A failed final send closes the connection. The return value still reports whether the
        // store was deleted.
        try
        {
            sendReply(c, reply);
        }
        catch (Exception e)
        {
            c.close();
        }
        return ret;
    }

    /**
     * Batch form of userDeleteChan. One REALM_MANAGE_CHANNELS check covers the whole batch, with
     * no separate P2P permission, and a refusal answers the batch with a single nSecurity. Each
     * entry then goes through redirect, teardown or not-found handling, and its outcome is stored
     * at the same index of a response array. The batch event goes back with its request attributes
     * cleared and that array as the response. Returns true only if that final send succeeded.
     */
    private static boolean userDeleteChannels(fBaseConnection c, nDeleteChannels dels, nSecureRealm realm)
    {
        if (!realm.check(c.getSubject(), nSecureRealm.REALM_MANAGE_CHANNELS))
        {
            fLogger.log.report(fLogger.sSecurity, "SECURITY: No privilige for attempted operation :" + c.getSubject().toString() + " Channel management request");
            nSecurity secEv = new nSecurity("SECURITY: No privilege for attempted operation:" + c.getSubject().toString() + " Channel management request",
            		dels.getRequestId());
            // The refusal is audited once for the whole batch, under the name Unspecified with the
            // create action constant.
            fAudit.log.audit(c.getSubject().getUser() + "@" + c.getSubject().getHost(), "Unspecified", fAudit.sChannelFailure, fAudit.sCreate);
            try
            {
                sendReply(c, secEv);
            }
            catch (Exception e1)
            {
            }    
            return false;
        }

        boolean ret = false;
        nSynchronous reply = null;
        cChannelList channel = null;
        nDeleteChannel toDel[] = (nDeleteChannel[])dels.getRequestAttributes();
        // atts runs parallel to toDel, so entry x of the reply answers entry x of the request. For
        // example, deleting /a (present) and /b (absent) yields the /a request carrying its stored
        // attributes, followed by nChannelNotFound for /b.
        nEvent[] atts = new nEvent[toDel.length];
        for(int x=0;x<toDel.length;x++)
        {
          nDeleteChannel del = toDel[x];

          // Each entry starts with its own request as the answer. That answer is what stays in
          // atts for a successful deletion or for a redirected entry.
          reply = del;
          
          final nChannelAttributes attr = del.getChannelAttributes();
          String name = attr.getName();
          if (!cConstants.isCaseSensitive())
          {
              name = name.toLowerCase();
          }
          
          nNameSpaceRules.translate(attr, aTlr.get_nRealms());
          if (attr.isExternal())
          {
              final nRealm thisRealm = attr.getRealm();
              if (!thisRealm.getName().equalsIgnoreCase(aTlr.getLocalRealm()))
              {
                  // Not local need to redirect
                  if (aTlr.contains_nRealm(thisRealm.getName()))
                  {
                      // A redirect is sent to the client at once for that entry while atts keeps
                      // the request. An unknown realm stores nUnknownRealm instead. In both cases
                      // the entry goes no further.
                      sendRedirect(c, thisRealm, del.getRequestId(), attr.getName());
                  }
                  else
                  {
                      fLogger.log.report(fLogger.sFailure, "Unable to locate remote realm:" + thisRealm);
                      reply = new nExceptionEvent(nExceptionFactory.nUnknownRealm, "deleteChannel:" + thisRealm, del.getRequestId());
                  }
                  atts[x] = reply;
                  continue;
              }
          }

          // Right after this lookup, the protobuf cache and remote-realm interest are cleared
          // before the existence check, so this happens even for a name that matches no store. The
          // cache key uses the stored unique id when the store exists, and the requested one
          // otherwise.
          channel = aTlr.get_nChannel(name);
          
          // Remove the cached protobuf data and clear the store id from remote realms
          ProtobufCacheLookup.removeCache(channel != null ? channel.getAttributes().getUniqueId() : del.getChannelAttributes().getUniqueId());
          nRemoteInterestManager.getInstance().storeRemoved(del.getChannelAttributes().getName());

          if (channel != null)
          {
              del.setChannelAttributes(channel.getAttributes());
              synchronized (channel)
              {
                  fBaseConnection[] cons = channel.getConnections();
                  // propagate the remove to all clients who have a connection to the channel
    
                  if (cons != null && cons.length > 0)
                  {
                      for (int i = 0; i < cons.length; i++)
                      {
                          try
                          {
                              if (cons[i] != null)
                              {
                                  sendReply(cons[i], del);
                              }
                          }
                          catch (Throwable t)
                          {
                              fLogger.log.report(fLogger.sFailure, t);
                          }
                      }
                  }
              }
    
              fLogger.log.report(fLogger.sInformative, "Deleted channel " + name);
              try
              {
                  if (cJVMConfig.sEnableJMX)
                  {
                      mNodeStatus.unregisterNode(channel);
                  }
              }
              catch (Throwable e)
              {
              }
              Vector allJoins = channel.getJoins();
              if (allJoins != null)
              {
                  for (int joinLoop = 0; joinLoop < allJoins.size();)
                  {
                      final nJoinHandler temp = (nJoinHandler) allJoins.elementAt(joinLoop);
                      aTlr.removeJoin(temp.getKey());
                      channel.removeJoin(temp);
                  }
              }
              final ArrayList rJoins = aTlr.getRJoins();
              if (rJoins != null)
              {
                  for (int l = 0; l < rJoins.size(); l++)
                  {
                      final cRemoteJoinInfo info = (cRemoteJoinInfo) rJoins.get(l);
                      if (info.getDestination().equalsIgnoreCase(channel.getName()))
                      {
                          aTlr.removeRJoin(info.getKey());
                      }
                  }
              }
    
              final Vector destinationJoins = aTlr.getDestinationJoins(channel);
    
              for (int loop = 0; loop < destinationJoins.size(); loop++)
              {
                  final nJoinHandler j = (nJoinHandler) destinationJoins.elementAt(loop);
                  aTlr.removeJoin(j.getKey());
                  try
                  {
                      aTlr.getChannelLock().allocateReadAccess();
                      Iterator chIterator = aTlr.getChannels();
                      while (chIterator.hasNext())
                      {
                          cChannelList c1 = (cChannelList) chIterator.next();
                          if (c1.getAttributes().getUniqueId() == j.getSource().getUniqueId())
                          {
                              c1.removeJoin(j);
                              break;
                          }
                      }
                  }
                  finally
                  {
                      aTlr.getChannelLock().deallocateReadAccess();
                  }
              }
    
              try
              {
                  aTlr.getChannelLock().allocateReadAccess();
                  Iterator chIterator = aTlr.getChannels();
                  while (chIterator.hasNext())
                  {
                      final nChannelList c2 = (nChannelList) chIterator.next();
                      if (c2.getDeadEventHandler() != null && c2.getDeadEventHandler().equals(channel.getName()))
                      {
                          c2.getEventManager().addPurgeListener(null);
                          c2.setDeadEventHandler(null);
                      }
                  }
              }
              finally
              {
                  aTlr.getChannelLock().deallocateReadAccess();
              }
              
              // Close all subscribers for this queue
              try
              {
                  for (nNamedSubscriber s : channel.getNamedManager().get())
                  {
                      s.close();
                  }
              }
              catch (Exception e)
              {
                  fLogger.println(fLogger.sLog, e);
              }
    
              synchronized (aTlr)
              {
                  if (nClusterManager.isStarted())
                  {
                      nClusterManager.getInstance().deleteStore(channel);
                  }
                  aTlr.remove_nChannel(name);
                  String user = "AutoDeleteChannel";
                  String host = "AutoDeleteChannel";
                  if (c.getSubject() != null)
                  {
                      user = c.getSubject().getUser();
                      host = c.getSubject().getHost();
                  }
                  if (del.getChannelAttributes().getChannelMode() == nConstants.CHAN_MODE_NORMAL)
                  {
                      if (fAudit.log.willAudit(fAudit.sChannel))
                      {
                          fAudit.log.audit(user + "@" + host, name, fAudit.sChannel, fAudit.sDelete);
                      }
                  }
                  else
                  {
                      if (fAudit.log.willAudit(fAudit.sQueue))
                      {
                          fAudit.log.audit(user + "@" + host, name, fAudit.sQueue, fAudit.sDelete);
                      }
                  }
              }
              channel.destroy(true);
              if (channel.getAttributes().isAutoDelete())
              {
                  cChannelDeleteAgent.getInstance().delete(channel);
              }
    
              cUnCommitManagerConstants.storeRemoved(channel.getName());
    
              // State is saved after each deleted entry rather than once per batch, so deleting n
              // stores saves n times.
              nHandler.saveState();
          }
          else
          {
              if (fLogger.canLog(fLogger.sInformative))
              {
                  fLogger.log.report(fLogger.sInformative, "Channel not found : " + name + " / ID: " + c.getID());
              }
              if (attr.isAutoDelete())
              {
                  cChannelDeleteAgent.getInstance().delete(attr);
              }
              // A missing store puts nChannelNotFound at this entry. The auto-delete agent is
              // still given the requested attributes.
              reply = new nExceptionEvent(nExceptionFactory.nChannelNotFound, "DeleteChannel", del.getRequestId());
              String user = "AutoDeleteChannel";
              String host = "AutoDeleteChannel";
              if (c.getSubject().getUser() != null)
              {
                  user = c.getSubject().getUser();
              }
              if (c.getSubject().getHost() != null)
              {
                  host = c.getSubject().getHost();
              }
              if (del.getChannelAttributes().getChannelMode() == nConstants.CHAN_MODE_NORMAL)
              {
                  fAudit.log.audit(user + "@" + host, name, fAudit.sChannelFailure, fAudit.sDelete);
              }
              else
              {
                  fAudit.log.audit(user + "@" + host, name, fAudit.sQueueFailure, fAudit.sDelete);
              }
          }
          atts[x] = reply;
        }

        try
        {
        	// The request array is cleared before sending, so the returned batch carries only the
        	// per-entry answers.
        	dels.setRequestAttributes(null);
        	dels.setResponseAttributes(atts);
            sendReply(c, dels);
            ret = true;
        }
        catch (Exception e)
        {
            c.close();
        }
        return ret;
    }

    /**
     * Builds the realm-specific status store with type 2 and passes it to createServerChannel with
     * eid 0. If a store of that name is already registered, that store is returned instead.
     */
    public static cChannelList createStatusChannel() throws Exception
    {
        nChannelAttributes csAttrConstruct = new nChannelAttributes();
        csAttrConstruct.setName("/RealmSpecific/NirvanaStatusChannel");
        csAttrConstruct.setType(2);
        return createServerChannel(csAttrConstruct, 0);
    }

    /**
     * Builds the realm-specific timeout store with the configured server store type and a capacity
     * of one event. It goes through the same createServerChannel path, so an existing store of
     * that name is returned unchanged.
     */
    public static cChannelList createTimeoutChannel() throws Exception
    {
        nChannelAttributes csAttrConstruct = new nChannelAttributes();
        csAttrConstruct.setName("/RealmSpecific/NirvanaTimeoutChannel");
        csAttrConstruct.setType(cConstants.sServerStoreType);
        csAttrConstruct.setMaxEvents(1);
        return createServerChannel(csAttrConstruct, 0);
    }

    /**
     * Looks the store up by id and delegates. An unknown id passes null on to the full overload.
     */
    public static void deleteServerChannel(long serviceID)
    {
        deleteServerChannel(aTlr.get_nChannel(serviceID));
    }

    /**
     * Only the name in the attributes is used for the lookup.
     */
    public static void deleteServerChannel(nChannelAttributes attr)
    {
        deleteServerChannel(aTlr.get_nChannel(attr.getName()));
    }

    /**
     * Tears down an internal store without client notification, audit or cluster calls. Registry
     * removal and closing the event management thread and event manager happen only while the
     * store is still registered under its name. The join cleanup below runs either way. Every
     * exception is caught and logged, so callers never see a failure.
     */
    public static void deleteServerChannel(cChannelList channel)
    {
        fLogger.println(fLogger.sLog, "DELETING CHANNEL=" + (channel == null ? null : channel.getName()));
        try
        {
            if (channel != null && aTlr.contains_nChannel(channel.getName()))
            {
                aTlr.remove_nChannel(channel.getName());
                if (channel.getEventManagementThread() != null)
                {
                    channel.getEventManagementThread().close();
                }
                channel.getEventManager().destroy(true);
            }
            Vector allJoins = channel == null ? null : channel.getJoins();
            if (allJoins != null)
            {
                // As in userDeleteChan, the index stays at 0 and the loop relies on removeJoin
                // shrinking the vector on each pass.
                for (int joinLoop = 0; joinLoop < allJoins.size();)
                {
                    final nJoinHandler temp = (nJoinHandler) allJoins.elementAt(joinLoop);
                    aTlr.removeJoin(temp.getKey());
                    channel.removeJoin(temp);
                }
            }
            final ArrayList rJoins = aTlr.getRJoins();
            if (rJoins != null)
            {
                for (int l = 0; l < rJoins.size(); l++)
                {
                    final cRemoteJoinInfo info = (cRemoteJoinInfo) rJoins.get(l);
                    if (info.getDestination().equalsIgnoreCase(channel.getName()))
                    {
                        aTlr.removeRJoin(info.getKey());
                    }
                }
            }

            // Inbound joins are removed from the registry and from their source stores, with one
            // cycle of channel read access per join.
            final Vector destinationJoins = aTlr.getDestinationJoins(channel);
            for (int loop = 0; loop < destinationJoins.size(); loop++)
            {
                final nJoinHandler j = (nJoinHandler) destinationJoins.elementAt(loop);
                aTlr.removeJoin(j.getKey());
                try
                {
                    aTlr.getChannelLock().allocateReadAccess();
                    Iterator chIterator = aTlr.getChannels();
                    while (chIterator.hasNext())
                    {
                        cChannelList c1 = (cChannelList) chIterator.next();
                        if (c1.getAttributes().getUniqueId() == j.getSource().getUniqueId())
                        {
                            c1.removeJoin(j);
                            break;
                        }
                    }
                }
                finally
                {
                    aTlr.getChannelLock().deallocateReadAccess();
                }
            }

            nHandler.saveState();
            ArrayList farp = aTlr.getRJoins();
            if (farp != null)
            {
                for (int l = 0; l < farp.size(); l++)
                {
                    final cRemoteJoinInfo info = (cRemoteJoinInfo) farp.get(l);
                    if (info.getDestination().equalsIgnoreCase(channel.getName()))
                    {
                        aTlr.removeRJoin(info.getKey());
                    }
                }
            }
            fLogger.println(fLogger.sLog, "DELETED CHANNEL " + channel.getName());
        }
        catch (Exception e)
        {
            fLogger.log.report(fLogger.sFailure, e);
        }
    }

    /**
     * Defaults: eid -1, an event management thread is created, and the store is hidden.
     */
    public static cChannelList createServerChannel(nChannelAttributes attr)
    {
        return createServerChannel(attr, -1);
    }

    /**
     * Creates the event management thread and hides the store.
     */
    public static cChannelList createServerChannel(nChannelAttributes attr, long eid)
    {
        return createServerChannel(attr, eid, true);
    }

    /**
     * The store is hidden by default whenever a thread is requested.
     */
    public static cChannelList createServerChannel(nChannelAttributes attr, long eid, boolean createEManager)
    {
        return createServerChannel(attr, eid, createEManager, true);
    }

    /**
     * Creates and registers an internal store, or returns the one already registered under the
     * name. A new store gets a generated unique id, 2047 for the super user and CHANNEL_PUBLIC for
     * the Everyone group. A failure granting those is logged and creation continues. The hidden
     * flag and event management thread apply only when createEManager is true. Any other exception
     * is logged, and the method returns the channel variable as it stood, which is null if the
     * failure came before construction.
     */
    public static cChannelList createServerChannel(nChannelAttributes attr, long eid, boolean createEManager, boolean hide)
    {
        cChannelList channel = null;
        try
        {
            final fSubject superUser = fDefaultSecureObject.getSuperUser();
            if (!aTlr.contains_nChannel(attr.getName()))
            {
                attr.setUniqueId(cStoreHelper.generateUniqueId(attr));
                channel = new cChannelList(attr);
                try
                {
                    channel.add(superUser, superUser, 2047L);
                    channel.add(superUser, nChannelList.getEveryoneGroup(), nChannelList.CHANNEL_PUBLIC);
                }
                catch (Exception e2)
                {
                    fLogger.log.report(fLogger.sFailure, e2);
                }
                if (createEManager)
                {
                    channel.setHidden(hide);
                    cStoreHelper.createEventManagementThread(channel);
                }
                // Cluster-wide stores are marked recovered, and every new store is marked as
                // having started recovery. Both flags are set before add_nChannel makes the store
                // visible in the registry.
                if (attr.isClusterWide())
                {
                    channel.setRecovered(true, true);
                }
                channel.setRecoveryStarted(true);
                aTlr.add_nChannel(channel);

            }
            else
            {
                channel = aTlr.get_nChannel(attr.getName());
            }
            // State is saved on both branches, including when an existing store is simply
            // returned.
            nHandler.saveState();
        }
        catch (Exception e)
        {
            fLogger.log.report(fLogger.sFailure, e);
        }
        return channel;
    }

    /**
     * Cluster-side creation with a given owner. It works like createServerChannel, but grants 2047
     * to subj rather than the super user, takes the Everyone group from the security group
     * manager, and always starts an event management thread. Names containing namedsubqueues are
     * hidden. No recovery flags are set here.
     */
    public static cChannelList createClusterChannel(nChannelAttributes attr, fSubject subj)
    {
        cChannelList channel = null;
        try
        {
            final fSubject superUser = fDefaultSecureObject.getSuperUser();
            if (!aTlr.contains_nChannel(attr.getName()))
            {
                attr.setUniqueId(cStoreHelper.generateUniqueId(attr));
                channel = new cChannelList(attr);
                if (attr.getName().indexOf("namedsubqueues") != -1)
                {
                    channel.setHidden(true);
                }
                try
                {
                    channel.add(superUser, subj, 2047L);
                    channel.add(superUser, aTlr.getSecurityGroupManager().getGroup("Everyone"), nChannelList.CHANNEL_PUBLIC);
                }
                catch (Exception e2)
                {
                    fLogger.log.report(fLogger.sFailure, e2);
                }
                cStoreHelper.createEventManagementThread(channel);
                aTlr.add_nChannel(channel);
                nMakeChannel make = new nMakeChannel(attr);
                // The nMakeChannel queued on the dispatcher's admin queue carries the attributes
                // with the newly generated unique id. Nothing is queued when the store already
                // existed.
                nEventDispatcher.getInstance().addToAdminQueue(make);
            }
            else
            {
                channel = aTlr.get_nChannel(attr.getName());
            }
            nHandler.saveState();
        }
        catch (Exception e)
        {
            fLogger.log.report(fLogger.sFailure, e);
        }
        return channel;
    }

    /**
     * Same as the owner form, except that the super user gets 2047. Names starting with
     * /RealmSpecific are hidden as well as those containing namedsubqueues.
     */
    public static cChannelList createClusterChannel(nChannelAttributes attr)
    {
        cChannelList channel = null;
        try
        {
            final fSubject superUser = fDefaultSecureObject.getSuperUser();
            if (!aTlr.contains_nChannel(attr.getName()))
            {
                attr.setUniqueId(cStoreHelper.generateUniqueId(attr));
                channel = new cChannelList(attr);
                if (attr.getName().indexOf("namedsubqueues") != -1)
                {
                    channel.setHidden(true);
                }
                if (attr.getName().startsWith("/RealmSpecific"))
                {
                    channel.setHidden(true);
                }
                try
                {
                    channel.add(superUser, superUser, 2047L);
                    channel.add(superUser, aTlr.getSecurityGroupManager().getGroup("Everyone"), nChannelList.CHANNEL_PUBLIC);
                }
                catch (Exception e2)
                {
                    fLogger.log.report(fLogger.sFailure, e2);
                }
                cStoreHelper.createEventManagementThread(channel);
                aTlr.add_nChannel(channel);
                nMakeChannel make = new nMakeChannel(attr);
                nEventDispatcher.getInstance().addToAdminQueue(make);
            }
            else
            {
                channel = aTlr.get_nChannel(attr.getName());
            }
            nHandler.saveState();
        }
        catch (Exception e)
        {
            fLogger.log.report(fLogger.sFailure, e);
        }
        return channel;
    }

    /**
     * Runs maintenance on one store, or archives the audit file. No privilege check is made and no
     * reply is sent here, and the only return is false.
     */
    private static boolean userMaintainChan(fBaseConnection c, nChannelMaintenance maint)
    {
        String name = maint.getChannelName();
        if (!cConstants.isCaseSensitive())
        {
            name = name.toLowerCase();
        }
        final cChannelList cL = aTlr.get_nChannel(name);
        // The audit flag takes precedence: when set, the audit file is archived and the looked-up
        // store, even if it exists, is not maintained.
        if (maint.maintainAudit())
        {
            fLogger.log.report(fLogger.sLog, "User " + c.getSubject().toString() + " requested audit file archiving");
            fAudit.archiveAudit();
        }
        else if (cL != null)
        {
            // Only these store types support maintenance
            if (cL.getAttributes().getType() == nConstants.CHAN_PERSISTENT || cL.getAttributes().getType() == nConstants.CHAN_MIXED
                    || cL.getAttributes().getType() == nConstants.CHAN_PAGED || cL.getAttributes().getType() == nConstants.CHAN_JDBC)
            {
                if (!cL.isRestarted())
                {
                    cL.restart();
                }
                // Maintenance is skipped only when the free percentage is exactly 0.0 and there is
                // no old version. A non-zero free percentage or an old version present triggers
                // performMaintenance followed by hasChanged. For example, a store that is 0.0 free
                // but has an old version is still maintained.
                if (cL.getPercentageFree() == 0.0 && !cL.getEventManager().hasOldVersion())
                {
                    fLogger.log.report(fLogger.sInformative, "User " + c.getSubject().toString() + " request maintenance on channel " + maint.getChannelName()
                            + " ignored since the channel has no free space");
                }
                else
                {
                    fLogger.log.report(fLogger.sLog, "User " + c.getSubject().toString() + " requested maintenance on channel " + maint.getChannelName());
                    cL.getEventManager().performMaintenance();
                    cL.hasChanged();
                }
            }
            else
            {
                fLogger.log.report(fLogger.sInformative, "User " + c.getSubject().toString() + " request maintenance on channel " + maint.getChannelName()
                        + " ignored since the channel type does not support it");
            }
            // The shared queues of the store's named subscribers are then maintained under the
            // same free-space rule, whatever the parent's type. A shared queue id with no
            // registered store is skipped. The log line names the parent channel, not the queue.
            for (nNamedSubscriber ns : cL.getNamedManager().get())
            {
                cChannelList sq = aTlr.get_nChannel(ns.getSharedQueueID());
                if (sq != null && (sq.getPercentageFree() != 0.0 || sq.getEventManager().hasOldVersion()))
                {
                    fLogger.log.report(fLogger.sLog, "User " + c.getSubject().toString() + " requested maintenance on channel " + maint.getChannelName());
                    sq.getEventManager().performMaintenance();
                    sq.hasChanged();
                }
            }
        }
        else
        {
            fLogger.log.report(fLogger.sLog, "User " + c.getSubject().toString() + " requested maintenance on unknown channel " + maint.getChannelName());
        }
        return false;
    }

    /**
     * Creates one channel or queue from a client request. Checks run in a fixed order: privilege,
     * foreign realm, name clash, resource limit, per-type support, clustering. The first failure
     * sends its reply and returns false. A passing request becomes a registered store with ACLs,
     * an event thread and optional dead-event forwarding, and the request, carrying the generated
     * unique id, is the reply. An existing name yields nChannelAlreadyExists. Returns true only
     * when a store was created.
     */
    private static boolean userCreateChan(fBaseConnection c, nMakeChannel make, nSecureRealm realm, nRequestHandler reqHandler)
    {
        cChannelList channel = null;
        boolean ret = false;
        nSynchronous reply = null;
        final nChannelAttributes attr = make.getChannelAttributes();
        boolean isServiceInfoChannel = false;
        String channelName = attr.getName();
        // In a case-insensitive server the name is lower-cased and written back into the
        // attributes, so the created store, the reply and the audit use the lower-case form. A
        // failure from setName is ignored, and channelName still holds the lower-case value.
        if (!cConstants.isCaseSensitive())
        {
            channelName = channelName.toLowerCase();
            try
            {
                attr.setName(channelName);
            }
            catch (Exception e1)
            {
            }
        }

        // As in the delete path, privilege checks apply only to connections with a subject. -p2p/
        // names need the P2P-services permission, and other names need channel management.
        if (c.getSubject() != null)
        {
            if (channelName.contains(p2p))
            {
                if (!realm.check(c.getSubject(), nSecureRealm.REALM_MANAGE_P2P_SERVICES))
                {
                    fLogger.log.report(fLogger.sSecurity,
                            "SECURITY: No privilige for attempted operation :" + c.getSubject().toString() + " Channel management request");
                    reply = new nSecurity("SECURITY: No privilege for attempted operation:" + c.getSubject().toString() + " Channel management request",
                            make.getRequestId());
                    fAudit.log.audit(c.getSubject().getUser() + "@" + c.getSubject().getHost(), attr.getName(), fAudit.sServiceFailure, fAudit.sCreate);
                    try
                    {
                        sendReply(c, reply);
                    }
                    catch (Exception e1)
                    {
                    }
                    return false;
                }
                else
                {
                    // Service-info detection lower-cases the name itself, so it holds whether or
                    // not the server is case-sensitive.
                    isServiceInfoChannel = attr.getName().toLowerCase().contains(p2pService);
                }
            }
            else
            {
                if (!realm.check(c.getSubject(), nSecureRealm.REALM_MANAGE_CHANNELS))
                {
                    fLogger.log.report(fLogger.sSecurity,
                            "SECURITY: No privilige for attempted operation :" + c.getSubject().toString() + " Channel management request");
                    reply = new nSecurity("SECURITY: No privilege for attempted operation:" + c.getSubject().toString() + " Channel management request",
                            make.getRequestId());
                    if (make.getChannelAttributes().getChannelMode() == nConstants.CHAN_MODE_NORMAL)
                    {
                        fAudit.log.audit(c.getSubject().getUser() + "@" + c.getSubject().getHost(), attr.getName(), fAudit.sChannelFailure, fAudit.sCreate);
                    }
                    else
                    {
                        fAudit.log.audit(c.getSubject().getUser() + "@" + c.getSubject().getHost(), attr.getName(), fAudit.sQueueFailure, fAudit.sCreate);
                    }
                    try
                    {
                        sendReply(c, reply);
                        // On this refusal the request's callback, if present, also receives the
                        // nSecurity, after the client reply has been sent.
                        if (make.getCallback() != null)
                        {
                            make.getCallback().response(make, reply);
                        }
                    }
                    catch (Exception e1)
                    {
                    }
                    return false;
                }
            }
        }

        // Translation decides whether the name belongs to another realm; here the realm comparison
        // is a case-sensitive equals, unlike the delete paths. A local name is checked against all
        // existing stores for a namespace clash under the channel read lock, released in finally.
        // A clash answers nNameSpaceConfict.
        nNameSpaceRules.translate(attr, aTlr.get_nRealms());
        if (attr.isExternal())
        {
            final nRealm thisRealm = attr.getRealm();
            if (!thisRealm.getName().equals(aTlr.getLocalRealm()))
            {
                // Not local need to redirect
                if (aTlr.contains_nRealm(thisRealm.getName()))
                {
                    sendRedirect(c, thisRealm, make.getRequestId(), attr.getName());
                }
                else
                {
                    fLogger.log.report(fLogger.sFailure, "Unable to locate remote realm:" + thisRealm);
                    final nExceptionEvent ex = new nExceptionEvent(nExceptionFactory.nUnknownRealm, "createChannel:" + thisRealm, make.getRequestId());
                    try
                    {
                        sendReply(c, ex);
                    }
                    catch (Exception e1)
                    {
                    }
                }
                return false;
            }
        }
        else
        {
            boolean conf = false;
            try
            {
                aTlr.getChannelLock().allocateReadAccess();
                conf = nNameSpaceRules.checkForConficts(attr.getName(), aTlr.getChannels());
            }
            finally
            {
                aTlr.getChannelLock().deallocateReadAccess();
            }
            if (conf)
            {
                fLogger.log.report(fLogger.sLog, "Channel name clash " + channelName);
                if (make.getChannelAttributes().getChannelMode() == nConstants.CHAN_MODE_NORMAL)
                {
                    fAudit.log.audit(c.getSubject().getUser() + "@" + c.getSubject().getHost(), attr.getName(), fAudit.sChannelFailure, fAudit.sCreate);
                }
                else
                {
                    fAudit.log.audit(c.getSubject().getUser() + "@" + c.getSubject().getHost(), attr.getName(), fAudit.sQueueFailure, fAudit.sCreate);
                }
                reply = new nExceptionEvent(nExceptionFactory.nNameSpaceConfict, "CreateChannel", make.getRequestId());
                try
                {
                    sendReply(c, reply);
                }
                catch (Exception e1)
                {
                }
                return false;
            }
        }
        // From here the request itself is the provisional reply, and each later failure replaces
        // it.
        reply = make;

        // -1 disables the limit. The test is strictly greater, so with a limit of 100 a request is
        // refused only when more than 100 resources already exist; at exactly 100 it passes.
        if (nRuntime.sMaxNoOfChannels != -1)
        {
            if (aTlr.get_NumberOfResources(false) > nRuntime.sMaxNoOfChannels)
            {
                fLogger.log.report(fLogger.sSecurity,
                        "SECURITY: Channel/Queue Creation() Exceeded number of resources allowed on this server : Allowed = " + nRuntime.sMaxNoOfChannels);
                reply = new nSecurity(
                        "SECURITY: Channel/Queue Creation() Exceeded number of resources allowed on this server : Allowed = " + nRuntime.sMaxNoOfChannels,
                        make.getRequestId());
                try
                {
                    sendReply(c, reply);
                }
                catch (Exception e1)
                {
                }
                return false;
            }
        }

        // Each store type is refused when the runtime does not support it. The messages name type
        // 2 persistent, 1 reliable, 4 simple, 3 mixed, 6 JDBC, 5 transient and 7 off-heap.
        if ((make.getChannelAttributes().getType() == 2) && (!nRuntime.sSupportPersistantChannels))
        {
            fLogger.log.report(fLogger.sSecurity,
                    "SECURITY: Persistent channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support");
            reply = new nSecurity("SECURITY: Persistent channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support",
                    make.getRequestId());
            try
            {
                sendReply(c, reply);
            }
            catch (Exception e1)
            {
            }
            return false;
        }

        if ((make.getChannelAttributes().getType() == 1) && (!nRuntime.sSupportReliableChannels))
        {
            fLogger.log.report(fLogger.sSecurity,
                    "SECURITY: Reliable channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support");
            reply = new nSecurity("SECURITY: Reliable channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support",
                    make.getRequestId());
            try
            {
                sendReply(c, reply);
            }
            catch (Exception e1)
            {
            }
            return false;
        }

        // Type 4 passes for any -p2p/ name even when simple channels are unsupported.
        if ((make.getChannelAttributes().getType() == 4) && (!nRuntime.sSupportSimpleChannels) && (!channelName.contains(p2p)))
        {
            fLogger.log.report(fLogger.sSecurity,
                    "SECURITY: Simple channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support");
            reply = new nSecurity("SECURITY: Simple channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support",
                    make.getRequestId());
            try
            {
                sendReply(c, reply);
            }
            catch (Exception e1)
            {
            }
            return false;
        }

        if ((make.getChannelAttributes().getType() == 3) && (!nRuntime.sSupportMixedChannels))
        {
            fLogger.log.report(fLogger.sSecurity,
                    "SECURITY: Mixed channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support");
            reply = new nSecurity("SECURITY: Mixed channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support",
                    make.getRequestId());
            try
            {
                sendReply(c, reply);
            }
            catch (Exception e1)
            {
            }
            return false;
        }     

        // Type 6 is refused whatever the runtime flags are.
        if (make.getChannelAttributes().getType() == 6)
        {
            fLogger.log.report(fLogger.sSecurity,
                    "SECURITY: JDBC channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support");
            reply = new nSecurity("SECURITY: JDBC channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support",
                    make.getRequestId());
            try
            {
                sendReply(c, reply);
            }
            catch (Exception e1)
            {
            }
            return false;
        }

        if (make.getChannelAttributes().getType() == 5 && (!nRuntime.sSupportTransientChannels))
        {
            fLogger.log.report(fLogger.sSecurity,
                    "SECURITY: Transient channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support");
            reply = new nSecurity("SECURITY: Transient channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support",
                    make.getRequestId());
            try
            {
                sendReply(c, reply);
            }
            catch (Exception e1)
            {
            }
            return false;
        }
        
        if (make.getChannelAttributes().getType() == 7 && (!nRuntime.sSupportOffHeapChannels))
        {
            fLogger.log.report(fLogger.sSecurity,
                    "SECURITY: OffHeap channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support");
            reply = new nSecurity("SECURITY: OffHeap channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support",
                    make.getRequestId());
            try
            {
                sendReply(c, reply);
            }
            catch (Exception e1)
            {
            }
            return false;
        }
        
        // With clustering enabled, a cluster-wide request is refused only while the cluster
        // manager is inactive. With clustering disabled, every cluster-wide request is refused.
        // These two refusals tell the callback before the client.
        if (nRuntime.sEnableClustering)
        {
            if (attr.isClusterWide() && !nClusterManager.getInstance().isActive())
            {
                fLogger.log.report(fLogger.sInformative, "Clustering is not configured on this realm and will not create cluster wide channels");
                reply = new nSecurity("Clustering is not configured on this realm and will not create cluster wide channels", make.getRequestId());
                try
                {
                    if (make.getCallback() != null)
                    {
                        make.getCallback().response(make, reply);
                    }
                    sendReply(c, reply);
                }
                catch (Exception e1)
                {
                }
                return false;
            }
        }
        else
        {
            if (attr.isClusterWide())
            {
                fLogger.log.report(fLogger.sInformative, "Clustering is not configured on this realm and will not create cluster wide channels");
                reply = new nSecurity("Clustering is not configured on this realm and will not create cluster wide channels", make.getRequestId());
                try
                {
                    if (make.getCallback() != null)
                    {
                        make.getCallback().response(make, reply);
                    }
                    sendReply(c, reply);
                }
                catch (Exception e1)
                {
                }
                return false;
            }
        }

        // The existence test uses channelName, which matches attr's name after any lower-casing.
        // The unique id is generated only once all earlier checks have passed.
        if (!aTlr.contains_nChannel(channelName))
        {
            attr.setUniqueId(cStoreHelper.generateUniqueId(attr));
            if (!nRuntime.sSupportPublishKeys || attr.getChannelMode() == 101)
            {
                attr.setPublishKeys(null);
            }
            // A non-negative initial event id from the request is passed to the store's
            // constructor; a negative one uses the default constructor.
            if (make.getInitialEID() >= 0)
            {
                channel = new cChannelList(attr, make.getInitialEID());
            }
            else
            {
                channel = new cChannelList(attr);
            }
            fSubject subj = c.getSubject();
            // A connection without a subject uses a wildcard fSubject built from two * strings as
            // owner. That subject receives the 2047 grant below and appears in the success or
            // failure audit.
            if (subj == null)
            {
                subj = new fSubject("*", "*");
            }
            // The request gets the attributes back, so the reply carries the generated unique id
            // and any name or publish-key changes.
            make.setChannelAttributes(attr);
            final fSubject superUser = nChannelList.getSuperUser();
            try
            {
                // A mask of -1 means none was supplied. Service-info stores then give Everyone
                // 736, /naming/defaultContext (compared in any case) gives Everyone 2047, and all
                // other stores give CHANNEL_PUBLIC. A supplied mask of 0xFFF, for instance, is cut
                // to 0x7FF, which is 2047.
                if (make.getMask() == -1L)
                {
                    if (isServiceInfoChannel)
                    {
                        channel.add(superUser, fSecurityManager.getInstance().getEveryoneGroup(), 736L);
                    }
                    else
                    {
                        if (channelName.equalsIgnoreCase("/naming/defaultContext"))
                        {
                            channel.add(superUser, fSecurityManager.getInstance().getEveryoneGroup(), 2047L);
                        }
                        else
                        {
                            channel.add(superUser, fSecurityManager.getInstance().getEveryoneGroup(), nChannelList.CHANNEL_PUBLIC);
                        }
                    }
                }
                else
                {
                    // Keep only the low 11 permission bits
                    final long createMask = make.getMask() & 0x7ffL;
                    channel.add(superUser, nChannelList.getEveryoneGroup(), createMask);
                }

                // The creator always gets 2047, the full 11-bit mask, after the Everyone entry is
                // in place.
                channel.add(superUser, subj, 2047L);

                // The event management thread is started before registration, so the store is
                // running by the time a registry lookup can find it.
                cStoreHelper.createEventManagementThread(channel);
                // -1 means no dead-event handler. Forwarding is set up only when the handler store
                // exists and the creator may publish to it. Otherwise the requested handler id is
                // left unused and creation still succeeds.
                if (attr.getDeadEventHandler() != -1L)
                {
                    cChannelList ch = aTlr.get_nChannel(attr.getDeadEventHandler());
                    if (ch != null && ch.check(subj, nChannelList.CHANNEL_PUB, true))
                    {
                        channel.setDeadEventHandler(ch.getName());
                        new nDeadEventHandler(channel, ch);
                    }
                }

                // Registration, auto-delete tracking with the request handler, recovery flags and
                // the success audit happen under the registry monitor. The delete paths hold the
                // same monitor while removing.
                synchronized (aTlr)
                {
                    aTlr.add_nChannel(channel);
                    if (channel.getAttributes().isAutoDelete())
                    {
                        cChannelDeleteAgent.getInstance().add(channel, reqHandler);
                    }
                    if (attr.isClusterWide())
                    {
                        channel.setRecovered(true, true);
                    }
                    channel.setRecoveryStarted(true);
                    if (make.getChannelAttributes().getChannelMode() == nConstants.CHAN_MODE_NORMAL)
                    {
                        if (fAudit.log.willAudit(fAudit.sChannel))
                        {
                            fAudit.log.audit(subj.getUser() + "@" + subj.getHost(), channelName, fAudit.sChannel, fAudit.sCreate);
                        }
                    }
                    else
                    {
                        if (fAudit.log.willAudit(fAudit.sQueue))
                        {
                            fAudit.log.audit(subj.getUser() + "@" + subj.getHost(), channelName, fAudit.sQueue, fAudit.sCreate);
                        }
                    }
                }
                if (fLogger.canLog(fLogger.sInformative))
                {
                    fLogger.log.report(fLogger.sInformative, "Created new channel " + channelName);
                }
                try
                {
                    if (cJVMConfig.sEnableJMX)
                    {
                        mNodeStatus.registerNode(channel);
                    }
                }
                catch (Throwable e)
                {
                }
                ret = true;
                nHandler.saveState();
                // Remote join records whose destination matches the new name, ignoring case, are
                // removed once the store exists.
                final ArrayList rJoins = aTlr.getRJoins();
                if (rJoins != null)
                {
                    for (int l = 0; l < rJoins.size(); l++)
                    {
                        final cRemoteJoinInfo info = (cRemoteJoinInfo) rJoins.get(l);
                        if (info.getDestination().equalsIgnoreCase(attr.getName()))
                        {
                            aTlr.removeRJoin(info.getKey());
                        }
                    }
                }
                try
                {
                    // Service-info stores are not announced to remote interest. A failure
                    // announcing other stores is logged and does not change the reply.
                    if (!isServiceInfoChannel)
                    {
                        nRemoteInterestManager.getInstance().channelAdded(channel);
                    }
                }
                catch (Exception _ex)
                {
                    fLogger.println(fLogger.sFailure, _ex);
                }
            }
            catch (Throwable t)
            {
                // The catch covers every step from the first ACL grant on. Any Throwable there,
                // not only a permission problem, turns the reply into an nSecurity naming the
                // subject and writes a failure audit.
                reply = new nSecurity("SECURITY: No privilege for attempted operation:" + subj.toString() + " Create Channel", make.getRequestId());
                if (make.getChannelAttributes().getChannelMode() == nConstants.CHAN_MODE_NORMAL)
                {
                    fAudit.log.audit(subj.getUser() + "@" + subj.getHost(), attr.getName(), fAudit.sChannelFailure, fAudit.sCreate);
                }
                else
                {
                    fAudit.log.audit(subj.getUser() + "@" + subj.getHost(), attr.getName(), fAudit.sQueueFailure, fAudit.sCreate);
                }
                fLogger.println(fLogger.sFailure, "SECURITY: No privilege for attempted operation:" + subj.toString() + " Create Channel");
                fLogger.println(fLogger.sFailure, t);
            }
        }
        else
        {
            // An existing name is audited as a failure only when the connection has a subject.
            fLogger.log.report(fLogger.sInformative, "Channel already exists " + channelName);
            if (c.getSubject() != null)
            {
                if (make.getChannelAttributes().getChannelMode() == nConstants.CHAN_MODE_NORMAL)
                {
                    fAudit.log.audit(c.getSubject().getUser() + "@" + c.getSubject().getHost(), attr.getName(), fAudit.sChannelFailure, fAudit.sCreate);
                }
                else
                {
                    fAudit.log.audit(c.getSubject().getUser() + "@" + c.getSubject().getHost(), attr.getName(), fAudit.sQueueFailure, fAudit.sCreate);
                }
            }
            reply = new nExceptionEvent(nExceptionFactory.nChannelAlreadyExists, "CreateChannel", make.getRequestId());
        }
        // The callback sees the final reply before the client does. If either throws, the
        // connection is closed.
        try
        {
            if (make.getCallback() != null)
            {
                make.getCallback().response(make, reply);
            }
            sendReply(c, reply);
        }
        catch (Exception e)
        {
            c.close();
        }
        return ret;
    }

    /**
     * Batch form of userCreateChan under a single REALM_MANAGE_CHANNELS check. For each entry
     * every check is evaluated and each failure overwrites the answer, so the last failing check
     * decides it. An existing name overrides them all with nChannelAlreadyExists. Created stores
     * are announced to remote interest together after the loop, and the batch is answered with a
     * response array parallel to the request. Returns true if at least one store was created, even
     * when the final send fails.
     */
    private static boolean userCreateChannels(fBaseConnection c, nMakeChannels make, nSecureRealm realm, nRequestHandler reqHandler)
    {

        if (!realm.check(c.getSubject(), nSecureRealm.REALM_MANAGE_CHANNELS))
        {
            fLogger.log.report(fLogger.sSecurity, "SECURITY: No privilige for attempted operation :" + c.getSubject().toString() + " Channel management request");
            nSecurity secEv = new nSecurity("SECURITY: No privilege for attempted operation:" + c.getSubject().toString() + " Channel management request",
                    make.getRequestId());
            fAudit.log.audit(c.getSubject().getUser() + "@" + c.getSubject().getHost(), "Unspecified", fAudit.sChannelFailure, fAudit.sCreate);
            try
            {
                sendReply(c, secEv);
            }
            catch (Exception e1)
            {
            }   
            return false;
        }

        // Gathers the stores created in this batch, so nRemoteInterestManager is called once with
        // all of them.
        Collection createdChannels = new LinkedList();
        boolean ret = false;
        cChannelList channel = null;
        nSynchronous reply = null;

        nMakeChannel toMake[] = (nMakeChannel[])make.getRequestAttributes();
        nEvent[] atts = new nEvent[toMake.length];        
        for(int x=0;x<toMake.length;x++)
        {            
            // valid starts true for each entry and can only turn false; it never stops the
            // remaining checks. For example, a type 2 entry on a server without persistent support
            // that is also cluster-wide with clustering disabled ends with the clustering
            // nSecurity, not the persistent one.
            boolean valid=true;
            nMakeChannel del = toMake[x];

            reply = del;

            final nChannelAttributes attr = del.getChannelAttributes();
            boolean isServiceInfoChannel = false;
            String channelName = attr.getName();
            if (!cConstants.isCaseSensitive())
            {
                channelName = channelName.toLowerCase();
                try
                {
                    attr.setName(channelName);
                }
                catch (Exception e1)
                {
                }
            }
            
            nNameSpaceRules.translate(attr, aTlr.get_nRealms());
            if (attr.isExternal())
            {
                // A redirected entry sends its redirect at once and keeps the request as its
                // answer, while an unknown realm stores nUnknownRealm. In both cases the limit,
                // type and cluster checks still run and can overwrite that answer, and the
                // name-clash check is not made.
                final nRealm thisRealm = attr.getRealm();
                if (!thisRealm.getName().equals(aTlr.getLocalRealm()))
                {
                    // Not local need to redirect
                    if (aTlr.contains_nRealm(thisRealm.getName()))
                    {
                        sendRedirect(c, thisRealm, del.getRequestId(), attr.getName());
                        valid=false;
                    }
                    else
                    {
                        fLogger.log.report(fLogger.sFailure, "Unable to locate remote realm:" + thisRealm);
                        reply = new nExceptionEvent(nExceptionFactory.nUnknownRealm, "createChannels:" + thisRealm, del.getRequestId());
                        valid=false;
                    }
                    
                }
            }
            else
            {
                // Local names are checked for a namespace clash under the channel read lock, as in
                // userCreateChan.
                boolean conf = false;
                try
                {
                    aTlr.getChannelLock().allocateReadAccess();
                    conf = nNameSpaceRules.checkForConficts(attr.getName(), aTlr.getChannels());
                }
                finally
                {
                    aTlr.getChannelLock().deallocateReadAccess();
                }
                if (conf)
                {
                    fLogger.log.report(fLogger.sLog, "Channel name clash " + channelName);
                    if (del.getChannelAttributes().getChannelMode() == nConstants.CHAN_MODE_NORMAL)
                    {
                        fAudit.log.audit(c.getSubject().getUser() + "@" + c.getSubject().getHost(), attr.getName(), fAudit.sChannelFailure, fAudit.sCreate);
                    }
                    else
                    {
                        fAudit.log.audit(c.getSubject().getUser() + "@" + c.getSubject().getHost(), attr.getName(), fAudit.sQueueFailure, fAudit.sCreate);
                    }
                    reply = new nExceptionEvent(nExceptionFactory.nNameSpaceConfict, "CreateChannels", del.getRequestId());
                    valid=false;
                }
            }
    
            // Here the limit compares the channel count from get_channelSize, not the resource
            // count used by userCreateChan. -1 disables it, and the test is strictly greater.
            if (nRuntime.sMaxNoOfChannels!=-1)
            {
                if (aTlr.get_channelSize(false)>nRuntime.sMaxNoOfChannels)
                {
                    fLogger.log.report(fLogger.sSecurity, "SECURITY: Exceeded number of channels allowed on this server : Allowed = " + nRuntime.sMaxNoOfChannels);
                    reply = new nSecurity("SECURITY: Exceeded number of channels allowed on this server : Allowed = " + nRuntime.sMaxNoOfChannels,
                            del.getRequestId());
                    valid=false;
                }        
            }
            
            if ((del.getChannelAttributes().getType()==2) && (!nRuntime.sSupportPersistantChannels))
            {
                fLogger.log.report(fLogger.sSecurity, "SECURITY: Persistent channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support");
                reply = new nSecurity("SECURITY: Persistent channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support", del.getRequestId());
                valid=false;
            }
            
            if ((del.getChannelAttributes().getType()==1) && (!nRuntime.sSupportReliableChannels))
            {
                fLogger.log.report(fLogger.sSecurity, "SECURITY: Reliable channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support");
                reply = new nSecurity("SECURITY: Reliable channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support", del.getRequestId());
                valid=false;
            }

            if ((del.getChannelAttributes().getType()==4) && (!nRuntime.sSupportSimpleChannels))
            {
                fLogger.log.report(fLogger.sSecurity, "SECURITY: Simple channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support");
                reply = new nSecurity("SECURITY: Simple channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support", del.getRequestId());
                valid=false;
            }

            if ((del.getChannelAttributes().getType() == 3) && (!nRuntime.sSupportMixedChannels))
            {
                fLogger.log.report(fLogger.sSecurity, "SECURITY: Mixed channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support");
                reply = new nSecurity("SECURITY: Mixed channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support", del.getRequestId());
                valid=false;
            }
            
            if (del.getChannelAttributes().getType() == 6)    
            {
                fLogger.log.report(fLogger.sSecurity, "SECURITY: JDBC channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support");
                reply = new nSecurity("SECURITY: JDBC channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support", del.getRequestId());
                valid=false;
            }
            
            if (del.getChannelAttributes().getType() == 5 && (!nRuntime.sSupportTransientChannels))
            {
                fLogger.log.report(fLogger.sSecurity, "SECURITY: Transient channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support");
                reply = new nSecurity("SECURITY: Transient channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support", del.getRequestId());
                valid=false;
            }

            if (del.getChannelAttributes().getType() == 7 && (!nRuntime.sSupportOffHeapChannels))
            {
                fLogger.log.report(fLogger.sSecurity, "SECURITY: OffHeap channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support");
                reply = new nSecurity("SECURITY: OffHeap channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support", del.getRequestId());
                valid=false;
            }

            if (del.getChannelAttributes().getType() == 8 && (!nRuntime.sSupportOffHeapChannels))
            {
                fLogger.log.report(fLogger.sSecurity, "SECURITY: Paged channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support");
                reply = new nSecurity("SECURITY: Paged channel type is not supported on this server. Please contact " + nRuntime.sCoName + " support", del.getRequestId());
                valid=false;
            }

            if (nRuntime.sEnableClustering)
            {
                if (attr.isClusterWide() && !nClusterManager.getInstance().isActive())
                {
                    fLogger.log.report(fLogger.sInformative, "Clustering is not configured on this realm and will not create cluster wide channels");
                    reply = new nSecurity("Clustering is not configured on this realm and will not create cluster wide channels", del.getRequestId());
                    valid=false;
                }
            }
            else
            {
                if (attr.isClusterWide())
                {
                    fLogger.log.report(fLogger.sInformative, "Clustering is not configured on this realm and will not create cluster wide channels");
                    reply = new nSecurity("Clustering is not configured on this realm and will not create cluster wide channels", del.getRequestId());
                    valid=false;
                }
            }
    
            // An existing name replaces any earlier failure answer with nChannelAlreadyExists. An
            // invalid entry with a new name keeps its last failure answer. Neither creates a
            // store.
            boolean contains_nChannel = aTlr.contains_nChannel(channelName);
            if (!valid || contains_nChannel)
            {
              if (contains_nChannel)
              {
                fLogger.log.report(fLogger.sInformative, "Channel already exists " + channelName);
                if (c.getSubject() != null)
                {
                    if (del.getChannelAttributes().getChannelMode() == nConstants.CHAN_MODE_NORMAL)
                    {
                        fAudit.log.audit(c.getSubject().getUser() + "@" + c.getSubject().getHost(), attr.getName(), fAudit.sChannelFailure, fAudit.sCreate);
                    }
                    else
                    {
                        fAudit.log.audit(c.getSubject().getUser() + "@" + c.getSubject().getHost(), attr.getName(), fAudit.sQueueFailure, fAudit.sCreate);
                    }
                }
                reply = new nExceptionEvent(nExceptionFactory.nChannelAlreadyExists, "CreateChannels", del.getRequestId());
              }
            }
            else
            {
              // A unique id is generated only for entries that passed every check and are not yet
              // registered.
              attr.setUniqueId(cStoreHelper.generateUniqueId(attr));
              if (!nRuntime.sSupportPublishKeys || attr.getChannelMode() == 101)
              {
                  attr.setPublishKeys(null);
              }
              if (del.getInitialEID() >= 0)
              {
                  channel = new cChannelList(attr, del.getInitialEID());
              }
              else
              {
                  channel = new cChannelList(attr);
              }
              fSubject subj = c.getSubject();
              if (subj == null)
              {
                  subj = new fSubject("*", "*");
              }
              del.setChannelAttributes(attr);
              final fSubject superUser = nChannelList.getSuperUser();
              try
              {
                  // A mask of -1 gives Everyone CHANNEL_PUBLIC here, with no
                  // /naming/defaultContext case. A supplied mask is cut to 11 bits before being
                  // granted.
                  if (del.getMask() == -1L)
                  {
                      if (isServiceInfoChannel)
                      {
                          channel.add(superUser, fSecurityManager.getInstance().getEveryoneGroup(), 736L);
                      }
                      else
                      {
                          channel.add(superUser, fSecurityManager.getInstance().getEveryoneGroup(), nChannelList.CHANNEL_PUBLIC);
                      }
                  }
                  else
                  {
                      // Keep only the low 11 permission bits
                      final long createMask = del.getMask() & 0x7ffL;
                      channel.add(superUser, fSecurityManager.getInstance().getEveryoneGroup(), createMask);
                  }
  
                  channel.add(superUser, subj, 2047L);
  
                  cStoreHelper.createEventManagementThread(channel);
                  if (attr.getDeadEventHandler() != -1L)
                  {
                      cChannelList ch = aTlr.get_nChannel(attr.getDeadEventHandler());
                      if (ch.check(subj, nChannelList.CHANNEL_PUB, true))
                      {
                          channel.setDeadEventHandler(ch.getName());
                          new nDeadEventHandler(channel, ch);
                      }
                  }
  
                  // Under the registry monitor, the entry's answer, which is its own request, is
                  // given the stored attributes, so the client sees the generated unique id.
                  synchronized (aTlr)
                  {
                      aTlr.add_nChannel(channel);
                      if (channel.getAttributes().isAutoDelete())
                      {
                          cChannelDeleteAgent.getInstance().add(channel, reqHandler);
                      }
                      if (attr.isClusterWide())
                      {
                          channel.setRecovered(true, true);
                      }
                      channel.setRecoveryStarted(true);
                      if (del.getChannelAttributes().getChannelMode() == nConstants.CHAN_MODE_NORMAL)
                      {
                          if (fAudit.log.willAudit(fAudit.sChannel))
                          {
                              fAudit.log.audit(subj.getUser() + "@" + subj.getHost(), channelName, fAudit.sChannel, fAudit.sCreate);
                          }
                      }
                      else
                      {
                          if (fAudit.log.willAudit(fAudit.sQueue))
                          {
                              fAudit.log.audit(subj.getUser() + "@" + subj.getHost(), channelName, fAudit.sQueue, fAudit.sCreate);
                          }
                      }
                      ((nMakeChannel)reply).setChannelAttributes(channel.getAttributes());
                  }
                  if (fLogger.canLog(fLogger.sInformative))
                  {
                      fLogger.log.report(fLogger.sInformative, "Created new channel " + channelName);
                  }
                  try
                  {
                      if (cJVMConfig.sEnableJMX)
                      {
                          mNodeStatus.registerNode(channel);
                      }
                  }
                  catch (Throwable e)
                  {
                  }
                  // ret turns true on the first successful entry and stays true for the rest of
                  // the batch. State is saved after every created entry.
                  ret = true;
                  nHandler.saveState();
                  final ArrayList rJoins = aTlr.getRJoins();
                  if (rJoins != null)
                  {
                      for (int l = 0; l < rJoins.size(); l++)
                      {
                          final cRemoteJoinInfo info = (cRemoteJoinInfo) rJoins.get(l);
                          if (info.getDestination().equalsIgnoreCase(attr.getName()))
                          {
                              aTlr.removeRJoin(info.getKey());
                          }
                      }
                  }
                  createdChannels.add(channel);
              }
              catch (Throwable t)
              {
                  // A Throwable in any step of this entry turns its answer into an nSecurity and
                  // writes a failure audit. Unlike userCreateChan nothing is logged, and the loop
                  // moves on to the next entry.
                  reply = new nSecurity("SECURITY: No privilege for attempted operation:" + subj.toString() + " Create Channels", del.getRequestId());
                  if (del.getChannelAttributes().getChannelMode() == nConstants.CHAN_MODE_NORMAL)
                  {
                      fAudit.log.audit(subj.getUser() + "@" + subj.getHost(), attr.getName(), fAudit.sChannelFailure, fAudit.sCreate);
                  }
                  else
                  {
                      fAudit.log.audit(subj.getUser() + "@" + subj.getHost(), attr.getName(), fAudit.sQueueFailure, fAudit.sCreate);
                  }
              }
            }
            atts[x] = reply;
        }

        try
        {
            // All created stores are announced in one call. A batch that created nothing skips the
            // call, and a failure is logged without affecting the reply.
            cChannelList[] chans = new cChannelList[createdChannels.size()];
            if (chans.length>0)
            {
                createdChannels.toArray(chans);
                nRemoteInterestManager.getInstance().channelAdded(chans);
            }
        }
        catch (Exception _ex)
        {
            fLogger.println(fLogger.sFailure, _ex);
        }        
        
        try
        {
        	// The request array is cleared and the per-entry answers set before the batch goes
        	// back. A failed send closes the connection.
        	make.setRequestAttributes(null);
        	make.setResponseAttributes(atts);
            sendReply(c, make);
        }
        catch (Exception e)
        {
            c.close();
        }
        return ret;
    }
}
