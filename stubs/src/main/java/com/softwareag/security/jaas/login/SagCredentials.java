// Stand-in for com.softwareag.security.jaas.login.SagCredentials, the credentials object of an
// outside JAAS helper library that no public registry serves. It carries a user name, a password
// and, when the transport has one, the peer's certificate chain into a JAAS login; it is sent
// serialized from client to server.
package com.softwareag.security.jaas.login;

import java.io.Serializable;
import java.security.cert.X509Certificate;

public class SagCredentials implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String myUserName;
    private char[] myPassword;
    private X509Certificate[] myX509CertChain;

    public SagCredentials()
    {
    }

    public String getUserName()
    {
        return myUserName;
    }

    public void setUserName(String aUserName)
    {
        myUserName = aUserName;
    }

    public char[] getPassword()
    {
        return myPassword;
    }

    public void setPassword(char[] aPassword)
    {
        myPassword = aPassword;
    }

    /**
     * @return the peer certificate chain of the transport, or null
     */
    public X509Certificate[] getX509CertChain()
    {
        return myX509CertChain;
    }

    public void setX509CertChain(X509Certificate[] aChain)
    {
        myX509CertChain = aChain;
    }

    /**
     * The password is never shown.
     */
    public String toString()
    {
        return "SagCredentials[user=" + myUserName + ", certificates=" + (myX509CertChain == null ? 0 : myX509CertChain.length) + "]";
    }
}
