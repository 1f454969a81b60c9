package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.io.fConnectionQueueListener;

/**
 * Told when the outbound queue of a session's connection reaches its limits.
 */
public interface nConnectionQueueListener extends fConnectionQueueListener
{
}
