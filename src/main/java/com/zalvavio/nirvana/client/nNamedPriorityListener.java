package com.zalvavio.nirvana.client;

/**
 * Marks the listener given with a subscription to a named object that has priority enabled. The
 * subscription keeps it beside its event listener and passes it on when it resubscribes.
 */
public interface nNamedPriorityListener
{
}
