/*
 * Processes a named (durable) subscribe request from a client connection. addUser resolves the
 * channel, checks the caller's permissions and builds an optional filter from the selector and the
 * durable's name. handleNameBinding then picks a strategy by the durable's type: priority,
 * joined-queue, shared and serial durables go to the four DurableSubscribeHandler instances in
 * myHandlers, and any other durable is bound to a single session. Failures are answered through
 * the event's callback, when one is set, and by sendReply on the connection. Plain bindings and
 * new priority holders end with a channel subscription that resumes after the durable's last
 * acknowledged event.
 */
package com.zalvavio.nirvana.server.handler.utilities;

import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nChannelNotFoundExceptionEvent;
import com.zalvavio.nirvana.base.events.nChannelNotFoundExceptionEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nIllegalArgumentException;
import com.zalvavio.nirvana.server.cluster.io.nProxyConnection;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.config.cDurableConfig;
import com.zalvavio.nirvana.server.config.nClusterConfig;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.DurableSubscriberFilterRule;
import com.zalvavio.nirvana.server.store.durable.indexed.serial.nSerialDurableImpl;
import com.zalvavio.nirvana.server.store.durable.indexed.shared.nSharedDurableImpl;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;
import com.zalvavio.nirvana.server.store.durable.nPriorityDurableImpl;
import com.zalvavio.nirvana.server.store.durable.nSharedDurableQueueImpl;
import com.zalvavio.nirvana.server.store.helper.nNamedConnection;
import com.zalvavio.nirvana.server.store.helper.nNamedQueueEntry;

public class nDurableSubscriberHelper extends nHandler
{
	/**
	 * These constants index into myHandlers, and each slot holds the handler for one durable type
	 * as filled in by the static block below.
	 */
	private static final int sPriority = 0;
	private static final int sShared = 1;
	private static final int sSharedQueued = 2;
	private static final int sSerial = 3;
	
	/**
	 * The handler instances are stateless and shared by all calls, and handleNameBinding picks one
	 * by testing the durable's type flags in a fixed order.
	 */
	private static final DurableSubscribeHandler[] myHandlers = new DurableSubscribeHandler[4];
	
	static
	{
		myHandlers[sPriority] = new PriorityHandler();
		myHandlers[sShared] = new SharedHandler();
		myHandlers[sSharedQueued] = new SharedQueueHandler();
		myHandlers[sSerial] = new SerialHandler();
	}

	/**
	 * Add a user to a named object store
	 * 
	 * @param handler
	 * @param connection
	 * @param event
	 * @param subject
	 */
	public static void addUser(nRequestHandler handler,fBaseConnection connection,nUserSubscribe event,fSubject subject)
	{
		// Any exception not turned into a client error below, including a dead connection, is only
		// logged by the outer catch, and the request then gets no reply and is not marked
		// processed.
		try
		{
			if(nConstants.logger.canLog(fLogLevel.DEBUG))
				nConstants.logger.debug("ChannelNamedSubscriber: Handling add user from " + connection.getID());
			// A dead connection is turned into an exception, so the outer catch logs it and every
			// reply is skipped.
			if (!connection.isAlive())
			{
				nConstants.logger.warn(new Exception("Connection is not currently connected to the server " + connection.getClass().toString()));
				throw new Exception("Connection is not currently connected to the server");
			}
			
			int reqId = event.getRequestId();
			
			// A missing channel is reported as a channel-not-found event tagged with the request
			// id, and the method returns without marking the event processed.
			cChannelList chan = aTlr.get_nChannel(event.getChannelAttributesId());
			if (chan == null)
			{
				if(nConstants.logger.canLog(fLogLevel.WARN))
					nConstants.logger.warn("ChannelNamedSubscriber: Unable to find channel for add request for user " + connection.getID()+", returning exception to client.");
				nChannelNotFoundExceptionEvent cnf = nChannelNotFoundExceptionEventFactory.getEvent(connection,event.getChannelAttributesId(),"Named Subscribe",event.getRequestId());
				if(event.getCallback() != null)
					event.getCallback().response(event, cnf);
				sendReply(connection, cnf);
				return;
			}
			// Both channel permission checks must pass. For a hidden channel, a failed pair can
			// still be granted by one check against the local realm node.
			boolean read = chan.check(connection.getSubject(), ( long ) 0x0040,false);
			read = read && chan.check(connection.getSubject(), ( long ) 0x0800,false);
			if (!read && chan.isHidden())
			{
				read = aTlr.getLocalRealmNode().check(connection.getSubject(),( long ) 0x0008);
			}	
			if (!read)
			{
				if(nConstants.logger.canLog(fLogLevel.WARN))
					nConstants.logger.warn("ChannelNamedSubscriber: Unable to subscribe user " + connection.getID() + ". User does not have the necessary permissions to subscribe to channel "+chan.getName());
				// A denial is audited and logged before the security event is returned to the
				// client.
				fAudit.log.audit(subject.toString(), chan.getName() + " named subscribe:", 0xc, 0x3, 0);
				nConstants.logger.log("SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : Named Subscribe <" + chan.getName() + ">");
				
				nSecurity sec = new nSecurity("SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : Named Subscribe",reqId);
				if(event.getCallback() != null)
					event.getCallback().response(event, sec);
				sendReply(connection, sec);
				return;
			}
			// An empty selector is treated as no selector, so no message filter is built from it.
			String selector = event.getSelector();
			if(selector.length() == 0)
				selector = null;
			fBaseConnection options = connection;
			fFilter filter = null;
			// Lookup by name id may return null, and handleNameBinding reports that case as a
			// name-does-not-exist error.
			nDurableImpl obj = chan.getDurableManager().find(event.getNameId());
			try
			{
				if(selector != null)
					filter = new MessageFilter(selector).createFilter();
				// When durable name filtering is on, a rule for the durable's name is appended, so
				// a filter can exist even with no selector; with no selector, appendTo is given
				// null.
				if(cDurableConfig.durableNameFiltering && obj != null)
					filter = new DurableSubscriberFilterRule(obj.getName()).appendTo(filter);
				// options stays the raw connection unless a filter exists, in which case it
				// becomes a named connection that carries the filter and selector.
				if(filter != null)
					options = new nNamedConnection(connection,chan,event.getNameId(),filter, selector);
			}
			catch (Throwable pe)
			{
				// Any throwable from parsing or wrapping is reported as a selector parser error
				// carrying the throwable's message.
				if(nConstants.logger.canLog(fLogLevel.WARN))
					nConstants.logger.warn("ChannelNamedSubscriber: Unable to subscribe user " + connection.getID() + "to channel " + chan.getName()+". Given selector is invalid.");
				nExceptionEvent exception = new nExceptionEvent(nExceptionFactory.nSelectorParser,  pe.getMessage(),event.getRequestId());
				if(event.getCallback() != null)
					event.getCallback().response(event, exception);
				sendReply(connection, exception);
				return;
			}
			try
			{
				// Only illegal-argument failures become a client error here, while other
				// exceptions reach the outer catch and are just logged.
				handleNameBinding(obj, connection, options, event, filter, chan, handler, selector, subject);
			}
			catch (nIllegalArgumentException t)
			{
				if(nConstants.logger.canLog(fLogLevel.WARN))
					nConstants.logger.warn("ChannelNamedSubscriber: Unable to subscribe user " + connection.getID() + ". Unable to bind to the named object for "+chan.getName());
				nExceptionEvent exception = new nExceptionEvent(nExceptionFactory.nIllegalArgument,  t.getMessage(),event.getRequestId());
				if(event.getCallback() != null)
					event.getCallback().response(event, exception);
				sendReply(connection, exception);
				return;
			}
		}
		catch (Exception e)
		{
			nConstants.logger.warn(e);
			return;
		}
		// Reached only when handleNameBinding returns normally, including its early returns for a
		// missing durable, a local proxy connection or a type-specific handler.
		event.setProcessed();
	}

	/**
	 * Handle the binding of a named object to a user
	 * 
	 * @param obj
	 * @param connection
	 * @param options
	 * @param event
	 * @param filter
	 * @param chan
	 * @param handler
	 * @param selector
	 * @param subject
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	private static void handleNameBinding(nDurableImpl obj,fBaseConnection connection, fBaseConnection options,nUserSubscribe event,fFilter filter, cChannelList chan, nRequestHandler handler, String selector,fSubject subject) throws Exception
	{
		// Set true only by the priority handler when the caller is queued behind the current
		// holder, which makes the end of this method skip the channel subscription.
		boolean subscribeDone= false;
		if (obj == null)
		{
			if(nConstants.logger.canLog(fLogLevel.WARN))
				nConstants.logger.warn("ChannelNamedSubscriber: Unable to subscribe user " + connection.getID() + ". Named object does not exist for "+chan.getName());
			nExceptionEvent exception = new nExceptionEvent(nExceptionFactory.nNameDoesNotExist,  "",event.getRequestId());
			if(event.getCallback() != null)
				event.getCallback().response(event, exception);
			sendReply(connection, exception);
			return;
		}
		if (connection instanceof nProxyConnection )
		{
			// A proxy connection whose id starts with this cluster member's name is ignored: no
			// bind, no reply and no error.
			if(connection.getID().startsWith(nClusterManager.getInstance().getEngine().getLocalMember().getName()))
			{
				return;
			}
		}

		// Flags are tested in this order, so a priority-enabled durable uses the priority handler
		// whatever else is set. The joined-queue, shared and serial handlers send their own
		// replies, so their return values are ignored and the audit and subscription below are
		// skipped.
		if(obj.isPriorityEnabled())
			subscribeDone = myHandlers[sPriority].execute(obj, connection, options, event, filter, chan, handler, selector, subject);
		else if (obj.isJoinedQueue())
		{
			myHandlers[sSharedQueued].execute(obj, connection, options, event, filter, chan, handler, selector, subject);
			return;
		}
		else if (obj.isShared())
		{
			myHandlers[sShared].execute(obj, connection, options, event, filter, chan, handler, selector, subject);
			return;
		}
		else if (obj.isSerial())
		{
			myHandlers[sSerial].execute(obj, connection, options, event, filter, chan, handler, selector, subject);
			return;
		}
		else
		{
			// For a plain durable, an unbound object is bound to the request's session and filter,
			// and the connection update is sent with true.
			if (!obj.isBound()) 
			{ 
				obj.bind(event.getSessionId(), filter, connection); 
				sendConnectionUpdate(chan, true, connection, handler, selector, obj.getName());
			} 
			else 
			{ 
				// Only the session already holding the binding may reattach. Any other session
				// gets a named-bound error, and the binding is left unchanged.
				if(obj.getBound() != event.getSessionId())
				{
					nExceptionEvent exception = new nExceptionEvent(nExceptionFactory.nNamedBound,  "",event.getRequestId());
					if(event.getCallback() != null)
						event.getCallback().response(event, exception);
					sendReply(connection, exception);
					return;
				}
				// When the same session reconnects, the binding moves to the new connection and
				// the update is sent with false.
				obj.rebind(connection);
				sendConnectionUpdate(chan, false, connection, handler, selector, obj.getName());
			} 
		}
		// Reached for plain durables and for priority durables, whether the caller became holder
		// or was queued. Both get the audit record and the echoed event as their success reply.
		fAudit.log.audit(subject.toString(),chan.getName()+" named subscribe:"+obj.getName(),0xB,0x3,0);
		sendReply(connection, event);
		if(!subscribeDone)
		{
			// Example: a last acknowledged event of 41 gives a start sequence of 42. Queued
			// priority callers skip this step and are subscribed later by
			// nDurableUnSubscribeHelper.delUser if priority passes to them.
			long startSequence = obj.getLastAck() +1;
			event.setMaintainPriority(true);
			if(cConstants.sNamedPriorityDebug)
			{
				nConstants.logger.log("NMDSUB> Allocating priority to "+options.getID());
			}
			// The options connection, which may carry the filter, is passed alongside the raw
			// connection.
			nChannelSubscriber.addUserSubscription(handler,chan,connection,options,startSequence,event,subject,selector,false,event.sendPurge(),false);	
		}
	}
	
	/**
	 * This helper registers nothing with the dispatcher.
	 */
	public void registerForEvents(nEventDispatcher ed)
	{
		
	}
	
	/**
	 * Handle subscribing to a priority based named object.
	 */
	public static class PriorityHandler implements DurableSubscribeHandler
	{
		/* (non-Javadoc)
		 * @see com.zalvavio.nirvana.server.handler.utilities.nDurableSubscriberHelper.DurableSubscribeHandler#execute(com.zalvavio.nirvana.server.store.durable.nDurableImpl, com.zalvavio.foundation.io.fBaseConnection, com.zalvavio.foundation.io.fBaseConnection, com.zalvavio.nirvana.base.events.nUserSubscribe, com.zalvavio.foundation.filters.fFilter, com.zalvavio.nirvana.server.store.cChannelList, com.zalvavio.nirvana.server.nRequestHandler, java.lang.String, com.zalvavio.foundation.security.fSubject)
		 */
		public boolean execute(nDurableImpl obj, fBaseConnection connection, fBaseConnection options, nUserSubscribe event, fFilter filter, cChannelList chan, nRequestHandler handler, String selector, fSubject subject)
		{
			boolean subscribeDone;
			
			// The cast relies on handleNameBinding having checked isPriorityEnabled.
			nPriorityDurableImpl priObj = (nPriorityDurableImpl) obj;
			// Every caller is appended to the priority queue, so later subscribers wait in order
			// behind the holder.
			priObj.addPriority(new nNamedQueueEntry(handler,event, filter));
			// A queue size of one means this caller is the only entry and becomes the holder,
			// receiving the update and the binding. Otherwise it stays queued and returns true, so
			// no delivery starts for it.
			if(priObj.getPriorityQueue().size() == 1)
			{
				if(nConstants.logger.canLog(fLogLevel.INFO))
					nConstants.logger.info("ChannelNamedSubscriber: Binding user " + connection.getID() + " to named object "+obj.getName()+", assigning user priority for this object");
				sendConnectionUpdate(chan, true, connection, handler, selector, obj.getName());
				obj.bind(event.getSessionId(), filter,connection);
				subscribeDone = false;
			}
			else
			{
				if(nConstants.logger.canLog(fLogLevel.INFO))
					nConstants.logger.info("ChannelNamedSubscriber: Queueing user " + connection.getID() + " to named object "+obj.getName()+", another user has priority for this object");
				subscribeDone = true;
			}
			return subscribeDone;
		}
	}
	
	/**
	 * Handle connecting to a shared, queued (work queue) named object
	 */
	public static class SharedQueueHandler implements DurableSubscribeHandler
	{
		/* (non-Javadoc)
		 * @see com.zalvavio.nirvana.server.handler.utilities.nDurableSubscriberHelper.DurableSubscribeHandler#execute(com.zalvavio.nirvana.server.store.durable.nDurableImpl, com.zalvavio.foundation.io.fBaseConnection, com.zalvavio.foundation.io.fBaseConnection, com.zalvavio.nirvana.base.events.nUserSubscribe, com.zalvavio.foundation.filters.fFilter, com.zalvavio.nirvana.server.store.cChannelList, com.zalvavio.nirvana.server.nRequestHandler, java.lang.String, com.zalvavio.foundation.security.fSubject)
		 */
		public boolean execute(nDurableImpl obj, fBaseConnection connection, fBaseConnection options, nUserSubscribe event, fFilter filter, cChannelList chan, nRequestHandler handler, String selector, fSubject subject) throws Exception
		{
			if(nConstants.logger.canLog(fLogLevel.INFO))
				nConstants.logger.info("ChannelNamedSubscriber: Subscribing user " + connection.getID() + " to shared-queued durable " + obj.getName() + ".");
			
			nSharedDurableQueueImpl queueObj = (nSharedDurableQueueImpl) obj;
			// Builds a fresh subscribe request aimed at the durable's shared queue id, reusing the
			// caller's selector, name id, session id and request id.
			nUserSubscribe sub = new nUserSubscribe(queueObj.getSharedQueueID(), 0, selector, event.getNameId(), event.getSessionId(),false);
			sub.setRequestId(event.getRequestId());
			// The long EID is narrowed to int, and a value of zero or less falls back to the
			// configured client queue window. Example: EID 0 gives sClientQueueWindow, while EID
			// 50 stays 50.
			int endPoint = (int) event.getEID();
			if(endPoint <= 0)
				endPoint = nClusterConfig.sClientQueueWindow;
			sub.setEID(endPoint);
			// The connection update is sent before either path subscribes.
			sendConnectionUpdate(chan, true, connection, handler, selector, obj.getName());
			// Cluster-wide queues are subscribed asynchronously through the dispatcher, keyed by
			// the options connection's unique id. The caller gets the rebuilt request as its
			// reply.
			if(queueObj.isClusterWide())
			{
				queueObj.setFilter(filter,selector,chan,connection);
				sub.setSynchronous(false);
				// Name id -1 and asynchronous handling are set only on the cluster-wide path.
				sub.setNameId(-1);
				
				nEventDispatcher.getInstance().dispachEvent(handler, sub, options.getUniqueId());
				// The request id is set again after dispatch, before the same object is sent as
				// the reply.
				sub.setRequestId(event.getRequestId());
				if(event.getCallback() != null)
					event.getCallback().response(event, sub);
				sendReply(connection, sub);
				return false;
			}
			// Holding the queue object's lock keeps the filter change and the queue subscription
			// together for local queues, and no reply is sent from this method on this path.
			synchronized(queueObj)
			{
				queueObj.setFilter(filter,selector,chan,connection);
				nQueueSubscriber.addUser(handler, connection, sub, subject);
			}
			return false;
		}
	}
	
	/**
	 * Handle connecting to a shared named object (typical durable behaviour but
	 * multiple connections can subscribe to the same durable binding)
	 */
	public static class SharedHandler implements DurableSubscribeHandler
	{

		/* (non-Javadoc)
		 * @see com.zalvavio.nirvana.server.handler.utilities.nDurableSubscriberHelper.DurableSubscribeHandler#execute(com.zalvavio.nirvana.server.store.durable.nDurableImpl, com.zalvavio.foundation.io.fBaseConnection, com.zalvavio.foundation.io.fBaseConnection, com.zalvavio.nirvana.base.events.nUserSubscribe, com.zalvavio.foundation.filters.fFilter, com.zalvavio.nirvana.server.store.cChannelList, com.zalvavio.nirvana.server.nRequestHandler, java.lang.String, com.zalvavio.foundation.security.fSubject)
		 */
		public boolean execute(nDurableImpl obj, fBaseConnection connection, fBaseConnection options, nUserSubscribe event, fFilter filter, cChannelList chan, nRequestHandler handler, String selector, fSubject subject) throws Exception
		{
			if(nConstants.logger.canLog(fLogLevel.INFO))
				nConstants.logger.info("ChannelNamedSubscriber: Subscribing user " + connection.getID() + " to shared durable " + obj.getName() + ".");
			// Registration runs under the channel lock, the same lock
			// nDurableUnSubscribeHelper.delUser holds while releasing consumers.
			synchronized(chan)
			{
				((nSharedDurableImpl)obj).registerConnection(connection,event);
			}
			sendConnectionUpdate(chan, true, connection, handler, selector, obj.getName());
			// This handler replies itself because handleNameBinding returns right after it.
			sendReply(connection, event);
			return false;
		}
	}
	
	/**
	 * Handles the connecting of a connection to a serial based named object
	 */
	public static class SerialHandler implements DurableSubscribeHandler
	{
		/* (non-Javadoc)
		 * @see com.zalvavio.nirvana.server.handler.utilities.nDurableSubscriberHelper.DurableSubscribeHandler#execute(com.zalvavio.nirvana.server.store.durable.nDurableImpl, com.zalvavio.foundation.io.fBaseConnection, com.zalvavio.foundation.io.fBaseConnection, com.zalvavio.nirvana.base.events.nUserSubscribe, com.zalvavio.foundation.filters.fFilter, com.zalvavio.nirvana.server.store.cChannelList, com.zalvavio.nirvana.server.nRequestHandler, java.lang.String, com.zalvavio.foundation.security.fSubject)
		 */
		public boolean execute(nDurableImpl obj, fBaseConnection connection, fBaseConnection options, nUserSubscribe event, fFilter filter, cChannelList chan, nRequestHandler handler, String selector, fSubject subject) throws Exception
		{
			if(nConstants.logger.canLog(fLogLevel.INFO))
				nConstants.logger.info("ChannelNamedSubscriber: Subscribing user " + connection.getID() + " to serial durable " + obj.getName() + ".");
			// Follows the same sequence as SharedHandler, but registers with the serial durable
			// implementation.
			synchronized(chan)
			{
				((nSerialDurableImpl)obj).registerConnection(connection,event);
			}
			sendConnectionUpdate(chan, true, connection, handler, selector, obj.getName());
			sendReply(connection, event);
			return false;
		}
	}
	/**
	 * Interface definition for handling named object binding
	 *
	 */
	interface DurableSubscribeHandler
	{
		/**
		 * Returns true only when the caller should not get a channel subscription yet, and
		 * PriorityHandler is the only implementation that can return true.
		 */
		boolean execute(nDurableImpl obj, fBaseConnection connection, fBaseConnection options, nUserSubscribe event, fFilter filter, cChannelList chan, nRequestHandler handler, String selector, fSubject subject) throws Exception;
	}
}
