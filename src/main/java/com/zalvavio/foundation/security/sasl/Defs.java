/*
 * Holds the shared constants of the SASL and JAAS login code, and formats a JAAS login's subject
 * for debug logs written after login and before logout.
 */
package com.zalvavio.foundation.security.sasl;

import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

public class Defs
{
    public static final byte AuthType_SASL = -2;
    /**
     * Sent by JaasHelper as the one-byte context selector that announces serialized SAG
     * credentials.
     */
    public static final byte AuthType_JAAS = -3;
    
    public static final String MECHNAME_PLAIN = "PLAIN";
    public static final String MECHNAME_EXTERNAL = "EXTERNAL";
    public static final String MECHNAME_ANON = "ANONYMOUS";
    public static final String MECHNAME_CRAMMD5 = "CRAM-MD5";
    public static final String MECHNAME_DIGESTMD5 = "DIGEST-MD5";
    /**
     * Read once when the class loads, so a later change to the property has no effect.
     */
    public static final String DIGESTMD5_REALM =
            System.getProperty("Nirvana.sasl.digestmd5.realm", "UMREALM_DMD5");


    public static String JAASLoginContext2String(LoginContext lc, String username)
    {
        Subject subject = lc.getSubject();
        // A null subject yields a message rather than an exception.
        if (subject == null)
            return "JAAS Subject is null for username="+username;
        
        Set princs =  subject.getPrincipals();
        // Each of the three sets is printed as its size, a slash, then its contents.
        return "JAAS Subject for username="+username+" has principals="+princs.size()+'/'+princs
               +"; public creds="+subject.getPublicCredentials().size()+'/'+subject.getPublicCredentials()
               +"; private="+subject.getPrivateCredentials().size()+'/'+subject.getPrivateCredentials();
    }
}
