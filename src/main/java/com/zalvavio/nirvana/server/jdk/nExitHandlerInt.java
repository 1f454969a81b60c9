/*
 * Hook through which a JDK-specific exit handler attaches to an application.
 */
package com.zalvavio.nirvana.server.jdk;

import com.zalvavio.foundation.base.fBaseApplication;

public interface nExitHandlerInt {
	public void register(fBaseApplication aApp);
}
