package com.zalvavio.foundation.threads;

/**
 * Marks a task that is meant to keep its pool thread for a long time, so the pool does not treat
 * it as stuck.
 */
public interface fLongLivedTask extends fTask
{
}
