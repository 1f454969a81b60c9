package com.zalvavio.foundation.authentication;

import java.util.Hashtable;

/**
 * Loads single sign-on interceptors by class name.
 */
public class fSSInterceptorFactory
{
    private static final fSSInterceptorFactory sInstance = new fSSInterceptorFactory();

    protected fSSInterceptorFactory()
    {
    }

    public static fSSInterceptorFactory getInstance()
    {
        return sInstance;
    }

    /**
     * @param className a class implementing fSSInterceptor
     * @param parameters passed to its init
     */
    public fSSInterceptor getSSInterceptor(String className, Hashtable parameters) throws Exception
    {
        Class<?> cls = Class.forName(className.trim());
        fSSInterceptor interceptor = (fSSInterceptor) cls.getDeclaredConstructor().newInstance();
        interceptor.init(parameters);
        return interceptor;
    }

    public void close(fSSInterceptor interceptor)
    {
        if (interceptor != null)
        {
            interceptor.close();
        }
    }
}
