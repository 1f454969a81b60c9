/*
 * Stand-in for the IBM JDK class com.ibm.security.x509.AlgorithmId, which only an IBM JVM provides. The program uses it only
 * when java.vendor names IBM; this compile-level stand-in carries the members its callers use and
 * throws UnsupportedOperationException where real work would be needed.
 */
package com.ibm.security.x509;

import java.security.NoSuchAlgorithmException;

public class AlgorithmId
{
    private final String myName;

    private AlgorithmId(String aName)
    {
        myName = aName;
    }

    public static AlgorithmId get(String anAlgorithm) throws NoSuchAlgorithmException
    {
        if (anAlgorithm == null)
            throw new NoSuchAlgorithmException("null algorithm");
        return new AlgorithmId(anAlgorithm);
    }

    public String getName()
    {
        return myName;
    }
}
