/*
 * Deletes stores for clients, either one store per request or a batch, while holding the
 * store-modify lock for the whole request. The request is checked for the channel-management
 * permission of the local realm, and each store then goes through deleteStore. For an external
 * store in a known remote realm, deleteStore returns a redirection. For a store that cannot be
 * found, it returns an exception event. For a local store it tears the store down: it marks it
 * deleted, tells logged-in clients, clears JMX, joins, dead-event handler links, durables and
 * server lists, and then destroys it. The client's reply is the request event itself, or a
 * security, redirection or exception event.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.nirvana.base.events.nChannelNotFoundExceptionEventFactory;
import com.zalvavio.nirvana.base.events.nDeleteChannel;
import com.zalvavio.nirvana.base.events.nDeleteChannels;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nRealm;
import com.zalvavio.nirvana.base.events.nRedirection;
import com.zalvavio.nirvana.nAdmin.nNameSpaceRules;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.cUserRequestManager;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.config.cJVMConfig;
import com.zalvavio.nirvana.server.fanout.nConnectionDelivery;
import com.zalvavio.nirvana.server.fanout.nNamedDelivery;
import com.zalvavio.nirvana.server.fanout.nQueueDelivery;
import com.zalvavio.nirvana.server.interest.nRemoteInterestManager;
import com.zalvavio.nirvana.server.jmx.mbeans.mNodeStatus;
import com.zalvavio.nirvana.server.join.cRemoteJoinInfo;
import com.zalvavio.nirvana.server.join.nJoinHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.ProtobufCacheLookup;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;
import com.zalvavio.nirvana.server.store.tempChannels.cChannelDeleteAgent;
import com.zalvavio.nirvana.server.store.transaction.cUnCommitManagerConstants;
import com.zalvavio.nirvana.server.tlr;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class handles the deletion of stores
 */
public class nUserStoreDeletionHandler extends nHandler
{
	/**
     * Register for channel management events
     */
    public void registerForEvents(nEventDispatcher aDispatcher)
    {
        nConstants.logger.debug("Registering Channel Management Handler");
        // The single and batch delete ids both route to handleEvent, which chooses the path by
        // event id.
        aDispatcher.addEventHandler(nEventFactory.DEL_CHANNEL, this, "Delete Channel");
        aDispatcher.addEventHandler(nEventFactory.DEL_CHANNELS, this, "Delete Channels");
    }
    
	/**
     * {@inheritDoc}
     */
    public boolean handleEvent(nRequestHandler aHandler, nEvent aEvent, long aRequestId)
    {
    	fBaseConnection aConnection = aHandler.getConnection();

        nSecureRealm realm = aTlr.getLocalRealmNode();
        boolean ret = false;
        try
        {
			// The lock is held across the whole switch and released in the finally block, so a
			// batch runs under one acquisition. An interrupted wait returns false and sends no
			// reply.
			aTlr.getStoreModifyLock().acquire();
		}
		catch (InterruptedException e)
		{
			return false;
		}
        try
        {
	        switch(aEvent.getId())
	        {
	            case nEventFactory.DEL_CHANNEL:
	            {
					ret = userDeleteChan(aConnection, (nDeleteChannel)aEvent, realm);
	                break;
	            }
	            case nEventFactory.DEL_CHANNELS:
	            {
					ret = userDeleteChannels(aConnection, (nDeleteChannels)aEvent, realm);
	                break;
	            }
	            // An unexpected event id is only logged, and ret stays false.
	            default:
	                nConstants.logger.fatal("nUserEventHandler invoked for event unable to be handled " + aEvent.getId());
	        }
        }
		finally
		{
			aTlr.getStoreModifyLock().release();
		}
		
		return ret;
    }
     
	/**
	 * Returns true when the reply sent is an nDeleteChannel, which is what deleteStore returns
	 * when the store was found locally. Redirections and exception events give false.
	 */
	private static boolean userDeleteChan( fBaseConnection aConnection, nDeleteChannel aEvent , nSecureRealm realm)
	{
		String name = aEvent.getChannelAttributes().getName();
		// Here the lower-cased name is used only in the audit records; deleteStore normalises the
		// name again on its own.
		if (!cConstants.isCaseSensitive())
		{
			name = name.toLowerCase();
		}
		nEvent result = null;
		// The permission check runs only when the connection has a subject. A connection with no
		// subject goes straight to deleteStore.
		if(aConnection.getSubject()!=null && !realm.check(aConnection.getSubject(), nSecureRealm.REALM_MANAGE_CHANNELS))
		{
			nConstants.logger.log("SECURITY: No privilige for attempted operation :"+aConnection.getSubject().toString()+" Channel management request");
			result = new nSecurity("SECURITY: No privilege for attempted operation:"+aConnection.getSubject().toString()+" Channel management request", aEvent.getRequestId());
            // Channel mode 100 is audited as a channel failure, and any other mode as a queue
            // failure.
            if (aEvent.getChannelAttributes().getChannelMode() == 100)
            {
                fAudit.log.audit(aConnection.getSubject().getUser() + "@" + aConnection.getSubject().getHost(), name, fAudit.sChannelFailure, fAudit.sDelete);
            }
            else
            {
                fAudit.log.audit(aConnection.getSubject().getUser() + "@" + aConnection.getSubject().getHost(), name, fAudit.sQueueFailure, fAudit.sDelete);
            }

			// If the security reply cannot be sent, the error is ignored and the connection stays
			// open. On the normal path below, a failed send closes the connection.
			try
			{
				sendReply(aConnection, result);
			}
			catch(Exception e)
			{
			}
			return false;
		}
		else
		{
			result = deleteStore(aEvent, aConnection);
		}

		try
		{
			sendReply(aConnection, result);
		}
		catch(Exception e)
		{
			aConnection.close();
		}
		// The result is tested by type: on the found-store path deleteStore returns the request
		// object itself.
		return (result instanceof nDeleteChannel) ? true : false;
	}

	/**
	 * One permission check covers the whole batch. Once it passes, this method returns true even
	 * if some stores were not found or were redirected; those outcomes travel in the response
	 * attributes.
	 */
	private static boolean userDeleteChannels( fBaseConnection aConnection, nDeleteChannels aEvent , nSecureRealm realm)
	{
		nSynchronous result = null;
		if(!realm.check(aConnection.getSubject(), nSecureRealm.REALM_MANAGE_CHANNELS))
		{
			nConstants.logger.log("SECURITY: No privilige for attempted operation :"+aConnection.getSubject().toString()+" Channel management request");
			result = new nSecurity("SECURITY: No privilege for attempted operation:"+aConnection.getSubject().toString()+" Channel management request", aEvent.getRequestId());
            // No single store is checked, so the audit entry uses "Unspecified" as the store name.
            fAudit.log.audit(aConnection.getSubject().getUser() + "@" + aConnection.getSubject().getHost(), "Unspecified", fAudit.sChannelFailure, fAudit.sDelete);
				
			try
			{
				sendReply(aConnection, result);
			}
			catch(Exception e)
			{
			}
			
			return false;
		}
		else
		{
			nDeleteChannel[] requestAtts = (nDeleteChannel[]) aEvent.getRequestAttributes();
			// responseAtts[i] is the result for requestAtts[i]. For example, a request for A, B
			// and C where B is unknown gives back the nDeleteChannel for A, a not-found event for
			// B and the nDeleteChannel for C.
			nEvent[] responseAtts = new nEvent[requestAtts.length];
			for (int i=0; i < requestAtts.length; i++)
			{
				responseAtts[i] = deleteStore(requestAtts[i], aConnection);
			}
			
			try
			{
				// The request event is reused as the reply: its request attributes are cleared and
				// the per-store results are attached before it is sent.
				aEvent.setRequestAttributes(null);
				aEvent.setResponseAttributes(responseAtts);
				sendReply(aConnection, aEvent);
			}
			catch(Exception e)
			{
				aConnection.close();
			}
		}
		return true;
	}

	/**
	 * The reply that sends the client to the realm holding an external store.
	 */
	private static nRedirection createRedirection(nRealm aRealm, int aRequestId, String aName) throws fException
	{
		return new nRedirection(aRealm, aRequestId, aName);
	}

	/**
	 * Returns the request itself when the store is local and handled, a redirection or
	 * unknown-realm exception for an external store in another realm, or a not-found exception
	 * event. The teardown steps are ordered: client broadcast first, then cleanup under the
	 * store's monitor, then durables, server lists and destroy.
	 */
	private static nEvent deleteStore(nDeleteChannel aEvent, fBaseConnection aConnection)
	{
		nSynchronous result = aEvent;
		nChannelAttributes attribs = aEvent.getChannelAttributes();
		String name = attribs.getName();
		if (!cConstants.isCaseSensitive())
		{
			name = name.toLowerCase();
		}
		// Translation runs before the external check, and that check reads attribs afterwards.
		nNameSpaceRules.translate(attribs, aTlr.get_nRealms());
		nConstants.logger.info("Deleting Store "+name);
		if(attribs.isExternal())
		{
		    nRealm realm = attribs.getRealm();
		    // Realm names are compared ignoring case. An external store whose realm is the local
		    // realm falls through to local deletion.
		    if(!realm.getName().equalsIgnoreCase(aTlr.getLocalRealm()))
		    {
		        // For a known remote realm the client is redirected there. If building the
		        // redirection throws, the error is swallowed and the original request is returned
		        // as the result.
		        if(aTlr.contains_nRealm(realm.getName()))
		        {
	                try
	                {
	                    result = createRedirection(realm, aEvent.getRequestId(), attribs.getName());
	                }
	                catch(fException e)
	                {
	                }
		        }
		        else
		        {
				    nConstants.logger.error("Unable to locate remote realm:"+realm);
				    result = new nExceptionEvent(nExceptionFactory.nUnknownRealm, "deleteChannel:"+realm, aEvent.getRequestId());
		        }
		        // Every external store in another realm returns here without touching any local
		        // store.
		        return result;
		    }
		}
		cChannelList nc = aTlr.get_nChannel(name);
		// Remote interest is told with the name exactly as it came in the request, not
		// lower-cased. This happens before the existence check, so it runs even when the store is
		// not found.
		if(nRemoteInterestManager.getInstance() != null)
		{
			nRemoteInterestManager.getInstance().storeRemoved(aEvent.getChannelAttributes().getName());
		}
		if(nc!=null)
		{
			// The cached protobuf entry for this store's unique id is removed before any teardown
			// step.
			ProtobufCacheLookup.removeCache(nc.getAttributes().getUniqueId());
			try
			{
				// The store is marked deleted first. The request then takes the store's own
				// attributes, so the reply and broadcast describe the real store.
				nc.setDeleted();
				aEvent.setChannelAttributes(nc.getAttributes());														
				
				// The broadcast runs before the synchronized block, so clients are told before the
				// store's monitor is taken.
				broadcastDeleteToConnections(nc);
				
				synchronized(nc)
				{
					clearJMXResources(nc);

					clearJoinInformation(nc);
					
					scanForDeadEventQueues(nc);
					
					logDeleteToAuditFile(name, aEvent, aConnection);
					
					// Stores flagged auto-delete are also handed to the delete agent.
					if (nc.getAttributes().isAutoDelete())
					{
						cChannelDeleteAgent.getInstance().delete(nc);
					}
					
					cUnCommitManagerConstants.storeRemoved(nc.getName());

                    // Deliver delete to Queue clients
					for( int i = 0; i < nc.getQueueRequestsSize(); i++)
					{
                        // The pending request of each named or queue delivery is written back on
                        // its own connection. Other delivery types are skipped, and a write
                        // failure is logged while the loop continues.
                        nConnectionDelivery delivery = nc.getQueueDelivery(i);
                        if (delivery instanceof nNamedDelivery)
                        {
                            nNamedDelivery namedDelivery = (nNamedDelivery) delivery;
                            try {
                                namedDelivery.getConnection().write(namedDelivery.getRequest());
                            } catch (Exception aIgnore) {
                                nConstants.logger.log(aIgnore);
                            }
                        }
                        else if (delivery instanceof nQueueDelivery)
                        {
                            nQueueDelivery queueDelivery = (nQueueDelivery) delivery;
                            try {
                                queueDelivery.getConnection().write(queueDelivery.getRequest());
                            } catch (Exception aIgnore) {
                                nConstants.logger.log(aIgnore);
                            }
                        }
					}
				}

				// Durables are cleared after the store's monitor is released, and before the store
				// leaves the server lists and is destroyed.
				clearDurableNames(nc);

				removeFromServerLists(nc, name);
				
				// finally close the store
				nc.destroy();
				
				nConstants.logger.info("Deleted Store "+name);
			}
			catch(Throwable e)
			{	
				// Any failure in the teardown is only logged. The result is still the request, so
				// the caller treats the delete as done.
				nConstants.logger.error(e);
			}
		}
		else
		{
			if(nConstants.logger.isInfoEnabled())
			{
				nConstants.logger.info("Store not found : "+name+" / ID: "+aConnection.getID());
			}
			// Even when the store is missing, attributes flagged auto-delete are still passed to
			// the delete agent.
			if(attribs.isAutoDelete())
			{
				cChannelDeleteAgent.getInstance().delete(attribs);
			}
			result = nChannelNotFoundExceptionEventFactory.getEvent(aConnection, aEvent.getChannelAttributes().getUniqueId(), "DeleteChannel", aEvent.getRequestId());
			// "AutoDeleteChannel" stands in for the user and the host when there is no subject.
			// The user and the host are each checked for null on their own.
			String username = "AutoDeleteChannel";
			String ip = "AutoDeleteChannel";
			if(aConnection.getSubject() != null && aConnection.getSubject().getUser() != null)
			{
				username = aConnection.getSubject().getUser();
			}
			if(aConnection.getSubject() != null && aConnection.getSubject().getHost() != null)
			{
				ip = aConnection.getSubject().getHost();
			}
			if(aEvent.getChannelAttributes().getChannelMode() == 100)
			{
				fAudit.log.audit(username + "@"+ip, name, fAudit.sChannelFailure, fAudit.sDelete);					
			}
			else
			{
				fAudit.log.audit(username + "@"+ip, name, fAudit.sQueueFailure, fAudit.sDelete);					
			}
		}
		return result;
	}

	/**
	 * Removes the store from the cluster, if the cluster is started, and from the server's store
	 * map, both under the aTlr monitor. It then drops the store from every current connection's
	 * interest mapping.
	 */
	private static void removeFromServerLists(cChannelList nc, String name)
	{
        synchronized(aTlr)
        {
            if (nClusterManager.isStarted())
            {
                nClusterManager.getInstance().deleteStore(nc);
            }
            
            aTlr.remove_nChannel(name);
        }
		
		// Each connection is handled on its own; a failure is logged at info and the loop goes on
		// to the next connection.
		Iterator iter = cUserRequestManager.getCurrentConnections();
		cUserRequestManager con = null;
		while(iter.hasNext())
		{
			con = (cUserRequestManager)iter.next();

			try
			{
				con.getHandler().getClientStoreMapping().removeInterest(nc);
			}
			catch(Exception ae)
			{
				nConstants.logger.info(ae);
			}
		}
	}

	/**
	 * With a subject present, the user and the host are taken from it as they are; without one,
	 * both fall back to "AutoDeleteChannel". Mode 100 is audited as a channel, and any other mode
	 * as a queue, only when that category is being audited.
	 */
	private static void logDeleteToAuditFile( String name, nDeleteChannel aEvent, fBaseConnection aConnection)
	{
		String username = "AutoDeleteChannel";
		String ip = "AutoDeleteChannel";
		if(aConnection.getSubject() != null)
		{
			username = aConnection.getSubject().getUser();	
			ip = aConnection.getSubject().getHost();
		}
		if(aEvent.getChannelAttributes().getChannelMode() == 100)
		{
			if(fAudit.log.willAudit(fAudit.sChannel))
			{
				fAudit.log.audit(username + "@"+ip, name, fAudit.sChannel, fAudit.sDelete);					
			}
		}
		else
		{
			if(fAudit.log.willAudit(fAudit.sQueue))
			{
				fAudit.log.audit(username + "@"+ip, name, fAudit.sQueue, fAudit.sDelete);					
			}
		}
	}

	private static void clearJMXResources(cChannelList nc)
	{
		// Remove from JMX server
		try
		{
			// JMX unregistration happens only when JMX is enabled. Any Throwable is swallowed so
			// that the deletion continues.
			if (cJVMConfig.sEnableJMX) 
			{
				mNodeStatus.unregisterNode(nc);
			}
		}

		catch(Throwable th){
			// problem removing from JMX - carry on regardless
		}
	}

	private static void clearDurableNames(cChannelList nc)
	{
		// Remove all the durable names
		try
		{
			// Each durable is deleted, then the collection is emptied. An exception is logged as a
			// warning and stops the remaining durables.
			if(nc.hasDurableManager())
			{
				for(nDurableImpl entry : nc.getDurableManager().get())
				{
					entry.delete();
				}
				nc.getDurableManager().get().clear();
			}
		}
		catch(Exception e)
		{
			nConstants.logger.warn(e);
		}
	}
	
	/**
	 * Under the channel read lock, any channel whose dead event handler name equals this store's
	 * name, compared case-sensitively, loses that handler, and the store configuration is marked
	 * as changed.
	 */
	private static void scanForDeadEventQueues(cChannelList nc)
	{
		try 
		{
			aTlr.getChannelLock().allocateReadAccess();

			for(Iterator iter = aTlr.getChannels(); iter.hasNext();)
			{			
				cChannelList chan = (cChannelList)iter.next();
				String deadHandlerName = chan.getDeadEventHandlerName();
				if(deadHandlerName != null
						&& deadHandlerName.equals(nc.getName()))
				{
					nConstants.logger.fatal("Store deleted that was being used as dead event handler for "+chan.getName()+". Deleted store: " + nc.getName());
					chan.removeDeadEventHandler();
					tlr.getInstance().getStoreConfiguration().setHasChanged();
				}
			}
		}
		finally 
		{
			aTlr.getChannelLock().deallocateReadAccess();
		}
	}
	
	/**
	 * Clears three kinds of join: joins sourced from this store, remote joins whose destination is
	 * this store (matched by name, ignoring case), and joins from other stores into this one. The
	 * last kind are removed both from aTlr and from their source channel, which is found by unique
	 * id.
	 */
	private static void clearJoinInformation(cChannelList nc)
	{
		// Delete the joins for which the store is the source
		for(nJoinHandler nj : nc.getJoins())
		{
			aTlr.removeJoin(nj.getKey());
			nc.removeJoin(nj);
		}

		// Delete the remote joins actually created on this store
		ArrayList arr = aTlr.getRJoins();
		if(arr != null)
		{
			cRemoteJoinInfo jInfo;
			for(int i = 0; i < arr.size(); i++)
			{
			    jInfo = (cRemoteJoinInfo)arr.get(i);
			    if(jInfo.getDestination().equalsIgnoreCase(nc.getName()))
				{
					aTlr.removeRJoin(jInfo.getKey());
				}
			}
		}

		//Remove all the joins from this store which is now the destination store
		Vector  destinationJoins = aTlr.getDestinationJoins(nc);
		// The read lock is taken and released once per destination join. The channel scan stops at
		// the first channel whose unique id matches the join's source.
		for( int i = 0; i < destinationJoins.size(); i++)
		{
			nJoinHandler jHandler = (nJoinHandler)destinationJoins.elementAt(i);
			aTlr.removeJoin(jHandler.getKey());
			try 
			{
				aTlr.getChannelLock().allocateReadAccess();

				for(Iterator iter = aTlr.getChannels(); iter.hasNext();)
				{			
					cChannelList chan = (cChannelList)iter.next();
					if (chan.getAttributes().getUniqueId() == jHandler.getSource().getUniqueId())
					{
						chan.removeJoin(jHandler);
						break;
					}
				}
			}
			finally 
			{
				aTlr.getChannelLock().deallocateReadAccess();
			}
		}
	}

	/**
	 * Builds one delete event from the store's attributes with request id -1 and sends it to each
	 * connection that is not an admin connection, has validated and is logged in. A failure on one
	 * connection is logged and skipped.
	 */
	private static void broadcastDeleteToConnections(cChannelList nc)
	{
		Iterator iter = cUserRequestHandler.getActiveConnections();
		cUserRequestManager con = null;

		nDeleteChannel delChan = new nDeleteChannel(nc.getAttributes());
		delChan.setRequestId(-1);

		while(iter.hasNext())
		{
			con = (cUserRequestManager)iter.next();
			try
			{
				if(!con.getHandler().isAdminConnection()
						&& con.hasValidated())
				{
					if(con.getHandler().isLoggedIn())
					{
						sendReply(con.getHandler().getConnection(), delChan);
					}
				}
			}
			catch(Throwable ex)
			{
				nConstants.logger.info(ex);
			}
		}
	}
}
