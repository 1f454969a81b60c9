/*
 * Publishes events to data groups. Before sending, it keeps each group's snapshot (slot 1)
 * current: a mergeable event with a dictionary is merged into the stored snapshot, and the event
 * is then marked as a delta. Sending goes to the group's multicast engine, if one was registered
 * and stored as the group's user object, and always to the normal stream writer. Registration is
 * serialised on the engine map. The returned counts are the stream count times the number of
 * events sent, or 0 when nothing is sent.
 */
package com.zalvavio.nirvana.server.fanout;

import com.zalvavio.foundation.concurrent.fanout.ExceptionHandler;
import com.zalvavio.foundation.concurrent.fanout.FanOutTask;
import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nDataGroup;
import com.zalvavio.nirvana.base.nDataStream;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.server.cDriverManager;
import com.zalvavio.nirvana.server.config.cDataStreamConfig;
import com.zalvavio.nirvana.server.fanout.Datagroup.nMulticastStreamEngine;
import com.zalvavio.nirvana.server.fanout.Datagroup.nMulticastThreadedStreamEngine;
import com.zalvavio.nirvana.server.fanout.Datagroup.nNormalStreamWriting;
import com.zalvavio.nirvana.server.fanout.Datagroup.nStreamWriting;
import com.zalvavio.nirvana.server.store.nEventMergeEngine;

import java.util.LinkedHashMap;

/**
 * This class defines a datagroup fanout engine
 *
 */
public class nDataGroupEngine implements ExceptionHandler
{
	/**
	 * Normal stream writing runs on the shared generic fanout executor singleton.
	 */
	private final nNormalStreamWriting myNormalEngine;
	private final nEventMergeEngine myMergeEngine;
	/**
	 * Holds at most one multicast engine per group; every access shown is under this map's
	 * monitor.
	 */
	private final LinkedHashMap<nDataGroup, nMulticastStreamEngine> myMulticastEngine;

	public static int sNoOfExecutorTasks = 32;

	/**
	 * Class constructor
	 *
	 */
	public nDataGroupEngine()
	{
		myNormalEngine = new nNormalStreamWriting(nGenericFanoutExecutor.getInstance());
		myMergeEngine = new nEventMergeEngine();
		myMulticastEngine = new LinkedHashMap<nDataGroup, nMulticastStreamEngine>();
	}

	/**
	 * Register datagroup for multicast
	 *
	 * @param dg datagroup
	 */
	public void registerDataGroupForMulticast(nDataGroup dg)
	{
		// Holding the lock across the check and the put means that two concurrent registrations of
		// the same group cannot both create an engine.
		synchronized(myMulticastEngine)
		{
			if (dg.isEnableMulticast() == false)
			{
				return;
			}

			if (myMulticastEngine.get(dg) != null)
			{
				return;
			}

			fMulticastConfig datagroupConfig = null;
			// Hidden groups use the status-update multicast config; visible ones use the datagroup
			// config.
			if (!dg.isHidden())
			{
				datagroupConfig = cDriverManager.getInstance().getDatagrouConfig();
			}
			else
			{
				datagroupConfig = cDriverManager.getInstance().getStatusUpdateMulticastConfig();
			}
			// With no config the group stays unregistered, so sendEvents finds no user object and
			// uses only the normal engine.
			if (datagroupConfig == null)
			{
				return;
			}

			try
			{
				nMulticastStreamEngine engine = null;

				// When multicast is offloaded, the threaded engine runs its sends on the generic
				// fanout executor.
				if (cDataStreamConfig.sOffloadMulticast)
				{
					engine = new nMulticastThreadedStreamEngine(dg, datagroupConfig,nGenericFanoutExecutor.getInstance()); 
				}
				else
				{
					engine = new nMulticastStreamEngine(dg, datagroupConfig);
				}

				dg.registerStateListener(engine);
				engine.register(dg);

				// sendEvents finds the multicast path through this user object, so the group only
				// multicasts from here on.
				dg.setUserObject(engine);
				myMulticastEngine.put(dg, engine);
			}
			catch (Exception e)
			{
				// On failure nothing is put in the map, so a later call for the same group tries
				// again.
				fLogger.println(e);
			}
		}
	}

	@Override
    public void handle(Throwable error, FanOutTask task)
	{
		// Errors thrown by fanout tasks are logged as fatal and not rethrown.
		fLogger.println(fLogger.sFatal, error);
	}

	/**
	 * All events consumed
	 *
	 * @param nag datgroup
	 * @param events events
	 * @return total number of events to groups
	 */
	public int toAllGroups(nDataGroup nag, nPublished[] events, boolean writeSnapshot)
	{
		// The count returned is streamLen times the batch size; for example, 3 streams and 4
		// events give 12.
		int streamLen = nag.getAllStreamsLength();
		for (nPublished event : events)
		{
			try
			{
				nHeader hdr = event.getHeader();
				// The snapshot is touched only when the event has a dictionary and a header, the
				// group has no conflation engine, and writeSnapshot is set.
				if ((event.getDictionary() != null) && (hdr!=null) && (nag.getConflationEngine() == null) && writeSnapshot)
				{
					if (hdr.isAllowedMerge())
					{
						nPublished snapShot = nag.getSnapshotEvent(1);
						if ( snapShot != null )
						{
							event.setReference(null);
							// The merged result becomes the new snapshot, while the published
							// event itself is sent as a delta.
							nPublished toStore = myMergeEngine.merge(snapShot, event);
							markDelta(event);
							// An empty delta suppresses sending only when it is the sole event; in
							// a larger batch all events are still sent.
							if (event.getDictionary().getSize() == 0 && events.length == 1)
							{
								streamLen = 0;
							}
							nag.replaceSnapshotEvent(1, toStore);
							if ( fLogger.canLog(fLogger.sSuccess) ) fLogger.println(fLogger.sSuccess, "DataGroup> Updated event new update Snapshot found : " + nag.getName() + " Registered");
						}
						else
						{
							if ( fLogger.canLog(fLogger.sSuccess) ) fLogger.println(fLogger.sSuccess, "DataGroup> Replaced event with partial update since no snapshot found : " + nag.getName() + " Registered");
							// With no earlier snapshot, the partial update itself becomes the
							// snapshot.
							nag.replaceSnapshotEvent(1, event);
						}
					}
					else
					{
						if ( fLogger.canLog(fLogger.sSuccess) ) fLogger.println(fLogger.sSuccess, "DataGroup> Replaced event with new Snapshot : " + nag.getName() + " Registered");
						// An event that may not be merged replaces the snapshot outright.
						nag.replaceSnapshotEvent(1, event);
					}
				}
			}
			catch (Exception e)
			{
				// A failure on one event is logged and the loop moves on; the batch is still sent
				// below.
				fLogger.println(fLogger.sWarning, "Received exception during fanout of publish to DataGroup " + nag.getName());
				fLogger.println(e);
			}
		}

		// Groups with a conflation engine are never sent to from here, and the method returns 0.
		if (streamLen > 0 && (nag.getConflationEngine() == null))
		{
			sendEvents(nag, events);
			return streamLen * events.length;
		}

		return 0;
	}

	/**
	 * All events consumed
	 *
	 * @param nag datagroup
	 * @param event event
	 * @return total number of events sent to groups
	 */
	public int toAllGroups(nDataGroup nag, nPublished event, boolean writeSnapshot)
	{
		int streamLen = nag.getAllStreamsLength();

		try
		{
			nHeader hdr = event.getHeader();
			if ((event.getDictionary() != null) && (hdr!=null) && (nag.getConflationEngine() == null) && writeSnapshot)
			{
				if (hdr.isAllowedMerge())
				{
					nPublished snapShot = nag.getSnapshotEvent(1);
					if ( snapShot != null )
					{
						event.setReference(null);
						nPublished toStore = myMergeEngine.merge(snapShot, event);
						markDelta(event);
						// After merging, a delta with no fields left is not sent, and the method
						// returns 0.
						if (event.getDictionary().getSize() == 0)
						{
							streamLen = 0;
						}
						nag.replaceSnapshotEvent(1, toStore);
						if ( fLogger.canLog(fLogger.sSuccess) ) fLogger.println(fLogger.sSuccess, "DataGroup> Updated event new update Snapshot found : " + nag.getName() + " Registered");
					}
					else
					{
						if ( fLogger.canLog(fLogger.sSuccess) ) fLogger.println(fLogger.sSuccess, "DataGroup> Replaced event with partial update since no snapshot found : " + nag.getName() + " Registered");
						nag.replaceSnapshotEvent(1, event);
					}
				}
				else
				{
					if ( fLogger.canLog(fLogger.sSuccess) ) fLogger.println(fLogger.sSuccess, "DataGroup> Replaced event with new Snapshot : " + nag.getName() + " Registered");
					nag.replaceSnapshotEvent(1, event);
				}
			}
		}
		catch (Exception e)
		{
			fLogger.println(fLogger.sWarning, "Received exception during fanout of publish to DataGroup " + nag.getName());
			fLogger.println(e);
		}

		if (streamLen > 0 && (nag.getConflationEngine() == null))
		{
			sendEvents(nag, event);
			return streamLen;
		}

		return 0;
	}

	/**
	 * All events consumed
	 *
	 * @param nag datagroup
	 * @param event event
	 * @return total number of events to groups
	 */
	public int toDirectedGroups(nDataGroup nag, nPublished event, boolean writeSnapshot)
	{
		// Unlike toAllGroups, there is no try block and no conflation check before the snapshot
		// update, and an event that may not be merged replaces the snapshot even when
		// writeSnapshot is false.
		int streamLen = nag.getAllStreamsLength();

		nHeader hdr = event.getHeader();
		if ((event.getDictionary() != null) && (hdr!=null))
		{
			if (hdr.isAllowedMerge())
			{
				// A mergeable event with writeSnapshot false leaves the snapshot untouched but is
				// still sent.
				if(writeSnapshot)
				{
					nPublished toStore;
					nPublished snapShot = nag.getSnapshotEvent(1);
					if ( snapShot != null )
					{
						event.setReference(null);
						toStore = myMergeEngine.merge(snapShot, event);
						nag.replaceSnapshotEvent(1, toStore);
						markDelta(event);
						if (event.getDictionary().getSize() == 0)
						{
							streamLen = 0;
						}
						if ( fLogger.canLog(fLogger.sSuccess) ) fLogger.println(fLogger.sSuccess, "DataGroup> Updated event new update Snapshot found : " + nag.getName() + " Registered");
					}
					else
					{
						if ( fLogger.canLog(fLogger.sSuccess) ) fLogger.println(fLogger.sSuccess, "DataGroup> Replaced event with partial update since no snapshot found : " + nag.getName() + " Registered");
						nag.replaceSnapshotEvent(1, event);
					}
				}
			}
			else
			{
				if ( fLogger.canLog(fLogger.sSuccess) ) fLogger.println(fLogger.sSuccess, "DataGroup> Replaced event with new Snapshot : " + nag.getName() + " Registered=" + writeSnapshot);
				nag.replaceSnapshotEvent(1, event);
			}
		}

		if (streamLen > 0 && (nag.getConflationEngine() == null))
		{
			sendEvents(nag, event);
			return streamLen;
		}

		return 0;
	}

	/**
	 * All events consumed
	 *
	 * @param nag datagroup
	 * @param event event
	 */
	public void updateMergeEngine(nDataGroup nag, nPublished event, boolean writeSnapshot)
	{
		// Updates the snapshot in the same way as toDirectedGroups, but merges with the third
		// argument false, sends nothing and has no empty-delta check.
		nHeader hdr = event.getHeader();
		if ((event.getDictionary() != null) && (hdr!=null))
		{
			if (hdr.isAllowedMerge() )
			{
				if(writeSnapshot)
				{
					nPublished toStore;
					nPublished snapShot = nag.getSnapshotEvent(1);
					if ( snapShot != null )
					{
						event.setReference(null);
						toStore = myMergeEngine.merge(snapShot, event, false);
						nag.replaceSnapshotEvent(1, toStore);
						markDelta(event);
						if ( fLogger.canLog(fLogger.sSuccess) ) fLogger.println(fLogger.sSuccess, "DataGroup> Updated event new update Snapshot found : " + nag.getName() + " Registered");
					}
					else
					{
						if ( fLogger.canLog(fLogger.sSuccess) ) fLogger.println(fLogger.sSuccess, "DataGroup> Replaced event with partial update since no snapshot found : " + nag.getName() + " Registered");
						nag.replaceSnapshotEvent(1, event);
					}
				}
			}
			else
			{
				if ( fLogger.canLog(fLogger.sSuccess) && nag != null ) fLogger.println(fLogger.sSuccess, "DataGroup> Replaced event with new Snapshot : " + nag.getName() + " Registered=" + writeSnapshot);
				nag.replaceSnapshotEvent(1, event);
			}
		}
	}

	/**
	 * Send the events to the various datagroup streams. Their should be an equivalent
	 * publish and filter for each stream in the applicable group
	 *
	 * @param nag datagroup
	 * @param event event
	 */
	public void sendEvents(nDataGroup nag, nPublished event)
	{
		// The multicast engine, if any, receives the event first, then the normal engine; both get
		// the same event.
		final nStreamWriting multicast = (nStreamWriting) nag.getUserObject();
		if (multicast != null)
		{
			multicast.sendEvents(nag, event);
		}
		myNormalEngine.sendEvents(nag, event);
	}

	/**
	 * Send the events to the various datagroup streams. Their should be an equivalent
	 * publish and filter for each stream in the applicable group
	 *
	 * @param nag datagroup
	 * @param event events
	 */
	public void sendEvents(nDataGroup nag, nPublished[] event)
	{
		final nStreamWriting multicast = (nStreamWriting) nag.getUserObject();
		if (multicast != null)
		{
			multicast.sendEvents(nag, event);
		}
		myNormalEngine.sendEvents(nag, event);
	}

	/**
	 * Send the events to the various application recovery datagroup streams.
	 *
	 * @param nags datagroup
	 * @param event events
	 */
	public void sendEvents(nDataStream[] nags, nPublished[] event, boolean checkMulticast)
	{
		// Only the normal engine is called here; checkMulticast is passed through to it.
		myNormalEngine.sendEvents(nags, event, checkMulticast);
	}

	/**
	 * Marks a merged event as a delta. The read-only flag is lifted just long enough to set the
	 * delta flag and drop the cached form, then restored.
	 */
	private static void markDelta(nPublished event)
	{
		// Under enforced read-only, the flag is lifted so the header and cache can change, and it
		// is always restored afterwards.
		if (nRuntime.sEnforceReadOnly)
		{
			event.setReadOnly(false);
		}
		event.getHeader().setDelta(true);
		event.resetCache();
		if (nRuntime.sEnforceReadOnly)
		{
			event.setReadOnly(true);
		}
	}
}
