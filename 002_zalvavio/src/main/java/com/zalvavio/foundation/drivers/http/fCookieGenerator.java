/*
 * Builds random session identifiers from one shared SecureRandom: initialiseRandomEngine creates
 * the generator once, and generateHardenedSessionId and getInterfaceIdentifier draw from it. A
 * session id mixes a CRC32 of the IP, user name and a 512-byte random salt with a random long,
 * fills the rest with random bytes, then Base64-encodes it with padding removed and '+' turned
 * into '_'. getInterfaceIdentifier needs the generator to exist before it is called.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.utils.Base64;

import java.security.SecureRandom;
import java.util.zip.CRC32;

public class fCookieGenerator
{
    public static int CookieSize = 14;

    public static final int RandomSaltSize = 512;

    private static final Object sLock = new Object();

    private static volatile boolean isInitialised = false;

    private static SecureRandom myRandom;
	
    /**
     * Double-checked locking on the volatile flag means the seed is used only on the first call;
     * later seeds only set the length of the returned random array, and an empty seed gives a
     * default-seeded generator and an empty result.
     */
    public static byte[] initialiseRandomEngine( byte[] aSeed )
    {
        if( isInitialised == false )
        {
            synchronized( sLock )
            {
                if( isInitialised == false )
                {
                    if( aSeed.length > 0 )
                    {
                        myRandom = new SecureRandom( aSeed );
                    }
                    else
                    {
                        myRandom = new SecureRandom();
                    }

                    isInitialised = true;
                }
            }
        }

        byte[] b = new byte[aSeed.length];

        myRandom.nextBytes( b );

        return b;
    }
	
	public static String generateHardenedSessionId(String prefix  ,String aIP, String aUserName)
	{
		return( generateHardenedSessionId(prefix, aIP , aUserName , CookieSize ) );
	}
	
    public static String generateHardenedSessionId(String prefix,String aIP, String aUserName, int maxLength )
    {
        if( !isInitialised )
        {
            initialiseRandomEngine( new byte[0] );
        }

        int idx = 0;
        byte b[] = new byte[RandomSaltSize];
        myRandom.nextBytes( b );

        CRC32 crc = new CRC32();

        if( aIP != null )
        {
            crc.update(aIP.getBytes());
        }
        if( aUserName != null )
        {
            crc.update(aUserName.getBytes());
        }
        crc.update( b );

        // CRC32 values fit in 32 bits, so the shifted half is zero and shashCode is the CRC value
        // itself.
        int shashCode = (int)((crc.getValue()>>32) + crc.getValue());
        long l = myRandom.nextLong();

        int ihashCode = ((((shashCode*39) + (int)(l>>32))*39) + (int)l);

        String sKey;
        // maxLength must be at least 8 to hold the eight hash bytes; with the default 14, Base64
        // gives 20 characters ending in one '=', trimmed to 19.
        byte c[] = new byte[maxLength];

        c[idx++] = (byte)((ihashCode >> 24) & 255);
        c[idx++] = (byte)((ihashCode >> 16) & 255);
        c[idx++] = (byte)((ihashCode >> 8) & 255);
        c[idx++] = (byte)((ihashCode) & 255);

        c[idx++] = (byte)((shashCode >> 24) & 255);
        c[idx++] = (byte)((shashCode >> 16) & 255);
        c[idx++] = (byte)((shashCode >> 8) & 255);
        c[idx++] = (byte)((shashCode) & 255);

        for( int i = idx ; i < c.length ; i++ )
        {
            c[i] = (byte)myRandom.nextInt();
        }
        
        sKey = Base64.encode( c );

        if( sKey.endsWith( "=" ) )
        {
            while( sKey.endsWith( "=" ) )
            {
                sKey = sKey.substring( 0 , sKey.length() - 1 );
            }
        }
        
        if( sKey.indexOf( "+" ) != -1 )
        {
            int i = sKey.indexOf( "+" );
            while( i != -1 )
            {
                sKey = sKey.substring(0,i) + "_" + sKey.substring(i+1);
                i = sKey.indexOf( "+" );
            }
        }
        return prefix + sKey;
    }

    public static int getInterfaceIdentifier()
    {
        int b = 0;
        while ( b == 0 )
        {
            // nextInt() % 4096 lies in -4095..4095, so abs gives 0..4095 and the loop rejects 0,
            // returning 1..4095.
            b = Math.abs( myRandom.nextInt() % 4096 );
        }
        return b;
    }

}
