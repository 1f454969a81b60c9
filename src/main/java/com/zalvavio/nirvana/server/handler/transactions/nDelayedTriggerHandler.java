/*
 * Publishes transactional events that were parked in a delay channel to their target channel once
 * their time comes. PublishTask runs from the scheduler: it locks the target channel, broadcasts a
 * trigger naming the channel, start EID and count when the channel is cluster-wide, then reads
 * each event from the delay channel by consecutive EID, hands it to publishEvent and purges the
 * range. handleEvent handles a DELAY_TRIGGER event such as that broadcast and replays the same
 * range from the "cluster" transaction manager's delay channel, without broadcasting again.
 * publishEvent unwraps the dictionary that doTXcmt built and writes the event to the target
 * channel's fanout engine.
 */
package com.zalvavio.nirvana.server.handler.transactions;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.nAdmin.events.nDelayedPublishTrigger;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.handler.nConstants;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.transactions.cTXManager;

public class nDelayedTriggerHandler extends nTransactionHandler
{
  @Override
  public void registerForEvents( nEventDispatcher aDisp )
  {
    nConstants.logger.debug("Registering Delayed trigger handler");
    aDisp.addEventHandler(nEventFactory.DELAY_TRIGGER, this, "Trigger the events");
  }
 
  @Override
  public boolean handleEvent( nRequestHandler aHandler, nEvent aEvent, long response )
  {
    nDelayedPublishTrigger evt = (nDelayedPublishTrigger) aEvent;
    // The delay channel comes from the transaction manager registered as "cluster", not from the
    // target channel's own manager.
    nChannelList store = cTXManager.getInstance().getManager("cluster").getDelayChannel();

    cChannelList eventStore = aTlr.get_nChannel(evt.getChannelName());
    // If the target channel no longer exists, nothing is published and the delayed range is left
    // in the delay channel.
    if ( eventStore != null ) 
    {
      // Locking the target channel keeps this batch from interleaving with other publishes that
      // lock the same channel.
      synchronized (eventStore)
      {
      for ( int x = 0; x < evt.getSize(); x++ )
      {
        // Events are addressed as start EID plus offset, so the batch must sit on consecutive
        // keys; a null event is skipped by publishEvent.
        nPublished event = (nPublished) store.getEvent(evt.getStartEID() + x);
        // Passing false means no header is created here; only events that already carry one get a
        // timestamp.
        publishEvent(event,false,eventStore);
      }
      // The purge range is inclusive: a start of 10 and a size of 3 remove EIDs 10 to 12.
      store.purgeEvents(evt.getStartEID(), evt.getStartEID()+evt.getSize()-1, null);
      }
    }
    return false;
  }

  /**
   * Prepares one delayed event for its target channel and writes it to that channel's fanout
   * engine; a null event is ignored.
   */
  private static void publishEvent( nPublished aEvent, boolean aClusterWide, cChannelList aEventStore )
  {
    if ( aEvent != null )
    {
      if ( aEventStore.getStampDictionary() )
      {
        // A header is added only on the scheduler path, which passes true.
        if ( aEvent.getHeader() == null && aClusterWide )
          aEvent.setHeader(new nHeader());
        if ( aEvent.getHeader() != null )
        {
          if ( cConstants.sStampTime )
            if ( cConstants.sHighPrecisionTimer )
              aEvent.getHeader().setTimestamp(System.nanoTime() / cConstants.sHPTScale);
            else
              aEvent.getHeader().setTimestamp(fTimer.currentTimeMillis());
        }
      }
  
      fEventDictionary dictionary = aEvent.getDictionary();

      // The ttl, Persistance and original keys are the wrapper that doTXcmt builds, so the
      // dictionary must be non-null here.
      aEvent.setTTL(dictionary.getLong(cConstants.ttl));
      aEvent.setPersistant(dictionary.getBoolean(cConstants.Persistance));
      // Moves the event from the delay channel's attributes id to the real channel's, together
      // with its alias.
      aEvent.setChannelAttributesId(aEventStore.getAttributes().getUniqueId());
      aEvent.setResourceAlias(aEventStore.getAlias());

      // Restore the original dictionary
      fEventDictionary original = aEvent.getDictionary().getDictionary(cConstants.original);
      // Events parked without a dictionary have no original entry and keep the wrapper dictionary.
      if ( original != null )
        aEvent.setDictionary(original);


      aEventStore.getFanoutEngine().write(aEvent);
    }
  }

  /**
   * Holds one delayed batch: the delay channel, the target channel name, the first EID and the
   * number of events to publish.
   */
  public static final class PublishTask extends fScheduledTask
  {
    private final long myStartEID;
    private final int myNoEvents;
    private final String myChannelName;
    private final nChannelList myDelayChannel;

    public PublishTask( nChannelList aDelayChannel, String aChannelName, long aStartEID, int aNoEvents )
    {
      myStartEID = aStartEID;
      myNoEvents = aNoEvents;
      myChannelName = aChannelName;
      myDelayChannel = aDelayChannel;
    }

    @Override
    public long reSchedule()
    {
      return -1;
    }

    @Override
    public String getName()
    {
      return "Transactional delayed publish task";
    }
    
    @Override
    public void execute()
    {
      try
      {
        cChannelList eventStore = aTlr.get_nChannel(myChannelName);
        if ( eventStore != null )
        {
          boolean clusterWide = false;
          boolean canContinue = true;
          synchronized (eventStore) 
          {
            // For a cluster-wide channel, publishing goes ahead only when the cluster engine state
            // is 1; otherwise nothing is published or purged and the batch stays in the delay
            // channel.
            if (eventStore.getAttributes().isClusterWide())
            {
              if (nClusterManager.getInstance().getEngine().getState() != 1)
              {
                canContinue = false;
              }
              clusterWide = true;
            }

            if ( canContinue )
            {
              // The trigger is broadcast before the local publish and carries the same channel
              // name, start EID and count that handleEvent replays.
              if ( clusterWide )
                nClusterManager.getInstance().getConnectionManager().broadcast(new nClusterEvent(5, new nDelayedPublishTrigger(myChannelName, myStartEID, myNoEvents)));
              for ( int x = 0; x < myNoEvents; x++ )
              {
                nPublished event = (nPublished) myDelayChannel.getEvent(myStartEID + x);
                publishEvent(event, true, eventStore);
              }
              myDelayChannel.purgeEvents(myStartEID, myStartEID + myNoEvents - 1, null);
            }
          }
        }
        else
        {
          // otherwise the channel has gone so discard the delayed messages
          myDelayChannel.purgeEvents(myStartEID, myStartEID + myNoEvents - 1, null);
        }
      }
      catch (Throwable t)
      {
        // Any failure is logged at info level and not rethrown; events already written stay
        // written, and the purge may not have run.
        nConstants.logger.info(t);
      }
    }
  }
}
