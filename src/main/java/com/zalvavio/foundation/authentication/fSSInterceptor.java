package com.zalvavio.foundation.authentication;

import java.util.Hashtable;

/**
 * A single sign-on interceptor: recognises the user of an HTTP request from its headers or
 * parameters (a cookie or ticket of a sign-on service), so the request needs no password of its
 * own. Implementations are loaded by class name through fSSInterceptorFactory and need a public
 * no-argument constructor.
 */
public interface fSSInterceptor
{
    /**
     * @param parameters the plug-in's authentication parameters
     */
    public void init(Hashtable parameters) throws Exception;

    public String getName();

    /**
     * @return the user the request is signed on as; never null
     */
    public fSSUser getSSUser(Hashtable headers, Hashtable parameters);

    public void close();
}
