/*
 * Holds a server's sent and received event rates, fixed at construction and read back through two
 * getters.
 */
package com.zalvavio.nirvana.server;

public class cServerEventRates {
   private long eventsSentRate;
   private long eventsRecdRate;
   
   public cServerEventRates( long eventsSentRate, long eventsRecdRate ) 
   {
      super();

      this.eventsSentRate = eventsSentRate;
      this.eventsRecdRate = eventsRecdRate;
   }
   
   public long getEventsSentRate()
   {
      return eventsSentRate;
   }

   
   public long getEventsRecdRate()
   {
      return eventsRecdRate;
   }

}
