/*
 * Handles named subscribe and unsubscribe requests on a channel through static entry points called
 * directly by other handlers, since registerForEvents registers nothing. addUser checks the
 * connection, the channel, the subscribe and named rights and the selector, then handleNameBinding
 * chooses between priority, shared and exclusive handling. Each outcome is reported both to the
 * request's callback, if it has one, and to the connection through sendReply. delUser repeats the
 * permission checks, forwards shared removals through the event dispatcher, and for priority
 * subscribers removes the connection's queue entries and hands priority to the next live entry
 * while holding the channel lock.
 */
package com.zalvavio.nirvana.server.handler.utilities;

import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fFilterConnection;
import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nIllegalArgumentException;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.io.nProxyConnection;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.config.nClusterConfig;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.helper.nNamedQueueEntry;
import com.zalvavio.nirvana.server.store.nNamedSubscriber;

import java.util.Iterator;

public final class nChannelNamedSubscriber extends nHandler
{

	/**
	 * Left empty because requests reach this handler through addUser and delUser, not through the
	 * dispatcher.
	 */
	@Override
	public void registerForEvents(nEventDispatcher d)
	{
		 
	}

	/**
	 * The request is marked processed only when the path finishes without an exception. The early
	 * error returns here skip setProcessed, but errors that handleNameBinding reports itself, such
	 * as an unknown name or a name bound elsewhere, return normally and still reach it.
	 */
	public static void addUser(nRequestHandler arg, fBaseConnection con, nUserSubscribe nS, fSubject aSubject)
	{
		try
		{
			if (cConstants.sNamedPriorityDebug)
				fLogger.println(fLogger.sLog, "NMDSUB> addUser " + con.getID());

			// A dead connection gets no reply; the thrown exception is caught by the outer handler
			// and logged as a warning.
			if (!con.isAlive())
			{
				fLogger.println(new Exception("Connection is not currently connected to the server " + con.getClass().toString()));
				throw new Exception("Connection is not currently connected to the server");
			}
			int requestId = nS.getRequestId();
			cChannelList pChan = aTlr.get_nChannel(nS.getChannelAttributesId());
			// This event is built in advance and is sent only if the channel lookup fails.
			nExceptionEvent nE = new nExceptionEvent(nExceptionFactory.nChannelNotFound, "Named Subscribe", nS.getRequestId());
			if (pChan == null)
			{
				if (nS.getCallback() != null)
				{
					nS.getCallback().response(nS, nE);
				}
				sendReply(con, nE);
				return;
			}
			// The subscribe right and the named right are both needed; on a hidden channel a
			// failure falls back to a realm-level check.
			boolean allowed =
					pChan.check(con.getSubject(), nChannelList.CHANNEL_SUB, false)
					&& pChan.check(con.getSubject(), nChannelList.CHANNEL_NAMED, false);
			if (!allowed && pChan.isHidden())
				allowed = aTlr.getLocalRealmNode().check(con.getSubject(), 8L);
			if (!allowed)
			{
				fAudit.log.audit(aSubject.toString(), pChan.getName() + " named subscribe:", fAudit.sChannelFailure, fAudit.sAccess, 0);
				StringBuilder sb = new StringBuilder();
				sb.append("SECURITY: No privilege for attempted operation:").append(aSubject.toString());
				sb.append(" Operation : Named Subscribe");
				fLogger.log.report(fLogger.sSecurity, sb.toString() + " <" + pChan.getName() + ">");
				nSecurity nSec = new nSecurity(sb.toString(), requestId);
				if (nS.getCallback() != null)
				{
					nS.getCallback().response(nS, nSec);
				}
				sendReply(con, nSec);
				return;
			}

			String sel = nS.getSelector();
			// An empty selector counts as none, so no filter is built and fbc stays the raw
			// connection.
			if (sel.length() == 0)
			{
				sel = null;
			}
			fBaseConnection fbc = con;
			fFilter filter = null;
			try
			{
				if (sel != null)
				{
					filter = new fFilter("Composite Filter");
					filter.addRule(new MessageFilter(sel).createFilter(), 3);
					// fbc becomes the filtered wrapper that is used for delivery, while con stays
					// the raw connection that replies are written to.
					fbc = new fFilterConnection(con, filter, sel);
				}
			}
			catch (Throwable e1)
			{
				nE = new nExceptionEvent(nExceptionFactory.nSelectorParser, e1.getMessage(), nS.getRequestId());
				if (nS.getCallback() != null)
				{
					nS.getCallback().response(nS, nE);
				}
				sendReply(con, nE);
				return;
			}

			// A missing name gives null here, which handleNameBinding turns into a
			// name-does-not-exist reply.
			nNamedSubscriber namedSub = pChan.getNamedManager().find(nS.getNameId());

			try
			{
				handleNameBinding(namedSub, con, fbc, nS, filter, pChan, arg, sel, aSubject);
			}
			catch (nIllegalArgumentException e1)
			{
				nE = new nExceptionEvent(nExceptionFactory.nIllegalArgument, e1.getMessage(), nS.getRequestId());
				if (nS.getCallback() != null)
				{
					nS.getCallback().response(nS, nE);
				}
				sendReply(con, nE);
				return;
			}
		}
		catch (Exception t)
		{
			fLogger.log.report(fLogger.sWarning, t);
			return;
		}
		nS.setProcessed();
	}

	/**
	 * priorityIndex 0 means this request subscribes now; 1 means it waits in the priority queue
	 * behind the current holder.
	 */
	private static void handleNameBinding(nNamedSubscriber namedSub, fBaseConnection con, fBaseConnection fbc, nUserSubscribe nS, fFilter filter, cChannelList pChan, nRequestHandler arg, String sel, fSubject aSubject)
			throws Exception
	{
		int priorityIndex = 0;
		/*
		 * Should add security here to check if the persistent name has the correct
		 * access rights and is a tag type
		 */

		if (namedSub == null)
		{
			nExceptionEvent nE = new nExceptionEvent(nExceptionFactory.nNameDoesNotExist, "", nS.getRequestId());
			if (nS.getCallback() != null)
			{
				nS.getCallback().response(nS, nE);
			}
			sendReply(con, nE);
			return;
		}
		
		// A proxy connection whose id starts with the local cluster member's name returns here,
		// with no reply and no subscription.
		if(con instanceof nProxyConnection){
			if(con.getID().startsWith(nClusterManager.getInstance().getEngine().getLocalMember().getName())){
				return;
			}
		}

		if (namedSub.isPriorityEnabled())
		{
			// The entry is appended first, so a size of 1 means this request found the queue empty
			// and takes priority. Joining a queue that already has a holder gives a size of 2, so
			// the request gets a reply but no subscription yet.
			namedSub.addPriority(new nNamedQueueEntry(arg, nS, filter));

			if (namedSub.getPriorityQueue().size() == 1)
			{
				sendConnectionUpdate(pChan, true, con, arg, sel, namedSub.getName());
				namedSub.bind(nS.getSessionId(), filter, con);
				priorityIndex = 0;
			}
			else
			{
				priorityIndex = 1;
			}
		}
		else
		{
			// Shared names subscribe through a new queue subscribe on the shared queue. The reply
			// is that new event rather than nS, and the method returns before the audit and the
			// channel subscription.
			if (namedSub.isShared())
			{

				// Ensure that the shared named subscriber is initialised
				namedSub.initJoin(pChan.getAttributes());

				// Set the filter on the shared named subscriber
				namedSub.setFilter(filter, sel, pChan.getName(), con);

				nUserSubscribe nUS = new nUserSubscribe(namedSub.getSharedQueueID(), 0, sel, nS.getNameId(), nS.getSessionId(), false);
				// The window comes from the request's event id; zero or a negative value falls
				// back to the cluster default, so an id of 0 gives sClientQueueWindow.
				int windowSize = (int) nS.getEID();
				if(windowSize <= 0)
				{
					windowSize = nClusterConfig.sClientQueueWindow;
				}
				nUS.setEID(windowSize);

				nUserSubscribe reply = nUS;

				if (namedSub.isClusterWide())
				{
					nPopQueue popLocal = new nPopQueue(pChan.getAttributes(),sel);
					popLocal.setWindowSize(windowSize);

					nClusterEvent addPopEvent = new nClusterEvent(5, nUS);
					addPopEvent.setSubject(aSubject);

					// Cluster-wide shared names clear the name id and go through the event
					// dispatcher; local ones go straight to the queue subscriber.
					nUS.setNameId(-1L);

					nEventDispatcher.getInstance().dispachEvent(arg, nUS, nS.getSessionId());

				}
				else
				{
					nQueueSubscriber.addUser(arg, con, nUS, aSubject);
				}
				
				// The original request id is copied because the reply is the new event, not the
				// incoming request.
				reply.setRequestId(nS.getRequestId());
				if (nS.getCallback() != null)
				{
					nS.getCallback().response(nS, reply);
				}
				sendReply(con, reply);

				return;
			}
			else
			{
				// The first session to bind owns the name. A repeat from the same session rebinds
				// the new connection and sends an update with false, and any other session gets a
				// named-bound error.
				if (!namedSub.isBound())
				{
					namedSub.bind(nS.getSessionId(), filter, con);
					sendConnectionUpdate(pChan, true, con, arg, sel, namedSub.getName());
				}
				else
				{
					if (namedSub.getBound() != nS.getSessionId())
					{
						nExceptionEvent nE = new nExceptionEvent(nExceptionFactory.nNamedBound, "", nS.getRequestId());
						if (nS.getCallback() != null)
						{
							nS.getCallback().response(nS, nE);
						}
						sendReply(con, nE);
						return;
					}
					namedSub.rebind(con);
					sendConnectionUpdate(pChan, false, con, arg, sel, namedSub.getName());
				}
			}
		}
		// Only the priority and exclusive paths reach this success audit.
		fAudit.log.audit(aSubject.toString(), pChan.getName() + " named subscribe:" + namedSub.getName(), fAudit.sChannelSuccess, fAudit.sAccess, 0);

		/*
		 * They have access to the channel, so reply to sender
		 */
		nUserSubscribe reply = nS;

		// The subscriber is answered before its channel subscription starts.
		sendReply(con, nS);

		/*
		 * Only the priority holder (or a non priority subscriber) is subscribed, starting
		 * after the last acknowledged event
		 */

		if (priorityIndex == 0)
		{
			// On reconnect the client's event id replaces the stored last ack, and delivery starts
			// one past it, so an id of 41 resumes from 42.
			if (nS.isReconnect())
			{
				namedSub.setLastAck(nS.getEID());
			}
			long lastAckID = namedSub.getLastAck() + 1;
			/* 
			 * Mark the subscription as a priority handover
			 */
			nS.setMaintainPriority(true);
			if (cConstants.sNamedPriorityDebug)
				fLogger.println(fLogger.sLog, "NMDSUB> Allocating priority to " + fbc.getID());
			// con is passed as the raw connection and fbc as the filtered one, which matches how
			// the selector was applied above.
			nChannelSubscriber.addUserSubscription(arg, pChan, con, fbc, lastAckID, nS, aSubject, sel, false,nS.sendPurge());
		}
	}

	/**
	 * Follows addUser's channel and permission checks, but exceptions thrown while writing replies
	 * are caught and handled here.
	 */
	public static void delUser(nRequestHandler arg, fBaseConnection con, nRemoveSub nE, fSubject aSubject, long eventSessionId)
	{
		if (cConstants.sNamedPriorityDebug)
			fLogger.println(fLogger.sLog, "NMDSUB> delUser " + con.getID());

		int requestId = nE.getRequestId();
		cChannelList pChan = aTlr.get_nChannel(nE.getChannelAttributesId());
		if (pChan == null)
		{
			try
			{
				nExceptionEvent nEx = new nExceptionEvent(nExceptionFactory.nChannelNotFound, "Named UnSubscribe", nE.getRequestId());
				if (nE.getCallback() != null)
				{
					nE.getCallback().response(nE, nEx);
				}
				sendReply(con, nEx);
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
			return;
		}
		boolean allowed = pChan.check(con.getSubject(), nChannelList.CHANNEL_SUB, false) && pChan.check(con.getSubject(), nChannelList.CHANNEL_NAMED, false);
		if (!allowed && pChan.isHidden())
			allowed = aTlr.getLocalRealmNode().check(con.getSubject(), 8L);
		if (!allowed)
		{
			fAudit.log.audit(aSubject.toString(), pChan.getName() + " remove named subscribe:", fAudit.sChannelFailure, fAudit.sAccess, 0);
			StringBuilder sb = new StringBuilder();
			sb.append("SECURITY: No privilege for attempted operation:").append(aSubject.toString());
			sb.append(" Operation : Release Named Subscribe");
			fLogger.log.report(fLogger.sSecurity, sb.toString() + " <" + pChan.getName() + ">");
			try
			{
				nSecurity nSec = new nSecurity(sb.toString(), requestId);
				if (nE.getCallback() != null)
				{
					nE.getCallback().response(nE, nSec);
				}
				sendReply(con, nSec);
			}
			catch (Exception e1) { fLogger.log.report(fLogger.sWarning, e1); }
			return;
		}

		nNamedSubscriber pr = null;
		// The lookup runs under the channel lock, and the lock is taken again below for the
		// removal.
		synchronized (pChan)
		{
			pr = pChan.getNamedManager().find(nE.getNameId());
		}
		if (pr != null)
		{
			if(pr.isShared())
			{
				// Shared names are removed by forwarding a removal for the shared queue id and the
				// subscriber's unique id, carrying the request id and the connection id.
				nRemoveSub nsNE = new nRemoveSub(pr.getSharedQueueID(),pr.getUniqueId());
				nsNE.setRequestId(nE.getRequestId());
				nsNE.setConnectionId(con.getID());
				nEventDispatcher.getInstance().dispachEvent(arg, nsNE, eventSessionId);				
			}
			else
			{
				synchronized (pChan)
				{
					if (pr.isPriorityEnabled())
					{
						boolean nonHolderRemoved = true;
						// The whole queue is scanned, so a connection with several entries has
						// each of them removed; index counts every entry visited, matched or not.
						Iterator<nNamedQueueEntry> it = pr.getPriorityQueueIterator();
						int index = 0;
						while (it.hasNext())
						{
							nNamedQueueEntry entry = it.next();
							if (con.getID().equals(entry.getRequestHandler().getConnection().getID()))
							{
								try
								{
									//If the connection was the priority holder, do the unbinding of the named subscriber instantly
									if (index == 0)
									{
										if (pr.isBound())
										{
											pr.unBind();
											sendConnectionUpdate(pChan, false, con, arg, "", "");
										}
										// removing [priority holder]
										pChan.delPurgeListener(con);
										nChannelSubscriber.delUser(con, nE);
										pr.delPriority(entry);
										
										//Remove from the removed priority entries as well
										pr.getPriorityQueueRemoved().remove(entry);
									}
									else
									{
										pr.delPriority(entry);
									}
								}
								catch (Exception e)
								{
									fLogger.log.report(fLogger.sFailure, "Named priority fail over may not occur");
									fLogger.println(fLogger.sLog, e);
								}
								// This is set on every match, so the last match decides. Removing
								// the holder sets it false, which starts the handover below. With no
								// match it stays true and the holder keeps the priority.
								nonHolderRemoved = index != 0;
							}
							index++;
						}

						// Hand the priority over to the next live entry

						boolean handedOver = nonHolderRemoved;
						// Takes the queue head each time. Dead entries, and entries whose handover
						// fails, are dropped and the next head is tried. The loop stops on a
						// successful handover, a null head or an empty queue.
						while (!handedOver && pr.getPriorityQueue().size() != 0)
						{
							// The loop reads the head again each time because failed or dead
							// entries are removed from the front.
							nNamedQueueEntry entry = pr.getPriorityQueue().get(0);
							if (entry != null)
							{

								if (entry.getRequestHandler().getConnection().isAlive())
								{

									fBaseConnection bc = entry.getRequestHandler().getConnection();
									fBaseConnection fbc = bc;
									try
									{
										sendConnectionUpdate(pChan, true, bc, entry.getRequestHandler(), entry.getEvent().getSelector(), pr.getName());
										pr.bind(entry.getEvent().getSessionId(), entry.getFilter(), bc);

										long lastAckID = pr.getLastAck() + 1;

										// An already filtered connection is unwrapped so that bc
										// is raw and fbc filtered; otherwise a filter, if the
										// entry has one, is wrapped around it. This gives
										// addUserSubscription the same pair that addUser passes.
										if (bc instanceof fFilterConnection)
										{
											bc = ((fFilterConnection) bc).getConnection();
										}
										else
										{
											if (entry.getFilter() != null)
											{
												bc = fbc;
												// Wrap the connection in the filter
												fbc = new fFilterConnection(bc, entry.getFilter(), entry.getEvent().getSelector());
											}
										}
										/* 
										 * Mark the subscription as a priority handover
										 */
										entry.getEvent().setMaintainPriority(true);
										nChannelSubscriber.addUserSubscription(entry.getRequestHandler(), pChan, bc, fbc, lastAckID, entry.getEvent(), aSubject, entry.getEvent().getSelector(), false,entry.getEvent().sendPurge());
										handedOver = true;
									}
									catch (Exception e)
									{
										fLogger.println(fLogger.sLog, e);
										handedOver = false;
										// After a failed handover the entry is dropped and the
										// loop tries the next head.
										pr.delPriority(entry);
									}
								}
								else
								{
									if (cConstants.sNamedPriorityDebug)
										fLogger.println("NMDSUB> " + "removing because dead : " + entry.getRequestHandler().getConnection().getID() + " chanContainsCon=" + pChan.containsConnection(entry.getRequestHandler().getConnection()));
									pr.delPriority(entry);
								}
							}
							else
							{
								// A null head ends the loop without any handover.
								handedOver = true;
							}
						}
					}
					else
					{
						// Unbind
						if (pr.isBound())
						{
							// The purge listener and the channel subscription are removed for this
							// connection whether or not it was the bound one.
							pr.unBind();
							sendConnectionUpdate(pChan, false, con, arg, "", "");
						}
						// removing [non priority holder]
						pChan.delPurgeListener(con);
						nChannelSubscriber.delUser(con, nE);
					}
				}
			}
		}
	}
}
