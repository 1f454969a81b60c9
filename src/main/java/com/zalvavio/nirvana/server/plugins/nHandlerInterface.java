/*
 * Marker type that gives fStatusHandler a plugin-package name and adds no members.
 */
package com.zalvavio.nirvana.server.plugins;

import com.zalvavio.foundation.drivers.fStatusHandler;

public interface nHandlerInterface extends fStatusHandler
{
}
