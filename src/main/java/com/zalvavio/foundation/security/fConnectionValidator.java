package com.zalvavio.foundation.security;

import java.net.SocketAddress;
import java.security.cert.Certificate;

/**
 * Validates a newly created (SSL) connection on a server interface before its session is
 * established, for example against a certificate revocation list.
 */
public interface fConnectionValidator
{
    /**
     * @param aName the name of the interface or the claimed user
     * @param anAddress the remote end of the connection
     * @param aChain the certificate chain presented by the remote end
     * @return false if the connection must be refused
     */
    public boolean isValid(String aName, SocketAddress anAddress, Certificate[] aChain);
}
