package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nIllegalArgumentException;
import com.zalvavio.nirvana.server.ProtobufCacheLookup;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.config.cProtobufConfig;
import com.zalvavio.nirvana.server.fanout.nNamedDelivery;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.nNamedSubscriber;

import java.util.Vector;

/**
 * Handler for the channel iterator events
 */
public final class nChannelIteratorHandler extends nHandler
{
	/**
	 * Register the events this handler provides
	 * @param ed the dispatcher to register events with
	 */
	public void registerForEvents( nEventDispatcher ed )
	{
		fLogger.log.report(fLogger.sSuccess, "Registering User event handler");
		ed.addEventHandler(nEventFactory.CHANNEL_ITERATE, this, "Iterates through a channel");
	}
	
	/**
	 * Handle the event that has been dispatched to this handler
	 * @param connection the connection
	 * @param ev the event to be handled
	 * @param msgId the message Id
	 * @return always false
	 */
	public boolean handleEvent(nRequestHandler connection, nEvent ev,
		long msgId)
	{
		int evtId = ev.getId();
		
		fBaseConnection con = connection.getConnection();
		fSubject subject = con.getSubject();		
		switch(evtId)
		{
			case nEventFactory.CHANNEL_ITERATE:
			{
				handleChannelIterare(connection, con, (nChannelIterate)ev, subject, msgId);
			}
		}
		
		// The return value is always false, whatever the handler did.
		return false;
	}

	private boolean handleChannelIterare(nRequestHandler connection,
			fBaseConnection con, nChannelIterate ev, fSubject subject, long msgId)
	{
		nSynchronous response;
		cChannelList channel = aTlr.get_nChannel(ev.getChannelAttributesId());
		if(channel != null)
		{
			// If a hidden channel refuses the subject, the local realm node check with 8L can
			// still grant access.
			boolean allowed = channel.check(con.getSubject(), nChannelList.CHANNEL_SUB, false);					
			
			if(allowed == false && channel.isHidden()){
				allowed = aTlr.getLocalRealmNode().check(con.getSubject(), 8L);
			}
			
			if(allowed)
			{			
				/* Update the connections channel iterator map */
				if(connection instanceof cUserRequestHandler){
					((cUserRequestHandler)connection).getClientStoreMapping().registerInterest(channel);
				}
				nHandler.checkRestarted(channel);
				
				/*
				 * Is this a request to register a new channel iterator with the 
				 * channels channel iterator manager
				 */ 
				if(ev.getCommand() == nChannelIterate.sOpen)
				{
					/* Make sure that any filters are turned into client format */					
					nNamedSubscriber sub=channel.getNamedManager().find(ev.getNameId());
					
					// For a shared named subscriber with bound filters, the selector is parsed and
					// applied to the subscriber before any iteration. A parse failure replies with
					// error 7 and returns without the normal reply.
					if (cConstants.isSharedDurableFilterBound && sub != null && sub.isShared())
					{
						fFilter filt=null;
						if (ev.getSelector()!=null&&(ev.getSelector().length()!=0))
						{
							try
							{
								filt=new MessageFilter(ev.getSelector()).createFilter();
								ev.setFilter(filt);
							}
							catch (Throwable th)
							{
								fLogger.log.report(fLogger.sFailure,th);
								nExceptionEvent ex=new nExceptionEvent(nExceptionFactory.nSelectorParser,th.getMessage(),ev.getRequestId());
								try
								{
									sendReply(con, ex);
								}
								catch (Exception ex2)
								{
								}
								return false;
							}
						}						
						
						
						if (filt!=null&&ev.getFilter()!=null&&(sub != null && sub.isShared()))
						{
							try
							{
								sub.initJoin(channel.getAttributes());
								// If the filter is rejected, error 22 is sent and processing still
								// falls through to the normal reply below.
								sub.setFilter((fFilter)ev.getFilter(), ev.getSelector(), channel.getName(), con);
							}
							catch (nIllegalArgumentException e) 
							{
								try
								{
									sendReply(con, new nExceptionEvent(nExceptionFactory.nIllegalArgument,e.getMessage(),ev.getRequestId()));
								}
								catch (Exception ex)
								{
								}
							}
						}						
					}
					// Shared subscribers get no channel iterator; only unknown names or non-shared
					// subscribers are registered here.
					if (sub == null || !sub.isShared())
					{
						channel.addChannelIterator(con, ev.getSessionId(), ev.isAutoAck(), ev.getEID());
					}
					response = ev;				
				}
			
				/* Unregister the channel iterator with the channels iterator manager */
				else if(ev.getCommand() == nChannelIterate.sClose)
				{
					channel.deleteChannelIterator(con, ev.getSessionId(), true);
					response = ev;
				}
				else
				{
					// A name id of -1 marks an anonymous iterator, which keeps no stored position.
					if(ev.getNameId() == -1 )
					{
						return handleAnonymous(con, ev, subject, channel);
					}
					return handleNamed(connection, ev, subject, channel, msgId);
				}
			}
			else
			{	
				fAudit.log.audit(subject.toString(), channel.getName() + " Channel Iterate", fAudit.sChannelFailure, fAudit.sAccess, 0);
				fLogger.log.report(fLogger.sSecurity,"SECURITY: No privilege for attempted operation:" +subject.toString() + " Operation : Channel Iterate <"+channel.getName()+">");				
				response = new nSecurity("SECURITY: No privilege for attempted operation:" +subject.toString() + " Operation : LastEID",ev.getRequestId());
			}
		}
		else
		{
			fLogger.log.report(fLogger.sSecurity, "Can not locate channel : Channel Iterate with Channel Id " + ev.getChannelAttributesId() + " Client Id : " + connection.getConnection().getID());
			response = new nExceptionEvent(nExceptionFactory.nChannelNotFound, "Channel Iterate",ev.getRequestId());
		}
		
		try
		{
			sendReply(con, response);
		}
		catch (Exception ex)
		{
		}
		return false;
	}

	private boolean handleAnonymous(fBaseConnection con, nChannelIterate ev,
			fSubject subject, cChannelList channel)
	{
		nSynchronous response;
		fFilter filter = null;
		if (fAudit.log.willAudit(fAudit.sChannelSuccess)){    
			fAudit.log.audit(subject.toString(), channel.getName() + " Channel Iterate", fAudit.sChannelSuccess, fAudit.sAccess, 0);
		}	
		
		//Make sure we have a valid filter string and consume it if we do
		if(ev.getSelector() != null && ev.getSelector().length() != 0)
		{
			try
			{
				filter = new MessageFilter(ev.getSelector()).createFilter();
				ev.setFilter(filter);
			} catch (Throwable t)
			{
				fLogger.log.report(fLogger.sFailure, t);
	
				// Couldn't parse the filter so let client know
				nExceptionEvent invalidSelectorEx = new nExceptionEvent(nExceptionFactory.nSelectorParser, t.getMessage(), ev.getRequestId());
				try
				{
					sendReply(con, invalidSelectorEx);
				} catch (Exception e)
				{
				}
				return false;
			}
		}
		
		nPublished result = null;
		long seq;
		// Lookups and iterator EID updates run under the channel lock, so they see one consistent
		// view of the store.
		synchronized(channel)
		{
			switch(ev.getCommand())
			{
				case nChannelIterate.sFirst:
					result = findEvent(channel, ev.getEID(), filter);
					if(result != null)
					{
						channel.setChannelIteratorEid(con, ev.getSessionId(), result.getEID());
					}
					break;
				case nChannelIterate.sAck:
					seq = ev.getEID();		
					channel.setChannelIteratorLastAck(con, ev.getSessionId(), seq);
					break;
				case nChannelIterate.sPrev:
					// getPreviousKey returns -1 when no earlier key exists, and that is answered
					// with a null event rather than an error.
					seq = channel.getEventManager().getPreviousKey(ev.getEID());
					if(seq == -1)
					{
						// No more events available
						ev.setEvent(null);
						response = ev;
						
						try
						{
							sendReply(con, response);
						}
						catch (Exception ex)
						{
						}
						return false;
					}										
					else
					{					
						result = findEvent(channel, seq, filter);
					}
					break;
				case nChannelIterate.sLast:
					// Only when the requested EID does not lie beyond the store does this search
					// backwards from the last stored key; otherwise the result stays null.
					if(channel.getEventManager().getLastStoredKey() >= ev.getEID())
					{
						seq = channel.getEventManager().getLastStoredKey();
						result = findLastEvent(channel, seq, filter);
						setEndOfChannel(result, seq);
					}
					break;
				// The window starts just after the given EID and holds up to sIteratorWindowSize
				// matches. The end-of-channel mark uses the last stored key read once before the
				// loop. For example, with EID 10, a window of 3 and 13 rejected by the filter, the
				// window is 11, 12, 14 and the iterator EID becomes 14.
				case nChannelIterate.sNext:
					seq=ev.getEID()+1;
					Vector window=new Vector();
					result = findEvent(channel, seq, filter);
					long lastEid=channel.getEventManager().getLastStoredKey();
					setEndOfChannel(result, lastEid);
					while((window.size() < cChannelList.sIteratorWindowSize) && (result != null))
					{
						window.add(result);
						seq = result.getEID() + 1;
						result = findEvent(channel, seq, filter);
						setEndOfChannel(result, lastEid);
					}
					if(window.size() != 0)
					{
						ev.setEventWindow(window);
						// The first window element is set as the result so the non-null check
						// below counts the whole window as consumed.
						result = (nPublished)window.elementAt(0);
						seq = ((nPublished)window.elementAt(window.size() - 1)).getEID();
						channel.setChannelIteratorEid(con, ev.getSessionId(), seq);
					}
					break;
			}
				
			// With nothing found and a non-zero timeout, the request may be queued for later
			// delivery. True means it was queued and no reply goes out now; if it is not queued,
			// an empty reply is sent below.
			if((result == null) && (ev.getTimeout() != 0) && scheduleForLater(con, channel, ev, null) )
			{
					return true;
			}
		}
		if(result != null)
		{
			synchronized(channel){
				if(ev.getEventWindow() != null)
				{
					channel.updateEventsConsumed(ev.getEventWindow().size());
				}
				else
				{
					channel.updateEventsConsumed(1);
					ev.setEvent(result);
				}
			}
		}
		
		response = ev;
	
		try
		{
			sendReply(con, response);
		}
		catch (Exception ex)
		{
		}
		
		return false;
	}

	private boolean handleNamed(nRequestHandler connection, nChannelIterate ev,
			fSubject subject, cChannelList channel, long msgId)
	{
		fBaseConnection con = connection.getConnection();
		fFilter filter = null;
		nSynchronous response;
		if (fAudit.log.willAudit(fAudit.sChannelSuccess)){    
			fAudit.log.audit(subject.toString(), channel.getName() + " Channel Iterate", fAudit.sChannelSuccess, fAudit.sAccess, 0);
		}	
		//Make sure we have a valid filter string and consume it if we do
		if(ev.getSelector() != null && ev.getSelector().length() != 0)
		{
			try
			{
				filter = new MessageFilter(ev.getSelector()).createFilter();
				ev.setFilter(filter);
			} catch (Throwable t)
			{
				fLogger.log.report(fLogger.sFailure, t);
	
				// Couldn't parse the filter so let client know
				nExceptionEvent invalidSelectorEx = new nExceptionEvent(nExceptionFactory.nSelectorParser, t.getMessage(), ev.getRequestId());
				try
				{
					sendReply(con, invalidSelectorEx);
				} catch (Exception e)
				{
				}
				return false;
			}
		}
		
		/* For named iterates we need to keep a current EID for our position
		 * in the channel.
		 */
		long seq = 0;
		nPublished result = null;
		nNamedSubscriber ns=channel.getNamedManager().find(ev.getNameId());
		
		if (ns==null)
		{
			response=new nExceptionEvent(nExceptionFactory.nNameDoesNotExist,"",ev.getRequestId());
			try
			{
				sendReply(con, response);
			}
			catch (Exception ex)
			{
			}
			return false;
		}
		// Binding rules: the same session keeps its position, an unbound subscriber binds to this
		// session, and one bound to another session is unbound and rebound here. In every case the
		// start point is the subscriber's stored current EID, not the EID in the request.
		if (ns.getBound()==ev.getSessionId())
		{
			seq=ns.getCurrentEID();
		}
		else if (!ns.isBound())
		{
			ns.bind(ev.getSessionId(), filter, con);
			seq=ns.getCurrentEID();
		}
		else
		{
			ns.unBind();
			ns.bind(ev.getSessionId(), filter, con);
			seq=ns.getCurrentEID();
		}
		
		// Shared subscribers are not read from the channel here. The request is redispatched as an
		// nPopQueue carrying the selector, timeout and iterator window size, and true is returned
		// so no reply is sent from this method.
		if (ns.isShared())
		{
			try
			{
				ns.initJoin(channel.getAttributes());
			}
			catch (nIllegalArgumentException nf)
			{
				// A failed join leaves the subscriber unbound before error 22 is returned.
				ns.unBind();
				try
				{
					sendReply(con, new nExceptionEvent(nExceptionFactory.nIllegalArgument,nf.getMessage(),ev.getRequestId()));
				}
				catch (Exception ex)
				{
				}
				return false;
			}
			nPopQueue pop=new nPopQueue(ns.getSharedQueueID(),ev.getSelector());
			pop.setRequestId(ev.getRequestId());
			pop.setTimeout(ev.getTimeout());
			pop.setWindowSize(cChannelList.sIteratorWindowSize);
			nEventDispatcher.getInstance().dispachEvent(connection, pop, msgId);
			return true;
		}
		
		synchronized(channel)
		{
			switch(ev.getCommand())
			{
				case nChannelIterate.sFirst:
					seq = ev.getEID();
					result = findEvent(channel, seq, filter);
					if(result != null)
					{
						channel.setChannelIteratorEid(con, ev.getSessionId(), result.getEID());
					}
					break;
				case nChannelIterate.sLast:
					if(channel.getEventManager().getLastStoredKey() >= ev.getEID())
					{
						seq = channel.getEventManager().getLastStoredKey();
						result = findLastEvent(channel, seq, filter);
						setEndOfChannel(result, seq);
					}
					break;
				case nChannelIterate.sPrev:
					// Steps back from the subscriber's position, not from the EID in the request;
					// -1 means no earlier key.
					seq = channel.getEventManager().getPreviousKey(seq);
					if(seq == -1)
					{
						// No more events available - could be on edge of back window
						ev.setEvent(null);
						response = ev;
						try
						{
							sendReply(con, response);
						}
						catch (Exception ex)
						{
						}
						return false;
					}
					else
					{
						result = findEvent(channel, seq, filter);
					}
					break;
				// Here seq is the subscriber's current EID, so the window begins one past the last
				// event already delivered.
				case nChannelIterate.sNext:
					seq+=1;
					Vector window=new Vector();
					result=findEvent(channel,seq,filter);
					long lastEid=channel.getEventManager().getLastStoredKey();
					setEndOfChannel(result, lastEid);
					while((window.size() < cChannelList.sIteratorWindowSize) && (result != null))
					{
						window.add(result);
						seq = result.getEID() + 1;
						result = findEvent(channel, seq, filter);
						setEndOfChannel(result, lastEid);
					}
					if(window.size() != 0)
					{
						ev.setEventWindow(window);
						result = (nPublished)window.elementAt(0);
						seq = ((nPublished)window.elementAt(window.size() - 1)).getEID();
						channel.setChannelIteratorEid(con, ev.getSessionId(), seq);
					}
					break;
			}
				
			// Same queuing rule as the anonymous path, but the named subscriber is passed so the
			// delayed delivery can update it.
			if((result == null) && (ev.getTimeout() != 0) && scheduleForLater(con, channel, ev, ns) )
			{
					return true;
			}
		}
		if(result != null)
		{	
			if(ev.getEventWindow() != null)
			{
				channel.updateEventsConsumed(ev.getEventWindow().size());
			}
			else
			{
				channel.updateEventsConsumed(1);
				ev.setEvent(result);
			}  
		}
		
		response = ev;
	
		try
		{
			sendReply(con, response);
			
			// The subscriber's position moves only after the reply was written and the connection
			// is still alive. If the write throws or the connection is dead, the current EID stays
			// put, so the same events are served again on the next named iterate.
			if (con.isAlive())
			{
				if(ev.getEventWindow() != null)
				{
					ns.setCurrentEID(seq);
				}
				else if (result!=null)
				{
					ns.setCurrentEID(result.getEID());
				}
				
				if (cConstants.debug&&result!=null)
				{
					fLogger.println("Sent event "+result.getEID()+" named eid at "+ns.getCurrentEID()+" last ack "+ns.getLastAck());
				}
			}
			else if (cConstants.debug&&result!=null)
			{
				fLogger.println("Sent event "+result.getEID()+" but connection not alive...named eid at "+ns.getCurrentEID()+" last ack "+ns.getLastAck());
			}
		}
		catch (Exception ex)
		{
			if (cConstants.debug)
			{
				fLogger.println("Exception in write : "+ex.getMessage()+" "+ex.getClass().getName());
			}
		}

		return false;
	}
	
	/**
	 * Helper method to set end of channel event in nPublished
	 */
	private static void setEndOfChannel(nPublished evt, long eocEID){
		// Only the event whose EID equals the given end EID is marked; a null event is ignored.
		if (evt != null && (evt.getEID() == eocEID)){
			evt.setEndOfChannel(true);
		}
	}
	/**
	 * Helper method to look forward through a channel for an event
	 * matching the filter, if not found then null.
	 * 
	 * @param dc the channel
	 * @param key the first key
	 * @param filter the filter to match, or null for any event
	 * @return the matching event or null
	 */
	private static nPublished findEvent(nChannelList dc,long key,fFilter filter)
	{
		// A negative start key is clamped to 0, so the search always begins at the start of the
		// channel.
		if(key < 0)
		{
			key = 0;
		}
		
		nPublished result = null;
		
		// Absent keys are stepped over one at a time, and a rejected event skips past its own EID.
		// The search stops after the channel's last EID.
		while(result == null && key < (dc.getLastEID() + 1))
		{						
			Object[] resA=new Object[1];
			dc.getEvents(key, resA);
			
			result=(nPublished)resA[0];
			if (result!=null)
			{
				if (filter!=null)
				{
					// For message type 6 with protobuf enabled, the dictionary is allocated only
					// around the filter match and released straight after.
					if (result.getHeader()!=null&&result.getHeader().getMessageType()==6&&cProtobufConfig.enabled)
					{
						ProtobufCacheLookup.getCache(dc.getAttributes().getUniqueId()).allocateProtobufDict(result);
					}					
					
					boolean accept=filter.isMatch(result);	
					if (result.getHeader()!=null&&result.getHeader().getMessageType()==6&&cProtobufConfig.enabled)
					{
						ProtobufCacheLookup.getCache(dc.getAttributes().getUniqueId()).deallocateProtobufDict(result);
					}									
					
					if (!accept)
					{
						key=result.getEID()+1;
						result=null;
					}
				}
			}
			else
			{
				key+=1;
			}
		}
		
		return result;
	}
	
	/**
	 * Helper method to look backwards through a channel for an event
	 * matching the filter, if not found then null.
	 * 
	 * @param dc the channel
	 * @param key the first key
	 * @param filter the filter to match, or null for any event
	 * @return the matching event or null
	 */
	private static nPublished findLastEvent(nChannelList dc,long key,fFilter filter)
	{		
		nPublished result = null;
		
		// The search walks back by previous key until it falls below the first EID; a -1 from
		// getPreviousKey also ends the loop through the key >= 0 test.
		while(result == null && (key >= dc.getFirstEID()) && (key >= 0))
		{
			Object[] resA=new Object[1];
			dc.getEvents(key, resA);
			
			result=(nPublished)resA[0];
			if (result!=null)
			{
				if (filter!=null)
				{
					// Unlike the forward search, the dictionary is allocated for every message
					// type whenever protobuf is enabled.
					if (cProtobufConfig.enabled){
						ProtobufCacheLookup.getCache(dc.getAttributes().getUniqueId()).allocateProtobufDict(result);
					}
					
					boolean accept=filter.isMatch(result);	
					
					if (cProtobufConfig.enabled){
						ProtobufCacheLookup.getCache(dc.getAttributes().getUniqueId()).deallocateProtobufDict(result);
					}									
						
					if (!accept)
					{
						key=dc.getEventManager().getPreviousKey(key);
						result=null;
					}
				}
			}
			else
			{
				key=dc.getEventManager().getPreviousKey(key);
			}
		}
		
		return result;
	}
	
	/**
	 * Helper function to queue the request for later delivery. Timeouts between
	 * 0 and 100 inclusive are not scheduled (returns false); a negative timeout
	 * waits forever.
	 * 
	 * @param con the connection
	 * @param dc the channel
	 * @param ev the event to store the timeout info in for redeliver later
	 * @param subscriber the named subscriber, or null for anonymous iterators
	 * @return true if the request has been enqueued
	 */
	private static boolean scheduleForLater(fBaseConnection con,cChannelList dc,nChannelIterate ev,nNamedSubscriber subscriber)
	{
		if((ev.getTimeout() > 100) || (ev.getTimeout() < 0))
		{
			long absExpiry=0;
			if(ev.getTimeout()<0)
			{
				//Special forever case where we wait for ever - not recomended. Entity NEEDS watching or will have a high
				//memory footprint.
				absExpiry=Long.MAX_VALUE;
			}
			else
			{
				absExpiry=fTimer.getTicks() + ev.getTimeout();
			}
			ev.setConnection(con);
			ev.setAbsoluteTime(absExpiry);
			
			dc.addQueueRequest(new nNamedDelivery(dc,con,ev,subscriber));
			return true;
		}
		return false;
	}
}
