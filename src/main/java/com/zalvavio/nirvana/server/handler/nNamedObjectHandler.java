/*
 * Serves client requests that manage named subscribers on a channel and that acknowledge or roll
 * back their events. handleEvent routes the manage event to handleNamedRequest and the ack event
 * to handleAckReq. Each of these resolves the channel through the shared aTlr instance, checks the
 * caller's subscribe and named privileges, and replies on the session's connection. Subscribe,
 * unsubscribe, list, clear and unbind all work through the channel's named subscriber manager.
 * Acks update the subscriber's acknowledged position under a lock on the subscriber, and for
 * shared subscribers that are not cluster-wide they also dispatch a queue transaction status
 * event.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nAckEvent;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.nNamedSubscriber;
import com.zalvavio.nirvana.server.store.nNamedSubscriberMgr;

import java.util.Collection;
import java.util.Iterator;

/**
 *
 * Event Handlers to deal with managing the various types of named objects present in the system.
 *
 */
public final class nNamedObjectHandler extends nHandler
{

	public void registerForEvents( nEventDispatcher aDispatcher )
	{
		fLogger.log.report( fLogger.sSuccess, "Registering Named Object management event handler" );
		aDispatcher.addEventHandler( nEventFactory.MGR_NAMEDSUB, this, "Manage Named Subscribers" );
		aDispatcher.addEventHandler( nEventFactory.ACK_NAMEDSUB, this, "Ack a named subscriber event" );
	}

	/**
	 * Returns the update flag from the branch taken; any event id other than the two registered
	 * ones leaves it false.
	 */
	public boolean handleEvent( nRequestHandler aSession, nEvent aEvent, long aDispatchTime )
	{
		int et = aEvent.getId();
		boolean update = false;
		fBaseConnection cs = aSession.getConnection();
		fSubject subject = cs.getSubject();

		switch ( et ) {

			// manage named subscribers
			case nEventFactory.MGR_NAMEDSUB: {
				update = handleNamedRequest((nManageNamedSub) aEvent, cs, subject);
				break;
			}
			// ack a named subscriber event
			case nEventFactory.ACK_NAMEDSUB: {
				update = handleAckReq( aSession, (nAckEvent) aEvent, aDispatchTime );
				break;
			}
		}
		return update;
	}
 
	/**
	 * Resolves a channel id for a subscriber. A shared subscriber maps to the unique id of its
	 * shared queue's channel, and a failed lookup there falls through to -1. An unshared
	 * subscriber maps to the given channel's id, or to -1 when that channel is null.
	 */
	private static long getNamedSubscriberChanId(nNamedSubscriber namedSubscriber, cChannelList channelList)
	{
		if ( namedSubscriber.isShared() ) {
			try {
				return aTlr.get_nChannel(namedSubscriber.getSharedQueueName()).getAttributes().getUniqueId();
			} catch (Exception e) {
			}
		}
		if ( !namedSubscriber.isShared() )
		{
			if (channelList != null)
			{
				return channelList.getAttributes().getUniqueId();
			}
		}
		return -1;
	}

	private static boolean handleNamedRequest(nManageNamedSub nms, fBaseConnection cs, fSubject subject) {
		nExceptionEvent evt;
		boolean update = false;
		cChannelList cl = aTlr.get_nChannel( nms.getChannelAttributesId() );
		// An unknown channel id gets a channel-not-found exception reply; sendReply closes the
		// session itself if the write fails, so the error is ignored here.
		if (cl == null) {
			evt = new nExceptionEvent( nExceptionFactory.nChannelNotFound, "Named Subscribe", nms.getRequestId() );
			try {
				sendReply(cs, evt);
			} catch (Exception e) {
			}
			return false;
		}
		// c2 is checked only when c1 passes. If either privilege is missing, the request still
		// proceeds only when the channel is hidden and the local realm node grants the subject the
		// 8L check; otherwise the attempt is audited, logged and refused with an nSecurity reply.
		boolean c1 = cl.check(cs.getSubject(), nChannelList.CHANNEL_SUB, false);
		boolean c2 = c1 && cl.check(cs.getSubject(), nChannelList.CHANNEL_NAMED, false);

		if (!c1 || !c2) {
			if (!cl.isHidden() || !(aTlr.getLocalRealmNode().check(cs.getSubject(), 8L))) {
				fAudit.log.audit(subject.toString(), cl.getName() + " named object management:" + nms.getName(), fAudit.sChannelFailure, fAudit.sAccess, 0);
				fLogger.log.report( fLogger.sSecurity, "SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : named object management <" + cl.getName() + ">");
				nSecurity sec = new nSecurity("SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : named object management" , nms
						.getRequestId());
				try {
					sendReply(cs, sec);
				} catch (Exception e) {
				}
				return false;
			}
		}
		// Handle the named object request
		nSynchronous rv = nms;
		nNamedSubscriberMgr mgr = cl.getNamedManager();
		switch ( nms.getCommand() ) {
			// subscribe
			case 0: {
				// A subscriber is created only when none with this name exists; otherwise the
				// existing one is reused or refused below.
				nNamedSubscriber temp = mgr.find( nms.getName() );
				if (temp == null) {
					try {
						// Requested EID -2 takes the channel's last EID unclamped. Any other value
						// except -1 is lowered by one, and then the result is raised to at least
						// first EID minus one. With first EID 20, a request of 50 gives 49, a
						// request of 10 gives 9 and then 19, and -1 also becomes 19.
						long eid = nms.getEID();
						if (eid == -2) {
							eid = cl.getLastEID();
						} else {
							if (eid != -1) {
								eid--;
							}
							if (eid < cl.getFirstEID()) {
								eid = cl.getFirstEID() - 1;
							}
						}

						nNamedSubscriber c;
						// A non-zero name id from the request is passed to create; zero uses the
						// overload without one.
						if (nms.getNameId() != 0) {
							c = mgr.create(nms.getName(), nms.isPersistant(), eid, nms.isClusterWide(), nms.getNameId(), nms.isPriorityEnabled(), nms.isShared(), cl );
						} else {
							c = mgr.create(nms.getName(), nms.isPersistant(), eid, nms.isClusterWide(), nms.isPriorityEnabled(), nms.isShared(), cl );
						}

						nManageNamedSub.nNamedObjectHelper[] names = new nManageNamedSub.nNamedObjectHelper[1];
						// The reply carries one entry describing the new subscriber, and its
						// unique id is written back into the request before the channel re-tests
						// interest.
						names[0] = nms.createNamedObject(c.getName(), c.getLastAck(), c.getUniqueId(), c.isPersistent(), c.isClusterWide(), c.isPriorityEnabled(), c.isShared(), c.getSharedQueueID() );
						nms.setList(names);
						nms.setNameId(c.getUniqueId());
						rv = nms;
						cl.testForInterest(false);
						update = true;
					} catch (nIllegalArgumentException ex) {
						// An illegal argument maps to an illegal-argument reply; any other failure
						// is logged and reported as a name-bound exception.
						rv = new nExceptionEvent(nExceptionFactory.nIllegalArgument, nms.getName(), nms.getRequestId());
					} catch (Exception ex) {
						fLogger.log.report(fLogger.sFailure, "Error while creating named object: " + ex.getMessage());
						fLogger.log.report(fLogger.sFailure, ex);
						rv = new nExceptionEvent(nExceptionFactory.nNamedBound, nms.getName(), nms.getRequestId());
					}
				} else {
					// An existing unbound subscriber is reused, and its reply takes the
					// persistence flag from the stored subscriber. A bound one is
					// refused with exception 13 and an empty name.
					if (!temp.isBound()) {
						nManageNamedSub.nNamedObjectHelper[] names = new nManageNamedSub.nNamedObjectHelper[1];
						names[0] = nms.createNamedObject(temp.getName(), temp.getLastAck(), temp.getUniqueId(), temp.isPersistent(), temp.isClusterWide(), temp.isPriorityEnabled(), temp.isShared(), temp.getSharedQueueID() );
						nms.setList(names);
						nms.setNameId(temp.getUniqueId());
						rv = nms;
						update = true;
					} else {
						rv = new nExceptionEvent(nExceptionFactory.nNamedBound, "", nms.getRequestId());
					}
				}
				break;
			}
			// unsubscribe
			case 1: {
				// Lookup is by name id first, then by a case-insensitive scan of every
				// subscriber's name, so a request that carries only a name still matches.
				nNamedSubscriber temp = mgr.find( nms.getNameId() );
				// Try and match on name if a name has been supplied
				if ( temp == null )
				{
					Iterator<nNamedSubscriber> i = mgr.get().iterator();
					while (i.hasNext()) {
						nNamedSubscriber c = i.next();
						if (c.getName().equalsIgnoreCase(nms.getName())) {
							temp = c;
							break;
						}
					}
				}
				if (temp != null) {
					// The subscriber is closed before it is removed from the manager, then the
					// channel re-tests interest and runs cleanup; the reply is the request itself.
					temp.close();
					mgr.remove(temp.getUniqueId());
					cl.testForInterest(true);
					cl.executeCleanup();
				} else {
					rv = new nExceptionEvent(nExceptionFactory.nNameDoesNotExist, nms.getName(), nms.getRequestId());
				}
				break;
			}
			// list
			case 2: {
				// A null or empty name lists every subscriber, including each one's length; a
				// given name lists only an exact find by that name.
				if (nms.getName() == null || nms.getName().length() == 0) {
					Collection c = mgr.get();
					nManageNamedSub.nNamedObjectHelper[] names = new nManageNamedSub.nNamedObjectHelper[c.size()];
					int i = 0;
					Iterator<nNamedSubscriber> il = c.iterator();
					while (il.hasNext()) {
						nNamedSubscriber n = il.next();
						names[i++] = nms.createNamedObject(n.getName(), n.getLastAck(), n.getUniqueId(), n.getLength(), n.isPersistent(), n.isClusterWide(), n
								.isPriorityEnabled(), n.isShared(), n.getSharedQueueID());
					}
					nms.setList(names);
					rv = nms;
				} else {
					nNamedSubscriber temp = mgr.find( nms.getName() );
					if (temp != null) {
						try {
							nManageNamedSub.nNamedObjectHelper[] names = new nManageNamedSub.nNamedObjectHelper[1];
							nNamedSubscriber c = temp;
							names[0] = nms.createNamedObject(c.getName(), c.getLastAck(), c.getUniqueId(), c.getLength(), c.isPersistent(), c.isClusterWide(), c
									.isPriorityEnabled(), c.isShared(), c.getSharedQueueID());
							nms.setList(names);
							rv = nms;
						} catch (Exception ex) {
						}
					} else {
						rv = new nExceptionEvent(nExceptionFactory.nNameDoesNotExist, nms.getName(), nms.getRequestId());
					}
				}
				break;
			}
			// clear
			case 4: {
				// Clear drops all subscribers, then runs the same interest test and cleanup as
				// unsubscribe.
				mgr.clear();
				cl.testForInterest(true);
				cl.executeCleanup();
				break;
			}
			// unbind
			case 3: {
				nNamedSubscriber temp = mgr.find( nms.getNameId() );
				// Try and match on name if a name has been supplied
				if ( temp == null )
				{
					Iterator<nNamedSubscriber> i = mgr.get().iterator();
					while (i.hasNext()) {
						nNamedSubscriber c = i.next();
						if (c.getName().equalsIgnoreCase(nms.getName())) {
							temp = c;
							break;
						}
					}
				}
				// The found subscriber only confirms that one exists; the unbind is asked of the
				// manager for the calling connection.
				if (temp != null) {
					mgr.unbind(cs);
				} else {
					rv = new nExceptionEvent(nExceptionFactory.nNameDoesNotExist, nms.getName(), nms.getRequestId());
				}
				break;
			}
		}
		try {
			// A callback on the request sees both the request and the chosen reply before the
			// reply is written; a failure in either step is ignored.
			if(nms.getCallback() != null) {
				nms.getCallback().response(nms, rv);
			}
			sendReply(cs, rv);
		} catch (Exception e) {
		}
		return update;
	}

	private static boolean handleAckReq( nRequestHandler aHandler, nAckEvent aEvent, long aDispatchTime )
	{
		boolean update = false;
		nAckEvent ae = aEvent;

		fBaseConnection cs = aHandler.getConnection();
		try {
			cChannelList cl = aTlr.get_nChannel( ae.getChannelAttributesId() );
			// Without the channel or the privilege no ack is applied, but the reply below is still
			// sent.
			if (cl != null && canManageNamedObjects(cl, cs)) {
				nNamedSubscriber temp = null;
				// A name takes precedence over the name id when one is present.
				if ( ae.getName() != null )
				{
					temp = cl.getNamedManager().find( ae.getName() );
				}
				else{
					temp = cl.getNamedManager().find( ae.getNameId() );
				}
				if (temp != null) {
					// Commit this update atomically so it can't be purged whilst it is committed;
					// other threads block at obtaining the same lock until the previous transaction has finished
					synchronized (temp) {
						// Only a commit with a non-negative EID advances the acknowledged EID; a
						// rollback, or a commit with a negative EID, takes the rollback path
						// instead.
						if (ae.isCommit() && ae.getEID() >= 0) {
							
							if(cConstants.debug) {
								fLogger.println(fLogger.sLog, "Ack rec'd for event " + ae.getEID() + " on " + cl.getName() + " from " + cs.getID());
							}
							
							if ( temp.isShared() )
							{
								temp.setLastAck( ae.getEID() );
								// For a shared subscriber that is not cluster-wide, the commit
								// goes through the dispatcher as a queue transaction status for
								// the shared queue. It carries either the single EID or the EID
								// list with the individual-ack flag.
								if ( !temp.isClusterWide() )
								{
									nQueueTransactionStatus eqt;
									if ( ae.getEIDs() == null )
									{
										eqt = new nQueueTransactionStatus( temp.getSharedQueueID(), ae.getEID(), true );
									}
									else{
										eqt = new nQueueTransactionStatus( temp.getSharedQueueID(), ae.getEIDs(), true, true, ae.isAckIndividual() );
									}
									nEventDispatcher.getInstance().dispachEvent( aHandler, eqt, aDispatchTime );
								}
							}
							else{
								temp.setLastAck(ae.getEID());
							}
						} else {
					
							if(cConstants.debug) {
								fLogger.println("Rollback rec'd for event " + ae.getEID() + " on " + cl.getName() + " from " + cs.getID());
							}
							
							// The current EID is set back to the last acknowledged EID, undoing
							// any position past the last commit.
							temp.setCurrentEID(temp.getLastAck());
							if ( temp.isShared() && !temp.isClusterWide() )
							{
								nQueueTransactionStatus eqt = null;
								// A rollback on a subscriber that is shared but not cluster-wide
								// also notifies the queue. Without a list the single EID is sent;
								// with a list the status is sent only when the EID is
								// non-negative, and otherwise nothing is dispatched.
								if ( ae.getEIDs() == null )
								{
									eqt = new nQueueTransactionStatus( temp.getSharedQueueID(), ae.getEID(), false );
								}
								else if ( ae.getEID() >= 0 )
								{
									eqt = new nQueueTransactionStatus( temp.getSharedQueueID(), ae.getEIDs(), false, true, ae.isAckIndividual() );
								}
								if ( eqt != null )
								{
									nEventDispatcher.getInstance().dispachEvent( aHandler, eqt, aDispatchTime );
								}
							}
						}
					}
				}
			}
			// The ack is echoed back with its event cleared; any exception, including a failed
			// write, is logged as fatal and not rethrown.
			ae.setEvent(null);
			sendReply(cs, aEvent);
		} catch (Exception e) {
			fLogger.println(fLogger.sFatal, e);
		}

		return update;
	}

	/**
	 * Applies the same rule as the inline check in handleNamedRequest: both subscribe and named
	 * privileges, or a hidden channel plus the local realm node's 8L check. A refusal is audited
	 * and logged but sends no reply; handleAckReq still echoes the ack.
	 */
	private static boolean canManageNamedObjects( cChannelList cl, fBaseConnection cs )
	{
		fSubject subject = cs.getSubject();
		if (cl.check(subject, nChannelList.CHANNEL_SUB, false) && cl.check(subject, nChannelList.CHANNEL_NAMED, false)) {
			return true;
		}
		if (cl.isHidden() && aTlr.getLocalRealmNode().check(subject, 8L)) {
			return true;
		}
		fAudit.log.audit(subject.toString(), cl.getName() + " named object ack", fAudit.sChannelFailure, fAudit.sAccess, 0);
		fLogger.log.report( fLogger.sSecurity, "SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : named object ack <" + cl.getName() + ">");
		return false;
	}
}
