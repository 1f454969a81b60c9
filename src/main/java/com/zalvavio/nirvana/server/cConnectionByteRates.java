/*
 * Holds a connection's sent and received byte rates, fixed at construction and read back through
 * two getters.
 */
package com.zalvavio.nirvana.server;

public class cConnectionByteRates {
   private long bytesSentRate;
   private long bytesRecdRate;
   
   public cConnectionByteRates( long bytesSentRate, long bytesRecdRate ) 
   {
      super();

      this.bytesSentRate = bytesSentRate;
      this.bytesRecdRate = bytesRecdRate;
   }
   
   public long getBytesSentRate()
   {
      return bytesSentRate;
   }

   
   public long getBytesRecdRate()
   {
      return bytesRecdRate;
   }

}
