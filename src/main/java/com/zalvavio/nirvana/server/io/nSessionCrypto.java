package com.zalvavio.nirvana.server.io;

/**
 * Holds the session key array as given; getKey returns that same array.
 */
public final class nSessionCrypto {
   /**
    * encryption key
    */
   private final byte[] myKey;

   public nSessionCrypto(byte[] aKey){myKey = aKey;}
   
   /**
    * 
    * Get the key
    * @return key
    */
   public byte[] getKey(){return myKey;}
   
}
