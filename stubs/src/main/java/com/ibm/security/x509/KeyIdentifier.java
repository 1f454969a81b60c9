/*
 * Stand-in for the IBM JDK class com.ibm.security.x509.KeyIdentifier, which only an IBM JVM provides. The program uses it only
 * when java.vendor names IBM; this compile-level stand-in carries the members its callers use and
 * derives the identifier as the SHA-1 hash of the encoded key.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class KeyIdentifier
{
    private final byte[] myId;

    public KeyIdentifier(byte[] anEncodedKey) throws IOException
    {
        try
        {
            myId = MessageDigest.getInstance("SHA-1").digest(anEncodedKey);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IOException(e);
        }
    }

    public byte[] getIdentifier()
    {
        return myId.clone();
    }
}
