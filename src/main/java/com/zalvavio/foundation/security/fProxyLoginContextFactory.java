package com.zalvavio.foundation.security;

/**
 * The login context factory used when the server runs behind a proxy (system property
 * CloudServer set). Connections reach it through the proxy's interfaces, which use the same
 * protocols, so it offers the same login contexts as the default factory.
 */
public class fProxyLoginContextFactory extends fServerLoginContextFactory
{
    protected fProxyLoginContextFactory()
    {
        super();
    }
}
