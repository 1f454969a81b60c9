package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.client.nBaseClientException;

/**
 * Hands exceptions that no request waits for (a store deleted on the realm, ...) to the session's
 * asynchronous exception listeners.
 */
public interface nExceptionListenerManager
{
    /**
     * Tells every registered listener of the exception.
     */
    void processException(nBaseClientException exception);
}
