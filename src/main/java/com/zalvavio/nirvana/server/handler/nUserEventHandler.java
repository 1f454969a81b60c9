/*
 * Handles the client-facing requests: single and batched publishes, purges, last-EID queries,
 * channel finds and lists, joins, handshakes, disconnects, flow control, connection listeners,
 * quorum checks and request cancellation. handleEvent switches on the event id and returns false
 * for every event. Publishing checks the channel ACL, optionally stamps the header, writes to the
 * channel's fanout engine and may sleep to slow the publisher. Purges can spread to shared named
 * queues and local joins, and listeners are told when the event count changes. When a find misses,
 * it is handed to the replaceable static myMissingHandler.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.base.fExceptionHandler;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.http.fCookieGenerator;
import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fPrincipal;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nAckEvent;
import com.zalvavio.nirvana.base.events.nBatchPublish;
import com.zalvavio.nirvana.base.events.nConnectionSubscribe;
import com.zalvavio.nirvana.base.events.nConnectionUpdate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nFlowControl;
import com.zalvavio.nirvana.base.events.nGetChannelList;
import com.zalvavio.nirvana.base.events.nGetJoin;
import com.zalvavio.nirvana.base.events.nGetLastEID;
import com.zalvavio.nirvana.base.events.nGetLastStoredEID;
import com.zalvavio.nirvana.base.events.nHasQuorum;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nPurge;
import com.zalvavio.nirvana.base.events.nRemoteClientStateEvent;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nServerDisconnect;
import com.zalvavio.nirvana.base.events.nServerHandshake;
import com.zalvavio.nirvana.base.events.nServerRedirect;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.events.nTimeOutUpdate;
import com.zalvavio.nirvana.base.events.nUserFind;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nConnectionArray;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nException;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.base.nRealm;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nJoinInformation;
import com.zalvavio.nirvana.nAdmin.nNameSpaceRules;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.api.support.nMissingStoreHandler;
import com.zalvavio.nirvana.server.cDriverManager;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.fanout.nConnectionDelivery;
import com.zalvavio.nirvana.server.fanout.nGenericFanoutExecutor;
import com.zalvavio.nirvana.server.fanout.nQueueDelivery;
import com.zalvavio.nirvana.server.fanout.nQueueEngine;
import com.zalvavio.nirvana.server.handler.utilities.nQueueUserHelper;
import com.zalvavio.nirvana.server.join.cRemoteJoinInfo;
import com.zalvavio.nirvana.server.join.nJoinHandler;
import com.zalvavio.nirvana.server.join.nLocalJoinEventHandler;
import com.zalvavio.nirvana.server.nClientConnectionStateManager;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.recovery.cRecoveryDaemon;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.cClientReconnectionHandler;
import com.zalvavio.nirvana.server.store.nNamedSubscriber;
import com.zalvavio.nirvana.server.tlr;
import com.zalvavio.nirvana.server.transactions.cTXConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class nUserEventHandler extends nHandler
{
	/**
	 * Shared by all instances. It is set to a UserFindHandler in the static initializer and can be
	 * swapped with setMissingHandler. userFind calls it when no channel matches.
	 */
	private static nMissingStoreHandler myMissingHandler;
	
	public static nMissingStoreHandler getMissingHandler()
	{
		return myMissingHandler;
	}
	public static void setMissingHandler(nMissingStoreHandler aHandler)
	{
		myMissingHandler = aHandler;
	}
	 /**
	  * Default miss handler: replies nChannelNotFound with the requested channel name and request
	  * id, and ignores send failures.
	  */
	 public static class UserFindHandler implements nMissingStoreHandler
	 {


		@Override
		public void userFind(fBaseConnection connection, nUserFind event)
		{
			nSynchronous nsEvent = new nExceptionEvent(nExceptionFactory.nChannelNotFound,"Find : "+event.getChannelAttributes().getName(), event.getRequestId());  
	      try
	      {
	        sendReply(connection, nsEvent);
	      }
	      catch (Exception e) {}
		}
		 
	 }
	 	
	static
	{
		myMissingHandler = new UserFindHandler();
	}
	/**
	 * Registers this handler for 18 event ids. The switch in handleEvent has no case labelled
	 * PUBLISHED.
	 */
	public void registerForEvents(nEventDispatcher aDispatcher)
 	{
 		fLogger.log.report(fLogger.sSuccess, "Registering User event handler");
 		aDispatcher.addEventHandler(nEventFactory.PUBLISH_REQUEST, this, "Publish");
 		aDispatcher.addEventHandler(nEventFactory.PUBLISHED, this, "Publish");
 		aDispatcher.addEventHandler(nEventFactory.PURGE, this, "Purge");
 		aDispatcher.addEventHandler(nEventFactory.GET_LAST_EID, this, "Get Last EID");
 		aDispatcher.addEventHandler(nEventFactory.USER_FIND, this, "Find");
 		aDispatcher.addEventHandler(nEventFactory.USER_DISCONNECT, this, "User Disconnect");
 		aDispatcher.addEventHandler(nEventFactory.SERVER_DISCONNECT, this, "Server Disconnect");
 		aDispatcher.addEventHandler(nEventFactory.SERVER_HANDSHAKE, this, "Request Handshake");
 		aDispatcher.addEventHandler(nEventFactory.USER_CONNECTION_REQUEST, this, "Channel Connection listener");
 		aDispatcher.addEventHandler(nEventFactory.USER_FLOW_CONTROL, this, "Client Flow control request");
 		aDispatcher.addEventHandler(nEventFactory.USER_GET_CHANNEL_LIST, this, "Get a list of channels/queues");
 		aDispatcher.addEventHandler(nEventFactory.USER_GET_JOIN, this, "Get a list of joins for a channel");
 		aDispatcher.addEventHandler(nEventFactory.CLIENT_CANCEL_REQUESTS, this, "Cancels any outstanding client requests");
 		aDispatcher.addEventHandler(nEventFactory.GET_LAST_STORED_EID, this, "Get Last Stored EID");
 		aDispatcher.addEventHandler(nEventFactory.BATCH_PUBLISH, this, "Handle batched publishing");
 		aDispatcher.addEventHandler(nEventFactory.PING, this, "Handle ping requests");
 		aDispatcher.addEventHandler(nEventFactory.HASQUORUM, this, "Handle quorum status checks");
 		aDispatcher.addEventHandler(nEventFactory.REMOTE_CLIENT_STATE, this, "Handle Remote Connection State Changes");
  }
	/**
	 * newSessionId is used only by the handshake. Every branch falls through to return false.
	 */
	public boolean handleEvent(nRequestHandler aHandler, nEvent event , long newSessionId)
  {
    int keyId = event.getId();
    fBaseConnection connection = aHandler.getConnection();
    fSubject subject = connection.getSubject();
      switch (keyId)
      {
      case nEventFactory.USER_GET_CHANNEL_LIST:
        nGetChannelList gcl = (nGetChannelList) event;
        
        // A null list means "list channels", optionally filtered by folder. A supplied list means
        // "look up these channels".
        if (gcl.getChannelList()== null)
        {
          getList(connection, gcl);
        }
        else
        {
          findList(connection, gcl);
        }
        break;
      case nEventFactory.USER_GET_JOIN:
        int requestID = 0;
        if (event instanceof nGetJoin)
        {
          requestID = ((nGetJoin)event).getRequestId();
        }
        // Join listing is gated by realm-level REALM_ADMIN, not by any channel permission. A
        // denial replies nSecurity with the request id.
        if (aTlr.getLocalRealmNode().check(subject, nSecureRealm.REALM_ADMIN))
        {
          getJoin(connection, (nGetJoin) event);
        }
        else
        {
          fLogger.log.report(fLogger.sSecurity, "nServerEventHandler: SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation :GetJoin");

          nSecurity sec = new nSecurity("SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : GetJoin", requestID);
          try
          {
            sendReply(connection, sec);
          }
          catch (Exception e)
          {
          }
        }
        break;
      case nEventFactory.USER_FLOW_CONTROL:
        flowControl(connection, (nFlowControl) event);
        break;
      case nEventFactory.GET_LAST_EID:
        getLastEid(connection, (nGetLastEID) event, subject);
        break;
      // The ping is written back unchanged.
      case nEventFactory.PING:
        try
        {
          sendReply(connection, event);
        }
        catch (Exception e1) {}
        break;
      case nEventFactory.GET_LAST_STORED_EID:
        getLastStoredEid(connection, (nGetLastStoredEID) event, subject);
        break;
      case nEventFactory.USER_FIND:
        userFind(connection, (nUserFind) event);
        break;
      case nEventFactory.SERVER_DISCONNECT:
        servDisc(aHandler, (nServerDisconnect) event);
        break;
      case nEventFactory.PUBLISH_REQUEST:
        userPub(connection, (nPublished) event, subject);
        break;
      case nEventFactory.BATCH_PUBLISH:
          userBatchedPub(connection, (nBatchPublish) event, subject);
          break;
      case nEventFactory.USER_CONNECTION_REQUEST:
        channelConnectionListener((fConnection)connection, (nConnectionSubscribe) event, aHandler);
        break;
      case nEventFactory.PURGE:
        purgeEvent(connection, (nPurge) event, subject, false);
        break;
      case nEventFactory.USER_DISCONNECT:
        userDisc(connection);
        break;
      case nEventFactory.SERVER_HANDSHAKE:
    	// Needs REALM_ALLOW_ACCESS. On denial only an nSecurity reply is sent, and this handler
    	// does not close the connection.
    	if (aTlr.getLocalRealmNode().check(subject, nSecureRealm.REALM_ALLOW_ACCESS))
  	      {
    		  serverHandshake(aHandler, connection, (nServerHandshake)event, subject, newSessionId);
	      }
	      else
	      {
	          int requestId = ((nServerHandshake)event).getRequestId();
	        	nSecurity nsEvent = new nSecurity("RealmACLAccess",  requestId);
				try
				{
					sendReply(connection, nsEvent);
				}
				catch (Exception e)
				{
				}
	      }
        break;
      case nEventFactory.HASQUORUM:
    	  handleQuorumCheck(aHandler,connection,event);
        break;
      case nEventFactory.REMOTE_CLIENT_STATE:
  		  nRemoteClientStateEvent rcs = (nRemoteClientStateEvent)event; 
  		  // Forwarded to the state manager singleton. No reply is written.
  		  nClientConnectionStateManager.getsInstance().updateListeners(rcs);
  		  break;
      case nEventFactory.CLIENT_CANCEL_REQUESTS:
    	  cancelRequests(aHandler,connection,event);
          break;
      default:
        fLogger.log.report(fLogger.sFatal, "nUserEventHandler invoked for event unable to be handled " + event.getKey());
      }
      return false;
  }
	/**
	 * Sets the quorum flag only when the cluster is started and reports quorum. Otherwise the
	 * event goes back with whatever flag it already held. A write failure is logged.
	 */
	private static void handleQuorumCheck(nRequestHandler aHandler, fBaseConnection aConnection, nEvent aEvent)
	{
		if (nClusterManager.isStarted() && nClusterManager.getInstance().getStateManager().hasquorum())
		{
			((nHasQuorum)aEvent).setQuorum(true);
		}
		try
		{
			sendReply(aConnection, aEvent); 
		}	
		catch (Exception e)
		{
			fLogger.log.report(fLogger.sFailure, "Failure writing response to quorum check");
			fLogger.log.report(fLogger.sFailure,e);
		}
	}
  /**
   * Calls nQueueUserHelper.removeConnectionFromStore for this connection on every channel, then
   * echoes the request as the acknowledgement.
   */
  private static void cancelRequests(nRequestHandler aHandler, fBaseConnection connection, nEvent aEvent)
  {
	  fLogger.log.report(fLogger.sInformative,"Client requested termination of any outstanding requests");

	  Iterator<cChannelList> channelIterator = aTlr.getChannels();
	  while (channelIterator.hasNext())
	  {
		  nQueueUserHelper.removeConnectionFromStore(channelIterator.next(),connection,aHandler);
	  }
	  try
	  {
	      sendReply(connection, aEvent);
	  }catch (Exception ignored){}
  }
  /**
   * Looks the channel up by attributes id and checks CHANNEL_PUB for the subject. When allowed, it
   * stamps and prioritises the event and writes it to the fanout engine if the channel can store.
   * The callback, if any, is always notified and then cleared, so it fires once. A denial replies
   * nSecurity with the JS request id mapping. A missing channel replies nChannelNotFound with
   * request id 0.
   */
  public static void userPub(fBaseConnection aConnection, nPublished anEvent, fSubject aSubject)
  {
    long channelId = anEvent.getChannelAttributesId();
    cChannelList list = aTlr.get_nChannel(channelId);
    
    if (list != null)
    {
      if (list.check(aSubject, nChannelList.CHANNEL_PUB, false))
      {
    	  // Stamping runs only if the channel enables it. A header is created when absent, so the
    	  // three global flags always stamp onto a header that exists.
    	  if (list.getStampDictionary())
    	  {
    		  nHeader pubDetails = anEvent.getHeader();
    		  if (pubDetails == null)
    		  {
    			  pubDetails = new nHeader();
    			  anEvent.setHeader(pubDetails);
    		  }
    		  if (cConstants.sStampHost)
    		  {
    			  pubDetails.setPubHost(aSubject.getHostByte());
    		  }
    		  if (cConstants.sStampUser)
    		  {
    			  pubDetails.setPubName(aSubject.getUserByte());
    		  }
    		  if (cConstants.sStampTime)
    		  {
    		    if (cConstants.sHighPrecisionTimer)
    		    {
    		      // The timestamp is System.nanoTime divided by sHPTScale. Example: 7,000,000 ns
    		      // with a scale of 1,000,000 stamps 7.
    		      pubDetails.setTimestamp(System.nanoTime()/cConstants.sHPTScale);
    		    }
    		    else
    		    {
    		      pubDetails.setTimestamp(fTimer.currentTimeMillis());
    		    }
    		  }
    	  }
    	  list.checkAndSetDefaultEventPriority(anEvent); 
    	  checkRestarted(list);
    	  // The stored and fanned-out copy carries the PUBLISHED id, not the request's id.
    	  anEvent.setId(nEventFactory.PUBLISHED);
          // After writing, the engine's delay time puts this publishing thread to sleep when it is
          // positive. An interrupt just ends the sleep early.
          if (list.canStore())
    	  {
        	  list.getFanoutEngine().write(anEvent);
    		  long delay = list.getFanoutEngine().getDelayTime();
    		  if (delay > 0)
    		  {
    			  try
    			  { 
    				  fLogger.println("Delaying publisher since clients unable to maintain rate, delay : "+delay+"ms");
    				  Thread.sleep(delay);
    			  }catch (InterruptedException e)
    			  {
        			// Do nothing	    				  
    			  }
    		  }
    	  }
          else
          {
        	  // A full channel with sDelayPublishOnCapacity set only sleeps myPublishDelay. The
        	  // event is not written and no error is sent.
        	  if (cConstants.sDelayPublishOnCapacity)
			  {
				  try
				  {
					  Thread.sleep(cConstants.myPublishDelay);
				  }
				  catch (InterruptedException e)
				  {
				  }	  
			  }
        	  else
			  {
				  fAudit.log.audit(aSubject.toString(), list.getName() + " publish", fAudit.sChannelFailure, fAudit.sAccess, 0);
	
				  fLogger.log.report(fLogger.sSecurity, "Channel is full :" + aSubject.toString() + " Operation : Publish <" + list.getName() + "> not permitted");
	
				  nExceptionEvent exception = new nExceptionEvent(nExceptionFactory.nExceededLimit, "Channel is full :" + aSubject.toString() + " Operation : Publish <" + list.getName() + "> not permitted", anEvent.getId());
	
				  try
				  {
					  // With a callback, the limit error goes to it and the callback is cleared,
					  // so the success response below is skipped. Without one, the error is sent
					  // on the connection.
					  if (anEvent.getCallback() != null)
					  {
						  anEvent.getCallback().response(anEvent, exception);
						  anEvent.setCallback(null);
					  }
					  else
					  {
						  sendReply(aConnection, exception);
					  }
	
					  // On a queue, the publisher then sleeps sSyncDelay. If force-wait is not
					  // already set, this thread sets it for the sleep and clears it afterwards.
					  // Otherwise it just sleeps.
					  if (list.getAttributes().getChannelMode() == nConstants.CHAN_MODE_QUEUE )
					  {
						  if(!list.isForceWaitSet())
						  {
							  list.setForceWait(true);
							  Thread.sleep(nQueueEngine.sSyncDelay);
							  list.setForceWait(false);
						  }
						  else
						  Thread.sleep(nQueueEngine.sSyncDelay);
					  }
				  }
				  catch (Exception e1) 
				  {
					  fLogger.log.report(fLogger.sFailure,e1);
				  }        
			  }
          }
          // Reached after the stored path and both full-channel paths. A callback still set gets
          // the event itself as its response.
          if (anEvent.getCallback() != null)
          {
            anEvent.getCallback().response(anEvent, anEvent);
            anEvent.setCallback(null);
          }
      }
      else
      {
        fAudit.log.audit(aSubject.toString(), list.getName() + " publish", fAudit.sChannelFailure, fAudit.sAccess, 0);

        fLogger.log.report(fLogger.sSecurity, "SECURITY: No privilege for attempted operation:" + aSubject.toString() + " Operation : Publish <" + list.getName() + ">");
        nSecurity exception = new nSecurity("SECURITY: No privilege for attempted operation:" + aSubject.toString() + " Operation : Publish <" + list.getName() + ">", anEvent.getJSRequestIDMapping());
        try
        {
          sendReply(aConnection, exception);
        }
        catch (Exception e1)
        {
          fLogger.log.report(fLogger.sFailure,e1);
        }
        if (anEvent.getCallback() != null) 
        { 
          anEvent.getCallback().response(anEvent, exception);
          anEvent.setCallback(null);
        }
      }
    }
    else
    {
      nSynchronous response;
      try
      {
    	  // Request id 0 is used here, and the callback is told before the reply is sent.
    	  response = new nExceptionEvent(nExceptionFactory.nChannelNotFound, "publish", 0);
          if (anEvent.getCallback() != null)
          {
            anEvent.getCallback().response(anEvent, response);
            anEvent.setCallback(null);
          }
          sendReply(aConnection, response);
      }
      catch (Exception ignored) {}
    }
  }
	/**
	 * Same flow as userPub without callbacks. A priority outside 0 to 9 is replaced by the channel
	 * priority, so 12 becomes the channel value while 9 is kept. A denial or missing channel
	 * replies with request id 0. userBatchedPub calls this once per event and destination.
	 */
	public static void fanout(fBaseConnection aConnection, cChannelList list, nPublished anEvent, fSubject aSubject)
	{
		if (list != null)
		{
			if (list.check(aSubject, nChannelList.CHANNEL_PUB, false))
			{
				if (list.getStampDictionary())
				{
					nHeader pubDetails = anEvent.getHeader();
					if (pubDetails == null)
					{
						pubDetails = new nHeader();
						anEvent.setHeader(pubDetails);
					}
					if (cConstants.sStampHost)
					{
						pubDetails.setPubHost(aSubject.getHostByte());
					}
					if (cConstants.sStampUser)
					{
						pubDetails.setPubName(aSubject.getUserByte());
					}
					if (cConstants.sStampTime)
					{
					  if (cConstants.sHighPrecisionTimer)
					  {
	                      pubDetails.setTimestamp(System.nanoTime()/cConstants.sHPTScale);
					  }
					  else
					  {
					    pubDetails.setTimestamp(fTimer.currentTimeMillis());
					  }
					}
				}
				if (anEvent.getPriority() <0 || anEvent.getPriority() >9)
				{
					anEvent.setPriority(list.getPriority());
				}
				checkRestarted(list);
				anEvent.setId(nEventFactory.PUBLISHED);
                if (list.canStore())
				{

					list.getFanoutEngine().write(anEvent);
					long delay = list.getFanoutEngine().getDelayTime();
					if (delay > 0)
					{
						try
						{ 
							fLogger.log.report(fLogger.sInformative,"Delaying publisher since clients unable to maintain rate, delay : "+delay+"ms");
							Thread.sleep(delay);
						}catch (InterruptedException e)
						{
							// Do nothing	    				  
						}
					}
				}
				else
				{
					if (cConstants.sDelayPublishOnCapacity)
					{
						try
						{
							Thread.sleep(cConstants.myPublishDelay);
						}
						catch (InterruptedException e)
						{
						}	  
					}
					else
					{
						fAudit.log.audit(aSubject.toString(), list.getName() + " publish", fAudit.sChannelFailure, fAudit.sAccess, 0);

						fLogger.log.report(fLogger.sSecurity, "Channel is full :" + aSubject.toString() + " Operation : Publish <" + list.getName() + "> not permitted");

						nExceptionEvent exception = new nExceptionEvent(nExceptionFactory.nExceededLimit, "Channel is full :" + aSubject.toString() + " Operation : Publish <" + list.getName() + "> not permitted", anEvent.getId());

						try
						{
							sendReply(aConnection, exception);

							if (list.getAttributes().getChannelMode() == nConstants.CHAN_MODE_QUEUE )
							{
								if(!list.isForceWaitSet())
								{
									list.setForceWait(true);
									Thread.sleep(nQueueEngine.sSyncDelay);
									list.setForceWait(false);
								}
								else
								Thread.sleep(nQueueEngine.sSyncDelay);
							}
						}
						catch (Exception e1) 
						{
							fLogger.log.report(fLogger.sFailure,e1);
						}  
					}
				}
			}
			else
			{
				fAudit.log.audit(aSubject.toString(), list.getName() + " publish", fAudit.sChannelFailure, fAudit.sAccess, 0);

				fLogger.log.report(fLogger.sSecurity, "SECURITY: No privilege for attempted operation:" + aSubject.toString() + " Operation : Publish <" + list.getName() + ">");
				nSecurity exception = new nSecurity("SECURITY: No privilege for attempted operation:" + aSubject.toString() + " Operation : Publish", 0);
				try
				{
					sendReply(aConnection, exception);
				}
				catch (Exception e1)
				{
					fLogger.log.report(fLogger.sFailure,e1);
				}
			}
		}
		else
		{
			nSynchronous response;
			try
			{
				response = new nExceptionEvent(nExceptionFactory.nChannelNotFound, "publish", 0);
				sendReply(aConnection, response);
			}
			catch (Exception e)
			{
			}
		}
	}
  /**
   * With publishToAll, every event goes to every destination: 2 events and 3 channel ids make 6
   * fanout calls. Otherwise event i goes to chanIds[i], so chanIds must be at least as long as the
   * event array. A synchronous batch gets one ack after all calls, however each publish turned
   * out.
   */
  public static void userBatchedPub(fBaseConnection aConnection, nBatchPublish anEvent, fSubject aSubject)
  {
    long[] chanIds = anEvent.getDestinations();
    nPublished[] pubs = anEvent.getEvents();
    if (anEvent.publishToAll())
    {
    	for (nPublished pub : pubs)
    	{
	    	for (long l : chanIds)
	        {
	      	cChannelList list = aTlr.get_nChannel(l);
	      	// Each destination gets its own clone, so setting the channel id and alias does not
	      	// change the copies sent to other channels.
	      	nPublished clone = (nPublished) pub.getClone();
	      	clone.setChannelAttributesId(l);
	      	if (list != null)
	      	{
	      	  clone.setResourceAlias(list.getAlias());
	      	}
	      	// A null list is still passed on, and fanout then replies channel-not-found for that
	      	// destination.
	      	fanout(aConnection, list, clone, aSubject);
	        }
    	}
    }
    else
    {
	    for (int i=0; i < pubs.length; i++)
	    {
	      long channelID = chanIds[i];
	      cChannelList list = aTlr.get_nChannel(channelID);
	      pubs[i].setChannelAttributesId(channelID);
	      if (list != null)
	      {
	        pubs[i].setResourceAlias(list.getAlias());
	      }
	      fanout(aConnection, list, pubs[i], aSubject);
	    }
    }
    if (anEvent.isSynchronous())
    {
    	try
    	{
    		// The ack's id is set to ACK_NAMEDSUB and it carries the batch's request id. It is
    		// written straight to the connection.
    		nAckEvent ack = new nAckEvent();
    		ack.setId(nEventFactory.ACK_NAMEDSUB);
    		ack.setRequestId(anEvent.getRequestId());
    		aConnection.write(ack);
    	}
    	catch (Exception  e)
    	{
    	}
    }
  }
  /**
   * Collects attributes under the channel read lock, which the finally releases even if iteration
   * throws. Hidden channels and names containing "-p2p/" are skipped. The reply is sent after the
   * lock is released.
   */
  private static void getList(fBaseConnection conn, nGetChannelList gcl)
  {
    Vector<nChannelAttributes> list = new Vector<nChannelAttributes>();
    try
    {
      aTlr.getChannelLock().allocateReadAccess();
      java.util.Iterator<cChannelList> enumeration = aTlr.getChannels();
      while (enumeration.hasNext())
      {
        nChannelList element = enumeration.next();
        
        // filter out hidden and reserved P2P channels
        if (element.isHidden() || element.getName().contains("-p2p/"))
          continue;
        
        // A plain prefix match on the full name: folder "/sales" keeps "/sales/eu" and also
        // "/salesforce". A channel whose attributes throw is skipped.
        String folder = gcl.getFolder();
        
        try
        {
          if (folder != null)
          {
            String cFolder = element.getAttributes().getFullName();
            if (cFolder.startsWith(folder))
              list.add(element.getAttributes());
          }
          else
          {
            list.add(element.getAttributes());
          }
        }
        catch (Exception e)
        {
        }
      }
    }
    finally
    {
    	aTlr.getChannelLock().deallocateReadAccess();
    }
    gcl.setChannelList(list);
    try
    {
      sendReply(conn, gcl);
    }
    catch (Exception e)
    {
      
    }
    
  }
  /**
   * Replaces each requested entry with the stored attributes found by name. Names with no channel
   * are dropped, so the reply can be shorter than the request.
   */
  private static void findList(fBaseConnection conn, nGetChannelList gcl)
  {
    Vector<nChannelAttributes> results = new Vector<nChannelAttributes>();
    Vector list = gcl.getChannelList();
    for (int i=0;i < list.size(); i++)
    {
      nChannelAttributes attr = (nChannelAttributes) list.elementAt(i);
      cChannelList chanList = aTlr.get_nChannel(attr.getName());
      if (chanList != null)
      {
        results.add(chanList.getAttributes());
      }
    }
    gcl.setChannelList(results);
    try
    {
      sendReply(conn, gcl);
    }
    catch (Exception e)
    {
      
    }
  }
  /**
   * Public entry point that takes ignoreACL from the event. handleEvent uses the private overload
   * with false, so client purges are always ACL-checked.
   */
  public static void purgeEvent(fBaseConnection connection, nPurge purge, fSubject subject)
  {
	  purgeEvent(connection, purge, subject, purge.getIgnoreACL());
  }
  /**
   * A synchronous purge replies with itself on success, while an asynchronous one replies only on
   * error. The purge itself runs on the raw start and end EIDs. It can also reach shared named
   * queues and joins, and purge listeners are notified only when the event count changes.
   */
  private static void purgeEvent(fBaseConnection connection, nPurge purge, fSubject subject, boolean ignoreACL)
  {
	  nSynchronous nsEvent = null;
	  if (purge.isSynchronous())
	  {
		  nsEvent = purge;
	  }
	  cChannelList list = aTlr.get_nChannel(purge.getChannelAttributesId());
		if (list != null )
		{
			if (ignoreACL || list.check(connection.getSubject(), nChannelList.CHANNEL_PURGE, false))
			{

				if (fAudit.log.willAudit(fAudit.sChannelSuccess))
				{
					fAudit.log.audit(subject.getKey(), list.getName() +" Purge", fAudit.sChannelSuccess, fAudit.sAccess, 0);
				}

				String selector = purge.getSelector();
				// An empty selector is treated as none, so the purge runs without a filter.
				if (selector != null && selector.length() == 0)
                  selector = null;
				fFilter filter = null;

				checkRestarted(list);
				long firstId = list.getFirstEID();
				long lastId = list.getLastEID();
				// firstId and lastId are clamped to the channel's range for the listener notice
				// only. Example: stored 100..500 and requested 50..300 notify 100..300.
				if (purge.getStartEID() > firstId)
				{
					firstId = purge.getStartEID();
				}
				if (purge.getEndEID() < lastId)
				{
					lastId = purge.getEndEID();
				}
				long count_before_purge = list.getNumberOfEvents();
				// If the selector fails to parse, the error reply replaces the success reply and
				// that purge call does not run.
				if (selector != null)
				{
					try
					{
						filter = new fFilter("Composite Filter");
						filter.addRule(new MessageFilter(selector).createFilter(), 3);
						list.purgeEvents(purge.getStartEID(), purge.getEndEID(), filter);
					}
					catch (Throwable e)
					{
						fLogger.log.report(fLogger.sFailure,e);
						nsEvent = new nExceptionEvent(nExceptionFactory.nSelectorParser, e.getMessage(), purge.getRequestId());
					}
				}
				else
				{
					list.purgeEvents(purge.getStartEID(), purge.getEndEID(), null);
				}

				// Shared named subscribers are snapshotted under the named manager's lock. Each
				// shared one's queue is then purged outside the lock, and nBaseClientException is
				// ignored.
				if(purge.getPurgeSharedNamedObjectsFlag())
				{
				  List localEntries;
				  synchronized(list.getNamedManager())
				  {
				    localEntries = new ArrayList(list.getNamedManager().get());
				  }
				  Iterator it = localEntries.iterator();
				  while(it.hasNext())
				  {
				    nNamedSubscriber nsub = (nNamedSubscriber)it.next();
				    // check if the named object is shared
				    if(nsub.isShared())
				    {
				      // get the joined queues
						  long sharedQueueID = nsub.getSharedQueueID();
				      cChannelList fedQueue = aTlr.get_nChannel(sharedQueueID);
						  if (fedQueue != null)
						  {
						    try
						    {
						      purgeEventFromJoin(connection, list.getAttributes().getFullName(), purge.getStartEID(), purge.getEndEID(), filter, fedQueue, subject);
						    }
						    catch(nBaseClientException e)
						    {
						    }
						  }
				    }
				  }
				}
				
				if (purge.getPurgeJoinsFlag())
				{
					try
					{
					 	purgeEventFromJoins(connection, list.getAttributes().getFullName(),list.getJoins(),purge.getStartEID(),purge.getEndEID(),filter, subject);
					}
					catch (Throwable e)
					{
						fLogger.log.report(fLogger.sFailure,e);
					}
				}
				if (count_before_purge != list.getNumberOfEvents())
				{
					fBaseConnection[] conns = list.getPurgeListeners();
					if (conns != null && conns.length > 0)
					{
						for(fBaseConnection conn : conns)
						{
							// Each listener gets its own nPurge with request id -1, so it is not
							// matched as a reply to any request.
							nPurge purgeEvent = new nPurge(list.getAttributes(), firstId, lastId, selector, purge.getPurgeJoinsFlag());
							purgeEvent.setRequestId(-1);
							try
							{
								conn.write(purgeEvent);
							}	
							catch (Exception e)
							{
								
							}
						}
					}
				}
			}
			else
			{
				fAudit.log.audit(subject.toString(), list.getName() + " Purge", fAudit.sChannelFailure, fAudit.sAccess, 0);
				fLogger.log.report(fLogger.sSecurity, "SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : Purge <" + list.getName() + ">");
				nsEvent = new nSecurity("SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : Purge", purge.getRequestId());
			}

		}
		else
		{
			nsEvent = new nExceptionEvent(nExceptionFactory.nChannelNotFound, "purgeEvent", purge.getRequestId());
		}

		try
		{
			if (nsEvent != null)
			{
				sendReply(connection, nsEvent);
			}

			// The callback gets nsEvent, which is null for an asynchronous purge that succeeded.
			if (purge.getCallback() != null)
			{
				purge.getCallback().response(purge, nsEvent);
			}

		}
		catch (Exception ex1) { fLogger.log.report(fLogger.sFailure,"Exception: Failed to send reply, Operation : Purge"); }
	}
	
	/**
	 * Walks the join list recursively. Only local join handlers that allow purge requests are
	 * followed. Each one purges its destination and then that destination's own joins with the
	 * same range and filter.
	 */
	private static void purgeEventFromJoins(fBaseConnection connection, String channelName, Vector<nJoinHandler> joins, long firstId, long lastId, fFilter filter, fSubject subject)
	{
		for (int i = 0; (joins != null && i < joins.size()); i++)
		{
			Object o = (Object)joins.elementAt(i);
			if (o instanceof nLocalJoinEventHandler)
			{
				nLocalJoinEventHandler handler  = (nLocalJoinEventHandler)o;
				if (handler.allowPurgeRequests())
				{
					cChannelList fedQueue = aTlr.get_nChannel(handler.getDestination().getUniqueId());
					purgeEventFromJoin(connection,channelName, firstId, lastId, filter, fedQueue, subject);
					purgeEventFromJoins(connection, channelName, fedQueue != null ? fedQueue.getJoins() : null, firstId, lastId, filter, subject);
				}
			}
		}
	}
	/**
	 * Needs CHANNEL_PURGE on the target for the connection's subject. It purges across the
	 * target's whole EID range, because the selector limits the purge to events joined from orig
	 * within startId..endId. Failures are logged and no reply is sent from here.
	 */
	private static void purgeEventFromJoin(fBaseConnection connection,String orig, long startId, long endId, fFilter filter, cChannelList fedQueue, fSubject subject)
	{
		if (fedQueue != null)
		{
			if (fedQueue.check(connection.getSubject(), nChannelList.CHANNEL_PURGE, false))
			{
				if (fAudit.log.willAudit(fAudit.sChannelSuccess))
				{
					fAudit.log.audit(subject.getKey(), fedQueue.getName() +" Purge", fAudit.sChannelSuccess, fAudit.sAccess, 0);
				}
				try
				{
				  long firstId = fedQueue.getFirstEID();
				  long lastId = fedQueue.getLastEID();
				   // Example: orig "/a", 10..20 gives "nrvjoin.orig.chan = '/a' AND
				   // nrvjoin.orig.eid >= 10 AND nrvjoin.orig.eid <= 20".
				   String selector = new String("nrvjoin.orig.chan = '"+orig+"' AND nrvjoin.orig.eid >= "+startId+" AND nrvjoin.orig.eid <= "+endId);
				   fFilter f = new fFilter("Composite Filter");
				   f.addRule(new MessageFilter(selector).createFilter(), 3);
				   // put original filter on purge request
				   if (filter != null && filter.toString().equals("") == false)
			       {
					   f.addRule(filter, 3);
			       }
				   fedQueue.purgeEvents(firstId, lastId, f);
				}
				catch (Throwable e)
				{
					fLogger.log.report(fLogger.sFailure,e);
				}
			}
			else
			{
				fAudit.log.audit(subject.toString(), fedQueue.getName() + " Purge", fAudit.sChannelFailure, fAudit.sAccess, 0);
				fLogger.log.report(fLogger.sSecurity, "SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : Purge <" + fedQueue.getName() + ">");
			}
		}
	}
  private static void getLastEid(fBaseConnection connection, nGetLastEID evt, fSubject subject)
  {
    cChannelList list = aTlr.get_nChannel(evt.getChannelAttributesId());
    nSynchronous response;
    if (list != null)
    {
    	checkRestarted(list);
    	// The hidden flag is passed into the channel check. A hidden channel that still fails
    	// falls back to a local realm check with permission value 8L.
    	boolean result = list.check(connection.getSubject(), nChannelList.CHANNEL_LAST_EID, list.isHidden());
		if (!result && list.isHidden())
		{
			result = aTlr.getLocalRealmNode().check(connection.getSubject(), 8L);
		}
		if (result)
      {
        if (fAudit.log.willAudit(fAudit.sChannelSuccess))
        {
          fAudit.log.audit(subject.toString(), list.getName() + " GetLastEID", fAudit.sChannelSuccess, fAudit.sAccess, 0);
        }
        evt.setEID(list.getLastEID());
        // The event count is narrowed from the manager's count to int.
        evt.setEventCount((int)list.getEventManager().getNoEvents());
        response = evt;
      }
      else
      {
        fAudit.log.audit(subject.toString(), list.getName() + " GetLastEID", fAudit.sChannelFailure, fAudit.sAccess, 0);
        fLogger.log.report(fLogger.sSecurity, "SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : LastEID <" + list.getName() + ">");
        response = new nSecurity("SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : LastEID", evt.getRequestId());
      }
    }
    else
    {
      fLogger.log.report(fLogger.sSecurity, "Can not locate channel : LastEID");
      response = new nExceptionEvent(nExceptionFactory.nChannelNotFound, "LastEID", evt.getRequestId());
    }
    try
    {
      sendReply(connection, response);
    }
    catch (Exception ex1) {}
  }
  private static void getLastStoredEid(fBaseConnection connection, nGetLastStoredEID evt, fSubject subject)
  {
    cChannelList list = aTlr.get_nChannel(evt.getChannelAttributesId());
    nSynchronous response;
    if (list != null)
    {
    	checkRestarted(list);
    	// Unlike getLastEid, false is passed as the third argument. A hidden channel still gets
    	// the realm fallback below.
    	boolean result = list.check(connection.getSubject(), nChannelList.CHANNEL_LAST_EID, false);
		if (!result && list.isHidden())
		{
			result = aTlr.getLocalRealmNode().check(connection.getSubject(), 8L);
		}
		if (result)
      {
        if (fAudit.log.willAudit(fAudit.sChannelSuccess))
        {
          fAudit.log.audit(subject.toString(), list.getName() + " GetLastStoredEID", fAudit.sChannelSuccess, fAudit.sAccess, 0);
        }
        // The EID is the event manager's last stored key, not the channel's last EID.
        evt.setEID(list.getEventManager().getLastStoredKey());
        response = evt;
      }
      else
      {
        fAudit.log.audit(subject.toString(), list.getName() + " GetLastStoredEID", fAudit.sChannelFailure, fAudit.sAccess, 0);
        fLogger.log.report(fLogger.sSecurity, "SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : LastStoredEID <" + list.getName() + ">");
        response = new nSecurity("SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : LastStoredEID", evt.getRequestId());
      }
    }
    else
    {
      fLogger.log.report(fLogger.sSecurity, "Can not locate channel : LastStoredEID");
      response = new nExceptionEvent(nExceptionFactory.nChannelNotFound, "LastStoredEID", evt.getRequestId());
    }
    try
    {
      sendReply(connection, response);
    }
    catch (Exception ex1) {}
  }
  /**
   * Replies with the handshake event itself after filling in the session id, realm, cluster and
   * buffer details. It records the client's details on the handler and may send a master redirect
   * or the timeout values next. If the cluster is required but not running, the reply is
   * nClusterNotReady and the connection is closed about 100 ms later.
   */
  private static void serverHandshake(nRequestHandler handler, fBaseConnection aConnection, nServerHandshake anEvent, fSubject subject, long newSessionID)
  { 
	nSynchronous response = anEvent;
	long session=anEvent.getSessionId();
	// A nonzero session id from the client closes its old session before the new id is assigned.
	if (session != 0)
	{
		fLogger.println(fLogger.sInformative,"Session reconnection for "+Long.toHexString(session)+" changing to "+Long.toHexString(newSessionID));
		cUserRequestHandler.closeOldSession(session);
	}
	if (aConnection instanceof fConnection)
	{
		((fConnection)aConnection).setBufferCompression(anEvent.isCompressedBuffers());
	}

	handler.setMulticastSupported(anEvent.isMulticastSupport());
	anEvent.setSessionId(newSessionID);
	anEvent.setTransactionTTL(cTXConfiguration.getMaxTTL());
	anEvent.setRealmName(aTlr.getLocalRealm());
	anEvent.setMemberOfCluster(nClusterManager.isStarted());
    if (nClusterManager.isStarted() && anEvent.sendMasterRealm())
    {
      anEvent.setMasterRealm(nClusterManager.getInstance().getMasterName());
    }

	boolean reportString = false;
	if (anEvent.isEnableDataStream())
	{
	  String streamIdString = anEvent.getDataStreamId();
	  // When no stream id is supplied, a new one is generated. A supplied id is kept and flagged
	  // for reporting as a reconnection.
	  if (streamIdString == null || streamIdString.length() == 0)
	  {
	    // Generate a key for this client that they can use if they disconnect later
		streamIdString = fCookieGenerator.generateHardenedSessionId("", anEvent.getClientHostName(), anEvent.getClientUser(), 20);
	  }
	  else
	  {
        fLogger.println(fLogger.sWarning, "SECURITY: Data Stream ID reconnected "+streamIdString+" for Subject "+subject.toString());
        reportString = true;
	  }
	  anEvent.setDataStreamId(streamIdString);
	}
	fPrincipal pp = subject.getPrincipals().elementAt(0); 
	String connectionStr = pp.getName();
	// The first principal's name is split at its first '@', and it must contain one. "alice@host1"
	// gives user "alice" and host "host1".
	int index = connectionStr.indexOf("@");
	String host = connectionStr.substring(index + 1);
	String name = connectionStr.substring(0,index);
	
	anEvent.setClientHostName(host);
	anEvent.setClientUser(name);
	
	
	anEvent.setMaxBufferSize(cConstants.getMaxBufferSize());
	anEvent.setServerRNames(cDriverManager.getInstance().getPublicInterfaces());
	
 	boolean continueChecks = true;
	// Applies only when the client asked to disconnect on cluster failure or to follow the master,
	// and the cluster is started but not running. continueChecks=false then skips recording client
	// details and the redirect.
	if ((anEvent.getDisconnectIfClusterFails() || anEvent.isFollowTheMaster()) && nClusterManager.isStarted() && !nClusterManager.getInstance().isClusterRunning())
	{
		response = new nExceptionEvent(nExceptionFactory.nClusterNotReady, "SECURITY: Disconnected since no cluster has been formed yet", anEvent.getRequestId());
		fLogger.log.report(fLogger.sSecurity, "SECURITY: Disconnected since no cluster has been formed yet");
		continueChecks=false;
	}
      if (continueChecks && handler instanceof cUserRequestHandler)
      {
    	  cUserRequestHandler cHandler = (cUserRequestHandler)handler;
    	  cHandler.setJavaVer(anEvent.getJavaVersion());
    	  cHandler.setOSVer(anEvent.getOSVersion());
    	  cHandler.setOSName(anEvent.getOSName());
    	  cHandler.setBuildDate(anEvent.getBuildDate());
    	  cHandler.setBuildName(anEvent.getBuildName());
    	  cHandler.setMulticastSupported(anEvent.isMulticastSupport());
    	  cHandler.setRequestHighPriorityRead(anEvent.isRequestPriorityConnection());
    	  cHandler.logOnReport(anEvent);
      }
  	  // getJavaVersion must be non-null here. A value containing "flex" in any case marks an
  	  // fConnection as Flex.
  	  if (anEvent.getJavaVersion().toLowerCase().trim().contains("flex"))
      {
    	  if (aConnection instanceof fConnection)
    	  {
    		  ((fConnection)aConnection).setIsFlex(true);
    	  }
      }

      boolean bFollowTheMaster = anEvent.isFollowTheMaster();
      // The flag is cleared and set back only once a master redirect is obtained. The reply then
      // tells the client whether a redirect follows.
      anEvent.setFollowTheMaster(false);
      nServerRedirect redirect = null;

	  if (continueChecks && bFollowTheMaster  && nClusterManager.isClusterActive() && !nClusterManager.getInstance().isMaster())
	  {
		try
		{
          redirect=nClusterManager.getInstance().getMasterRedirect();
		  anEvent.setFollowTheMaster(true);
		}
		catch (Exception e)
		{
			fLogger.println(fLogger.sFatal,"Attempted to redirect client connection as they had interest in followTheMaster however raised exception "+e.getMessage());
			redirect = null;
			anEvent.setFollowTheMaster(false);
		}
	  }
      try
      {
          anEvent.clearServerDetails();
    	  sendReply(aConnection, response);
          // The redirect is sent after the handshake reply. Timeouts and data-stream registration
          // happen only when there is no redirect.
          if(redirect!=null)
          {
        	  sendReply(aConnection, redirect);
          }
          else
          {
	    	  if (aConnection instanceof fConnection) 
	    	  {
	    		  if (((fConnection)aConnection).getDriver().sendTimeOutEvent())
	    		  {
	    			  sendTimeouts(aConnection);
	    		  }
	    	  }
        	  if (anEvent.isEnableDataStream())
        	  {
        		  handler.setRegisteredForStreamData(anEvent.isEnableDataStream(), anEvent.getDataStreamId(), anEvent.isAdmin(), reportString);
        	  }
          }
      }
      catch (Exception ex)
      {
    	  fLogger.println(fLogger.sFailure, ex);
      }

	if(!continueChecks)
	{
	  // The close comes 100 ms after the reply was handed to sendReply, with the exception text
	  // set first on connections that hold one.
	  try { Thread.sleep(100); } catch (InterruptedException ignored) { }
	  if ( handler.getConnection() instanceof fExceptionHandler)
	  {
		  ((fExceptionHandler)handler.getConnection()).setException(
			  new Exception("SECURITY: Disconnected since no cluster has been formed yet"));
	  }
	  handler.close();
	}
  }
  /**
   * Builds an nTimeOutUpdate from cConstants with the named-event timeout fixed at 0. It publishes
   * it on the timeout channel to this one connection only, wrapped in a new nPublished. Nothing is
   * sent if the channel does not exist.
   */
  private static void sendTimeouts(fBaseConnection aConnection) throws Exception	
  {
	    long clientEventTimeout = cConstants.getEVENTWAIT();
	    long namedEventTimeout = 0;
	    long txTimeOut = cConstants.getTXPUBWAIT();
	    long heartbeatTimeout = fConnection.getKeepAlive();
	    int subscriberLowWaterMark = cConstants.getSubLowWater();
	    int subscriberHighWaterMark = cConstants.getSubHighWater();
	    int subscriberblockLimit = cConstants.getBlockLimit();
	    int subscriberAccessWaitLimit = cConstants.getAccessWaitLimit();
        int subscriberOverrideLimit = cConstants.getPushWaitLimit();
	    nTimeOutUpdate tou = new nTimeOutUpdate(
	    	clientEventTimeout,
	    	namedEventTimeout,
	    	txTimeOut,
	    	heartbeatTimeout,
	    	subscriberLowWaterMark,
	    	subscriberHighWaterMark,
	    	subscriberblockLimit,
	    	subscriberAccessWaitLimit,
	    	subscriberOverrideLimit);
	    
		cChannelList list = tlr.getInstance().get_nChannel("/RealmSpecific/NirvanaTimeoutChannel");
		if (list != null)
		{
	    	nHandler.checkRestarted(list);
		    long channelAttributesId = list.getAttributes().getUniqueId();
		    nPublished np = new nPublished(channelAttributesId, null, tou.toBytes(), (byte)2, null, 0, true, null);
		    aConnection.write(new nPublished(np));
		}
  }
  private static void getJoin(fBaseConnection conn, nGetJoin anEvent)
  {
    nSynchronous response = anEvent;
    cChannelList list = aTlr.get_nChannel(anEvent.getChannelAttributesId());
    if (list != null)
    {
      nChannelAttributes attr = list.getAttributes();
      Vector<nJoinInformation> schedule = new Vector<nJoinInformation>();
      String sourceChannel = attr.getName();
      // When names are case-insensitive, the source name is lowercased before being compared with
      // each handler's channel names as stored.
      if (!cConstants.isCaseSensitive())
        sourceChannel = sourceChannel.toLowerCase();
      ArrayList<nJoinHandler> vec = aTlr.getJoinElements();
      for (int i=0; i < vec.size(); i++)
      {
        nJoinHandler eh = vec.get(i);
        if (eh.getSource().getName().equals(sourceChannel))
        {
          nChannelAttributes destAttr = eh.getDestination();
          String name =  destAttr.getName();
          if (destAttr.getRealm() != null && !destAttr.getRealm().getName().equals(aTlr.getLocalRealm()))
          {
            name = destAttr.getName() + "@"+destAttr.getRealm().getName();
          }
          schedule.addElement(new nJoinInformation(name, eh.getHopCount(), eh.getSelector(), true, eh.getLastEID(), eh.allowPurgeRequests(), eh.isArchival()));
        }
        else if (eh.getDestination().getName().equals(sourceChannel))
        {
          nChannelAttributes srcAttr = eh.getSource();
          String name =  srcAttr.getName();
          if (srcAttr.getRealm() != null && !srcAttr.getRealm().getName().equals(aTlr.getLocalRealm()))
          {
            name = srcAttr.getName() + "@"+srcAttr.getRealm().getName();
          }
          schedule.addElement(new nJoinInformation(name, eh.getHopCount(), eh.getSelector(), false, eh.getLastEID(),eh.allowPurgeRequests(), eh.isArchival()));
        }
      }
      ArrayList joins = aTlr.getRJoins();
      // Unlike getJoinInfo, the remote join list must be non-null here.
      for (int i=0; i < joins.size();i++)
      {
        cRemoteJoinInfo handler = (cRemoteJoinInfo)joins.get(i);
        if (handler.getDestination().equals(list.getName()))
        {
          schedule.addElement(new nJoinInformation(handler.getSource(), 0, null, false, handler.getUpdateEid(),true,false));
        }
      }
      nJoinInformation[] info = new nJoinInformation[schedule.size()];
      for (int i = 0; i < schedule.size(); i++)
      {
        info[i] = schedule.elementAt(i);
      }
      anEvent.setInfo(info);
    }
    else
    {
      response = new nExceptionEvent(nExceptionFactory.nChannelNotFound, "getJoin", anEvent.getRequestId());
    }
    try
    {
      sendReply(conn, response);
    }
    catch (Exception e)
    {
      conn.close();
    }
  }
  /**
   * The lookup name is taken before the namespace translation, which can change fAttr's realm. A
   * channel in another realm either redirects to that realm or replies nUnknownRealm. A local hit
   * replies with the stored attributes, and a miss goes to myMissingHandler.
   */
  private static void userFind(fBaseConnection connection, nUserFind anEvent)
  {
     
    nChannelAttributes fAttr = anEvent.getChannelAttributes();
    String store = fAttr.getName();
    if (!cConstants.isCaseSensitive())
      store = store.toLowerCase();
     
    nNameSpaceRules.translate(fAttr, aTlr.get_nRealms());
     
    if (fAttr.isExternal())
    {
       nRealm srcRealm = fAttr.getRealm();
       if (!srcRealm.getName().equals(aTlr.getLocalRealm()))
       {
         if (aTlr.contains_nRealm(srcRealm.getName()))
         {
           sendRedirect(connection, srcRealm, anEvent.getRequestId(), fAttr.getName());
         }
         else
         {
           fLogger.log.report(fLogger.sFailure, "Unable to locate remote realm:"+srcRealm);

           nExceptionEvent exception = new nExceptionEvent(nExceptionFactory.nUnknownRealm, "Find:"+srcRealm, anEvent.getRequestId());
           try
           {
             sendReply(connection, exception);
           }
           catch (Exception e1) {}
         }
         return;
       }
    }
     
    cChannelList eLister = aTlr.get_nChannel(store);
     
    if (eLister != null)
    {
      fLogger.log.report(fLogger.sInformative, "Found channel : "+store);
      checkRestarted(eLister);
      anEvent.setChannelAttributes(eLister.getAttributes());
      try
      {
        sendReply(connection, anEvent);
      }
      catch (Exception e1)
      {
        fLogger.log.report(fLogger.sFailure,e1);
      }
    }
    else
    {
      fLogger.println(fLogger.sInformative, "Channel could not be found : " + store+" for user "+connection.getSubject().toString());
      myMissingHandler.userFind(connection, anEvent);
    }
  }
  /**
   * Echoes the disconnect and then polls every 100 ms until the connection's queue is empty or 20
   * polls pass, about 2 seconds at most. It marks the connection with a clean-close exception and
   * closes the handler with true.
   */
  private static void servDisc(nRequestHandler handler, nServerDisconnect anEvent)
  {
    try
    {
      sendReply(handler.getConnection(), anEvent);
    }
    catch (Exception e)
    {
      // connection has been closed thread should be exiting
    }
    int count = 0;
    boolean waiting = true;
    while (waiting)
    {
      try
      {
        Thread.sleep(100);
        count++;
      }
      catch (InterruptedException ignored) { }
      if (handler.getConnection().getQueueSize() == 0 || count >= 20)
        waiting = false;
    }
    if (handler.getConnection() instanceof fExceptionHandler)
    {
		if(((fExceptionHandler)handler.getConnection()).getException() != null)
		{
    	 // The log line is written only when an exception was already set, before it is
    	 // overwritten.
    	 fLogger.log.report(fLogger.sSecurity,"Client session requested clean session close : "+handler.getConnection().getSubject().toString()+" ID "+handler.getConnection().getID());
		}
      ((fExceptionHandler)handler.getConnection()).setException(new nException("Client session requested clean session close"));
    }
    handler.close(true);
  }
  private static void userDisc(fBaseConnection caller)
  {
	    // Closes at once, with no reply.
	    caller.close();
  }
  /**
   * Channel id -1 toggles realm-wide connection notices on the handler. Otherwise, turning it on
   * adds this connection as a listener and sends one connection update for each current
   * subscriber, named subscriber and pending queue pop. Turning it off removes the listener. The
   * request is echoed either way, even when the channel is not found.
   */
  private static void channelConnectionListener(fConnection connection, nConnectionSubscribe anEvent, nRequestHandler handler)
  {
	long channelAttributesId = anEvent.getChannelAttributesId();
	if (channelAttributesId != -1)
	{
      cChannelList list = aTlr.get_nChannel(channelAttributesId);
      if (list != null)
	  {
        if (anEvent.getUpdateFlag())
        {
        	Vector<fBaseConnection> v = new Vector<fBaseConnection>();
			int count;
        	// Connections are snapshotted under the channel lock, and the updates are written
        	// outside it.
        	synchronized (list)
			{
                list.addConnectionListener(connection);
				nConnectionArray[] conns = list.getGroupedConnections();
				if(conns != null && conns.length > 0)
				{
					for(nConnectionArray aConns : conns)
					{
						fBaseConnection[] array = aConns.getArray();
						if (array != null && array.length > 0)
						{
							Collections.addAll(v, array);
						}
					}
				}
			}
			for (count = 0; count < v.size(); count++)
			{
				// These updates are sent only when the connection's factory is an nEventFactory.
				// The named and queue sections below cast it without checking.
				if (connection.getFactory() instanceof nEventFactory)
                {
					fBaseConnection lConn = v.elementAt(count);
                	nEventFactory factory = (nEventFactory)connection.getFactory();
                	nConnectionUpdate store = factory.getConnectionUpdate(list.getAttributes(), handler.getProtocol(), lConn.getID(), lConn.getSubject(), lConn.getSelector());
                	try
                	{
                		connection.write(store);
                	}
                	catch (Exception ignored){}
                }
				
			}

			List<nNamedSubscriber> namedSubs;
			synchronized (list.getNamedManager())
			{
				namedSubs = new ArrayList<nNamedSubscriber>(list.getNamedManager().get());
			}
			for(nNamedSubscriber sub : namedSubs)
			{
				fBaseConnection lConn = sub.getConnection();
				// Named subscribers with no connection, or one already held as a queue delivery,
				// are skipped. The named manager's list is copied under its lock first.
				if (lConn != null)
				{
					// skip named subscribers already reported through a queue delivery
					if (list.findQueueDelivery(lConn) == null)
					{
						nEventFactory factory = (nEventFactory)connection.getFactory();
						nConnectionUpdate store = factory.getConnectionUpdate(list.getAttributes(), handler.getProtocol(), lConn.getID(), lConn.getSubject(), lConn.getSelector()
								,sub.getName(), handler.getJavaVer(), handler.getOSVer(),
								  handler.getOSName(), handler.getBuildName(), handler.getBuildDate(),
								  handler.isMulticastSupported(), handler.requestPriorityRead());
						try
						{
							connection.write(store);
						}
						catch (Exception ignored)
						{

						}
					}
				}
			}
			
			// Pending queue deliveries are read under the channel lock. Each is reported with its
			// pop request's selector.
			synchronized (list)
			{
				for (int i =0; i<list.getQueueRequestsSize();i++)
				{
					nConnectionDelivery gd = list.getQueueDelivery(i);
					if (gd != null && gd instanceof nQueueDelivery)
					{
						nQueueDelivery q = (nQueueDelivery)gd;
						fBaseConnection lConn = q.getConnection();
						nPopQueue pq = (nPopQueue)q.getRequest();
				    	nEventFactory factory = (nEventFactory)connection.getFactory();
						nConnectionUpdate store = factory.getConnectionUpdate(list.getAttributes(), handler.getProtocol(), lConn.getID(), lConn.getSubject(), pq.getSelector());
			            try
			            {
			            	connection.write(store);
			            }
			            catch (Exception ignored)
			            {
			
			            }
					}
				}
			}
        }
		else
		{
        	list.delConnectionListener(connection);
		}
      }
    }
    else
    {
        if (anEvent.getUpdateFlag())
          handler.registerForConnections();
        else
          handler.deregisterForConnections();
    }
    try
    {
      sendReply(connection, anEvent);
    }
    catch (Exception e)
    {
      fLogger.log.report(fLogger.sFailure,e);
    }
  }
  /**
   * An unknown channel id is ignored, with no reply.
   */
  private void flowControl(fBaseConnection conn, nFlowControl event)
  {
    cChannelList list = aTlr.get_nChannel(event.getChannelId());
    if (list != null)
    {
      if (event.isFlowOn()) // Client flow is on resume broadcast
      {
    	  handleFlowOn(conn, list);
      }
      else // Client flow is off pause broadcast
      {
    	  handleFlowOff(conn, list);
      }
    }
  }
/**
 * Ignored for queues. A live subscriber is moved to the recovery connections, removed from the
 * channel, and resumed from lastEID+1 as a paused recovery. Otherwise it pauses any running
 * recovery, or else flags the connection's reconnection handler. If there is neither, it only
 * logs.
 */
private static void handleFlowOff(fBaseConnection conn, cChannelList list)
{
	synchronized (list)
	{
		if (list.getAttributes().getChannelMode() != nConstants.CHAN_MODE_QUEUE )
		{
			fBaseConnection connection = list.findConnection(conn.getID());
			if (connection != null)
			{
				list.putRecoveryConnection(connection);
				list.deleteConnection(connection, true, true);
				cRecoveryDaemon.getDaemon().startPausedRecovery(list.getLastEID()+1, connection, list);
			}
			else
			{// check to see if we are doing recovery
				if (cRecoveryDaemon.getDaemon().pauseRecovery(conn, list))
				{
					// nothing more to do
				}
				else
				{
					cClientReconnectionHandler rh = (cClientReconnectionHandler)conn.getDisconnectedList(list);
					if (rh != null)
					{
						rh.setFlowCtl(true);

					}
					else
					{
						fLogger.log.report(fLogger.sFailure, "FlowControl-Off command received for channel not subscribed to : "+list.getName() +" ID :"+conn.getID());
					}
				}
			}
		}
	}
	
}
/**
 * Waits first until the shared fanout executor has processed up to the position read on entry,
 * polling every 1 ms. For a queue, it then clears the reconnection handler's flag. Otherwise a
 * live connection that is not recovering needs nothing, and a paused recovery is resumed, or
 * failing that the reconnection handler's flag is cleared.
 */
private static void handleFlowOn(fBaseConnection conn, cChannelList list)
{
    nGenericFanoutExecutor exec = nGenericFanoutExecutor.getInstance();
    long eid = exec.getCurrentPosition();
    // Example: current position 120 with unprocessed position 115 keeps polling until the executor
    // reaches 120.
    if (eid != exec.getUnprocessedPosition())
    {
       try
       {
    	   Thread.sleep(1); 
       } 
       catch (InterruptedException e)
       {
       }
       // wait until the fanout executor has processed up to the current position
       while(eid > exec.getUnprocessedPosition())
       {
          try
          {
        	  Thread.sleep(1); 
          } 
          catch (InterruptedException e2)
          {
          }
       }
    }
	synchronized (list)
	{
		if (list.getAttributes().getChannelMode() == nConstants.CHAN_MODE_QUEUE)
		{
			cClientReconnectionHandler rh = (cClientReconnectionHandler)conn.getDisconnectedList(list);
			if (rh != null)
			{
				rh.setFlowCtl(false);
			}
			else
			{
				fLogger.log.report(fLogger.sFailure, "FlowControl-On command received for channel not subscribed to : "+list.getName() +" ID :"+conn.getID());
			}
			return;
		}
		// A connection that is live and not in recovery is already receiving events, so it only
		// logs and returns.
		if (list.containsConnection(conn) && !list.inRecovery(conn))
		{
			fLogger.log.report(fLogger.sFailure, "FlowControl-On request to start, yet we are already up to date");
			return;
		}
		if (cRecoveryDaemon.getDaemon().resumeRecovery(conn, list))
		{
			return;
		}
		cClientReconnectionHandler rh = (cClientReconnectionHandler)conn.getDisconnectedList(list);
		if (rh != null)
		{
			rh.setFlowCtl(false);
		}
		else
		{
			fLogger.log.report(fLogger.sFailure, "FlowControl-On command received for channel not subscribed to : "+list.getName() +" ID :"+conn.getID());
		}
	}
}
}
