package com.zalvavio.foundation.authentication;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Creates authenticators: the built-in one, which keeps its users in a file, or one loaded by
 * class name.
 */
public class fAuthenticatorFactory
{
    private static final fAuthenticatorFactory sInstance = new fAuthenticatorFactory();

    protected fAuthenticatorFactory()
    {
    }

    public static fAuthenticatorFactory getInstance()
    {
        return sInstance;
    }

    /**
     * @return the built-in authenticator, set up from the parameters (see fAuthenticator.init)
     */
    public fAuthenticator getAuthenticator(Hashtable parameters) throws IOException
    {
        fAuthenticator authenticator = new fAuthenticator();
        authenticator.init(parameters);
        return authenticator;
    }

    /**
     * @param className a subclass of fAuthenticator with a public no-argument constructor
     */
    public fAuthenticator getAuthenticator(String className, Hashtable parameters) throws Exception
    {
        Class<?> cls = Class.forName(className.trim());
        fAuthenticator authenticator = (fAuthenticator) cls.getDeclaredConstructor().newInstance();
        authenticator.init(parameters);
        return authenticator;
    }

    public void close(fAuthenticator authenticator)
    {
        if (authenticator != null)
        {
            authenticator.close();
        }
    }
}
