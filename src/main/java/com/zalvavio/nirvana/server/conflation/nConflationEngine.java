/*
 * Throttles events on one stream. publish() sends an event straight to the fanout when no window
 * is open and nothing is pending, then opens a window of interval milliseconds by handing this
 * engine to the shared scheduler. Events that arrive inside the window are folded into
 * masterEvent. When the scheduled run() fires, it writes one copy of the pending event, updates
 * the snapshot reached through nConflationSnapshot and schedules itself again. A run with nothing
 * pending resets lastPublished, so the next publish goes out at once. publish, run and close
 * synchronize on the engine, so the pending event and the snapshot are changed by one thread at a
 * time.
 */
package com.zalvavio.nirvana.server.conflation;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nConflation;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.server.store.nEventMergeEngine;

/**
 * Conflation for one stream. The first event after an idle window is sent at once. Later events in
 * the window gather in masterEvent, and when the scheduler fires run() sends them as one event, a
 * delta when mergeable.
 * State is changed only under the object lock.
 */
public class nConflationEngine implements Runnable, nConflation  
{
	private final nEventMergeEngine mergeEngine;
	private final nConflationSnapshot snapShotEvent;
	private final nConflationFanout fanoutEngine;
	private final boolean mergeEvents;
	private final boolean deletedEvents;
	/**
	 * Window length in milliseconds, handed to the scheduler; when it is zero or less, publish
	 * never schedules a run.
	 */
	private long interval;
	/**
	 * Wall-clock time in milliseconds at which the current window ends; 0 means no window is open.
	 */
	private long lastPublished;
	/**
	 * Cleared when a non-mergeable event replaces the pending one, so run() copies it into the
	 * snapshot instead of merging; run() sets it back to true.
	 */
	private boolean doMerge = true;
	private boolean closed;
	/**
	 * Pending event gathered during the current window; null means nothing is waiting for run().
	 */
	private nPublished masterEvent;
	private nPublished lastEventSent;
	/**
	 * Set when publish has already written a non-mergeable event and kept a copy of it as
	 * masterEvent, so that run() does not write the same event twice.
	 */
	private boolean masterEventSent = false;


	public nConflationEngine(long conflationInterval, boolean shouldMerge, nConflationFanout fanoutEngine, nConflationSnapshot snapShotEvent, boolean deleteEvents)
	{
		mergeEvents = shouldMerge;
		interval = conflationInterval;
		lastPublished = 0;
		this.fanoutEngine = fanoutEngine;
		if (mergeEvents)
		{
			mergeEngine = new nEventMergeEngine();
		} else
		{
			mergeEngine = null;
		}
		
		this.snapShotEvent = snapShotEvent;
		closed = false;
		deletedEvents = deleteEvents;
	}

	@Override
	public synchronized void close()
	{
		closed = true;
	}
	
	@Override
	public synchronized void publish(nPublished[] events)
	{
		for (int i = 0; i < events.length; i++)
		{
			publish(events[i]);
		}
	}
	
	@Override
	public synchronized void publish(nPublished event)
	{
		if (closed)
		{
			return;
		}
		// Any new event clears this, so run() writes the pending event even if an earlier one in
		// the window was already sent.
		masterEventSent = false;
		
		// With interval 500 and a publish at t=1000, the event is written and lastPublished
		// becomes 1500. A publish at t=1200 takes the else branch and is held until run() fires
		// about 500 ms later.
		if (lastPublished<System.currentTimeMillis() && masterEvent==null)
		{	
			if (interval>0)
			{
				lastPublished = System.currentTimeMillis() + interval;
				nConflationScheduler.getInstance().add(this);
			} else
			{
				lastPublished = 0;
			}
			
			if (lastEventSent != null && (!event.getHeader().isAllowedMerge() || event.getDictionary().getSize() > 0))
			{
				// Only set when deletedEvents is true. The previously sent event is marked deleted
				// before a newer one goes out; an empty delta, which is not sent, leaves it.
				lastEventSent.setDeleted(true);
			}
			
			// Read-only is lifted while the delta flag and the cached form are changed, then put
			// back.
			if (nRuntime.sEnforceReadOnly)
			{
				event.setReadOnly(false);
			}
			
			event.getHeader().setDelta(event.getHeader().isAllowedMerge());
			
			event.resetCache();
			if (nRuntime.sEnforceReadOnly)
			{
				event.setReadOnly(true);
			}
			
			// A delta with an empty dictionary carries no change, so it is not written at all.
			if (!event.getHeader().isDelta() || event.getDictionary().getSize() > 0)
			{
				
				fanoutEngine.write(event);
				if (deletedEvents)
				{
					lastEventSent = event;
				}
			}

			try 
			{
				// The first event seeds the snapshot with a clone. Later mergeable or unregistered
				// events are merged into it. A non-mergeable event replaces the snapshot as a full
				// event and also becomes masterEvent, marked as already sent.
				if ((snapShotEvent != null) && (mergeEvents))
				{
					if (snapShotEvent.get()==null)
					{
						snapShotEvent.set((nPublished) event.getClone());
					} else
					{
						if ((event.getHeader() != null) && ((event.getHeader().isAllowedMerge() || !event.getHeader().isRegistered())))
						{
							nPublished out = mergeEngine.merge(snapShotEvent.get(), event, false);
							snapShotEvent.set(out);
						} else
						{
							if ((event.getHeader() != null) && (!event.getHeader().isAllowedMerge()))
							{
								nPublished clonedResp = (nPublished) event.getClone();
								clonedResp.getHeader().setDelta(false);
								doMerge = false;
								snapShotEvent.set(clonedResp);
								masterEvent = (nPublished) clonedResp.getClone();
								masterEventSent = true;
							}	
                        }
					}
				}
			} catch (Throwable e)
			{
				fLogger.log.report(fLogger.sInformative, e);
			}
		} else
		{
			// Inside the window, mergeable or unregistered events are merged into the pending one,
			// so run() sends the combined changes.
			if ((masterEvent != null) && (mergeEvents))
			{
				try 
				{
					if ((event.getHeader() != null) && ((event.getHeader().isAllowedMerge()|| !event.getHeader().isRegistered())))
					{
						masterEvent = mergeEngine.merge(masterEvent, event, false);
					} else
					{
						// A non-mergeable event replaces whatever was pending, and doMerge is
						// cleared so run() copies it rather than merging it.
						if (event.getHeader() != null)
						{
							masterEvent = event;
							masterEvent.resetCache();
							masterEvent.setReadOnly(false);
							doMerge = false;
                        }	
					}
				} catch (Exception e)
				{
					fLogger.log.report(fLogger.sInformative, e);
                }
			} else
			{
				// Without merging, each new event replaces the pending one, so only the last event
				// of the window goes out.
				masterEvent = event;
				masterEvent.resetCache();
				masterEvent.setReadOnly(false);
			}
		}
	}

	@Override
	public long getInterval()
	{
		return interval;
	}

	@Override
	public synchronized void run()
    {
		if (closed)
		{
			return;
		}
	    if (masterEvent!=null)
	    {
	    	try
			{
				// The snapshot is brought up to date before sending: it is seeded, merged with the
				// pending event as a full event, or replaced when doMerge is false.
				if (snapShotEvent != null)
				{
					if (snapShotEvent.get()==null)
					{
						snapShotEvent.set((nPublished) masterEvent.getClone());
					} else
					{
						if (doMerge)
						{
							nPublished out = mergeEngine.merge(snapShotEvent.get(), masterEvent);
							out.getHeader().setDelta(false);
							snapShotEvent.set(out);
						} else
						{
							snapShotEvent.set((nPublished) masterEvent.getClone());
						}	
					}
				}
			} catch (Throwable e)
			{
				fLogger.log.report(fLogger.sInformative, e);
			}
			
			try
			{
                // A new window starts whenever something was pending; the next run with nothing
                // pending closes it.
                lastPublished = System.currentTimeMillis() + interval;
				nConflationScheduler.getInstance().add(this);
				// The written event is a clone given a freshly filled dictionary, so it does not
				// share its dictionary object with masterEvent.
				nPublished pub = (nPublished) masterEvent.getClone();
		
				if (pub.getDictionary() != null)
				{
					fEventDictionary dic = new fEventDictionary();
					dic.copy(pub.getDictionary(), true);
					pub.setDictionary(dic);
				}
				pub.getHeader().setDelta(pub.getHeader().isAllowedMerge());
				// Nothing is written if publish already sent this event, or if it holds an empty
				// dictionary.
				if(!masterEventSent){
					if(pub.getDictionary() == null || pub.getDictionary().getSize() > 0){
						if (lastEventSent != null)
						{
							lastEventSent.setDeleted(true);
						}
						fanoutEngine.write(pub);
						if (deletedEvents)
						{
							lastEventSent = pub;
						}
					}
				}
			
				if (snapShotEvent != null)
				{
					// The data group's snapshot at index 1 also takes in the pending changes,
					// stored as a delta, but only while doMerge holds.
					nPublished previousSS = snapShotEvent.getDataGroup().getSnapshotEvent(1);
					if (previousSS != null)
					{
						if (doMerge)
						{
							nPublished out = mergeEngine.merge(previousSS, masterEvent, false);
							out.getHeader().setDelta(true);
							snapShotEvent.getDataGroup().replaceSnapshotEvent(1, out);
							if(fLogger.canLog(fLogger.sSuccess))
							fLogger.println(fLogger.sSuccess, "DataGroup> Updated event new update Snapshot found : "+snapShotEvent.getDataGroup().getName());
						}
					}
				}
			} catch (Throwable e)
			{
				fLogger.log.report(fLogger.sInformative, e);
			}
		    // Clearing the pending event means the next run resets lastPublished unless a new
		    // event arrives first.
		    masterEvent = null;
		    doMerge = true;
	    } else
	    {
	    	lastPublished = 0;
	    }
    }
}
