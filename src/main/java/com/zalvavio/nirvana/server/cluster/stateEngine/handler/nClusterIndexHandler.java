/*
 * Coordinates allocation, acknowledgement, rollback and clearing of events on index-based durables
 * across a cluster. On the master, an allocate becomes a pending request whose context is bound to
 * the requesting realm's connection, and it is broadcast as a data event. Other commands are
 * applied locally and then broadcast with a response expected. On a slave, an allocate either
 * writes the events to a live local consumer context, consumes them from the store for a remote
 * realm, or sends a rollback to the cluster; other commands go through ackOrRollback. Both sides
 * hold the channel lock while touching the durable.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.io.nConnectionTofConnectionBridge;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.events.nIndexManagementEvent;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.io.nConnection;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.indexed.nBaseContext;
import com.zalvavio.nirvana.server.store.durable.indexed.nIndexedClusterContext;
import com.zalvavio.nirvana.server.store.durable.indexed.nIndexedDurableImpl;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;
import com.zalvavio.nirvana.server.tlr;

import java.io.IOException;
import java.util.Vector;

/**
 * Handles cluster level index based events
 */
public class nClusterIndexHandler extends nBaseEventHandler
{

   /**
    *{@inheritDoc}
    */
   @Override
   public void handleMasterUserRequest(nRequestHandler handler, nEvent e, long id, nHandler chain, nEngine engine)
   {
      // Delegates unchanged, so index events from users take the base handler's path.
      super.handleMasterUserRequest(handler, e, id, chain, engine);
   }

   /**
    *{@inheritDoc}
    */
   @Override
   public void handleMasterClusterRequest(String aSource, nClusterEvent data, nEngine engine)
   {
      // The cast assumes every cluster event routed here wraps an nIndexManagementEvent; any other
      // type throws ClassCastException.
      nIndexManagementEvent evt = (nIndexManagementEvent) data.getEvent();
      cChannelList channel = tlr.getInstance().get_nChannel(evt.getTopicId());

      if (channel != null)
      {
         // Locking the channel serialises finding the durable and changing its pending requests
         // with other handlers that lock the same channel.
         synchronized (channel)
         {
            nDurableImpl durable = channel.getDurableManager().find(evt.getDurableId());
            if (durable != null && durable.isIndexBased())
            {
               nIndexedDurableImpl indexDurable = (nIndexedDurableImpl) durable;
               if (evt.getCommand() == nIndexManagementEvent.sAllocate)
               {
                  boolean haveRealm = false;
                  long timeOut = evt.getTimeOut();
                  // A timeout of -2 flags that the request carries a realm; it is not positive, so
                  // it also falls through to no expiry below.
                  if (timeOut == -2)
                  {
                     haveRealm = true;
                  }
                  
                  if (timeOut > 0)
                  {
                     // A positive timeout becomes an absolute tick deadline, e.g. 1000 ticks now
                     // plus 500 gives 1500; zero or negative becomes Long.MAX_VALUE, meaning no
                     // expiry.
                     timeOut = fTimer.getTicks() + timeOut;
                  }
                  else
                  {
                     timeOut = Long.MAX_VALUE;
                  }
                  // Establish a context
                  nIndexedClusterContext context = createIndexedClusterContext(aSource, data, engine, haveRealm, timeOut);
                  data = new nClusterEvent(nClusterEvent.sData, data); // Make sure
                                                     // to broadcast indexed version, not ack version
                  indexDurable.addPendingRequests(context);
               }
               else
               {
                  ackOrRollback(aSource, evt, indexDurable);
                  // The source is stamped before broadcasting so that slaves can tell which realm
                  // issued the command.
                  data.setSource(aSource);
                  engine.broadcastWithResponse(data, aSource, new nClusterEvent(nClusterEvent.sAck, data));
                  // Returning here skips the plain broadcast below, which is reserved for
                  // allocates and for events whose channel or durable was not found or is not
                  // index-based.
                  return;
               }
            }
         }
      }
      engine.broadcast(data);
   }

   /**
    * Creates a cluster context for the connection of the given source realm
    */
   private nIndexedClusterContext createIndexedClusterContext(String aSource, nClusterEvent data, nEngine engine, boolean haveRealm, long ack)
   {
      nConnection conx = engine.getConnection(aSource);
      nConnectionTofConnectionBridge wrapper = new nConnectionTofConnectionBridge(conx);

      // The ack argument is the deadline computed by the caller, not an acknowledgement id.
      return new nIndexedClusterContext(wrapper, data, ack, aSource, false, haveRealm);
   }

   /**
    *{@inheritDoc}
    */
   @Override
   public boolean handleSlaveUserRequest(nRequestHandler handler, nEvent e, long id, nHandler chain, nEngine engine)
   {
      return super.handleSlaveUserRequest(handler, e, id, chain, engine);
   }

   /**
    *{@inheritDoc}
    */
   @Override
   public void handleSlaveClusterRequest(String aSource, nClusterEvent data, nEngine engine)
   {
      nIndexManagementEvent evt = (nIndexManagementEvent) data.getEvent();
      cChannelList channel = tlr.getInstance().get_nChannel(evt.getTopicId());
      if (channel != null)
      {
         synchronized (channel)
         {
            nDurableImpl durable = channel.getDurableManager().find(evt.getDurableId());
            if (durable != null && durable.isIndexBased())
            {
               nIndexedDurableImpl indexDurable = (nIndexedDurableImpl) durable;
               if (evt.getCommand() == nIndexManagementEvent.sAllocate)
               {
                  long[] events = evt.getEvents();
                  Vector queueEvents = new Vector();
                  nBaseContext context = indexDurable.getContext(evt.getConsumerId());
                  // True when the event's recorded source is this node's own realm, meaning the
                  // consumer is connected locally.
                  boolean haveRealm = tlr.getInstance().getLocalRealm().equals(data.getSource());
                  
                  boolean rollBack = false;
                  
                  // Drop the context if the request is local and its connection is dead
                  if (context != null && haveRealm)
                  {
                     if(!context.getConnection().isAlive())
                     {
                        // Discarding a dead local context sends the allocate into the rollback
                        // branch, because haveRealm is true.
                        context = null;
                     }
                  }
                  
                  // Can we publish queue if not publish as consumed if we can pull  
                  if(context != null)
                  {                  
                     int nfEvents = 0;
                     // Setup queue on client and consume events.
                     
                     for(long eid : events)
                     {
                        // Ids no longer in the store are skipped, so nfEvents can be lower than
                        // events.length; e.g. three ids with one purged queue two events and count
                        // two consumed.
                        nPublished pub = (nPublished)channel.getStore().getEvent(eid);
                        if(pub != null)
                        {
                           // Establish in flight , adjust flight queue with redelivery count
                           long count = indexDurable.getRedeliveryCount(eid);
                           if(count > 0)
                           {
                              // The stored event is adjusted with its redelivery count before
                              // being queued for the consumer.
                              pub = nIndexedDurableImpl.handleRedeliveredCount((int)count, pub);
                           }
                           queueEvents.add(pub);
                           nfEvents++;
                        }
                     }
                     int result = indexDurable.writeEvent(context, queueEvents);
                     // A result of zero rolls back every requested id; any other result counts
                     // only the events actually found as consumed.
                     if(result == 0) // nothing written
                     {
                        rollBack = true;
                     }
                     else // Remove from store
                     {                           
                        channel.updateEventsConsumed(nfEvents);
                     }
                  }
                  else if(!haveRealm)
                  {
                     
                     for(long eid : events)
                     {
                        // For a consumer on another realm, each id is taken from the store on
                        // behalf of the source realm, and all requested ids are counted as
                        // consumed, including any that were missing.
                        indexDurable.get(aSource, eid); // get from store
                     }
                     channel.updateEventsConsumed(events.length);
                  }
                  else
                  {
                     // A local consumer with no context, or with a dead connection, cannot take
                     // the events, so they are rolled back.
                     rollBack = true;
                  }
                  
                  if(rollBack)
                  {
                     if(nClusterLogger.canLog(fLogLevel.FATAL))
                     {
                        StringBuilder builder = new StringBuilder("Events:");
                        for(long eid : events)
                        {
                           builder.append("[").append(eid).append("]");
                        }
                        nClusterLogger.println(fLogLevel.FATAL, "Rolling back Event IDs to allocate for a local connection that no longer exists. Topic:"
                           + channel.getName() +" Durable:"+durable.getName()+" "+builder.toString());
                     }
                     // The rollback carries the same events, topic, durable and consumer ids as
                     // the allocate, so the cluster releases exactly what was allocated.
                     nIndexManagementEvent rollbackEvt = new nIndexManagementEvent(nIndexManagementEvent.sRollback);
                     rollbackEvt.setEvents(evt.getEvents());
                     rollbackEvt.setTopicId(evt.getTopicId());
                     rollbackEvt.setDurableId(evt.getDurableId());
                     rollbackEvt.setConsumerId(evt.getConsumerId());
                     
                     nClusterEvent reply = new nClusterEvent(nClusterEvent.sData, rollbackEvt);
                     nClusterManager.getInstance().sendToCluster(reply);
                  }
               }
               else
               {
                  ackOrRollback(aSource, evt, indexDurable);
               }
            }
         }
      }
      // The sender is acknowledged whatever happened above, even when the channel or durable was
      // not found.
      sendAck(aSource, data, engine);
   }

   /**
    * Ack or rollback for indexed durables
    * @param source Source
    * @param evt The event
    * @param indexDurable The durable
    */
   private void ackOrRollback(String source, nIndexManagementEvent evt, nIndexedDurableImpl indexDurable)
   {
      long[] events = evt.getEvents();
      // wd records whether the ack or rollback changed at least one event, which decides whether
      // the window is credited.
      boolean wd = false;
      byte action = evt.getCommand();
      // A disconnect rolls back the events
      if(evt.getCommand() == nIndexManagementEvent.sClear)
      {
         // Clear is handled as a rollback of the listed events, and the consumer is then removed
         // below.
         action = nIndexManagementEvent.sRollback;
      }
      
      if (action == nIndexManagementEvent.sAck)
      {
         wd = indexDurable.acknowledgeEvents(source, events) > 0;
      }
      else if (action == nIndexManagementEvent.sRollback)
      {
         wd = indexDurable.rollbackEvents(source, events) > 0;
      }
      
      if(evt.getCommand() == nIndexManagementEvent.sClear)
      {
         indexDurable.clearConsumer(evt.getConsumerId());
      }
      else
      {
         // Window credit is granted only after an ack or rollback that affected at least one
         // event; a clear never credits, and any other command does nothing here.
         if (wd)
         {
            // Credit window
            indexDurable.creditWindow(evt.getConsumerId(), evt.getWindowSize());
         }
      }
   }
}
