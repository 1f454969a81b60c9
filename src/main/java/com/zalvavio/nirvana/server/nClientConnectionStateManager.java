package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nRemoteClientStateEvent;
import com.zalvavio.nirvana.server.handler.nRemoteClientStateListener;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Handles remote client state listeners. Also firing events to the appropriate listeners on connection/disconnection of clients.
 */
public class nClientConnectionStateManager
{
   private static final nClientConnectionStateManager sInstance = new nClientConnectionStateManager();

   public static nClientConnectionStateManager getsInstance()
   {
      return sInstance;
   }
   
   /**
    * Kept in registration order. A listener added twice is called twice, and one delete removes
    * only one entry.
    */
   private final List<nRemoteClientStateListener> myStateListeners;

   /**
    * Adds remote state listeners to the myStateListeners collection, this collection is checked and events fired to the individual listeners on connected/disconnected
    * 
    * @param aListener the state listener to add
    */
   public synchronized void addRemoteStateListener(nRemoteClientStateListener aListener)
   {
      myStateListeners.add(aListener);
   }

   /**
    * Deletes remote state listeners from the myStateListeners collection, if they don't need to receive events on connect/disconnect
    * 
    * @param aListener the state listener to delete
    */
   public synchronized void delRemoteStateListener(nRemoteClientStateListener aListener)
   {
      myStateListeners.remove(aListener);
   }

   private nClientConnectionStateManager()
   {
      myStateListeners = new LinkedList<nRemoteClientStateListener>();
   }

   
   /**
    * Iterates through the different connected state listeners and fires an event to directing them to either the connected or disconnected events
    * 
    * @param aEvent the remoteclientstate event to process
    */
   public void updateListeners(nRemoteClientStateEvent aEvent)
   {
      List<nRemoteClientStateListener> myTempList = null;
      // A copy is taken under the lock so listeners run without it held. Adding or removing
      // listeners during a callback does not affect the current pass.
      synchronized (this)
      {
         if (myStateListeners.size() <= 0)
         {
            return;
         }
         myTempList = new LinkedList<nRemoteClientStateListener>(myStateListeners);
      }
      if (myTempList.size() > 0)
      {
         // State 1 calls connected and 2 calls disconnected; any other state is only logged. An
         // exception from one listener stops the rest of that pass.
         switch ((int) aEvent.getState())
         {
            case nRemoteClientStateEvent.CONNECTED:
               for (Iterator<nRemoteClientStateListener> iter = myTempList.iterator(); iter.hasNext();)
               {
                  nRemoteClientStateListener tmp = iter.next();
                  tmp.connected(aEvent.getDictionary());
               }
               break;
            case nRemoteClientStateEvent.DISCONNECTED:
               for (Iterator<nRemoteClientStateListener> iter = myTempList.iterator(); iter.hasNext();)
               {
                  nRemoteClientStateListener tmp = iter.next();
                  tmp.disconnected(aEvent.getDictionary());
               }
               break;
            default:
               fLogger.println("Unexpected state received for Client Connection State Manager : State = " + aEvent.getState());
         }
      }
   }
}
