/*
 * Registers itself as a JVM shutdown hook; when the JVM exits, run() shuts down the application
 * stored by register() with a fixed reason.
 */
package com.zalvavio.nirvana.server.jdk.v1_5;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.nirvana.server.jdk.nExitHandlerInt;

public class nExitHandler extends Thread implements
		nExitHandlerInt {

	private fBaseApplication myApp;

	public void register(fBaseApplication aApp) {
		myApp = aApp;
		Runtime.getRuntime().addShutdownHook(this);
	}

	public void run() {
		myApp.shutdown("JVM Exit Handler called");
	}

}
