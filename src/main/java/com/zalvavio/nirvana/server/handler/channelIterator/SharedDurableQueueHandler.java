/*
 * Serves iterator requests on a shared-queued durable by turning them into queue events sent to
 * the durable's shared queue ID, instead of reading the channel. ack and rollback send
 * nQueueTransactionStatus, and getNext sends nPopQueue. Each is dispatched through
 * nEventDispatcher under the caller's session, and the method returns null. NextConnectionProxy
 * later turns the queue's answer into the reply for the original iterate request on the client
 * connection. open installs the compiled selector on the inherited named durable. getFirst,
 * getLast and getPrevious are refused with illegal-state exceptions.
 */
package com.zalvavio.nirvana.server.handler.channelIterator;

import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseProxyConnection;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.handler.nConstants;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.cStoreIteratorManager;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SharedDurableQueueHandler extends ExclusiveDurableHandler {

	@Override
	public String getName()
	{
		return "SharedQueued";
	}

	public SharedDurableQueueHandler(nDurableImpl impl)
	{
		super(impl);		
	}

	@Override
	public nEvent ack(cChannelList list, fBaseConnection connection,
			nChannelIterate iterate, nRequestHandler impl)
	{
		// Acknowledges the single EID of this iterate; the flag is true here, while rollback
		// passes false.
		nQueueTransactionStatus ack = new nQueueTransactionStatus(named.getSharedQueueID(), iterate.getEID(), true);
		
		// The proxy keeps the client connection and the original request so the queue's answer
		// becomes the reply; returning null means none is sent now.
		final NextConnectionProxy proxy = new NextConnectionProxy(connection, iterate);
		final NextRequestHandler handler = new NextRequestHandler(proxy);
		// impl must be a cUserRequestHandler, or the cast throws ClassCastException.
		nEventDispatcher.getInstance().dispachEvent(handler, ack, ((cUserRequestHandler)impl).getSessionId());
				
		return null;
	}

	@Override
	public nEvent rollback(cChannelList list, fBaseConnection connection,
			nChannelIterate iterate, nRequestHandler impl)
	{
		nQueueTransactionStatus ack = null;

		long[] aeids = iterate.getAckEvents();
		// When the client sent a batch of pending EIDs, the whole array is rolled back in one
		// status; otherwise only the iterate's own EID is rolled back.
		if (aeids != null && aeids.length > 0)
		{
			ack = new nQueueTransactionStatus(named.getSharedQueueID(), aeids,
					false, true);
		}
		else
		{
			ack = new nQueueTransactionStatus(named.getSharedQueueID(),
					iterate.getEID(), false);
		}
		final NextConnectionProxy proxy = new NextConnectionProxy(connection, iterate);
		final NextRequestHandler handler = new NextRequestHandler(proxy);
		nEventDispatcher.getInstance().dispachEvent(handler, ack, ((cUserRequestHandler)impl).getSessionId());
				
		return null;
	}

	@Override
	public nEvent close(cChannelList list, fBaseConnection connection,
			nChannelIterate iterate, fSubject subject, nRequestHandler impl)
	{
		// Check for outstanding transactions
		if (iterate.getAckEvents() != null && iterate.getAckEvents().length > 0)
		{
			// Outstanding acks are rolled back, so the reply then comes later through the proxy;
			// with none pending, the iterate is echoed at once.
			return rollback(list, connection, iterate, impl);
		}
		return iterate;
	}

	@Override
	public nEvent open(cChannelList clist, fBaseConnection con,
			nChannelIterate iterate, fSubject subject, nRequestHandler impl)
	{
		// Any Throwable from parsing or installing the selector is logged and returned as an
		// nSelectorParser exception tagged with the request ID.
		try
		{
			// Setup the filter
			MessageFilter filter = new MessageFilter(iterate.getSelector());
			iterate.setFilter(filter.createFilter());
			named.setFilter((fFilter) iterate.getFilter(), iterate.getSelector(), clist, con);
			return iterate;
		}
		catch (Throwable t)
		{
			nConstants.logger.error(t);
			return new nExceptionEvent(nExceptionFactory.nSelectorParser, t.getMessage(), iterate.getRequestId());
		}
	}

	@Override
	public nEvent getNext(cChannelList list, fBaseConnection connection,
			nChannelIterate iterate, fSubject subject, nRequestHandler impl)
	{
		boolean aa = false;
		// Auto-ack is honoured only when the client's stream factory version is above 10; older
		// clients are treated as not auto-acking.
		if (connection.getInputStream().getFactory().getVersion() > 10)
			aa = iterate.isAutoAck();
		// The window defaults to the store's iterator window size; a client-set positive max
		// unacked count replaces it, e.g. 50 gives 50 and 0 keeps the default.
		int ws = cStoreIteratorManager.sIteratorWindowSize;
		if (iterate.isClientWindowSizeSet() && iterate.getMaxUnackedEvents() > 0)
			ws = iterate.getMaxUnackedEvents();

		// Setup the pop request
		nPopQueue pop = new nPopQueue(named.getSharedQueueID(), iterate.getSelector());
		pop.setRequestId(iterate.getRequestId());
		pop.setTimeout(iterate.getTimeout());
		// Auto-ack pops use a window of 0.
		if (aa)
			pop.setWindowSize(0);
		else
			pop.setWindowSize(ws);
		// A max unacked count of exactly 0 marks the window as infinite, whatever ws holds.
		pop.setIsInfiniteWindow(iterate.getMaxUnackedEvents() == 0);
		
		
		final NextConnectionProxy proxy = new NextConnectionProxy(connection, iterate);
		final NextRequestHandler handler = new NextRequestHandler(proxy);
		nEventDispatcher.getInstance().dispachEvent(handler, pop, ((cUserRequestHandler)impl).getSessionId());
				
		return null;
	}

	@Override
	public nEvent getFirst(cChannelList clist, fBaseConnection con,
			nChannelIterate iterate, nRequestHandler impl)
	{
		return new nExceptionEvent(nExceptionFactory.nIllegalState, "getFirst() Action not supported on Shared Durable", iterate.getRequestId());
	}

	@Override
	public nEvent getLast(cChannelList clist, fBaseConnection con,
			nChannelIterate iterate, fSubject subject, nRequestHandler impl)
	{
		return new nExceptionEvent(nExceptionFactory.nIllegalState, "getLast() Action not supported on Shared Durable", iterate.getRequestId());
	}

	@Override
	public nEvent getPrevious(cChannelList clist, fBaseConnection con,
			nChannelIterate iterate, fSubject subject, nRequestHandler impl)
	{
		return new nExceptionEvent(nExceptionFactory.nIllegalState, "getPrevious() Action not supported on Shared Durable", iterate.getRequestId());
	}
	
	/**
	 * Connection wrapper that rewrites the queue's answer into the client reply. Transaction
	 * status and synchronous answers reply with the original iterate. Pops copy their event or
	 * events into the iterate. Exception and security events are re-tagged with the iterate's
	 * request ID so the client can match them. Anything else is forwarded unchanged and printed to
	 * stderr.
	 */
	private final class NextConnectionProxy extends fBaseProxyConnection{
		private final nChannelIterate request;

		public NextConnectionProxy(fBaseConnection con, nChannelIterate request){
			super(con);
			this.request = request;						
		}

		@Override
		public void processEvent(fBaseEvent evt) throws Exception
		{
			nEvent response = null;
			if (evt instanceof nQueueTransactionStatus){
				response = request;
			}else if (evt instanceof nPopQueue){
				nPopQueue msg = (nPopQueue)evt;
				
				// Holds the single event when present; otherwise it holds the array contents, or
				// stays empty when neither is set.
				java.util.Vector events = new java.util.Vector();
				if (msg.getEvent() != null){
					events.add(msg.getEvent());
				}else if (msg.getEvents() != null){
					Collections.addAll(events, msg.getEvents());
				}
				
				request.setEvents(events);
				response = request;
			}else if (evt instanceof nExceptionEvent){
				nExceptionEvent msg = (nExceptionEvent)evt;
				msg.setRequestId(request.getRequestId());
				response = msg;
			}else if (evt instanceof nSecurity){
				nSecurity msg = (nSecurity)evt;
				msg.setRequestId(request.getRequestId());
				response = msg;
			}
			else if(evt instanceof nSynchronous)
			{
				nSynchronous msg = (nSynchronous)evt;
				msg.setRequestId(request.getRequestId());
				response = request;
			}else{
				response = (nEvent)evt;
				System.err.println(evt.toString());
			}
			// The reply goes out on the wrapped client connection, not on the proxy itself.
			if (response != null)
				nHandler.sendReply(super.getBaseConnection(),response);
		}		
	
	}
	
	/**
	 * Adds nothing to nRequestHandler; it only binds a handler to the proxy connection passed to
	 * the dispatcher.
	 */
	private final class NextRequestHandler extends nRequestHandler
	{
		public NextRequestHandler(fBaseConnection con) {
			super(con);			
		}
	}
	
}
