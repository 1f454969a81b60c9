/*
 * Copies every event of a source queue into a new destination queue, on a thread the constructor
 * starts. Each constructor finds the realm above the source leaf, opens the source queue, creates
 * the destination queue and starts run. run peeks the source without consuming it and hands each
 * event to go, which buffers events and publishes them in transactions of up to ten. The abort,
 * done and failure fields link the copy thread to a caller blocked in waitForComplete, and a
 * failure comes back to that caller as nUnsupportedCopyException.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.vm.VMHelper;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nQueuePeekContext;
import com.zalvavio.nirvana.client.nQueueReaderContext;
import com.zalvavio.nirvana.client.nQueueSyncReader;
import com.zalvavio.nirvana.client.nTransaction;
import com.zalvavio.nirvana.client.nTransactionAttributes;
import com.zalvavio.nirvana.client.nTransactionFactory;

import java.util.Vector;

final class nPkgQLeafCopy implements Runnable {
   /**
    * Buffer of peeked events not yet published; go fills it and processEvents empties it.
    */
   private final Vector events     = new Vector();

   private nRealmNode   toRealm    = null;

   private nQueue       srcQueue   = null;

   private nQueue       destQueue  = null;

   private nChannelAttributes attr = null;

   private nTransactionAttributes TXAttrib = null;
   private nTransaction          tx        = null;
   
   /**
    * Monitor guarding done; signalDone notifies on it and waitForComplete waits on it.
    */
   private final Object waitObject = new Object();
   private Thread myThread = null;
   private final nCommandStatus myCommandStatus;
   
   private long totalHandled = 0;
   /**
    * Set from the command status after each published batch; run checks it before each event and
    * stops early when it is true.
    */
   private boolean abort = false;
   private boolean done = false;
   /**
    * Exception that ended run; waitForComplete rethrows it to the waiting constructor.
    */
   private Exception failure = null;
   
   /**
    * Copies TTL, max events, type and channel mode onto trg; if one setter throws, the setters
    * after it are skipped and trg is returned as set so far.
    */
   private static nChannelAttributes setAttributes(nChannelAttributes src, nChannelAttributes trg)
   {
      try
      {
         trg.setTTL(src.getTTL());
         trg.setMaxEvents(src.getMaxEvents());
         trg.setType(src.getType());
         trg.setChannelMode(src.getChannelMode());
      }
      catch (nBaseClientException e)
      {
      }
      
      return trg;
   }
   
   private final nLeafNode mySource; 
   /**
    * Creates the destination queue in the same realm as the source, copying the source's TTL, max
    * events and type.
    */
   public nPkgQLeafCopy(nLeafNode source, String name,  boolean waitUntilDone,
            nACL acl,  nCommandStatus commandStatus) throws nUnsupportedCopyException
   {
      myCommandStatus = commandStatus;
      mySource = source;
      try
      {
         nNode parent = mySource.getParent();

         // Walks up the parents until it reaches the realm node that owns the source; assumes such
         // an ancestor exists.
         while (!(parent instanceof nRealmNode))
         {
            parent = parent.getParent();
         }

         nRealmNode realm = (nRealmNode) parent;
         srcQueue = realm.getSession().findQueue(mySource.getAttributes());
         attr = mySource.getAttributes();
         nChannelAttributes cattr = new nChannelAttributes();
         cattr = setAttributes(attr,cattr);
         // Overrides the mode copied by setAttributes so the copy is always a queue.
         cattr.setChannelMode(nChannelAttributes.QUEUE_MODE);
         cattr.setName(name);
         
         destQueue = ((nQueue) realm.createQueue(cattr, acl).getBase());
         // The thread starts before the optional wait, so waitForComplete only blocks until run
         // calls signalDone.
         myThread = VMHelper.allocateThread(this);
         myThread.start();
         if (waitUntilDone)
            waitForComplete();
      }
      catch (Exception e)
      {
         e.printStackTrace();
         throw new nUnsupportedCopyException(e.getMessage());
      }
   }
   
   /**
    * Creates the destination queue in the target realm from the caller's attribs, which this call
    * changes by setting their name and queue mode.
    */
   public nPkgQLeafCopy(nRealmNode target,  nLeafNode source, String name, 
         nChannelAttributes attribs, boolean waitUntilDone, 
         nACL acl, nCommandStatus commandStatus) throws nUnsupportedCopyException
   {
      myCommandStatus = commandStatus;
      mySource = source;
      try
      {
         toRealm = target;
         nNode parent = mySource.getParent();

         while (!(parent instanceof nRealmNode))
         {
            parent = parent.getParent();
         }

         nRealmNode realm = (nRealmNode) parent;
         
         srcQueue = realm.getSession().findQueue(mySource.getAttributes());
         attr = mySource.getAttributes();
         attribs.setName(name);
         attribs.setChannelMode(nChannelAttributes.QUEUE_MODE);

         destQueue = ((nQueue) toRealm.createQueue(attribs, acl).getBase());
        
         myThread = VMHelper.allocateThread(this);
         myThread.start();
         if (waitUntilDone)
            waitForComplete();
      }
      catch (Exception e)
      {
         e.printStackTrace();
         throw new nUnsupportedCopyException(e.getMessage());
      }
   }

   public void run()
   {
      nQueueSyncReader reader = null;
      try
      {
         // The reader only peeks, so the source queue keeps all its events.
         reader = srcQueue.createReader(new nQueueReaderContext());
         nQueuePeekContext p = nQueueSyncReader.createContext(5);
         nConsumeEvent[] evs = reader.peek(p);
         if (evs == null)
         {
            signalDone();
            return;
         }

         for (int i = 0; i < evs.length; i++)
         {
            // Returning here skips the final processEvents call, so events still buffered are not
            // published.
            if (abort)
            {
               signalDone();
               return;
            }
            go(evs[i]);
         }

         // Keeps peeking batches until the peek context reports no more events or a status
         // callback has asked to abort.
         while(p.hasMore() && !abort)
         {
            nConsumeEvent[] es = reader.peek(p);
            if (es != null)
            {
               for (int i = 0; i < es.length; i++)
               {
                  if (abort)
                  {
                     signalDone();
                     return;
                  }
                  go(es[i]);
               }
            }
         }

         // Publishes the final partial batch, which holds fewer than ten events.
         processEvents();
         try
         {
            fLogger.log.report(fLogger.sInformative, "Finished copying queue");
            signalDone();
            return;
         }
         catch (Exception e1)
         {
            return;
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
         // Stored before signalDone so the waiting caller sees the failure once it wakes.
         failure = e;
         signalDone();
         return;
      }
      finally
      {
         // Runs on every exit path, including the early returns, so the reader is always
         // destroyed.
         if (reader != null)
         {
            try
            {
               srcQueue.destroyReader(reader);
            }
            catch (Exception e)
            {
            }
         }
      }
   }

   /**
    * Marks the copy finished and wakes every caller blocked in waitForComplete.
    */
   private void signalDone()
   {
      synchronized (waitObject)
      {
         done = true;
         waitObject.notifyAll();
      }
   }

   /**
    * Blocks the caller until run notifies waitObject, then throws what ended the copy when it failed.
    */
   private void waitForComplete() throws Exception
   {
      synchronized(waitObject)
      {      try
         {
            while (!done)
               waitObject.wait();
         }
         catch (Exception e)
         {
         }
      }
      if (failure != null)
         throw failure;
   }
   
   /**
    * Synchronized so the buffer and counters change under one lock; a batch is published as soon
    * as the tenth event arrives.
    */
   public synchronized void go(nConsumeEvent ev)
   {
      events.addElement(ev);
      if (events.size() >= 10)
      {
         processEvents();
      }
   }
   private void processEvents()
   {
      int evs = events.size();
      if (evs == 0)
         return;
      // Taken before the buffer is cleared so the status callback can report the ID of the last
      // event in this batch.
      nConsumeEvent last = (nConsumeEvent) events.lastElement();
      fLogger.log.report(fLogger.sInformative, "Publishing " + events.size() + " events to queue");
      publishEvents(events);
      events.removeAllElements();
      totalHandled +=evs;
      int thePercent = 0;
      try
      {
         // With 25 events handled out of 100 this gives 25. If the source reports zero events, the
         // exception from the division is caught and the percentage stays 0.
         thePercent = (int)((totalHandled * 100) / mySource.myCurrentNumberOfEvents);
      }catch(Exception e){/*ignore*/}
         
      if (myCommandStatus != null)
      {
         // A false return from the status callback sets abort, which stops run before its next
         // event.
         abort = !myCommandStatus.status(thePercent, last.getEventID());
      }
   }

   private void publishEvents(Vector events)
   {
      try
      {
         // Each batch is pushed and committed in its own transaction. A failure in the batch is
         // rethrown, which ends the copy, and the batch is not counted as handled.
         TXAttrib = new nTransactionAttributes(destQueue);
         tx = nTransactionFactory.create(TXAttrib);

         for (int i = 0; i < this.events.size(); i++)
         {
            tx.push((nConsumeEvent) events.elementAt(i));
         }
         tx.commit();
      }
      catch (Exception e)
      {
         throw new RuntimeException(e);
      }
   }
}
