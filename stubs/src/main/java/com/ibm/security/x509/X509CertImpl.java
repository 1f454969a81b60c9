/*
 * Stand-in for the IBM JDK class com.ibm.security.x509.X509CertImpl, which only an IBM JVM
 * provides. The program uses it only when java.vendor names IBM; this compile-level stand-in
 * carries the members its callers use and throws UnsupportedOperationException wherever real
 * certificate work would be needed.
 */
package com.ibm.security.x509;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

public class X509CertImpl extends X509Certificate
{
    private static final String sMessage = "com.ibm.security.x509 is only available on an IBM JVM";

    /**
     * Ignores the info it is given, unlike the IBM class, which builds its certificate from it.
     */
    public X509CertImpl(X509CertInfo anInfo)
    {
    }

    public void sign(PrivateKey aKey, String anAlgorithm)
        throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException
    {
        // Throws for every call, whereas the IBM class signs the certificate with the key and
        // algorithm; each getter, check and verify below throws the same way.
        throw new UnsupportedOperationException(sMessage);
    }

    public void checkValidity()
    {
        throw new UnsupportedOperationException(sMessage);
    }

    public void checkValidity(Date aDate)
    {
        throw new UnsupportedOperationException(sMessage);
    }

    public int getVersion()
    {
        throw new UnsupportedOperationException(sMessage);
    }

    public BigInteger getSerialNumber()
    {
        throw new UnsupportedOperationException(sMessage);
    }

    public Principal getIssuerDN()
    {
        throw new UnsupportedOperationException(sMessage);
    }

    public Principal getSubjectDN()
    {
        throw new UnsupportedOperationException(sMessage);
    }

    public Date getNotBefore()
    {
        throw new UnsupportedOperationException(sMessage);
    }

    public Date getNotAfter()
    {
        throw new UnsupportedOperationException(sMessage);
    }

    public byte[] getTBSCertificate()
    {
        throw new UnsupportedOperationException(sMessage);
    }

    public byte[] getSignature()
    {
        throw new UnsupportedOperationException(sMessage);
    }

    public String getSigAlgName()
    {
        throw new UnsupportedOperationException(sMessage);
    }

    public String getSigAlgOID()
    {
        throw new UnsupportedOperationException(sMessage);
    }

    public byte[] getSigAlgParams()
    {
        throw new UnsupportedOperationException(sMessage);
    }

    public boolean[] getIssuerUniqueID()
    {
        throw new UnsupportedOperationException(sMessage);
    }

    public boolean[] getSubjectUniqueID()
    {
        throw new UnsupportedOperationException(sMessage);
    }

    public boolean[] getKeyUsage()
    {
        throw new UnsupportedOperationException(sMessage);
    }

    public int getBasicConstraints()
    {
        throw new UnsupportedOperationException(sMessage);
    }

    public byte[] getEncoded()
    {
        throw new UnsupportedOperationException(sMessage);
    }

    public void verify(PublicKey aKey)
    {
        throw new UnsupportedOperationException(sMessage);
    }

    public void verify(PublicKey aKey, String aProvider)
    {
        throw new UnsupportedOperationException(sMessage);
    }

    public String toString()
    {
        // A fixed text, where the IBM class prints the certificate's fields.
        return "X509CertImpl (IBM JVM stand-in)";
    }

    public PublicKey getPublicKey()
    {
        throw new UnsupportedOperationException(sMessage);
    }

    public boolean hasUnsupportedCriticalExtension()
    {
        throw new UnsupportedOperationException(sMessage);
    }

    public Set<String> getCriticalExtensionOIDs()
    {
        throw new UnsupportedOperationException(sMessage);
    }

    public Set<String> getNonCriticalExtensionOIDs()
    {
        throw new UnsupportedOperationException(sMessage);
    }

    public byte[] getExtensionValue(String anOid)
    {
        throw new UnsupportedOperationException(sMessage);
    }
}
