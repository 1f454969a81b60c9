package com.zalvavio.nirvana.base.events;

/**
 * Where an event came from; the server's connections are sources, and an event received on one
 * carries it (nEvent.getEventSource).
 */
public interface nSource
{
}
