/*
 * Copies a queue's contents into a newly created queue on a target realm, on a background thread.
 * The constructor finds the source queue through the nearest realm ancestor and creates the
 * destination in queue mode under the given name. It then runs call() through a FutureTask on a
 * thread from VMHelper. call() peeks the source page by page and passes each event to go(), which
 * buffers events and publishes every 10 through processEvents(); the remainder is flushed at the
 * end. The latch is counted down however call() ends, and getResult() exposes the outcome.
 */
package com.zalvavio.nirvana.nAdminTool.gui.utils;

import com.zalvavio.foundation.vm.VMHelper;
import com.zalvavio.nirvana.client.nChannelAlreadyExistsException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nIllegalStateException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nQueuePeekContext;
import com.zalvavio.nirvana.client.nQueueReaderContext;
import com.zalvavio.nirvana.client.nQueueSyncReader;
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

import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public class nPkgQLeafCopy implements Callable
{
	 //Events before publish
     private final Vector events = new Vector();
     private nRealmNode toRealm = null; 
     private nQueue srcQueue = null;
     private nQueue destQueue = null;
     private nChannelAttributes attr = null;
     private nTransactionAttributes TXAttrib = null;
     private nTransaction tx = null;
     private final Object waitObject = new Object();
     private Thread myThread = null;
     private final nCommandStatus myCommandStatus;
     private long totalHandled = 0;
     /**
      * Set when the status callback returns false; the read loops stop before the next event.
      */
     private boolean abort = false;
     private final nLeafNode mySource;
     private CountDownLatch latch;
     private java.util.concurrent.FutureTask myResult;
               
     /**
      * The destination is created before the thread starts, so a creation failure throws here and
      * no copy runs.
      */
     public nPkgQLeafCopy(nRealmNode toRealm,nLeafNode mySource,String name,nChannelAttributes newAttr, boolean wait,nACL acl,nCommandStatus myCommandStatus,CountDownLatch latch) throws nSessionPausedException, nRequestTimedOutException, nUnknownRemoteRealmException, nIllegalArgumentException, nSessionNotConnectedException, nIllegalChannelMode, nUnexpectedResponseException, nChannelNotFoundException, nSecurityException, nChannelAlreadyExistsException 
     {
    	 this.myCommandStatus = myCommandStatus;
    	 this.mySource = mySource;
        this.toRealm = toRealm;
         //Find the parent realm node
         nNode remoteRealm = mySource.getParent();

         //Get the session channel object
         while (! (remoteRealm instanceof nRealmNode))
         {
             remoteRealm = remoteRealm.getParent();
         }

         srcQueue = ((nRealmNode)remoteRealm).getSession().findQueue(mySource.getAttributes());
         
         attr = mySource.getAttributes();
         
         newAttr.setName(name);         

         // Forces queue mode on the caller's attributes, which are changed in place along with the
         // name.
         newAttr.setChannelMode(nChannelAttributes.QUEUE_MODE);
         nLeafNode myleaf = this.toRealm.createQueue(newAttr,acl);
         destQueue = this.toRealm.getSession().findQueue(myleaf.getAttributes());
         this.latch = latch;
         // The thread runs the FutureTask rather than this object, so call()'s result or exception
         // is kept for getResult().
         myResult = new java.util.concurrent.FutureTask(this);
         myThread = VMHelper.allocateThread(myResult);
         myThread.start();
     }

     /**
      * The copy's outcome: its get() throws what ended the copy when it failed.
      */
     public java.util.concurrent.Future getResult()
     {
         return myResult;
     }

    public String call() throws  nIllegalArgumentException, nChannelNotFoundException, nSecurityException, nIllegalStateException, nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException, nUnexpectedResponseException 
    {
    	//Queue
		nQueueSyncReader reader = null;
		try
		{
			// Events are read with peek; the reader is destroyed in finally whatever happens.
			reader = srcQueue.createReader(new nQueueReaderContext());
			nQueuePeekContext context = nQueueSyncReader.createContext(5);
			nConsumeEvent[] events = reader.peek(context);
			processWork(reader, context, events);
		}
		finally
		{
			try
			{
				nQueue.destroyReader(reader);
			}
			catch (Exception e)
			{
			}
			// Counted down once per copy, whether it succeeded, was aborted or failed.
			if (latch!=null)
			{
				latch.countDown();
			}
		}
		return null;
	}

	/**
	 * Handles the first page, then further pages while the context has more and no abort is set. A
	 * null first page skips everything, including the final flush. abort is only set right after a
	 * flush, so returning early leaves nothing buffered.
	 */
	private void processWork(nQueueSyncReader reader,nQueuePeekContext context, nConsumeEvent[] events) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSessionPausedException, nIllegalArgumentException, nIllegalStateException 
	{
		if (events!=null)
		{
			for (int i=0;i<events.length;i++)
			{
				if (abort)
	            {
					synchronized(waitObject)
	                 {
	                     try
	                     {
	                           waitObject.notifyAll();
	                     }
	                     catch (Exception e)
	                     {}
	                 }
	                 return;
	            }
	            go(events[i]);
	        }
	
	        while (context.hasMore() && abort==false)
	        {
	        	events = reader.peek(context);
	        	
	            if (events!=null)
	            {
	                for (int i=0;i<events.length;i++)
	                {
	                	if (abort)
	                	{
		                	synchronized(waitObject)
                            {
                                try
                                {
                                      waitObject.notifyAll();
                                }
                                catch (Exception e)
                                {}
                            }
		                	return;
	                	}
	                    go(events[i]);
	                }
	            }
	        }
	        // Flushes the last partial batch, e.g. 23 events leave 3 after two batches of 10.
	        processEvents();
	        try
        	{
	            nConstants.logger.warn("Finished copying queue");
	            synchronized(waitObject)
                {
                    try
                    {
                          waitObject.notifyAll();
                    }
                    catch (Exception e)
                    {}
                }
	        }
	        catch (Exception e)
        	{
	        }
		}
		else
		{
			synchronized(waitObject)
		    {
		        try
		        {
		              waitObject.notifyAll();
		        }
		        catch (Exception e)
		        {}
		    }
		}
	}

	/**
	 * Synchronized; at 10 buffered events processEvents() may throw a RuntimeException, which ends
	 * the copy.
	 */
	public synchronized void go(nConsumeEvent event)
    {
        //Add Message to buffer
        this.events.addElement(event);
        
        //Do we need to publish?
        if (this.events.size() >= 10)
        {
           processEvents();
        }
    }

    /**
     * Does nothing on an empty buffer. Otherwise it publishes, clears the buffer and reports
     * progress. A failed publish ends the copy, and its batch is not counted.
     */
    private void processEvents()
	{
    	
		//Publish events
		int howmany = events.size();
		if (howmany==0)
		{
			return;
		}
		// Taken before the buffer is cleared, to supply the eid passed to the status callback.
		nConsumeEvent lastEvent = (nConsumeEvent)events.lastElement();
		nConstants.logger.warn("Publishing "+events.size()+" events to queue");
    
		publishEvents(this.events);
		this.events.removeAllElements();
		totalHandled = totalHandled + howmany;
		
		int percent = 0;
		try
		{
			// A zero or failing count is caught and leaves the percentage at 0; e.g. 30 pushed of
			// 120 gives 25.
			percent = (int) (totalHandled*100 / mySource.getCurrentNumberOfEvents());
		}
		catch (Exception e)
		{}
		//Update user status
        if (myCommandStatus!=null)
        {
            abort = !myCommandStatus.status(percent,lastEvent.getEventID());
        }
	}

	private void publishEvents(Vector theVector)
	{
	    try
	    {
	        // One transaction per batch, with each event pushed onto the destination queue.
	        this.TXAttrib = new nTransactionAttributes(destQueue);
	        this.tx = nTransactionFactory.create(this.TXAttrib);
	        for (int i=0;i<events.size();i++)
	        {
	        	tx.push((nConsumeEvent)theVector.elementAt(i));
	        }        
	        tx.commit();
	    }
	    catch (Exception e)
	    {
	        nConstants.logger.warn("Failed publishing "+theVector.size()+" events to queue: "+e);
	        // Rethrown unchecked so it escapes call(), and the FutureTask stores it for
	        // getResult().get().
	        throw new RuntimeException(e);
	    }
	}

}
