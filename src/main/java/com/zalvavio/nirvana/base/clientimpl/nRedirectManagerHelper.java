package com.zalvavio.nirvana.base.clientimpl;

/**
 * Tells the client of a redirect to another realm.
 */
public interface nRedirectManagerHelper
{
    void redirected(String realmUrls);
}
