/*
 * Tracks the connections open to one named remote cluster and chooses which one to use.
 * Connections are kept in insertion order and one of them is held as active. Callers take it
 * through getConnection, which replaces a dead active connection with the first live one in the
 * list.
 */
package com.zalvavio.nirvana.server.io;

import java.util.Iterator;
import java.util.LinkedList;

public class nRemoteClusterConnection {
   private final LinkedList <nConnectionMultiplexor>myConnections;
   /**
    * Set by the first addConnection and re-chosen only by getConnection.
    */
   private nConnectionMultiplexor myActiveConnection;
   private final String myClusterName;

   public nRemoteClusterConnection(String aName) {
      myClusterName = aName;
      myConnections = new LinkedList<nConnectionMultiplexor>();
   }
   

   public void addConnection(nConnectionMultiplexor aConnection) {
      myConnections.add(aConnection);
      if(myActiveConnection == null) {
         myActiveConnection = aConnection;
      }
   }
   
   public nConnectionMultiplexor getConnection() {
      // Returns null if no connection is alive. The active connection is replaced only after it is
      // found dead, not when it is removed by delConnection.
      if(myActiveConnection != null && myActiveConnection.isAlive() == false) {
         myActiveConnection = null;
      }
      if(myActiveConnection == null) {
         for(nConnectionMultiplexor lCheck : myConnections) {
            if(lCheck.isAlive()) {
               myActiveConnection = lCheck;
               break;
            }
         }
      }
      return myActiveConnection;
   }
   
   public String getClusterName() {
      return myClusterName;
   }


   public void delConnection(nConnectionMultiplexor aCon) {
       myConnections.remove(aCon);
    }
   public int size(){
	   return myConnections.size();
   }
}
