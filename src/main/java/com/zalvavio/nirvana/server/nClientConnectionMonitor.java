package com.zalvavio.nirvana.server;

import java.util.Observable;

/**
 * Notifies observers on behalf of the nClientConnectionHandler singleton.
 * 
 * @see Observable
 */
public class nClientConnectionMonitor extends Observable
{

   private nClientConnectionHandler handler=null;

   public nClientConnectionMonitor(nClientConnectionHandler aHandler)
   {
      handler = aHandler;
   }
   
   /**
    * Observable.notifyObservers does nothing unless setChanged was called first. Observers receive
    * the handler as the argument, and nothing is sent when aReport is false.
    */
   public void updateObservers(boolean aReport)
   {
      if (aReport)
      {
         setChanged();
         notifyObservers(handler);
      }
   }
}
