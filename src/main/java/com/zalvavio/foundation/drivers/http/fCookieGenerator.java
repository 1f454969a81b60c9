/*
 * Builds session id strings from a shared SecureRandom, which whichever entry point runs first
 * creates under sLock. generateHardenedSessionId packs a CRC32 of the request id, the target and
 * 512 random bytes, together with further random values, into a byte array. It then Base64-encodes
 * the array, strips the trailing '=' characters, replaces '+' with '_', and prefixes the local id.
 * initialiseRandomEngine returns fresh random bytes as long as the given salt.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.utils.Base64;

import java.security.SecureRandom;
import java.util.Random;
import java.util.zip.CRC32;

public class fCookieGenerator {
    /**
     * Default id length in raw bytes; it is public and mutable, so changing it affects later calls
     * that use the three-argument overload.
     */
    public static int CookieSize = 14;
    public static final int RandomSaltSize = 512;
    private static final Object sLock = new Object();

    private static boolean isInitialised = false;
    private static Random myRandom;

    /**
     * Only the length of theSalt matters; the result is a new array of that many random bytes.
     */
    public static byte[] initialiseRandomEngine(byte[] theSalt) {
        synchronized (sLock) {
            if (!isInitialised) {
                isInitialised = true;

                // cryptographically strong source for session ids
                myRandom = new SecureRandom();
            }
        }
        byte[] aSalt = new byte[theSalt.length];
        myRandom.nextBytes(aSalt);
        return aSalt;
    }
    
    public static String generateHardenedSessionId(String theLocalId, String theRequestId, String theTarget){
        return generateHardenedSessionId(theLocalId, theRequestId, theTarget, CookieSize);
    }

    public static String generateHardenedSessionId(String theLocalId, String theRequestId, String theTarget, int theSize){
        synchronized (sLock) {
            if (!isInitialised) {
                isInitialised = true;

                // cryptographically strong source for session ids
                myRandom = new SecureRandom();
            }
        }

        byte[] aSalt = new byte[RandomSaltSize];
        //generate first value
        myRandom.nextBytes(aSalt);

        CRC32 aChecksum = new CRC32();
        if (theRequestId != null) {
            aChecksum.update(theRequestId.getBytes());
        }
        if (theTarget != null) {
            aChecksum.update(theTarget.getBytes());
        }

        aChecksum.update(aSalt);

        // A CRC32 value fits in 32 bits, so the shift adds 0 and the cast keeps those bits as a
        // signed int.
        int aSeed = (int)((aChecksum.getValue() >> 32) + aChecksum.getValue());

        //generate second value
        long aTemp = myRandom.nextLong();
        // Int multiplication wraps on overflow, which only mixes the bits further.
        int aResult = (aSeed * 39) + (int)(aTemp >> 32);
        aResult = (aResult * 39) + (int)aTemp;

        int i=0;  
        // theSize must be at least 8, because eight bytes are always written; a smaller size
        // throws ArrayIndexOutOfBoundsException. The default of 14 leaves 6 random bytes, which
        // Base64-encode to 20 characters ending in one '=', so the id part is 19 characters.
        byte[] aData = new byte[theSize];

        aData[i++] = (byte) ((aResult >> 24)&0xFF);
        aData[i++] = (byte) ((aResult >> 16)&0xFF);
        aData[i++] = (byte) ((aResult >>  8)&0xFF);
        aData[i++] = (byte) (aResult&0xFF);

        //effectively generate third value
        aData[i++] = (byte) ((aSeed >> 24)&0xFF);
        aData[i++] = (byte) ((aSeed >> 16)&0xFF);
        aData[i++] = (byte) ((aSeed >>  8)&0xFF);
        aData[i++] = (byte) (aSeed&0xFF);
        while (i < aData.length) {
            aData[i++] = (byte) (myRandom.nextInt());
        }
        String aDataString = Base64.encode(aData);
        while(aDataString.endsWith("=")) {
            aDataString = aDataString.substring(0, aDataString.length() - 1);
        }

        //replace '+' with '_' so the id is safely escaped
        int aEscaped = aDataString.indexOf("+");
        while (aEscaped != -1) {
            aDataString = aDataString.substring(0, aEscaped) + "_" + aDataString.substring(aEscaped + 1);
            aEscaped = aDataString.indexOf("+");
        }
        // A null theLocalId gives the prefix "null", by Java string concatenation.
        return theLocalId + aDataString ;
    }
}
