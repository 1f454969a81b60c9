package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fBaseTransportObject;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Random;
import java.util.zip.CRC32;

/**
 * Helper class to generate  a unique identifier for a operation 
 * that can cross the network
 */
public class fGenerateUniqueId
{
    /** Used in class versioning */
    public static String sClassVersion = "$Name: not supported by cvs2svn $" + " - $Revision: 1.8 $";
    
    /**
     * Generates an identifier from the serialized content of the object,
     * so the same content gives the same identifier.
     * 
     * @param rEvent to be used to generate the UID
     * @return new identifier, or the current time if serialization fails
     */
    static public long generate(fBaseTransportObject rEvent)
    {
        try
        {
            ByteArrayOutputStream str = new ByteArrayOutputStream(100);
            fEventOutputStream lHelper = new fEventOutputStream(str);
            rEvent.writeExternal(lHelper);
            lHelper.flush();

            CRC32 check = new CRC32();
            byte[] raw = str.toByteArray();
            check.update(raw);
            long crc = check.getValue();
            // The first CRC is moved up 24 bits. The same checksum then takes the bytes again in
            // reverse, without a reset, and the two values are added. A first CRC of 0x1 becomes
            // 0x1000000 before the add.
            crc = crc << 24;
            // feed the bytes again in reverse order
            for(int i=raw.length; i != 0; i--)
            {
                check.update(raw[i-1]);
            }
            
            str.reset();
            return crc + check.getValue();
        }
        catch(Exception e)
        {
            // On any failure the current time in milliseconds is returned, so the result no longer
            // follows the content.
            return System.currentTimeMillis();
        }
    }
    
    /**
     * Generates a random identifier seeded from the string, the current
     * time and the timer ticks.
     * 
     * @param rEvent string used to seed the UID
     * @return new identifier
     */
    static public int generate(String rEvent)
    {
        long lTimeStamp = (System.currentTimeMillis() * fTimer.getTicks() / (rEvent.hashCode() != 0 ? rEvent.hashCode() : 1));
        try
        {
            Date now = new Date();
            
            CRC32 check = new CRC32();
            check.update(fStringByteConverter.convert(rEvent));
            check.update(fStringByteConverter.convert(now.toString()));
            check.update((int)(lTimeStamp >> 32));
            check.update((int)lTimeStamp);
            // The CRC replaces the seed. If anything above throws, the raw time product is used as
            // the seed instead.
            lTimeStamp = check.getValue();
        }
        catch(Throwable ex)
        {
            // Ignore this...
        }
        Random rand = new Random(lTimeStamp);
        // The result is in the range 0 to Integer.MAX_VALUE - 1 and is never negative.
        return rand.nextInt(Integer.MAX_VALUE);
    }
}
