package com.zalvavio.foundation.drivers.jdk.ibm;

import com.zalvavio.foundation.drivers.jdk.fCryptoSupportInt;

import java.security.MessageDigest;

/**
 * No MD4 digest is supplied by this JDK, so none is returned
 */
public class fCryptoSupport implements fCryptoSupportInt
{
    /**
     * There is never an MD4 digest from this class, so callers must handle null.
     */
    public MessageDigest getMD4Digest()
    {
        return null;
    }
}
