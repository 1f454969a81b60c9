/*
 * Handles data stream publish requests and sends them out either to named streams of the default
 * group or to a list of data group ids. On the stream path, the subject must hold realm-level
 * permission to publish to global groups. The stream names are resolved against the default group,
 * and each event is stamped with the next id from myDataGroupID and with optional header fields. A
 * synchronous caller is acknowledged before the events go to myDataGroupEngine. On the group path,
 * the work is delegated to the array helper or the single-event helper, and a synchronous caller
 * is then acknowledged. The constructor stores the new instance in the static myInstance, so that
 * field refers to the most recently built publisher.
 */
package com.zalvavio.nirvana.server.handler.dataGroups;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nAckEvent;
import com.zalvavio.nirvana.base.events.nDataStreamPublish;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.nDataGroup;
import com.zalvavio.nirvana.base.nDataStream;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.fanout.nDataGroupEngine;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.dataGroups.cDataGroupManager;
import com.zalvavio.nirvana.server.tlr;

public class nDataGroupPublisher extends nHandler
{
	public static nDataGroupPublisher myInstance;

	protected final nDataGroupEngine myDataGroupEngine;
	/**
	 * Each stamped event on the stream path takes the current value, and the value then advances,
	 * so the first event published gets 0 and the next gets 1.
	 */
	protected long myDataGroupID = 0;
	
	private final nDataGroupPublishHelper myPublishHelper;
	private final nDataGroupPublishArrayHelper myPublishArrayHelper;

	public nDataGroupPublisher()
	{
		myDataGroupEngine = new nDataGroupEngine();
		myInstance = this;
		myPublishHelper = new nDataGroupPublishHelper(this);
		myPublishArrayHelper = new nDataGroupPublishArrayHelper(this);
	}

	public void registerForEvents(nEventDispatcher d)
	{
		d.addEventHandler(nEventFactory.DATA_STREAM_PUBLISH, this, "Data Stream Publish");
	}

	/**
	 * Requests that name streams take the stream path; all others take the group path. Both paths
	 * return false.
	 */
	public boolean handleEvent(nRequestHandler arg, nEvent e, long nSessionId)
	{
		nDataStreamPublish publish = (nDataStreamPublish)e;
		if(publish.isStreams()){
			dataStream(arg, publish);
		}else{
			dataGroups(arg, publish);
		}
		return false;
	}

	public nDataGroupPublishHelper getHelper()
	{
		return myPublishHelper;
	}

	public nDataGroupEngine getEngine()
	{
		return myDataGroupEngine;
	}
	
	private void dataStream(nRequestHandler arg, nDataStreamPublish publish)
	{
		// Streams are looked up only in the default group, and the permission checked is
		// realm-wide rather than per group.
		nDataGroup g = cDataGroupManager.getInstance().getDefaultGroup();

		if (tlr.getInstance().getLocalRealmNode().check(arg.getConnection().getSubject(), nSecureRealm.REALM_PUBLISH_GLOBAL_DATA_GROUPS))
		{
			String[] streams = publish.getStreams();
			nDataStream[] cs = new nDataStream[streams.length];
			for (int i = 0; i < cs.length; i++)
			{
				// cs keeps the order of the requested names, so cs[i] is the stream for
				// streams[i].
				cs[i] = g.get(streams[i]);
			}
			
			nPublished[] events = publish.getEvents();
			// A request that carries one event has no array, so that event is wrapped in a
			// one-element array to let both forms share the loop below.
			if(events == null)
			{
				events = new nPublished[1];
				events[0] = publish.getEvent();
			}
			// The count rises by the number of events, for example by 3 for a batch of 3, before
			// any event is stamped.
			g.incrementSubscribedCount(events.length);
			for (int i = 0; i < events.length; i++)
			{
				events[i].setEID(myDataGroupID++);
				events[i].setId(10);
				events[i].setChannelAttributesId(1L);

				// Host and user are stamped only when the time flag is also set, because both sit
				// inside the sStampTime block.
				if(cConstants.sStampDictionary)
				{
					nHeader h = events[i].getHeader();
					if(h == null)
					{
						h = new nHeader();
						events[i].setHeader(h);
					}
					if(cConstants.sStampTime)
					{
						fSubject sub = arg.getConnection().getSubject();
						if(cConstants.sStampHost) h.setPubHost(sub.getHostByte());
						if(cConstants.sStampUser) h.setPubName(sub.getUserByte());

						if (cConstants.sHighPrecisionTimer)
						{
							 // The nanosecond clock is divided by the scale, so with a scale of
							 // 1000 a reading of 5,000,000 becomes 5000.
							 h.setTimestamp(System.nanoTime()/cConstants.sHPTScale);
						}
						else
						{
							h.setTimestamp(fTimer.currentTimeMillis());
						}
					}
				}				
			}

			// The acknowledgement is written before the engine is called, so the caller hears back
			// before fan-out happens.
			if(publish.isSynchronous())
			{
				nAckEvent ack = new nAckEvent();
				ack.setId(86);
				ack.setRequestId(publish.getRequestId());
				try {
					arg.getConnection().write(ack);
				} catch (Exception e1) {
				}
			}
			
			nPublished[] ld = publish.getEvents();
			if(ld == null)
			{
				ld = new nPublished[1];
				ld[0] = publish.getEvent();
			}
			// The engine gets the resolved streams in request order, the events, and the request's
			// all-groups flag.
			myDataGroupEngine.sendEvents(cs, ld, publish.publishToAllGroups());

		}
		else
		{
			// A denied request publishes nothing; the denial is logged, and a security reply goes
			// out only to a synchronous caller.
			String u = arg.getConnection().getSubject().toString();
			if (fLogger.canLog(fLogger.sFatal))
			{
				fLogger.println(fLogger.sFatal, "DataGroup> Subject " + u + " has no write access to global group, not allowed to send to specific streams");
			}
			if(publish.isSynchronous())
			{
				nSecurity nS = new nSecurity("DataGroup> Subject " + u + " has no write access to global group, not allowed to send to specific streams", 0);
				nS.setRequestId(publish.getRequestId());
				try {
					arg.getConnection().write(nS);
				} catch (Exception e1) {
				}
			}
		}		
	}
	
	private void dataGroups(nRequestHandler arg, nDataStreamPublish publish)
	{
		long[] gids = publish.getGroups();
		// With no group ids nothing is published, but a synchronous caller is still acknowledged
		// below.
		if(gids==null || gids.length==0)
		{
			if(fLogger.canLog(fLogger.sInformative))
			{
				fLogger.println(fLogger.sInformative, "DataGroup> No data groups specified in request");
			}			
		}
		else
		{
			nPublished[] events = publish.getEvents();
			if(events != null)
			{
				// Requests that carry an event array go to the array helper; a single event goes
				// to the single-event helper together with the registered flag.
				myPublishArrayHelper.processPublish(arg, publish, gids, events);
			}
			else
			{
				myPublishHelper.processPublish(arg, publish.publishToAllGroups(), publish.isRegistered(), gids, publish.getEvent());
			}
		}
		if(publish.isSynchronous())
		{
			nAckEvent ack = new nAckEvent();
			ack.setId(86);
			ack.setRequestId(publish.getRequestId());
			try {
				arg.getConnection().write(ack);
			} catch (Exception e1) {
			}
		}
	}
}
