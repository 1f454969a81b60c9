/*
 * Callbacks receiving an event dictionary when a remote client connects or disconnects.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.base.fEventDictionary;

public interface nRemoteClientStateListener 
{
	void connected(fEventDictionary startSpace);
	void disconnected(fEventDictionary srpList);
}
