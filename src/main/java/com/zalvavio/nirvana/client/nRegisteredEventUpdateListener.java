package com.zalvavio.nirvana.client;

/**
 * Registered listener that will be invoked every time the nEvent updated via the 
 * proxyChannel.
 */
public interface nRegisteredEventUpdateListener extends nEventListener {}
