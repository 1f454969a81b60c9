/*
 * Copies a channel's events into a new channel on a target realm, keeping event ids in line with
 * the source. The constructor finds the source channel through the nearest realm ancestor. If the
 * source is empty, it creates the destination at once. Otherwise it subscribes this listener from
 * eid 0 and can block until the copy ends. go() receives each event, creates the destination on
 * the first one, buffers events and publishes them in transactions, and fills id gaps with
 * placeholders that it then purges. Completion is signalled through waitObject and, once, through
 * the optional latch.
 */
package com.zalvavio.nirvana.nAdminTool.gui.utils;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAlreadyExistsException;
import com.zalvavio.nirvana.client.nChannelAlreadySubscribedException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nTransaction;
import com.zalvavio.nirvana.client.nTransactionAttributes;
import com.zalvavio.nirvana.client.nTransactionFactory;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.client.nUnknownRemoteRealmException;
import com.zalvavio.nirvana.nAdminAPI.nACL;
import com.zalvavio.nirvana.nAdminAPI.nCommandStatus;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;

import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

public class nPkgLeafCopy implements nEventListener,Observer
{
	 //Status of copy command
	 private long lastEid = -1;
	 /**
	  * lastEid holds the previous event's id and stays -1 until the first event arrives, which is
	  * how go() knows to create the destination; currentEid is the id being handled.
	  */
	 private long currentEid = 0;
     /**
      * The source's last stored eid, read once at construction; an event at or past it flushes the
      * buffer and ends the copy.
      */
     private long lastKnownChanEid = 0;
	 /**
	  * Ids skipped between two delivered events, e.g. lastEid 5 and currentEid 9 give 3; reset to
	  * 0 once the gap is filled.
	  */
	 private long missedEvents = 0;
	 private final nCommandStatus myCommandStatus;

     //Events buffered before publish
     private final Vector events = new Vector();
     private nRealmNode toRealm = null; 
     private nChannel srcChannel = null;
     private nChannel destChannel = null;
     private nChannelAttributes attr = null;
     private nTransactionAttributes TXAttrib = null;
     private nTransaction tx = null;
     private nChannelAttributes newAttr = null;
     private int totalPublished = 0;
     /**
      * Events seen by go(), used as the numerator of the progress percentage.
      */
     private long totalHandled = 0;
     private boolean abort = true;
     private final nLeafNode mySource;
     /**
      * Monitor guarding completed: waitForComplete() waits on it and markCompleted() notifies it.
      */
     private final Object waitObject = new Object();
     /**
      * May be null; go() counts it down once and then nulls it so later events can't count it down
      * again.
      */
     private CountDownLatch latch;
     /**
      * volatile because go() also reads it in its finally block, outside the waitObject lock.
      */
     private volatile boolean completed = false;

     /** Marks the copy finished and wakes the thread waiting for it */
     private void markCompleted()
     {
         synchronized(waitObject)
         {
             completed = true;
             waitObject.notifyAll();
         }
     }
    
     //Observable notification
     public void update(Observable o, Object arg)
     {
   	   try
	   {
		   // Any notification detaches this object from the source node; failures are ignored.
		   mySource.deleteObserver(this);		   
	   }
	   catch (Exception e)
	   {
	
	   }
     }

     /**
      * Blocks until markCompleted() runs; the loop absorbs spurious wakeups, and an interrupt ends
      * the wait early because the catch sits outside the loop.
      */
     private void waitForComplete()
     {
         synchronized (waitObject)
         {
               try
               {
                     while (!completed)
                     {
                           waitObject.wait();
                     }
               }
               catch (Exception e)
               {

               }
         }
     }
     /**
      * With wait true and a non-empty source, this returns only after the copy finishes, so it
      * relies on go() being called on another thread.
      */
     public nPkgLeafCopy(nRealmNode toRealm,nLeafNode mySource,String name,nChannelAttributes newAttr, boolean wait,nACL acl,nCommandStatus myCommandStatus,CountDownLatch latch) throws nSessionPausedException, nRequestTimedOutException, nUnknownRemoteRealmException, nIllegalArgumentException, nSessionNotConnectedException, nIllegalChannelMode, nUnexpectedResponseException, nChannelNotFoundException, nSecurityException, nChannelAlreadyExistsException, nChannelAlreadySubscribedException 
     {
         this.myCommandStatus = myCommandStatus;
    	 this.mySource = mySource;
         this.toRealm = toRealm;
         this.latch = latch;
         //Find the parent realm node
         nNode remoteRealm = mySource.getParent();

         //Get the session channel object
         while (! (remoteRealm instanceof nRealmNode))
         {
             // Climbs parents to the first realm node, whose session owns the source channel.
             remoteRealm = remoteRealm.getParent();
         }
         srcChannel = ((nRealmNode)remoteRealm).getSession().findChannel(mySource.getAttributes());

         //Set the new name
         newAttr.setName(name);         
         // The caller's attribute object is renamed in place and kept so go() can create the
         // destination later.
         this.newAttr = newAttr;
         lastKnownChanEid = srcChannel.getLastStoredEID();
         //If we have data in our channel then add to it
         if (mySource.getCurrentNumberOfEvents()>0)
         {
             // Subscribing from eid 0 replays every stored event into go().
             srcChannel.addSubscriber(this, 0);
             if (wait)
             {
            	 waitForComplete();
             }
         }
         else
         {
        	 // An empty source still gets a destination. It starts at the source's last stored eid
        	 // so new ids carry on from it, falling back to 0 when that eid is -1.
        	 try
        	 {
		         //If the source channel has a stored eid, start the new channel from it
		         if (lastKnownChanEid>-1)
		         {
		        	 nLeafNode myleaf = toRealm.createChannel(newAttr,lastKnownChanEid,acl);
		             destChannel = toRealm.getSession().findChannel(myleaf.getAttributes());
		         }
		         else
		         {
		        	 nLeafNode myleaf = toRealm.createChannel(newAttr,0,acl);
		        	 destChannel = toRealm.getSession().findChannel(myleaf.getAttributes());
		         }
        	 }
             finally
             {
            	 // No events will arrive in this branch, so the latch is released here, even if
            	 // creation throws.
            	 if (latch!=null)
            	 {
            		 latch.countDown();
            	 }
             }
         }
     }

     /**
      * Runs under this object's lock. Each event is buffered, and the buffer is published when it
      * holds 10 events or the id reaches lastKnownChanEid. For example, with lastKnownChanEid 14,
      * ids 0 to 9 go out in one transaction and 10 to 14 in a second; then the subscription is
      * removed and the copy is marked complete.
      */
     public synchronized void go(nConsumeEvent event)
     {
    	 try
    	 {
	         //Get the sequence number
	    	 currentEid = event.getEventID();
	
	         //On the first event, create the destination channel starting at this eid
	         if (lastEid==-1)
	         {             
	
	        	 try
	             {
	                 // The destination starts at the first delivered id, so its ids line up with
	                 // the source.
	                 destChannel = toRealm.getSession().createChannel(newAttr,currentEid);
	             }
	             catch (nBaseClientException e)
	             {
	                 // Nothing can be copied without a destination, so the subscription is dropped
	                 // and any waiter is released.
	                 nConstants.logger.warn("Unable to create destination channel, removing subscriber");
	                 try
	                 {
	                     srcChannel.removeSubscriber(this);
	                 }
	                 catch (Exception ee)
	                 {}
	                 markCompleted();
	                 return;
	             }
	             // The gap count is measured only between delivered events, so the first event
	             // starts it at zero.
	             missedEvents = 0;
	         }
	         else
	         //If we have missed events - purge out a gap in our event store
	         if (currentEid - lastEid >1)
	         {
	        	 //Check if we have some events to publish first
	        	 if (events.size()>0)
	        	 {
	        		 // Events buffered up to lastEid are published before the gap is handled, so
	        		 // they land ahead of the placeholders.
	        		 nConstants.logger.warn("Missed events, publishing "+events.size()+" events to channel, "+ "eid "+		    
	        		 ((nConsumeEvent)this.events.elementAt(0)).getEventID()+" to "+
	        		 ((nConsumeEvent)this.events.elementAt(events.size()-1)).getEventID());

	        		 totalPublished = totalPublished + events.size();
	        		 publishEvents(events);
	        		 events.removeAllElements();
	        	 }
	        	 // E.g. lastEid 5 and currentEid 9 give 3 missed ids, 6 to 8.
	        	 missedEvents = currentEid-(lastEid+1);		    	 
	         }
	    	 
	         //Now if we have any missed events - publish them and then delete them
	         if (missedEvents>0)
	         {
	             //If we have elements in our current buffer we need to publish them 1st
	             if (events.size()>0)
	             {
	                 //Publish events
	            	 try
		             {
		        		 // getLastEID() only feeds the log text; a failure there is ignored and
		        		 // doesn't stop the publish below.
		        		 nConstants.logger.warn("Missed events, publishing "+events.size()+" events to channel, "+ "eid "+		    
		        		 (destChannel.getLastEID()+1)+" to "+(destChannel.getLastEID()+missedEvents));
		        		 
		        	 }
		             catch (Exception e)
		             {}
	                 
	                 totalPublished = totalPublished + events.size();
	                 publishEvents(events);
	                 events.removeAllElements();
	             }
	
	             //Now publish placeholders for the missed events and purge them
	             try
	             {
	                 nConstants.logger.warn("Missed events, publishing "+missedEvents+" events to channel, "+ "eid "+		    
	                 (destChannel.getLastEID()+1)+" to "+(destChannel.getLastEID()+missedEvents));
	            	 
	                 totalPublished = totalPublished + (int)missedEvents;
	                 // Placeholders occupy the missed ids in the destination so that the next real
	                 // event gets the same id it had in the source.
	                 publishPurgedEvents(missedEvents);
	                 
	                 nConstants.logger.warn("Purging "+missedEvents+" events from channel, "+ "eid "+		    
	                 (lastEid+1)+" to "+(destChannel.getLastEID()));
	             }
	             catch (Exception e)
	             {}
	             // Removes that same range, e.g. 6 to 8, leaving a hole in the destination exactly
	             // where the source had one.
	             purgeEvents(lastEid+1, currentEid-1);
	             missedEvents = 0;
	         }
	
	         //Add Message to buffer
	         this.events.addElement(event);
	         
	         //Do we need to publish?
	         if (this.events.size() == 10 || currentEid >= lastKnownChanEid)
	         {
	             //Publish events
	        	 try
	             {
	        		 nConstants.logger.warn("Publishing "+events.size()+" events to channel, "+ "eid "+		    
	        		 (destChannel.getLastEID()+1)+" to "+(destChannel.getLastEID()+events.size()));
	        	 }
	             catch (Exception e)
	             {}
	             
	             totalPublished = totalPublished + events.size();
	
	             publishEvents(this.events);
	             this.events.removeAllElements();
	             // Reaching the source's last stored eid ends the copy: unsubscribe, then wake the
	             // waiting constructor.
	             if (currentEid>=lastKnownChanEid)
	             {
	            	try
	            	{
	            		nConstants.logger.warn("Finished copying channel, removing subscriber");
	            		srcChannel.removeSubscriber(this);
		                markCompleted();
	            	}
	            	catch (Exception e)
	            	{}
	             }
	         }
	         // Updated after the gap check, so the next call measures its gap from this event.
	         lastEid = currentEid;
	         //Update user status
	         totalHandled++;
	         // Handled count over the source's current event count, e.g. 25 of 200 gives 12
	         // percent.
	         int percent = (int) (totalHandled*100 / mySource.getCurrentNumberOfEvents());
	         if (myCommandStatus!=null)
	         {
		         // A false return from the status callback cancels the copy.
		         abort = !myCommandStatus.status(percent,event.getEventID());
		         if (abort)
		         {
		        	 try
		        	 {
		        		 nConstants.logger.warn("Aborting copy channel, removing subscriber");
		        		 srcChannel.removeSubscriber(this);
		        	 }
		        	 catch (Exception eee)
		        	 {eee.printStackTrace();}
		        	 
	                 markCompleted();
		         }
	         }
    	 }
         finally
         {
        	 // This is in finally so it runs even if handling throws. It fires once, on the
        	 // source's last eid or when the copy has finished or been cancelled.
        	 if (latch!=null && (completed || mySource.getLastEID()==event.getEventID()))
        	 {
        		 latch.countDown();
        		 latch = null;
        	 }
         }
     }

     /**
      * One transaction per batch. Exceptions are reported, and the subscription keeps running.
      */
     private void publishEvents(Vector theVector)
     {
         try
         {
             // The caller clears the buffer even when this publish fails, so a failed batch is not
             // retried.
             this.TXAttrib = new nTransactionAttributes(destChannel);
             this.tx = nTransactionFactory.create(this.TXAttrib);
             tx.publish(theVector);
             tx.commit();
         }
         catch (Exception e)
         {
             nConstants.logger.warn("Failed publishing "+theVector.size()+" events to channel: "+e);
         }
     }

     private void purgeEvents(long fromEid,long toEid)
     {
         try
         {
        	 // Purge failures are ignored.
        	 destChannel.purgeEvents(fromEid, toEid);        	 
         }
         catch (Exception e)
         {

         }
     }

     /**
      * Publishes numberOfEvents one-byte placeholder events in transactions of at most 10. For
      * example, 23 gives two transactions of 10 and then one of 3, and 4 gives a single
      * transaction of 4. go() only calls this with a count above zero.
      */
     private void publishPurgedEvents(long numberOfEvents)
     {
         try
         {
             this.TXAttrib = new nTransactionAttributes(destChannel);

             byte[] ourData_ = new byte[1];

             for (int i=0;i<1;i++)
             {
                  ourData_[i] = (byte)((i%90)+32);
             }

             int howmanyInTx = 10;
             int modder = 0;
             Vector myVec = new Vector();

             if (numberOfEvents<=10)
             {
            	 howmanyInTx = (int)numberOfEvents;
             }
             
             for (int i=0;i<howmanyInTx;i++)
             {
                 myVec.addElement(new nConsumeEvent("TX-"+i,ourData_));
             }

             int numberOfChunks = (int)(numberOfEvents/howmanyInTx);
             modder = (int)(numberOfEvents-(numberOfChunks*howmanyInTx)) ;

             for (int j=numberOfChunks;j!=0;j--)
             {
                 this.tx = nTransactionFactory.create(this.TXAttrib);
                 tx.publish(myVec);
                 tx.commit();
             }
             if (modder > 0)
             {
                  this.tx = nTransactionFactory.create(this.TXAttrib);
                  // Shrinks the reused vector to the leftover count for the final transaction.
                  myVec.setSize(modder);
                  tx.publish(myVec);
                  tx.commit();
             }

         }
         catch (Exception e)
         {

         }
     }
}
