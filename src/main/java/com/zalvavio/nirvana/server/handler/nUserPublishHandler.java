/*
 * Processes publish requests that arrive on a client connection, both single publishes and
 * batches. handleEvent dispatches on the event id: userPub handles one event, and userBatchedPub
 * spreads a batch over channels through fanout. Both paths look up the target channel with
 * aTlr.get_nChannel, check the subject's publish permission, and end in sendEvent. sendEvent
 * stamps the header, sets the priority, writes the event to the channel's fanout engine and holds
 * the publisher back when the channel lags or is full. Failures go back as replies on the
 * connection and, for single publishes, through the event's callback, which is cleared after its
 * one response.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nAckEvent;
import com.zalvavio.nirvana.base.events.nBatchPublish;
import com.zalvavio.nirvana.base.events.nChannelNotFoundExceptionEvent;
import com.zalvavio.nirvana.base.events.nChannelNotFoundExceptionEventFactory;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.fanout.nQueueEngine;
import com.zalvavio.nirvana.server.initialisation.nChannelQueueTask;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;


/**
 * This handler is responsible for processing events as they are received. It
 * can be invoked via the cDispatcher object.
 * 
 */
public class nUserPublishHandler extends nHandler
{

	/**
	 * {@inheritDoc}
	 * 
	 * Registers for the publish and batched publish events
	 */
	@Override
	public void registerForEvents(nEventDispatcher regSrv)
	{
	    com.zalvavio.nirvana.server.nConstants.logger.debug("Registering User event handler");
		// Each event id is bound to this handler together with a text description; the
		// single-publish and already-published ids share the same description.
		regSrv.addEventHandler(nEventFactory.PUBLISH_REQUEST, this, "Publish");
		regSrv.addEventHandler(nEventFactory.PUBLISHED, this, "Publish");
		regSrv.addEventHandler(nEventFactory.BATCH_PUBLISH, this, "Handle batched publishing");
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Passes the event to the cChannelList for processing, and then appends the
	 * published event to the cChannelList for distribution.
	 */
	@Override
    public boolean handleEvent(nRequestHandler hnd, nEvent download, long batchID)
	{
		int eventId = download.getId();

        fBaseConnection cnx = hnd.getConnection();
		fSubject subject = cnx.getSubject();
		
		// Only PUBLISH_REQUEST and BATCH_PUBLISH have a case here; any other registered id reaches
		// the return without doing anything.
		switch (eventId)
		{
		case nEventFactory.PUBLISH_REQUEST:
			this.userPub(cnx, (nPublished) download, subject);
			break;
		case nEventFactory.BATCH_PUBLISH : 
			this.userBatchedPub(cnx, (nBatchPublish) download, subject);
			break;
		}

		return false;
	}

    private void userPub(fBaseConnection cnx, nPublished download, final fSubject subject)
    {
        // A null result means no channel exists for the attributes id, and the request takes the
        // not-found branch at the bottom.
        cChannelList newList = aTlr.get_nChannel(download.getChannelAttributesId());
        if (newList != null)
        {
            // When checkPublishPaused reports true the request ends here, before the permission
            // check and without any callback response from this method.
            if (checkPublishPaused(cnx, "Publishing paused", download.getJSRequestIDMapping()))
            {
                return;
            }

            // Check pub permission
            if (!download.getIgnoreACL() && !newList.check(subject, nChannelList.CHANNEL_PUB, false))
            {
                // The denial is audited, logged and then sent to the client; the nSecurity event
                // carries the request's mapping id so the client can match it to its request.
                fAudit.log.audit(subject.toString(), newList.getName() + " publish", fAudit.sChannelFailure, fAudit.sAccess, 0L);
                com.zalvavio.nirvana.server.nConstants.logger.log("SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : Publish <" + newList.getName() + ">");
                nSecurity secure = new nSecurity("SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : Publish <" + newList.getName() + ">", download.getJSRequestIDMapping());
                try
                {
                    sendReply(cnx, secure);
                }
                catch (Exception e)
                {
                    com.zalvavio.nirvana.server.nConstants.logger.error(e);
                }
                // On denial both the connection reply and the callback receive the same nSecurity
                // event.
                if (download.getCallback() != null)
                {
                    download.getCallback().response(download, secure);
                    // We clear the callback as one only has to be told once of failure
                    download.setCallback(null);
                }
                return;
            }
            else // User has permission
            {
                // sendEvent may already answer the callback with a channel-full exception and
                // clear it. In that case the check below finds null, so no success response
                // follows a failure.
                sendEvent(download, newList, subject, cnx);
                if (download.getCallback() != null)
                {
                    download.getCallback().response(download, download);
                    // We clear the callback as one only has to be told once
                    download.setCallback(null);
                }
            }
        }
        else
        // Channel list not found
        {
            nChannelNotFoundExceptionEvent ex;
            try
            {
                // The callback is told before the reply is sent. If building the event or sending
                // the reply throws, the branch ends without logging.
                ex = nChannelNotFoundExceptionEventFactory.getEvent(cnx, download.getChannelAttributesId(), "publish", 0);
                if (download.getCallback() != null)
                {
                    download.getCallback().response(download, ex);
                    // We clear the callback as one only has to be told once of failure
                    download.setCallback(null);
                }
                sendReply(cnx, ex);
            }
            catch (Exception e)
            {
            }
            return;
        }
    }
    
    private void userBatchedPub(fBaseConnection cnx, nBatchPublish download, final fSubject subject)
    {
        // The destinations array holds channel ids. How they pair with the events depends on
        // publishToAll.
        long[] channels = download.getDestinations();
        nPublished[] events = download.getEvents();
        // With publishToAll, every event goes to every channel. For example, 3 events and 2
        // channels produce 6 clones, and the original events are never changed.
        if(download.publishToAll())
        {
            for (nPublished publish : events)
            {
                for (long j : channels)
                {
                    try
                    {
                        cChannelList node = aTlr.get_nChannel(j);
                        // Each channel gets its own clone, so setting the channel id and alias
                        // does not alter the event shared by the other channels.
                        nPublished clone = (nPublished) publish.getClone();
                        clone.setChannelAttributesId(j);
                        // The alias is set only for a channel that exists; a null node still
                        // reaches fanout, which replies with a not-found exception.
                        if (node != null)
                            clone.setResourceAlias(node.getAlias());
                        fanout(cnx, node, clone, subject);
                    }
                    catch (Throwable e)
                    {
                       // A failure on one event and channel pair is printed, and the loops go on
                       // with the next pair.
                       e.printStackTrace();
                    }
                }
            }
        }else{
            // Otherwise events[i] goes to channels[i] in place. If channels is shorter than
            // events, each extra index throws inside the try and is printed.
            for (int i = 0; i < events.length; i++)
            {
                try
                {
                    long channelID = channels[i];
                    cChannelList node = aTlr.get_nChannel(channelID);
                    events[i].setChannelAttributesId(channelID);
                    if (node != null)
                        events[i].setResourceAlias(node.getAlias());
                    fanout(cnx, node, events[i], subject);
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
        // The ack is written only after every event has been tried, whether or not any single
        // publish failed, and it echoes the batch's request id.
        if(download.isSynchronous()){
            try {
                nAckEvent reply = new nAckEvent();
                reply.setId(86);
                reply.setRequestId(download.getRequestId());
                cnx.write(reply);
            } catch (Exception fwlExc) {
                com.zalvavio.nirvana.server.nConstants.logger.warn(fwlExc);
            }
        }
    }
    
    /**
     * Unlike userPub, this path does not honour the ignore-ACL flag, does not check for a
     * publishing pause and does not use callbacks; errors go only to the connection.
     */
    private void fanout(fBaseConnection cnx, cChannelList node, nPublished published, fSubject subject)
    {
        if (node != null) // Channel list found
        {
            nChannelQueueTask.checkRestarted(node);
            if (node.check(subject, nChannelList.CHANNEL_PUB, false))
            {
                sendEvent(published, node, subject, cnx);
            }
            else
            {
                // Not authorised
                fAudit.log.audit(subject.toString(), node.getName() + " publish", fAudit.sChannelFailure, fAudit.sAccess, 0L);
                com.zalvavio.nirvana.server.nConstants.logger.log("SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : Publish <" + node.getName() + ">");
                // The security reply carries request id 0 because a batch entry has no per-request
                // mapping.
                nSecurity secure = new nSecurity("SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : Publish", 0);
                try
                {
                    sendReply(cnx, secure);
                }
                catch (Exception e)
                {
                    com.zalvavio.nirvana.server.nConstants.logger.error(e);
                }
            }
        }
        else
        // Channel list not found
        {
            try
            {
                sendReply(cnx, new nExceptionEvent(nExceptionFactory.nChannelNotFound, "publish", 0));
            }
            catch (Exception e)
            {
            }
        }
    }

    private void sendEvent(nPublished download, cChannelList newList, final fSubject subject, fBaseConnection cnx)
	{
	    // The restart check runs again here because userPub calls sendEvent directly, without
	    // going through fanout.
	    nChannelQueueTask.checkRestarted(newList);
	    
		// Publisher host, user and time are stamped only for channels that ask for it.
		if (newList.getStampDictionary())
			setupEvent(download, subject);
		newList.checkAndSetDefaultEventPriority(download);
		// The id is changed after the priority check, so the event written to the fanout engine
		// carries this id and not the request id it arrived with.
		download.setId(10);
		if (newList.canStore())
		{
		    newList.getFanoutEngine().write(download);
			// After a successful write the engine reports how far subscribers are behind. A
			// positive value blocks this publishing thread for that many milliseconds as
			// back-pressure.
			long delay = newList.getFanoutEngine().getDelayTime();
			if (delay > 0)
            {
			    try
			    {
			        com.zalvavio.nirvana.server.nConstants.logger.info("Delaying publisher since clients unable to maintain rate, delay : " + delay + "ms");
			        Thread.sleep(delay);
			    }
			    catch (InterruptedException e)
			    {
			        // The interrupt flag is restored so that callers further up can still see it.
			        Thread.currentThread().interrupt();
			    }
            }
		}
		else
		{
			// When the channel cannot store, this setting makes the handler sleep for a fixed
			// delay instead of reporting an error; on this path the event is not written to the
			// fanout engine.
			if (cConstants.sDelayPublishOnCapacity)
			{
				try {
					Thread.sleep(cConstants.myPublishDelay);
				}
				catch (InterruptedException ie)
				{
					
				}
			}
			else
			{
				fAudit.log.audit(subject.toString(), newList.getName() + " publish", fAudit.sChannelFailure, fAudit.sAccess, 0L);
				com.zalvavio.nirvana.server.nConstants.logger.log("Channel is full :" + subject.toString() + " Operation : Publish <" + newList.getName() + "> not permitted");
				nExceptionEvent ex = new nExceptionEvent(nExceptionFactory.nExceededLimit, "Channel is full :" + subject.toString() + " Operation : Publish <" + newList.getName() + "> not permitted", download.getId());
				try
				{
				    // The failure goes to the callback when one exists and to the connection
				    // otherwise, never to both.
				    if (download.getCallback() != null)
		                {
		                    download.getCallback().response(download, ex);
		                    // We clear the callback as one only has to be told once of failure
		                    download.setCallback(null);
		                }
		                else
		                    sendReply(cnx, ex);
					// On sync channels, hold the publisher back for the sync delay
					if (newList.getAttributes().getChannelMode() == 101)
					{
						// Only the caller that finds the force-wait flag clear sets it and clears
						// it again after the sync delay; concurrent callers just sleep for the
						// same delay.
						if (!newList.isForceWaitSet())
						{
    						newList.setForceWait(true);
    						Thread.sleep(nQueueEngine.sSyncDelay);
    						newList.setForceWait(false);
						}
						else
						{
						  Thread.sleep(nQueueEngine.sSyncDelay);
						}
    					
					}
				}
				catch (Exception e)
				{
					com.zalvavio.nirvana.server.nConstants.logger.log(e);
				}
			}
		}
	}

	private void setupEvent(nPublished download, fSubject subject)
	{
		// A header is created when the event has none, so the stamps below always have a header to
		// write to.
		nHeader _tmp = download.getHeader();
		if (_tmp == null)
		{
			_tmp = new nHeader();
			download.setHeader(_tmp);
		}

		if (cConstants.sStampHost)
		{
			_tmp.setPubHost(subject.getHostByte());
		}

		if (cConstants.sStampUser)
		{
			_tmp.setPubName(subject.getUserByte());
		}

		if (cConstants.sStampTime)
		{
			// System.nanoTime has an arbitrary origin, so the scaled value measures elapsed time
			// and not wall-clock time. With a scale of 1000, 5,000,000 ns becomes 5000, in
			// microseconds.
			if (cConstants.sHighPrecisionTimer)
				_tmp.setTimestamp(System.nanoTime() / cConstants.sHPTScale);
			else
				_tmp.setTimestamp(fTimer.currentTimeMillis());
		}
	}

}
